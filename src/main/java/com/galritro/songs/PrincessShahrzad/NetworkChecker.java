/*
 * Answers whether the active network is connected, through a Context stored by init(), which must
 * run first.
 */
package com.galritro.songs.PrincessShahrzad;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkChecker {

    private static Context context;

    private NetworkChecker() {}

    static void init(Context context) {
        // Keeping the application context means no activity is held by this static field.
        NetworkChecker.context = context.getApplicationContext();
    }

    static boolean isNetworkConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
