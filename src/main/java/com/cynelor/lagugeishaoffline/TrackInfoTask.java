package com.cynelor.lagugeishaoffline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Fetches a track's info in the background and reports it to its listener from onPostExecute, on
 * the main thread. A cancelled task reports nothing. By default the result is a file's metadata:
 * gotTrackInfo with StreamInfo.empty(), or gotNonStreamingTitle when the file has no title.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, AudioItem>
{
    protected final TrackInfoListener listener;

    protected TrackInfoTask(TrackInfoListener listener)
    {
        this.listener = listener;
    }

    /**
     * Reads title, artist, album and year of the retriever's source, then releases it. A source
     * that could not be set gives no title.
     */
    static AudioItem readMetadata(MediaMetadataRetriever retriever, String uri)
    {
        AudioItem item = new AudioItem();
        item.uri = uri;
        // extractMetadata returns null for a key the source lacks, so any of these fields may be
        // null.
        item.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        item.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        item.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        item.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        try
        {
            // A failed release is only logged; the metadata already read is still returned.
            retriever.release();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        return item;
    }

    @Override
    protected void onPostExecute(AudioItem item)
    {
        // Both a null and an empty title go to gotNonStreamingTitle, which may therefore get null.
        if (item.title != null && item.title.length() > 0)
        {
            // StreamInfo.empty() marks that no server status exists; listeners tell it by
            // identity.
            this.listener.gotTrackInfo(item, StreamInfo.empty());
        }
        else
        {
            this.listener.gotNonStreamingTitle(item.title);
        }
    }
}
