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

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread. Each
 * outcome is stored as a status string in shared preferences and announced with a local broadcast.
 */
public class Audioplayer_1614085008_490f70e1cc_PlaylistManager extends IntentService {

	// Sends the local broadcasts.
	private LocalBroadcastManager broadcaster;

	// The current status.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   // The instance of the PlaylistStore that loads and saves playlists
   private volatile Playlist.PlaylistStore loader;

   // The instance of the PlaylistExpander that expands playlist
   private volatile Playlist.PlaylistExpander expander;
   
   // The current playlist
   private static Playlist currentPlaylist;
   
	// A flag indicating if we were signalled to cancel the process (by
	// a CANCEL action arriving in onStartCommand).
	private volatile boolean cancelled;
	   
	public Audioplayer_1614085008_490f70e1cc_PlaylistManager() {
		super("Audioplayer_1614085008_490f70e1cc_PlaylistManager");
	}
	
	/**
	 * currentPlaylist is static, so it outlives this service, which IntentService stops once its
	 * queue is empty. setPlaylist and getPlaylist share it across the process.
	 */
	static void setPlaylist(Playlist playlist) {
		// Make this playlist current
		currentPlaylist = playlist;
	}
	
	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Runs on the main thread. Loads and expansions in progress are cancelled, but the store is
	 * left alone while status is SAVING, so destroying the service does not mark a running save as
	 * cancelled.
	 */
	@Override
	public void onDestroy() {
	   if ((status != PlaylistStatus.SAVING) && 
	       (loader != null) && (loader.isLoading() || loader.isSaving())) {
	      loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
	   }
	   if ((expander != null) && (expander.isStarted() || expander.isExpanding())) {
	      expander.cancel();
	   }
	   super.onDestroy();
	}
	
