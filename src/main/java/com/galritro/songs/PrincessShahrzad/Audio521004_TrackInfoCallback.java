/*
 * Callback that, once track metadata arrives, refills the Audio521004 info fields from the item
 * and the metadata, blanking artist, album and comment when none came back. It then rebuilds the
 * info text, closes dialog 3 and shows dialog 2.
 */
package com.galritro.songs.PrincessShahrzad;

final class Audio521004_TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio521004 audio;
  final AudioItem item;

  Audio521004_TrackInfoCallback(Audio521004 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    Audio521004.clearInfo(this.audio);
    this.audio.infoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.audio.infoArtist = trackInfo.artist;
      this.audio.infoAlbum = trackInfo.album;
      this.audio.infoComment = trackInfo.comment;
    }
    else
    {
      this.audio.infoArtist = "";
      this.audio.infoAlbum = "";
      this.audio.infoComment = "";
    }
    this.audio.infoNotes = "";
    this.audio.infoDescription = this.item.description;
    Audio521004.composeInfoText(this.audio);
    this.audio.trackInfoShown = true;
    Audio521004.removeInfoDialog(this.audio);
    this.audio.showDialog(2);
  }
}
