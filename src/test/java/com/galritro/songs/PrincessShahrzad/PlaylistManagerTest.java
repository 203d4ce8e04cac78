/*
 * Tests Audio521004_PlaylistManager's expand, save, load and cancel handling by checking both the
 * status it stores and the broadcasts it sends. handle starts an intent, lets Host run it, asserts
 * the status read through getStatus and returns the last broadcast. expand builds an EXPAND
 * request that saves afterwards and names the app's four song resource arrays. setBase installs a
 * playlist with id songs as the last playlist; expanding without one ends in ERROR_EXPANDING, and
 * setUp and tearDown clear it so tests start without one.
 */
package com.galritro.songs.PrincessShahrzad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Action names are this prefix plus action., broadcasts this prefix plus broadcast.
     */
    private static final String P = Audio521004_PlaylistManager.getActionPrefix();
    private static final String X = "com.galritro.songs.PrincessShahrzad.PlaylistManager.extra.";

    private List<Intent> received;
    private Application app;

    @Before
    public void setUp() {
        app = Host.app();
        received = Host.listen(P + "broadcast.", "ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        Audio521004_PlaylistManager.setLastPlaylist(null);
    }

    @After
    public void tearDown() {
        Audio521004_PlaylistManager.setLastPlaylist(null);
    }

    private Intent intent(String action, String fileName) {
        return new Intent(P + "action." + action, null, app, Audio521004_PlaylistManager.class).putExtra(X + "FILENAME", fileName);
    }

    private Intent expand(String fileName) {
        // SAVE_AFTER_EXPANDING makes one request send PLAYLIST_EXPANDED and then PLAYLIST_SAVED,
        // ending in SAVED.
        return intent("EXPAND", fileName).putExtra(X + "SAVE_AFTER_EXPANDING", true)
                .putExtra(X + "FILES_RES_ID", R.array.song_files).putExtra(X + "TITLES_RES_ID", R.array.song_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.song_descriptions).putExtra(X + "TRACK_TYPES_RES_ID", R.array.song_types);
    }

    /** Starts the intent, checks the stored status and returns the last broadcast. */
    private Intent handle(Intent intent, PlaylistStatus status) {
        app.startService(intent);
        Host.run();
        assertEquals(status, Audio521004_PlaylistManager.getStatus(app));
        return received.get(received.size() - 1);
    }

    private static void setBase() {
        Playlist base = new Playlist();
        base.id = "songs";
        Audio521004_PlaylistManager.setLastPlaylist(base);
    }

    @Test
    public void expandSaveAndLoad() {
        setBase();
        Intent saved = handle(expand("songs.pl"), PlaylistStatus.SAVED);
        assertEquals(P + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        assertEquals(P + "broadcast.PLAYLIST_SAVED", saved.getAction());
        assertTrue(app.getFileStreamPath("songs.pl").length() > 0);
        Playlist expanded = Audio521004_PlaylistManager.getLastPlaylist();
        String[] files = app.getResources().getStringArray(R.array.song_files);
        String[] titles = app.getResources().getStringArray(R.array.song_titles);
        // One item per entry of song_files, in array order, each with the title at the same index.
        assertEquals(files.length, expanded.items.size());
        for (int i = 0; i < files.length; i++) {
            assertEquals(files[i], expanded.items.get(i).file);
            assertEquals(titles[i], expanded.items.get(i).title);
        }

        // Clearing the in-memory playlist makes the load read songs.pl from storage.
        Audio521004_PlaylistManager.setLastPlaylist(null);
        Intent loaded = handle(Audio521004_PlaylistManager.createLoadIntent(app, "songs.pl"), PlaylistStatus.FRESH);
        assertEquals(P + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        // The id songs from setBase survives the save and load.
        assertEquals("songs", loaded.getStringExtra(X + "PLAYLIST_ID"));
        Playlist playlist = Audio521004_PlaylistManager.getLastPlaylist();
        assertEquals(expanded.items.size(), playlist.items.size());
        for (int i = 0; i < files.length; i++) {
            AudioItem a = expanded.items.get(i), b = playlist.items.get(i);
            // Concatenating the four fields compares each loaded item with its expanded original
            // in one assertion.
            assertEquals(a.file + a.title + a.description + a.type, b.file + b.title + b.description + b.type);
        }
    }

    @Test
    public void errorAndCancelPaths() throws Exception {
        // A fresh app has no stored status.
        assertEquals(PlaylistStatus.UNKNOWN, Audio521004_PlaylistManager.getStatus(app));
        // With no base playlist, expanding fails; with nothing to save, SAVE fails; an empty name
        // fails LOAD outright.
        assertEquals("ERROR_EXPANDING", handle(expand("x.pl"), PlaylistStatus.ERROR_EXPANDING).getStringExtra(X + "STATUS"));
        assertEquals("ERROR_SAVING", handle(intent("SAVE", "x.pl"), PlaylistStatus.ERROR_SAVING).getStringExtra(X + "STATUS"));
        assertEquals("ERROR_LOADING", handle(intent("LOAD", ""), PlaylistStatus.ERROR_LOADING).getStringExtra(X + "STATUS"));
        // A name with no file gives NOT_FOUND and PLAYLIST_NOT_LOADED rather than an error.
        Intent missing = handle(intent("LOAD", "missing.pl"), PlaylistStatus.NOT_FOUND);
        assertEquals(P + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(X + "STATUS"));

        // Content that is not a playlist fails the read and leaves LOADING stored.
        try (FileOutputStream out = app.openFileOutput("bad.pl", 0)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        // A failed read leaves the stored status at LOADING, and only isLoading reports true.
        assertEquals("LOADING", handle(intent("LOAD", "bad.pl"), PlaylistStatus.LOADING).getStringExtra(X + "STATUS"));
        assertTrue(Audio521004_PlaylistManager.isLoading(app));
        assertFalse(Audio521004_PlaylistManager.isSaving(app) || Audio521004_PlaylistManager.isExpanding(app));

        setBase();
        handle(expand("old.pl"), PlaylistStatus.SAVED);
        // Sleeping 20 ms makes the saved file older than the 10 ms maximum age, so the load
        // reports STALE.
        Thread.sleep(20);
        handle(intent("LOAD", "old.pl").putExtra(X + "MAX_AGE_MILLISECS", 10L), PlaylistStatus.STALE);

        // The preferences are named by the prefix without its trailing dot; with STATUS set to
        // EXPANDING, isLoading, isSaving and isExpanding all report true.
        app.getSharedPreferences(P.substring(0, P.length() - 1), 0).edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(Audio521004_PlaylistManager.isLoading(app) && Audio521004_PlaylistManager.isSaving(app)
                && Audio521004_PlaylistManager.isExpanding(app));

        // A CANCEL reaches the service's expander and every job queued with it.
        Host.service(Audio521004_PlaylistManager.class).onHandleIntent(expand("x.pl"));
        app.startService(intent("CANCEL", null));
        app.startService(Audio521004_PlaylistManager.createLoadIntent(app, "old.pl"));
        handle(expand("x.pl"), PlaylistStatus.CANCELLED_EXPANDING);
        StringBuilder statuses = new StringBuilder();
        // The expected tail is STALE from the old.pl load, two broadcasts with no STATUS, then the
        // queued load and expand both reported cancelled.
        for (Intent i : received)
            statuses.append(' ').append(i.getStringExtra(X + "STATUS"));
        assertTrue(statuses.toString(), statuses.toString()
                .endsWith(" STALE null null CANCELLED_LOADING CANCELLED_EXPANDING"));
    }
}
