package com.alvario.rame;

import android.content.Context;
import android.net.Uri;

import com.alvario.rame.CacheItem.CacheStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache's record: track URI -> CacheItem, oldest first. When it holds `capacity` items, adding
 * one drops the oldest that is neither downloaded (pinned) nor on its way (its file, if any, is deleted and
 * deleteCallback told). Status changes go to statusListener. Safe to use from several threads.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDeleteResult(String fromUri, String toPath, boolean result);
    }

    /** Holds nothing: what it is given is dropped. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public DeleteCallback deleteCallback;
    public AudioCacheApi.StatusListener statusListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    /** The directory of the cached files, in the app's external files dir (its files dir without one). */
    public String getCacheDirectory() {
        Context c = NetworkChecker.context;
        if (c == null) {
            return "";
        }
        File d = c.getExternalFilesDir(null);
        return new File(d != null ? d : c.getFilesDir(), "audio_cache").getPath();
    }

    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheStatus getStatus(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.status : CacheStatus.NONE;
    }

    public synchronized boolean isItemTracked(String fromUri) {
        return items.containsKey(fromUri);
    }

    public synchronized boolean isItemCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.pinned;
    }

    public synchronized String getItemFileName(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.fileName : "";
    }

    public synchronized String getItemPath(String fromUri) {
        return pathOf(items.get(fromUri));
    }

    /** Where the track's file goes: the cache directory, a name from its URI. */
    public String generateItemPath(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        name = Integer.toHexString(fromUri.hashCode()) + "_" + (name == null ? "" : name.replaceAll("[^\\w.-]", "_"));
        return new File(getCacheDirectory(), name).getPath();
    }

    /** Files are kept in the cache directory: the item keeps the path's file name. */
    public synchronized void setItemPath(String fromUri, String toPath) {
        obtain(fromUri).fileName = toPath == null ? "" : new File(toPath).getName();
    }

    public synchronized void setItemSize(String fromUri, int size) {
        obtain(fromUri).size = size;
    }

    public synchronized void setItemSizeAndState(String fromUri, int size, CacheStatus status) {
        obtain(fromUri).size = size;
        setItemStatus(fromUri, status);
    }

    public synchronized void setItemStatus(String fromUri, CacheStatus status) {
        CacheItem item = obtain(fromUri);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, status);
            }
        }
    }

    /** Marks the track's file downloaded (pinned) or not. */
    public synchronized void setItemFlag(String fromUri, boolean flag) {
        obtain(fromUri).pinned = flag;
    }

    /** Adds other's items; an item in both takes other's, unless that would drop a downloaded one here. */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this || capacity <= 0) {
            return;
        }
        Map<String, CacheItem> theirs;
        synchronized (other) {
            theirs = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : theirs.entrySet()) {
                CacheItem mine = items.get(e.getKey());
                if (mine == null) {
                    makeRoom();
                }
                if (mine == null || e.getValue().pinned || !mine.pinned) {
                    items.put(e.getKey(), e.getValue().copy());
                }
            }
        }
    }

    /** Writes the map to f (through a temporary file, so a failed save keeps the old one). */
    synchronized void save(File f) throws IOException {
        File tmp = new File(f.getPath() + ".tmp");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp))) {
            out.writeInt(capacity);
            out.writeObject(items);
        }
        if (!tmp.renameTo(f)) {
            throw new IOException("Unable to write " + f);
        }
    }

    /** Reads a map save() wrote; a missing file is a FileNotFoundException. */
    @SuppressWarnings("unchecked")
    static AudioCacheMap load(File f) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
            AudioCacheMap map = new AudioCacheMap(in.readInt(), null);
            map.items.putAll((Map<String, CacheItem>) in.readObject());
            return map;
        }
    }

    private String pathOf(CacheItem item) {
        return item == null || item.fileName.isEmpty() ? "" : new File(getCacheDirectory(), item.fileName).getPath();
    }

    // the item of the URI, added when missing (EMPTY keeps none)
    private CacheItem obtain(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            if (capacity > 0 && fromUri != null) {
                makeRoom();
                items.put(fromUri, item);
            }
        }
        return item;
    }

    private void makeRoom() {
        if (items.size() < capacity) {
            return;
        }
        for (Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator(); it.hasNext(); ) {
            final Map.Entry<String, CacheItem> e = it.next();
            CacheItem item = e.getValue();
            if (!item.pinned && item.status != CacheStatus.QUEUED && item.status != CacheStatus.DOWNLOADING) {
                it.remove();
                final String path = pathOf(item);
                if (!path.isEmpty() && new File(path).exists()) {
                    new FileDeleteTask(result -> {
                        if (deleteCallback != null) {
                            deleteCallback.onDeleteResult(e.getKey(), path, result);
                        }
                    }).execute(path);
                }
                return;
            }
        }
    }
}
