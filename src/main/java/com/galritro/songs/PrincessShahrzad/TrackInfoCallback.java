/*
 * Receives the TrackInfo read for one song.
 */
package com.galritro.songs.PrincessShahrzad;

interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
