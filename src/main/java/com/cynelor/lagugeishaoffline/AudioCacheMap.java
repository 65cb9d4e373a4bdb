package com.cynelor.lagugeishaoffline;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps the uri of each remote track to its CacheItem. The loader, saver and updater read and
 * write maps on their own threads, so the entries are kept in a concurrent map.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onFileDeleted(String fromUri, String toPath, boolean deleted);
    }

    /**
     * One shared instance; anything written to it is seen by every holder.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    // first int of a saved map: "ACM" and the format version 1
    private static final int MAGIC = 0x41434D01;

    /**
     * ConcurrentHashMap refuses null keys, so the setters need a non-null uri; lookups go through
     * find, which treats null as no entry.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    public StatusListener statusListener;
    public DeleteListener deleteListener;

    public AudioCacheMap(DeleteListener deleteListener) { this.deleteListener = deleteListener; }

    private CacheItem find(String uri) { return (uri == null) ? null : items.get(uri); }

    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * The app's cache folder on external storage (the place of its external cache dir), so the
     * files go with the app.
     */
    public String getFolder() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.cynelor.lagugeishaoffline/cache/audio_cache").getPath();
    }

    /**
     * The last segment of the uri, prefixed with a number when a file or another entry already
     * uses that name.
     */
    public String makeFilename(String uri) {
        String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^\\w.-]", "_");
        String filename = name.length() > 0 ? name : "audio";
        for (int i = 1; new File(getFolder(), filename).exists() || isUsed(uri, filename); i++) {
            filename = i + "_" + name;
        }
        return filename;
    }

    private boolean isUsed(String uri, String filename) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // The uri's own entry is skipped, so it can keep the name it already has.
            if (!entry.getKey().equals(uri) && filename.equals(entry.getValue().fileName)) { return true; }
        }
        return false;
    }

    /**
     * The folder plus the item's file name. A key that is no entry is taken as a file name, as
     * CacheSyncTask passes one.
     */
    public String getPath(String uri) {
        CacheItem item = find(uri);
        // With folder F, an entry named "a.mp3" gives "F/a.mp3"; an unknown key "x.mp3" gives
        // "F/x.mp3".
        return new File(getFolder(), (item != null) ? item.fileName : uri).getPath();
    }

    public boolean hasItem(String uri) { return find(uri) != null; }

    public CacheItem getItem(String uri) {
        CacheItem item = find(uri);
        return (item != null) ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String uri) {
        CacheItem item = find(uri);
        return (item != null) ? item.status : CacheItem.Status.NONE;
    }

    public boolean isStored(String uri) {
        CacheItem item = find(uri);
        // The DOWNLOADED status alone is not enough; the merged flag and a non-empty file name are
        // both needed.
        return item != null && item.merged && item.fileName.length() > 0;
    }

    public void setStatus(String uri, CacheItem.Status status) {
        CacheItem item = item(uri);
        // The listener hears only real changes.
        if (item.status == status) { return; }
        item.status = status;
        if (statusListener != null) { statusListener.onStatusChanged(uri, status); }
    }

    public void setProgress(String uri, int progress) {
        CacheItem item = find(uri);
        // Progress for an unknown uri is dropped; no entry is made.
        if (item != null) { item.progress = progress; }
    }

    public void setFilename(String uri, String filename) { item(uri).fileName = filename; }

    public void setDownloaded(String uri, boolean downloaded) { item(uri).merged = downloaded; }

    /**
     * Takes the other map's entries that this one lacks.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            // On a shared key this map's entry wins. The other map's CacheItem objects are put as
            // they are, so both maps then hold the same objects.
            items.putIfAbsent(entry.getKey(), entry.getValue());
        }
    }

    void write(DataOutputStream out) throws IOException {
        // A snapshot, so the count written matches the entries written while other threads change
        // the map.
        Map<String, CacheItem> copy = new HashMap<>(items);
        // Layout: MAGIC, count, then per entry uri, status name, file name, merged, progress. read
        // must follow the same order.
        out.writeInt(MAGIC);
        out.writeInt(copy.size());
        for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
            CacheItem item = entry.getValue();
            // writeUTF throws UTFDataFormatException for a string over 65535 encoded bytes.
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeUTF(item.fileName);
            out.writeBoolean(item.merged);
            out.writeInt(item.progress);
        }
    }

    /**
     * Throws IOException for a file that is no saved map, IllegalArgumentException for an
     * unknown status.
     */
    static AudioCacheMap read(DataInputStream in) throws IOException {
        if (in.readInt() != MAGIC) { throw new IOException("not an audio cache map"); }
        AudioCacheMap map = new AudioCacheMap(null);
        // A count of zero or less gives an empty map.
        for (int count = in.readInt(); count > 0; count--) {
            String uri = in.readUTF();
            CacheItem item = new CacheItem();
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.fileName = in.readUTF();
            item.merged = in.readBoolean();
            item.progress = in.readInt();
            map.items.put(uri, item);
        }
        return map;
    }
}
