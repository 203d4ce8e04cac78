/*
 * Exercises AudioCacheService under Robolectric against a local HTTP server that answers every
 * path with three bytes typed audio/mpeg and counts its requests. send clears the recorded
 * broadcasts, starts the service with an action intent, lets Host deliver it and run everything
 * pending, then returns the short broadcast names. Host.service hands back the same running
 * instance each time, so direct calls and intent-driven work act on one cache. tearDown stops the
 * server and unregisters the maps for the three cache file names the tests use.
 */
package com.galritro.songs.PrincessShahrzad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix shared by every extra key; each key is this plus a name such as FROM_URI or FILENAME.
     */
    private static final String X = "com.galritro.songs.PrincessShahrzad.extra.";
    private List<Intent> received;
    /**
     * Counts server hits, so a test can prove a cached file was served without a new request.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; url reads it back from the server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Declares exactly three bytes to match the body, so a downloaded file's length is 3.
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write(new byte[] {1, 2, 3});
            exchange.close();
        });
        server.start();
        app = Host.app();
        received = Host.listen("com.galritro.songs.PrincessShahrzad.AudioCache.broadcast.",
                "ALREADY_IN_CACHE", "DOWNLOADED", "DELETED", "SAVED", "LOADED", "ERROR");
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Passing null clears the registered map for each name.
        for (String name : new String[] {"cache.dat", "one.dat", "two.dat"})
            AudioCacheService.putCacheMap(name, null);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Sends the action to AudioCacheService as Android would, with the song's URI or the cache
     * file's name, and returns the cache's broadcasts.
     */
    private List<String> send(String action, String uri) {
        received.clear();
        // FROM_URI and FILENAME both get the same value, so one helper serves actions reading
        // either extra; SAVE_CACHE passes null.
        app.startService(new Intent("com.galritro.songs.PrincessShahrzad.AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(X + "FROM_URI", uri).putExtra(X + "FILENAME", uri));
        Host.run();
        return Host.names(received);
    }

    @Test
    public void downloadsOnceThenServesFromCache() {
        String a = url("/a.mp3");
        assertEquals("[DOWNLOADED]", send("DOWNLOAD", a).toString());
        AudioCacheService service = Host.service(AudioCacheService.class);
        assertTrue(service.hasFile(a));
        assertEquals(3, new File(service.getFilePath(a)).length());
        assertEquals("[ALREADY_IN_CACHE]", send("DOWNLOAD", a).toString());
        assertTrue(shadowOf(service).isForegroundStopped());
        // Still one request: the second DOWNLOAD was answered from the cache.
        assertEquals(1, requests.get());
        // Called directly with these arguments, startDownload reaches the server again although
        // the file is cached, taking the count to 2.
        service.startDownload(a, true, false, null);
        Host.run();
        assertEquals(2, requests.get());

        // Port 1 on loopback is a destination the test expects to refuse connections, so ERROR
        // carries this URL in FILE and a non-empty message.
        String gone = "http://127.0.0.1:1/gone.mp3";
        assertEquals("[ERROR]", send("DOWNLOAD", gone).toString());
        assertEquals(gone, received.get(0).getStringExtra(X + "FILE"));
        assertFalse(received.get(0).getStringExtra(X + "ERROR_MESSAGE").isEmpty());
    }

    @Test
    public void savedCacheLoadsInNewServiceInstance() {
        String a = url("/a.mp3");
        // Makes cache.dat the current file, so SAVE_CACHE with no name writes there.
        Host.service(AudioCacheService.class).setCurrentFile("cache.dat", false);
        send("DOWNLOAD", a);
        assertTrue(send("SAVE_CACHE", null).contains("SAVED"));
        String path = Host.service(AudioCacheService.class).getFilePath(a);

        // A new process: the service is gone and no map is registered.
        Host.service(AudioCacheService.class).stopSelf();
        // Host.run destroys the self-stopped service and drops it from its running set.
        Host.run();
        // Unregisters the map so the next instance must read cache.dat from storage.
        AudioCacheService.putCacheMap("cache.dat", null);
        AudioCacheService service = Host.service(AudioCacheService.class);
        service.setCurrentFile("cache.dat", false);
        assertTrue(send("LOAD_CACHE", null).contains("LOADED"));
        assertTrue(service.hasFile(a));
        // The same path shows the stored mapping was read back rather than downloaded again.
        assertEquals(path, service.getFilePath(a));

        // LOAD_CACHE naming a file that is not current makes it current.
        service.setCurrentFile("two.dat", false);
        // The name arrives as FILENAME, while two.dat is current.
        assertTrue(send("LOAD_CACHE", "cache.dat").contains("LOADED"));
        assertTrue(service.hasFile(a));
    }

    @Test
    public void deletesHonoursNetworkAndUpdatesOtherCacheFiles() throws Exception {
        String a = url("/a.mp3"), b = url("/b.mp3");
        send("DOWNLOAD", a);
        AudioCacheService service = Host.service(AudioCacheService.class);
        File file = new File(service.getFilePath(a));
        send("DELETE", a);
        // Polls, since the DELETED broadcast may not be sent by the first run.
        Host.until(() -> Host.names(received).contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(service.hasFile(a));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, DOWNLOAD sends no broadcast and makes no request (the count
        // stays 1).
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("[]", send("DOWNLOAD", b).toString());
        assertFalse(service.hasItem(b));
        assertEquals(1, requests.get());
        shadowOf(cm).setActiveNetworkInfo(network);

        // The download was made for one.dat, but two.dat is current when it ends.
        service.setCurrentFile("one.dat", false);
        Host.run();
        // Cleared so only this download's broadcasts are checked.
        received.clear();
        service.startDownload(b, false, false, null);
        // Switched before Host.run lets the download finish, so the entry lands in one.dat on
        // disk, not in the current map.
        service.setCurrentFile("two.dat", false);
        Host.run();
        assertTrue(Host.names(received).contains("DOWNLOADED"));
        assertFalse(service.hasFile(b));
        // A separate map read straight from one.dat shows what was stored there.
        AudioCacheMap stored = new AudioCacheMap(AudioCacheMap.DEFAULT_LISTENER);
        stored.read(app, "one.dat");
        assertTrue(stored.hasCachedFile(b));

        // Loading one.dat with MERGE_AND_DELETE merges it into the current map and deletes it.
        AudioCacheService.putCacheMap("one.dat", null);
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(X + "FILENAME", "one.dat").putExtra(X + "MERGE_AND_DELETE", true));
        Host.until(() -> !app.getFileStreamPath("one.dat").exists());
        assertTrue(service.hasFile(b));
        assertNull(AudioCacheService.getCacheMap("one.dat"));
        assertTrue(AudioCacheService.wasNotFound(app, "one.dat"));
    }
}
