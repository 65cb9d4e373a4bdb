package com.cynelor.lagugeishaoffline;

/**
 * The cache entry of one remote track: its status, the name of its file in the cache folder,
 * whether that file is downloaded and present (merged) and the playback progress kept for it.
 */
public class CacheItem {

    public enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

    /**
     * A new entry has no file: status NONE, empty fileName, not merged and progress 0.
     */
    public Status status = Status.NONE;
    public String fileName = "";
    public boolean merged;
    public int progress;

    public static CacheItem empty() { return new CacheItem(); }
}
