package com.alvario.rame;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

/**
 * Acts as its own click listener for the control buttons and as the adapter's track click and
 * context-menu listener, so row taps arrive in onTrackSelected and row long-presses in
 * buildTrackContextMenu.
 */
public class Audio542587
        extends AndromoActivity
        implements View.OnClickListener,
        TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextListener {
    private static boolean defaultFlag = true;

    /**
     * Static, so every instance of this activity uses the same helper; here it is read only by
     * isParentReachable.
     */
    private static AndromoActivity.SharedHelper sharedHelper = new AndromoActivity.SharedHelper();
    /**
     * Position of this class's name inside the activity_000_classes array. It stays -1 until
     * onCreate finds a match, and it is passed to ActivityTitles.getTitle to build the fallback
     * share text.
     */
    int activityIndex = -1;
    /**
     * Background colour taken from the toolbar swatch in onToolbarSwatchReady and painted onto the
     * music controls layout.
     */
    private int toolbarColor;
    /**
     * Ringtone request code (1 ringtone, 2 notification, 3 alarm) kept across the permission
     * dialog, the system permission prompt or the write-settings screen, so the action can resume
     * when the result comes back. -1 means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist position that the pending ringtone request applies to. It is set and cleared
     * together with pendingPermissionRequest, and -1 means none.
     */
    private int pendingPermissionItemIndex = -1;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private StreamMode streamMode = StreamMode.STREAM;
    private Toast toast = null;
    /**
     * Starting colour for enabled controls. applyThemeColor, which runs at the end of onCreate and
     * again when the toolbar swatch is ready, replaces it.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Starting colour for the shuffle and repeat indicators in their off state. applyThemeColor
     * recomputes it from the toolbar theme.
     */
    private int inactiveColor = 0xdfffffff;

    /**
     * True between the cache service connecting and onStop unbinding it; it also stops onStart
     * from binding the cache service a second time.
     */
    private boolean cacheBound;
    /**
     * The refresh menu item. It is null until onCreateOptionsMenu keeps it, and null again when
     * needRefresh removes it. showRefreshItem and hideRefreshItem expand and collapse its action
     * view.
     */
    private MenuItem refreshItem;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Whether the playlist comes from the playlist manager service rather than straight from
     * resources. It decides whether onRestart reloads and whether onStop saves, and it survives
     * recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played as soon as both the playlist and the audio service exist;
     * onServiceConnected and refreshAdapter clear it once they have acted on it.
     */
    private boolean autoPlayPending;

    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * Whether the options menu keeps the refresh item. It is set for expandable playlists and
     * restored from saved state.
     */
    private boolean needRefresh;
    /**
     * The playlist the list shows. After onServiceConnected finds an equal playlist in the
     * service, this becomes the service's own object, so index and shuffle changes apply to both.
     */
    private Playlist playlist;
    private AudioCacheApi serviceHolder;
    /**
     * At most one cache sync runs at a time: startCacheSync only creates a task while this is
     * null. onPostExecute and onStop reset it.
     */
    private CacheSyncTask cacheTask;

    private boolean shareInMenu = true;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Last text given to setTrackTitleText. Several places compare it with the no_track string to
     * decide whether a service title may overwrite it, and it is saved across recreation.
     */
    private String statusText;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * True while the audio service is bound. It is checked with serviceBinding so that onStart and
     * playTrackAt do not issue a second bind.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is requested, before the connection arrives, so onStart does not bind
     * again while the first request is still in flight. onStop clears it.
     */
    private boolean serviceBinding = false;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService audioCacheService;

    /**
     * Registered in onStart and unregistered in onStop for the ringtone service's result
     * broadcasts.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    private View trackInfoView;

    /**
     * Each of these four flags gates one context-menu entry in buildTrackContextMenu, and the
     * matching branch in onContextItemSelected checks it again.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * True while the track-info dialog (id 2) should be shown. It is saved across recreation, and
     * onPrepareDialog leaves the dialog unfilled when it is false.
     */
    boolean showingTrackInfo;
    /**
     * Flipped by each run of the blinker task to alternate the current-time view between visible
     * and invisible.
     */
    private boolean titleVisible = false;

    /**
     * Created with the activity, so its posts run on the main thread. Metadata callbacks use it to
     * reach dialogs from whatever thread they are called on.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation read from the default display during onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. It is consumed
     * by onServiceConnected or refreshAdapter, whichever finds both the playlist and the service
     * first.
     */
    private int autoPlayTrack = -1;
    /**
     * Vertical scroll offset of the track-info dialog. It is captured in onSaveInstanceState and
     * reapplied after the description is laid out in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * These six strings are filled in before showDialog(2) and copied into the dialog's views by
     * onPrepareDialog. They are saved across recreation so a rotated dialog shows the same text.
     */
    String trackInfoTitleText;
    String trackInfoAlbumText;
    String trackInfoArtistText;
    String trackInfoYearText;
    String trackInfoShoutcastText;
    String trackInfoDescriptionText;
    /**
     * Item whose details are being fetched behind the progress dialog (id 3). A non-null value
     * restored in onCreate means a fetch was in progress.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * URI whose last stream-metadata fetch failed with a parse or bad-URI error. It is written
     * from the load callback, checked by isDifferentFromLastFailed and kept across recreation.
     */
    volatile String lastFailedUri;

    /**
     * Connection for the playback service. The connect callback is where state that needs a live
     * service is settled: the playlist hand-over, the blinking pause indicator and any queued
     * auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder must be a ServiceBinder; the service object is taken from its serviceRef.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist reconciliation, so the controls first reflect whatever the
            // service was already doing.
            refreshPlaybackUi();
            // A paused track of this playlist starts the blinking time display straight away, the
            // same as a Paused broadcast would.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given this activity's playlist
                // without starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (trackListAdapter != null) {
                        trackListAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit track from the intent wins over autoPlayPending; both are cleared so
                // auto-play happens once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Done after the connection because getShuffleMode and getRepeatMode may fall back to
            // the service when preferences give nothing.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Connection for the download cache service. On connect it makes sure the cache map in use is
     * the one stored under audio_cache.dat, then starts a cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            // Cache map file this activity works with.
            String cacheFileName = "audio_cache.dat";
            AudioCacheService localService = audioCacheService;
            if (localService.cacheMap != null) {
                // A map already loaded under a different, non-empty name is registered and saved
                // under that name before switching; if its name is null or empty, the switch
                // passes true instead of saving.
                if (!cacheFileName.equals(localService.currentFilename))
                    if (localService.currentFilename != null && localService.currentFilename.length() > 0) {
                        AudioCacheService.registerCacheMap(localService.currentFilename, localService.cacheMap);
                        localService.save(localService.currentFilename);
                        localService.selectCacheMap(cacheFileName, false);
                    } else {
                        localService.selectCacheMap(cacheFileName, true);
                    }
            } else {
                // No map loaded yet: select audio_cache.dat directly.
                localService.selectCacheMap(cacheFileName, false);
            }
            // Unless wasNotFound reports the per-activity cache file, and unless that file is
            // already the current one, AudioCacheLoader is started to merge it with
            // MERGE_AND_DELETE set.
            if (!AudioCacheService.wasNotFound(localService, "Audio542587_cache.dat")
                    && !"Audio542587_cache.dat".equals(localService.currentFilename)) {
                Intent intent = new Intent(localService, AudioCacheLoader.class);
                intent.putExtra("com.alvario.rame.extra.FILENAME", "Audio542587_cache.dat");
                intent.putExtra("com.alvario.rame.extra.MERGE_AND_DELETE", true);
                localService.startService(intent);
            }
            // startCacheSync needs audioCacheService, so this is the earliest point it can run
            // after a fresh bind.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            serviceHolder = null;
        }
    };

    /**
     * Blink step: each run flips the current-time view between visible and invisible.
     * startTitleBlink schedules it and showTitleBlink resets it and leaves the view visible.
     */
    private DelayedBlinker titleBlinker = new DelayedBlinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (titleVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays, moving the seek bar and current-time text.
     * It reschedules itself only when isPlaying is true, so it stops on its own after a pause or
     * stop.
     */
    private Runnable progressUpdater = new Runnable() {
        private static final long UPDATE_PERIOD = 1000;

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 means the service has none; the text then reads 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, UPDATE_PERIOD);
                    }
                }
            }
        }
    };

    /**
     * Returns the fixed event name "audio_event", built from its parts.
     */
    private static String audioEventName() {
        return "Audio".toLowerCase() + "_" + "event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same array that onCreate searches to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio542587_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Overridden with an empty body, so nothing runs when the user leaves through the home key.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds share text for one item, as the listening_to string formatted with that item's text.
     * A titled item becomes "Title (artist, album, year)" using only the parts that are present,
     * followed by a space and the URI when hasUri is true. An untitled item gives just its URI,
     * and a null item or empty URI gives an empty argument. Example: title "Song", artist "A", no
     * album, year "1999", with URI u gives "Song (A, 1999) u".
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String audioInfo = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist;
                if (artist != null && artist.length() > 0)
                    hasArtist = true;
                else
                    hasArtist = false;
                boolean hasAlbum;
                if (album != null && album.length() > 0)
                    hasAlbum = true;
                else
                    hasAlbum = false;
                boolean hasYear;
                if (year != null && year.length() > 0)
                    hasYear = true;
                else
                    hasYear = false;
                // Parentheses are added only when at least one of artist, album or year is
                // non-empty, so a bare title stays unadorned.
                if (hasArtist || hasAlbum || hasYear) {
                    String metadata = title;
                    metadata += " (";
                    // Commas go only between parts that are present. Album alone gives "(album)",
                    // and album with year gives "(album, year)".
                    if (hasArtist) {
                        metadata += artist;
                        if (hasAlbum) {
                            metadata += ", " + album;
                        }
                        if (hasYear) {
                            metadata += ", " + year;
                        }
                    } else if (hasAlbum) {
                        metadata += album;
                        if (hasYear) {
                            metadata += ", " + year;
                        }
                    } else if (hasYear) {
                        metadata += year;
                    }
                    metadata += ")";
                    title = metadata;
                }
                if (audioItem.hasUri()) {
                    if (title.length() > 0) {
                        audioInfo = title + " ";
                    } else {
                        audioInfo = title;
                    }
                    audioInfo += audioItem.uri;
                } else {
                    audioInfo = title;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    audioInfo = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, audioInfo);
    }

    /**
     * Resumes a ringtone request once storage write permission is held; it is the second step
     * after canWriteSettings. With the permission already granted it applies request 1, 2 or 3
     * straight away and clears the pending pair. Otherwise it asks for the permission, either
     * after an explanation dialog or directly, and leaves the pending pair set for
     * onRequestPermissionsResult.
     */
    private void requestPermissionAndApply(int permissionRequest, int audioItemIndex) {
        // Stored first, because the dialog callbacks and onRequestPermissionsResult read the
        // fields rather than the arguments.
        pendingPermissionRequest = permissionRequest;
        pendingPermissionItemIndex = audioItemIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Both buttons share this listener. Only OK keeps the pending
                                // pair, since the permission result still needs the item index.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionItemIndex = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The ringtone type code doubles as the permission request
                                        // code; onRequestPermissionsResult maps 1, 2 and 3 back to
                                        // the matching RingtoneManager type.
                                        ActivityCompat.requestPermissions(Audio542587.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingPermissionRequest);
                                        return;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionItemIndex = -1;
                            }
                        });
            } else {
                // No explanation needed: request at once with the same code mapping.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequest);
            }
            // Returns without clearing the pending pair, which the permission result still needs.
            return;
        }
        switch (permissionRequest) {
            case 1:
                applyRingtoneAction(audioItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                applyRingtoneAction(audioItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                applyRingtoneAction(audioItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionItemIndex = -1;
    }

    /**
     * Used when the app may not change system settings. After a confirmation it opens the system
     * screen that lets the user grant that for this package, with request code 50.
     * onActivityResult then calls requestPermissionAndApply with the stored pending pair if the
     * grant was made. Cancelling or declining clears the pair.
     */
    private void requestWriteSettingsAndApply(int permissionRequest, int audioItemIndex) {
        pendingPermissionRequest = permissionRequest;
        pendingPermissionItemIndex = audioItemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionItemIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.alvario.rame"));
                                startActivityForResult(intent, 50);
                                return;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionItemIndex = -1;
                    }
                });
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON, passing maxAgeMillis with
     * it. The answer arrives on PlaylistManagerReceiver as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which makes this activity rebuild from resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent =
                new Intent("com.alvario.rame.Audio542587.PlaylistManager.action.LOAD", null,
                        this, Audio542587_PlaylistManager.class);
        intent.putExtra("com.alvario.rame.PlaylistManager.extra.FILENAME", "Audio542587_playlist.json");
        intent.putExtra("com.alvario.rame.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Final step of a live-stream info request. It clears the fetch state, then on the handler's
     * thread closes the progress dialog, fills the dialog texts and shows the track-info dialog
     * (id 2). Stream items carry no artist, album or year, so those are blanked, and the metadata
     * block is built only when real metadata arrived.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String metadataInfo = "";
                    // The check against StreamMetadata.empty() is by reference, so the empty
                    // object passed after a known failure produces only the title.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty now-playing string is put under the title after a blank
                        // line, e.g. "Station" + separator twice + "Artist - Song".
                        if (metadata.getNowPlaying().length() > 0) {
                            trackInfoTitleText = audioItem.title + lineSeparator + lineSeparator
                                    + metadata.getNowPlaying();
                        } else {
                            trackInfoTitleText = audioItem.title;
                        }
                        // Metadata block, one line each: online or offline status, current and
                        // unique listeners, peak listeners, maximum listeners, then bitrate with
                        // no trailing separator.
                        String status = getString(metadata.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        int currentListeners = metadata.currentListeners;
                        int uniqueListeners = metadata.uniqueListeners;
                        int peakListeners = metadata.peakListeners;
                        int maxListeners = metadata.maxListeners;
                        int bitrate = metadata.bitrate;
                        metadataInfo += status + lineSeparator;
                        metadataInfo += getString(R.string.metadata_current_listeners, currentListeners,
                                uniqueListeners) + lineSeparator;
                        metadataInfo += getString(R.string.metadata_peak_listeners, peakListeners)
                                + lineSeparator;
                        metadataInfo +=
                                getString(R.string.metadata_max_listeners, maxListeners) + lineSeparator;
                        metadataInfo += getString(R.string.metadata_bitrate, bitrate);
                    } else {
                        trackInfoTitleText = audioItem.title;
                    }
                    trackInfoShoutcastText = metadataInfo;
                    trackInfoArtistText = "";
                    trackInfoAlbumText = "";
                    trackInfoYearText = "";
                    trackInfoDescriptionText = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastFailed(audioItem.uri);
                }
            });
    }

    /**
     * Builds a row's long-press menu. The group id names the action and the item id carries the
     * playlist position; onContextItemSelected reads both back. The group ids are 6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share, 11 download-and-play, 12 download, 13 cancel
     * download, 19 delete download, 14 play, 16 pause, 17 stop and 18 restart. Nothing is added
     * for an invalid position.
     */
    @Override
    public void buildTrackContextMenu(ContextMenu contextMenu, int itemPosition) {
        if (playlist != null && playlist.isValidIndex(itemPosition)) {
            AudioItem item = playlist.getItem(itemPosition);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
            } else
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry appears only on devices with a phone radio, according to isPhone.
            if (ringtoneMenuEnabled && isPhone())
                contextMenu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                contextMenu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                contextMenu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                contextMenu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
            if (item != null && item.isPlayable()) {
                // Download entries appear only with a bound cache service, and only for items that
                // are neither live streams nor local assets.
                if (audioCacheService != null && !item.mode.isLive() && !item.isLocal()) {
                    CacheItem.CacheStatus status = audioCacheService.getItem(item.uri).status;
                    // QUEUED and DOWNLOADING both count as in progress, so the menu offers cancel
                    // instead of a second download.
                    boolean queued = status == CacheItem.CacheStatus.QUEUED
                            || status == CacheItem.CacheStatus.DOWNLOADING;
                    boolean cached = audioCacheService.isItemCached(item.uri);
                    // Download and download-and-play are offered only when the item is neither
                    // cached nor in progress. Cancel and delete each follow their own state, so a
                    // cached item gets only delete.
                    if (!cached && !queued) {
                        contextMenu.add(11, itemPosition, 0, R.string.audio_context_menu_download_and_play);
                        contextMenu.add(12, itemPosition, 0, R.string.audio_context_menu_download);
                    }
                    if (queued)
                        contextMenu.add(13, itemPosition, 0, R.string.audio_context_menu_cancel_download);
                    if (cached)
                        contextMenu.add(19, itemPosition, 0, R.string.audio_context_menu_delete_download);
                }
                contextMenu.add(14, itemPosition, 0, R.string.audio_context_menu_play);
            }
            // Pause, stop and restart appear only when this playlist is the one loaded in the
            // service and the row can be selected; pause appears only while playing.
            if (audioService != null && playlist.isSameAs(audioService.getPlaylist())
                    && playlist.canSelect(itemPosition)) {
                if (audioService.isPlaying())
                    contextMenu.add(16, itemPosition, 0, R.string.audio_context_menu_pause);
                contextMenu.add(17, itemPosition, 0, R.string.audio_context_menu_stop);
                contextMenu.add(18, itemPosition, 0, R.string.audio_context_menu_restart);
            }
        }
    }

    /**
     * Returns false for a null URI, otherwise true unless the URI equals the last one whose
     * metadata fetch failed. onPrepareDialog uses it to skip a fetch that is known to fail.
     */
    private boolean isDifferentFromLastFailed(String uri) {
        if (uri == null)
            return false;
        return !uri.equals(lastFailedUri);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. Back or
     * outside-touch cancellation goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener okListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of the play and pause buttons. Pause shows only when playback is reported
     * and the service's playlist is this one; in every other case play shows. Both buttons are
     * looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isThisPlaylist;
        if (isPlaying && isCurrentPlaylistPlaying())
            isThisPlaylist = true;
        else isThisPlaylist = false;

        if (playButton == null) playButton = findViewById(R.id.play);

        if (playButton != null) {
            if (isThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = findViewById(R.id.pause);

        if (pauseButton != null) {
            if (isThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies a shuffle mode to both this playlist and the service's copy, then updates the
     * indicator, persists the mode under PLAYLIST_MODE and toasts the message if it is non-empty.
     * When shuffling, the service takes this playlist's shuffled order if the item counts match or
     * it has no items, so both lists agree on the next track. Example: 10 shuffled items here and
     * 10 service items means the order is copied; 12 service items means the service reshuffles on
     * its own.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.reshuffle();
            }
        }
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = shuffleMode;
                if (servicePlaylist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    boolean copiedSequence = false;
                    if (playlist != null && playlist.shuffledItems != null) {
                        if (servicePlaylist.items != null && servicePlaylist.items.size() != 0) {
                            if (playlist.shuffledItems.size() == servicePlaylist.items.size()) {
                                copiedSequence = true;
                                // A copy, so later reshuffles of one list do not change the other.
                                servicePlaylist.shuffledItems = new ArrayList<>(playlist.shuffledItems);
                            }
                        } else {
                            copiedSequence = true;
                            servicePlaylist.shuffledItems = new ArrayList<>(playlist.shuffledItems);
                        }
                    }
                    if (!copiedSequence) {
                        servicePlaylist.reshuffle();
                    }
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is on disk before any later
                // getShuffleMode reads it.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pushes the repeat mode to the service and the playlist, updates the indicator and persists
     * it under REPEAT_MODE. Menu callers pass a null message, so only the toolbar button shows a
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat indicator: ONE_TRACK swaps to the repeat-one icon and ALL_TRACKS uses the plain icon,
     * both tinted with activeColor. OFF and any other mode use the plain icon in inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    public void onTrackSelected(int index) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (index < 0)
            return;
        playTrackAt(index);
        Audio542587.audioEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Shuffle indicator. SHUFFLE only retints the current drawable with activeColor; SEQUENTIAL
     * and any other mode reset the icon and use inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reuses one Toast, so a quick series of mode changes replaces the text on screen instead of
     * queueing several toasts. Null or empty messages are dropped.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Recolours the playback controls. An argument of -1 means no swatch: activeColor then comes
     * from the toolbar theme's primary colour, or stays as it was when the theme attribute does
     * not resolve. inactiveColor is derived from the toolbar theme and activeColor. Shuffle and
     * repeat start in inactiveColor here, and the update*Indicator methods later retint them
     * according to their mode.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int toolbar_theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbar_theme != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeObject(this, toolbar_theme));
            }
        } else {
            activeColor = themeColor;
        }
        // The default when no toolbar theme resolves is that inactive equals active.
        inactiveColor = activeColor;
        int toolbar_theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbar_theme != 0) {
            inactiveColor =
                    ThemeUtils.getInactiveColor(ThemeUtils.getThemeObject(this, toolbar_theme), activeColor);
        }
        ImageView ivPlay = findViewById(R.id.play);
        if (ivPlay != null) {
            ivPlay.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView ivPause = findViewById(R.id.pause);
        if (ivPause != null) {
            ivPause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tvTitle = findViewById(R.id.track_title);
        if (tvTitle != null) {
            tvTitle.setTextColor(activeColor);
        }
        TextView tvStart = findViewById(R.id.time_current);
        if (tvStart != null) {
            tvStart.setTextColor(activeColor);
        }
        ImageView ivPrev = findViewById(R.id.prev);
        if (ivPrev != null) {
            ivPrev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView ivNext = findViewById(R.id.next);
        if (ivNext != null) {
            ivNext.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView ivShuffle = findViewById(R.id.indicator_shuffle);
        if (ivShuffle != null) {
            ivShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView ivRepeat = findViewById(R.id.indicator_repeat);
        if (ivRepeat != null) {
            ivRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tvEnd = findViewById(R.id.time_total);
        if (tvEnd != null) {
            tvEnd.setTextColor(activeColor);
        }
    }

    /**
     * Sets the item at contextPosition as a ringtone, notification or alarm sound through
     * SetRingtoneService. The checks run in order: storage mounted, a playlist present, a valid
     * index, not a live stream, and for the ringtone type a phone radio. The first failing check
     * shows a toast and stops. The item, the playlist's folder path and the type go to the service
     * as extras.
     */
    private void applyRingtoneAction(int contextPosition, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem selectedItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(contextPosition)) {
                    selectedItem = playlist.getItem(contextPosition);
                }
                if (selectedItem != null) {
                    if (selectedItem.mode.isLive()) {
                        // getRingtoneTypeName throws for any type other than the three
                        // RingtoneManager constants, so callers must pass one of them.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.alvario.rame.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("com.alvario.rame.SetRingtoneService.AUDIO_FOLDER", playlist.folderPath);
                    intent.putExtra("com.alvario.rame.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Caches the view on first use. The blinker and showTitleBlink act on the same cached view, so
     * it has to be looked up before blinking can affect it.
     */
    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Starts playback of one position. It records the index in this playlist, hands the playlist
     * to the service and starts the service with the play action and TRACK_INDEX. Nothing is sent
     * when the adapter is missing, the position has no item or the service is not connected.
     * recyclerView must already be set, which onCreate does.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = trackListAdapter != null ? trackListAdapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // startIndex reset and auto-start disabled, so playback follows only the explicit
            // TRACK_INDEX in the intent.
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent playIntent =
                    new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
            playIntent.putExtra("com.alvario.rame.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Dropping the cached title view makes refreshPlaybackUi overwrite the title, so the
            // new track's name replaces the old one.
            titleView = null;
            // Without a live binding, the same intent is used to bind; onServiceConnected then
            // refreshes the controls. Otherwise they refresh here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void setTotalTimeText(String endTime) {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(endTime);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameResourceId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(nameResourceId);
    }

    /**
     * statusText is recorded even when the view is missing, so saved state and the no-track checks
     * still see the latest text.
     */
    private void setTrackTitleText(String title) {
        statusText = title;
        if (titleView == null)
            titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from the four resource arrays through the manager's EXPAND action and
     * saves the result to the playlist JSON. A fresh, empty playlist with the saved shuffle and
     * repeat settings is handed over through setCurrentPlaylist before the service starts. The
     * PLAYLIST_EXPANDED handler then reads it back with getCurrentPlaylist. The refresh spinner
     * shows until that broadcast or an expansion error hides it.
     */
    private void loadPlaylistFromResources() {
        Intent intent =
                new Intent("com.alvario.rame.Audio542587.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(),
                        Audio542587_PlaylistManager.class);
        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.id = "Audio542587/playlist_0";
        playlistBuilder.creationMode = Playlist.CreationMode.AUTOMATIC;
        playlistBuilder.shuffleSetting = getShuffleMode();
        playlistBuilder.repeatSetting = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio542587_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.alvario.rame.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio542587_track_files);
        intent.putExtra("com.alvario.rame.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio542587_track_titles);
        intent.putExtra("com.alvario.rame.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio542587_track_descriptions);
        intent.putExtra("com.alvario.rame.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio542587_track_types);
        intent.putExtra("com.alvario.rame.PlaylistManager.extra.FILENAME", "Audio542587_playlist.json");
        intent.putExtra("com.alvario.rame.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Points the list at the current playlist, creating the adapter on first use, then restores
     * the saved scroll position and starts a cache sync. With both playlist and service present,
     * it also consumes a queued auto-play. The track is played only if the service is preparing,
     * or is paused on a different playlist. autoPlayTrack is cleared either way. When the service
     * is not connected yet, the request stays queued for onServiceConnected.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            TrackListAdapter trackListAdapter = new TrackListAdapter(this, this, this, playlist);
            recyclerView.setAdapter(trackListAdapter);
        } else {
            TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
            if (trackListAdapter != null) {
                trackListAdapter.setPlaylist(playlist);
            }
        }
        restoreListScrollPosition();
        startCacheSync();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean equalsPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !equalsPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean equalsPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !equalsPlaylist)) {
                    playTrackAt(0);
                }
            } else {
                // Nothing queued: return without touching autoPlayPending.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * A fixed preferences file holding the shuffle and repeat modes. It is separate from the
     * per-activity getPreferences file used for the list scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.alvario.rame.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins. The playlist, then the service, then OFF are used only when
     * loadRepeatMode returns null, which happens only if getPrefs gives no preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = loadRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same order as getRepeatMode: the stored preference first, then the playlist, the service and
     * finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = loadShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Defaults to OFF when nothing is stored. valueOf throws IllegalArgumentException for a stored
     * string that names no constant; setRepeatMode writes name(), so its values round-trip.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.RepeatMode result = null;
        if (preferences != null) {
            result =
                    Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        return result;
    }

    /**
     * Defaults to SEQUENTIAL when nothing is stored, with the same valueOf rule as loadRepeatMode.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.ShuffleMode result = null;
        if (preferences != null) {
            result =
                    Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return result;
    }

    /**
     * Reads the listIndex saved by saveListScrollPosition, default 0, and scrolls there. It does
     * nothing before onCreate sets the layout manager.
     */
    private void restoreListScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, which
     * findFirstCompletelyVisibleItemPosition reports as NO_POSITION. It also saves the playlist's
     * playback state name and current index. Runs from onPause and before a refresh.
     */
    private void saveListScrollPosition() {
        if (layoutManager != null) {
            int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemPosition == RecyclerView.NO_POSITION) {
                firstVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItemPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service's playlist isSameAs this one, whatever the playback state. A
     * paused or stopped service on this playlist also counts.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            result = playlist.isSameAs(servicePlaylist);
        }
        return result;
    }

    /**
     * Before API 23 there is no separate write-settings grant, so it reports true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Only PHONE_TYPE_NONE counts as no phone; a missing TelephonyManager is treated as a phone.
     */
    private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean phone = true;
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            phone = false;
        }
        return phone;
    }

    /**
     * Only a read-write mount counts; MEDIA_MOUNTED_READ_ONLY returns false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Called from CacheSyncTask's background thread. It is false when the cache service is gone or
     * the name is empty, otherwise it checks the file in the cache directory.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Posts the blink task once after the blinker's delay. The running flag stops a second call
     * from posting it again.
     */
    private void startTitleBlink() {
        if (titleBlinker != null) {
            DelayedBlinker blinker = titleBlinker;
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.task, blinker.delayMillis);
                blinker.running = true;
            }
        }
    }

    /**
     * Set when a spinner was requested before the refresh menu item existed. onCreateOptionsMenu
     * applies it later, and it is saved across recreation.
     */
    private boolean refreshPending;

    /**
     * A sync starts only when none is running and both the cache service and a playlist exist.
     * Otherwise callers such as refreshAdapter and the cache connection simply skip it.
     */
    private void startCacheSync() {
        if (cacheTask == null && audioCacheService != null && playlist != null) {
            cacheTask = new CacheSyncTask();
            cacheTask.owner = this;
            cacheTask.execute();
        }
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise it remembers the
     * request in refreshPending.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Clears refreshPending even when no item exists, so an old request does not resurface when
     * the menu is next built.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * Redraws the playback controls from the service. The seek bar is looked up again on every
     * call because onStop drops it. When there is no service, or the service holds another
     * playlist, everything resets to an idle "no track" state with blinking stopped. Otherwise the
     * bar range, position, times and title come from the service and user drags are forwarded as
     * seeks. The once-a-second updater starts when playing.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                showTitleBlink();
                // The list is repainted in the idle case so any playing-track marker clears.
                RecyclerView.Adapter trackListAdapter = recyclerView.getAdapter();
                if (trackListAdapter != null) {
                    trackListAdapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                boolean updateSeek = false;
                // Without a current track the bar is enabled but left at zero, and the times are
                // not touched.
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title is written only when the view is not cached, no text was
                    // set, or the text is still "no track". A now-playing text already received by
                    // broadcast is kept.
                    if (titleView == null || statusText == null || statusText.equals(
                            getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getTrackTitle());
                    }
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // Reused for the duration; -1 shows as 0:00.
                    seekPosition = audioService.getDuration();
                    String durationText = seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00";
                    setTotalTimeText(durationText);
                    if (audioService.isPlaying()) {
                        updateSeek = true;
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user act. Progress set in code is ignored, and the
                        // seek is sent only while this playlist is the one playing.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                if (updateSeek) {
                    // The first poll runs one second later, then progressUpdater keeps itself
                    // going.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    }

    /**
     * Publishes the current playlist through the manager's static setCurrentPlaylist, then asks
     * the manager to write it to the playlist JSON. The reply comes back as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent("com.alvario.rame.Audio542587.PlaylistManager.action.SAVE", null,
                        this, Audio542587_PlaylistManager.class);
        intent.putExtra("com.alvario.rame.PlaylistManager.extra.FILENAME", "Audio542587_playlist.json");
        Audio542587_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops blinking through the blinker's reset and leaves the current-time view visible, so it
     * does not stay hidden mid-blink.
     */
    private void showTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.reset();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Hands a reloaded playlist to the service, carrying over the position of the track it is on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service or no new playlist nothing happens. With a service that holds no
        // playlist, the new one is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist audioQueue = audioService.getPlaylist();
            if (audioQueue != null) {
                Playlist.ensureInitialized();
                Playlist currentPlaylist = playlist;
                boolean samePlaylist = false;
                // This playlist counts as the service's when it is the same object, or when all
                // ten compared fields are deeply equal. A null playlist fails the instanceof test.
                if (currentPlaylist == audioQueue) {
                    samePlaylist = true;
                } else if (currentPlaylist instanceof Playlist) {
                    if (Objects.deepEquals(audioQueue.creationMode, currentPlaylist.creationMode)
                            && Objects.deepEquals(audioQueue.id, currentPlaylist.id)
                            && Objects.deepEquals(audioQueue.repeatSetting, currentPlaylist.repeatSetting)
                            && Objects.deepEquals(audioQueue.folderPath, currentPlaylist.folderPath)
                            && Objects.deepEquals(audioQueue.shuffleMode, currentPlaylist.shuffleMode)
                            && Objects.deepEquals(audioQueue.titles, currentPlaylist.titles)
                            && Objects.deepEquals(audioQueue.repeatMode, currentPlaylist.repeatMode)
                            && Objects.deepEquals(audioQueue.trackTypes, currentPlaylist.trackTypes)
                            && Objects.deepEquals(audioQueue.items, currentPlaylist.items)
                            && Objects.deepEquals(audioQueue.shuffledItems, currentPlaylist.shuffledItems)) {
                        samePlaylist = true;
                    }
                }
                // When the service plays something else, the hand-over only happens if the new
                // list isSameAs the service's; otherwise the service keeps its own.
                if (!samePlaylist) {
                    if (!audioQueue.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still names the track the service is on.
                    // Otherwise the new list is searched, first by item equality and then by URI
                    // ignoring case. Example: the service plays "b.mp3" but its index points at
                    // "a.mp3", and the new list holds "B.mp3" at 4, so the index becomes 4.
                    int playlistIndex = audioQueue.getCurrentIndex();
                    if (playlistIndex == -1
                            || !AudioItem.isSameTrack(audioQueue.getItem(playlistIndex), audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();
                        playlistIndex = -1;
                        if (trackItem != null) {
                            if (newPlaylist.items != null) {
                                int listSize = newPlaylist.items.size();
                                for (int itemIndex = 0; itemIndex < listSize; itemIndex++) {
                                    if (trackItem.equals(newPlaylist.items.get(itemIndex))) {
                                        playlistIndex = itemIndex;
                                        break;
                                    }
                                }
                            }
                            if (playlistIndex == -1) {
                                String trackLocation = trackItem.uri;
                                if (newPlaylist.items != null && trackLocation != null) {
                                    int listSize = newPlaylist.items.size();
                                    for (int trackIndex = 0; trackIndex < listSize; trackIndex++) {
                                        if (trackLocation.equalsIgnoreCase(newPlaylist.items.get(trackIndex).uri)) {
                                            playlistIndex = trackIndex;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // A failed search leaves -1, which isValidIndex rejects, so the new playlist
                    // keeps its own index.
                    if (newPlaylist.isValidIndex(playlistIndex)) {
                        newPlaylist.setCurrentIndex(playlistIndex);
                    }
                }
                // Copies the live playback state so the new list reports the same playing or
                // paused state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Turns the service's local broadcasts into UI updates. All of them are ignored unless this
     * activity's playlist is the one loaded in the service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
            String action = i.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.alvario.rame.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = i.getStringExtra("com.alvario.rame.extra.STATE");
                i.getIntExtra("com.alvario.rame.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing: show the new title and the pause button, and zero the position
                    // while loading.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        showTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // Playing: a full refresh sets the duration and starts the once-a-second
                        // updater.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        showTitleBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused: switch to the play button and blink the time.
                        startTitleBlink();
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showTitleBlink();
                        // After a stop the title is blanked, unless it already reads "no track".
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    default:
                        break;
                }

                // Repainted after every state change so rows can reflect the new state.
                RecyclerView.Adapter trackListAdapter = recyclerView.getAdapter();
                if (trackListAdapter != null) {
                    trackListAdapter.notifyDataSetChanged();
                }
            } else if ("com.alvario.rame.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int seekPosition = i.getIntExtra("com.alvario.rame.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.alvario.rame.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows "no track". A non-empty text that arrives while stopped,
                // with a title already shown, is blanked to match the Stopped handling.
                String nowPlayingText = i.getStringExtra("com.alvario.rame.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(
                            getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitleText(nowPlayingText);
            } else if ("com.alvario.rame.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.alvario.rame.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a null message leaves the title unchanged.
                String error = i.getStringExtra("com.alvario.rame.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitleText(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED install the playlist the manager
     * holds, apply the stored repeat and shuffle modes, sync it into the service and refresh the
     * list. LOADED also saves it and redraws the controls, and EXPANDED ends the spinner.
     * NOT_LOADED starts an expansion from resources, and an ERROR that reports ERROR_EXPANDING
     * ends the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean serviceHasList;

            if ("com.alvario.rame.Audio542587.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it asks whether the service is empty or
                // holds the previous playlist.
                serviceHasList = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Modes are read before the swap, so the preferences, or failing them the old
                // playlist, decide the modes of the new one.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist freshPlaylist = Audio542587_PlaylistManager.getCurrentPlaylist();

                if (freshPlaylist != null) {
                    playlist = freshPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // When the service held nothing or the previous list, it is switched to the
                    // new list even if syncServicePlaylist returned without handing it over.
                    if (serviceHasList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.alvario.rame.Audio542587.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                loadPlaylistFromResources();
            } else if ("com.alvario.rame.Audio542587.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                serviceHasList = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist freshPlaylist = Audio542587_PlaylistManager.getCurrentPlaylist();

                if (freshPlaylist != null) {
                    playlist = freshPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceHasList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshItem();
            } else if ("com.alvario.rame.Audio542587.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.alvario.rame.Audio542587.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.alvario.rame.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for an unknown status name.
                    PlaylistStatus expandStatus = PlaylistStatus.valueOf(statusString);
                    switch (expandStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.alvario.rame.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.alvario.rame.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's records with the files on storage and
     * with what the audio service is doing. It returns whether any record changed, so the list is
     * repainted only when needed. startCacheSync must set owner before execute, and the owner's
     * fields are read from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
        Audio542587 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist ownerPlaylist = owner.playlist;
            boolean changed = false;
            if (ownerPlaylist != null && owner.audioCacheService != null) {
                String mediaState = Environment.getExternalStorageState();
                // A read-only mount still counts as present, because this pass only checks whether
                // files exist.
                boolean hasStorage = Environment.MEDIA_MOUNTED.equals(mediaState) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(mediaState);
                // Decides whether QUEUED items may start downloading during this pass.
                boolean allowDownloads = NetworkChecker.isDownloadAllowed();
                if (owner.audioService != null) {
                    // "Playing" here means the service holds this playlist, not that audio is
                    // running.
                    boolean isPlaying = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isPlaying) {
                        currentItem = owner.audioService.getCurrentItem();
                    } else {
                        // Used instead of the service's item when the service has another
                        // playlist; isCurrent is only acted on together with isPlaying.
                        currentItem = AudioItem.empty();
                    }
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = false;
                            if (currentItem != null && item.uri != null && currentItem.uri != null) {
                                // URIs are compared after normalizeUri and without regard to case.
                                isCurrent = AudioItem.normalizeUri(item.uri)
                                        .equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                            }

                            if (owner.audioCacheService.isItemTracked(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                // A flagged item whose file is gone, or whose storage is absent,
                                // has its flag cleared. Example: a flagged item whose file was
                                // deleted gets setItemFlag(uri, false) and changed becomes true.
                                if (cacheItem.pinned) {
                                    if (!(hasStorage && owner.isCachedFilePresent(cacheItem.fileName))) {
                                        owner.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (hasStorage && owner.isCachedFilePresent(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                // Queued downloads start only when allowed, and only for playable,
                                // non-live items.
                                if (allowDownloads && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isPlayable() && !item.mode.isLive()) {
                                        owner.audioCacheService.downloadItem(item.uri);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING
                                        || cacheStatus == CacheItem.CacheStatus.STREAMING)
                                        && (!isPlaying || !isCurrent)) {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's status follows the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused.
                            if (isPlaying && isCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheStatus.PLAYING);
                                    }
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file checks run. No downloads start and
                    // no playback statuses change.
                    int listSize = owner.playlist.size();
                    for (int index = 0; index < listSize && !isCancelled(); index++) {
                        AudioItem queueItem = owner.playlist.getItem(index);
                        if (queueItem != null) {
                            String itemKey = queueItem.uri;
                            if (owner.audioCacheService.isItemTracked(itemKey)) {
                                CacheItem cacheItem =
                                        owner.audioCacheService.getItem(itemKey);
                                if (cacheItem.pinned) {
                                    if (hasStorage && owner.isCachedFilePresent(cacheItem.fileName)) {
                                        // A flagged item with its file present needs no change and
                                        // skips the changed flag.
                                        continue;
                                    }
                                    owner.audioCacheService.setItemFlag(itemKey, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        // Only DOWNLOADED records are checked when the item is not
                                        // flagged.
                                        continue;
                                    }
                                    if (hasStorage && owner.isCachedFilePresent(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(itemKey, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(itemKey, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            owner.cacheTask = null; // done: the next refresh syncs again
            // doInBackground returns a boxed Boolean.
            boolean changed = ((Boolean) result).booleanValue();
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Control-button clicks. Transport buttons act through service intents; prev and next fall
     * back to moving this playlist's own index when another playlist is in the service. Shuffle
     * toggles and repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF. Play, pause and
     * stop do nothing before the service connects.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // The service is given this playlist before play, so the button always
                        // plays this activity's list from its current index, or 0 with no
                        // playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent playIntent =
                                new Intent(audioService.getPlayAction(), null,
                                        this,
                                        audioService.getClass());
                        playIntent.putExtra("com.alvario.rame.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.alvario.rame.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                        Audio542587.audioEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case R.id.prev:
                    // When another playlist is loaded, only the selection moves and the list
                    // repaints; the service gets no command.
                    if (isCurrentPlaylistPlaying()) {
                        Intent prevIntent =
                                new Intent(audioService.getPrevAction(), null,
                                        this, audioService.getClass());
                        startService(prevIntent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        } else
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isCurrentPlaylistPlaying()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null,
                                this, audioService.getClass());
                        startService(nextIntent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.Advance.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        } else
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(
                                R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sets up the screen and decides where the playlist comes from. The controls stub is inflated
     * and the buttons wired, this class's index in activity_000_classes is found, and dialog and
     * title state is restored. The AutoPlayTrack extra is read. If the manager is idle and the
     * playlist is expandable, a load is requested; if it is not expandable, the playlist is built
     * from resources and shown at once. If the manager is busy, its pending broadcast delivers the
     * playlist later.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio542587_activity_title);

        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own id, so the button and layout lookups
            // below and in onToolbarSwatchReady find views by their own ids.
            musicControls.setInflatedId(View.NO_ID);
            View controls = musicControls.inflate();
            if (controls == null)
                musicControls.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton buttonPrev = findViewById(R.id.prev);
        if (buttonPrev != null)
            buttonPrev.setOnClickListener(this);
        ImageButton buttonNext = findViewById(R.id.next);
        if (buttonNext != null)
            buttonNext.setOnClickListener(this);
        ImageButton buttonShuffle = findViewById(R.id.indicator_shuffle);
        if (buttonShuffle != null)
            buttonShuffle.setOnClickListener(this);
        ImageButton buttonRepeat = findViewById(R.id.indicator_repeat);
        if (buttonRepeat != null)
            buttonRepeat.setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler);
        // setHasFixedSize(true) declares that item changes never change the RecyclerView's own
        // size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean showingInfo = false;
        // Compared against package-qualified names, e.g. entry "Audio542587" matches
        // "com.alvario.rame.Audio542587".
        if (activityIndex == -1) {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String activityClass = getClass().getName();
            String packageName = getPackageName() + ".";
            int i = 0;
            for (int len = classNames.length; i < len; i++) {
                if (activityClass.equals(packageName + classNames[i])) {
                    activityIndex = i;
                    break;
                }
            }
        }

        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");

            lastFailedUri = bundle.getString("LastBad7Html");

            // A restored item means an info fetch was in progress; this makes the reload below
            // ignore cached age.
            pendingItem = bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingInfo = true;
            }
            trackInfoTitleText = bundle.getString("TrackInfoTitle");
            trackInfoAlbumText = bundle.getString("TrackInfoAlbum");
            trackInfoArtistText = bundle.getString("TrackInfoArtist");
            trackInfoYearText = bundle.getString("TrackInfoYear");
            trackInfoShoutcastText = bundle.getString("TrackInfoShoutcast");
            trackInfoDescriptionText = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            refreshPending = bundle.getBoolean("StartProgressWhenActionReady");
            needRefresh = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is idle, a fresh load or build starts; when it is busy, its outstanding
        // broadcast will deliver the playlist instead.
        if (!Audio542587_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAge;
                // Max age is 0 while a track-info dialog is being shown or fetched, otherwise one
                // day.
                if (showingTrackInfo || showingInfo) {
                    maxAge = 0L;
                } else {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(maxAge);
            } else {
                // Non-expandable playlists skip the manager and are built synchronously from the
                // four resource arrays, with the stored modes.
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                playlistBuilder.id = "Audio542587/playlist_0";
                playlistBuilder.source = Playlist.Builder.Source.RESOURCES;
                Resources resources = getResources();
                playlistBuilder.setResources(resources.getStringArray(
                        R.array.Audio542587_track_files),
                        resources.getStringArray(R.array.Audio542587_track_titles),
                        resources.getStringArray(R.array.Audio542587_track_descriptions),
                        resources.getStringArray(R.array.Audio542587_track_types));
                playlistBuilder.creationMode = Playlist.CreationMode.AUTOMATIC;
                playlistBuilder.shuffleSetting = getShuffleMode();
                playlistBuilder.repeatSetting = getRepeatMode();
                playlistBuilder.ownerClassName = getClass().getName();
                playlist = playlistBuilder.build();
                refreshAdapter();
            }
        } else {
            // During a busy manager with no saved state, expandability and the refresh item are
            // recomputed; with saved state the restored values stand.
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefresh = playlistExpandable;
            }
            if (Audio542587_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.attach(this, findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Rotation recorded for later comparison; it is only stored here.
            displayRotation = display.getRotation();
        }
        // -1 selects the toolbar theme colours until a swatch arrives.
        applyThemeColor(-1);
    }

    /**
     * Dialog 2 is the track-info view, whose content onPrepareDialog fills. Dialog 3 is the
     * indeterminate progress shown while details are fetched. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                // Kept in a field because onPrepareDialog and onSaveInstanceState look up its
                // child views.
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                // OK and cancel both clear the flag, so a recreated activity does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the wait cancels the fetch with interruption and forgets the
                        // item, so its callback no longer has a pending item.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Keeps share as an always-visible action with its icon, or removes it. The refresh item is
     * kept only for refreshable playlists, and a spinner requested before the menu existed is
     * applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.attach(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any detail fetch and drops the service reference before the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu actions. Share builds its text from the service's current track, then from this
     * playlist's current item, then from the activity title. Refresh saves the scroll position and
     * rebuilds from resources. The mode items apply a mode without a toast. Unhandled items reach
     * the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean menuItemHandled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                menuItemHandled = true;
                break;
            case R.id.share:
                String message = "";
                // A service title other than "no track" becomes the listening_to text, and the
                // current item's URI is appended after a space.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying;
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(
                            getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    } else {
                        nowPlaying = "";
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                    message = nowPlaying;
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    message =
                            buildNowPlayingText(playlist.getCurrentItem());
                }
                // An empty message after both sources falls back to the activity's title.
                if (message.length() == 0) {

                    message = getString(R.string.listening_to,
                            ActivityTitles.getTitle(this, activityIndex));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                menuItemHandled = true;
                break;
            case R.id.refresh:
                saveListScrollPosition();
                loadPlaylistFromResources();
                Audio542587.audioEventName();
                getActivityTitleForAnalytics();
                menuItemHandled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                menuItemHandled = true;

                break;

            // These two cases leave menuItemHandled false, so the base class also sees them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items act only when a playlist exists; otherwise they also fall through
                // to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    menuItemHandled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    menuItemHandled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    menuItemHandled = true;
                }
                break;
            default:
                break;
        }
        if (menuItemHandled || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scroll position is saved on every pause and restored by refreshAdapter.
        saveListScrollPosition();
        retainingConfig = false;
    }

    /**
     * Fills dialogs just before they show. For dialog 2, each section of artist, album, year,
     * stream metadata and description is shown only when its text is non-empty. For dialog 3, it
     * starts the detail fetch for pendingItem, and the result later replaces the progress dialog
     * with dialog 2. Without a pendingItem it dismisses the progress dialog and toasts an error.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // A stale dialog being restored while the flag is off is left unfilled.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                // An empty or missing title shows the track_has_no_title text.
                titleTextView.setText((trackInfoTitleText != null && trackInfoTitleText.length() > 0) ? trackInfoTitleText :
                        getString(R.string.track_has_no_title));
            }
            final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtistText != null && trackInfoArtistText.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtistText);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }
            String albumText = trackInfoAlbumText;
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
            if (albumText != null && albumText.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(albumText);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }
            String yearText = trackInfoYearText;
            final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
            if (yearText != null && yearText.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(yearText);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }

            String shoutcastText = trackInfoShoutcastText;
            final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
            if (shoutcastText != null && shoutcastText.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(shoutcastText);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }
            String descriptionText = trackInfoDescriptionText;
            final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionTextView =
                    trackInfoView.findViewById(R.id.description_text);
            if (descriptionText != null && descriptionText.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(descriptionText);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    final ScrollView scrollViewInfo =
                            trackInfoView.findViewById(R.id.scrollview);
                    if (scrollViewInfo != null) {
                        // Posted so the scroll runs after the new text has been laid out; before
                        // layout the scroll range may still be too short.
                        scrollViewInfo.post(
                                new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollViewInfo.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams fetch stream metadata, unless the last fetch for this URI already
                // failed. In that case the dialog shows straight away with empty metadata.
                if (item.mode.isLive()) {
                    boolean shouldShowInfo = isDifferentFromLastFailed(item.uri);
                    if (shouldShowInfo) {
                        pendingItem = item;
                        StreamMetadataTask task = new StreamMetadataTask(new TrackLoader.LoadCallback() {
                            @Override
                            public final void onMetadataLoaded(StreamMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public final void onLoadError(String uri, int code) {
                                // Only parse and bad-URI errors are remembered; other error codes
                                // leave lastFailedUri alone, so the next request tries again.
                                if (code == TrackLoader.ERROR_PARSE || code == TrackLoader.ERROR_BAD_URI) {
                                    lastFailedUri = uri;
                                }
                            }
                        });
                        pendingTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingItem = item;
                    // Shared by the asset and file fetches. It replaces the progress dialog with
                    // dialog 2, using the fetched artist, album and year, or empty strings when no
                    // details came back.
                    TrackDetailsCallback callback = new TrackDetailsCallback() {
                        @Override
                        public final void onDetailsLoaded(TrackDetails details) {
                            removeDialog(3);
                            pendingTask = null;
                            trackInfoTitleText = item.title;
                            if (details != null) {
                                trackInfoArtistText = details.artist;
                                trackInfoAlbumText = details.album;
                                trackInfoYearText = details.year;
                            } else {
                                trackInfoArtistText = "";
                                trackInfoAlbumText = "";
                                trackInfoYearText = "";
                            }
                            trackInfoShoutcastText = "";
                            trackInfoDescriptionText = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            pendingItem = null;
                            showDialog(2);
                        }
                    };
                    // Local items are opened from the APK assets, under the playlist folder when
                    // one is set; other items are read by URI.
                    if (item.isLocal()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        pendingTask = task;
                        try {
                            String assetPath;
                            String fileName = item.uri;
                            String path = playlist.folderPath;
                            // Example: folder "audio" and URI "a.mp3" give asset path
                            // "audio/a.mp3".
                            if (path != null && !"".equals(path)) {
                                assetPath = path + "/" + fileName;
                            } else {
                                assetPath = fileName;
                            }
                            AssetFileDescriptor assetFd = getAssets().openFd(assetPath);
                            task.execute(assetFd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                // If the asset cannot be opened, the info dialog still appears
                                // with just the title and description. Posting defers the dialog
                                // switch until onPrepareDialog has returned.
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        pendingTask = null;
                                        pendingItem = null;
                                        trackInfoTitleText = item.title;
                                        trackInfoArtistText = "";
                                        trackInfoAlbumText = "";
                                        trackInfoYearText = "";
                                        trackInfoShoutcastText = "";
                                        trackInfoDescriptionText = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask task = new FileMetadataTask(callback);
                        pendingTask = task;
                        task.execute(item.uri);
                    }
                }
                return;
            }
            // Reached only without a pending item.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        Toast.makeText(Audio542587.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the current modes. Any repeat mode other than
     * ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int subMenuItemId =
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(subMenuItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resourceId;
                switch (repeatMode) {
                    case ONE_TRACK:
                        resourceId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resourceId = R.id.repeat_mode_all;
                        break;

                    default:
                        resourceId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subItem = subMenu.findItem(resourceId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 mirror requestPermissionAndApply and resume the action for the stored
     * position only if the first result is a grant. A denial does nothing further. The pending
     * pair is cleared in every case, other codes included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyRingtoneAction(pendingPermissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyRingtoneAction(pendingPermissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyRingtoneAction(pendingPermissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionItemIndex = -1;
    }

    /**
     * On return to the activity, an expandable playlist is reloaded according to the manager's
     * last status. EXPANDED re-expands from resources, SAVED loads with a one-day age limit, and
     * any other status leaves it alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio542587_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadPlaylistFromResources();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is in progress; onPause clears it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores, under the same keys. The dialog scroll offset is read from the
     * live view only while the info dialog is shown; otherwise the last known value is not
     * written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastFailedUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitleText);
        outState.putString("TrackInfoAlbum", trackInfoAlbumText);
        outState.putString("TrackInfoArtist", trackInfoArtistText);
        outState.putString("TrackInfoYear", trackInfoYearText);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcastText);
        outState.putString("TrackInfoDescription", trackInfoDescriptionText);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three local receivers, each only if not already done,
     * matching what onStop releases. The final refreshPlaybackUi shows the idle state until the
     * audio connection arrives and redraws.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getStreamMode(this);
        // The audio service is bound with its START action and player type 0; BIND_AUTO_CREATE
        // creates it if it is not running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.alvario.rame.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.alvario.rame.extra.PLAYER_TYPE", 0);
            bindService(intent,
                    audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.alvario.rame.broadcast.STATE_CHANGED");
            filter.addAction("com.alvario.rame.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.alvario.rame.broadcast.POSITION_CHANGED");
            filter.addAction("com.alvario.rame.broadcast.TRACK_CHANGED");
            filter.addAction("com.alvario.rame.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.alvario.rame.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.alvario.rame.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.alvario.rame.Audio542587.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.alvario.rame.Audio542587.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.alvario.rame.Audio542587.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.alvario.rame.Audio542587.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.alvario.rame.Audio542587.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Releases what onStart set up. An expandable playlist is saved unless the manager is already
     * saving or expanding. The cache task is cancelled, the services unbound and the receivers
     * unregistered. Cached views are dropped so they are looked up again after restart, and the
     * spinner and its pending request are cleared.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio542587_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * A background swatch of -1 leaves the controls background unchanged; the primary swatch goes
     * to applyThemeColor, where -1 means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgSwatch, int primarySwatch) {
        if (bgSwatch != -1) {
            toolbarColor = bgSwatch;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(primarySwatch);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sharedHelper.isReachable(this, "material");
    }

    /**
     * Request 50 returns from the system write-settings screen. If the grant was made and a
     * ringtone request is pending, it continues to the storage permission step; otherwise the
     * pending pair is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingPermissionItemIndex != -1) {
                        requestPermissionAndApply(pendingPermissionRequest, pendingPermissionItemIndex);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionItemIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches context-menu choices. The item id is the playlist position and the group id is
     * the action, as set by buildTrackContextMenu. An id of -1 and unknown groups go to the base
     * class. The ringtone groups check write-settings access first, then storage permission.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean isHandled = false;
        int index = item.getItemId();
        if (index != -1) {
            isHandled = true;
            Intent intent = null;
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // With write-settings access, go straight to the storage permission step;
                        // without it, ask for access first.
                        if (canWriteSettings()) {
                            requestPermissionAndApply(1, index);
                        } else {
                            requestWriteSettingsAndApply(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestPermissionAndApply(2, index);
                        } else {
                            requestWriteSettingsAndApply(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestPermissionAndApply(3, index);
                        } else {
                            requestWriteSettingsAndApply(3, index);
                        }
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String message = buildNowPlayingText(audioItem);
                                // An empty text falls back to the activity title, the same as the
                                // options-menu share.
                                if (message.length() == 0) {
                                    message =
                                            getString(R.string.listening_to,
                                                    ActivityTitles.getTitle(this, activityIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(index);
                        if (infoItem != null) {
                            // The item is stored before showDialog(3) because onPrepareDialog
                            // reads it to start the fetch.
                            pendingItem = infoItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist == null) {
                        break;
                    }
                    AudioItem autoPlayItem = playlist.getItem(index);
                    // Download-and-play needs a playable, non-live item.
                    if (autoPlayItem == null || !autoPlayItem.isPlayable() || autoPlayItem.mode.isLive()) {
                        break;
                    }
                    // Each PendingIntent gets a fresh request code from RequestIds, so separate
                    // requests do not resolve to the same PendingIntent and overwrite each other's
                    // extras.
                    int playRequestCode = RequestIds.next();
                    Playlist itemPlaylist = playlist;

                    String itemTitle = autoPlayItem.title;
                    // The play command that runs after the download. It carries the track index,
                    // the playlist id, the manager's action prefix, the title if any, and a
                    // PendingIntent that reloads the playlist JSON.
                    Intent playIntent =
                            new Intent("com.alvario.rame.audio.action.PLAY", null,
                                    this, AudioService.class);
                    playIntent.putExtra("com.alvario.rame.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.alvario.rame.extra.PLAYER_TYPE", 0);
                    if (itemPlaylist != null) {
                        playIntent.putExtra("com.alvario.rame.extra.PLAYLIST_ID", itemPlaylist.id);
                    }
                    playIntent.putExtra("com.alvario.rame.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio542587_PlaylistManager.getActionPrefix());
                    if (itemTitle != null && !itemTitle.isEmpty()) {
                        playIntent.putExtra("com.alvario.rame.extra.TITLE", itemTitle);
                    }
                    Intent loadIntent =
                            Audio542587_PlaylistManager.createLoadIntent(this,
                                    "Audio542587_playlist.json");
                    playIntent.putExtra("com.alvario.rame.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestIds.next(), loadIntent, 0));
                    PendingIntent autoPlayIntent =
                            PendingIntent.getService(this, playRequestCode, playIntent, 0);
                    if (autoPlayIntent != null) {
                        // With the cache service bound the download is requested directly;
                        // otherwise a DOWNLOAD intent carries the same URI and auto-play
                        // PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.download(autoPlayItem.uri, false,
                                    true, autoPlayIntent);
                        } else {
                            Intent i = new Intent("com.alvario.rame.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            i.putExtra("com.alvario.rame.extra.FROM_URI", autoPlayItem.uri);
                            i.putExtra("com.alvario.rame.extra.AUTOPLAY", true);
                            i.putExtra("com.alvario.rame.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(i);
                        }
                        audioEventName();
                        getActivityTitleForAnalytics();
                        break;
                    } else {
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }

                    break;

                case 12:
                    if (playlist == null) {
                        break;
                    }
                    AudioItem queuedItem = playlist.getItem(index);
                    if (queuedItem == null || !queuedItem.isPlayable() || queuedItem.mode.isLive()) {
                        break;
                    }
                    // Plain download, without auto-play.
                    if (audioCacheService != null) {
                        audioCacheService.downloadItem(queuedItem.uri);
                        break;
                    }
                    intent =
                            new Intent("com.alvario.rame.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.alvario.rame.extra.FROM_URI", queuedItem.uri);
                    intent.putExtra("com.alvario.rame.extra.AUTOPLAY", false);
                    startService(intent);
                    break;

                case 13:
                    if (playlist == null || audioCacheService == null) {
                        break;
                    }
                    AudioItem cancelledItem = playlist.getItem(index);
                    if (cancelledItem == null) {
                        break;
                    }
                    AudioCacheService service = audioCacheService;
                    String uri = cancelledItem.uri;
                    if (service.cacheMap == null || uri == null) {
                        break;
                    }
                    // A cancel goes to FileDownloader only for QUEUED or DOWNLOADING items. It
                    // carries the URI, the current time and the current cache map file name.
                    if (uri.length() > 0) {
                        CacheItem.CacheStatus status = service.cacheMap.getStatus(uri);
                        if (status != CacheItem.CacheStatus.QUEUED) {
                            if (status != CacheItem.CacheStatus.DOWNLOADING) {
                                break;
                            }
                        }
                        Intent intentCancel =
                                new Intent("com.alvario.rame.FileDownloader.action.CANCEL", null,
                                        service.getApplicationContext(),
                                        FileDownloader.class);
                        intentCancel.putExtra("com.alvario.rame.extra.FROM_URI", uri);
                        intentCancel.putExtra("com.alvario.rame.extra.TIMESTAMP",
                                System.currentTimeMillis());
                        intentCancel.putExtra("com.alvario.rame.extra.AUDIO_CACHE_FILENAME",
                                service.currentFilename);
                        service.startService(intentCancel);
                        break;
                    }
                    break;
                case 14:
                case 15:
                    // Groups 14 and 15 both play the position.
                    playTrackAt(index);
                    audioEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop repeat the menu-building check, since the service may have
                    // changed playlist since the menu opened.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.canSelect(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.canSelect(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18:
                    // Restart seeks to 0 when this playlist is in the service and the row can be
                    // selected. In both branches a bound cache service gets the item's file size
                    // reset to 0, and the list repaints.
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean needAdapterRefresh = false;
                        boolean allowed = playlist.isSameAs(servicePlaylist) &&
                                playlist.canSelect(index);
                        if (allowed) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(
                                        playlist.getItemFile(index),
                                        0);
                            }
                            needAdapterRefresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(
                                    playlist.getItemFile(index),
                                    0);
                            needAdapterRefresh = true;
                        }
                        if (needAdapterRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case 19:
                    if (playlist == null) {
                        break;
                    }
                    AudioItem deletedItem = playlist.getItem(index);
                    if (deletedItem == null) {
                        break;
                    }
                    // Deletion goes through the bound cache service, or through a DELETE intent
                    // when it is not bound.
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(deletedItem.uri);
                    } else {
                        intent =
                                new Intent("com.alvario.rame.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.alvario.rame.extra.FROM_URI", deletedItem.uri);
                        startService(intent);
                    }
                    break;
                default:
                    isHandled = super.onContextItemSelected(item);
                    break;
            }

        } else {
            isHandled = super.onContextItemSelected(item);
        }
        return isHandled;
    }
}
