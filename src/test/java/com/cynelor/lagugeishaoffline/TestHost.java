package com.cynelor.lagugeishaoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The host's part of running the app in Robolectric, shared by the tests and the launcher:
 * Robolectric only records startService and bindService, so this delivers each started intent to
 * one running instance of its service class and connects the binds to the real services' binders.
 */
public final class TestHost
{
    /**
     * One controller per service class; service() creates it on first use.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The start id last delivered to each class, checked against its stopSelf id.
     */
    private static final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    /**
     * Intents that are only bound; pump drops them when Robolectric reports them as started.
     */
    private static final Set<Intent.FilterComparison> bindOnly = new HashSet<>();
    /**
     * Never reset, so start ids keep increasing across classes and tests.
     */
    private static int startId;

    public static void setUp()
    {
        services.clear();
        lastStartIds.clear();
        bindOnly.clear();
        try
        {
            // LocalBroadcastManager keeps one instance per process: drop the last test's receivers.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        catch (ReflectiveOperationException ex)
        {
            throw new IllegalStateException(ex);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every source reports a 10000 ms duration and a 0 ms preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        Application app = RuntimeEnvironment.getApplication();
        // The binder comes from the same instance that pump starts, so binds and starts reach one
        // service.
        AudioService audioService = service(AudioService.class);
        // Bound but not in bindOnly: when this intent is started, it is delivered to
        // onStartCommand.
        connect(new Intent(audioService.getPlayAction(), null, app, AudioService.class), audioService);
        // Robolectric also lists a bind among the started services: these two intents are only bound.
        bindOnly.add(connect(new Intent("com.cynelor.lagugeishaoffline.audio.action.START", null, app, AudioService.class), audioService));
        bindOnly.add(connect(new Intent(app, AudioCacheService.class), service(AudioCacheService.class)));
    }

    private static Intent.FilterComparison connect(Intent intent, Service service)
    {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), service.onBind(intent));
        // FilterComparison compares action, data, type, component and categories, not extras.
        return new Intent.FilterComparison(intent);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> cls)
    {
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null)
        {
            // create() runs onCreate once; the controller is kept so later starts reach the same
            // instance.
            controller = Robolectric.buildService(cls).create();
            services.put(cls, controller);
        }
        return (T)controller.get();
    }

    /** Delivers the started intents and idles the main looper until nothing new happens. */
    public static void pump()
    {
        Application app = RuntimeEnvironment.getApplication();
        boolean again = true;
        while (again)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            // Loops after every started intent, since handling one may start others.
            again = intent != null;
            // Intents without a component, or bind-only ones, are taken off the queue and dropped.
            if (intent != null && intent.getComponent() != null && !bindOnly.contains(new Intent.FilterComparison(intent)))
            {
                try
                {
                    Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    lastStartIds.put(cls, ++startId);
                    service(cls).onStartCommand(intent, 0, startId);
                }
                catch (ClassNotFoundException ex)
                {
                    throw new IllegalStateException(ex);
                }
            }
            // An IntentService whose queue is done stops itself: the next start makes a new one.
            for (Class<?> cls : new ArrayList<>(services.keySet()))
            {
                Service service = services.get(cls).get();
                // Destroyed only when the stopSelf id matches the latest start; an older id means
                // later starts are still pending.
                if (service instanceof IntentService && shadowOf(service).isStoppedBySelf()
                        && lastStartIds.containsKey(cls) && shadowOf(service).getStopSelfId() == lastStartIds.get(cls))
                {
                    services.remove(cls).destroy();
                    // Destroying may post more work, so the loop idles again.
                    again = true;
                }
            }
        }
    }

    public static boolean pumpUntil(BooleanSupplier done, long timeoutMillis)
    {
        // A wall-clock deadline, because background threads and the test HTTP servers run in real
        // time; the loop sleeps 10 ms between pumps.
        long end = System.currentTimeMillis() + timeoutMillis;
        pump();
        while (!done.getAsBoolean() && System.currentTimeMillis() < end)
        {
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException ex)
            {
                throw new IllegalStateException(ex);
            }
            pump();
        }
        // Returns false on timeout instead of throwing, so callers assert on the result.
        return done.getAsBoolean();
    }

    /** Builds the screen through its lifecycle and waits until its list shows tracks. */
    public static Audio554540 startScreen()
    {
        return startScreen(new Intent(RuntimeEnvironment.getApplication(), Audio554540.class));
    }

    public static Audio554540 startScreen(Intent intent)
    {
        Audio554540 activity = Robolectric.buildActivity(Audio554540.class, intent).setup().get();
        pumpUntil(() -> activity.recyclerView.getAdapter() != null && activity.recyclerView.getAdapter().getItemCount() > 0, 10000);
        layout(activity);
        return activity;
    }

    /** Measures and lays out the window, so that the list has its rows. */
    public static void layout(Audio554540 activity)
    {
        View root = activity.getWindow().getDecorView();
        // A fixed 480x800 window; only rows that fit in it get view holders.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        // Runs work posted during layout.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
