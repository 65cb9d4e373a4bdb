package com.cynelor.lagugeishaoffline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the metadata of a remote track from its uri.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String>
{
    public RemoteTrackInfoTask(TrackInfoListener listener)
    {
        super(listener);
    }

    @Override
    protected AudioItem doInBackground(String... uris)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // The headers form is the one that accepts http uris on every version.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
        }
        catch (RuntimeException ex)
        {
            // A failed setDataSource is only logged; readMetadata is still called with the uri.
            ex.printStackTrace();
        }
        return readMetadata(retriever, uris[0]);
    }
}
