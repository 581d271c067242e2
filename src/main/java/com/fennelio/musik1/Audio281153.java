package com.fennelio.musik1;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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

/**
 * Handles taps on the control-bar buttons as a View.OnClickListener and is handed to
 * AudioListAdapter three times in setupList: as context, as row-click listener and as context-menu
 * creator, so row taps come back through onItemClicked and row menus through onCreateContextMenu.
 */
public class Audio281153 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuCreator {

	/**
	 * One of the track-info dialog fields. Together with the other trackInfo* strings it is filled
	 * by fillTrackInfo, read in onPrepareDialog, and saved and restored across recreation under
	 * matching bundle keys.
	 */
	String trackInfoTitle;

	/**
	 * Overridden with an empty body, so nothing runs here when the user navigates away from the
	 * screen.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	private static boolean sEnabled = true;
	/**
	 * Shared by every instance of this activity; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	protected String getActivityTypeForAnalytics() {
		// The fixed type label reported to the base class's analytics hooks.
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio281153_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names read from a string-array resource and returned to the base activity, which
		// uses them to resolve parent screens.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * "Audio".toLowerCase() gives "audio", so the result is "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Named preference file that stores only the shuffle and repeat modes. The list index, player
	 * state and current track are written to getPreferences instead, which is a separate
	 * activity-private file, so the two stores must not be mixed up when reading.
	 */
	private static final String PREFS_NAME = "com.fennelio.musik1.AudioActivity";

	/**
	 * Keys for the getPreferences file written by savePosition; only PREF_LISTINDEX is read back,
	 * in setupList.
	 */
	private static final String PREF_LISTINDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	/**
	 * Keys inside PREFS_NAME; values are enum constant names, parsed back with valueOf in
	 * getRepeatMode and getShuffleMode.
	 */
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

	/**
	 * Ids for the managed dialogs handled by onCreateDialog and onPrepareDialog: the finished info
	 * dialog and the progress dialog shown while the info is fetched.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to continue a
	 * pending sound assignment.
	 */
	private static final int RC_WRITE_SETTINGS = 50;

	/**
	 * These three values serve as the pending action type, as the request code passed to
	 * requestPermissions, and they equal the context-menu group ids 1 to 3, so one number ties the
	 * menu choice, the permission request and its result together.
	 */
	private static final int REQUEST_PERMISSION_RINGTONE = 1;
	private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
	private static final int REQUEST_PERMISSION_ALARM = 3;

	/**
	 * -1 marks the color as not yet loaded; onCreate fills it from AppUtils.getDefaultColor only
	 * while it is still -1.
	 */
	int defaultColor = -1;
	/**
	 * Both fields are -1 when no sound assignment is waiting; they are set before any permission
	 * or settings prompt and reset to -1 on every success, refusal or cancel path.
	 */
	private int pendingType = -1;
	private int pendingTrackIndex = -1;

	private int toolbarColor;
	/**
	 * Starting tint values, replaced by applyToolbarColors during onCreate and again when the
	 * toolbar swatch arrives.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * Replaced in each onStart with the value from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * needRefreshAction decides whether the refresh item survives in the options menu.
	 */
	private boolean needRefreshAction;
	/**
	 * Records that the refresh spinner was requested before the menu item existed, so
	 * onCreateOptionsMenu can start it later.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True when the track arrays need the playlist manager to expand them; saved across
	 * recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * Null until the options menu is built, and null whenever the refresh item was removed from
	 * it.
	 */
	private MenuItem refreshItem;

	/**
	 * Created during construction on the main thread, so posted runnables run on that thread; used
	 * to move dialog work off worker callbacks.
	 */
	private final Handler handler = new Handler();

	/**
	 * One-shot request to start the first track; cleared after it fires in either
	 * onServiceConnected or setupList.
	 */
	private boolean playOnConnect;
	/**
	 * connected turns true once the service is bound, while bindRequested is set as soon as
	 * bindService is called, so onStart does not bind twice during the gap and onStop unbinds in
	 * either state.
	 */
	private boolean connected = false;
	private boolean bindRequested = false;

	/**
	 * Null until onServiceConnected runs and cleared again in onDestroy; most callers check it
	 * before use.
	 */
	private AudioService audioService;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The list shown on screen; it may be the same object the service plays when
	 * onServiceConnected adopts the service's copy.
	 */
	private Playlist playlist;

	/**
	 * Set true when the activity is being kept across a configuration change and reset to false in
	 * onPause.
	 */
	private boolean retaining;

	/**
	 * The last text shown as track title, kept even when the view is missing so it survives
	 * recreation through the saved state.
	 */
	private String statusText;

	/**
	 * The content view of the info dialog, inflated in onCreateDialog; onSaveInstanceState reads
	 * its scroll position.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	boolean showingTrackInfo;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	ProgressTask infoTask;
	/**
	 * Volatile so a write from another thread is seen here; isNewBadUrl compares against it before
	 * a live-stream metadata fetch.
	 */
	volatile String lastBadUrl;

	/**
	 * Display rotation captured in onCreate; stays -1 when no default display is returned.
	 */
	private int displayRotation = -1;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * One Toast reused for every short message so a new message replaces the visible one instead
	 * of queuing behind it.
	 */
	private Toast toast = null;

