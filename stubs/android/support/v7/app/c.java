/*
 * Stand-in (stubs/) for the support library's shrunk alert-dialog class android.support.v7.app.c
 * and its builder c.a, which no registry serves. Only the members the app calls, handing on to
 * android.app.AlertDialog.Builder.
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c
{
    /** What the builder collects: a = context, f = title, l / n = negative button text / listener. */
    public static class Params
    {
        public Context a;
        public CharSequence f;
        public CharSequence l;
        public DialogInterface.OnClickListener n;
        CharSequence message;
        View view;
        DialogInterface.OnClickListener positiveListener;
        DialogInterface.OnCancelListener cancelListener;
    }

    public static class a
    {
        public final Params a = new Params();

        public a(Context context)
        {
            this.a.a = context;
        }

        public a a(View view)
        {
            this.a.view = view;
            return this;
        }

        public a b(CharSequence message)
        {
            this.a.message = message;
            return this;
        }

        /** The positive (OK) button's listener. */
        public a a(DialogInterface.OnClickListener listener)
        {
            this.a.positiveListener = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener)
        {
            this.a.cancelListener = listener;
            return this;
        }

        public AlertDialog a()
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.a.a)
                    .setTitle(this.a.f)
                    .setMessage(this.a.message)
                    .setView(this.a.view)
                    .setPositiveButton(android.R.string.ok, this.a.positiveListener)
                    .setOnCancelListener(this.a.cancelListener);
            if (this.a.l != null)
            {
                builder.setNegativeButton(this.a.l, this.a.n);
            }
            return builder.create();
        }
    }
}
