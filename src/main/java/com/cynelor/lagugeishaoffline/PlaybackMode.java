package com.cynelor.lagugeishaoffline;

/**
 * How remote tracks are played: streamed from their address, or downloaded first.
 */
public enum PlaybackMode
{
    /**
     * Also used when no mode is stored in the preferences.
     */
    STREAM,
    DOWNLOAD
}
