package com.galritro.songs.PrincessShahrzad;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * The ID3v1 tag of an audio file: the last 128 bytes, "TAG", then title (30 bytes), artist (30),
 * album (30), year (4), comment (30) and genre (1).
 */
final class TrackInfo {

    String artist;
    String album;
    String comment;

    /**
     * Returns null when the file ends without a tag.
     */
    static TrackInfo read(File file) throws IOException {
        RandomAccessFile in = new RandomAccessFile(file, "r");
        try {
            if (in.length() < 128)
                return null;
            byte[] tag = new byte[128];
            in.seek(in.length() - 128);
            in.readFully(tag);
            if (tag[0] != 'T' || tag[1] != 'A' || tag[2] != 'G')
                return null;
            TrackInfo info = new TrackInfo();
            info.artist = field(tag, 33);
            info.album = field(tag, 63);
            info.comment = field(tag, 97);
            return info;
        } finally {
            in.close();
        }
    }

    /**
     * A field ends at its first NUL (ID3v1.1 keeps the track number after a NUL in the comment)
     * and is padded with spaces or NULs.
     */
    private static String field(byte[] tag, int offset) {
        int end = offset;
        while (end < offset + 30 && tag[end] != 0)
            end++;
        return new String(tag, offset, end - offset, StandardCharsets.ISO_8859_1).trim();
    }
}
