package com.alvario.rame;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>
 * A service that performs background tasks for
 * {@link Audio542587 Audio542587}
 * </p>
 * <p>
 * Handles loading, expanding and saving of playlists and broadcasts
 * the status of those tasks.
 * </p>
 */
public class Audio542587_PlaylistManager extends IntentService {

	// The action used for signaling that a playlist should be loaded.
	// The name of the playlist file is passed in {@link #EXTRA_FILENAME}.
	private static final String ACTION_LOAD = "com.alvario.rame.Audio542587.PlaylistManager.action.LOAD";

	// Name of the action used for signaling that the playlist
	// that is currently loaded should be expanded.
	private static final String ACTION_EXPAND = "com.alvario.rame.Audio542587.PlaylistManager.action.EXPAND";

	// Name of the action used for signaling that all async operations
	// should be halted.
	private static final String ACTION_CANCEL = "com.alvario.rame.Audio542587.PlaylistManager.action.CANCEL";

	// Name of the action we broadcast when a playlist has been loaded from file.
	private static final String BROADCAST_PLAYLIST_LOADED = "com.alvario.rame.Audio542587.PlaylistManager.broadcast.PLAYLIST_LOADED";

	// Name of the action we broadcast when a playlist could not be loaded.
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.alvario.rame.Audio542587.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	// The action used for broadcasting all types of errors or cancellations.
	private static final String BROADCAST_ERROR = "com.alvario.rame.Audio542587.PlaylistManager.broadcast.ERROR";

	// Used to extract the name of the playlist file to be loaded from the Intent.
	// Also used for broadcasting the name of the loaded playlist.
	private static final String EXTRA_FILENAME = "com.alvario.rame.PlaylistManager.extra.FILENAME";

	// Used to extract the maximum age (in milliseconds) that a loaded playlist may be
	// to be considered 'fresh'.
	// Zero means that the age is never checked.
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.alvario.rame.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Used to extract the resource ID of the string-array that contains the
	// source files to be extracted from the playlist.
	private static final String EXTRA_FILES_RES_ID = "com.alvario.rame.PlaylistManager.extra.FILES_RES_ID";

	// Used to extract the resource ID of the string-array that contains the
	// track titles to be displayed in the UI.
	private static final String EXTRA_TITLES_RES_ID = "com.alvario.rame.PlaylistManager.extra.TITLES_RES_ID";

	// Used to extract the resource ID of the string-array that contains the
	// track descriptions to be displayed in the UI.
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.alvario.rame.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	// Used to extract the resource ID of the string-array that contains the
	// track types for each entry in the playlist.
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.alvario.rame.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// Used to extract the boolean value of whether a playlist should be saved
	// right after expanding (defaults to false)
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.alvario.rame.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// The action used for signaling that the loaded playlist should be saved to disk.
	// The intent must contain an {@link #EXTRA_FILENAME} with the name of the file.
	private static final String ACTION_SAVE = "com.alvario.rame.Audio542587.PlaylistManager.action.SAVE";

	// The broadcast action that is transmitted when a playlist has been successfully saved.
	// Contains an {@link #EXTRA_FILENAME} intent extra with the name of the file.
	private static final String BROADCAST_PLAYLIST_SAVED = "com.alvario.rame.Audio542587.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// The broadcast action that is transmitted when a playlist has been successfully expanded.
	// Contains a {@link #BROADCAST_EXTRA_PLAYLIST_ID} intent extra with the ID of the playlist.
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.alvario.rame.Audio542587.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	// The extra under which the name of the current status is broadcast.
	private static final String BROADCAST_STATUS = "com.alvario.rame.PlaylistManager.extra.STATUS";

	// Used to read/write the current persisted status of async operations.
	private static final String PREF_STATUS = "STATUS";

	// The extra under which the ID of a playlist is broadcast.
	private static final String BROADCAST_EXTRA_PLAYLIST_ID = "com.alvario.rame.PlaylistManager.extra.PLAYLIST_ID";

	// Preferences used for persisting status while performing async operations.
	private static final String PREFERENCES = "com.alvario.rame.Audio542587.PlaylistManager";

