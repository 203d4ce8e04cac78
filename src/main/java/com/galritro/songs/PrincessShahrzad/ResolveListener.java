package com.galritro.songs.PrincessShahrzad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Resolves a song's URL to a file of the audio cache: the cache service is asked for a download,
 * and its ALREADY_IN_CACHE, DOWNLOADED or ERROR broadcast answers. One song is resolved at a time;
 * a new request replaces the one still waiting.
 */
final class ResolveListener extends BroadcastReceiver {

    interface ResolveCallback {
        void onResolved(ResolveResult result);

        void onResolveStatus(String message, int code);
    }

    private static final String ERROR = "com.galritro.songs.PrincessShahrzad.AudioCache.broadcast.ERROR";

    private final Context context;
    private String url;
    private ResolveCallback callback;

    ResolveListener(Context context) {
        this.context = context;
        IntentFilter filter = new IntentFilter(ERROR);
        filter.addAction("com.galritro.songs.PrincessShahrzad.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction("com.galritro.songs.PrincessShahrzad.AudioCache.broadcast.DOWNLOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    void unregister() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    void resolve(AudioCacheService service, String url, ResolveCallback callback) {
        this.url = url;
        this.callback = callback;
        // startDownload answers false only when the song is not cached and there is no network.
        if (!service.startDownload(url, false, false, null)) {
            fail(context.getString(R.string.resolve_no_network), -3);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (callback == null)
            return;
        if (ERROR.equals(intent.getAction())) {
            // The cache's ERROR may name no song: it is taken as the answer to the waiting one.
            String message = intent.getStringExtra("com.galritro.songs.PrincessShahrzad.extra.ERROR_MESSAGE");
            if (message == null || message.length() == 0)
                message = context.getString(R.string.resolve_download_error);
            fail(message, -1);
        } else if (url.equals(intent.getStringExtra("com.galritro.songs.PrincessShahrzad.extra.FROM_URI"))) {
            ResolveCallback done = callback;
            callback = null;
            done.onResolved(new ResolveResult(intent.getStringExtra("com.galritro.songs.PrincessShahrzad.extra.TO_PATH")));
        }
    }

    private void fail(String message, int code) {
        ResolveCallback done = callback;
        callback = null;
        done.onResolveStatus(message, code);
        done.onResolved(new ResolveResult(null));
    }
}
