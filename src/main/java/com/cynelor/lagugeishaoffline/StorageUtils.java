package com.cynelor.lagugeishaoffline;

import android.os.Environment;

public class StorageUtils {

    /**
     * MEDIA_MOUNTED_READ_ONLY counts as unavailable; only a writable mount passes.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Downloads go to the cache folder on external storage, so they are possible while it is
     * mounted writable.
     */
    public static boolean canDownload() { return isStorageAvailable(); }
}
