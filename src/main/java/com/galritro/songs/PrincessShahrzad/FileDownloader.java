/*
 * Downloads one URL per queued intent to a file on the IntentService worker thread and reports
 * each stage through local broadcasts. onHandleIntent reads the extras and calls download.
 * download holds a Wi-Fi lock, announces DOWNLOADING, and hands the transfer to UrlDownloader with
 * a ProgressListener that sends PROGRESS broadcasts. A DOWNLOADED, CANCELLED or ERROR broadcast
 * follows. Cancel requests are handled in onStartCommand on the main thread and reach the running
 * job through the volatile fromUri, timestamp and cancelled fields it shares with the worker. Each
 * broadcast carries the triggering intent's extras so receivers can match it to their own request.
 */
package com.galritro.songs.PrincessShahrzad;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * The source URL and timestamp of the job in progress. The worker thread writes them and
     * onStartCommand reads them on the main thread to decide whether a cancel request targets that
     * job.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set when a matching cancel arrives or the service is destroyed. onHandleIntent checks it
     * after download returns, to choose between CANCELLED and DOWNLOADED.
     */
    private volatile boolean cancelled;
    /**
     * The listener of the current download, replaced for each job so that a cancel flags the
     * transfer that is running now.
     */
    volatile ProgressListener listener;
    /**
     * Assigned in onCreate, which runs before any start command, so every broadcast helper can
     * rely on it.
     */
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file. If overwrite is off and the file already exists, it returns that
     * existing file. It returns null when an argument is null, or when the transfer fails with an
     * IOException, in which case an ERROR broadcast has already been sent.
     */
    private File download(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent source) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File finalFile = new File(toPath);
        // A directory target gets a file name guessed from the URL and placed inside that
        // directory.
        if (finalFile.isDirectory()) {
            String filename =
                URLUtil.guessFileName(fromUri, null, null);
            if (filename != null) {
                finalFile = new File(finalFile, filename);
            } else {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
        }

        // Returning early skips the lock and the DOWNLOADING broadcast, but onHandleIntent still
        // reports DOWNLOADED for the existing file.
        if (!overwrite && finalFile.exists()) {
            return finalFile;
        }

        WifiLock wl = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {

            if (wl != null) {
                // The lock is not reference counted, so the single release in finally frees it
                // however often it was acquired.
                wl.setReferenceCounted(false);
                // A failure to acquire the lock is only logged, and the download goes ahead
                // without it.
                try {
                    wl.acquire();
                } catch (UnsupportedOperationException ex) {
                    ex.printStackTrace();
                }
            }

            String finalPath = finalFile.getAbsolutePath();
            // The start is announced with the resolved absolute path, which differs from the
            // requested path when a directory was given.
            Intent startedIntent = new Intent();
            startedIntent.setAction(ACTION_DOWNLOADING);
            startedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (source != null) {
                startedIntent.putExtras(source.getExtras());
            }
            startedIntent.putExtra(EXTRA_FROM_URI, fromUri);
            startedIntent.putExtra(EXTRA_TO_PATH, finalPath);
            broadcastManager.sendBroadcast(startedIntent);

            // The listener gets its own copy of the source intent. The service keeps a reference
            // to it so onStartCommand and onDestroy can flag it during the transfer.
            listener = new ProgressListener(fromUri, new Intent(source)); // copy of the source intent
            UrlDownloader.download(fromUri, finalFile, acceptHeader, unacceptableMimeTypes, listener);
            return finalFile;

        } catch (IOException ex) {

            ex.printStackTrace();
            broadcastError(fromUri, ex.getMessage(), source);
            return null;

        } finally {
            // Runs on every exit path, including exceptions other than IOException.
            if (wl != null && wl.isHeld()) {
                wl.release();
            }
        }

    }

    ////////////////////////////////////////////////////////////////
    // service action names
    ////////////////////////////////////////////////////////////////

    static final String ACTION_CANCEL =
        "com.galritro.songs.PrincessShahrzad.FileDownloader.action.CANCEL";

    ////////////////////////////////////////////////////////////////
    // broadcast action names
    ////////////////////////////////////////////////////////////////

    static final String ACTION_DOWNLOADING =
        "com.galritro.songs.PrincessShahrzad.FileDownloader.broadcast.DOWNLOADING";

    static final String ACTION_DOWNLOADED =
        "com.galritro.songs.PrincessShahrzad.FileDownloader.broadcast.DOWNLOADED";

    static final String ACTION_PROGRESS =
        "com.galritro.songs.PrincessShahrzad.FileDownloader.broadcast.PROGRESS";

    static final String ACTION_CANCELLED =
        "com.galritro.songs.PrincessShahrzad.FileDownloader.broadcast.CANCELLED";

    static final String ACTION_ERROR =
        "com.galritro.songs.PrincessShahrzad.FileDownloader.broadcast.ERROR";

    ////////////////////////////////////////////////////////////////
    // service intent extra names
    ////////////////////////////////////////////////////////////////

    private static final String EXTRA_TIMESTAMP =
            "com.galritro.songs.PrincessShahrzad.extra.TIMESTAMP";

    private static final String EXTRA_ACCEPT_HEADER =
            "com.galritro.songs.PrincessShahrzad.extra.ACCEPT_HEADER";

    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.galritro.songs.PrincessShahrzad.extra.UNACCEPTABLE_MIME_TYPES";

    private static final String EXTRA_OVERWRITE =
            "com.galritro.songs.PrincessShahrzad.extra.OVERWRITE";

    ////////////////////////////////////////////////////////////////
    // broadcast intent extra names
    ////////////////////////////////////////////////////////////////

    private static final String EXTRA_FROM_URI =
            "com.galritro.songs.PrincessShahrzad.extra.FROM_URI";

    private static final String EXTRA_TO_PATH =
            "com.galritro.songs.PrincessShahrzad.extra.TO_PATH";

    private static final String EXTRA_PROGRESS_BYTES =
            "com.galritro.songs.PrincessShahrzad.extra.PROGRESS_BYTES";

    private static final String EXTRA_TOTAL_BYTES =
            "com.galritro.songs.PrincessShahrzad.extra.TOTAL_BYTES";

    private static final String EXTRA_ERROR_MESSAGE =
            "com.galritro.songs.PrincessShahrzad.extra.ERROR_MESSAGE";

    ////////////////////////////////////////////////////////////////

    private void broadcastCancelled(String fromUri, Intent source) {
        // The source extras are copied first, so the FROM_URI set below replaces any same-named
        // extra from the caller.
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(ACTION_CANCELLED);
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (source != null) {
            cancelledIntent.putExtras(source.getExtras());
        }
        cancelledIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent source) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (source != null) {
            errorIntent.putExtras(source.getExtras());
        }
        errorIntent.putExtra(EXTRA_FROM_URI, fromUri);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Destruction also stops a transfer still in progress by flagging both the service and the
        // listener.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Stored in the shared fields so that a cancel arriving on the main thread can be compared
        // against this job.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        Collection<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = download(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Checked before the result, so a cancelled job reports CANCELLED even if download
        // returned a file.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        // A null file here means download already broadcast an error, so nothing more is sent.
        if (file != null) {
            String finalPath = file.getAbsolutePath();
            Intent completedIntent = new Intent();
            completedIntent.setAction(ACTION_DOWNLOADED);
            completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                completedIntent.putExtras(intent.getExtras());
            }
            completedIntent.putExtra(EXTRA_FROM_URI, fromUri);
            completedIntent.putExtra(EXTRA_TO_PATH, finalPath);
            broadcastManager.sendBroadcast(completedIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread, so a cancel can take effect while the worker thread is still
        // inside download.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {

                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // Cancels older than the running job are ignored. With the job stamped 1000, a
                // cancel stamped 900 is ignored, while one stamped 1000 or later applies. A zero
                // on either side always applies.
                boolean applyTimestamp = cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp;

                // By Java precedence this reads as fromUri == null OR (URL non-empty AND equal to
                // the running URL AND applyTimestamp). So a cancel with no URL stops whatever is
                // running, regardless of timestamps.
                if (fromUri == null || ((fromUri.length() > 0) && fromUri.equals(this.fromUri)) && applyTimestamp) {

                    cancelled = true;
                    if (listener != null) {
                        listener.cancelled = true;
                    }
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Receives size and progress callbacks from UrlDownloader for one URL and turns them into
     * PROGRESS broadcasts.
     */
    private final class ProgressListener implements UrlDownloader.ProgressCallback {

        private String fromUri;
        private long totalBytes;
        private Intent sourceIntent;
        /**
         * Written on the main thread by onStartCommand or onDestroy and read on the download
         * thread, hence volatile.
         */
        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public final int getProgressInterval() {
            // Progress is reported every 5% of the total, but with an interval of at least 2097152
            // bytes. A 104857600-byte total gives 5242880. A 10485760-byte total gives 524288,
            // which is raised to 2097152. A total of 0 gives 2097152.
            return Math.max((int)(totalBytes * .05), 2097152);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // The cancel flag is returned, so the downloader learns of a cancel on its next
            // progress call, and once cancelled no more progress is broadcast.
            if (!cancelled) {
                FileDownloader.this.broadcastProgress(fromUri, progressBytes, totalBytes, sourceIntent);
            }
            return cancelled;
        }
    }


    /**
     * Both the bytes so far and the total are sent, so receivers can compute the fraction
     * themselves.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent source) {
        Intent progressIntent = new Intent();
        progressIntent.setAction(ACTION_PROGRESS);
        progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (source != null) {
            progressIntent.putExtras(source.getExtras());
        }
        progressIntent.putExtra(EXTRA_FROM_URI, fromUri);
        progressIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        progressIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(progressIntent);
    }

}