	/**
	 * CANCEL is acted on here, on the main thread, because onHandleIntent would only see it after
	 * the running request had finished. The intent is still queued afterwards and reaches
	 * onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	   if (intent != null) {
   		final String action = intent.getAction();
   		if (ACTION_CANCEL.equals(action)) {
   			cancelled = true;
               if (loader != null) {
                  loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
               }
               if (expander != null) {
                  expander.cancel();
               }
   			stopSelf();
   		}
	   }
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			
			// A load request was issued.
			status = PlaylistStatus.LOADING;
			putStatus("STATUS", status);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default maximum age is 86,400,000 ms, which is 24 hours. A value of 0 or less
            // turns the age check off, and createLoadIntent passes 0.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

			// A missing or empty filename fails before any file is touched. With null, the error
			// broadcast carries no filename extra.
			if ((filename == null) || "".equals(filename)) {
				status = PlaylistStatus.ERROR_LOADING;
				putStatus("STATUS", status);
				broadcastError(filename, null);
				return;
			}

			// Load the playlist with the parameters passed.
			Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
			
			// Cancellation is checked after the load returns and wins over its result, so a
			// playlist loaded just before a cancel is dropped and currentPlaylist stays unchanged.
			if (cancelled || 
         (((loader != null) && loader.isCancelled())) ||
         ((expander != null) && expander.isCancelled())) {

				status = PlaylistStatus.CANCELLED_LOADING;
				putStatus("STATUS", status);
				broadcastError(filename, null);
				return;
			}
	      
			// See what was the result of this load, and take action if appropriate.
			if (loadedPlaylist != null) {
				// SUCCESS: broadcast notification
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// currentPlaylist is replaced before the broadcast goes out, so receivers that
				// call getPlaylist see the new playlist.
				currentPlaylist = loadedPlaylist;
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
				broadcaster.sendBroadcast(broadcastIntent);

			} else {
				// FAILED: broadcast notification
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// status holds whatever loadPlaylist last stored, such as STALE, NOT_FOUND or
				// ERROR_LOADING.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			// An expand request was issued.
			status = PlaylistStatus.EXPANDING;
			putStatus("STATUS", status);

			// Expansion works on the current playlist. With none, it fails before any extras are
			// read.
			Playlist oldPlaylist = currentPlaylist;
			if (oldPlaylist == null) {
				// Nothing to expand.
				status = PlaylistStatus.ERROR_EXPANDING;
				putStatus("STATUS", status);
				broadcastError(null, null);
				return;
			}

			Playlist newPlaylist = null;
			String playlistId = oldPlaylist.id;
			boolean saveAfterExpanding = false;

			// All four resource ids must be supplied. 0 is not a valid resource id, and
			// getStringArray throws Resources.NotFoundException for it.
			int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descrsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename still reads the save flag, and savePlaylist then rejects it with
			// ERROR_SAVING.
			if (!"".equals(filename)) {
				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}

			if (cancelled) {
				// Report a cancelled expansion with the playlist id.
				status = PlaylistStatus.CANCELLED_EXPANDING;
				putStatus("STATUS", status);
				broadcastError(null, oldPlaylist.id);
				return;
			} else if (oldPlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
					// Read the track arrays from the resources.
					String filesArray[] = resources.getStringArray(filesRes);
					String titlesArray[] = resources.getStringArray(titlesRes);
					String descrsArray[] = resources.getStringArray(descrsRes);
					String trackTypesArray[] = resources.getStringArray(trackTypesRes);
					expander.author = oldPlaylist.author;
					expander.link = oldPlaylist.link;
					expander.description = oldPlaylist.description;
					expander.imageUrl = oldPlaylist.imageUrl;
					newPlaylist = expander.expand(filesArray, titlesArray, descrsArray, trackTypesArray).build();
				}
			}
			
			// This check runs after expansion, so a cancel that arrives through onStartCommand
			// during expand() is reported as CANCELLED_EXPANDING, using the id captured
			// beforehand.
			if ((expander != null) && (expander.isCancelled())) {
				// Report a cancelled expansion with the playlist id.
				status = PlaylistStatus.CANCELLED_EXPANDING;
				putStatus("STATUS", status);
				broadcastError(null, playlistId);
			} else if (newPlaylist != null) {
				// SUCCESS: broadcast notification
				status = PlaylistStatus.EXPANDED;
				putStatus("STATUS", status);

                // Listeners get the expanded playlist, before currentPlaylist is swapped for it.
                AudioService.onPlaylistExpanded(newPlaylist);

				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = newPlaylist;
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
				broadcaster.sendBroadcast(broadcastIntent);

				// Additional action: Save expanded playlist to the specified filename
				if (saveAfterExpanding) {
					// Saving moves status on from EXPANDED to SAVING, then to SAVED or
					// ERROR_SAVING.
					savePlaylist(newPlaylist, filename);
				}
			} else {
				// FAILED: broadcast error
				status = PlaylistStatus.ERROR_EXPANDING;
				putStatus("STATUS", status);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// A save request was issued.
			status = PlaylistStatus.SAVING;
			putStatus("STATUS", status);
			// With no current playlist or no filename, this ends in ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}

	/**
	 * Returns a literal from a static method, so the static action constants below can call it
	 * while the class is being initialised.
	 */
	public static String getActionPrefix() {
		return "com.Sample_Artist.ahkamnew.Audioplayer_1614085008_490f70e1cc.PlaylistManager.";
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistStore();
		try {
			// The clock is read before loading, so age is measured from the start of the
			// request.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			// A cancelled or failed store returns null; a cancel leaves status as it was.
			if ((loader.isCancelled()) || (loader.hasFailed())) {
				// Did the load fail/get cancelled?
				if (loader.hasFailed()) {
					status = PlaylistStatus.ERROR_LOADING;
					putStatus("STATUS", status);
				}
			} else {
				// Example: maxAgeMillis is 86,400,000 and the file is stamped 25 hours
				// earlier, so age is 90,000,000. That is STALE and null is returned. A
				// timestamp in the future gives a negative age, which also counts as stale
				// unless the check is off.
				long age = now - loader.lastModifiedMillis;
				// Was the age of the file less than the maximum specified/default setting?
				if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
					// Create a new Playlist instance from what was loaded from the file.
					loadedPlaylist = loader.createPlaylist(this);
					status = PlaylistStatus.FRESH;
					putStatus("STATUS", status);
	               AudioService.onPlaylistLoaded(loadedPlaylist);
				} else {
					// The file is older than allowed.
					status = PlaylistStatus.STALE;
					putStatus("STATUS", status);
				}
			}
		} catch (FileNotFoundException fnfe) {
			// FileNotFoundException is caught before its superclass IOException, so a missing
			// file reports NOT_FOUND rather than ERROR_LOADING.
			status = PlaylistStatus.NOT_FOUND;
			putStatus("STATUS", status);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			status = PlaylistStatus.ERROR_LOADING;
			putStatus("STATUS", status);
		}
		return loadedPlaylist;
	}

	private void savePlaylist(Playlist savedPlaylist, String filename) {
		if ((savedPlaylist == null) || (filename == null) || ("".equals(filename))) {
			status = PlaylistStatus.ERROR_SAVING;
			putStatus("STATUS", status);
			broadcastError(filename, null);
			return;
		}
		
		// Nothing to be done except mark as 'saving' and save, broadcasting the outcome
		status = PlaylistStatus.SAVING;
		putStatus("STATUS", status);

		// loader now refers to this save, which onDestroy will not cancel while status is SAVING.
		loader = new Playlist.PlaylistStore(savedPlaylist);
		
		try {
			loader.save(this, filename);
			status = PlaylistStatus.SAVED;
			putStatus("STATUS", status);
			broadcastSaved(filename);
			return;
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		
		// Reached only when save threw IOException.
		status = PlaylistStatus.ERROR_SAVING;
		putStatus("STATUS", status);
		broadcastError(filename, null);
	}

	private void putStatus(String key, PlaylistStatus value) {
		// commit() writes synchronously, so getStatus in another component sees the new value as
		// soon as this returns.
		final SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_NAME,MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME,MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				// Returns UNKNOWN when nothing is stored. The stored string must be a
				// PlaylistStatus name, because valueOf throws IllegalArgumentException for any
				// other.
				result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}

	/**
	 * Passes a maximum age of 0, so files of any age are accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent load = new Intent(ACTION_LOAD, null, context, Audioplayer_1614085008_490f70e1cc_PlaylistManager.class);
		load.putExtra(EXTRA_FILENAME, filename);
		load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return load;
	}

	private void broadcastSaved(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * filename and playlistId are optional, and a null one is left out. The status extra is the
	 * current value of status, so status must be set before calling.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Name of the shared preferences information.
	 */
	protected static final String SHARED_PREFERENCES_NAME = "com.Sample_Artist.ahkamnew.Audioplayer_1614085008_490f70e1cc.PlaylistManager";
	
	/**
	 * Use this action to load a Playlist. You're required to pass the filename to load in the extras as EXTRA_FILENAME.
	 */
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

	/**
	 * Use this action to expand the current Playlist. You must pass in the parameters.
	 */
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

	/**
	 * Use this action to save the current Playlist. You must pass in the parameters.
	 */
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	/**
	 * Use this action to stop the load/save/expand action in progress.
	 */
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	//Broadcasts that are emitted by this component
	
	/**
	 * Broadcast to share the id of the new Playlist after an expand success.
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Broadcast to share the filename and id of the new Playlist after a load success.
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast to share the status and filename after a load action failed.
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Broadcast to share the filename of a saved Playlist with the listeners.
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast to share the error setting with the listeners.
	 */
	public static final String ACTION_BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	/**
	 * Used to put and extract the filename of the playlist.
	 */
	public static final String EXTRA_FILENAME = "com.Sample_Artist.ahkamnew.PlaylistManager.extra.FILENAME";

	/**
	 * Used to put and extract the id of the playlist.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.Sample_Artist.ahkamnew.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Used to put and extract the name of the current PlaylistStatus.
	 */
	public static final String EXTRA_STATUS = "com.Sample_Artist.ahkamnew.PlaylistManager.extra.STATUS";
	
	/**
	 * Used to indicate the maximum age of a playlist file to load previously saved data..
	 */
   public static final String EXTRA_MAX_AGE_MILLISECS = "com.Sample_Artist.ahkamnew.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Used to put and extract the resource identifier of the track file names.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.Sample_Artist.ahkamnew.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Used to put and extract the resource identifier of the track titles.
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.Sample_Artist.ahkamnew.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Used to put and extract the resource identifier of the track descriptions.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Sample_Artist.ahkamnew.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Used to put and extract the resource identifier of the track types.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.Sample_Artist.ahkamnew.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Used to put and extract the indicated that the playlist we are to expand is to be saved after expansion
	 * completes.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Sample_Artist.ahkamnew.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

}
