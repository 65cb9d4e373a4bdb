/*
 * Reads a bundled track's metadata from an asset file descriptor: its byte range goes to a
 * MediaMetadataRetriever, readMetadata builds the AudioItem from it, and the descriptor is closed
 * before the item is returned.
 */
package com.cynelor.lagugeishaoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of a bundled track, given as an asset file descriptor (closed afterwards).
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor>
{
    public AssetTrackInfoTask(TrackInfoListener listener)
    {
        super(listener);
    }

    @Override
    protected AudioItem doInBackground(AssetFileDescriptor... files)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // Offset and length pick the track out of the packed asset file; only files[0] is
            // read, and a failure here still lets readMetadata run.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
        }
        catch (RuntimeException ex)
        {
            ex.printStackTrace();
        }
        AudioItem item = readMetadata(retriever, null);
        try
        {
            files[0].close();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        return item;
    }
}
