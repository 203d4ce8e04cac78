/*
 * Downloads one HTTP(S) URL into a file: a non-2xx status or an unwanted content type throws
 * before any file is made, and the body is copied in 8 KB reads. The callback learns the total
 * size, is asked for progress every interval bytes and once more at the end, and may stop the
 * transfer at either point, which leaves the target untouched.
 */
package com.galritro.songs.PrincessShahrzad;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file. The data goes to a temporary file beside the target, which is renamed
 * to the target only once the transfer is complete.
 */
final class UrlDownloader {

    interface ProgressCallback {
        int getProgressInterval();

        void setTotalBytes(long totalBytes);

        /**
         * Returns true to stop the transfer.
         */
        boolean onProgress(long progressBytes);
    }

    private UrlDownloader() {}

    static void download(String fromUri, File to, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        File tempFile = null;
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int responseCode = connection.getResponseCode();
            // Example: 200 and 206 pass; 304 and 404 throw with the server's message.
            if (responseCode < 200 || responseCode > 299) {
                throw new IOException("HTTP error " + responseCode + " " + connection.getResponseMessage() + " for " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Example: "text/html; charset=UTF-8" is compared as "text/html", ignoring case.
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable MIME type " + mimeType + " for " + fromUri);
                    }
                }
            }

            // An unknown length (-1) is reported as 0.
            callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
            long interval = callback.getProgressInterval();
            // Example: interval 65536 reports at the first read that reaches 65536 bytes, then
            // next at 65536 past that point; interval 0 reports after every read.
            long nextProgress = interval;
            long progressBytes = 0;

            // Created beside the target, so renameTo stays within one directory and file system.
            tempFile = File.createTempFile("." + to.getName() + ".", ".part", to.getParentFile());
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(tempFile);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    if (progressBytes >= nextProgress) {
                        if (callback.onProgress(progressBytes)) {
                            // A stop leaves the partial file for the outer finally to delete.
                            return;
                        }
                        nextProgress = progressBytes + interval;
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Runs even when the last bytes fell short of the next interval; a stop here also
            // keeps the target unchanged.
            if (callback.onProgress(progressBytes)) {
                return;
            }
            if (!tempFile.renameTo(to)) {
                throw new IOException("Unable to rename " + tempFile + " to " + to);
            }
        } finally {
            // After a rename this file no longer exists; otherwise it is the partial transfer.
            if (tempFile != null) {
                tempFile.delete();
            }
            connection.disconnect();
        }
    }
}
