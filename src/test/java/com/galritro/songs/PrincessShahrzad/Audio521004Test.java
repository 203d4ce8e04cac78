/*
 * Drives the Audio521004 screen under Robolectric against a local HttpServer that serves files
 * from the "stubs" directory and counts its requests. setUp clears the static cache map, starts
 * the screen and waits for the header plus three song rows. Each test then taps or long-presses
 * rows and checks the notification, toasts, dialogs and request count, or lays out copies of the
 * list and header art to check divider placement and measuring. tearDown stops the server so the
 * port is free for the next test.
 */
package com.galritro.songs.PrincessShahrzad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.net.ConnectivityManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Audio521004Test {
    /**
     * Compared after plays to tell a download from a song served out of the cache.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer host;
    private Resources res;
    private RecyclerView list;

    /** The stub song host on the port of the app's song URLs, then the screen, filled. */
    @Before
    public void setUp() throws Exception {
        res = Host.app().getResources();
        int port = URI.create(res.getStringArray(R.array.song_files)[0]).getPort();
        host = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        host.createContext("/", exchange -> {
            requests.incrementAndGet();
            // The request path maps to a file under "stubs" in the working directory.
            byte[] body = Files.readAllBytes(new File("stubs", exchange.getRequestURI().getPath()).toPath());
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        host.start();
        // Every shadow player reports a 2500 ms song ready with no preparation delay, so its
        // length is known and seeking is allowed.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2500, 0));
        // The cache registry is static: a map of an earlier test would name files that are gone.
        AudioCacheService.putCacheMap("songs.cache", null);
        Host.bindable(AudioCacheService.class);
        Audio521004 activity = Robolectric.buildActivity(Audio521004.class).setup().get();
        list = (RecyclerView) activity.findViewById(R.id.song_list);
        // Row 0 is the header art; rows 1 to 3 are the songs.
        Host.until(() -> list.getChildCount() == 4);
    }

    @After
    public void tearDown() {
        host.stop(0);
    }

    @Test
    public void showsTheSongsAndPlaysThemThroughTheCache() {
        // The header art (64x32) keeps its aspect ratio at the list's width.
        AspectRatioImageView header = (AspectRatioImageView) list.getChildAt(0);
        Host.until(() -> header.getDrawable() != null && header.getHeight() > 0 && header.getHeight() == header.getWidth() / 2);
        for (int i = 0; i < 3; i++) {
            assertEquals(title(i + 1), text(i + 1, R.id.song_title));
            assertEquals(description(i + 1), text(i + 1, R.id.song_description));
        }
        tapUntilPlaying(1);
        // The first play of song 1 downloads it.
        assertEquals(1, requests.get());
        tapUntilPlaying(2);
        // Back to the first song: played from the cache, with no new request.
        tapUntilPlaying(1);
        // Song 2 added one request; the replay of song 1 added none.
        assertEquals(2, requests.get());
        // The now-playing panel names the song that was played last.
        assertEquals(title(1), ((TextView) list.getRootView().findViewById(R.id.now_playing_title)).getText().toString());
    }

    @Test
    public void longPressShowsTheTrackInfo() {
        tapUntilPlaying(1);
        // Artist, album and comment come from the ID3 tag at the end of song 1's downloaded file,
        // between the title and a blank line before the description.
        assertEquals(title(1) + "\nArtist: Shahrzad Ensemble\nAlbum: Tales of a Thousand Nights\nComment: Stand-in sample 1\n\n"
                + description(1), infoOf(1));
        // Not in the cache: title and description only.
        assertEquals(title(2) + "\n\n" + description(2), infoOf(2));
        // A cached file that can't be read.
        new File(Host.service(AudioCacheService.class).getFilePath(res.getStringArray(R.array.song_files)[0])).delete();
        // Row 1 is song 1, whose file was just deleted, so the tag read fails and a toast answers
        // instead of a dialog.
        list.getChildAt(1).performLongClick();
        Host.until(() -> res.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aFailedResolveShowsWhy() {
        // With the server down, the download fails; only a non-empty toast is required, since its
        // text comes from the cache's error.
        host.stop(0);
        list.getChildAt(1).performClick();
        Host.until(() -> ShadowToast.getLatestToast() != null);
        assertFalse(ShadowToast.getTextOfLatestToast().isEmpty());
        ConnectivityManager connectivity = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network makes startDownload answer false for the uncached song 3, so resolve
        // fails at once with resolve_no_network.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        list.getChildAt(2).performClick();
        Host.until(() -> res.getString(R.string.resolve_no_network).equals(ShadowToast.getTextOfLatestToast()));
        // The panel stays hidden, since no song was played.
        assertEquals(View.GONE, list.getRootView().findViewById(R.id.now_playing_panel).getVisibility());
    }

    /** Each divider fills the space kept before its song, the first song shown too, down or across. */
    @Test
    public void dividersSitInTheSpaceKeptBeforeEachSong() {
        for (int orientation : new int[] {LinearLayout.VERTICAL, LinearLayout.HORIZONTAL}) {
            RecyclerView songs = new RecyclerView(list.getContext());
            songs.setLayoutManager(new LinearLayoutManager(list.getContext(), orientation, false));
            // Shares the screen's adapter, so the rows are the same header and songs.
            songs.setAdapter(list.getAdapter());
            final List<Rect> drawn = new ArrayList<>();
            // Records each bounds it is drawn at instead of painting.
            ShapeDrawable divider = new ShapeDrawable() {
                @Override
                public void draw(Canvas canvas) {
                    drawn.add(new Rect(getBounds()));
                }
            };
            // The vertical case uses the height of 2, the horizontal one the width of 4.
            divider.setIntrinsicWidth(4);
            divider.setIntrinsicHeight(2);
            SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(list.getContext(), null, orientation);
            // Replaces the decoration's private divider through reflection.
            ReflectionHelpers.setField(decoration, "divider", divider);
            songs.addItemDecoration(decoration);
            // A 200x100 viewport, smaller than the list, so scrolling moves rows out of view.
            songs.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
            songs.layout(0, 0, 200, 100);
            // Scrolls far enough that the first child shown is past positions 0 and 1, as asserted
            // below.
            songs.scrollBy(1000, 1000);
            decoration.onDraw(new Canvas(), songs, new RecyclerView.State());
            List<Rect> kept = new ArrayList<>();
            for (int i = 0; i < songs.getChildCount(); i++) {
                View song = songs.getChildAt(i);
                // Positions 0 (header) and 1 (first song) get no divider; every later row shown
                // does, the first visible one included.
                if (songs.getChildLayoutPosition(song) > 1) {
                    // Vertical: full width, the 2 px just above the row; horizontal: full height,
                    // the 4 px just left of it.
                    kept.add(orientation == LinearLayout.VERTICAL ? new Rect(0, song.getTop() - 2, 200, song.getTop())
                            : new Rect(song.getLeft() - 4, 0, song.getLeft(), 100));
                }
            }
            assertTrue(songs.getChildLayoutPosition(songs.getChildAt(0)) > 1);
            assertEquals(kept, drawn);
        }
    }

    /** A target id that no ancestor of the header art carries leaves the art at its own size. */
    @Test
    public void headerArtWithATargetNoAncestorCarriesMeasures() {
        // now_playing_title is not an ancestor of this art; widthRatio is 0.5.
        AspectRatioImageView art = new AspectRatioImageView(list.getContext(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.targetView, "@id/now_playing_title").addAttribute(R.attr.widthRatio, "0.5").build());
        ((ViewGroup) list.getParent()).addView(art);
        art.measure(View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        // An exact 80 px width spec is kept.
        assertEquals(80, art.getMeasuredWidth());
    }

    private void tapUntilPlaying(int row) {
        list.getChildAt(row).performClick();
        Host.until(() -> {
            Notification playing = shadowOf(Host.service(SoundboardService.class)).getLastForegroundNotification();
            // Waits for the player service's foreground notification to read "<title> (Playing)".
            return playing != null && (title(row) + " (Playing)").equals(playing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        });
    }

    /** Long-presses the row and returns the text of the info dialog it shows. */
    private String infoOf(int row) {
        list.getChildAt(row).performLongClick();
        Host.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && res.getString(R.string.track_info).equals(shadowOf(ShadowDialog.getLatestDialog()).getTitle()));
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        String text = shadowOf(info).getMessage().toString();
        info.dismiss();
        return text;
    }

    private String title(int row) {
        // Rows are counted from 1 because row 0 is the header.
        return res.getStringArray(R.array.song_titles)[row - 1];
    }

    private String description(int row) {
        return res.getStringArray(R.array.song_descriptions)[row - 1];
    }

    private String text(int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }
}
