package com.galritro.songs.PrincessShahrzad;

/**
 * Resolve callback bound to one item. It passes the result on through access$3300.
 */
final class Audio521004$16
  implements ResolveListener.ResolveCallback
{
  final Audio521004 audio;
  final AudioItem item;

  Audio521004$16(Audio521004 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onResolved(ResolveResult result)
  {
    Audio521004.access$3300(this.audio, this.item, result);
  }

  @Override
  public final void onResolveStatus(String message, int code)
  {
    // Only codes -3 and -1 store the message in resolveError. All other statuses are ignored.
    if ((code != -3) && (code != -1))
      return;
    this.audio.resolveError = message;
  }
}
