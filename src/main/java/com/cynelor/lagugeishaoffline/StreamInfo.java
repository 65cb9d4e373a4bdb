package com.cynelor.lagugeishaoffline;

/**
 * A live stream's server status, as its SHOUTcast page gives it. The one empty instance stands for
 * "no stream info" and is recognised by identity.
 */
public class StreamInfo
{
    /**
     * Callers compare against this instance with ==, because its zero fields could match a real
     * status.
     */
    private static final StreamInfo EMPTY = new StreamInfo();

    public int online;
    public int currentListeners;
    public int streamListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    /**
     * Starts as "" so getSongTitle never returns null for an unfilled instance.
     */
    String songTitle = "";

    public static StreamInfo empty()
    {
        return EMPTY;
    }

    public String getSongTitle()
    {
        return this.songTitle;
    }
}
