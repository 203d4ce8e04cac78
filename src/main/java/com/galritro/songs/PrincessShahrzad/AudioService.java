/*
 * Plays one song at a time with a MediaPlayer and keeps the service in the foreground with a
 * notification whose buttons send the subclass's action intents back to it. load() makes a fresh
 * player and prepares it asynchronously, and setState(Playing) starts it only once audio focus is
 * held; without focus it parks in Paused with resumeOnFocusGain set. Completion, player errors and
 * stop() all end in stop(), which releases the player and focus and stops the service. skip()
 * steps through the playlist held in a static field, which the playlist manager replaces from
 * another thread.
 */
package com.galritro.songs.PrincessShahrzad;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A service that plays one song at a time through a MediaPlayer, in the foreground with a
 * notification while a song is loaded. Subclasses handle the start intents and the player's
 * events through the hooks below.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Extras read by play() and loadUrl(): the song's URI and the title kept for it.
     */
    public static final String EXTRA_URI = "com.galritro.songs.PrincessShahrzad.extra.URI";
    public static final String EXTRA_TITLE = "com.galritro.songs.PrincessShahrzad.extra.TITLE";

    /**
     * Created in onCreate on Android 8.0 and later, and named by every notification
     * updateNotification() builds.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_playback";

    /**
     * The playlist that skip() walks; the playlist manager sets it from its worker thread.
     */
    private static volatile Playlist playlist;

    /**
     * Each of these calls only swaps the list that skip() reads; the volatile field makes the new
     * reference visible to the service's thread.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    /**
     * Stopped until load() sets Preparing; pause() acts only from Playing and resume() only from
     * Paused.
     */
    PlaybackState state = PlaybackState.Stopped;
    /**
     * Null from load() until the first switch to Playing, and again after releasePlayer();
     * rewind() does nothing while it is null.
     */
    PlayerCommands commands;
    AudioFocusState audioFocusState = AudioFocusState.NoFocus;
    AudioFocusListener audioFocusListener;
    // Set when the player was paused by a focus loss or waits for focus, not by the user.
    boolean resumeOnFocusGain;

    /**
     * A new player for each song, null after releasePlayer().
     */
    MediaPlayer player;
    /**
     * play() compares source to avoid reloading the loaded song, and skip() matches source or
     * title to find the current playlist entry.
     */
    private String source;
    private String title;
    /**
     * Shown by the next notification that updateNotification() builds.
     */
    private String notificationText = "";

    /**
     * Used as the id of the foreground notification.
     */
    abstract int getServiceType();

    /**
     * Request code of every notification button's PendingIntent.
     */
    abstract int getServiceKind();

    public abstract String getPlayAction();

    public abstract String getPauseAction();

    public abstract String getStopAction();

    public abstract String getSkipAction();

    public abstract String getRewindAction();

    protected abstract void onSourceChanged(String source);

    protected abstract void onMetadataChanged(String title, long duration);

    protected abstract void onPlaybackPaused();

    protected abstract void onPlaybackStopped();

    protected abstract void onPlaybackCompleted();

    protected abstract void onPlaybackError();

    abstract void requestAudioFocus();

    abstract void releaseAudioFocus();

    abstract AudioFocusRequest getAudioFocusRequest();

    /**
     * Applied to each player that load() creates.
     */
    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        audioFocusListener = new AudioFocusListener(this);
        // Notification channels exist only from Android 8.0 (API 26); low importance keeps the
        // repeated updates silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Frees the player and gives up focus even when the service ends without stop().
        releasePlayer();
        releaseAudioFocus();
        super.onDestroy();
    }

    /**
     * Sets the playback state. Playing starts the prepared player once audio focus is held;
     * without focus the player stays paused until focus is granted.
     */
    void setState(PlaybackState newState) {
        if (newState == PlaybackState.Playing) {
            // The first start after preparing: the song's length is known now.
            if (commands == null) {
                commands = new PlayerCommands(player);
                onMetadataChanged(title, player.getDuration());
            }
            requestAudioFocus();
            if (audioFocusState == AudioFocusState.Focused) {
                // Example: if the focus request leaves audioFocusState at NoFocus, the state
                // becomes Paused with resumeOnFocusGain true instead of Playing.
                player.start();
            } else {
                newState = PlaybackState.Paused;
                resumeOnFocusGain = true;
            }
        }
        state = newState;
    }

    /**
     * Prepares the intent's song, or resumes the current one when the intent names none or the
     * song already loaded.
     */
    void play(Intent intent) {
        String uri = intent.getStringExtra(EXTRA_URI);
        // Example: the loaded URI with a live player resumes; another URI, or the same one after
        // stop() released the player, is loaded anew.
        if (uri != null && !(uri.equals(source) && player != null))
            load(uri, intent.getStringExtra(EXTRA_TITLE));
        else
            resume();
    }

    void resume() {
        if (state == PlaybackState.Paused) {
            setState(PlaybackState.Playing);
            // The rebuilt notification swaps its play button for a pause button.
            updateNotification();
        }
    }

    /**
     * Pauses a playing song. A pause by the user stays when focus comes back; any other pause
     * ends when focus is regained.
     */
    void pause(boolean byUser) {
        if (state == PlaybackState.Playing) {
            player.pause();
            // A user pause (byUser true) gives false, so a later focus gain does not undo it.
            resumeOnFocusGain = !byUser;
            state = PlaybackState.Paused;
            onPlaybackPaused();
            updateNotification();
        }
    }

    void pauseIfPlaying() {
        if (state == PlaybackState.Playing)
            pause(true);
    }

    void playIfPaused(Intent intent) {
        // Only a paused service responds, so this never starts a song from Stopped or Preparing.
        if (state == PlaybackState.Paused)
            play(intent);
    }

    void stop() {
        // stopForeground(true) also removes the notification, and stopSelf() then ends the
        // service.
        releasePlayer();
        state = PlaybackState.Stopped;
        releaseAudioFocus();
        onPlaybackStopped();
        stopForeground(true);
        stopSelf();
    }

    /**
     * Plays the song after the current one in the current playlist; after the last one, stops.
     */
    void skip() {
        // With no playlist yet the list is empty, next stays 0, which is not below size 0, so
        // skip() stops.
        ArrayList<AudioItem> items = playlist != null ? playlist.items : new ArrayList<AudioItem>();
        int next = 0;
        for (int i = 0; i < items.size(); i++) {
            // A loaded song that matches no entry leaves next at 0, so the playlist's first song
            // plays.
            if (items.get(i).file.equals(source) || items.get(i).title.equals(title)) {
                next = i + 1;
                break;
            }
        }
        // Example: three songs with the current one at index 2 gives next 3, which is not below 3,
        // so playback stops.
        if (next < items.size())
            load(items.get(next).file, items.get(next).title);
        else
            stop();
    }

    void rewind() {
        // Seeking needs the commands made at the first start and a song of known length.
        if (commands != null && commands.supports(PlayerCommands.PlayerCommand.SEEK_TO))
            commands.seekTo(0);
    }

    void loadUrl(Intent intent) {
        // Unlike play(), reloads even when that URI is already loaded.
        load(intent.getStringExtra(EXTRA_URI), intent.getStringExtra(EXTRA_TITLE));
    }

    String getTitle() {
        return title;
    }

    void setNotificationText(String text) {
        notificationText = text;
    }

    void updateNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentText(notificationText)
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .addAction(android.R.drawable.ic_media_rew, getString(R.string.audio_action_rewind), action(getRewindAction()));
        // Pause while playing; play in every other state, Preparing included.
        if (state == PlaybackState.Playing)
            builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.audio_action_pause), action(getPauseAction()));
        else
            builder.addAction(android.R.drawable.ic_media_play, getString(R.string.audio_action_play), action(getPlayAction()));
        builder.addAction(android.R.drawable.ic_media_next, getString(R.string.audio_action_skip), action(getSkipAction()))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_action_stop), action(getStopAction()));
        // Each update reuses the same id, so the shown notification is replaced rather than added.
        startForeground(getServiceType(), builder.build());
    }

    private PendingIntent action(String action) {
        // Explicit intent to the running subclass; since the action is part of intent equality,
        // each button gets its own PendingIntent despite the shared request code.
        Intent intent = new Intent(action, null, this, getClass());
        return PendingIntent.getService(this, getServiceKind(), intent, PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        onPlaybackCompleted();
        // The hook runs before stop(), so it still sees the finished song's player and state.
        stop();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        onPlaybackError();
        stop();
        // True marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void load(String uri, String songTitle) {
        // Releasing also clears commands, so the new song's first start reports its own metadata.
        releasePlayer();
        source = uri;
        title = songTitle;
        player = new MediaPlayer();
        player.setAudioAttributes(getAudioAttributes());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Preparing keeps pause() and resume() idle until setState moves the state on.
        state = PlaybackState.Preparing;
        onSourceChanged(uri);
        try {
            player.setDataSource(uri);
            // Returns at once; the outcome arrives through the prepared or error listener set
            // above.
            player.prepareAsync();
        } catch (IOException e) {
            // An unreadable source takes the same path as a player error: the hook, then stop().
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even without a player, so rewind() never seeks a released one.
        commands = null;
    }
}
