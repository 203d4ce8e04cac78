/*
 * Runs playback on top of AudioService, driven by action intents. onStartCommand maps each action
 * string to a base-class operation. The noisy receiver reuses that path to pause when audio output
 * becomes noisy; it is registered in onCreate and unregistered in onDestroy. Audio focus is
 * requested and abandoned through audioFocusListener, using one cached AudioFocusRequest on
 * Android O and later and the music stream before that, with audioFocusState tracking the result.
 * onPrepared moves the state to Playing and refreshes the notification.
 */
package com.galritro.songs.PrincessShahrzad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.RequiresApi;

public class SoundboardService extends AudioService {
    @Override
    final int getServiceType() {
        return 1;
    }


    @Override
    final int getServiceKind() {
        return 2;
    }

    @Override
    final void play(Intent intent) {
        // While already playing, seeking to 0 first hands a repeated play to the base class with
        // the position back at the start; without SEEK_TO support the position is left as is.
        if (state == PlaybackState.Playing && commands != null && commands.supports(PlayerCommands.PlayerCommand.SEEK_TO))
            commands.seekTo(0);
        super.play(intent);
    }

    @Override
    public final String getPlayAction() {
        // Each action getter returns a string that onStartCommand matches, so an intent carrying
        // it dispatches back into this service.
        return SoundboardIntentAction.PLAY;
    }

    @Override
    public final String getPauseAction() {
        return SoundboardIntentAction.PAUSE;
    }

    @Override
    public final String getStopAction() {
        return SoundboardIntentAction.STOP;
    }

    @Override
    public final String getSkipAction() {
        return SoundboardIntentAction.SKIP;
    }

    @Override
    public final String getRewindAction() {
        return SoundboardIntentAction.REWIND;
    }

    /**
     * The source, metadata and playback event hooks do nothing in this service.
     */
    @Override
    protected final void onSourceChanged(String source) {}

    @Override
    protected final void onMetadataChanged(String title, long duration) {}

    @Override
    protected final void onPlaybackPaused() {}

    @Override
    protected final void onPlaybackStopped() {}

    @Override
    protected final void onPlaybackCompleted() {}

    @Override
    protected final void onPlaybackError() {}

    /**
     * Requests audio focus unless it is already held.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    final void requestAudioFocus() {
        // Skips the request when focus is already held or no listener exists; the state becomes
        // Focused only if the listener reports success, so a refusal leaves it unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocusState != AudioFocusState.Focused && audioFocusListener != null && audioFocusListener.requestFocus(getAudioFocusRequest()))
                audioFocusState = AudioFocusState.Focused;
        } else {
            if (audioFocusState != AudioFocusState.Focused && audioFocusListener != null && audioFocusListener.requestFocus(AudioManager.STREAM_MUSIC))
                audioFocusState = AudioFocusState.Focused;
        }
    }

    /**
     * Abandons audio focus if it is currently held.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    final void releaseAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On O and later the cached request is passed, the same object used when requesting;
            // the state drops to NoFocus only when abandoning succeeds.
            if (audioFocusState == AudioFocusState.Focused && audioFocusListener != null && audioFocusListener.abandonFocus(getAudioFocusRequest()))
                audioFocusState = AudioFocusState.NoFocus;
        } else {
            if (audioFocusState == AudioFocusState.Focused && audioFocusListener != null && audioFocusListener.abandonFocus())
                audioFocusState = AudioFocusState.NoFocus;
        }
    }

    protected AudioFocusRequest audioFocusRequest = null;

    @Override
    @RequiresApi(api = Build.VERSION_CODES.O)
    final AudioFocusRequest getAudioFocusRequest() {
        // Built once and reused: transient focus that allows ducking and may be granted later.
        // Because it pauses when ducked, the system leaves ducking to the listener. The listener
        // is captured at first build, so later changes to audioFocusListener don't reach this
        // request.
        if (audioFocusRequest == null)
            audioFocusRequest = new AudioFocusRequest.Builder(
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(audioFocusListener)
                    .build();
        return audioFocusRequest;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Override Service Methods                                                   //
    ////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate() {
        super.onCreate();

        // Registered on the application context; any exception is swallowed, so creation carries
        // on without the noisy-audio pause.
        try {
            Context context = getApplicationContext();
            context.registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        }
        catch (Exception er) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // Unregistering a receiver that was never registered throws, which is caught and
            // ignored here.
            getApplicationContext().unregisterReceiver(noisyReceiver);
        }
        catch (Exception er) {
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a fresh binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        setState(PlaybackState.Playing);
        // The notification text becomes the title followed by the localized playing string in
        // parentheses.
        setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing.
        if (intent != null) {
            String action = intent.getAction();

            if (SoundboardIntentAction.PLAY.equals(action)) {
                play(intent);
            } else if (SoundboardIntentAction.PAUSE.equals(action)) {
                pause(true);
            } else if (SoundboardIntentAction.SKIP.equals(action)) {
                skip();
            } else if (SoundboardIntentAction.STOP.equals(action)) {
                stop();
            } else if (SoundboardIntentAction.REWIND.equals(action)) {
                rewind();
            } else if (SoundboardIntentAction.URL.equals(action)) {
                loadUrl(intent);
            } else if (SoundboardIntentAction.PAUSE_IF_PLAYING.equals(action)) {
                pauseIfPlaying();
            } else if (SoundboardIntentAction.PLAY_IF_PAUSED.equals(action)) {
                playIfPaused(intent);
            }
        }

        // Not sticky: if the system kills the service, it is not recreated unless start intents
        // are still pending.
        return START_NOT_STICKY;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Private Constants                                                          //
    ////////////////////////////////////////////////////////////////////////////////

    private static class SoundboardIntentAction {
        /**
         * Each action is matched with equals in onStartCommand and returned by the matching
         * getter.
         */
        static final String PLAY = "com.galritro.songs.PrincessShahrzad.soundboard.action.PLAY";
        static final String PAUSE = "com.galritro.songs.PrincessShahrzad.soundboard.action.PAUSE";
        static final String STOP = "com.galritro.songs.PrincessShahrzad.soundboard.action.STOP";
        static final String SKIP = "com.galritro.songs.PrincessShahrzad.soundboard.action.SKIP";
        static final String REWIND = "com.galritro.songs.PrincessShahrzad.soundboard.action.REWIND";
        static final String URL = "com.galritro.songs.PrincessShahrzad.soundboard.action.URL";
        static final String PAUSE_IF_PLAYING = "com.galritro.songs.PrincessShahrzad.soundboard.action.PAUSE_IF_PLAYING";
        static final String PLAY_IF_PAUSED = "com.galritro.songs.PrincessShahrzad.soundboard.action.PLAY_IF_PAUSED";
    }

    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // The PAUSE intent is handed straight to onStartCommand rather than sent through the
            // system. The pause therefore runs at once in this instance, and the intent's target
            // class plays no part in routing.
            if(intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // Pause music.
                Intent i = new Intent(SoundboardIntentAction.PAUSE, null, context, AudioService.class);
                i.putExtra("com.galritro.songs.PrincessShahrzad.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(i, 0, 0);
            }
        }
    };
}
