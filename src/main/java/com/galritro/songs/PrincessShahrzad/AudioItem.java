package com.galritro.songs.PrincessShahrzad;

/**
 * One song of a playlist: its URL, title, description and track type.
 */
final class AudioItem {

    String file;
    String title;
    String description;
    String type;

    AudioItem(String file, String title, String description, String type) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
