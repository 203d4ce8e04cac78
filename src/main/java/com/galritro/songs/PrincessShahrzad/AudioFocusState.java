package com.galritro.songs.PrincessShahrzad;

/**
 * Whether an AudioService holds audio focus.
 */
enum AudioFocusState {
    Focused,
    NoFocus
}
