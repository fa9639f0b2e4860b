/*
 * Loads, expands and saves audio playlists on the IntentService worker thread, reports each
 * outcome as a local broadcast, and records a status name in shared preferences that other
 * components read through the static getStatus helpers. onHandleIntent branches on the intent
 * action: LOAD reads a stored playlist through a PlaylistStore and checks its age, EXPAND builds a
 * new playlist from string-array resources plus the current playlist's metadata, and SAVE writes
 * the current playlist. The current playlist is a static field, set by callers and replaced by the
 * loaded and expanded broadcast helpers. A CANCEL intent is handled in onStartCommand on the main
 * thread, and the worker sees it through volatile fields.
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

public class Audioplayer_1614084581_905faf3e95_PlaylistManager extends IntentService
{
    /**
     * Common prefix of the LOAD, CANCEL, EXPAND and SAVE action strings; getActionPrefix returns
     * it to other classes.
     */
    static private final String ACTION_PREFIX = "com.example.ahkamnew.Audioplayer_1614084581_905faf3e95.PlaylistManager.";

    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
    static final String EXTRA_PREFIX = "com.example.ahkamnew.PlaylistManager.extra.";
	
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
    /**
     * Resource ids of the string arrays that EXPAND reads; getIntExtra returns 0 when an id is
     * absent.
     */
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
    static final public String BROADCAST_ACTION_PREFIX = "com.example.ahkamnew.Audioplayer_1614084581_905faf3e95.PlaylistManager.broadcast.";

    static final public String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
    static final public String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    static final public String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    static final public String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    static final public String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

    /**
     * Name of the preferences file that holds the status enum's name under PREFS_STATUS_KEY, so
     * callers can read it with only a context.
     */
    static private final String PREFS_NAME = "com.example.ahkamnew.Audioplayer_1614084581_905faf3e95.PlaylistManager";
    static private final String PREFS_STATUS_KEY = "STATUS";
	
    private LocalBroadcastManager m_broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
     * onHandleIntent replaces them on the worker thread; each load and each save installs a fresh
     * store.
     */
    private volatile Playlist.PlaylistStore m_Loader;
    private volatile Playlist.PlaylistExpander m_Expander;
	
    /**
     * Static, so it outlives each service instance and is shared with callers through the two
     * accessors below.
     */
    static private Playlist m_currPlaylist = null;
    private volatile PlaylistStatus m_status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean m_cancelled;
	
    static void setCurrentPlaylist(Playlist pl)
    {
	m_currPlaylist = pl;
    }
	
    static Playlist getCurrentPlaylist()
    {
	return m_currPlaylist;
    }
	
    public Audioplayer_1614084581_905faf3e95_PlaylistManager()
    {
	super("Audioplayer_1614084581_905faf3e95_PlaylistManager");
    }

    public void onCreate()
    {
	super.onCreate();
		
	m_broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader is cancelled on destroy unless the status is SAVING, which lets a save in progress
     * run to its end; the expander is cancelled only if it has started or is expanding.
     */
    public void onDestroy()
    {
	if ((m_status != PlaylistStatus.SAVING) &&
	    (m_Loader != null) &&
	    (m_Loader.isLoading() || m_Loader.isSaving()))
	{
	    m_Loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
	}
	    
	if ((m_Expander != null) && (m_Expander.isStarted() || m_Expander.isExpanding()))
	    m_Expander.cancel();
		
	super.onDestroy();
    }
	
    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect at once instead
     * of waiting behind earlier intents; the intent still goes to super, and onHandleIntent later
     * ignores it.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId)
    {
	if ((intent != null) && Audioplayer_1614084581_905faf3e95_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()))
	{
	    m_cancelled = true;
	    if (m_Loader != null)
		m_Loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
	    if (m_Expander != null)
		m_Expander.cancel();
	    stopSelf();
	}
		
	return super.onStartCommand(intent, flags, startId);
    }
	
    @Override protected void onHandleIntent(Intent intent)
    {
	if (intent != null)
	{
	    final String action = intent.getAction();

			
	    if (Audioplayer_1614084581_905faf3e95_PlaylistManager.ACTION_LOAD.equals(action))
	    {
		setStatus(PlaylistStatus.LOADING);
				
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		// Defaults to one day when the extra is absent; createLoadIntent passes 0, which turns off
		// the age check in loadPlaylist.
		long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
		// A null or empty filename skips loading and ends in ERROR_LOADING with an error
		// broadcast.
		if ((filename != null) && !"".equals(filename))
		{
		    Playlist pl = loadPlaylist(filename, maxAgeMilliSecs);
			// A null result still goes to broadcastPlaylistLoaded, which then sends NOT_LOADED
			// with the status set by loadPlaylist; a cancel flag on this service, the loader or
			// the expander turns the result into CANCELLED_LOADING.
			if (!m_cancelled && (m_Loader == null || !m_Loader.isCancelled()) && (m_Expander == null || !m_Expander.isCancelled()))
			{
				broadcastPlaylistLoaded(filename, pl);
			}
			else
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			return;
		    }
				
		    setStatus(PlaylistStatus.ERROR_LOADING);
		    broadcastError(filename, null);
		}
		else if (Audioplayer_1614084581_905faf3e95_PlaylistManager.ACTION_EXPAND.equals(action))
	    {
		setStatus(PlaylistStatus.EXPANDING);
				
		// Copied once, so the source stays fixed for this expansion even if setCurrentPlaylist is
		// called meanwhile.
		final Playlist srcPl = m_currPlaylist;
		String srcPlID = null;
		int filesResID;
		int titlesResID;
		int descriptionsResID;
		int trackTypesResID;
		String filenameToSaveUnder;
		boolean saveAfterExpanding = false;
		Playlist dstPl = null;
				
		if (srcPl == null)
		{
		    setStatus(PlaylistStatus.ERROR_EXPANDING);
		    broadcastError(null, null);
		    return;
		}
		srcPlID = srcPl.id;
				
		filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		filenameToSaveUnder = intent.getStringExtra(EXTRA_FILENAME);
		// A null filename passes this test and the save flag is read; savePlaylist then rejects
		// the null name and reports ERROR_SAVING.
		if (!"".equals(filenameToSaveUnder))
		    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
		if (m_cancelled)
		{
		    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    broadcastError(null, srcPlID);
		    return;
		}
		else if (srcPl != null)
		{
		    Resources res = getResources();
					
		    if (res != null)
		    {
			// The new playlist keeps the source's id and title and gets its description, album,
			// artist and artwork copied below.
			m_Expander = new Playlist.PlaylistExpander(srcPl.id, srcPl.title);
			String[] filenames = res.getStringArray(filesResID);
			String[] titles = res.getStringArray(titlesResID);
			String[] descriptions = res.getStringArray(descriptionsResID);
			String[] trackTypes = res.getStringArray(trackTypesResID);
						
			m_Expander.description = srcPl.description;
			m_Expander.album = srcPl.album;
			m_Expander.artist = srcPl.artist;
			m_Expander.artwork = srcPl.artwork;
						
			m_Expander.expand(filenames, titles, descriptions, trackTypes);
						
			dstPl = m_Expander.build();
		    }
		}
				
		// Checked before dstPl, so a cancelled expansion reports CANCELLED_EXPANDING even when
		// build returned a playlist.
		if ((m_Expander != null) && m_Expander.isCancelled())
		{
		    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    broadcastError(null, srcPlID);
		}
		else if (dstPl != null)
		{
		    setStatus(PlaylistStatus.EXPANDED);

		    // AudioService gets the expanded playlist, which the broadcast then makes current.
		    AudioService.onPlaylistExpanded(dstPl);
				
		    broadcastPlaylistExpanded(dstPl);
					
		    // Saving after expansion replaces m_Loader and moves the status from EXPANDED through
		    // SAVING to SAVED or ERROR_SAVING.
		    if (saveAfterExpanding)
			savePlaylist(dstPl, filenameToSaveUnder);
		}
		else
		{
		    setStatus(PlaylistStatus.ERROR_EXPANDING);
		    broadcastError(null, srcPlID);
		}
	    }
	    else if (Audioplayer_1614084581_905faf3e95_PlaylistManager.ACTION_SAVE.equals(action))
	    {
		setStatus(PlaylistStatus.SAVING);
				
		// Saves whatever playlist is current; a null playlist or missing filename ends in
		// ERROR_SAVING.
		final Playlist pl = m_currPlaylist;
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		savePlaylist(pl, filename);
	    }
	    else if (Audioplayer_1614084581_905faf3e95_PlaylistManager.ACTION_CANCEL.equals(action))
	    {
		// cancelling is handled in onStartCommand
	    }
	}
    }
	
    /**
     * Returns the playlist only for a fresh, successful load; stale, cancelled, failed and missing
     * files all return null, each leaving its own status except a cancel, which sets none here.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
	Playlist pl = null;
		
	m_Loader = new Playlist.PlaylistStore();
	try
	{
	    // Taken before the load, so the time spent reading does not count toward the file's age.
	    final long nowMilliSecs = System.currentTimeMillis();
				
	    m_Loader.load(this, filename);
	    // A cancelled or failed load leaves pl null; only a failed one sets ERROR_LOADING here.
	    if (!m_Loader.isCancelled() && !m_Loader.hasFailed())
	    {
		final long lastModifiedMilliSecs = m_Loader.lastModifiedMillis;
					
		// see if file is too old to use
		long ageMilliSecs = nowMilliSecs - lastModifiedMilliSecs;
						
		// With the one-day default of 86,400,000 ms, a file modified 90,000,000 ms ago is STALE; a
		// negative age, a modification time in the future, is stale too; a maxAge of 0 or less
		// skips the check.
		if ((maxAgeMilliSecs > 0) && ((ageMilliSecs < 0) || (ageMilliSecs > maxAgeMilliSecs)))
		{
		    setStatus(PlaylistStatus.STALE);
		}
		else
		{
		    pl = m_Loader.createPlaylist(this);
							
		    setStatus(PlaylistStatus.FRESH);
							
		    AudioService.onPlaylistLoaded(pl);
		}
	    }
	    else if (m_Loader.hasFailed())
	    {
		setStatus(PlaylistStatus.ERROR_LOADING);
	    }
	}
	catch (FileNotFoundException e)
	{
	    setStatus(PlaylistStatus.NOT_FOUND);
	}
	catch (IOException e)
	{
	    e.printStackTrace();
				
	    setStatus(PlaylistStatus.ERROR_LOADING);
	}
		
	return pl;
    }
	
    /**
     * Wraps the playlist in a new PlaylistStore and writes it; the return after the success
     * broadcast is what keeps the error path below from running.
     */
    private void savePlaylist(Playlist pl, String filename)
    {
	if ((pl != null) && (filename != null) && !"".equals(filename))
	{
	    setStatus(PlaylistStatus.SAVING);
			
	    m_Loader = new Playlist.PlaylistStore(pl);

	    try
	    {
		m_Loader.save(this, filename);
					
		setStatus(PlaylistStatus.SAVED);
					
		broadcastPlaylistSaved(filename);
		return;
	    }
	    catch (IOException e)
	    {
		e.printStackTrace();
	    }
	}
		
	setStatus(PlaylistStatus.ERROR_SAVING);
	broadcastError(filename, null);
    }
	
    /**
     * The field feeds the STATUS extra of later broadcasts, and the preference lets other
     * components read the same value, so both are set together before any broadcast.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
	this.m_status = newStatus;
	putStatus(PREFS_STATUS_KEY, newStatus);
    }

    private void putStatus(String key, PlaylistStatus newStatus)
    {
	SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
	if (settings != null)
	{
	    SharedPreferences.Editor edit = settings.edit();
			
	    if (edit != null)
	    {
		edit.putString(key, newStatus.name());
		// commit writes synchronously on the worker thread, so the stored status is in place
		// before the broadcast that follows.
		edit.commit();
	    }
	}
    }
	
    /**
     * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
     * the stored string is not a constant's name.
     */
    static PlaylistStatus getStatus(ContextWrapper con)
    {
	PlaylistStatus status = PlaylistStatus.UNKNOWN;
	SharedPreferences settings = con.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
	if ((settings != null) && settings.contains(PREFS_STATUS_KEY))
	    status = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		
	return status;
    }
	
    static boolean isExpanding(ContextWrapper con)
    {
	final PlaylistStatus status = getStatus(con);
		
	return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper con)
    {
	final PlaylistStatus status = getStatus(con);
		
	// EXPANDING counts as loading here and as saving in isSaving.
	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper con)
    {
	final PlaylistStatus status = getStatus(con);
		
	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
	
    /**
     * Passes a max age of 0, so a load started this way never marks the file STALE.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
	Intent intent = new Intent(Audioplayer_1614084581_905faf3e95_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1614084581_905faf3e95_PlaylistManager.class);

	intent.putExtra(EXTRA_FILENAME, filename);
	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
	return intent;
    }
	
    private void broadcastPlaylistSaved(String filename)
    {
	final Intent broadcast = new Intent();
	broadcast.setAction(Audioplayer_1614084581_905faf3e95_PlaylistManager.BROADCAST_ACTION_PLAYLIST_SAVED);
	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	broadcast.putExtra(EXTRA_FILENAME, filename);
	m_broadcastManager.sendBroadcast(broadcast);
    }
	
    /**
     * The NOT_LOADED broadcast carries the status name, so receivers can tell STALE, NOT_FOUND,
     * ERROR_LOADING and others apart.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist pl)
    {
	if (pl != null)
	{
	    final Intent broadcast = new Intent();
	    broadcast.setAction(Audioplayer_1614084581_905faf3e95_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED);
	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    m_currPlaylist = pl;
	    broadcast.putExtra(EXTRA_FILENAME, filename);
	    broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
		
	    m_broadcastManager.sendBroadcast(broadcast);
	}
	else
	{
	    final Intent broadcast = new Intent();
	    broadcast.setAction(Audioplayer_1614084581_905faf3e95_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcast.putExtra(Audioplayer_1614084581_905faf3e95_PlaylistManager.EXTRA_STATUS, m_status.name());
	    broadcast.putExtra(Audioplayer_1614084581_905faf3e95_PlaylistManager.EXTRA_FILENAME, filename);
	    m_broadcastManager.sendBroadcast(broadcast);
	}
    }
	
    private void broadcastPlaylistExpanded(Playlist pl)
    {
	if (pl != null)
	{
	    Intent broadcast = new Intent();
	    broadcast.setAction(Audioplayer_1614084581_905faf3e95_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED);
	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    m_currPlaylist = pl;
	    broadcast.putExtra(Audioplayer_1614084581_905faf3e95_PlaylistManager.EXTRA_PLAYLIST_ID, pl.id);
	    m_broadcastManager.sendBroadcast(broadcast);
	}
    }
	
    /**
     * Always carries the status name; the filename and playlist id are added only when given, so
     * expansion errors send just the id.
     */
    private void broadcastError(String filename, String playlistID)
    {
	final Intent broadcast = new Intent();
	broadcast.setAction(Audioplayer_1614084581_905faf3e95_PlaylistManager.BROADCAST_ACTION_ERROR);
	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	broadcast.putExtra(Audioplayer_1614084581_905faf3e95_PlaylistManager.EXTRA_STATUS, m_status.name());
		
	if (filename != null)
	    broadcast.putExtra(Audioplayer_1614084581_905faf3e95_PlaylistManager.EXTRA_FILENAME, filename);
				
	if (playlistID != null)
	    broadcast.putExtra(Audioplayer_1614084581_905faf3e95_PlaylistManager.EXTRA_PLAYLIST_ID, playlistID);
		
	m_broadcastManager.sendBroadcast(broadcast);
    }
	
    /**
     * Lets other classes build or match the action strings of this service.
     */
    public static String getActionPrefix()
    {
	return ACTION_PREFIX;
    }
}
