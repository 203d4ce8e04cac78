/*
 * Loads a saved cache file into memory on IntentService's worker thread and reports by local
 * broadcast: FILE_NOT_FOUND when the private file is absent, LOADED after reading and registering
 * the map with AudioCacheService, and ERROR when the read fails.
 */
package com.galritro.songs.PrincessShahrzad;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Reads the private file FILENAME into the map registered under it, or into a new map it then
 * registers. The reply echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.galritro.songs.PrincessShahrzad.extra.FILENAME");
        boolean merge_and_delete = intent.getBooleanExtra("com.galritro.songs.PrincessShahrzad.extra.MERGE_AND_DELETE", false);
        String action;
        if (!getFileStreamPath(filename).exists()) {
            action = "com.galritro.songs.PrincessShahrzad.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } else {
            // A map already registered under the name is reused; read only adds missing keys, so
            // its items win over the stored ones.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheMap.DEFAULT_LISTENER);
            }
            try {
                map.read(this, filename);
                // A map that was already registered is put again under the same name.
                AudioCacheService.putCacheMap(filename, map);
                action = "com.galritro.songs.PrincessShahrzad.AudioCacheLoader.broadcast.LOADED";
            } catch (IOException ex) {
                ex.printStackTrace();
                action = "com.galritro.songs.PrincessShahrzad.AudioCacheLoader.broadcast.ERROR";
            }
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.galritro.songs.PrincessShahrzad.extra.FILENAME", filename);
        // The reply carries the flag unchanged, for whichever receiver acts on it.
        reply.putExtra("com.galritro.songs.PrincessShahrzad.extra.MERGE_AND_DELETE", merge_and_delete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
