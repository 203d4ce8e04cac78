package com.galritro.songs.PrincessShahrzad;

/**
 * Resolve callback bound to one item. It passes the result on through playResolved.
 */
final class Audio521004_ResolveCallback
  implements ResolveListener.ResolveCallback
{
  final Audio521004 audio;
  final AudioItem item;

  Audio521004_ResolveCallback(Audio521004 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onResolved(ResolveResult result)
  {
    Audio521004.playResolved(this.audio, this.item, result);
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
