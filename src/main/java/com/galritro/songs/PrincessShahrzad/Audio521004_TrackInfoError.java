package com.galritro.songs.PrincessShahrzad;

import android.widget.Toast;

final class Audio521004_TrackInfoError
  implements Runnable
{
  final Audio521004 audio;

  Audio521004_TrackInfoError(Audio521004 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
