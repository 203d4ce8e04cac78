/*
 * Runs the song list screen and its two dialogs. onCreate wires the list, registers for playlist
 * broadcasts, binds the audio cache service and then requests the playlist load. The broadcast
 * receiver either asks for the playlist to be expanded or hands its items to the adapter. A tap
 * resolves the song through the cache and ends in playResolved, which starts playback and shows
 * the panel. A long press shows loading dialog 3, and one of three helpers then removes it on the
 * main thread and shows either dialog 2, built from the info fields that composeInfoText joins
 * into infoText, or a toast.
 */
package com.galritro.songs.PrincessShahrzad;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: header art, the playlist's songs and a panel with the song last started. A tap
 * plays a song through the audio cache, a long press shows its track info.
 */
public class Audio521004 extends Activity {

    private static final String PLAYLIST_FILE = "songs.playlist";
    private static final String CACHE_FILE = "songs.cache";
    /**
     * Prefix of the playlist action and broadcast names; the suffix is appended, e.g.
     * PLAYLIST_MANAGER + "broadcast.PLAYLIST_LOADED".
     */
    private static final String PLAYLIST_MANAGER = "com.galritro.songs.PrincessShahrzad.Audio521004.PlaylistManager.";
    /**
     * Prefix of the extras that the EXPAND request carries.
     */
    private static final String PLAYLIST_EXTRA = "com.galritro.songs.PrincessShahrzad.PlaylistManager.extra.";
    /**
     * Bundle key for infoText, present only while dialog 2 was showing.
     */
    private static final String STATE_INFO_TEXT = "info_text";

    /**
     * Written by the resolve callback when a status with code -3 or -1 arrives, and shown as a
     * toast when a resolve ends without a path.
     */
    String resolveError;
    /**
     * The parts of the track info text are package-private, so the helper classes can fill them
     * before composeInfoText joins them.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoComment;
    String infoNotes;
    String infoDescription;
    /**
     * True from the moment dialog 2 is shown until it is dismissed; it decides whether infoText
     * survives a recreation.
     */
    boolean trackInfoShown;

