package com.galritro.songs.PrincessShahrzad;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items keyed by song URL. The loader fills a map on its worker thread, so the items are
 * kept in a concurrent map.
 */
class AudioCacheMap {

    interface DeleteListener {
        void onDeleteComplete(String filename, String file_path, boolean success);
    }

    static final DeleteListener DEFAULT_LISTENER = new DeleteListener() {
        @Override
        public void onDeleteComplete(String filename, String file_path, boolean success) {
        }
    };

    private static String cache_directory;

    /**
     * Sets the folder for downloaded songs, shared by all maps.
     */
    static void init(Context context) {
        cache_directory = new File(context.getCacheDir(), "audio").getAbsolutePath();
    }

    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();
    AudioCacheManager.StatusListener item_status_listener;
    DeleteListener delete_listener;

    AudioCacheMap(DeleteListener delete_listener) {
        this.delete_listener = delete_listener;
    }

    final String getCacheDirectory() {
        return cache_directory;
    }

    /**
     * The URL's hash keeps apart songs of the same name at different addresses.
     */
    final String getDownloadFilenameFromURI(String uri) {
        return Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
    }

    final boolean hasItemKey(String key) {
        return items.containsKey(key);
    }

    final boolean hasCachedFile(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    /**
     * Returns "" for a key without a download file name.
     */
    final String getFilePathFromItemKey(String key) {
        CacheItem item = items.get(key);
        if (item == null || item.download_filename.length() == 0) {
            return "";
        }
        return new File(cache_directory, item.download_filename).getAbsolutePath();
    }

    /**
     * An unknown key gives a default item that is not added to the map.
     */
    final CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.createDefault();
    }

    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            CacheItem created = CacheItem.createDefault();
            item = items.putIfAbsent(key, created);
            if (item == null) {
                item = created;
            }
        }
        return item;
    }

    final void putItemStatus(String key, CacheItem.ItemStatus status) {
        itemFor(key).status = status;
        if (item_status_listener != null) {
            item_status_listener.onStatusChanged(key, status);
        }
    }

    final void putItemProgress(String key, int progress) {
        itemFor(key).progress = progress;
    }

    final void putCached(String key, boolean cached) {
        itemFor(key).cached = cached;
    }

    final void putDownloadFilename(String key, String filename) {
        itemFor(key).download_filename = filename;
    }

    /**
     * Takes in the other map's items for keys this map lacks or holds without a cached file. Where
     * both hold a cached file for a key under different paths, this map's item stays and the other
     * map's file is deleted, with the result going to delete_listener.
     */
    final void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final String key = entry.getKey();
            CacheItem other_item = entry.getValue();
            CacheItem item = items.get(key);
            if (item == null || (!item.cached && other_item.cached)) {
                items.put(key, other_item);
            } else if (item.cached && other_item.cached) {
                final String other_path = other.getFilePathFromItemKey(key);
                if (!other_path.equals(getFilePathFromItemKey(key)) && new File(other_path).exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteComplete(boolean result) {
                            if (delete_listener != null) {
                                delete_listener.onDeleteComplete(key, other_path, result);
                            }
                        }
                    }).execute(other_path);
                }
            }
        }
    }

    /**
     * Writes each item's cached flag and download file name to the app's private file.
     */
    final void write(Context context, String filename) throws IOException {
        DataOutputStream out = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
        try {
            Map<String, CacheItem> snapshot = new HashMap<String, CacheItem>(items);
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                out.writeUTF(entry.getKey());
                out.writeBoolean(entry.getValue().cached);
                out.writeUTF(entry.getValue().download_filename);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Adds the items stored in the app's private file whose keys this map lacks; items already
     * here are newer.
     */
    final void read(Context context, String filename) throws IOException {
        DataInputStream in = new DataInputStream(context.openFileInput(filename));
        try {
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                CacheItem item = CacheItem.createDefault();
                String key = in.readUTF();
                item.cached = in.readBoolean();
                item.download_filename = in.readUTF();
                items.putIfAbsent(key, item);
            }
        } finally {
            in.close();
        }
    }
}
