/*
 * Runs a music player screen. It binds to AudioService for playback and to AudioCacheService for
 * downloaded copies, shows the playlist in a RecyclerView, and keeps the play/pause buttons, seek
 * bar, time labels and shuffle/repeat indicators in step with the service's broadcasts. The
 * playlist is either built straight from resource arrays or, when it is expandable, loaded,
 * expanded and saved by Audio280952_PlaylistManager, which reports back through
 * PlaylistManagerReceiver. Binding and the three broadcast receivers are set up in onStart and
 * torn down in onStop, so service-driven UI updates only happen while the screen is visible.
 * Context menu actions set ringtones after a chain of permission checks, share text, fetch track
 * metadata into a dialog, or drive the cache service.
 */
package com.fennelio.musik1;

import android.Manifest;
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
import android.os.Build;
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
 * Acts as its own click listener for the control buttons and as the list adapter's context-menu
 * creator and item-click listener, so all list and control input comes back into this activity's
 * methods.
 */
public class Audio280952 extends AndromoActivity implements
        View.OnClickListener,
        AudioListAdapter.ContextMenuCreator,
        AudioListAdapter.ItemClickListener {

    private static boolean enabledFlag = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();

    /**
     * Assigned only by onToolbarSwatchReady, and only when it gets a color other than -1; it also
     * paints the controls background.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, even when no title view exists yet. It is saved across
     * restarts, and the stop handling compares it with the no_track string to decide whether to
     * blank the title.
     */
    private String statusText;
    /**
     * Set when playerConnection connects and cleared in onDestroy. Every use checks it for null
     * because clicks and broadcasts can arrive before the bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Tracks the cache binding; cacheService can still be null while the binding is pending.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop, so a sync never outlives the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once when dialog 2 is first created. onPrepareDialog fills its fields, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. It is saved only while the dialog shows, and is reset to
     * 0 whenever new info is loaded.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings hold what dialog 2 displays. They are filled by showTrackInfo or by
     * the file metadata listener, and they survive restarts through the saved instance state; an
     * empty value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up. It is saved as a
     * parcelable so a restart can resume the fetch, and set back to null when a fetch ends or is
     * cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task, if any. It is cancelled with interruption when the progress
     * dialog is cancelled and in onDestroy.
     */
    ProgressTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata fetch failed, so the same stream is not fetched
     * again. Being volatile, a write from a task callback is seen at once by readers on other
     * threads.
     */
    volatile String lastBadUrl;
    /**
     * Whether the resource track list can be expanded by the playlist manager; this picks between
     * the load/expand path and the direct build. It also decides whether onStop saves and
     * onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next adapter refresh or service connection starts track 0 and clears the
     * flag. onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null until onCreateOptionsMenu runs with needRefreshAction set.
     */
    private MenuItem refreshMenuItem;
    /**
     * A deferred request to show refresh progress, made while refreshMenuItem did not exist yet.
     * onCreateOptionsMenu replays it once the item exists.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be visible. The dialog's own listeners clear it, and
     * a restart with it set makes onCreate load with no age limit.
     */
    boolean showingTrackInfo;
    /**
     * The activity's view of the playlist. When it has the same content as the service's playlist,
     * the service's instance replaces it so both share one object.
     */
    private Playlist playlist;
    /**
     * Cleared whenever the cache service disconnects.
     */
    private CacheLoadTask cacheSession;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the default color has not been looked up; onCreate fills it from AppUtils.
     */
    int defaultColor = -1;
    /**
     * Pending permission flow: the request code (1 ringtone, 2 notification, 3 alarm) and the list
     * index it applies to. -1 in either field means no request is pending; every success, refusal
     * or cancel path resets both.
     */
    private int permissionRequestCode = -1;
    private int permissionItemId = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * ARGB tints. applyThemeColors overwrites both from the theme, and the default inactive color
     * equals the active one.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceStarting stops onStart from issuing a second bindService while one is in flight.
     * serviceBound becomes true only when the connection callback arrives, and onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Flags that decide which context menu entries exist and whether the matching actions run. The
     * share action flag also decides whether the toolbar share item is kept.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Current blink phase for the time label; it flips on every blinker tick.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Connection to AudioService. On connect it captures the service, refreshes the seek bar,
     * reconciles playlists and restores the indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service; get() returns the service instance
            // that the rest of the activity calls directly.
            audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            serviceBound = true;
            // Refreshes the seek bar first so the position and buttons reflect whatever the
            // service was already doing before this screen bound.
            updateSeekBar();
            // A service that is already paused gets the blinking time display straight away,
            // matching what the Paused broadcast would have done.
            if (audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Share the playlist with the service, keeping the service's playlist when it is the same.
            if (playlist != null && audioService != null) {
                // Three cases: the service has nothing, so it takes this list; the service has an
                // equal list, so this activity adopts the service's instance; or the service plays
                // something else, which is left alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service has no playlist, so give it the activity's playlist.
                    audioService.setPlaylist(playlist);
                    // Resetting startIndex and turning auto play off means handing over the list
                    // does not start or shift playback by itself.
                    audioService.startIndex = 0;
                    audioService.setStartOnLoad(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Adopting the service's object keeps its current index and shuffle order, so
                    // the list rows mark the track that is actually playing.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setStartOnLoad(false);

                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A start requested before the bind completed is carried out now, from the first
                // track.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Update the button states.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Same binder pattern as the player connection.
            cacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            cacheBound = true;
            // Points the cache service at this screen's own cache file, so its entries are kept
            // apart from other screens.
            cacheService.switchCache("Audio280952_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Dropping the session here means nothing keeps using it after the service is gone.
            cacheSession = null;
        }
    };

    // Toggles the current time display while playback is paused.
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. The runnable reposts itself only when
     * isPlaying() is still true, so polling stops by itself after a pause or stop. It also stops
     * once onStop has cleared progressBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int progress = audioService.getCurrentPosition();
                    // -1 means the service has no position; the label then reads 0:00.
                    if (progress != -1) {
                        progressBar.setProgress(progress);
                        setCurrentTime(TimeFormat.format(progress));
                    } else {
                        progressBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share/now-playing line. For example, title "Song", artist "A", no album and year
     * "1999" gives "Song (A, 1999)", and a remote item adds a space and its URI. With no title
     * only the URI is used, without the extra metadata or the remote suffix. A null item passes an
     * empty string into the listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String fileTitle = item.uri;
                if (fileTitle != null && fileTitle.length() > 0) {
                    nowPlayingText = item.uri;
                }
            } else {
                nowPlayingText = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses appear only when at least one of artist, album or year is
                // non-empty; the else-if chain avoids a leading comma when artist or album is
                // missing.
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText = nowPlayingText + " (";
                    if(hasArtist) {
                        nowPlayingText = nowPlayingText + artist;
                        if (hasAlbum) {
                            nowPlayingText = nowPlayingText + ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText = nowPlayingText + album;
                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText = nowPlayingText + year;
                    }
                    nowPlayingText = nowPlayingText + ")";
                }
                // Remote items carry their URI so a shared message points at the stream; local
                // files do not expose a path.
                if (item.isStream()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }
                    nowPlayingText = nowPlayingText + item.uri;
                }
            }
        }

        // Every path returns the formatted listening_to string, so the result contains that
        // string's fixed text even when nowPlayingText is empty.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Second step of the ringtone flow, after the write-settings check. It records the request so
     * the dialog listener or onRequestPermissionsResult can finish it later. If storage write is
     * already granted, it sets the sound at once and clears the pending fields.
     */
    private void requestWriteStorageAndSet(int requestCode, int itemId) {
        permissionRequestCode = requestCode;
        permissionItemId = itemId;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Codes other than 1, 2 and 3 set nothing but still clear the pending fields below.
            switch (requestCode) {
                case 1:
                    setRingtoneOf(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOf(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOf(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionItemId = -1;
        } else {
            // When the platform says a rationale should be shown, the request waits behind an
            // explanation dialog; otherwise the system prompt is raised directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show message about why we need the permission.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads permissionRequestCode at click time; a cancel or negative
                                // choice in between has already reset it to -1.
                                ActivityCompat.requestPermissions(Audio280952.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Any answer other than the positive button drops the pending
                                // request, so a later grant result does not act on a stale item.
                                permissionRequestCode = -1;
                                permissionItemId = -1;
                                break;
                        }
                    }
                };
                // Dismissing the dialog without a button counts as a refusal.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionItemId = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // Request the file permission directly.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. maxAgeMillis is passed on
     * as an age limit. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver, which expands the resource list in the second case.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent(
                "com.fennelio.musik1.Audio280952.PlaylistManager.action.LOAD",
                null,
                this,
                Audio280952_PlaylistManager.class);
        loadIntent.putExtra("com.fennelio.musik1.PlaylistManager.extra.FILENAME", "Audio280952_playlist.json");
        loadIntent.putExtra("com.fennelio.musik1.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Final step of a live-stream info fetch: it clears the task and pending item, then fills the
     * dialog fields on the UI thread. Posting through the handler lets task callbacks call it from
     * any thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Show the info in a dialog.
                    removeDialog(3);
                    // TrackInfo.empty() is compared by identity and marks that there is no
                    // metadata; both it and null lead to the plain branch.
                    if (info != null && info != TrackInfo.empty()) {
                        String eol = System.getProperty("line.separator");
                        // Example: title "Radio" with stream title "Live" becomes "Radio", two
                        // line separators, then "Live".
                        if (info.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + info.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online. The listener, peak, max and bitrate
                        // lines are joined by the platform line separator into one block.
                        trackInfoShoutcast = (info.streamStatus != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) + eol +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Streams give no artist, album or year; empty values make onPrepareDialog
                    // hide those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Opens the info dialog; the framework creates it once through onCreateDialog
                    // and runs onPrepareDialog on every show.
                    showDialog(2);
                    isNewBadUrl(item.uri);
                }
            });
        }
    }

    /** For Audio280952_StreamInfoListener: shows the fetched stream info. */
    static void showTrackInfo(Audio280952 activity, AudioItem item, TrackInfo info) {
        activity.showTrackInfo(item, info);
    }

    /** For _FileInfoListener and _ShowInfoWithoutTags: the lookup is over, so the task and the pending item are cleared. */
    static void resetTrackState(Audio280952 activity) {
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
    }

    /** For _FileInfoListener and _ShowInfoWithoutTags: the info dialog opens at its top. */
    static void resetTrackInfoScroll(Audio280952 activity) {
        activity.trackInfoScrollY = 0;
    }

    /** For _FileInfoListener and _ShowInfoWithoutTags: syncs the play/pause buttons with the service. */
    static void refreshPlaybackUi(Audio280952 activity) {
        activity.updatePlayPauseButtons(activity.audioService != null && activity.audioService.isPlaying());
    }

    /**
     * Shows the shuffle state by tint. SHUFFLE only changes the tint and keeps the current
     * drawable; the other modes also reset the image.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both playlists, updates the button, saves the choice under
     * PLAYLIST_MODE and optionally shows a toast. Menu callers pass a null message, so only the
     * shuffle button gives feedback.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The activity list is reshuffled each time SHUFFLE is chosen, even if it was
                // already shuffled.
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service list is shuffled only when it does not already share order with the
            // activity list, for example when both are the same object just shuffled above. With
            // no activity playlist it is always shuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.containsAll(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Same preferences file and key that loadShuffleMode reads; commit writes synchronously,
        // so the value is stored before the toast appears.
        SharedPreferences sharedPreferences = getSharedPreferences("com.fennelio.musik1.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS and ONE_TRACK get the active tint and OFF
     * the inactive one.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service first so playback honours it at once, then to the local
     * playlist, the indicator and the REPEAT_MODE preference.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.fennelio.musik1.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // Shared by both permission explanations; the listeners it receives decide by button
        // constant and reset the pending request on anything but a positive answer.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).show();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /*
     * Processes broadcast messages sent by the AudioService class.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is dropped unless the service is playing this screen's playlist, so
            // another screen's playback never changes these controls.
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                // Ignore messages about a playlist other than this one.
                return;
            }

            // The state extra must name an AudioService.PlayerState constant; valueOf throws on
            // anything else.
            if ("com.fennelio.musik1.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.fennelio.musik1.extra.STATE");
                intent.getIntExtra("com.fennelio.musik1.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    // Playing shows the pause button and a steady time label; updateSeekBar
                    // restarts the one-second polling.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Preparing shows the new title and resets progress to 0 before a duration is
                    // known, so the old track's position is not shown.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Paused makes the time label blink until another state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // onStop clears progressBar, so it is looked up again here.
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // A stopped player blanks the title unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Any state change may change a row's play marker, so the whole list is redrawn.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fennelio.musik1.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // Seeks reported by the service move both the bar and the label; 0 is used
                    // when the extra is missing.
                    int pos = intent.getIntExtra("com.fennelio.musik1.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                }
            } else if ("com.fennelio.musik1.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.fennelio.musik1.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While stopped, a real title is replaced by blank
                // text unless no_track is already showing, matching the Stopped handling above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if (!"com.fennelio.musik1.broadcast.TRACK_CHANGED".equals(action)
                    && "com.fennelio.musik1.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.fennelio.musik1.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Play shows only when this screen's playlist is not the one playing; exactly one of the
        // two buttons is visible after each call.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and the file at the path it
     * gives for that URI exists on storage.
     */
    private boolean isCachedFilePresent(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * True when the URL differs from the last stream whose metadata fetch failed. Example:
     * lastBadUrl "a" and url "b" gives true, url "a" gives false. A null url always gives false.
     */
    private boolean isNewBadUrl(String url) {
        if (url != null && !url.equals(lastBadUrl)) {
            return true;
        }

        return false;
    }

    /**
     * First step of the ringtone flow on devices that need the write-settings grant. It records
     * the request, then explains why; the positive button opens the system screen, whose result
     * comes back to onActivityResult as request code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId) {
        permissionRequestCode = requestCode;
        permissionItemId = itemId;

        // Show message about why we need the permission.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Show the "Write System Settings" permission screen.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI sends the settings screen straight to this app's entry.
                        intent.setData(Uri.parse("package:com.fennelio.musik1"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionItemId = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionItemId = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    // Hands the playlist to the service, keeping the current track in sync with the service.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Nothing happens unless the service is bound and newPlaylist is non-null; with no service
        // playlist the new one is handed over as is.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.syncState();
                // When the service's list does not match the old activity list, the service keeps
                // its own list unless its content equals newPlaylist. In that case the current
                // track position is carried over into newPlaylist.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it points at the item the service is
                    // really playing. Otherwise the item is searched in the new list, first by
                    // equality and then by URI.
                    if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves newPlaylist's own current index
                    // alone.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the player state so rows render the service's real state.
                newPlaylist.playerState = audioService.getState();
            }
            // The new list always replaces the service's one here; startIndex is reset to 0 with
            // it.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages are ignored; the Toast is created once with empty text and then
     * reused.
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
     * Looks the view up lazily, so calls before the layout exists do nothing.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Computes the active and inactive tints and paints the controls. A color of -1 means "use the
     * toolbar theme"; a theme attribute id of 0 leaves the previous active color in place.
     * onCreate calls it with -1 and onToolbarSwatchReady calls it with the extracted theme color.
     */
    private void applyThemeColors(int color) {
        if (color != -1) {
            activeColor = color;
        } else {
            int attr = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) { // null resource
                activeColor = ThemeAttrs.getThemeColor(
                        ThemeAttrs.obtainTheme(this, attr));
            }
        }

        /*
         * inactiveColor is the color for widgets that can be either on or off, like "shuffle" and "repeat".
         * By default, the inactive color is the same as the active color.
         */
        inactiveColor = activeColor;
        // The inactive color starts equal to the active one and is replaced only when the toolbar
        // theme attribute resolves; the theme gets the active color to derive it from.
        int attr = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (attr != 0) { // null resource
            inactiveColor = ThemeAttrs.getThemeColorOr(
                    ThemeAttrs.obtainTheme(this, attr), activeColor);
        }

        // Apply active color to static elements.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Apply inactive color to elements that can be on or off.
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /*
     * Processes broadcast messages sent by the SetRingtoneService class.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fennelio.musik1.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.fennelio.musik1.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /*
     * Processes broadcast messages sent by the Audio280952_PlaylistManager class.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist current;
            String action = intent.getAction();
            if ("com.fennelio.musik1.Audio280952.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced: true when the service is bound and
                // either has no playlist or holds one equal to the old activity list. Only then is
                // the service handed the freshly loaded list below.
                boolean refreshService = !(audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist));
                // Keep the current repeat and shuffle modes.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // The manager hands over the loaded playlist through its static current-playlist
                // slot, not through the intent.
                current = Audio280952_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing with the service comes before the adapter refresh, so the rows
                    // already reflect the service's current index.
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // A loaded list is saved straight back through the manager.
                    savePlaylist();

                    if (refreshService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                    // A service paused on this list gets the blinking time label, as on a Paused
                    // broadcast.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if("com.fennelio.musik1.Audio280952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved playlist was missing or too old, so expand it again.
                expandPlaylist();
            } else if("com.fennelio.musik1.Audio280952.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same service check as for a loaded list. No save happens here, because the
                // expand request already asked the manager to save after expanding.
                boolean refreshService = !(audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                current = Audio280952_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (refreshService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh progress ends even when no playlist came back.
                hideRefreshAction();
            } else if(!"com.fennelio.musik1.Audio280952.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.fennelio.musik1.Audio280952.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status changes anything, ending the refresh progress.
                // The status string must name a PlaylistStatus constant, or valueOf throws.
                String statusString = intent.getStringExtra("com.fennelio.musik1.PlaylistManager.extra.STATUS");
                if(statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Last step of the ringtone flow. It checks, in order, that external storage is mounted, a
     * playlist exists, the index is valid, the item is not a live stream, and that a plain
     * ringtone is only set on a device with a phone radio. Then SetRingtoneService does the work,
     * and its outcome is broadcast to SetRingtoneReceiver.
     */
    private void setRingtoneOf(int itemIndex, int type) {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if(playlist != null) {
                AudioItem item = null;
                if(playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fennelio.musik1.SetRingtoneService.AUDIO_ITEM", item);
                        // The service is given the playlist's audio folder.
                        intent.putExtra("com.fennelio.musik1.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.fennelio.musik1.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same lazy lookup pattern as the other label setters.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /*
     * Returns the display name for a RingtoneManager.TYPE_* constant.
     */
    private String getTypeName(int type) {
        // Only the three RingtoneManager types used by the menu are accepted; any other value
        // throws IllegalArgumentException.
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    private void setTrackTitle(String title) {
        // statusText is kept even when the view is missing, so the text survives into
        // onSaveInstanceState.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. An empty
     * playlist with the current modes is placed in the manager's static slot first, then the
     * arrays are sent by resource id. The manager answers with PLAYLIST_EXPANDED or ERROR, and
     * refresh progress shows until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fennelio.musik1.Audio280952.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio280952_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The same name is used by the direct build in onCreate, so both paths produce lists with
        // the same name.
        builder.key = "Audio280952/playlist_765923_633959_280952";
        builder.folderMode = Playlist.FolderMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.owner = getClass().getName();
        // The slot must be filled before startService, because the manager reads it when it
        // handles the intent.
        Audio280952_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.fennelio.musik1.PlaylistManager.extra.FILES_RES_ID", R.array.Audio280952_track_files);
        intent.putExtra("com.fennelio.musik1.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio280952_track_titles);
        intent.putExtra("com.fennelio.musik1.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio280952_track_descriptions);
        intent.putExtra("com.fennelio.musik1.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio280952_track_types);
        intent.putExtra("com.fennelio.musik1.PlaylistManager.extra.FILENAME", "Audio280952_playlist.json");
        // Asks the manager to write the expanded list to the same JSON file that loadPlaylist
        // reads.
        intent.putExtra("com.fennelio.musik1.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, so rows are not
     * rebuilt from scratch. It then scrolls to the listIndex saved by savePosition.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio280952));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending start plays track 0 only when the service is stopped, or paused on a
            // different list; a service paused on this list is left paused.
            if (refreshPending && playlist != null && audioService != null) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE and falls back to OFF when nothing is stored. A stored name that is not a
     * RepeatMode constant makes valueOf throw. The playlist and service fallbacks below are used
     * only if the preferences object is null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.fennelio.musik1.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup for PLAYLIST_MODE, falling back to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.fennelio.musik1.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row (or 0 when none is, since the call gives -1) for
     * refreshAdapter to scroll back to. With a playlist it also stores its player state and
     * current index in the activity's private preferences.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * If the menu item exists, progress shows on it now and any deferred request is cleared.
     * Otherwise the request waits in startProgressWhenReady until onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            // The menu isn't ready yet; show the action once it is.
            startProgressWhenReady = true;
        }
    }

    /**
     * Also drops any deferred request, so a later menu build does not restart progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Makes the list's current index point at the chosen track, then asks the service to play it.
     * The index is set before the adapter is read, so rows and service agree. Nothing is sent
     * unless both the adapter item and the service exist.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setStartOnLoad(false);
            // The play action is sent as a started-service intent carrying the index, so playback
            // can go on after this screen unbinds.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fennelio.musik1.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes the next updateSeekBar take the title from the service.
            titleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                // When not bound yet, binding here lets onServiceConnected refresh the seek bar;
                // otherwise it is refreshed at once.
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Looks the seek bar up again on every call, because onStop clears it. The bar is enabled only
     * when the service plays this playlist; the max is the service's duration, and -1 positions or
     * durations show 0:00. Polling through progressUpdater starts while playing.
     */
    private void updateSeekBar() {
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                progressBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    progressBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        progressBar.setProgress(progress);
                        setCurrentTime(TimeFormat.format(progress));
                    } else {
                        progressBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Before the player is prepared there is no duration, so the bar stays at 0.
                    progressBar.setProgress(0);
                }
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromTouch) {
                        // Only user drags seek. A drag while another playlist plays moves the
                        // label but not playback.
                        if (fromTouch && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // The listener is installed again on each call, replacing the previous one.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                progressBar.setEnabled(false);
            }
        }
    }

    /*
     * Hands the playlist to the playlist manager and asks it to save the playlist.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.fennelio.musik1.Audio280952.PlaylistManager.action.SAVE", null, this,
                Audio280952_PlaylistManager.class);
        intent.putExtra("com.fennelio.musik1.PlaylistManager.extra.FILENAME", "Audio280952_playlist.json");
        Audio280952_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClicked(int position) {
        // Negative positions, such as a row no longer in the list, are ignored.
        if(position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int listIndex) {
        // Group ids are the action codes that onContextItemSelected switches on, and the item id
        // is the list index. So 6 is track info, 1 ringtone, 2 notification, 3 alarm and 4 share.
        if(playlist != null) {
            if(playlist.isValidIndex(listIndex)) {
                AudioItem item = playlist.getItem(listIndex);
                if(item != null) {
                    menu.setHeaderTitle(item.title);
                    // Track info is offered only when the row resolves to an item; otherwise a
                    // generic header is used.
                    menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs a phone radio, matching the check in
                // setRingtoneOf.
                if(ringtoneMenuEnabled && hasPhoneService()) {
                    menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
                }
                if(notificationMenuEnabled) {
                    menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
                }
                if(alarmMenuEnabled) {
                    menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
                }
                if(shareMenuEnabled) {
                    menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Gates every service-driven UI update: broadcasts, seek-bar enabling and the play/pause swap
     * all check it, so a service busy with another playlist leaves this screen untouched.
     */
    private boolean isPlayingCurrentPlaylist() {
        // True if the service's current playlist matches the activity's playlist.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no separate grant, so it is true; from then on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio280952_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If the
        // grant is now present, the stored request moves on to the storage permission step;
        // otherwise it is dropped.
        if (requestCode == 50){
            if(canWriteSettings()) {
                if(permissionRequestCode != -1 && permissionItemId != -1) {
                    // Restart the set ringtone action.
                    requestWriteStorageAndSet(permissionRequestCode, permissionItemId);
                }
            } else {
                // Permission failed.
                permissionRequestCode = -1;
                permissionItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Play sends the playlist's current index, or 0 without a playlist. Pause and stop go to
        // the service. Prev and next go to the service only when it plays this list; otherwise
        // just the local cursor moves.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The list is handed over before the play intent, so the index refers to this
                    // screen's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.fennelio.musik1.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fennelio.musik1.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        // The local cursor moves without starting playback; redrawing the list
                        // shows the new current row.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.ExpandTrigger.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if(id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes, starting from the saved mode rather than
                // the button's look.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with its own toast.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch(repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menu items built by onCreateContextMenu carry the list index as item id and the action as
        // group id. An id of -1 or an unknown group goes to the superclass.
        int position = item.getItemId();
        boolean handled = true;
        if(position != -1) {
            switch (item.getGroupId()) {
                case 1: // ringtone
                    if(ringtoneMenuEnabled) {
                        // The write-settings grant is checked first; only with it does the flow go
                        // on to the storage permission, otherwise the settings screen is
                        // requested.
                        if (canWriteSettings()) {
                            requestWriteStorageAndSet(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2: // notification sound
                    if(notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStorageAndSet(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3: // alarm sound
                    if(alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStorageAndSet(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4: // share
                    if(shareMenuEnabled) {
                        // Shares the row's now-playing line as plain text; with no playlist or
                        // item a toast explains why nothing is shared.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem entry = playlist.getItem(position);
                            if (entry != null) {
                                String shareText = buildNowPlayingText(entry);
                                shareText += (shareText.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor)) : "");
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
                case 6: // track info
                    if(playlist != null) {
                        // Only the pending item is recorded; opening dialog 3 makes
                        // onPrepareDialog start the fetch.
                        AudioItem pendingItem = playlist.getItem(position);
                        if(pendingItem != null) {
                            pendingItem.type.isLiveStream();
                            // Get the metadata for the selected track in a task.
                            pendingTrackInfoItem = pendingItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11: // download and play
                    if(playlist != null) {
                        AudioItem entry = playlist.getItem(position);
                        // Live streams and items that are not downloadable are skipped. A bound
                        // cache service is called directly; otherwise an intent with the same URI
                        // and auto-play flag starts the service.
                        if(entry != null && entry.isCacheable() && !entry.type.isLiveStream()) {
                            if(cacheService != null) {
                                cacheService.download(entry.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.fennelio.musik1.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fennelio.musik1.extra.FROM_URI", entry.uri);
                                intent.putExtra("com.fennelio.musik1.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12: // download only
                    if(playlist != null) {
                        AudioItem entry = playlist.getItem(position);
                        if(entry != null && entry.isCacheable() && !entry.type.isLiveStream()) {
                            // Same as the entry above but with auto-play off, so the file is only
                            // stored.
                            if(cacheService != null) {
                                cacheService.download(entry.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.fennelio.musik1.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fennelio.musik1.extra.FROM_URI", entry.uri);
                                intent.putExtra("com.fennelio.musik1.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13: // cancel download
                    // Needs a bound cache service; there is no intent fallback for cancelling a
                    // download.
                    if(playlist != null && cacheService != null) {
                        AudioItem entry = playlist.getItem(position);
                        if(entry != null) {
                            cacheService.cancelDownload(entry.uri);
                        }
                    }
                    break;
                // Both groups play the chosen row through playTrackAt.
                case 14:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // pause
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service is playing, so a stale row cannot stop another playlist.
                    if(audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setStartOnLoad(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17: // stop
                    if(audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setStartOnLoad(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18: // rewind
                    // Rewinds the current track by seeking the player to 0, and resets the stored
                    // cache position for any row. The list redraws only when something was
                    // changed.
                    if(audioService != null && playlist != null) {
                        boolean rewound;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setStartOnLoad(false);
                            audioService.seekTo(0);
                            if(cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            rewound = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            rewound = true;
                        } else {
                            rewound = false;
                        }
                        if(rewound) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // remove from cache
                    if(playlist != null) {
                        // Deletes through the bound service, or through a DELETE intent when it is
                        // not bound.
                        AudioItem entry = playlist.getItem(position);
                        if(entry != null) {
                            if(cacheService != null) {
                                cacheService.deleteDownload(entry.uri);
                            } else {
                                Intent intent = new Intent("com.fennelio.musik1.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fennelio.musik1.extra.FROM_URI", entry.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return (handled);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the screen: inflates the control bar, wires the buttons, sets up the list,
        // restores saved state, picks the playlist source and applies theme colors.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio280952_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 lets the inflated controls keep the id from their own layout,
            // which onToolbarSwatchReady looks up.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // recyclerView is used without a null check here and in later handlers, so the layout must
        // contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = AppUtils.getDefaultColor(this);
        }

        boolean restartParsing = false;
        if (savedInstanceState != null) {
            // Restore the state so we don't unnecessarily reparse the metadata.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress or an open info dialog means the dialog state must be rebuilt,
            // which also removes the age limit for the playlist load below.
            restartParsing = pendingTrackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A fresh activity never starts playback by itself on creation.
        refreshPending = false;
        // When the manager is idle, this screen decides how to get its playlist; when it is busy,
        // the running job's broadcast will deliver the list.
        if (!Audio280952_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio280952_track_types,
                    R.array.Audio280952_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Saved lists older than a day are treated as stale. When the info dialog must be
                // restored, the age limit is 0 instead.
                long afterMilliseconds = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || restartParsing) {
                    afterMilliseconds = 0;
                }
                // Load the saved playlist; it is expanded again when too old.
                loadPlaylist(afterMilliseconds);
            } else {
                // The playlist is not expandable, so use the tracks from the resource arrays.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The direct path builds the list synchronously with the saved modes, so no
                // manager round trip is needed.
                builder.key = "Audio280952/playlist_765923_633959_280952";
                Playlist.PlaylistBuilder trackBuilder = builder.withResources(
                        this,
                        R.array.Audio280952_track_files,
                        R.array.Audio280952_track_titles,
                        R.array.Audio280952_track_descriptions,
                        R.array.Audio280952_track_types
                );
                trackBuilder.folderMode = Playlist.FolderMode.AUTOMATIC;
                // Restore the modes.
                trackBuilder.shuffleMode = loadShuffleMode();
                trackBuilder.repeatMode = loadRepeatMode();
                trackBuilder.owner = this.getClass().getName();
                playlist = trackBuilder.build();
                refreshAdapter();
            }
        } else {
            // The playlist manager is already loading or expanding something.
            if (savedInstanceState == null) {
                // Only a first creation works out expandability here; after a restart the saved
                // flag is kept.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio280952_track_types,
                        R.array.Audio280952_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio280952_PlaylistManager.isExpanding(this)) {
                // Show the "refresh" (expand) action.
                showRefreshAction();
            }
        }

        // Volume keys control music volume while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, layout);

        // Make a note of this display's rotation angle.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Theme colors are applied now; onToolbarSwatchReady applies them again once a swatch
        // color exists.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Id 2 is the track info dialog and id 3 the indeterminate progress dialog shown while
        // metadata loads; other ids go to the superclass.
        switch(id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // The view is kept in trackInfoView, because the framework creates this dialog
                // once and onPrepareDialog refills the same view each time.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both this listener and the cancel listener clear
                                // showingTrackInfo, so a restart after closing does not reopen the
                                // dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progress= new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        // Cancelling interrupts the running task and drops the pending item.
                        // Removing dialog 3 discards the cached instance so the next request
                        // builds a fresh one.
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true); // interrupt if running
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled the share item is always shown as an action with its icon;
        // otherwise it is removed.
        if(shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and a deferred progress request
        // is replayed once it exists.
        if(needRefreshAction) {
          refreshMenuItem = menu.findItem(R.id.refresh);
          if(startProgressWhenReady) {
            showRefreshAction();
          }
        } else {
          refreshMenuItem = null;
          menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Any running metadata task is cancelled with interruption, and the service reference is
        // dropped; the unbind itself happens in onStop.
        super.onDestroy();

        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track:
                // Always shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The shuffle items leave handled false, so the superclass still sees them after the
            // mode changes.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat items need a playlist; without one they fall through to the superclass.
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so refreshAdapter can
                // return to it.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String shareText = "";
                // A prepared service gives its own now-playing text, with remote URIs appended.
                // Otherwise the playlist's current item is formatted. If the text is still empty,
                // a listening_to line with the app name is used.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = buildNowPlayingText(currentItem);
                }
                shareText += (shareText.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor)) : "");
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position is stored every time the screen leaves the foreground.
        savePosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For id 2 each section (artist, album, year, the trackInfoShoutcast block, description)
        // shows its heading, divider and text only when its value is non-empty. For id 3 the
        // metadata fetch for pendingTrackInfoItem starts.
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    // Set the dialog data.
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty title falls back to the track_has_no_title text rather than
                        // hiding the title.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Fill in the ARTIST.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // Fill in the ALBUM.
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // Fill in the YEAR.
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // Fill in the SHOUTCAST STATS.
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // Fill in the DESCRIPTION.
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the text has been laid out;
                            // scrolling sooner would be clamped to the old content height.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // A final copy is needed so the callbacks below see this item even after the field is
            // cleared.
            final AudioItem pendingItem = pendingTrackInfoItem;
            if (pendingItem != null) {
                if (pendingItem.type.isLiveStream()) {
                    // Live streams use MetadataFetchTask on the URI; a stream that failed last
                    // time skips the network and shows the plain info at once.
                    if (isNewBadUrl(pendingItem.uri)) {
                        pendingTrackInfoItem = pendingItem;
                        MetadataFetchTask.LookupListener streamListener = new MetadataFetchTask.LookupListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // Both outcomes go through showTrackInfo, which posts to the UI
                                // thread.
                                showTrackInfo(pendingItem, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Remember the stream so it is not parsed again.
                                lastBadUrl = pendingItem.uri;
                            }
                        };

                        // Check the stream for metadata in a task.
                        MetadataFetchTask task = new MetadataFetchTask(streamListener);
                        trackInfoTask = task;
                        task.execute(pendingItem.uri);
                    } else {
                        // The stream had no metadata last time, so show the item without it.
                        showTrackInfo(pendingItem, TrackInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = pendingItem;
                    // File tracks report title, artist, album and year; an error just closes the
                    // progress dialog without showing info.
                    MetadataListener fileListener = new MetadataListener() {
                        @Override
                        public void onMetadata(MetadataResult result) {
                            if (result == null) {
                                onError();
                                return;
                            }
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                            // A missing or empty tag title falls back to the playlist's title for
                            // the item.
                            trackInfoTitle = result.title.length() > 0 ? result.title : pendingItem.title;
                            trackInfoArtist = result.artist;
                            trackInfoAlbum = result.album;
                            trackInfoYear = result.year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = pendingItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }

                        public void onError() {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    };

                    if (pendingItem.isAsset()) {
                        // The track is an asset, so read it through a file descriptor.
                        AssetInfoTask task = new AssetInfoTask(fileListener);
                        trackInfoTask = task;
                        try {
                            // The asset path joins folder and file, for example folder "music" and
                            // file "a.mp3" give "music/a.mp3"; a null or empty folder uses the
                            // file name alone, as does a playlist that has not arrived yet.
                            String fileName = pendingItem.uri;
                            String folderName = playlist != null ? playlist.folder : null;
                            String path = folderName != null && !"".equals(folderName)
                                    ? folderName + "/" + fileName : fileName;
                            task.execute(getAssets().openFd(path));
                        } catch(IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            // The dialog removal is posted rather than done inline, so it runs
                            // after this prepare call has returned.
                            if(handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        // Tracks that are not assets are read from their URI by BitrateTask, with
                        // the same listener.
                        BitrateTask task = new BitrateTask(fileListener);
                        trackInfoTask = task;
                        task.execute(pendingItem.uri);
                    }
                }
            } else {
                // Nothing to fetch, so the progress dialog is closed on the next pass of the main
                // loop.
                if(handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the saved modes. A shuffle mode other than the two
        // handled leaves id at -1, so findItem finds nothing and no entry is checked.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int id = -1;
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        id = R.id.shuffle_mode_off;
                        break;
                    case SHUFFLE:
                        id = R.id.shuffle_mode_on;
                        break;
                }
                MenuItem subMenuItem = subMenu.findItem(id);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int id = -1;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // An unknown repeat mode checks the "off" entry.
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subMenuItem = subMenu.findItem(id);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from requestWriteStorageAndSet. An empty grant array means the request
        // was cancelled, so nothing is set.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result array is empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOf(permissionItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOf(permissionItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOf(permissionItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, including unknown codes and refusals.
        permissionRequestCode = -1;
        permissionItemId = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return. EXPANDED re-expands from resources,
        // SAVED reloads with a one-day age limit, and other statuses do nothing.
        if(playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio280952_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        // Marks that the instance is being kept for a configuration change; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the info dialog fields, the pending fetch item, the last failed stream, the menu
        // flags and the title text, so onCreate can restore them without fetching again.
        super.onSaveInstanceState(outState);

        // Save the track information so it need not be parsed again when the activity is restarted.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is only saved while the dialog is showing; onCreate restores a
        // missing value as 0.
        if (showingTrackInfo) {
            // Store the dialog's current scroll position.
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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

        // The player type preference is read on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding starts on every onStart unless a bind is already done or in flight; onStop
        // clears both flags so the next start binds again.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.fennelio.musik1.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            // The START intent is only used for binding here; the service is not started as a
            // started service on this path.
            intent.putExtra("com.fennelio.musik1.extra.PLAYER_TYPE", 0);
            bindService(intent,
                    playerConnection,
                    BIND_AUTO_CREATE);
        }

        // Each receiver is created only when its field is null; onStop unregisters it and clears
        // the field, so registrations never stack.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fennelio.musik1.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fennelio.musik1.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fennelio.musik1.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fennelio.musik1.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fennelio.musik1.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fennelio.musik1.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fennelio.musik1.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fennelio.musik1.Audio280952.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fennelio.musik1.Audio280952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fennelio.musik1.Audio280952.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fennelio.musik1.Audio280952.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fennelio.musik1.Audio280952.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Refreshes the seek bar at once, which also restarts polling if the service is already
        // playing this list.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist if it is expandable and the playlist manager is not busy with it.
        if(playlistExpandable && !Audio280952_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceStarting) {
            // Unbinding does not stop playback, because play requests go through startService.
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        // Unregister the broadcast receivers.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing these views makes the next lookups find fresh views; with progressBar null,
        // progressUpdater stops reposting itself.
        titleView = null;
        progressBar = null;

        // Also drops any deferred refresh progress, so returning to the screen does not show a
        // stale spinner.
        hideRefreshAction();
    }

    /*
     * Colors the music controls with the toolbar color and the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int themeColor) {
        // A toolbar color of -1 keeps the controls' background; the theme color is applied either
        // way.
        if(color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Sets the audio_main layout as this screen's content.
        setContentView(R.layout.audio_main);
    }

    /*
     * Brings the cache entries of the playlist in line with the files on storage and the player state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; the background work reads this activity's playlist and
         * services directly from the worker thread.
         */
        Audio280952 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            // Without a playlist or a bound cache service there is nothing to check, and the
            // result is false.
            if (activity.playlist != null && activity.cacheService != null) {
                // Storage and network state are read once per run; every item in the loop uses the
                // same values.
                boolean storageMounted = CachePreferences.isCacheAvailable();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Play state is checked only for the list the service is playing; for another
                    // list, currentItem comes from AudioItem.empty() instead of the service.
                    boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks for cancellation on every item, so cancelling in onStop ends
                    // the scan early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A downloaded entry whose file is gone is no longer downloaded.
                                if (cacheItem.downloaded && !(storageMounted && activity.isCachedFilePresent(uri))) {
                                    activity.cacheService.setComplete(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading once the network is there,
                                // unless the item is a live stream or not downloadable.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!sameList || !isCurrent)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry is set to match the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and left alone when
                            // stopped.
                            if (sameList && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no player bound, only missing downloaded files are fixed; play states
                    // are left alone.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).downloaded
                                    && !(storageMounted && activity.isCachedFilePresent(uri))) {
                                activity.cacheService.setComplete(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            // The changed flag is returned boxed, because this task is declared with raw Object
            // types.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when an entry changed, the task was not cancelled and the
            // list view still exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
