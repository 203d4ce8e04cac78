package com.galritro.songs.PrincessShahrzad;

import android.media.MediaPlayer;

/**
 * The commands a prepared MediaPlayer accepts for its current song.
 */
final class PlayerCommands {
    enum PlayerCommand {
        SEEK_TO
    }

    private final MediaPlayer player;
    // Streams of unknown length report a duration of 0 or -1 and cannot seek.
    private final boolean seekable;

    PlayerCommands(MediaPlayer player) {
        this.player = player;
        seekable = player.getDuration() > 0;
    }

    boolean supports(PlayerCommand command) {
        return command == PlayerCommand.SEEK_TO && seekable;
    }

    void seekTo(int position) {
        player.seekTo(position);
    }
}
