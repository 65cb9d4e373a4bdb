package com.cynelor.lagugeishaoffline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. It is Parcelable only (not Serializable), so that Intent.putExtra
 * takes it without ambiguity.
 */
public class AudioItem implements Parcelable
{
    /**
     * The kind of track, named by the strings of the track-type array ("file" or "stream").
     */
    public enum TrackType
    {
        /**
         * The names are written to and read from parcels, so renaming a constant breaks reading
         * older parcels.
         */
        FILE, STREAM;

        public boolean isLiveStream()
        {
            return this == STREAM;
        }

        static TrackType fromString(String type)
        {
            // Anything but "stream", ignoring case, null included, is FILE.
            return "stream".equalsIgnoreCase(type) ? STREAM : FILE;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type = TrackType.FILE;

    public AudioItem()
    {
    }

    public AudioItem(String uri, String title, String description, TrackType type)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty()
    {
        return new AudioItem();
    }

    /**
     * The uri trimmed and without a trailing slash, so two spellings of the same address compare
     * equal (callers also ignore case).
     */
    public static String normalizeUri(String uri)
    {
        String result = uri == null ? "" : uri.trim();
        while (result.endsWith("/"))
        {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * True when both items name the same track, that is the same normalized uri.
     */
    public static boolean isSame(AudioItem a, AudioItem b)
    {
        // Items without a uri are the same only when they are one object.
        return a == b || (a != null && b != null && a.uri != null && b.uri != null
            && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri)));
    }

    /**
     * An http or https uri; anything else is a file bundled with the app.
     */
    public boolean isRemote()
    {
        // The scheme check ignores case and leading spaces.
        String lower = uri == null ? "" : uri.trim().toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * A file bundled with the app, opened from assets/<playlist folder>/<uri>.
     */
    public boolean isAsset()
    {
        // A null uri is neither remote nor an asset.
        return uri != null && !isRemote();
    }

    /**
     * A remote file that the offline cache can keep; a live stream has no end to download.
     */
    public boolean isDownloadable()
    {
        return isRemote() && !type.isLiveStream();
    }

    @Override
    public boolean equals(Object other)
    {
        if (this == other)
        {
            return true;
        }
        if (!(other instanceof AudioItem))
        {
            return false;
        }
        AudioItem item = (AudioItem)other;
        // Compares every field, whereas isSame compares only the normalized uri.
        return ObjectUtils.equal(uri, item.uri) && ObjectUtils.equal(title, item.title)
            && ObjectUtils.equal(description, item.description) && ObjectUtils.equal(artist, item.artist)
            && ObjectUtils.equal(album, item.album) && ObjectUtils.equal(year, item.year) && type == item.type;
    }

    @Override
    public int hashCode()
    {
        // Uses the raw uri, which equals keeps consistent; items that isSame matches can still
        // hash apart, so isSame is no key for hash maps.
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            // Java evaluates arguments left to right, so uri, title and description are read in
            // the order written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // The type is read last, matching writeToParcel; null is only a placeholder until
            // here.
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
