/*
 * Receives broadcasts but ignores them all, since onReceive has an empty body.
 */
package com.galritro.songs.PrincessShahrzad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
