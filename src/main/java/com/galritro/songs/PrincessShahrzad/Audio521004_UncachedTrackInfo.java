/*
 * Handles a long press on a song with no cached file, so no tag can be read; on the main thread it
 * replaces dialog 3.
 */
package com.galritro.songs.PrincessShahrzad;

/**
 * Shows dialog 2 with only the item's title and description. Every other info field is blank.
 */
final class Audio521004_UncachedTrackInfo
  implements Runnable
{
  final Audio521004 audio;
  final AudioItem item;

  Audio521004_UncachedTrackInfo(Audio521004 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio521004.clearInfo(this.audio);
    // Dropping the built dialog 2 makes the showDialog(2) below rebuild it with the freshly
    // composed text.
    Audio521004.removeInfoDialog(this.audio);
    this.audio.infoTitle = this.item.title;
    this.audio.infoArtist = "";
    this.audio.infoAlbum = "";
    this.audio.infoComment = "";
    this.audio.infoNotes = "";
    this.audio.infoDescription = this.item.description;
    Audio521004.composeInfoText(this.audio);
    this.audio.trackInfoShown = true;
    this.audio.showDialog(2);
  }
}
