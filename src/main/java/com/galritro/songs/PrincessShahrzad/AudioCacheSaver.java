/*
 * Persists an in-memory cache map on IntentService's worker thread. onStartCommand puts the
 * service in the foreground with the shared notification before the request is queued, and
 * onHandleIntent writes the registered map to its private file. The result goes out as a local
 * broadcast: CANCELLED when no map is registered under the name, SAVED after writing, ERROR when
 * the write fails.
 */
package com.galritro.songs.PrincessShahrzad;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that private file. Started as a foreground service,
 * it stays in the foreground while it works.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the saver and the updater, on AudioCacheService's channel.
     */
    static Notification buildNotification(Context context) {
        // Ongoing, so the user cannot swipe it away while a write runs; it carries no time stamp.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start, before super queues the intent; the same id keeps a single
        // notification, which goes when the service stops after its last intent.
        startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.galritro.songs.PrincessShahrzad.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String action;
        // With no registered map nothing is written, so the file keeps its previous content.
        if (map == null) {
            action = "com.galritro.songs.PrincessShahrzad.AudioCacheSaver.broadcast.CANCELLED";
        } else {
            try {
                // openFileOutput in private mode replaces the whole file with the current items.
                map.write(this, filename);
                action = "com.galritro.songs.PrincessShahrzad.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException ex) {
                ex.printStackTrace();
                action = "com.galritro.songs.PrincessShahrzad.AudioCacheSaver.broadcast.ERROR";
            }
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The filename lets receivers tell which cache file the reply is about.
        reply.putExtra("com.galritro.songs.PrincessShahrzad.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
