package com.galritro.songs.PrincessShahrzad;

/**
 * The outcome of resolving a song: the path of its cached file, or null when it could not be had.
 */
final class ResolveResult {

    final String path;

    ResolveResult(String path) {
        this.path = path;
    }
}
