/*
 * Drives FileDownloader through Robolectric against a local HTTP server: /missing.mp3 answers 404,
 * /page answers as text/html, and every other path streams a 300000-byte random song as
 * audio/mpeg. /slow.mp3 writes ten bytes, then blocks until the test counts release down, and
 * signals through requested once it has begun. run clears the recorded broadcasts, starts the
 * intent, lets Host run services and workers until idle, and returns short broadcast names.
 * message reads the error text of the last broadcast.
 */
package com.galritro.songs.PrincessShahrzad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    private static final String X = "com.galritro.songs.PrincessShahrzad.extra.";
    private List<Intent> received;
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Counted down by the server once /slow.mp3 has started sending, so the test can cancel
     * mid-download.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Holds /slow.mp3 open until the test counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final byte[] song = new byte[300000];
    private HttpServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Seed 1 gives the same bytes on every run.
        new Random(1).nextBytes(song);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            boolean html = path.equals("/page");
            exchange.getResponseHeaders().add("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            if (path.equals("/missing.mp3")) {
                // Length -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // Declaring the full length lets the client know the total, which PROGRESS reports
                // as TOTAL_BYTES.
                exchange.sendResponseHeaders(200, song.length);
                OutputStream out = exchange.getResponseBody();
                out.write(song, 0, 10);
                // Flushed so the client receives the first bytes before the handler blocks.
                out.flush();
                if (path.equals("/slow.mp3")) {
                    requested.countDown();
                    try {
                        // Waits at most ten seconds; reportsErrorsAndCancels releases it after
                        // sending its cancels.
                        release.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
                out.write(song, 10, song.length - 10);
            }
            exchange.close();
        });
        server.start();
        app = Host.app();
        received = Host.listen("com.galritro.songs.PrincessShahrzad.FileDownloader.broadcast.",
                "DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent request(String path, File to) {
        // Builds a start intent naming the source URL and the target path.
        return new Intent(app, FileDownloader.class).putExtra(X + "FROM_URI", url(path)).putExtra(X + "TO_PATH", to.getPath());
    }

    /** Starts the intent as Android would and returns the broadcasts' short names. */
    private List<String> run(Intent intent) {
        received.clear();
        app.startService(intent);
        Host.run();
        return Host.names(received);
    }

    private String message() {
        return received.get(received.size() - 1).getStringExtra(X + "ERROR_MESSAGE");
    }

    @Test
    public void downloadsTheFileWithProgress() throws Exception {
        File to = new File(app.getCacheDir(), "song.mp3");
        // One PROGRESS here, whose bytes and total both equal 300000.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), run(request("/song.mp3", to)));
        assertEquals(song.length, received.get(1).getLongExtra(X + "PROGRESS_BYTES", 0));
        assertEquals(song.length, received.get(1).getLongExtra(X + "TOTAL_BYTES", 0));
        assertEquals(to.getAbsolutePath(), received.get(2).getStringExtra(X + "TO_PATH"));
        assertArrayEquals(song, Files.readAllBytes(to.toPath()));
        // The cache directory holds only song.mp3, so no other file is left beside the download.
        assertEquals(1, to.getParentFile().list().length);

        // A folder target gets the download's own file name.
        File folder = new File(app.getCacheDir(), "songs");
        folder.mkdir();
        // Both names get the song as audio/mpeg, since only the exact path /page is served as
        // text/html.
        for (String name : new String[] {"big.bin", "page.html"}) {
            assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), run(request("/" + name, folder)));
            assertEquals(new File(folder, name).getAbsolutePath(), received.get(2).getStringExtra(X + "TO_PATH"));
        }
        assertArrayEquals(song, Files.readAllBytes(new File(folder, "big.bin").toPath()));
        // Just the two downloads sit in the folder.
        assertEquals(2, folder.list().length);
    }

    @Test
    public void reportsErrorsAndCancels() throws Exception {
        File to = new File(app.getCacheDir(), "song.mp3");
        // /page answers text/html; listing that type as unacceptable turns the download into
        // ERROR, whose message names the type.
        Intent html = request("/page", to).putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), run(html));
        assertTrue(message(), message().contains("text/html"));
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), run(request("/missing.mp3", to)));
        assertTrue(message(), message().contains("404"));
        // Neither failed download created the target.
        assertFalse(to.exists());

        String invalid = app.getString(R.string.error_invalid_parameters);
        // With only FROM_URI, or only TO_PATH, the service sends a lone ERROR with the
        // invalid-parameters string and no DOWNLOADING.
        assertEquals(Arrays.asList("ERROR"), run(new Intent(app, FileDownloader.class).putExtra(X + "FROM_URI", url("/song.mp3"))));
        assertEquals(invalid, message());
        assertEquals(Arrays.asList("ERROR"), run(new Intent(app, FileDownloader.class).putExtra(X + "TO_PATH", to.getPath())));
        assertEquals(invalid, message());

        Files.write(to.toPath(), new byte[] {1});
        int before = requests.get();
        // An existing target with OVERWRITE false is reported DOWNLOADED without a request, and
        // its one byte is kept.
        assertEquals(Arrays.asList("DOWNLOADED"), run(request("/song.mp3", to).putExtra(X + "OVERWRITE", false)));
        assertEquals(before, requests.get());
        assertArrayEquals(new byte[] {1}, Files.readAllBytes(to.toPath()));

        // A cancel older than the running request is ignored; a newer one for its URI applies.
        File slow = new File(app.getCacheDir(), "slow.mp3");
        FileDownloader downloader = Host.service(FileDownloader.class);
        received.clear();
        // onStartCommand is called directly so the test controls timing; this request carries
        // timestamp 1000.
        downloader.onStartCommand(request("/slow.mp3", slow).putExtra(X + "TIMESTAMP", 1000L), 0, 1);
        // Waits until the server is mid-response, ten bytes sent.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class).putExtra(X + "FROM_URI", url("/slow.mp3"));
        // A cancel stamped 900 is older than the running request's 1000.
        downloader.onStartCommand(new Intent(cancel).putExtra(X + "TIMESTAMP", 900L), 0, 2);
        // Runs the main looper so any CANCELLED broadcast would already be recorded.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Host.names(received).contains("CANCELLED"));
        // Stamped 2000, this cancel is newer and applies.
        downloader.onStartCommand(new Intent(cancel).putExtra(X + "TIMESTAMP", 2000L), 0, 3);
        // Letting the server finish shows the cancelled download is not then reported DOWNLOADED.
        release.countDown();
        Host.run();
        assertTrue(Host.names(received).toString(), Host.names(received).contains("CANCELLED"));
        assertFalse(Host.names(received).contains("DOWNLOADED"));
        assertFalse(slow.exists());
        // The one entry left is song.mp3 written earlier, so no partial slow.mp3 remains.
        assertEquals(1, slow.getParentFile().list().length);
    }
}