	/**
	 * On connect it takes the service from the LocalBinder's reference, refreshes the controls,
	 * resumes blinking when paused, reconciles which playlist object both sides use and honors a
	 * pending playOnConnect.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to LocalBinder, and the object its serviceReference holds is cast
			// to AudioService.
			audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
			connected = true;
			updatePlayerControls();
			isProgressLoggingEnabled();
			if(audioService.getState() == AudioService.PlayerState.Paused) {
				startBlinking();
			}
			if(playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// When the service holds no playlist or an empty one, this screen's list is handed
				// over and playback starts from index 0.
				if(serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setStartOnLoad(isCachingEnabled());
				} else {
					// When the service already plays an equivalent list, its instance is adopted
					// here and pushed into the adapter, so the current index and player state
					// shown in rows come from what is playing.
					if(playlist.isSameAs(serviceList)) {
						playlist = serviceList;
						audioService.startIndex = 0;
						audioService.setStartOnLoad(isCachingEnabled());
						isCachingEnabled();
						AudioListAdapter adapter =
								(AudioListAdapter) recyclerView.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				}
				isCachingEnabled();
				// Fires once; clearing the flag stops a later reconnect from restarting the track.
				if(playOnConnect) {
					playTrack(0);
					playOnConnect = false;
				}
			}
			refreshModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			connected = false;
		}
	};

	private CacheSyncTask cacheSyncTask;
	private AudioCacheService cacheService;
	private CacheLoadTask cacheLoadTask;
	private boolean cacheBound;

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// On connect it keeps the cache service and loads the cache state from the file
		// Audio281153_cache.dat.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.loadCache("Audio281153_cache.dat");
			isCachingEnabled();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clears the bound flag and drops the load task.
			cacheBound = false;
			cacheLoadTask = null;
			isCachingEnabled();
		}
	};

	/**
	 * Visibility switches for the context-menu entries and the share action, read by
	 * onCreateContextMenu, onContextItemSelected and onCreateOptionsMenu.
	 */
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;

	/**
	 * Current phase of the blinking time label; starting false, the first tick hides the label.
	 */
	private boolean blinkOn = false;