	/**
	 * Assigned in onCreate. Broadcasts go only to receivers in this process.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
	 * onHandleIntent runs on the worker thread. Cancellation flags set on one thread must be seen
	 * by the other.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	/**
	 * This is static, so it outlives each service instance. It is replaced only by a successful
	 * load or expand, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audio542587_PlaylistManager() {
		super("Audio542587_PlaylistManager");
	}

	/**
	 * <p>Create a load intent for the supplied filename.</p>
	 * <p>Used for workers that need to check on playlists before actually sending off the real load
	 * intent.</p>
	 * @param context Used to initialize the Intent's component.
	 * @param filename The name of the file containing the playlist to load.
	 * @return An Intent with all the necessary extras needed to load a playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio542587_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the freshness check. By contrast, an intent without this extra
		// gets one day in onHandleIntent.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Loads the playlist file and creates a playlist from it if it is usable and fresh enough.
	 * @param filename The name of the playlist file.
	 * @param maxCacheAgeMilliSecs The maximum age of the file; zero or less disables the check.
	 * @return The loaded playlist, or null.
	 */
	private Playlist loadPlaylist(String filename, long maxCacheAgeMilliSecs) {
		Playlist result = null;
		this.playlistFile = new Playlist.PlaylistFile();

		if(this.playlistFile != null) {
			try {
				final long now = System.currentTimeMillis();
				this.playlistFile.load(this, filename);
				// A cancelled load sets no status here, so onHandleIntent can report
				// CANCELLED_LOADING instead.
				final boolean needsSync = this.playlistFile.isCancelled() || this.playlistFile.syncState == Playlist.PlaylistFile.SyncState.FAILED;
				if(!needsSync) {
					long age = now - this.playlistFile.timestamp;
					// A STALE playlist returns null, so the caller broadcasts NOT_LOADED with
					// status STALE. E.g. a max age of 86,400,000 ms against a file saved 25 hours
					// ago gives STALE.
					if(maxCacheAgeMilliSecs > 0 && (age < 0 || age > maxCacheAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE); // a negative age is treated as stale too.
					} else {
						result = new Playlist(this.playlistFile, this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist here. This happens before
						// onHandleIntent checks for cancellation and before the LOADED broadcast.
						AudioService.onPlaylistLoaded(result);
					}
				} else if(!this.playlistFile.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Reads the current status of the lifecycle of async operations from
	 * {@link android.content.SharedPreferences SharedPreferences}.
	 * @param contextWrapper Used to get the effective execution context.
	 * @return The last persisted status of async tasks. If no preferences can
	 * be retrieved, or if the entry is missing, {@link PlaylistStatus#UNKNOWN} is
	 * returned instead.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences p = contextWrapper.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if(p != null && p.contains(PREF_STATUS)) {
			// The stored string must be the name of a PlaylistStatus constant. valueOf throws
			// IllegalArgumentException for any other value.
			result = PlaylistStatus.valueOf(p.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Gets a String that must be used as the prefix when constructing
	 * and parsing Intents for this service.
	 * @return The prefix.
	 */
	public static String getActionPrefix() {
		// This matches the start of every action and broadcast name above. The EXTRA_ keys use a
		// shorter prefix.
		return "com.alvario.rame.Audio542587.PlaylistManager.";
	}

	/**
	 * Call this after loading the playlist yourself, without using the ACTION_LOAD feature.
	 * @param newCurrentPlaylist The playlist to make current.
	 */
	static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
		  Audio542587_PlaylistManager.currentPlaylist = newCurrentPlaylist;
	}

	/**
	 * @param playlistToSave The playlist to save.
	 * @param savedFilename The name of the file to save to.
	 */
	private void savePlaylist(Playlist playlistToSave, String savedFilename) {
		// Invalid input fails before SAVING is set. The error broadcast carries ERROR_SAVING.
		if(playlistToSave == null || savedFilename == null || "".equals(savedFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(savedFilename, null);
			return;
		}
		this.setStatus(PlaylistStatus.SAVING);
		this.playlistFile = new Playlist.PlaylistFile(playlistToSave);
		if(this.playlistFile == null) {
			return;
		}
		try {
			this.playlistFile.save(this, savedFilename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(savedFilename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(savedFilename, null);
		}
	}

	/**
	 * Sets and persists the status.
	 * @param playlistStatus The new status.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		// The status is persisted on every change, so the static helpers can read it without a
		// service instance.
		this.status = playlistStatus;
		persistStatus(PREF_STATUS, this.status);
	}

	/**
	 * @param savedFilename The name of the saved file.
	 */
	private void broadcastPlaylistSaved(String savedFilename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, savedFilename);
		this.localBroadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Stores status information into preferences.
	 * @param key The preference key.
	 * @param value The status to store.
	 */
	private void persistStatus(String key, PlaylistStatus value) {
		final SharedPreferences p = this.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if(p != null) {
			final SharedPreferences.Editor e = p.edit();
			if(e != null) {
				e.putString(key, value.name());
				// commit() writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				e.commit();
			}
		}
	}

	/**
	 * Broadcast any type of error or problem back to the client.
	 * @param filename The name of the playlist file, or null.
	 * @param playlistId The ID of the playlist, or null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell error kinds apart by this status, so setStatus must run before every
		// broadcastError.
		broadcastIntent.putExtra(BROADCAST_STATUS, this.status.name());
		if(filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			broadcastIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlistId);
		}
		this.localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * <p>Call this if you need access to the currently active playlist.
	 * To perform expansion you need to signal the appropriate
	 * intent to this service.</p>
	 * @return The currently active playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return Audio542587_PlaylistManager.currentPlaylist;
	}

	/**
	 * These helpers read the persisted value, not the status field. The result is whatever the
	 * last setStatus wrote.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is acted on here, not in onHandleIntent. The worker handles intents one at a
		// time, so a queued CANCEL would only be reached after the running load or expand had
		// finished.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;

			if(this.playlistFile != null) {
				this.playlistFile.syncState = Playlist.PlaylistFile.SyncState.CANCELLED;
			}
			if(this.playlistExpander != null) {
				this.playlistExpander.cancel();
			}
			// stopSelf() without a start id stops the service whatever is still queued. The
			// service's onDestroy then cancels running work.
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Cancel a playlist file (unless saving) or an expander that is still in progress.
		if(this.status != PlaylistStatus.SAVING) {
			if(this.playlistFile != null && (this.playlistFile.syncState == Playlist.PlaylistFile.SyncState.PENDING || this.playlistFile.syncState == Playlist.PlaylistFile.SyncState.RUNNING)) {
				this.playlistFile.syncState = Playlist.PlaylistFile.SyncState.CANCELLED;
			}
		}
		if(this.playlistExpander != null && (this.playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING || this.playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxCacheAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = this.loadPlaylist(filename, maxCacheAge);
				// Cancellation can arrive from the main thread during loadPlaylist, so it is
				// checked afterwards. A playlist loaded in the meantime is then not made current
				// or broadcast.
				if(this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if(playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
					this.localBroadcastManager.sendBroadcast(broadcast);
				} else {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(BROADCAST_STATUS, this.status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					this.localBroadcastManager.sendBroadcast(broadcast);
				}
			} else if(ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);

				Playlist playlistToExpand = Audio542587_PlaylistManager.currentPlaylist;
				if(playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlistToExpand.id;

				// A missing extra gives id 0. Resources.getStringArray throws NotFoundException
				// for 0, so callers must supply all four ids.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables saving. An absent filename still passes this check,
				// and savePlaylist then ends with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(expandedFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				final Playlist playlist;

				if(this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					playlist = null;
					return;
				} else if(playlistToExpand != null) {
					Resources r = this.getResources();
					if(r != null) {
						this.playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
						if(this.playlistExpander != null) {

							final String[] files = r.getStringArray(filesResId);
							final String[] titles = r.getStringArray(titlesResId);
							final String[] descs = r.getStringArray(descResId);
							final String[] trackTypes = r.getStringArray(typeResId);

							this.playlistExpander.title = playlistToExpand.title;
							this.playlistExpander.imageUrl = playlistToExpand.imageUrl;
							this.playlistExpander.description = playlistToExpand.description;
							this.playlistExpander.category = playlistToExpand.category;
							playlist = this.playlistExpander
									.addTracks(files, titles, descs, trackTypes)
									.build();
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
				} else {
					playlist = null;
				}

				// The expander can be cancelled from the main thread during addTracks or build.
				// The check comes before the result is published.
				if(this.playlistExpander != null && this.playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if(playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before the broadcast and before currentPlaylist is
					// replaced.
					AudioService.onPlaylistExpanded(playlist);

					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcast.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
					this.localBroadcastManager.sendBroadcast(broadcast);

					if(saveAfterExpanding) {
						savePlaylist(playlist, expandedFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if(ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// This saves whatever playlist is current at this moment, whether loaded or
				// expanded.
				savePlaylist(Audio542587_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if(ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
}
