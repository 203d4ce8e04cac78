package com.galritro.songs.PrincessShahrzad;

/**
 * What the player of an AudioService is doing.
 */
enum PlaybackState {
    Stopped,
    Preparing,
    Playing,
    Paused
}
