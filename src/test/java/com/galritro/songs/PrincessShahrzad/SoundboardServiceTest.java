/*
 * Drives the soundboard playback service under Robolectric by starting it with action intents and
 * by pressing the buttons of its foreground notification, then checks the player, the playback
 * state, the notification text and the audio focus state. Setup gives every test the same
 * three-song playlist, and each song gets a fake 60-second duration so the shadow media player can
 * play it. Each helper that starts an intent or sends an action then calls Host.run before any
 * assertion reads the service.
 */
package com.galritro.songs.PrincessShahrzad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    /**
     * Index-matched with TITLES: entry i of one belongs with entry i of the other, both in setup
     * and in start.
     */
    private static final String[] SONGS = {"/songs/one.mp3", "/songs/two.mp3", "/songs/three.mp3"};
    private static final String[] TITLES = {"One", "Two", "Three"};

    @Before
    public void songs() {
        Host.app();
        Playlist playlist = new Playlist();
        for (int i = 0; i < SONGS.length; i++) {
            // Gives each path a 60000 ms duration with no preparation delay, because the shadow
            // player needs media info for a data source before it can play it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONGS[i]), new ShadowMediaPlayer.MediaInfo(60000, 0));
            playlist.items.add(new AudioItem(SONGS[i], TITLES[i], "", "mp3"));
        }
        // Skip moves through these items in order and stops after the last one, as the end of
        // actionsDriveThePlayer checks.
        AudioService.onPlaylistLoaded(playlist);
    }

    @Test
    public void actionsDriveThePlayer() throws Exception {
        start("PLAY", 0);
        SoundboardService service = Host.service(SoundboardService.class);
        assertPlaying(service, "One (Playing)");
        // After one second of looper time the position is 1000, so the PLAY that follows on the
        // same song must restart from 0 rather than carry on.
        listen(1000);
        start("PLAY", 0);
        assertEquals(0, service.player.getCurrentPosition());
        assertTrue(service.player.isPlaying());

        tap(service, "Pause");
        assertEquals(PlaybackState.Paused, service.state);
        assertFalse(service.player.isPlaying());
        // PAUSE_IF_PLAYING while already paused changes nothing, and the PLAY_IF_PAUSED that
        // follows resumes song One.
        start("PAUSE_IF_PLAYING", -1);
        start("PLAY_IF_PAUSED", -1);
        assertPlaying(service, "One (Playing)");
        // PLAY_IF_PAUSED with song 1 while One plays does not switch songs, so the title stays
        // One.
        start("PLAY_IF_PAUSED", 1);
        assertEquals("One", service.getTitle());
        start("PAUSE_IF_PLAYING", -1);
        assertEquals(PlaybackState.Paused, service.state);
        tap(service, "Play");
        listen(1000);
        // Rewind after 1000 ms of play puts the position back to 0.
        tap(service, "Rewind");
        assertEquals(0, service.player.getCurrentPosition());

        tap(service, "Skip");
        assertPlaying(service, "Two (Playing)");
        assertEquals(DataSource.toDataSource(SONGS[1]), shadowOf(service.player).getDataSource());
        // URL with index 2 jumps straight to Three and loads its data source.
        start("URL", 2);
        assertPlaying(service, "Three (Playing)");
        assertEquals(DataSource.toDataSource(SONGS[2]), shadowOf(service.player).getDataSource());
        // Skipping past the last song stops playback, takes the service out of the foreground and
        // stops the service itself.
        tap(service, "Skip");
        assertEquals(PlaybackState.Stopped, service.state);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void becomingNoisyPauses() {
        start("PLAY", 0);
        // ACTION_AUDIO_BECOMING_NOISY is the broadcast sent when audio output is about to become
        // noisy, and it must pause playback.
        Host.app().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Host.run();
        SoundboardService service = Host.service(SoundboardService.class);
        assertEquals(PlaybackState.Paused, service.state);
        assertFalse(service.player.isPlaying());
    }

    @Test
    public void focusIsRequestedWaitedForAndAbandoned() {
        ShadowAudioManager audio = shadowOf(Host.app().getSystemService(AudioManager.class));
        // A delayed focus grant must keep the player silent until the listener reports
        // AUDIOFOCUS_GAIN.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_DELAYED);
        start("PLAY", 0);
        SoundboardService service = Host.service(SoundboardService.class);
        AudioManager.OnAudioFocusChangeListener listener = audio.getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener();
        assertEquals(AudioFocusState.NoFocus, service.audioFocusState);
        assertFalse(service.player.isPlaying());

        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioFocusState.Focused, service.audioFocusState);
        assertTrue(service.player.isPlaying());
        // A transient loss pauses the player, and a later gain resumes it.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(service.player.isPlaying());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.player.isPlaying());

        // STOP must abandon the same focus request the service made.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        start("STOP", -1);
        assertEquals(audio.getLastAudioFocusRequest().audioFocusRequest, audio.getLastAbandonedAudioFocusRequest());
        assertEquals(AudioFocusState.NoFocus, service.audioFocusState);
        assertEquals(PlaybackState.Stopped, service.state);
    }

    /**
     * A song below 0, as in start("STOP", -1), sends the action without extras; otherwise
     * SONGS[song] and TITLES[song] go in as EXTRA_URI and EXTRA_TITLE.
     */
    private static void start(String action, int song) {
        Intent intent = new Intent("com.galritro.songs.PrincessShahrzad.soundboard.action." + action, null, Host.app(), SoundboardService.class);
        if (song >= 0) {
            intent.putExtra(AudioService.EXTRA_URI, SONGS[song]).putExtra(AudioService.EXTRA_TITLE, TITLES[song]);
        }
        Host.app().startService(intent);
        Host.run();
    }

    /** Taps the button of the playback notification. */
    private static void tap(SoundboardService service, String button) throws Exception {
        // Sends the action of every button whose title matches; if none matches, nothing is sent
        // and the assertions that follow fail instead.
        for (Notification.Action action : shadowOf(service).getLastForegroundNotification().actions) {
            if (button.equals(action.title.toString())) {
                action.actionIntent.send();
            }
        }
        Host.run();
    }

    private static void listen(long millis) {
        // The check after idling assumes the position was 0 when listen was called, which holds at
        // both calls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        assertEquals(millis, Host.service(SoundboardService.class).player.getCurrentPosition());
    }

    private static void assertPlaying(SoundboardService service, String text) {
        assertEquals(PlaybackState.Playing, service.state);
        assertTrue(service.player.isPlaying());
        // EXTRA_TEXT is expected to hold the title followed by " (Playing)", for example "One
        // (Playing)".
        assertEquals(text, shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