    /**
     * Message of dialog 2, built by composeInfoText or restored in onCreate.
     */
    private String infoText = "";
    /**
     * Bound to the main looper, so runnables posted from the tag reader thread run where dialogs
     * and views may be touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set once the binding connects and cleared on disconnect; play and showTrackInfo call it
     * directly.
     */
    private AudioCacheService cacheService;
    private ResolveListener resolveListener;
    private final SongAdapter adapter = new SongAdapter();
    private SlidingPanel panel;
    private TextView panelTitle;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder handed out by AudioCacheService is a ServiceBinder that returns the
            // service instance itself.
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            cacheService.setCurrentFile(CACHE_FILE, true);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // NOT_LOADED means no saved playlist exists; LOADED and EXPANDED both mean the
            // manager's last playlist now holds the list to show.
            if ((PLAYLIST_MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else {
                // Replaces the adapter's whole list; the header row stays at position 0.
                adapter.setSongs(Audio521004_PlaylistManager.getLastPlaylist().items);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored dialog 2 is rebuilt by onCreateDialog, so it needs the text it showed.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_INFO_TEXT)) {
            infoText = savedInstanceState.getString(STATE_INFO_TEXT);
            // Keeps the flag set, so the text is saved again if the screen is recreated a second
            // time while the dialog is still up.
            trackInfoShown = true;
        }
        setContentView(R.layout.audio521004);

        RecyclerView list = (RecyclerView) findViewById(R.id.song_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        // The decoration asks each SongHolder through Selectable whether it gets a divider.
        list.addItemDecoration(new SelectiveDividerItemDecoration(this, null, LinearLayout.VERTICAL));
        list.setAdapter(adapter);
        panel = (SlidingPanel) findViewById(R.id.now_playing_panel);
        panelTitle = (TextView) findViewById(R.id.now_playing_title);

        // Unregistered again in onDestroy.
        resolveListener = new ResolveListener(this);
        IntentFilter filter = new IntentFilter(PLAYLIST_MANAGER + "broadcast.PLAYLIST_LOADED");
        filter.addAction(PLAYLIST_MANAGER + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(PLAYLIST_MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
        // The category lets replies that carry CATEGORY_DEFAULT, as the cache services here add to
        // theirs, match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Local broadcasts reach only receivers registered at send time, so this must come before
        // the load request below.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // The binding runs alongside the load; setCurrentFile is called only once the connection
        // arrives.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        startService(Audio521004_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Sent on every stop, so cache changes are written while the screen is hidden;
        // ONLY_IF_CHANGED lets the service skip an unchanged cache.
        Intent intent = new Intent("com.galritro.songs.PrincessShahrzad.AudioCache.action.SAVE_CACHE", null, this, AudioCacheService.class);
        intent.putExtra("com.galritro.songs.PrincessShahrzad.extra.ONLY_IF_CHANGED", true);
        startService(intent);
    }

    @Override
    protected void onDestroy() {
        // Undoes the registrations of onCreate before the activity is torn down.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        resolveListener.unregister();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Without the flag the key is not written, so onCreate after a recreation leaves
        // trackInfoShown false.
        if (trackInfoShown)
            outState.putString(STATE_INFO_TEXT, infoText);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 3 is the spinner shown while the tag is read; every result path removes it with
        // removeDialog(3).
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.track_info_loading));
            return dialog;
        }
        // The message is fixed when the dialog is built, and Activity reuses a built managed
        // dialog, so callers remove it before each showDialog(2).
        if (id == 2) {
            Dialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Once dismissed, a later rotation no longer saves or restores the text.
                    trackInfoShown = false;
                }
            });
            return dialog;
        }
        // Any other id gets Activity's default, which returns null.
        return super.onCreateDialog(id);
    }

    /**
     * No playlist was saved yet: the base playlist is expanded with the songs of the app's arrays
     * and saved for the next start.
     */
    private void expandPlaylist() {
        // An empty base playlist, named after the app, becomes the last playlist before the EXPAND
        // request is sent.
        Playlist base = new Playlist();
        base.id = PLAYLIST_FILE;
        base.name = getString(R.string.app_name);
        Audio521004_PlaylistManager.setLastPlaylist(base);
        Intent intent = new Intent(PLAYLIST_MANAGER + "action.EXPAND", null, this, Audio521004_PlaylistManager.class);
        // Four parallel array resources hold each song's file, title, description and track type.
        intent.putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.song_files);
        intent.putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.song_titles);
        intent.putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.song_descriptions);
        intent.putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.song_types);
        // Saved under the same name that the load in onCreate asks for.
        intent.putExtra(PLAYLIST_EXTRA + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void play(AudioItem item) {
        // The callback is bound to this item; any status with code -3 or -1 stores resolveError
        // before the result reaches playResolved.
        resolveListener.resolve(cacheService, item.file, new Audio521004_ResolveCallback(this, item));
    }

    private void showTrackInfo(AudioItem item) {
        // Shown first; the tag reader's callback, its error runnable or the uncached runnable each
        // remove it again.
        showDialog(3);
        // Only a file already in the cache can be read for tags; the read runs on a new thread
        // because it does file I/O.
        if (cacheService.hasFile(item.file)) {
            File file = new File(cacheService.getFilePath(item.file));
            new Thread(new TrackInfoReader(file, new Audio521004_TrackInfoCallback(this, item))).start();
        } else {
            // Posted instead of run inline, so both branches finish through the main looper in the
            // same way.
            handler.post(new Audio521004_UncachedTrackInfo(this, item));
        }
    }

    /**
     * Plays the resolved song, or shows why it could not be resolved.
     */
    static void playResolved(Audio521004 audio, AudioItem item, ResolveResult result) {
        // A null path means the resolve failed; the toast shows the message stored by the last
        // error status.
        if (result.path == null) {
            Toast.makeText(audio, audio.resolveError, Toast.LENGTH_LONG).show();
            return;
        }
        // Playback runs in SoundboardService; the URI and title travel as extras of the PLAY
        // action.
        Intent intent = new Intent("com.galritro.songs.PrincessShahrzad.soundboard.action.PLAY", null, audio, SoundboardService.class);
        intent.putExtra(AudioService.EXTRA_URI, result.path);
        intent.putExtra(AudioService.EXTRA_TITLE, item.title);
        audio.startService(intent);
        // The panel stays hidden until the first song is started, then shows the title of the
        // latest one.
        audio.panelTitle.setText(item.title);
        audio.panel.setVisibility(View.VISIBLE);
    }

    /**
     * Composes the text of dialog 2 from the info fields; empty ones are left out.
     */
    static void composeInfoText(Audio521004 audio) {
        // Starts with the title, then one labeled line per non-empty field. For example, a title
        // "A", an artist "B" and a description "D" give "A", a newline, the artist label formatted
        // with "B", a blank line and "D".
        StringBuilder text = new StringBuilder(audio.infoTitle);
        audio.appendInfo(text, R.string.track_info_artist, audio.infoArtist);
        audio.appendInfo(text, R.string.track_info_album, audio.infoAlbum);
        audio.appendInfo(text, R.string.track_info_comment, audio.infoComment);
        audio.appendInfo(text, R.string.track_info_notes, audio.infoNotes);
        // The description has no label and is set off by a blank line.
        if (audio.infoDescription.length() > 0)
            text.append("\n\n").append(audio.infoDescription);
        audio.infoText = text.toString();
    }

    /**
     * Sets all six parts to empty, which composeInfoText treats as absent.
     */
    static void clearInfo(Audio521004 audio) {
        audio.infoTitle = "";
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoComment = "";
        audio.infoNotes = "";
        audio.infoDescription = "";
    }

    /**
     * Drops dialog 2, so that the next showDialog(2) builds it with the current text.
     */
    static void removeInfoDialog(Audio521004 audio) {
        audio.removeDialog(2);
    }

    /**
     * The label resource is a format string that takes the value as its argument.
     */
    private void appendInfo(StringBuilder text, int label, String value) {
        if (value.length() > 0)
            text.append('\n').append(getString(label, value));
    }

    /**
     * Reads a cached file's tag off the main thread and hands it to the callback on the main
     * thread; a failed read runs Audio521004_TrackInfoError there instead.
     */
    private final class TrackInfoReader implements Runnable {
        /**
         * The reader captures the file and callback; TrackInfo.read runs off the main thread.
         */
        private final File file;
        private final TrackInfoCallback callback;

        TrackInfoReader(File file, TrackInfoCallback callback) {
            this.file = file;
            this.callback = callback;
        }

        @Override
        public void run() {
            try {
                final TrackInfo trackInfo = TrackInfo.read(file);
                // The result is posted back, so the callback runs on the main thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onTrackInfo(trackInfo);
                    }
                });
            } catch (IOException e) {
                // Only an IOException leads here; the error runnable removes dialog 3 and shows a
                // toast.
                handler.post(new Audio521004_TrackInfoError(Audio521004.this));
            }
        }
    }

    /**
     * Position 0 is the header art, then one row per song.
     */
    private final class SongAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Empty until the first playlist broadcast, so only the header shows.
         */
        private List<AudioItem> songs = new ArrayList<AudioItem>();

        void setSongs(List<AudioItem> songs) {
            this.songs = songs;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // One extra row for the header: with 3 songs this gives 4 rows, and row 1 binds
            // songs.get(0).
            return songs.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // The layout ids double as view types, so onCreateViewHolder inflates the viewType
            // directly.
            return position == 0 ? R.layout.audio521004_header : R.layout.audio521004_song;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
            if (viewType == R.layout.audio521004_header) {
                // The header layout's root is an ImageView that Glide fills; its holder is
                // anonymous because there is nothing to bind.
                Glide.with(Audio521004.this).load(R.drawable.header_art).into((ImageView) view);
                return new RecyclerView.ViewHolder(view) {};
            }
            return new SongHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Skips the header and shifts song rows by one.
            if (position > 0)
                ((SongHolder) holder).bind(songs.get(position - 1));
        }
    }

    /**
     * Keeps the bound item, so the listeners registered once in the constructor act on whichever
     * song the row shows now.
     */
    private final class SongHolder extends RecyclerView.ViewHolder
            implements SelectiveDividerItemDecoration.Selectable, View.OnClickListener, View.OnLongClickListener {
        private final TextView title;
        private final TextView description;
        private AudioItem item;

        SongHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.song_title);
            description = (TextView) view.findViewById(R.id.song_description);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        void bind(AudioItem item) {
            this.item = item;
            title.setText(item.title);
            description.setText(item.description);
        }

        /**
         * Dividers go between songs, not under the header.
         */
        @Override
        public boolean isSelectable() {
            // The first song, at position 1, returns false; each later song returns true.
            return getLayoutPosition() > 1;
        }

        @Override
        public void onClick(View view) {
            play(item);
        }

        @Override
        public boolean onLongClick(View view) {
            showTrackInfo(item);
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    }
}
