/*
 * An IntentService that loads, expands and saves playlists on its worker thread. It reports each
 * outcome as a local broadcast and stores each status change in shared preferences. LOAD reads a
 * Playlist.PlaylistFile and rejects it when it is older than a max age. EXPAND builds a new
 * playlist from the static lastPlaylist plus tracks named by string-array resources, and can then
 * save it. SAVE writes lastPlaylist to a private file. Because EXPAND and SAVE start from
 * lastPlaylist, they need an earlier LOAD, EXPAND or setLastPlaylist. A CANCEL intent, seen in
 * onStartCommand on the calling thread, marks the current file or expander cancelled; the worker
 * checks this after each step.
 */
package com.galritro.songs.PrincessShahrzad;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio521004_PlaylistManager extends IntentService
{
  private LocalBroadcastManager broadcastManager;
  /**
   * These fields are written from onStartCommand and onDestroy and read on the worker thread, so
   * volatile makes the writes visible there.
   */
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile Playlist.PlaylistFile playlistFile;
  private volatile boolean cancelled;
  /**
   * The in-memory copy of the status that setStatus also persists; it supplies the STATUS extra in
   * broadcasts.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Static, so it outlives each service instance. It carries a playlist from one intent to the
   * next and is read by getLastPlaylist.
   */
  private static Playlist lastPlaylist;

  static Playlist getLastPlaylist()
  {
    return lastPlaylist;
  }

  static void setLastPlaylist(Playlist playlist)
  {
    lastPlaylist = playlist;
  }

  /**
   * The prefix starts every broadcast action. With its trailing dot removed, it also names the
   * shared preferences file that holds the status.
   */
  public static String getActionPrefix()
  {
    return "com.galritro.songs.PrincessShahrzad.Audio521004.PlaylistManager.";
  }

  public Audio521004_PlaylistManager()
  {
    super("Audio521004_PlaylistManager");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // While the status is SAVING, an active file is not marked cancelled, so a write already
    // underway is left to finish.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistFile != null) && ((this.playlistFile.state == Playlist.PlaylistFile.FileState.READING) || (this.playlistFile.state == Playlist.PlaylistFile.FileState.WRITING)))
      this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
    if ((this.playlistExpander != null) && ((this.playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING) || (this.playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)))
      this.playlistExpander.cancel();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // CANCEL is acted on here, before queuing, so it can interrupt work already running on the
    // worker thread.
    if ((intent != null) && ("com.galritro.songs.PrincessShahrzad.Audio521004.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistFile != null)
        this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
      if (this.playlistExpander != null)
        this.playlistExpander.cancel();
      // stopSelf is called without a start id, so it does not wait for intents still queued.
      stopSelf();
    }
    // Every intent is still queued, including CANCEL, which onHandleIntent later ignores because
    // it matches no branch.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)  return;
    String action = intent.getAction();
    if ("com.galritro.songs.PrincessShahrzad.Audio521004.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.galritro.songs.PrincessShahrzad.PlaylistManager.extra.FILENAME");
      // The default max age is one day in milliseconds. createLoadIntent passes 0, which turns the
      // age check off.
      long maxAge = intent.getLongExtra("com.galritro.songs.PrincessShahrzad.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((fileName != null) && (!"".equals(fileName)))
      {
        Playlist playlist = loadPlaylist(fileName, maxAge);
        // Cancellation is checked even when a playlist was read, so a cancelled load is reported
        // as an error rather than a result.
        if ((this.cancelled) || ((this.playlistFile != null) && (this.playlistFile.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        // The NOT_LOADED broadcast carries whatever status loadPlaylist left, for example STALE or
        // NOT_FOUND.
        if (playlist == null)
        {
          Intent i = new Intent();
          i.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
          i.addCategory("android.intent.category.DEFAULT");
          i.putExtra("com.galritro.songs.PrincessShahrzad.PlaylistManager.extra.STATUS", this.status.name());
          i.putExtra("com.galritro.songs.PrincessShahrzad.PlaylistManager.extra.FILENAME", fileName);
          this.broadcastManager.sendBroadcast(i);
          return;
        }
        if (playlist != null)
        {
          Intent loadedIntent = new Intent();
          loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
          loadedIntent.addCategory("android.intent.category.DEFAULT");
          // lastPlaylist is set before broadcasting, so receivers can fetch it through
          // getLastPlaylist.
          lastPlaylist = playlist;
          loadedIntent.putExtra("com.galritro.songs.PrincessShahrzad.PlaylistManager.extra.FILENAME", fileName);
          loadedIntent.putExtra("com.galritro.songs.PrincessShahrzad.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          this.broadcastManager.sendBroadcast(loadedIntent);
          return;
        }
      }
      // Reached only when the file name is null or empty.
      setStatus(PlaylistStatus.ERROR_LOADING);
      broadcastError(fileName, null);
      return;
    }
    if ("com.galritro.songs.PrincessShahrzad.Audio521004.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist sourcePlaylist = lastPlaylist;
      if (sourcePlaylist != null)
      {
        String playlistId = sourcePlaylist.id;
        // The four ids name string-array resources. The default 0 names no resource.
        int filesResId = intent.getIntExtra("com.galritro.songs.PrincessShahrzad.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.galritro.songs.PrincessShahrzad.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.galritro.songs.PrincessShahrzad.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.galritro.songs.PrincessShahrzad.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String fileName = intent.getStringExtra("com.galritro.songs.PrincessShahrzad.PlaylistManager.extra.FILENAME");
        // A null file name passes the empty check. savePlaylist then rejects it and reports
        // ERROR_SAVING.
        boolean saveAfterExpanding = (!"".equals(fileName)) && (intent.getBooleanExtra("com.galritro.songs.PrincessShahrzad.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        Playlist expandedPlaylist = null;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, sourcePlaylist.id);
          return;
        }
        else if (sourcePlaylist != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            // The expander takes the source's id and name, then its source, options, format and
            // extras, then the four arrays; build() yields the expanded playlist.
            this.playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
            if (this.playlistExpander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              this.playlistExpander.source = sourcePlaylist.source;
              this.playlistExpander.options = sourcePlaylist.options;
              this.playlistExpander.format = sourcePlaylist.format;
              this.playlistExpander.extras = sourcePlaylist.extras;
              expandedPlaylist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // A cancel that arrived while tracks were added discards the result.
        if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }

        if (expandedPlaylist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService is told about the new playlist before the broadcast goes out.
          AudioService.onPlaylistExpanded(expandedPlaylist);
          if (expandedPlaylist != null)
          {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory("android.intent.category.DEFAULT");
            // From now on, later SAVE and EXPAND intents work on the expanded playlist.
            lastPlaylist = expandedPlaylist;
            expandedIntent.putExtra("com.galritro.songs.PrincessShahrzad.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            this.broadcastManager.sendBroadcast(expandedIntent);
          }
          // Saving moves the status on from EXPANDED to SAVED or ERROR_SAVING.
          if (saveAfterExpanding)
          {
            savePlaylist(expandedPlaylist, fileName);
            return;
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
        return;
      }
      // Reached when no lastPlaylist exists; the error carries neither a file name nor an id.
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, null);
      return;
    }
    if ("com.galritro.songs.PrincessShahrzad.Audio521004.PlaylistManager.action.SAVE".equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      // Saves whatever lastPlaylist holds at this point; if it is null, the result is
      // ERROR_SAVING.
      savePlaylist(lastPlaylist, intent.getStringExtra("com.galritro.songs.PrincessShahrzad.PlaylistManager.extra.FILENAME"));
      return;
    }
  }

  private Playlist loadPlaylist(String fileName, long maxAge)
  {
    Playlist playlist = null;
    // The new file object is stored in the field so that CANCEL and onDestroy can reach the active
    // read.
    this.playlistFile = new Playlist.PlaylistFile();
    if (this.playlistFile != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        long now = System.currentTimeMillis();
        this.playlistFile.read(this, fileName);
        // A cancelled or failed read returns null without a new status, leaving LOADING in place.
        if ((this.playlistFile.isCancelled()) || (this.playlistFile.state == Playlist.PlaylistFile.FileState.FAILED))
          return playlist;
        // With a positive max age, a playlist older than it or stamped in the future is stale.
        long age = now - this.playlistFile.timestamp;
        // Example: with maxAge 86400000 and a timestamp 25 hours old, age is 90000000, which
        // exceeds maxAge, so the playlist is STALE.
        if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
        {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        playlist = new Playlist(this.playlistFile, this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService is notified only for a playlist that passed the age check.
        AudioService.onPlaylistLoaded(playlist);
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        // A missing file is an expected case, so it gets its own status and prints no stack trace.
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(errorStatus);
    }
    return playlist;
  }

  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistFile = new Playlist.PlaylistFile(playlist);
      if (this.playlistFile == null)
        return;
      try
      {
        Playlist.PlaylistFile file = this.playlistFile;
        // WRITING is the state that onDestroy and CANCEL look for.
        file.state = Playlist.PlaylistFile.FileState.WRITING;
        DataOutputStream stream = null;
        try
        {
          // MODE_PRIVATE replaces any existing file of that name.
          stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE)));
          file.write(stream);
          file.state = Playlist.PlaylistFile.FileState.DONE;
        }
        catch (IOException e)
        {
          file.state = Playlist.PlaylistFile.FileState.FAILED;
          // The rethrow sends the failure to the outer catch and ERROR_SAVING. The finally block
          // still flushes and closes the stream first.
          throw e;
        }
        finally
        {
          // Nesting close in a finally makes the stream close even when flush throws.
          if (stream != null)
          {
            try
            {
              stream.flush();
            }
            finally
            {
              stream.close();
            }
          }
        }
        // Reached only after the write, flush and close all succeed.
        setStatus(PlaylistStatus.SAVED);
        Intent savedIntent = new Intent();
        savedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory("android.intent.category.DEFAULT");
        savedIntent.putExtra("com.galritro.songs.PrincessShahrzad.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(savedIntent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    // Reached for a null playlist, a null or empty name, or any IOException.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent loadIntent = new Intent("com.galritro.songs.PrincessShahrzad.Audio521004.PlaylistManager.action.LOAD", null, context, Audio521004_PlaylistManager.class);
    loadIntent.putExtra("com.galritro.songs.PrincessShahrzad.PlaylistManager.extra.FILENAME", fileName);
    // A max age of 0 disables the staleness check in loadPlaylist.
    loadIntent.putExtra("com.galritro.songs.PrincessShahrzad.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return loadIntent;
  }

  static boolean isLoading(ContextWrapper contextWrapper)
  {
    PlaylistStatus currentStatus = getStatus(contextWrapper);
    return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper contextWrapper)
  {
    PlaylistStatus currentStatus = getStatus(contextWrapper);
    // Both isLoading and isSaving report true during EXPANDING.
    return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
    // The status is read from the same preferences file that setStatus writes. A stored name that
    // is not a PlaylistStatus constant makes valueOf throw.
    SharedPreferences preferences = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, -1 + getActionPrefix().length()), Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
      savedStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", savedStatus.name()));
    return savedStatus;
  }

  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences preferences = getSharedPreferences(getActionPrefix().substring(0, -1 + getActionPrefix().length()), Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        // commit writes synchronously, so a getStatus call made after this line sees the new
        // value.
        editor.commit();
      }
    }
  }

  private void broadcastError(String fileName, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
    errorIntent.addCategory("android.intent.category.DEFAULT");
    // The status extra is the in-memory value, which callers set just before calling this method.
    errorIntent.putExtra("com.galritro.songs.PrincessShahrzad.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      errorIntent.putExtra("com.galritro.songs.PrincessShahrzad.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      errorIntent.putExtra("com.galritro.songs.PrincessShahrzad.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(errorIntent);
  }
}
