/*
 * Keeps the in-memory map of cached audio items for one cache file at a time and coordinates the
 * helper services that download files and load, save or update cache files, all through intents
 * going out and local broadcasts coming back. Requests arrive either as actions in onStartCommand
 * or as direct calls from clients that bind, and results leave as AudioCache broadcasts. Four
 * inner receivers, registered in onCreate and unregistered in onDestroy, turn the helpers' replies
 * into map updates. The pending_downloads set and the activeDownloads count decide when the
 * download notification keeps the service in the foreground, pending_save_filename and
 * pending_loading_filename hold one outstanding save and one outstanding load, and
 * last_change_time against last_save_time decides whether the map needs saving. The static
 * caches_by_file registry makes a map reachable by its cache filename through getCacheMap.
 */
package com.galritro.songs.PrincessShahrzad;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheManager so that, once onBind hands this instance out inside a
 * ServiceBinder, bound clients can call the public final methods such as startDownload, getItem
 * and deleteCache directly, while started clients reach the same work through the action strings
 * handled in onStartCommand.
 */
public class AudioCacheService extends Service implements AudioCacheManager
{
    /**
     * Android creates the service through this no-argument constructor; field initializers run
     * here, and all setup that needs a Context is left to onCreate.
     */
    public AudioCacheService() {}

    // The static caches_by_file map is only updated here:
    private static Map<String, AudioCacheMap> caches_by_file;
    /**
     * Stores map under filename, or removes the entry when map is null, because ConcurrentHashMap
     * accepts neither null keys nor null values. Null and empty filenames are ignored, so no map
     * is registered under an empty name, and the registry itself is created on the first call with
     * a usable filename. saveCache calls this right before starting the saver, setCurrentFile
     * before a load, and mergeAndDelete to move a merged map to the current name.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (caches_by_file == null) {
                caches_by_file = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (caches_by_file != null) {
                if (map != null) {
                    caches_by_file.put(filename, map);
                } else {
                    caches_by_file.remove(filename);
                }
            }
        }
    }

    /**
     * Name of the cache file whose map is held in cache_map. It starts empty, so SAVE_CACHE and
     * LOAD_CACHE without a FILENAME extra, and saveCacheIfChanged, do nothing until setCurrentFile
     * assigns a name. startDownload also tags each download request with it, which lets
     * FileDownloaderReceiver tell replies for the current map from replies for another file.
     */
    String current_filename = "";
    /**
     * Name of the load request handed to AudioCacheLoader and not yet answered, or empty when none
     * is outstanding. loadCache drops a repeat request for this name, and the loader receiver
     * accepts the CANCELLED reply, and the ERROR and FILE_NOT_FOUND replies of plain loads, only
     * when they name it.
     */
    private String pending_loading_filename;
    /**
     * File to load once the outstanding save finishes: each of the saver's SAVED, CANCELLED and
     * ERROR replies for the pending save calls loadCache for it when it is non-empty and then
     * clears it. loadCache and the LOADED handler also clear it once that name has been requested
     * or loaded, so it is not loaded twice.
     */
    private String queued_filename = "";

