/*
 * Holds a playlist's songs and source values, and builds one in two ways: PlaylistExpander from
 * parallel string arrays, and PlaylistFile by reading or writing a binary stream. Both can be
 * cancelled from another thread through a volatile flag or state, and then stop between songs. The
 * field order of write() and read() must match exactly for a file to read back.
 */
package com.galritro.songs.PrincessShahrzad;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A named list of songs, with the values it was made from.
 */
final class Playlist {

    String id;
    String name;
    String source;
    int options;
    int format;
    String extras;
    ArrayList<AudioItem> items = new ArrayList<>();

    Playlist() {}

    /**
     * The item list is shared with the file's playlist, not copied; file.playlist must be set, as
     * after a successful read().
     */
    Playlist(PlaylistFile file, Context context) {
        Playlist playlist = file.playlist;
        id = playlist.id;
        name = playlist.name;
        source = playlist.source;
        options = playlist.options;
        format = playlist.format;
        extras = playlist.extras;
        items = playlist.items;
    }

    /**
     * Builds a playlist from string arrays, one song per index. It may be cancelled from another
     * thread; build() then gives null.
     */
    static final class PlaylistExpander {

        enum ExpandState { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * PENDING, then RUNNING in addTracks() and DONE in build(); cancel() sets CANCELLED.
         */
        volatile ExpandState state = ExpandState.PENDING;
        private volatile boolean cancelled;
        private final String id;
        private final String name;
        private final ArrayList<AudioItem> items = new ArrayList<>();
        String source;
        int options;
        int format;
        String extras;

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        void cancel() {
            cancelled = true;
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return cancelled;
        }

        /**
         * Every array is indexed up to files.length, so the others need at least as many entries.
         * Each call appends, and a cancel stops the loop between songs, keeping the songs added so
         * far.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = ExpandState.RUNNING;
            for (int i = 0; (i < files.length) && !cancelled; i++)
                items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            return this;
        }

        Playlist build() {
            // A cancelled expander yields no playlist, even with all songs added.
            if (cancelled)
                return null;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.source = source;
            playlist.options = options;
            playlist.format = format;
            playlist.extras = extras;
            // The expander's own list becomes the playlist's, so a later addTracks() would change
            // that playlist too.
            playlist.items = items;
            state = ExpandState.DONE;
            return playlist;
        }
    }

    /**
     * A playlist as stored in a file: a magic number and version, the time of writing, the
     * playlist's values, then its songs. Strings may be null.
     */
    static final class PlaylistFile {

        enum FileState { READING, WRITING, DONE, FAILED, CANCELLED }

        private static final int MAGIC = 0x5053504C; // "PSPL"
        private static final int VERSION = 1;

        /**
         * Set by the constructor to READING or WRITING; read() moves it to DONE or FAILED, and a
         * CANCELLED set from another thread stops read() between songs.
         */
        volatile FileState state;
        long timestamp;
        Playlist playlist;

        PlaylistFile() {
            state = FileState.READING;
        }

        PlaylistFile(Playlist playlist) {
            state = FileState.WRITING;
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Reads the app's private file. A file that is not a playlist leaves the state FAILED.
         */
        void read(Context context, String fileName) throws IOException {
            DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
            try {
                // Either int wrong gives FAILED with no playlist; the finally still closes the
                // stream.
                if ((in.readInt() != MAGIC) || (in.readInt() != VERSION)) {
                    state = FileState.FAILED;
                    return;
                }
                timestamp = in.readLong();
                Playlist read = new Playlist();
                read.id = readString(in);
                read.name = readString(in);
                read.source = readString(in);
                read.options = in.readInt();
                read.format = in.readInt();
                read.extras = readString(in);
                int count = in.readInt();
                // Example: count 3 with a cancel after the first song leaves one item; playlist is
                // still set, but the state stays CANCELLED.
                for (int i = 0; (i < count) && !isCancelled(); i++)
                    read.items.add(new AudioItem(readString(in), readString(in), readString(in), readString(in)));
                playlist = read;
                if (!isCancelled())
                    state = FileState.DONE;
            } catch (EOFException e) {
                // A file cut short anywhere lands here; other IOExceptions reach the caller after
                // the stream closes.
                state = FileState.FAILED;
            } finally {
                in.close();
            }
        }

        /**
         * Stamps the current time, which read() restores into timestamp; the caller owns out and
         * must flush or close it.
         */
        void write(DataOutputStream out) throws IOException {
            timestamp = System.currentTimeMillis();
            out.writeInt(MAGIC);
            out.writeInt(VERSION);
            out.writeLong(timestamp);
            writeString(out, playlist.id);
            writeString(out, playlist.name);
            writeString(out, playlist.source);
            out.writeInt(playlist.options);
            out.writeInt(playlist.format);
            writeString(out, playlist.extras);
            out.writeInt(playlist.items.size());
            for (AudioItem item : playlist.items) {
                writeString(out, item.file);
                writeString(out, item.title);
                writeString(out, item.description);
                writeString(out, item.type);
            }
        }

        private static String readString(DataInputStream in) throws IOException {
            // Example: null is stored as one false byte; "ab" as a true byte, a 2-byte length and
            // 2 bytes, 5 bytes in all.
            return in.readBoolean() ? in.readUTF() : null;
        }

        private static void writeString(DataOutputStream out, String value) throws IOException {
            // writeUTF throws UTFDataFormatException for a string over 65535 encoded bytes.
            out.writeBoolean(value != null);
            if (value != null)
                out.writeUTF(value);
        }
    }
}
