/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to the app through local broadcasts. A cancel request is handled
 * earlier, in onStartCommand on the main thread, by setting a flag and cancelling the current
 * store or expander that the worker is using. Every status change goes through setStatus, which
 * keeps it in a volatile field and also writes it to private SharedPreferences, so the static
 * readStatus helpers can query it from other components. The most recent loaded or expanded
 * playlist lives in a static field, and expand and save both work on it, so a load or
 * setLoadedPlaylist must come first.
 */
package com.JalleNia.ahkamnew;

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

public class Audioplayer_1614085294_7859139809_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.sample_vendor.ahkamnew.Audioplayer_1614085294_7859139809" + ".PlaylistManager.";

	private static final String PREF_STATUS = "STATUS";

	/**
	 * Name of the private SharedPreferences file where setStatus stores the status under
	 * PREF_STATUS.
	 */
	private static final String PREF_PLAYLIST_MANAGER = "com.sample_vendor.ahkamnew.Audioplayer_1614085294_7859139809" + ".PlaylistManager";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/**
	 * Extra containing file name used for persisting the app's playlist&#46;
	 */
	public static final String EXTRA_FILENAME = "com.sample_vendor.ahkamnew.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.sample_vendor.ahkamnew.PlaylistManager.extra.STATUS";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.sample_vendor.ahkamnew.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.sample_vendor.ahkamnew.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.sample_vendor.ahkamnew.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sample_vendor.ahkamnew.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.sample_vendor.ahkamnew.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sample_vendor.ahkamnew.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.sample_vendor.ahkamnew.PlaylistManager.extra.PLAYLIST_ID";

	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set by a cancel request and not reset anywhere in this class, so every later load or expand
	 * handled by this instance reports itself as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistExpander expandBuilder;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives the service instance and is shared by every instance; receivers of
	 * the LOADED and EXPANDED broadcasts read it through getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;

	public Audioplayer_1614085294_7859139809_PlaylistManager() {
		super("Audioplayer_1614085294_7859139809_PlaylistManager");
	}

	static void setLoadedPlaylist(Playlist aPlaylist) {
		loadedPlaylist = aPlaylist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any asynchronous IO operations that are currently running (except for save,
		// because discarding the IO operations in that case may lead to a corrupt playlist file).
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
				playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status is, unlike the store above.
		if (expandBuilder != null && (expandBuilder.isStarted() || expandBuilder.isExpanding())) {
			expandBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				if (expandBuilder != null) {
					expandBuilder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is missing, a file up to one day old counts as fresh;
				// createLoadIntent passes 0, which turns the age check off.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// This is checked after loading, so a playlist that arrived just before the cancel
				// may already have been handed to AudioService but is still reported as cancelled.
				if (cancelled || playlistStore != null && playlistStore.isCancelled() || this.expandBuilder != null && this.expandBuilder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist == null) {
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing loaded: STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				} else {
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Keep the playlist so that receivers can fetch it after the broadcast.
					loadedPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final String targetPlaylistId;
				// Takes a snapshot so that the whole expansion works on one playlist even if the
				// static field is replaced meanwhile.
				final Playlist loadedPlaylistCopy = loadedPlaylist;
				if (loadedPlaylistCopy == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				targetPlaylistId = loadedPlaylistCopy.id;
				// A missing resource id defaults to 0, and getStringArray(0) throws
				// Resources.NotFoundException, so callers must supply all four ids.
				final int filesArrayRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesArrayRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsArrayRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesArrayRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables saving after expanding.
				final boolean mustSave = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				final Playlist expandedPlaylist;
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylistCopy.id);
					return;
				} else {
					if (loadedPlaylistCopy != null) {
						final Resources resources = getResources();
						if (resources != null) {
							this.expandBuilder = new Playlist.PlaylistExpander(loadedPlaylistCopy.id, loadedPlaylistCopy.title);
							final String[] files = resources.getStringArray(filesArrayRes);
							final String[] titles = resources.getStringArray(titlesArrayRes);
							final String[] descriptions = resources.getStringArray(descriptionsArrayRes);
							final String[] types = resources.getStringArray(typesArrayRes);
							// Copies the playback state so that the expanded playlist resumes at
							// the same track and position.
							this.expandBuilder.currentTrack = loadedPlaylistCopy.currentTrack;
							this.expandBuilder.repeat = loadedPlaylistCopy.repeat;
							this.expandBuilder.shuffle = loadedPlaylistCopy.shuffle;
							this.expandBuilder.position = loadedPlaylistCopy.position;
							expandedPlaylist = this.expandBuilder.expand(files, titles, descriptions, types).build();
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}
				}
				if (this.expandBuilder != null && this.expandBuilder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, targetPlaylistId);
				} else {
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the playlist before the broadcast goes out and before
						// the static field is replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Keep the playlist so that receivers can fetch it after the broadcast.
						loadedPlaylist = expandedPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
						if (mustSave) {
							// The save happens after EXPANDED has been broadcast, so a failed save
							// adds an ERROR broadcast and leaves the final status as ERROR_SAVING,
							// not EXPANDED.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, targetPlaylistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever was loaded or expanded last; if nothing has been loaded,
				// savePlaylist reports ERROR_SAVING.
				final Playlist playlist = loadedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand.
			}
		}
	}

	/**
	 * Returns the playlist only when it is fresh; otherwise it returns null and leaves the reason
	 * in the status. The store is kept in the field so that cancel and onDestroy can reach it. For
	 * example, with a max age of 86,400,000 and a file modified two days earlier, the age is
	 * 172,800,000, so the status becomes STALE and null is returned. A max age of 0 or less
	 * accepts any age, while a negative age (a file dated after now) is rejected otherwise.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistStore();
		try {
			// The time is taken before the load, so the time spent reading the file does not count
			// toward the age.
			long now = System.currentTimeMillis();
			playlistStore.load(this, filename);
			// When the store was cancelled but has not failed, no status is set here, so it stays
			// LOADING and the caller's cancel check then reports CANCELLED_LOADING.
			if (!(playlistStore.isCancelled() || playlistStore.hasFailed())) {
				long age = now - playlistStore.lastModifiedMillis;
				if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
					playlist = playlistStore.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} else if (playlistStore.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException fnf) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING with an error broadcast; only a successful save returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (!(playlist == null || filename == null || "".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field with a store that wraps this playlist, which is also the store
			// onDestroy checks.
			playlistStore = new Playlist.PlaylistStore(playlist);
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field first and then commits to preferences synchronously, so the write blocks
	 * the calling thread, which for request handling is the worker.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(PREF_STATUS, status);
	}

	private void persistStatus(String attributeName, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREF_PLAYLIST_MANAGER, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(attributeName, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. The value outlives the service, so if the
	 * process dies during a load, LOADING is still read back afterwards. valueOf throws
	 * IllegalArgumentException if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREF_PLAYLIST_MANAGER, MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		boolean expanding = false;
		if (PlaylistStatus.EXPANDING == readStatus(context)) {
			expanding = true;
		}
		return expanding;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean loadingOrExpanding = false;
		final PlaylistStatus status = readStatus(context);
		if (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status) {
			loadingOrExpanding = true;
		}
		return loadingOrExpanding;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean savingOrExpanding = false;
		final PlaylistStatus status = readStatus(context);
		if (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status) {
			savingOrExpanding = true;
		}
		return savingOrExpanding;
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file however old it is.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1614085294_7859139809_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastSaved(String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * The current status field goes into the broadcast, so setStatus must be called before this;
	 * null arguments are left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}


}
