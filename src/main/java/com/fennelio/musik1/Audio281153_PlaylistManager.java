/*
 * Carries out playlist work one request at a time on a background IntentService queue. LOAD reads
 * a playlist file and accepts it only if its age is within a limit. EXPAND rebuilds the current
 * playlist from four string-array resources and may then save it, and SAVE writes the current
 * playlist out. The active playlist sits in a static field reached through the static accessors.
 * Every step stores its PlaylistStatus in a field and in private SharedPreferences, and results
 * are announced by broadcasts; CANCEL is acted on in onStartCommand, before queued work.
 */
package com.fennelio.musik1;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio281153_PlaylistManager extends IntentService {
	/**
	 * Static, so it survives across service instances; successful LOAD and EXPAND replace it,
	 * while EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile since the main thread, in onStartCommand and onDestroy, marks this loader cancelled
	 * while the worker thread may still be using it.
	 */
	private volatile Playlist.Loader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Only CANCEL sets it and nothing resets it, so later LOAD or EXPAND work in this instance
	 * reports cancellation.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status;
	
	public Audio281153_PlaylistManager() {
		super("Audio281153_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Yields a playlist only for a file that loads and is fresh; otherwise yields null and records
	 * STALE, NOT_FOUND or ERROR_LOADING. A cancelled loader leaves status as it was. A
	 * maxAgeMillis of zero or below disables the age test.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.Loader();
		if (playlistLoader != null) {
			try {
				// Captured before the load so reading time does not count toward the file's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					long age = now - playlistLoader.lastModified;
					// Example: with the one-day default of 86,400,000 ms, a file last modified
					// 90,000,000 ms ago is stale; a negative age, from a future timestamp, is also
					// stale.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						// Stale
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// Fresh
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// Needs to precede the IOException clause, which would otherwise absorb it as a
				// subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the stored value, so other components can query it without a service reference;
	 * UNKNOWN if nothing is stored. The text must match a PlaylistStatus name, since valueOf
	 * rejects anything else.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.fennelio.musik1.Audio281153.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.Loader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.fennelio.musik1.Audio281153.PlaylistManager.broadcast.PLAYLIST_SAVED");
				    intent.addCategory(Intent.CATEGORY_DEFAULT);
				    intent.putExtra("com.fennelio.musik1.PlaylistManager.extra.FILENAME", filename);
				    sendBroadcast(intent);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * commit is synchronous, so getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences preferences = getSharedPreferences("com.fennelio.musik1.Audio281153.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra is read from the field, so setStatus must come first for the right reason
	 * to be reported; a null filename or id is left out.
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction("com.fennelio.musik1.Audio281153.PlaylistManager.broadcast.ERROR");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("com.fennelio.musik1.PlaylistManager.extra.STATUS", status.name());
	    if (filename != null) {
	    	intent.putExtra("com.fennelio.musik1.PlaylistManager.extra.FILENAME", filename);
	    }
	    if (id != null) {
	    	intent.putExtra("com.fennelio.musik1.PlaylistManager.extra.PLAYLIST_ID", id);
	    }
	    sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio281153_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio281153_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio281153_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Cancel any loading
		if (status != PlaylistStatus.SAVING) {
			// A saving status keeps the loader running so the write can complete; otherwise any
			// loading or saving loader is marked cancelled.
			if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
				playlistLoader.state = Playlist.Loader.State.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Called on the worker thread for each queued intent in arrival order; null intents and
	 * unknown actions are ignored.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.fennelio.musik1.Audio281153.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("com.fennelio.musik1.PlaylistManager.extra.FILENAME");
				// Falls back to one day when no limit is supplied.
				long maxAgeMillis = intent.getLongExtra("com.fennelio.musik1.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// The loader flag detects a cancel that arrived during load; the expander
					// checked here may remain from an earlier EXPAND.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						// cancel
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						// Success
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.fennelio.musik1.Audio281153.PlaylistManager.broadcast.PLAYLIST_LOADED");
						    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    // Assigned before the broadcast, so receivers calling
						    // getCurrentPlaylist get the loaded playlist.
						    currentPlaylist = playlist;
						    loadedIntent.putExtra("com.fennelio.musik1.PlaylistManager.extra.FILENAME", filename);
						    sendBroadcast(loadedIntent);
						}
					}
					else {
						// Didn't load
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("com.fennelio.musik1.Audio281153.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    notLoadedIntent.putExtra("com.fennelio.musik1.PlaylistManager.extra.STATUS", status.name());
					    notLoadedIntent.putExtra("com.fennelio.musik1.PlaylistManager.extra.FILENAME", filename);
					    sendBroadcast(notLoadedIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.fennelio.musik1.Audio281153.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				Playlist oldPlaylist = Audio281153_PlaylistManager.getCurrentPlaylist();
				if (oldPlaylist != null) {
					Resources resources;
					int filesId, titlesId, descriptionsId, trackTypesId;
					String[] filenames, titles, descriptions, trackTypes;
					String filename;
					boolean doSave;
					// Saved here because currentPlaylist is replaced on success, while the error
					// broadcasts need the original id.
					final String id = oldPlaylist.id;
					
					// Each of the four ids is required; 0, the default, is not a valid resource
					// id, so getStringArray would throw.
					filesId = intent.getIntExtra("com.fennelio.musik1.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesId = intent.getIntExtra("com.fennelio.musik1.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsId = intent.getIntExtra("com.fennelio.musik1.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesId = intent.getIntExtra("com.fennelio.musik1.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.fennelio.musik1.PlaylistManager.extra.FILENAME");
					// A null filename gets past the empty-string test, and savePlaylist then
					// reports ERROR_SAVING.
					doSave = (!"".equals(filename) && intent.getBooleanExtra("com.fennelio.musik1.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					
					if (cancelled) {
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
					else if (oldPlaylist != null && (resources = getResources()) != null) {
						playlistExpander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
						if (playlistExpander != null) {
							filenames = resources.getStringArray(filesId);
							titles = resources.getStringArray(titlesId);
							descriptions = resources.getStringArray(descriptionsId);
							trackTypes = resources.getStringArray(trackTypesId);
							playlistExpander.lastModified = oldPlaylist.lastModified;
							playlistExpander.titles = oldPlaylist.titles;
							playlistExpander.descriptions = oldPlaylist.descriptions;
							playlistExpander.trackTypes = oldPlaylist.trackTypes;
							playlist = playlistExpander.build(filenames, titles, descriptions, trackTypes).build();
						}
					}
					
					// The builder may be cancelled from onStartCommand while build is running
					// here.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						// cancel
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (playlist != null) {
						// Success
						setStatus(PlaylistStatus.EXPANDED);
						
						if (playlist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.fennelio.musik1.Audio281153.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    currentPlaylist = playlist;
						    expandedIntent.putExtra("com.fennelio.musik1.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						    sendBroadcast(expandedIntent);
						}
						
						// The save step moves status past EXPANDED to SAVING, then to SAVED or
						// ERROR_SAVING.
						if (doSave) {
							// Save expanded playlist
							savePlaylist(playlist, filename);
						}
					}
					else {
						// Didn't expand
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else {
					// No playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.fennelio.musik1.Audio281153.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist replaces this with ERROR_SAVING if the current playlist or the
				// filename is missing.
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra("com.fennelio.musik1.PlaylistManager.extra.FILENAME");
				
				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.fennelio.musik1.Audio281153.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Executes on the main thread before queueing, so CANCEL reaches a job already inside
	 * onHandleIntent. The intent still goes to super and is queued, where onHandleIntent does
	 * nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handle special actions first
		if (intent != null) {
			final String action = intent.getAction();
	
	        // Shutdown service
			if ("com.fennelio.musik1.Audio281153.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.Loader.State.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