    /**
     * Optional extra observer; when set it is told of every item status change after the
     * STATUS_CHANGE broadcast has been sent.
     */
    private AudioCacheManager.StatusListener listener;
    /**
     * Passed to every map this class constructs and attached as delete_listener to each map that
     * setCurrentFile or mergeAndDelete makes current. A successful deletion reported by the map
     * becomes a DELETED broadcast carrying the key and the path, a failed one an ERROR broadcast
     * whose message names the path.
     */
    private AudioCacheMap.DeleteListener map_listener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteComplete(String filename, String file_path, boolean success) {
            if (success) {
                broadcastDeleted(filename, file_path);
            } else {
                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, file_path));
            }
        }
    };
    /**
     * The map for current_filename. setCurrentFile and mergeAndDelete replace it, and onDestroy
     * sets it to null, which is why the public accessors check it for null before use.
     */
    AudioCacheMap cache_map = new AudioCacheMap(map_listener);
    /**
     * Looks a map up in the static registry; returns null for a null or empty filename, before
     * anything has been registered, or when no map is stored under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0) {
            if (caches_by_file != null) {
                return caches_by_file.get(filename);
            }
        }
        return null;
    }

    /**
     * Set to the current time by each item status change and after each accepted load; compared
     * with last_save_time by hasChangedSinceSave.
     */
    private long last_change_time;
    /**
     * Set only when AudioCacheSaver reports SAVED for the pending save. Both times start at zero,
     * so nothing counts as changed until the first status change or load.
     */
    private long last_save_time;

    /**
     * Number of download requests still holding the foreground notification. startDownload adds
     * one per URI that is not already pending and gives it back when no download starts; the
     * downloader and updater receivers subtract one when a finished, cancelled or failed download
     * owns a share, clamp the count at zero and, on reaching it, save the map if it changed and
     * leave the foreground. Example: two started downloads give 2, one DOWNLOADED gives 1, one
     * ERROR gives 0 and ends the foreground state.
     */
    private int activeDownloads;

    /**
     * Receives status changes from the current map. Each change stamps last_change_time, so a
     * later saveCacheIfChanged or an ONLY_IF_CHANGED save writes the file, and is forwarded as a
     * STATUS_CHANGE broadcast carrying the status enum name and the item key.
     */
    private AudioCacheManager.StatusListener cache_item_listener = new AudioCacheManager.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.ItemStatus status) {
            last_change_time = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.galritro.songs.PrincessShahrzad.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.galritro.songs.PrincessShahrzad.extra.STATUS", status.name());
            intent.putExtra("com.galritro.songs.PrincessShahrzad.extra.FILE", key);
            local_broadcast_manager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Obtained in onCreate; every broadcast this service sends or receives goes through it, so
     * they stay inside the app process, and each method that broadcasts depends on onCreate having
     * run.
     */
    LocalBroadcastManager local_broadcast_manager;

    /**
     * URIs handed to FileDownloader whose download has not ended yet. addPendingDownload creates
     * the set lazily and each removal that empties it sets it back to null, so isPending treats
     * null as empty. Being a set, it holds a URI once even when the DOWNLOADING reply adds it
     * again after startDownload did.
     */
    private Set<String> pending_downloads;
    /**
     * notification_manager posts the progress updates, and notification_builder, built once in
     * getNotificationBuilder, is reused so each update changes the same notification.
     */
    private NotificationManager notification_manager;
    private NotificationCompat.Builder notification_builder;

    /**
     * Each receiver field is non-null exactly while that receiver is registered with
     * local_broadcast_manager; onCreate registers only when the field is null and onDestroy
     * unregisters only when it is not, so no receiver is registered twice.
     */
    private AudioCacheSaverReceiver saver_receiver;
    private AudioCacheLoaderReceiver loader_receiver;
    private AudioCacheUpdaterReceiver updater_receiver;
    private FileDownloaderReceiver downloader_receiver;

    /**
     * Each bind gets a new ServiceBinder around this instance, giving the client direct access to
     * the service object.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Both helpers receive this service as their context here; the
        // NetworkChecker.isNetworkConnected checks in deleteCache and startDownload rely on it.
        NetworkChecker.init(this);
        AudioCacheMap.init(this);

        // Has to be set before the receiver registrations below and before any broadcast, since
        // all of them use it.
        local_broadcast_manager = LocalBroadcastManager.getInstance(this);
        notification_manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // The same channel ID is used by getNotificationBuilder. Channels exist only from Android
        // 8.0 (API 26), hence the version check; the channel has low importance, no badge, lights
        // or vibration, and is hidden on the lock screen, and creating it again on a later
        // onCreate with the same ID does not add a second channel.
        String NOTIFICATION_CHANNEL_ID = "audio_cache";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);
            notification_manager.createNotificationChannel(chan);
        }

        // Ensures a map exists before the status listener is attached on the line below; without
        // that assignment status changes of the initial map would be neither stamped in
        // last_change_time nor broadcast.
        if (cache_map == null || cache_map == AudioCacheMap.DEFAULT_LISTENER) {
            cache_map = new AudioCacheMap(map_listener);
        }
        cache_map.item_status_listener = cache_item_listener;

        // Registers for the five FileDownloader replies; the null check prevents a second
        // registration while the receiver is already registered.
        if (downloader_receiver == null) {
            final IntentFilter intent_filter = new IntentFilter("com.galritro.songs.PrincessShahrzad.FileDownloader.broadcast.DOWNLOADED");
            intent_filter.addAction("com.galritro.songs.PrincessShahrzad.FileDownloader.broadcast.DOWNLOADING");
            intent_filter.addAction("com.galritro.songs.PrincessShahrzad.FileDownloader.broadcast.PROGRESS");
            intent_filter.addAction("com.galritro.songs.PrincessShahrzad.FileDownloader.broadcast.CANCELLED");
            intent_filter.addAction("com.galritro.songs.PrincessShahrzad.FileDownloader.broadcast.ERROR");
            intent_filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloader_receiver = new FileDownloaderReceiver();
            if (downloader_receiver != null) {
                local_broadcast_manager.registerReceiver(downloader_receiver, intent_filter);
            }
        }

        // Registers for the three AudioCacheSaver replies and starts pending_save_filename as an
        // empty string, the same value the reply handlers reset it to when a save ends.
        if (saver_receiver == null) {
            final IntentFilter intent_filter = new IntentFilter("com.galritro.songs.PrincessShahrzad.AudioCacheSaver.broadcast.SAVED");
            intent_filter.addAction("com.galritro.songs.PrincessShahrzad.AudioCacheSaver.broadcast.CANCELLED");
            intent_filter.addAction("com.galritro.songs.PrincessShahrzad.AudioCacheSaver.broadcast.ERROR");
            intent_filter.addCategory(Intent.CATEGORY_DEFAULT);
            saver_receiver = new AudioCacheSaverReceiver();
            if (saver_receiver != null) {
                local_broadcast_manager.registerReceiver(saver_receiver, intent_filter);
                pending_save_filename = "";
            }
        }

        // Registers for the four AudioCacheLoader replies and starts pending_loading_filename as
        // an empty string, the value the reply handlers reset it to when a load ends.
        if (loader_receiver == null) {
            final IntentFilter intent_filter = new IntentFilter("com.galritro.songs.PrincessShahrzad.AudioCacheLoader.broadcast.LOADED");
            intent_filter.addAction("com.galritro.songs.PrincessShahrzad.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intent_filter.addAction("com.galritro.songs.PrincessShahrzad.AudioCacheLoader.broadcast.CANCELLED");
            intent_filter.addAction("com.galritro.songs.PrincessShahrzad.AudioCacheLoader.broadcast.ERROR");
            intent_filter.addCategory(Intent.CATEGORY_DEFAULT);
            loader_receiver = new AudioCacheLoaderReceiver();
            if (loader_receiver != null) {
                local_broadcast_manager.registerReceiver(loader_receiver, intent_filter);
                pending_loading_filename = "";
            }
        }

        // Registers for the three AudioCacheUpdater replies, which arrive for downloads whose
        // cache file was not current.
        if (updater_receiver == null) {
            final IntentFilter intent_filter = new IntentFilter("com.galritro.songs.PrincessShahrzad.AudioCacheUpdater.broadcast.SAVED");
            intent_filter.addAction("com.galritro.songs.PrincessShahrzad.AudioCacheUpdater.broadcast.CANCELLED");
            intent_filter.addAction("com.galritro.songs.PrincessShahrzad.AudioCacheUpdater.broadcast.ERROR");
            intent_filter.addCategory(Intent.CATEGORY_DEFAULT);
            updater_receiver = new AudioCacheUpdaterReceiver();
            if (updater_receiver != null) {
                local_broadcast_manager.registerReceiver(updater_receiver, intent_filter);
            }
        }
    }

    /**
     * Dispatches on the intent action, which must be present; START and SET_ITEM only start or
     * keep the service running, and unknown actions are ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.galritro.songs.PrincessShahrzad.AudioCache.action.START")) {
            // Nothing to do.
        } else if (action.equals("com.galritro.songs.PrincessShahrzad.AudioCache.action.SAVE_CACHE")) {
            // Falls back to current_filename when no FILENAME extra is given; if both are empty,
            // saveCache receives an empty name and nothing is saved.
            String filename = intent.getStringExtra("com.galritro.songs.PrincessShahrzad.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (current_filename != null && current_filename.length() > 0) {
                    filename = current_filename;
                }
            }

            // With ONLY_IF_CHANGED set, the save runs only when a status change or load happened
            // after the last confirmed save. Example: last change at 5000 ms and last save at 6000
            // ms skips the save; a change at 7000 ms makes it run.
            boolean only_if_changed = intent.getBooleanExtra("com.galritro.songs.PrincessShahrzad.extra.ONLY_IF_CHANGED", false);
            if (only_if_changed == false || hasChangedSinceSave()) {
                saveFile(filename);
            }
        } else if (action.equals("com.galritro.songs.PrincessShahrzad.AudioCache.action.LOAD_CACHE")) {
            // Same fallback as SAVE_CACHE; loadCache only starts the loader, and the current map
            // switches when the LOADED reply arrives.
            String filename = intent.getStringExtra("com.galritro.songs.PrincessShahrzad.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (current_filename != null && current_filename.length() > 0) {
                    filename = current_filename;
                }
            }
            loadCache(filename);
        } else if (action.equals("com.galritro.songs.PrincessShahrzad.AudioCache.action.SET_ITEM")) {
            // Nothing to do.
        } else if (action.equals("com.galritro.songs.PrincessShahrzad.AudioCache.action.DOWNLOAD")) {
            // Missing boolean extras default to false and a missing AUTOPLAY_INTENT is null;
            // startDownload handles both.
            String from_uri = intent.getStringExtra("com.galritro.songs.PrincessShahrzad.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.galritro.songs.PrincessShahrzad.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.galritro.songs.PrincessShahrzad.extra.AUTOPLAY", false);
            PendingIntent autoplay_intent = intent.getParcelableExtra("com.galritro.songs.PrincessShahrzad.extra.AUTOPLAY_INTENT");
            startDownload(from_uri, overwrite, autoplay, autoplay_intent);
        } else if (action.equals("com.galritro.songs.PrincessShahrzad.AudioCache.action.DELETE")) {
            // The FROM_URI extra is the item key whose cached file is deleted.
            String from_uri = intent.getStringExtra("com.galritro.songs.PrincessShahrzad.extra.FROM_URI");
            deleteCache(from_uri);
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start requests are waiting, so the null-intent restart that START_STICKY would bring
        // does not occur.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {

        super.onTaskRemoved(intent);
    }

    /**
     * Returning true makes Android call onRebind, not onBind, when new clients bind after all
     * clients have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so that no reply delivered during teardown updates
        // fields that are reset or nulled below.
        if (downloader_receiver != null) {
            local_broadcast_manager.unregisterReceiver(downloader_receiver);
            downloader_receiver = null;
        }

        if (saver_receiver != null) {
            local_broadcast_manager.unregisterReceiver(saver_receiver);
            saver_receiver = null;
            pending_save_filename = "";
        }

        if (loader_receiver != null) {
            local_broadcast_manager.unregisterReceiver(loader_receiver);
            loader_receiver = null;
            pending_loading_filename = "";
        }

        if (updater_receiver != null) {
            local_broadcast_manager.unregisterReceiver(updater_receiver);
            updater_receiver = null;
        }

        // The save has to come before cache_map is nulled, because saveCache needs the map; the
        // saver is started as a separate service, but its SAVED reply no longer reaches this
        // instance.
        saveCacheIfChanged();

        // The map may stay reachable through caches_by_file after registration, so its listeners
        // are detached to keep it from calling back into this destroyed service.
        if (cache_map != null) {
            cache_map.item_status_listener = null;
            cache_map.delete_listener = null;
        }
        cache_map = null;

        super.onDestroy();
    }

    /**
     * Returns true when the map lists a cached file for the key, even if the stored path is empty;
     * returns false for a null or empty key, when the map is gone, when NetworkChecker reports no
     * connection, or when nothing is cached for the key. When the file exists the return is
     * immediate and the outcome arrives later in the FileDeleteTask callback: success marks the
     * item uncached and READY and broadcasts DELETED, failure broadcasts ERROR naming the path.
     */
    public final boolean deleteCache(final String filename) {
        boolean ret = false;
        if (cache_map != null && filename != null && filename.length() > 0 && NetworkChecker.isNetworkConnected()) {
            if (cache_map.hasCachedFile(filename)) {
                final String item_file_path = cache_map.getFilePathFromItemKey(filename);
                if (item_file_path != null && item_file_path.length() > 0) {
                    File file = new File(item_file_path);
                    if (file != null && file.exists()) {
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleteComplete(boolean result) {
                                if (result) {
                                    cache_map.putCached(filename, false);
                                    cache_map.putItemStatus(filename, CacheItem.ItemStatus.READY);
                                    broadcastDeleted(filename, item_file_path);
                                } else {
                                    broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, item_file_path));
                                }
                            }
                        }).execute(item_file_path);
                        return true;
                    } else {
                        // The map listed the file but it is already gone from disk, so only the
                        // map is corrected, with no DELETED broadcast.
                        cache_map.putCached(filename, false);
                        cache_map.putItemStatus(filename, CacheItem.ItemStatus.READY);
                    }
                }
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Saves under current_filename only when hasChangedSinceSave; with an empty current_filename
     * saveCache does nothing.
     */
    private void saveCacheIfChanged() {
        if (hasChangedSinceSave()) {
            saveCache(current_filename, cache_map);
        }
    }

    /**
     * True when the newest status change or load is later than the last confirmed save; equal
     * times count as unchanged.
     */
    private boolean hasChangedSinceSave() {
        return (last_change_time > last_save_time);
    }

    /**
     * Saves the current map under the given name whether or not it changed, subject to the
     * one-save-per-name rule in saveCache.
     */
    final void saveFile(String output_filename) {
        saveCache(output_filename, cache_map);
    }

    /**
     * Name of the save handed to AudioCacheSaver and not yet answered, or empty. A second request
     * for this name is dropped; a request for a different name replaces it, after which the
     * earlier save's reply no longer matches and the saver receiver ignores it. Example: saving
     * "a" and then "b" before "a" replies means the SAVED reply for "a" leaves last_save_time
     * unchanged.
     */
    private String pending_save_filename;
    /**
     * Registers the map under filename first and then starts AudioCacheSaver with only the name,
     * so the map is reachable through getCacheMap under that name by the time the saver is
     * started. ContextCompat.startForegroundService uses startForegroundService on Android 8.0 and
     * later, which requires the started service to call startForeground soon after starting.
     */
    private void saveCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(pending_save_filename) == false) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    putCacheMap(filename, cache);
                    intent.putExtra("com.galritro.songs.PrincessShahrzad.extra.FILENAME", filename);

                    pending_save_filename = filename; // Only trigger one audio cache saver at a time...
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Returns the map's item for the key, or a default item once the map is gone after onDestroy.
     */
    public final CacheItem getItem(String key) {
        if (cache_map != null) {
            return cache_map.getCacheItem(key);
        }
        return CacheItem.createDefault();
    }

    /**
     * Shortcut for a download without overwrite or autoplay.
     */
    public final boolean downloadFile(String from_uri) {
        return startDownload(from_uri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, when it is cached and its file still exists,
     * or when a download was handed to FileDownloader; returns false for a null or empty URI, a
     * missing map, or no network connection when no cached file can be used. Example: a cached URI
     * whose file was removed from disk is downloaded again and returns true with the network up,
     * and returns false with it down.
     */
    public final boolean startDownload(String from_uri, boolean overwrite, boolean autoplay, PendingIntent autoplay_intent) {
        boolean ret = false;

        // A pending URI already holds its share of activeDownloads, so it returns true without
        // counting again or starting a second download.
        if (isPending(from_uri)) {
            ret = true;
        } else {
            // The builder is shared with the progress updates, so the text is reset to empty for
            // the new notification until the first PROGRESS reply fills it in.
            Notification notification = getNotificationBuilder().setContentText("").build();
            // Every call for a URI that is not already pending counts one active download and puts
            // the service in the foreground. The receivers, or the end of this method when no
            // download starts, decrement the count and leave the foreground when it reaches zero.
            activeDownloads++;
            // Uses the same notification id as the PROGRESS handler, so progress updates replace
            // this notification's content.
            startForeground(R.id.audio_download_notification, notification);

            if (cache_map != null && from_uri != null && from_uri.length() > 0) {
                // Without overwrite, a URI whose file is listed in the cache and still on disk is
                // set to READY and reported as ALREADY_IN_CACHE with its path instead of being
                // downloaded.
                if (overwrite == false) {
                    if (cache_map.hasCachedFile(from_uri)) {
                        // Not overwriting and the file is still in the cache:
                        String destination = cache_map.getFilePathFromItemKey(from_uri);
                        File dest_file = new File(destination);
                        // If the map lists the file but it is missing on disk, ret stays false and
                        // the code below downloads it again.
                        if (dest_file != null && dest_file.exists()) {
                            cache_map.putItemStatus(from_uri, CacheItem.ItemStatus.READY);
                            Intent intent = new Intent();
                            intent.setAction("com.galritro.songs.PrincessShahrzad.AudioCache.broadcast.ALREADY_IN_CACHE");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra("com.galritro.songs.PrincessShahrzad.extra.FROM_URI", from_uri);
                            intent.putExtra("com.galritro.songs.PrincessShahrzad.extra.TO_PATH", destination);
                            local_broadcast_manager.sendBroadcast(intent);
                            ret = true;
                        }
                    }
                }
                if (ret == false) {
                    // Offline requests leave ret false and the item status unchanged, and the
                    // count taken above is given back below.
                    if (NetworkChecker.isNetworkConnected()) {
                        // Set the item status to queued:
                        cache_map.putItemStatus(from_uri, CacheItem.ItemStatus.QUEUED);
                        // The cache directory is created if needed before FileDownloader is told
                        // to write into it; mkdirs does nothing for an existing directory and its
                        // result is not checked.
                        File path = new File(cache_map.getCacheDirectory());
                        path.mkdirs();
                        // The download filename derived from the URI is stored in the map before
                        // TO_PATH is read back from the map for the extras below.
                        String filename = cache_map.getDownloadFilenameFromURI(from_uri);
                        cache_map.putDownloadFilename(from_uri, filename);

                        // FileDownloaderReceiver reads FROM_URI, TO_PATH, AUTOPLAY,
                        // AUTOPLAY_INTENT and AUDIO_CACHE_FILENAME from the replies;
                        // AUDIO_CACHE_FILENAME, set here to current_filename, decides whether a
                        // result goes to the current map or to AudioCacheUpdater.
                        Intent intent  = new Intent(this, FileDownloader.class);
                        intent.putExtra("com.galritro.songs.PrincessShahrzad.extra.FROM_URI", from_uri);
                        intent.putExtra("com.galritro.songs.PrincessShahrzad.extra.TO_PATH", cache_map.getFilePathFromItemKey(from_uri));
                        intent.putExtra("com.galritro.songs.PrincessShahrzad.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.galritro.songs.PrincessShahrzad.extra.AUTOPLAY", autoplay);
                        intent.putExtra("com.galritro.songs.PrincessShahrzad.extra.AUDIO_CACHE_FILENAME", current_filename);
                        intent.putExtra("com.galritro.songs.PrincessShahrzad.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplay_intent != null) {
                            intent.putExtra("com.galritro.songs.PrincessShahrzad.extra.AUTOPLAY_INTENT", autoplay_intent);
                        }
                        intent.putExtra("com.galritro.songs.PrincessShahrzad.extra.OVERWRITE", overwrite);
                        ArrayList<String> unacceptable_mime_types = new ArrayList<String>();
                        unacceptable_mime_types.add("text/html");
                        intent.putStringArrayListExtra("com.galritro.songs.PrincessShahrzad.extra.UNACCEPTABLE_MIME_TYPES", unacceptable_mime_types);

                        // The URI becomes pending right after the downloader is started; this
                        // makes the check below keep the count taken above, and marks later
                        // replies for the URI as owning one share of activeDownloads.
                        startService(intent);
                        addPendingDownload(from_uri);

                        ret = true;
                    }
                }
            }
            // No download was started (already cached, offline or no URI): the count and the
            // foreground state taken above are given back.
            if (isPending(from_uri) == false) {
                // Clamped at zero so extra decrements cannot leave a negative count;
                // stopForeground(true) also removes the notification.
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    stopForeground(true);
                }
            }
        }

        return ret;
    }

    /**
     * Builds the download notification once, with the application context, on the "audio_cache"
     * channel: ongoing, without a time and alerting only once, so the frequent progress updates do
     * not alert again. Later callers change only the content text and progress.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notification_builder == null) {
            String NOTIFICATION_CHANNEL_ID = "audio_cache";
            Context context = getApplicationContext();
            notification_builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notification_builder;
    }

    /**
     * Whether the map knows the key at all; false once the map is gone.
     */
    public final boolean hasItem(String from_uri) {
        boolean ret = false;
        if (cache_map != null) {
            ret = cache_map.hasItemKey(from_uri);
        }
        return ret;
    }
    /**
     * Whether the map lists a cached file for the key; unlike startDownload and deleteCache, this
     * does not check the file on disk.
     */
    public final boolean hasFile(String from_uri) {
        boolean ret = false;
        if (cache_map != null) {
            ret = cache_map.hasCachedFile(from_uri);
        }
        return ret;
    }

    /**
     * Returns the map's path for the key, or an empty string once the map is gone.
     */
    public final String getFilePath(String from_uri) {
        String ret = "";
        if (cache_map != null) {
            ret = cache_map.getFilePathFromItemKey(from_uri);
        }
        return ret;
    }

    /**
     * The status, progress and cached setters forward to the current map and do nothing once the
     * map is gone after onDestroy.
     */
    public final void setItemStatus(String from_uri, CacheItem.ItemStatus status) {
        if (cache_map != null) {
            cache_map.putItemStatus(from_uri, status);
        }
    }

    public final void setItemProgress(String from_uri, int progress) {
        if (cache_map != null) {
            cache_map.putItemProgress(from_uri, progress);
        }
    }

    public final void setItemCached(String from_uri, boolean cached) {
        if (cache_map != null) {
            cache_map.putCached(from_uri, cached);
        }
    }

    /**
     * Generic ERROR broadcast with an empty FILE and no ERROR_MESSAGE, used when no message is at
     * hand; receivers can tell it from broadcastErrorMessage by the missing message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.galritro.songs.PrincessShahrzad.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galritro.songs.PrincessShahrzad.extra.FILE", "");
        local_broadcast_manager.sendBroadcast(intent);
    }

    /**
     * Reports a finished download with its source URI and local path; sent by the downloader
     * receiver for the current map and by the updater receiver for other cache files.
     */
    final void broadcastDownloaded(String from_uri, String to_path) {
        Intent intent = new Intent();
        intent.setAction("com.galritro.songs.PrincessShahrzad.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galritro.songs.PrincessShahrzad.extra.FROM_URI", from_uri);
        intent.putExtra("com.galritro.songs.PrincessShahrzad.extra.TO_PATH", to_path);
        local_broadcast_manager.sendBroadcast(intent);
    }

    /**
     * Reports a deleted cached file by key and path; sent from the deleteCache callback and from
     * map_listener.
     */
    final void broadcastDeleted(String from_uri, String to_path) {
        Intent intent = new Intent();
        intent.setAction("com.galritro.songs.PrincessShahrzad.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galritro.songs.PrincessShahrzad.extra.FROM_URI", from_uri);
        intent.putExtra("com.galritro.songs.PrincessShahrzad.extra.TO_PATH", to_path);
        local_broadcast_manager.sendBroadcast(intent);
    }

    /**
     * ERROR with a message; FILE holds the item key the error refers to.
     */
    final void broadcastErrorMessage(String file, String error_message) {
        Intent intent = new Intent();
        intent.setAction("com.galritro.songs.PrincessShahrzad.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galritro.songs.PrincessShahrzad.extra.ERROR_MESSAGE", error_message);
        intent.putExtra("com.galritro.songs.PrincessShahrzad.extra.FILE", file);
        local_broadcast_manager.sendBroadcast(intent);
    }

    /**
     * Announces that a cache file was loaded as the current map, or merged into it by
     * mergeAndDelete.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.galritro.songs.PrincessShahrzad.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galritro.songs.PrincessShahrzad.extra.FILENAME", filename);
        local_broadcast_manager.sendBroadcast(intent);
    }

    /**
     * Announces a cancelled save or load by cache filename.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.galritro.songs.PrincessShahrzad.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galritro.songs.PrincessShahrzad.extra.FILENAME", filename);
        local_broadcast_manager.sendBroadcast(intent);
    }

    /**
     * Turns FileDownloader replies into map updates. A reply is applied to the current map when
     * its AUDIO_CACHE_FILENAME equals current_filename or the current map already has the URI as a
     * key; otherwise it changes nothing here, and a DOWNLOADED reply for another cache file is
     * passed on to AudioCacheUpdater. Example: a download started while "a" was current and
     * finishing after a switch to "b", whose map lacks the URI, updates no status here and goes to
     * the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cache_filename = intent.getStringExtra("com.galritro.songs.PrincessShahrzad.extra.AUDIO_CACHE_FILENAME");
            // A missing AUDIO_CACHE_FILENAME extra counts as not current.
            boolean is_current_filename = (cache_filename != null && cache_filename.equals(current_filename));
            // Marks the item DOWNLOADING, re-adds the URI to pending_downloads (the set ignores
            // the duplicate) and forwards the event as an AudioCache DOWNLOADING broadcast.
            if ("com.galritro.songs.PrincessShahrzad.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from_uri = intent.getStringExtra("com.galritro.songs.PrincessShahrzad.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (is_current_filename || cache_map.hasItemKey(from_uri)) {
                        String to_path = intent.getStringExtra("com.galritro.songs.PrincessShahrzad.extra.TO_PATH");
                        cache_map.putItemStatus(from_uri, CacheItem.ItemStatus.DOWNLOADING);
                        addPendingDownload(from_uri);
                        Intent intent_out = new Intent();
                        intent_out.setAction("com.galritro.songs.PrincessShahrzad.AudioCache.broadcast.DOWNLOADING");
                        intent_out.addCategory(Intent.CATEGORY_DEFAULT);
                        intent_out.putExtra("com.galritro.songs.PrincessShahrzad.extra.FROM_URI", from_uri);
                        intent_out.putExtra("com.galritro.songs.PrincessShahrzad.extra.TO_PATH", to_path);
                        local_broadcast_manager.sendBroadcast(intent_out);
                    }
                }
            }
            // Marks the item cached and DOWNLOADED, fires the autoplay PendingIntent if one came
            // with AUTOPLAY, then releases the pending entry and the count.
            if ("com.galritro.songs.PrincessShahrzad.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from_uri = intent.getStringExtra("com.galritro.songs.PrincessShahrzad.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (is_current_filename || cache_map.hasItemKey(from_uri)) {
                        String to_path = intent.getStringExtra("com.galritro.songs.PrincessShahrzad.extra.TO_PATH");
                        // Mark the item as cached and downloaded:
                        cache_map.putCached(from_uri, true);
                        cache_map.putItemStatus(from_uri, CacheItem.ItemStatus.DOWNLOADED);
                        // A cancelled PendingIntent is skipped silently; the download still counts
                        // as done.
                        boolean autoplay = intent.getBooleanExtra("com.galritro.songs.PrincessShahrzad.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.galritro.songs.PrincessShahrzad.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before the URI is removed from pending_downloads below, because
                        // isPending would then be false and the share taken in startDownload would
                        // not be given back.
                        boolean has_download_notification = (is_current_filename || isPending(from_uri));
                        if (pending_downloads != null) {
                            pending_downloads.remove(from_uri);
                            if (pending_downloads.isEmpty()) {
                                pending_downloads = null;
                            }
                        }
                        broadcastDownloaded(from_uri, to_path);
                        // At zero the map is saved if it changed before the service leaves the
                        // foreground, which also removes the download notification.
                        if (has_download_notification) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Both branches can run for one reply: when the file differs but the current
                    // map has the URI as a key, the current map is updated above and
                    // AudioCacheUpdater is still asked to update the named cache file. Its SAVED
                    // reply then finds the URI no longer pending and only repeats the DOWNLOADED
                    // broadcast.
                    if (is_current_filename == false) {
                        String to_path = intent.getStringExtra("com.galritro.songs.PrincessShahrzad.extra.TO_PATH");
                        // The cache map of another file is updated by AudioCacheUpdater:
                        if (cache_filename != null && cache_filename.isEmpty() == false) {
                            if (from_uri != null && from_uri.isEmpty() == false) {
                                if (to_path != null && to_path.isEmpty() == false) {
                                    // Every extra of the downloader reply is copied, including
                                    // AUTOPLAY and AUTOPLAY_INTENT, and the updater is started as
                                    // a foreground service like the saver.
                                    Intent intent_out = new Intent("com.galritro.songs.PrincessShahrzad.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                            getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        intent_out.putExtras(intent.getExtras());
                                    }
                                    intent_out.putExtra("com.galritro.songs.PrincessShahrzad.extra.AUDIO_CACHE_FILENAME", cache_filename);
                                    intent_out.putExtra("com.galritro.songs.PrincessShahrzad.extra.KEY", from_uri);
                                    intent_out.putExtra("com.galritro.songs.PrincessShahrzad.extra.PATH", to_path);
                                    ContextCompat.startForegroundService(AudioCacheService.this, intent_out);
                                }
                            }
                        }
                    }
                }
            } else if ("com.galritro.songs.PrincessShahrzad.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Updates the shared download notification with the file name part of TO_PATH and
                // the byte counts.
                String from_uri = intent.getStringExtra("com.galritro.songs.PrincessShahrzad.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (is_current_filename || cache_map.hasItemKey(from_uri)) {
                        long progress_bytes = intent.getLongExtra("com.galritro.songs.PrincessShahrzad.extra.PROGRESS_BYTES", 0);
                        long total_bytes = intent.getLongExtra("com.galritro.songs.PrincessShahrzad.extra.TOTAL_BYTES", 0);
                        String to_path = intent.getStringExtra("com.galritro.songs.PrincessShahrzad.extra.TO_PATH");
                        // Without TO_PATH the text stays empty; with "/x/y/song.mp3" it becomes
                        // "song.mp3".
                        String action_progress = "";
                        if (to_path != null) {
                            action_progress = AudioCacheService.fileNameOf(to_path);
                        }
                        // Byte counts are cast to int for setProgress. Example: 1,250,000 of
                        // 5,000,000 bytes shows a quarter-full bar. When both extras are missing
                        // they default to 0, and a maximum and progress of 0 show no progress bar.
                        Notification notification = getNotificationBuilder().setContentText(action_progress)
                                .setProgress((int) total_bytes, (int) progress_bytes, false).build();
                        notification_manager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.galritro.songs.PrincessShahrzad.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Sets the item status to CANCELLED and, when the reply owns a share of
                // activeDownloads, releases the pending entry and the count; it sends no broadcast
                // of its own.
                String from_uri = intent.getStringExtra("com.galritro.songs.PrincessShahrzad.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (is_current_filename || cache_map.hasItemKey(from_uri)) {
                        cache_map.putItemStatus(from_uri, CacheItem.ItemStatus.CANCELLED);
                        // A reply tagged with the current file releases a share even when the URI
                        // is not pending; the clamp at zero keeps the count from going negative.
                        if (is_current_filename == true || isPending(from_uri)) {
                            if (pending_downloads != null) {
                                pending_downloads.remove(from_uri);
                                if (pending_downloads.isEmpty()) {
                                    pending_downloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.galritro.songs.PrincessShahrzad.FileDownloader.broadcast.ERROR".equals(action)) {
                // Sets the item status to ERROR and forwards the downloader's message as an
                // AudioCache ERROR with the URI in FILE, or a generic error without a message; the
                // count is released as for CANCELLED.
                String from_uri = intent.getStringExtra("com.galritro.songs.PrincessShahrzad.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (is_current_filename || cache_map.hasItemKey(from_uri)) {
                        cache_map.putItemStatus(from_uri, CacheItem.ItemStatus.ERROR);
                        String error_message = intent.getStringExtra("com.galritro.songs.PrincessShahrzad.extra.ERROR_MESSAGE");
                        if (error_message != null && error_message.length() > 0) {
                            Intent intent_out = new Intent();
                            intent_out.setAction("com.galritro.songs.PrincessShahrzad.AudioCache.broadcast.ERROR");
                            intent_out.addCategory(Intent.CATEGORY_DEFAULT);
                            intent_out.putExtra("com.galritro.songs.PrincessShahrzad.extra.ERROR_MESSAGE", error_message);
                            intent_out.putExtra("com.galritro.songs.PrincessShahrzad.extra.FILE", from_uri);
                            local_broadcast_manager.sendBroadcast(intent_out);
                        } else {
                            broadcastError();
                        }
                        if (is_current_filename == true || isPending(from_uri)) {
                            if (pending_downloads != null) {
                                pending_downloads.remove(from_uri);
                                if (pending_downloads.isEmpty()) {
                                    pending_downloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Finishes the outstanding save. Replies are matched against pending_save_filename, so a reply
     * for a save superseded by a save under another name is ignored. All three outcomes clear the
     * pending name, which lets the next save for that name start, and then start the queued load,
     * if any, so a queued load waits for the save to end.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galritro.songs.PrincessShahrzad.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.galritro.songs.PrincessShahrzad.extra.FILENAME");
                // Only SAVED moves last_save_time forward, so after CANCELLED or ERROR
                // hasChangedSinceSave still reports the map as changed.
                if (filename != null && filename.equals(pending_save_filename)) {
                    last_save_time = System.currentTimeMillis();
                    Intent intent_out = new Intent();
                    intent_out.setAction("com.galritro.songs.PrincessShahrzad.AudioCache.broadcast.SAVED");
                    intent_out.addCategory(Intent.CATEGORY_DEFAULT);
                    intent_out.putExtra("com.galritro.songs.PrincessShahrzad.extra.FILENAME", filename);
                    local_broadcast_manager.sendBroadcast(intent_out);
                    pending_save_filename = "";
                    if (queued_filename != null && queued_filename.length() > 0) {
                        loadCache(queued_filename);
                        queued_filename = "";
                    }
                }
            }
            if ("com.galritro.songs.PrincessShahrzad.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.galritro.songs.PrincessShahrzad.extra.FILENAME");
                if (filename != null && filename.equals(pending_save_filename)) {
                    broadcastCancelled(filename);
                    pending_save_filename = "";
                    if (queued_filename != null && queued_filename.length() > 0) {
                        loadCache(queued_filename);
                        queued_filename = "";
                    }
                }
            }
            if ("com.galritro.songs.PrincessShahrzad.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.galritro.songs.PrincessShahrzad.extra.FILENAME");
                if (filename != null && filename.equals(pending_save_filename)) {
                    broadcastError();
                    pending_save_filename = "";
                    if (queued_filename != null && queued_filename.length() > 0) {
                        loadCache(queued_filename);
                        queued_filename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies for two kinds of request: with MERGE_AND_DELETE the loaded
     * file is merged into the current map and then retired, otherwise the loaded file becomes the
     * current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galritro.songs.PrincessShahrzad.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.galritro.songs.PrincessShahrzad.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // A merge counts as a change, so the merged map is written by the next
                    // saveCacheIfChanged; nothing is broadcast when mergeAndDelete finds no map
                    // for the name or the name is the current one.
                    boolean merge_and_delete = intent.getBooleanExtra("com.galritro.songs.PrincessShahrzad.extra.MERGE_AND_DELETE", false);
                    if (merge_and_delete) {
                        if (mergeAndDelete(filename)) {
                            last_change_time = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(current_filename) || filename.equals(pending_loading_filename)) {
                        // Replies naming neither the current nor the pending file are ignored.
                        // setCurrentFile adopts the map registered under the name and, with merge
                        // true, merges the previously current map into it. If no map is
                        // registered, it registers an empty one and calls loadCache, which starts
                        // no loader while the name is still in pending_loading_filename; that name
                        // is cleared only a few lines below.
                        setCurrentFile(filename, true /* merge */);
                        if (filename.equals(queued_filename)) {
                            queued_filename = "";
                        }
                        last_change_time = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        pending_loading_filename = "";
                    }
                }
            }
            // For a merge request, a missing file is recorded with markNotFound so wasNotFound
            // reports it later; for a plain load it becomes a generic ERROR only when it answers
            // the pending load.
            if ("com.galritro.songs.PrincessShahrzad.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.galritro.songs.PrincessShahrzad.extra.FILENAME");
                boolean merge_and_delete = intent.getBooleanExtra("com.galritro.songs.PrincessShahrzad.extra.MERGE_AND_DELETE", false);
                if (merge_and_delete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(pending_loading_filename)) {
                    broadcastError();
                    pending_loading_filename = "";
                }
            }
            // A cancelled load is reported only for the pending one, which is then cleared so the
            // same name can be requested again.
            if ("com.galritro.songs.PrincessShahrzad.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.galritro.songs.PrincessShahrzad.extra.FILENAME");
                if (filename != null && filename.equals(pending_loading_filename)) {
                    broadcastCancelled(filename);
                    pending_loading_filename = "";
                }
            }
            // Errors of merge requests are dropped without a broadcast; plain load errors are
            // reported only for the pending load.
            if ("com.galritro.songs.PrincessShahrzad.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.galritro.songs.PrincessShahrzad.extra.FILENAME");
                boolean merge_and_delete = intent.getBooleanExtra("com.galritro.songs.PrincessShahrzad.extra.MERGE_AND_DELETE", false);
                if (merge_and_delete == false && filename != null && filename.equals(pending_loading_filename)) {
                    broadcastError();
                    pending_loading_filename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads whose results were written into a cache file
     * other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Fires the autoplay PendingIntent if requested and broadcasts DOWNLOADED. When the
            // URI is still pending, its entry and share of activeDownloads are released too;
            // otherwise, for example when the downloader receiver already released it, only the
            // broadcast is sent.
            if ("com.galritro.songs.PrincessShahrzad.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String from_uri = intent.getStringExtra("com.galritro.songs.PrincessShahrzad.extra.KEY");
                if (from_uri != null && from_uri.length() > 0) {
                    String to_path = intent.getStringExtra("com.galritro.songs.PrincessShahrzad.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.galritro.songs.PrincessShahrzad.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.galritro.songs.PrincessShahrzad.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    boolean has_download_notification = isPending(from_uri);
                    if (has_download_notification) {
                        if (pending_downloads != null) {
                            pending_downloads.remove(from_uri);
                            if (pending_downloads.isEmpty()) {
                                pending_downloads = null;
                            }
                        }
                        broadcastDownloaded(from_uri, to_path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(from_uri, to_path);
                    }
                }
            }
            // CANCELLED and ERROR send no broadcast; they only release the pending entry and the
            // count when the URI is still pending.
            if ("com.galritro.songs.PrincessShahrzad.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String from_uri = intent.getStringExtra("com.galritro.songs.PrincessShahrzad.extra.KEY");
                if (from_uri != null && from_uri.length() > 0) {
                    if (isPending(from_uri)) {
                        if (pending_downloads != null) {
                            pending_downloads.remove(from_uri);
                            if (pending_downloads.isEmpty()) {
                                pending_downloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.galritro.songs.PrincessShahrzad.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String from_uri = intent.getStringExtra("com.galritro.songs.PrincessShahrzad.extra.KEY");
                if (from_uri != null && from_uri.length() > 0) {
                    if (isPending(from_uri)) {
                        if (pending_downloads != null) {
                            pending_downloads.remove(from_uri);
                            if (pending_downloads.isEmpty()) {
                                pending_downloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts AudioCacheLoader for the name unless that name is already being loaded; null or empty
     * names do nothing. A request for another name replaces pending_loading_filename, so the
     * earlier load's LOADED reply is then accepted only if it names current_filename, and its
     * CANCELLED or ERROR reply is ignored. The loader is started with startService, not as a
     * foreground service.
     */
    final void loadCache(final String filename) {
        if (filename != null && filename.length() > 0) {
            if (filename.equals(pending_loading_filename) == false) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.galritro.songs.PrincessShahrzad.extra.FILENAME", filename);
                pending_loading_filename = filename; // Only trigger one audio cache loader at a time...
                startService(intent);
                // A queued name that is now requested directly is dropped from the queue so the
                // saver receiver does not load it again.
                if (filename.equals(queued_filename)) {
                    queued_filename = "";
                }
            }
        }
    }

    /**
     * Switches the current map to the one for new_filename. If none is registered, a fresh map
     * with this service's listeners is registered under the name and its load requested; otherwise
     * the registered map gets the listeners and, when merge is true and it differs from the
     * current map, its merge is called with the current map before it becomes current. Example:
     * with "a" current and a map registered for "b", setCurrentFile("b", true) makes the map of
     * "b", merged with that of "a", current. With an empty name nothing is registered or loaded
     * and current_filename becomes empty.
     */
    final void setCurrentFile(final String new_filename, final boolean merge) {
        AudioCacheMap new_cache = getCacheMap(new_filename);
        if (new_cache == null) {
            cache_map = new AudioCacheMap(map_listener);
            cache_map.item_status_listener = cache_item_listener;
            // Register the new audio cache before loading into it:
            putCacheMap(new_filename, cache_map);
            loadCache(new_filename);
        } else {
            new_cache.delete_listener = map_listener;
            new_cache.item_status_listener = cache_item_listener;
            if (merge && cache_map != null && new_cache != cache_map) {
                new_cache.merge(cache_map);
            }
            cache_map = new_cache;
        }

        // This is assigned only after loadCache. The LOADED reply is accepted when it names the
        // current file or the one whose load is pending.
        current_filename = new_filename;
    }

    /**
     * Creates the set on first use; adding an existing URI leaves the set unchanged.
     */
    private void addPendingDownload(String from_uri) {
        if (pending_downloads == null) {
            pending_downloads = new ArraySet<String>();
        }
        pending_downloads.add(from_uri);
    }

    /**
     * Returns the part of path after its last '/', or after its last '\\' when there is no '/', or
     * the whole path when it has neither; null gives "". Examples: "/cache/a/song.mp3" gives
     * "song.mp3", "C:\\music\\song.mp3" gives "song.mp3", and "/cache/a/" gives "".
     */
    private static String fileNameOf(String path) {
        String ret = "";
        if (path != null) {
            ret = path;
            int cutoff = ret.lastIndexOf('/');
            if (cutoff < 0) {
                cutoff = ret.lastIndexOf('\\');
            }
            if (cutoff >= 0) {
                ret = ret.substring(cutoff + 1);
            }
        }
        return ret;
    }

    /**
     * False when nothing is pending or from_uri is null.
     */
    final boolean isPending(String from_uri) {
        boolean ret = false;
        if (pending_downloads != null) {
            if (from_uri != null) {
                ret = pending_downloads.contains(from_uri);
            }
        }
        return ret;
    }

    /**
     * Folds the map loaded from another cache file into the current one and retires that file. It
     * returns false and changes nothing when filename is null, empty or the current file, or when
     * no map is registered under it. Otherwise the current map is merged into the registered map,
     * that map becomes current and is registered under current_filename, the file of that name is
     * deleted in the background, the name is marked not found and its registry entry removed.
     * Example: with "b" current, merging "a" leaves the map of "a", merged with that of "b",
     * registered as "b", and wasNotFound reports "a".
     */
    private boolean mergeAndDelete(String filename) {
        boolean ret = false;
        if (filename != null && filename.length() > 0 && filename.equals(current_filename) == false) {
            AudioCacheMap from_cache = getCacheMap(filename);
            if (from_cache != null) {
                if (from_cache != null) {
                    from_cache.delete_listener = map_listener;
                    from_cache.item_status_listener = cache_item_listener;

                    // The merge is skipped when the registered map is already the current one, so
                    // a map is not merged into itself.
                    if (from_cache != cache_map) {
                        if (cache_map != null) {
                            from_cache.merge(cache_map);
                        }
                    }

                    cache_map = from_cache;

                    putCacheMap(current_filename, cache_map);
                }
                // getFileStreamPath resolves the name inside the app's private files directory;
                // the delete runs only when the file exists there, and its result is not used.
                File file_to_be_deleted = getFileStreamPath(filename);
                String file_to_be_deleted_absolute_path = file_to_be_deleted.getAbsolutePath();
                if (file_to_be_deleted.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteComplete(boolean result) {
                            // The result of the deletion is ignored.
                        }
                    }).execute(file_to_be_deleted_absolute_path);
                }
                // Marked not found whether or not a file was deleted, so the name is reported
                // missing from now on.
                markNotFound(this, filename);

                if (filename != null && filename.length() > 0) {
                    if (caches_by_file != null) {
                        caches_by_file.remove(filename);
                    }
                }
                ret =  true;
            }
        }
        return ret;
    }

    /**
     * Preference key prefix; the flag for cache file "a" is stored as "notfound_a" in the
     * "AudioCacheService" preferences.
     */
    final static String NOT_FOUND_PREFIX = "notfound_";
    /**
     * Reads the flag written by markNotFound; false for an empty name or when the flag was never
     * set. The filename must not be null.
     */
    static boolean wasNotFound(Context context, String filename) {
        boolean ret = false;
        if (filename.length() > 0) {
            SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (pref != null) {
                ret = pref.getBoolean(NOT_FOUND_PREFIX + filename, false);
            }
        }
        return ret;
    }

    /**
     * Sets the not-found flag for the name; null or empty names are ignored. apply updates the
     * in-memory preferences at once and writes to disk in the background, so wasNotFound sees the
     * flag immediately.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putBoolean(NOT_FOUND_PREFIX + filename, true);
                    editor.apply();
                }
            }
        }
    }
}
