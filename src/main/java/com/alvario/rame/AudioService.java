/*
 * Plays one playlist's tracks through a single MediaPlayer, built anew for each track, and reports
 * each change as a local broadcast tagged with the last PLAYER_TYPE it was given. Commands arrive
 * as action intents in onStartCommand. A PLAY for a playlist the service does not hold sends that
 * playlist's load PendingIntent, and handOver starts playback when the playlist arrives. play()
 * prepares asynchronously, onPrepared starts the track, and onCompletion asks the playlist for the
 * next index. setState keeps the playlist's playbackState, the foreground notification and the
 * STATE_CHANGED broadcast in step.
 */
package com.alvario.rame;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.Objects;

/**
 * Plays the tracks of a playlist with a MediaPlayer (local tracks from the playlist's asset folder,
 * others by URL), tells the screen through local broadcasts and shows a notification while playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Besides `state`, the value is mirrored into the playlist; Stopped with no current item also
     * counts as preparing in isPreparing.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "com.alvario.rame.audio.action.";
    private static final String EXTRA = "com.alvario.rame.extra.";
    private static final String CHANNEL = "player";
    /**
     * The live service between onCreate and onDestroy, else null; the static hand-over methods
     * reach the service only through it.
     */
    private static AudioService instance;

    /** Track to play once a playlist asked for by a PLAY intent is handed over (see autoStart). */
    public int startIndex;
    /**
     * Set with wantedPlaylistId by a PLAY for a playlist not held; cleared when that playlist is
     * handed over or when sending its load intent fails.
     */
    private boolean autoStart;
    private String wantedPlaylistId;
    /**
     * Main-looper handler: handOver's changes to playlist and autoStart run here, on the thread of
     * the service's callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Copied into every broadcast; a command without PLAYER_TYPE keeps the previous value.
     */
    private int playerType;
    /**
     * True when the current remote track was opened from its cached file rather than its URL;
     * isStreaming reads it.
     */
    private boolean fromCache;

    static void onPlaylistLoaded(Playlist p) {
        handOver(p);
    }

    static void onPlaylistExpanded(Playlist p) {
        handOver(p);
    }

    // Gives the running service a copy of p when it holds, or waits for, a playlist with p's id.
    private static void handOver(Playlist p) {
        // Read once, so the checks and the post below use the same service even if onDestroy
        // clears the field meanwhile.
        final AudioService s = instance;
        // Only the held playlist or the one a pending PLAY waits for is taken: holding id "A" with
        // autoStart off, a playlist with id "B" is ignored.
        if (s == null || p == null
                || !(p.isSameAs(s.playlist) || (s.autoStart && Objects.deepEquals(p.id, s.wantedPlaylistId)))) {
            return;
        }
        final Playlist copy = new Playlist(p);
        s.handler.post(new Runnable() {
            @Override
            public void run() {
                // Replacing the held playlist keeps its current index and playback state, so an
                // expanded list does not lose the track the player is on.
                if (copy.isSameAs(s.playlist)) {
                    copy.setCurrentIndex(s.playlist.getCurrentIndex());
                    copy.playbackState = s.state;
                }
                s.playlist = copy;
                // Checked again on the main thread, since another PLAY may have changed the wanted
                // id between the post and this run.
                if (s.autoStart && Objects.deepEquals(copy.id, s.wantedPlaylistId)) {
                    s.autoStart = false;
                    s.play(s.startIndex);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        release();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // A null intent or one without an action does nothing; START_NOT_STICKY tells the system
        // not to recreate the service just to redeliver nothing.
        if (action == null) {
            return START_NOT_STICKY;
        }
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        if (action.equals(getPlayAction())) {
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // The load path needs both an id and a load intent, and an id other than the held
            // playlist's; otherwise PLAY acts on the held playlist.
            if (id != null && load != null && (playlist == null || !id.equals(playlist.id))) {
                // Not our playlist: have the playlist manager load it, then play (handOver).
                wantedPlaylistId = id;
                startIndex = index;
                autoStart = true;
                try {
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    // The load intent was cancelled, so no hand-over should start playback later.
                    autoStart = false;
                }
            } else if (playlist != null) {
                // A missing or out-of-range index (default -1) falls back to the current one, or
                // to 0 when there is none: max(-1, 0) = 0.
                if (!playlist.isValidIndex(index)) {
                    index = Math.max(playlist.getCurrentIndex(), 0);
                }
                // The paused track asked for again resumes where it stopped instead of being
                // prepared anew.
                if (state == PlaybackState.Paused && currentItem.equals(playlist.getItem(index))) {
                    player.start();
                    setState(PlaybackState.Playing);
                } else {
                    play(index);
                }
            }
        } else if (action.equals(getPauseAction()) && state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (action.equals(getStopAction())) {
            stop();
        } else if ((action.equals(getPrevAction()) || action.equals(getNextAction())) && playlist != null) {
            // The playlist's selection moves first; NEXT uses the MANUAL advance, while
            // onCompletion uses AUTOMATIC.
            int index = action.equals(getPrevAction()) ? playlist.previous() : playlist.next(Playlist.Advance.MANUAL);
            if (state == PlaybackState.Stopped) {
                setState(state); // nothing plays: only the selection moves
            } else if (index < 0) {
                stop();
            } else {
                play(index);
            }
        }
        return START_NOT_STICKY;
    }

    // Starts preparing track `index` of the playlist; it plays once prepared (onPrepared).
    private void play(int index) {
        // The old player goes first, so only one MediaPlayer exists and the old track's callbacks
        // stop.
        release();
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            stop();
            return;
        }
        // Index and currentItem are set before preparing, so the broadcasts below and any error
        // message name the new track.
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Preparing leaves the foreground notification as it is; see setState.
        setState(PlaybackState.Preparing);
        send(event("TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", index));
        send(event("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getTrackTitle()));
        try {
            if (item.isLocal()) {
                // Local tracks are assets under the playlist's folder; the descriptor's offset and
                // length pick the asset out of the file that holds it.
                try (AssetFileDescriptor fd = getAssets().openFd(playlist.folderPath + "/" + item.uri)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                // a downloaded track plays from its file in the screen's cache
                AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
                // Only a downloaded (pinned) item uses its file; with "" or a file that is gone,
                // isFile() is false and the track streams from its URI.
                String path = cache != null && cache.isItemCached(item.uri) ? cache.getItemPath(item.uri) : "";
                fromCache = new File(path).isFile();
                player.setDataSource(fromCache ? path : item.uri);
            }
            // Prepare results come back later through onPrepared or onError.
            player.prepareAsync();
        } catch (Exception e) {
            // Setup failures take the same path as player errors: stop and an ERROR broadcast.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void stop() {
        release();
        currentItem = null;
        setState(PlaybackState.Stopped);
        // Ends the started service; a bound client keeps it alive until it unbinds.
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Moves on by the playlist's repeat and shuffle modes; stops when it says so (-1).
        int next = playlist.next(Playlist.Advance.AUTOMATIC);
        if (next < 0) {
            stop();
        } else {
            play(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Read before stop() clears currentItem, or the message would carry an empty title.
        String title = getTrackTitle();
        stop();
        send(event("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.player_error, title)));
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored so that handOver can carry the state over to a replacement playlist.
            playlist.playbackState = newState;
        }
        if (newState == PlaybackState.Playing) {
            // Foreground only while Playing; Paused keeps the notification
            // (stopForeground(false)), Stopped removes it, Preparing changes nothing.
            startForeground(1, notification());
        } else if (newState != PlaybackState.Preparing) {
            stopForeground(newState == PlaybackState.Stopped);
        }
        send(event("STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name()));
    }

    private android.app.Notification notification() {
        // From API 26 a notification needs its channel; creating one with an existing id again is
        // allowed.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL, getString(R.string.player_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
        Intent open = new Intent(this, Audio542587.class).putExtra("fromNotification", true);
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getTrackTitle())
                .setContentIntent(PendingIntent.getActivity(this, 0, open, 0))
                .setOngoing(true)
                .build();
    }

    private Intent event(String name) {
        // Every broadcast has the default category and the current PLAYER_TYPE.
        return new Intent("com.alvario.rame.broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "PLAYER_TYPE", playerType);
    }

    private void send(Intent event) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(event);
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist p) {
        playlist = p;
    }

    public void setAutoStart(boolean on) {
        autoStart = on;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPrevAction() {
        return ACTION + "PREV";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    /** Position in ms, or -1 when nothing is loaded. */
    public int getPosition() {
        // The player is asked only when Playing or Paused; while Preparing, or with no player, the
        // answer is -1.
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    /** Length in ms, or -1 when nothing is loaded. */
    public int getDuration() {
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** Also true while nothing is loaded yet: the screen then plays its AutoPlayTrack. */
    public boolean isPreparing() {
        return state == PlaybackState.Preparing || (state == PlaybackState.Stopped && currentItem == null);
    }

    public boolean isStreaming() {
        // Local tracks and tracks played from the cache do not count as streaming.
        return currentItem != null && !currentItem.isLocal() && !fromCache;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    public String getTrackTitle() {
        // An empty title falls back to the track's URI.
        return currentItem == null ? "" : currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void seekTo(int ms) {
        if (isPlaying() || isPaused()) {
            player.seekTo(ms);
            // The broadcast carries the requested position, not one read back from the player.
            send(event("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", ms));
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // Without a playlist the mode is dropped; the getters below then answer OFF and
            // SEQUENTIAL.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
