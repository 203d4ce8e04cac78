package com.galritro.songs.PrincessShahrzad;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY cached at PATH in the map of the cache file AUDIO_CACHE_FILENAME and
 * saves that file. The map is the registered one, or else the one stored in the file. The replies
 * carry the start intent's extras. Started as a foreground service, it stays in the foreground
 * while it works.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.galritro.songs.PrincessShahrzad.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.galritro.songs.PrincessShahrzad.extra.KEY");
        String path = intent.getStringExtra("com.galritro.songs.PrincessShahrzad.extra.PATH");
        String action;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheMap.DEFAULT_LISTENER);
                if (getFileStreamPath(filename).exists()) {
                    map.read(this, filename);
                }
            }
            map.putDownloadFilename(key, new File(path).getName());
            map.putCached(key, true);
            map.write(this, filename);
            action = "com.galritro.songs.PrincessShahrzad.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException ex) {
            ex.printStackTrace();
            action = "com.galritro.songs.PrincessShahrzad.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