	// Toggles the current time label while playback is paused
	private BlinkController blinkController = new BlinkController(new Runnable() {
		public void run() {
			if(currentTimeView != null) {
				if(blinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				// The flag flips after the visibility is applied, so successive ticks alternate
				// between hidden and shown.
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Polls the service position once per second and reschedules itself only while the service
	 * reports isPlaying, so the loop ends by itself when playback pauses or stops.
	 */
	private Runnable progressRunnable = new Runnable() {
		public void run() {
			if(audioService != null) {
				if(seekBar != null) {
					final int position = audioService.getCurrentPosition();
					// The service returns -1 when it has no position; the label then reads 0:00.
					if(position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					isProgressLoggingEnabled();
				}
			}
		}
	};

	/**
	 * Fixed feature switches: progress logging and caching return false, seeking and now-playing
	 * text return true.
	 */
	private static boolean isProgressLoggingEnabled() {
		return false;
	}

	private static boolean isCachingEnabled() {
		return false;
	}

	private static boolean isSeekEnabled() {
		return true;
	}

	private static boolean isNowPlayingTextEnabled() {
		return true;
	}

	/**
	 * Builds the share text for an item: the title followed by the non-empty parts among artist,
	 * album and year in parentheses, then the URI for streams, all wrapped in the listening_to
	 * string. Without a title only the URI is used; a null item gives an empty title.
	 */
	private String describeItem(AudioItem item) {
		String title = "";
		if(item != null) {
			String trackTitle = item.title;
			if(trackTitle != null && trackTitle.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				title = trackTitle;
				// Example: title "Song", empty artist, album "A", year "1999" gives "Song (A,
				// 1999)"; with artist "B" as well it gives "Song (B, A, 1999)".
				if(hasArtist || hasAlbum || hasYear) {
					title = title + " (";
					if(hasArtist) {
						title = title + artist;
						if(hasAlbum) {
							title = title + ", " + album;
						}
						if(hasYear) {
							title = title + ", " + year;
						}
					} else if(hasAlbum) {
						title = title + album;
						if(hasYear) {
							title = title + ", " + year;
						}
					} else if(hasYear) {
						title = title + year;
					}

					title = title + ")";
				}
				// For streams the URI is appended after a space, so a stream titled "Radio"
				// becomes "Radio " followed by its URI.
				if(item.isStream()) {
					if(title.length() > 0) {
						title = title + " ";
					}
					title = title + item.uri;
				}
			} else {
				String url = item.uri;
				if(url != null && url.length() > 0) {
					title = item.uri;
				} else {
					title = "";
				}
			}
		}
		return getString(R.string.listening_to, title);
	}

	/**
	 * Registers a fresh playlist with the persisted shuffle and repeat modes as the manager's
	 * current playlist, then asks the manager to expand it from the four track arrays and save the
	 * result to Audio281153_playlist.json. The outcome arrives as a PLAYLIST_EXPANDED or ERROR
	 * broadcast, and both stop the spinner started here.
	 */
	private void expandPlaylist() {
		Intent loadIntent = new Intent("com.fennelio.musik1.Audio281153.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio281153_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio281153/playlist_765923_633959_281153";
		builder.folderMode = Playlist.FolderMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.owner = getClass().getName();
		// The playlist is registered with the manager before the expand intent is sent.
		Audio281153_PlaylistManager.setCurrentPlaylist(builder.build());
		loadIntent.putExtra("com.fennelio.musik1.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio281153_track_files);
		loadIntent.putExtra("com.fennelio.musik1.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio281153_track_titles);
		loadIntent.putExtra("com.fennelio.musik1.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio281153_track_descriptions);
		loadIntent.putExtra("com.fennelio.musik1.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio281153_track_types);
		loadIntent.putExtra("com.fennelio.musik1.PlaylistManager.extra.FILENAME", "Audio281153_playlist.json");
		loadIntent.putExtra("com.fennelio.musik1.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(loadIntent);
		startRefreshAnimation();
	}

	/**
	 * Before API 23 there is no runtime write-settings grant, so the check passes; from API 23 it
	 * asks Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		return android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			case REQUEST_PERMISSION_RINGTONE: {
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_PERMISSION_NOTIFICATION: {
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_PERMISSION_ALARM: {
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Shows share as a toolbar action or removes it, and keeps the refresh item only when
	 * needRefreshAction is set; a spinner requested before the menu existed is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) startRefreshAnimation();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Passes false to the base class's three-argument menu hook.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	@SuppressLint("CommitPrefEdits")
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch(item.getItemId()) {
			case R.id.refresh: {
				// The scroll position is saved before re-expanding so setupList can restore it
				// once the new playlist arrives.
				savePosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			}
			case R.id.stop: {
				if(audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
				result = true;
				break;
			}
			// The shuffle items change and persist the mode but leave result false, so the base
			// class also sees the selection.
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			// The repeat items take effect only once a playlist exists; otherwise the selection
			// goes on to the base class.
			case R.id.repeat_mode_off: {
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			}
			// Only shows the no-current-track message.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			}
			// Share text priority: the service's now-playing text when prepared and not the
			// no_track placeholder, plus the stream URI for streams; otherwise the description of
			// the playlist's current item; if both are empty, the app name inside listening_to.
			case R.id.share: {
				String textToShare = "";
				final String titleText;

				if(audioService != null && audioService.isPrepared()) {
					titleText = audioService.getNowPlayingText();
					if(titleText != null && titleText.length() > 0 && !titleText.equals(getString(R.string.no_track))) {
						textToShare = getString(R.string.listening_to, titleText);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null) {
						if(currentItem.isStream()) {
							if(textToShare.length() > 0) textToShare = textToShare + " ";
							textToShare = textToShare + currentItem.uri;
						}
					}
				} else {
					if(playlist != null && playlist.getCurrentIndex() != -1) {
						textToShare = describeItem(playlist.getCurrentItem());
					}
				}
				if(textToShare.length() == 0) {
					textToShare = getString(R.string.listening_to, AppUtils.getAppName(this,
							defaultColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
				startActivity(shareIntent);
				result = true;
				break;
			}
			default:
				break;
		}
		// A handled item returns true without consulting the base class.
		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * Checks the radio items that match the persisted modes each time the menu opens; any repeat
	 * mode other than ALL_TRACKS or ONE_TRACK checks the off item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Playlist.ShuffleMode mode = getShuffleMode();
		MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
		if(submenuItem != null) {
			SubMenu submenu = submenuItem.getSubMenu();
			if(submenu != null) {
				MenuItem item = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(item != null) {
					item.setChecked(true);
				}
			}
		}
		submenuItem = menu.findItem(R.id.repeat_mode);
		if(submenuItem != null) {
			SubMenu subMenu = submenuItem.getSubMenu();
			if(subMenu != null) {
				MenuItem item;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch(repeatMode) {
					case ALL_TRACKS:
						item = subMenu.findItem(R.id.repeat_mode_all);
						break;
					case ONE_TRACK:
						item = subMenu.findItem(R.id.repeat_mode_single);
						break;
					case OFF:
						item = subMenu.findItem(R.id.repeat_mode_off);
						break;
					default:
						item = subMenu.findItem(R.id.repeat_mode_off);
						break;
				}
				if(item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int position = item.getItemId();
		boolean result = true;
		if (position != -1) {
			Intent intent;
			switch (item.getGroupId()) {
				case 1:
					if (showRingtoneMenu) {
						// With write-settings access the chain goes straight to the storage
						// permission; without it the user is first sent to the system settings
						// screen, and onActivityResult resumes the chain.
						if (canWriteSettings()) {
							requestSoundPermission(REQUEST_PERMISSION_RINGTONE, position);
						} else {
							requestWriteSettings(REQUEST_PERMISSION_RINGTONE, position);
						}
					}
					break;
				case 2:
					if (showNotificationMenu) {
						if (canWriteSettings()) {
							requestSoundPermission(REQUEST_PERMISSION_NOTIFICATION, position);
						} else {
							requestWriteSettings(REQUEST_PERMISSION_NOTIFICATION, position);
						}
					}
					break;
				case 3:
					if (showAlarmMenu) {
						if (canWriteSettings()) {
							requestSoundPermission(REQUEST_PERMISSION_ALARM, position);
						} else {
							requestWriteSettings(REQUEST_PERMISSION_ALARM, position);
						}
					}
					break;
				// Shares the chosen row rather than the playing track; errors are shown as long
				// toasts and no intent is started.
				case 4:
					if (showShareMenu) {
						intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String description = describeItem(audioItem);
								if (description.length() == 0) {
									description = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, description);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				// Stores the row's item and opens the progress dialog; onPrepareDialog starts the
				// matching background lookup.
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							trackInfoItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				// Starts a download of a cacheable, non-live item through the bound cache service,
				// or through an intent to AudioCacheService when it is not bound; the intent
				// carries AUTOPLAY true here and false in the next group.
				case 11:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true);
							} else {
								final Intent cacheIntent = new Intent("com.fennelio.musik1.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.fennelio.musik1.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.fennelio.musik1.extra.AUTOPLAY", true);
								startService(cacheIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, false);
							} else {
								final Intent cacheIntent = new Intent("com.fennelio.musik1.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.fennelio.musik1.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.fennelio.musik1.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
					break;
				// Cancelling needs the bound cache service; without it nothing happens.
				case 13:
					if (playlist != null && cacheService != null) {
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				// Both groups play the chosen row.
				case 14:
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Pauses only when the row is the current track of the playlist the service is
				// playing; setStartOnLoad(false) is applied before the pause intent.
				case 16:
					if (audioService != null && playlist != null) {
						final boolean isOurPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
						if (isOurPlaylistPlaying && playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setStartOnLoad(false);
							startService(new Intent(audioService.getPauseAction(), null,
									this, audioService.getClass()));
						}
					}
					break;
				// Same guard as the pause action, but sends the stop intent.
				case 17:
					if (audioService != null && playlist != null) {
						final boolean isOurPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
						if (isOurPlaylistPlaying && playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setStartOnLoad(false);
							startService(new Intent(audioService.getStopAction(), null,
									this, audioService.getClass()));
						}
					}
					break;
				// For the current track it seeks to 0 and, when the cache service is bound, resets
				// the saved cache progress; for any other row only the cache progress is reset,
				// which needs the cache service. The adapter is refreshed so rows show the new
				// progress.
				case 18:
					if (audioService != null && playlist != null) {
						final boolean isOurPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
						if (isOurPlaylistPlaying && playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setStartOnLoad(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(position), 0);
							}
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(position), 0);
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					break;
				// Deletes a cached download through the bound cache service, or through a DELETE
				// intent when it is not bound.
				case 19:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteDownload(audioItem.uri);
							} else {
								final Intent cacheIntent = new Intent("com.fennelio.musik1.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.fennelio.musik1.extra.FROM_URI", audioItem.uri);
								startService(cacheIntent);
							}
						}
					}
					break;
				default:
					result = super.onContextItemSelected(item);
			}
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	/**
	 * Tints the shuffle indicator with activeColor for SHUFFLE and inactiveColor otherwise; does
	 * nothing when the view is missing.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(button != null) {
			switch(mode) {
				case SHUFFLE: {
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SEQUENTIAL: {
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Applies the mode to both this screen's list and the service's list, persists it with a
	 * synchronous commit and shows an optional toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
		if(playlist != null) {
			playlist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = null;
		if(audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if(serviceList != null) {
			serviceList.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE) {
				// When the service holds a list containing all of this screen's items, such as the
				// same object just shuffled above, it is not shuffled a second time.
				if(playlist == null || !serviceList.containsAll(playlist)) {
					serviceList.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		if(toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one drawable; ALL_TRACKS and ONE_TRACK are tinted with activeColor
	 * and the rest with inactiveColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if(view != null) {
			switch(mode) {
				case ALL_TRACKS: {
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
					view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case OFF: {
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	@SuppressLint("CommitPrefEdits")
	private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
		if(audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if(playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if(toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Stores the pending action, then either asks for the storage permission, after an explanation
	 * dialog when the platform requests one, or applies the sound at once when the permission is
	 * already held. The permission result arrives in onRequestPermissionsResult with type as the
	 * request code.
	 */
	private void requestSoundPermission(final int type, final int trackIndex) {
		pendingType = type;
		pendingTrackIndex = trackIndex;
		if(ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showChoiceDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									// The dialog gives OK and Cancel the same listener; only the
									// positive button continues, and any other button drops the
									// pending action.
									case Dialog.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio281153.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingType);
										break;
									default:
										pendingType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								pendingType = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			switch(type) {
				case REQUEST_PERMISSION_RINGTONE:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_PERMISSION_NOTIFICATION:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_PERMISSION_ALARM:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Uses one listener for both buttons, so it must switch on which; a back press or outside
	 * touch goes to cancelListener instead.
	 */
	private void showChoiceDialog(final String message, final DialogInterface.OnClickListener listener,
								  final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == RC_WRITE_SETTINGS) {
			if(canWriteSettings()) {
				if(pendingType != -1 && pendingTrackIndex != -1) {
					requestSoundPermission(pendingType, pendingTrackIndex);
				}
			} else {
				pendingType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Saves the pending action and, on OK, opens the system write-settings screen for this package
	 * and expects the answer under RC_WRITE_SETTINGS.
	 */
	private void requestWriteSettings(final int type, final int trackIndex) {
		pendingType = type;
		pendingTrackIndex = trackIndex;
		showChoiceDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.fennelio.musik1"));
								startActivityForResult(intent, RC_WRITE_SETTINGS);
								break;
							default:
								pendingType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * True when the telephony service is missing or reports any phone type other than
	 * PHONE_TYPE_NONE, so a device without a phone radio returns false; this hides the ringtone
	 * entry and blocks setting a ringtone.
	 */
	private boolean isOnCellular() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * statusText is updated even when the title view cannot be found, so the text can still be
	 * saved and restored.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if(titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if(titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Stopping puts the label back to visible, since the blink may have left it hidden; nothing
	 * happens until the time view exists.
	 */
	private void stopBlinking() {
		if(blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if(blinkController != null) {
			blinkController.start();
		}
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String msg) {
		if(msg != null && msg.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Looks up the seek bar when it is not cached, then moves it and the time label to zero.
	 */
	private void resetProgress() {
		if(seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if(seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Stores the first fully visible row, with NO_POSITION mapped to 0, together with the
	 * playlist's player state and current index; the synchronous commit writes them before the
	 * activity leaves the screen. Nothing is stored until the layout manager exists.
	 */
	private void savePosition() {
		if(layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putInt(PREF_LISTINDEX, index);
					if(playlist != null) {
						editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display label; only the ringtone, notification and alarm
	 * types are accepted, and any other value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String msg;
		switch(type) {
			case RingtoneManager.TYPE_RINGTONE: {
				msg = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				msg = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				msg = getString(R.string.alarm_sound);
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return msg;
	}

	@SuppressWarnings("deprecation")
	private void setAsSound(final int index, final int type) {
		String storageState = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(storageState)) {
			if(playlist != null) {
				AudioItem item = null;
				if(playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if(item != null) {
					if(item.type.isLiveStream()) {
						Toast.makeText(Audio281153.this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						if(!isOnCellular() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(Audio281153.this,
									R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(Audio281153.this, SetRingtoneService.class);
							intent.putExtra("com.fennelio.musik1.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.fennelio.musik1.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.fennelio.musik1.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(Audio281153.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio281153.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio281153.this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewStub viewStub;

		setToolbarTitle(R.string.Audio281153_activity_title);

		viewStub = (ViewStub)findViewById(R.id.music_controls);
		if(viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id from its own layout instead of taking a
			// new one.
			viewStub.setInflatedId(View.NO_ID);
			if(viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button;
		button = (ImageButton)findViewById(R.id.prev);
		if(button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if(button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if(button != null) {
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The recycler view is required by the layout; it is used without a null check here and in
		// several handlers.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(defaultColor == -1) {
			defaultColor = AppUtils.getDefaultColor(this);
		}
		boolean needPlaylistLoad = false;
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key matches the one written in onSaveInstanceState and must stay identical in
			// both places.
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup or info dialog that was in progress makes the playlist reload with a
			// maximum age of 0 instead of one day.
			needPlaylistLoad = trackInfoItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		playOnConnect = false;

		// The manager is idle: expandable track sets are loaded from the saved playlist file
		// through the manager, and others are built directly from the resource arrays and shown.
		if(!Audio281153_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio281153_track_types,
					R.array.Audio281153_track_files);

			if(playlistExpandable) {
				needRefreshAction = true;
				final long maxAgeMillisecs = showingTrackInfo || needPlaylistLoad ? 0L : DateUtils.DAY_IN_MILLIS;
				loadPlaylistIfStale(maxAgeMillisecs);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = "Audio281153/playlist_765923_633959_281153";
				builder = builder.withResources(this, R.array.Audio281153_track_files,
						R.array.Audio281153_track_titles,
						R.array.Audio281153_track_descriptions,
						R.array.Audio281153_track_types);
				builder.folderMode = Playlist.FolderMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.owner = getClass().getName();
				playlist = builder.build();
				setupList();
			}
		} else {
			// On a fresh start the flags are computed here; after recreation they came from the
			// saved state. A running expansion restarts the spinner, which the expansion broadcast
			// later stops.
			if(savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio281153_track_types, R.array.Audio281153_track_files);
			}

			if(Audio281153_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display defDisplay =
				((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(defDisplay != null) {
			displayRotation = defDisplay.getRotation();
		}
		// -1 tells applyToolbarColors to take its colors from the toolbar theme.
		applyToolbarColors(-1);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}

	@Override
	protected void onPause() {
		// Saves the scroll position and player state whenever the screen leaves the foreground.
		super.onPause();
		savePosition();
		retaining = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if(playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio281153_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if(!connected && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.fennelio.musik1.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.fennelio.musik1.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if(audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fennelio.musik1.broadcast.STATE_CHANGED");
			filter.addAction("com.fennelio.musik1.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fennelio.musik1.broadcast.POSITION_CHANGED");
			filter.addAction("com.fennelio.musik1.broadcast.TRACK_CHANGED");
			filter.addAction("com.fennelio.musik1.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}
		if(ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fennelio.musik1.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fennelio.musik1.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if(playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fennelio.musik1.Audio281153.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fennelio.musik1.Audio281153.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fennelio.musik1.Audio281153.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fennelio.musik1.Audio281153.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fennelio.musik1.Audio281153.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		// The controls are refreshed now, and again in onServiceConnected once the service
		// arrives.
		updatePlayerControls();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if(playlistExpandable && !Audio281153_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}
		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if(connected || bindRequested) {
			unbindService(playerConnection);
			connected = false;
			bindRequested = false;
		}
		if(audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if(ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Clearing titleView also makes updatePlayerControls refill the title from the service the
		// next time it runs with a prepared service.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Acts only while the service holds this screen's playlist, so events about another
		 * playlist leave the controls untouched.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(isPlayingPlaylist()) {
				if("com.fennelio.musik1.broadcast.STATE_CHANGED".equals(action)) {
					String stateString =
							intent.getStringExtra("com.fennelio.musik1.extra.STATE");
					intent.getIntExtra("com.fennelio.musik1.extra.PLAYER_TYPE", 0);
					// The STATE extra must hold the name of a PlayerState constant; valueOf throws
					// on null or on any other string.
					AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);

					switch(state) {
						case Preparing:
							if(audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopBlinking();
							if(seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;

						case Playing:
							isSeekEnabled();
							updatePlayerControls();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
							break;
						// Stopped resets the progress and clears the title, unless it is already
						// empty or shows the no_track placeholder.
						case Stopped:
							resetProgress();
							updatePlayPauseButtons(false);
							stopBlinking();
							if(statusText == null || statusText.equals(getString(R.string.no_track))) {
							} else {
								setTrackTitle("");
							}
							break;
						default:
							break;
					}

					// Every state change refreshes the rows so their playing indicators follow the
					// service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if("com.fennelio.musik1.broadcast.POSITION_CHANGED".equals(action)) {
					if(seekBar != null) {
						int position = intent.getIntExtra("com.fennelio.musik1.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					} else {
						isProgressLoggingEnabled();
					}
				} else if("com.fennelio.musik1.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					isNowPlayingTextEnabled();
					String nowPlayingText =
							intent.getStringExtra("com.fennelio.musik1.extra.NOW_PLAYING_TEXT");
					// An empty text becomes the no_track placeholder; when the service is stopped
					// and the title shows something else, the title is cleared instead.
					if(nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else {
						if(audioService != null &&
								audioService.getState() == AudioService.PlayerState.Stopped) {
							if(statusText == null || statusText.equals(getString(R.string.no_track))) {
							} else {
								nowPlayingText = "";
							}
						}
					}
					setTrackTitle(nowPlayingText);
				} else if("com.fennelio.musik1.broadcast.TRACK_CHANGED".equals(action)) {
				} else if("com.fennelio.musik1.broadcast.ERROR".equals(action)) {
					// A null error message leaves the title unchanged.
					String errorMsg =
							intent.getStringExtra("com.fennelio.musik1.extra.ERROR_MESSAGE");
					if(errorMsg != null) {
						setTrackTitle(errorMsg);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.fennelio.musik1.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if("com.fennelio.musik1.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Handles the manager's outcomes. Loaded and expanded both adopt the manager's current
		 * playlist with the persisted modes, sync it with the service and rebind the list. Only
		 * the loaded case saves the file again, since the expand request already asks for a save.
		 * Not-loaded falls back to expanding, and an expansion error stops the spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.fennelio.musik1.Audio281153.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, because it compares the
				// service's list against the old playlist to decide whether the service follows
				// the new one.
				boolean matchesService = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio281153_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					setupList();
					refreshModeIcons();
					savePlaylistFile();
					// Only when the service had no playlist or this screen's old one does it take
					// the new list and restart from index 0.
					if(matchesService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					isSeekEnabled();
					updatePlayerControls();
					isProgressLoggingEnabled();
					// Blinking resumes only when the service is paused on this screen's playlist.
					if(audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}
					isCachingEnabled();
				}
			} else if("com.fennelio.musik1.Audio281153.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if("com.fennelio.musik1.Audio281153.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean matchesService = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio281153_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					setupList();
					refreshModeIcons();
					if(matchesService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					isCachingEnabled();
				}
				stopRefreshAnimation();
			} else if("com.fennelio.musik1.Audio281153.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if("com.fennelio.musik1.Audio281153.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusName =
						intent.getStringExtra("com.fennelio.musik1.PlaylistManager.extra.STATUS");
				if(statusName != null) {
					// The STATUS extra must hold a PlaylistStatus constant name; valueOf throws
					// otherwise.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch(status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * With the menu item present the spinner layout becomes its action view; without it the
	 * request is stored for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if(refreshItem != null) {
			refreshItem.setActionView(R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the deferred request too, so a later menu rebuild does not restart the spinner.
	 */
	private void stopRefreshAnimation() {
		if(refreshItem != null) {
			refreshItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Asks the manager to load Audio281153_playlist.json, passing the maximum acceptable file age
	 * in milliseconds; the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistIfStale(final long maxAgeMillisecs) {
		final Intent intent = new Intent("com.fennelio.musik1.Audio281153.PlaylistManager.action.LOAD", null,
				this, Audio281153_PlaylistManager.class);
		intent.putExtra("com.fennelio.musik1.PlaylistManager.extra.FILENAME", "Audio281153_playlist.json");
		intent.putExtra("com.fennelio.musik1.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Registers the current playlist with the manager before sending the SAVE intent.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.fennelio.musik1.Audio281153.PlaylistManager.action.SAVE", null,
				this, Audio281153_PlaylistManager.class);
		intent.putExtra("com.fennelio.musik1.PlaylistManager.extra.FILENAME", "Audio281153_playlist.json");
		Audio281153_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Carries the service's playback position over to a newly loaded list before handing it to the
	 * service. When the service's list does not match this screen's, it continues only if the
	 * service's list is the same playlist as the new one, and then finds the playing track's index
	 * and copies the player state.
	 */
	private void syncPlaylist(Playlist newPlaylist) {
		if(audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if(serviceList != null) {
				Playlist.syncState();
				if(!serviceList.matches(playlist)) {
					if(!serviceList.isSameAs(newPlaylist)) {
						// The service plays a different playlist, so it is left alone and keeps
						// its own list.
						return;
					}
					int trackIndex = serviceList.getCurrentIndex();
					// Example: the service's index is 3 but item 3 is not the playing item, so the
					// playing item is searched in the new list first by item and then by URI; a
					// hit at 5 sets index 5, while -1 fails isValidIndex and leaves the new list's
					// index unchanged.
					if(trackIndex == -1 || !AudioItem.sameTrack(
							serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if(trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if(newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			// Also reached when the service holds no playlist, so the service takes the new list
			// and starts from index 0.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Marks the row as current, looks the item up through the adapter and, when both the item and
	 * the service exist, gives the playlist to the service and sends a play intent with the row
	 * index. When not yet connected it binds as well and sets bindRequested so onStop unbinds.
	 */
	private void playTrack(int position) {
		if(playlist != null) {
			playlist.setCurrentIndex(position);
		}
		final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if(adapter != null) {
			item = adapter.getItem(position);
		}
		if(item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setStartOnLoad(false);
			final Intent playIntent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			playIntent.putExtra("com.fennelio.musik1.extra.TRACK_INDEX", position);
			startService(playIntent);
			// Clearing the cached title view makes updatePlayerControls take the title from the
			// service.
			titleView = null;
			if(!connected) {
				bindRequested = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerControls();
			}
		}
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row
	 * stored by savePosition, 0 when none is stored.
	 */
	private void setupList() {
		if(recyclerView != null) {
			if(recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
						R.layout.audio_list_row_audio281153));
			} else {
				AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
				if(adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null) {
				int index = prefs.getInt(PREF_LISTINDEX, 0);
				if(layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			if(playOnConnect && playlist != null && audioService != null) {
				boolean isOurPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||: play when the service is stopped, or when it is paused
				// on a different playlist.
				if(audioService.isStopped() || audioService.isPaused() && !isOurPlaylist) {
					playTrack(0);
				}
				playOnConnect = false;
			}
		}
	}

	/**
	 * Shows the pause button only when an update is requested and the service holds this screen's
	 * playlist; in every other case the play button is shown.
	 */
	private void updatePlayPauseButtons(boolean updateNeeded) {
		boolean weArePlaying = false;
		if(updateNeeded) {
			if(isPlayingPlaylist()) {
				weArePlaying = true;
			}
		}
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			if(weArePlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if(weArePlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Compares playlists only; it is true for a paused or stopped service that still holds this
	 * screen's list.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * True only for a non-empty URL whose cache file path, as given by the bound cache service,
	 * exists on disk.
	 */
	private boolean hasCacheFile(String url) {
		return cacheService != null && url != null && url.length() > 0
				&& new File(cacheService.getFilePath(url)).exists();
	}

	/**
	 * Looks the seek bar up again each call. It is enabled only while the service holds this
	 * screen's playlist; when prepared it gets the duration as its maximum, the current position
	 * and the total time, and polling starts if playing.
	 */
	private void updatePlayerControls() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null) {
			if(audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if(audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if(titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					final int position = audioService.getCurrentPosition();
					if(position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					final int duration = audioService.getDuration();
					if(duration != -1) {
						setTotalTime(TimeFormat.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Only user drags seek, so the programmatic setProgress calls from polling
						// and broadcasts do not feed back into the service.
						if(fromUser) {
							if(audioService != null) {
								if(isPlayingPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormat.format(progress));
							}
						}
					}
				});
				// Play/pause buttons follow the service's isPlaying result.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The label is looked up lazily and kept.
	 */
	private void setCurrentTime(String time) {
		if(currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if(totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if(totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	@Override
	public void onItemClicked(int position) {
		if(position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onClick(View view) {
		if(view != null) {
			final int id = view.getId();
			if(id == R.id.play) {
				if(audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					final Intent playIntent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					playIntent.putExtra("com.fennelio.musik1.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.fennelio.musik1.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if(id == R.id.pause) {
				if(audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass()));
				}
			} else if(id == R.id.stop) {
				if(audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
			} else if(id == R.id.prev) {
				if(isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass()));
				} else {
					if(playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if(id == R.id.next) {
				if(isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null,
							this, audioService.getClass()));
				} else {
					if(playlist != null) {
						playlist.advance(Playlist.ExpandTrigger.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if(id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE with a toast for the new state.
				final Playlist.ShuffleMode mode = getShuffleMode();
				if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if(id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
				// step.
				final Playlist.RepeatMode mode = getRepeatMode();
				switch(mode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					}
					default:
						break;
				}
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if(playlist != null && playlist.isValidIndex(position)) {
			final AudioItem item = playlist.getItem(position);
			if(item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(showRingtoneMenu && isOnCellular()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if(showNotificationMenu) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if(showAlarmMenu) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(showShareMenu) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			case DIALOG_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setCancelable(true).
						setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int button) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			}
			case DIALOG_GETTING_TRACK_INFO: {
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if(infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				};
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(cancelListener);
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView textView;
		View headingView;
		View lineView;
		if(id == DIALOG_TRACK_INFO) {
			if(showingTrackInfo && trackInfoView != null) {
				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(textView != null) {
					if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				headingView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist == null || trackInfoArtist.length() <= 0) {
					if(headingView != null)
						headingView.setVisibility(View.GONE);
					if(lineView != null)
						lineView.setVisibility(View.GONE);
					if(textView != null)
						textView.setVisibility(View.GONE);
				} else {
					if(headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if(lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if(textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
					if(headingView != null)
						headingView.setVisibility(View.GONE);
					if(lineView != null)
						lineView.setVisibility(View.GONE);
					if(textView != null)
						textView.setVisibility(View.GONE);
				} else {
					if(headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if(lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if(textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear == null || trackInfoYear.length() <= 0) {
					if(headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if(lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if(textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if(headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if(lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if(textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
					if(headingView != null)
						headingView.setVisibility(View.GONE);
					if(lineView != null)
						lineView.setVisibility(View.GONE);
					if(textView != null)
						textView.setVisibility(View.GONE);
				} else {
					if(headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if(lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if(textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription == null || trackInfoDescription.length() <= 0) {
					if(headingView != null)
						headingView.setVisibility(View.GONE);
					if(lineView != null)
						lineView.setVisibility(View.GONE);
					if(textView != null)
						textView.setVisibility(View.GONE);
				} else {
					if(headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if(lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if(textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							// Posted so the scroll runs after the dialog has laid out its text;
							// the saved offset is restored only when a description is shown.
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
			}
		} else if(id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem trackInfoItem = this.trackInfoItem;
			if(trackInfoItem != null) {
				// A live stream is fetched only when its URL differs from lastBadUrl; otherwise
				// the info opens with empty stream details.
				if(trackInfoItem.type.isLiveStream()) {
					if(isNewBadUrl(trackInfoItem.uri)) {
						this.trackInfoItem = trackInfoItem;
						final Audio281153_StreamInfoListener listener = new Audio281153_StreamInfoListener(this, trackInfoItem);
						final MetadataFetchTask task = new MetadataFetchTask(listener);
						infoTask = task;
						task.execute(trackInfoItem.uri);
					} else {
						showTrackInfo(trackInfoItem, TrackInfo.empty());
					}
				} else {
					this.trackInfoItem = trackInfoItem;
					final Audio281153_FileInfoListener listener = new Audio281153_FileInfoListener(this, trackInfoItem);
					if(trackInfoItem.isAsset()) {
						final AssetInfoTask task = new AssetInfoTask(listener);
						infoTask = task;
						try {
							String assetPath = trackInfoItem.uri;
							String assetDir = playlist != null ? playlist.folder : null;
							// The asset path is prefixed with the playlist folder, so folder
							// "tracks" and URI "a.mp3" give "tracks/a.mp3".
							if(assetDir != null && !"".equals(assetDir)) {
								assetPath = assetDir + "/" + assetPath;
							}
							// AssetManager.openFd throws IOException for a missing or compressed
							// asset; the catch then shows the info without tags.
							task.execute(getAssets().openFd(assetPath));
						} catch(IOException e) {
							e.printStackTrace();
							infoTask = null;
							this.trackInfoItem = null;
							if(handler != null) {
								handler.post(new Audio281153_ShowInfoWithoutTags(this, trackInfoItem));
							}
						}
					} else {
						// Items that are neither live streams nor assets get a BitrateTask on
						// their URI.
						BitrateTask bitrateTask = new BitrateTask(listener);
						infoTask = bitrateTask;
						bitrateTask.execute(trackInfoItem.uri);
					}
				}
			} else {
				if(handler != null) {
					handler.post(new Audio281153_TrackInfoUnavailable(this));
				}
			}
		}
	}

	/**
	 * False for null and for the URL stored as lastBadUrl.
	 */
	private boolean isNewBadUrl(String url) {
		return url != null && !url.equals(lastBadUrl);
	}

	/**
	 * Builds the dialog texts: the stream title after a blank line below the item title, plus a
	 * status block with online state, listeners, peak, maximum and bitrate. Artist, album and year
	 * are always cleared and the description comes from the item. The empty-info check compares by
	 * reference with TrackInfo.empty().
	 */
	private void fillTrackInfo(AudioItem item, TrackInfo info) {
		String title = item.title;
		if(info != null && info != TrackInfo.empty()) {
			String newline = System.getProperty("line.separator");
			String streamTitle = info.getStreamTitle();
			if(streamTitle.length() > 0) {
				title += newline + newline + streamTitle;
			}
			// A streamStatus of 0 reads as offline; any other value reads as online.
			String shoutcastStatus = info.streamStatus != 0 ?
					getString(R.string.metadata_status_online) :
					getString(R.string.metadata_status_offline);
			shoutcastStatus += newline +
					getString(R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners);
			shoutcastStatus += newline +
					getString(R.string.metadata_peak_listeners, info.peakListeners);
			shoutcastStatus += newline +
					getString(R.string.metadata_max_listeners, info.maxListeners);
			shoutcastStatus += newline +
					getString(R.string.metadata_bitrate, info.bitrate);
			trackInfoShoutcast = shoutcastStatus;
		} else {
			trackInfoShoutcast = "";
		}
		trackInfoTitle = title;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the task and pending item at once, then on the handler's main thread replaces the
	 * progress dialog with the info dialog scrolled to the top.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo info) {
		infoTask = null;
		trackInfoItem = null;
		if(handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Static entry point that lets the helper listener classes show the info on a given activity.
	 */
	static void showTrackInfo(Audio281153 activity, AudioItem item, TrackInfo info) {
		activity.showTrackInfo(item, info);
	}

	/** For _FileInfoListener and _ShowInfoWithoutTags: the lookup is over, so the task and the pending item are cleared. */
	static void resetTrackState(Audio281153 activity) {
		activity.infoTask = null;
		activity.trackInfoItem = null;
	}

	/** For _FileInfoListener and _ShowInfoWithoutTags: the info dialog opens at its top. */
	static void resetTrackInfoScroll(Audio281153 activity) {
		activity.trackInfoScrollY = 0;
	}

	/** For _FileInfoListener and _ShowInfoWithoutTags: syncs the play/pause buttons with the service. */
	static void refreshPlaybackUi(Audio281153 activity) {
		activity.updatePlayPauseButtons(activity.audioService != null && activity.audioService.isPlaying());
	}

	private void refreshModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * The stored preference wins, defaulting to SEQUENTIAL; the playlist and service fallbacks
	 * apply only when no preferences object is returned. A stored name that is not a constant
	 * makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if(mode == null) {
			if(playlist != null) {
				mode = playlist.shuffleMode;
			} else if(audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Same order as getShuffleMode, with OFF as the default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		if(mode == null) {
			if(playlist != null) {
				mode = playlist.repeatMode;
			} else if(audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
		if(bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if(controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(textColor);
	}

	/**
	 * activeColor comes from the given text color, or from the toolbar theme when -1 is passed and
	 * the theme resource exists. inactiveColor starts equal to activeColor and is replaced by the
	 * theme's alternate when one is defined. Playback buttons and labels take the active color and
	 * the shuffle and repeat indicators the inactive one.
	 */
	private void applyToolbarColors(int textColor) {
		if(textColor == -1) {
			int resId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
			if(resId != 0) {
				activeColor = ThemeAttrs.getThemeColor(ThemeAttrs.obtainTheme(this, resId));
			}
		} else {
			activeColor = textColor;
		}
		inactiveColor = activeColor;
		int resId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
		if(resId != 0) {
			inactiveColor = ThemeAttrs.getThemeColorOr(ThemeAttrs.obtainTheme(this, resId),
					activeColor);
		}
		ImageView button;
		if((button = (ImageView)findViewById(R.id.play)) != null) {
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		if((button = (ImageView)findViewById(R.id.pause)) != null) {
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView label;
		if((label = (TextView)findViewById(R.id.track_title)) != null) {
			label.setTextColor(activeColor);
		}
		if((label = (TextView)findViewById(R.id.time_current)) != null) {
			label.setTextColor(activeColor);
		}
		if((button = (ImageView)findViewById(R.id.prev)) != null) {
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		if((button = (ImageView)findViewById(R.id.next)) != null) {
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		if((button = (ImageView)findViewById(R.id.indicator_shuffle)) != null) {
			button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		if((button = (ImageView)findViewById(R.id.indicator_repeat)) != null) {
			button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		if((label = (TextView)findViewById(R.id.time_total)) != null) {
			label.setTextColor(activeColor);
		}
	}

	/**
	 * Reconciles cache entries with the playlist and the service on a worker thread and returns
	 * whether any entry changed; onPostExecute then refreshes the rows. It reads the fields of the
	 * activity stored in its activity field.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio281153 activity;

		@Override
		protected final Object doInBackground(Object[] inObjects) {
			boolean dirty = false;
			final Audio281153 a = activity;
			if(a.playlist != null && a.cacheService != null) {
				final boolean cacheAvailable = CachePreferences.isCacheAvailable();
				final boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				if(a.audioService != null) {
					boolean isPlaylistPlaying = a.playlist.isSameAs(a.audioService.getPlaylist());
					// When the service plays another playlist, items are compared against
					// AudioItem.empty() instead of the playing item.
					AudioItem currentItem = isPlaylistPlaying ?
							a.audioService.getCurrentItem() : AudioItem.empty();
					final int n = a.playlist.size();
					// The loop checks isCancelled on every pass, so cancelling in onStop stops the
					// scan between items.
					for(int i = 0; i < n && !isCancelled(); ++i) {
						final AudioItem item = a.playlist.getItem(i);
						if(item != null) {
							final String url = item.uri;
							final boolean isCurrentItem = item.isSameTrack(currentItem);
							if(a.cacheService.contains(url)) {
								final CacheItem cacheItem = a.cacheService.getItem(url);
								if(cacheItem.downloaded) {
									// A downloaded entry is marked incomplete when the cache is
									// unavailable or its file is no longer on disk.
									final boolean doRemoveItem = !(cacheAvailable && a.hasCacheFile(url));
									if(doRemoveItem) {
										a.cacheService.setComplete(url, false);
										dirty = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries start downloading only when auto-download is on
								// and the item is cacheable and not live.
								if(autoDownload && state == CacheItem.CacheState.QUEUED) {
									if(item.isCacheable() && !item.type.isLiveStream()) {
										a.cacheService.download(item.uri, false, false);
									}
								} else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if(!isPlaylistPlaying || !isCurrentItem) {
										a.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										dirty = true;
									}
								}
							}
							// The current track gets STREAMING or PLAYING while it plays, and
							// PAUSED while paused; any other service state leaves it as it is.
							if(isPlaylistPlaying && isCurrentItem) {
								if(a.audioService.isPlaying()) {
									if(a.audioService.isStreaming()) {
										a.cacheService.setStatus(url,
												CacheItem.CacheState.STREAMING);
										dirty = true;
									} else {
										a.cacheService.setStatus(url,
												CacheItem.CacheState.PLAYING);
										dirty = true;
									}
								} else if(a.audioService.isPaused()) {
									a.cacheService.setStatus(url,
											CacheItem.CacheState.PAUSED);
									dirty = true;
								}
							}
						}
					}
				} else {
					// Without a service only the downloaded-file check runs.
					final int n = a.playlist.size();
					for(int i = 0; i < n && !isCancelled(); ++i) {
						final AudioItem item = a.playlist.getItem(i);
						if(item != null) {
							final String url = item.uri;
							if(a.cacheService.contains(url)) {
								final CacheItem cacheItem = a.cacheService.getItem(url);
								if(cacheItem.downloaded) {
									final boolean doRemoveItem = !(cacheAvailable && a.hasCacheFile(url));
									if(doRemoveItem) {
										a.cacheService.setComplete(url, false);
										dirty = true;
									}
								}
							}
						}
					}
				}
			}
			return dirty;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The background result is a Boolean; a cancelled task does not refresh the rows.
			final boolean dirty = (Boolean)result;
			if(!isCancelled()) {
				final Audio281153 a = activity;
				if(dirty && a.recyclerView != null) {
					RecyclerView.Adapter adapter = a.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isCachingEnabled();
		}
	}

}
