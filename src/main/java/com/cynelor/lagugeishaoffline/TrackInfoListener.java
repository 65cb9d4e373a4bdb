package com.cynelor.lagugeishaoffline;

/**
 * Hears the outcome of a TrackInfoTask. The tasks call it from onPostExecute, on the main thread.
 */
public interface TrackInfoListener
{
    void gotHtmlTitle(String htmlTitle);

    void gotNonStreamingTitle(String title);

    void gotTitle(String title);

    /**
     * info is StreamInfo.empty() when the item is a file with metadata rather than a live stream.
     */
    void gotTrackInfo(AudioItem item, StreamInfo info);

    void noHtmlTitle();

    void noTitle();

    void noTrackInfo(AudioItem item);
}
