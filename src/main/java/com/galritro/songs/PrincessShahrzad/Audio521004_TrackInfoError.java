/*
 * Runs on the main thread after a failed tag read: it removes the loading dialog 3 and shows a
 * toast instead of track info.
 */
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
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
