/*
 * Shows a list of audio tracks and drives playback through a bound AudioService, mirroring the
 * service's broadcasts into a control panel with play/pause buttons, a seek bar, a track title and
 * a blinking time field. The playlist is built straight from four parallel resource arrays, or,
 * when those arrays need expanding, it is loaded, expanded and saved by
 * Audio280491_PlaylistManager. That manager hands playlists over through a static slot and answers
 * with broadcasts that PlaylistManagerReceiver applies. Shuffle and repeat modes live in shared
 * preferences and are pushed into both the activity's playlist and the service's playlist. A
 * context menu per row opens a track info dialog, filled by background lookup tasks, or sets a
 * track as ringtone, notification or alarm sound. Setting a sound runs a chain of write-settings
 * and storage permission checks before SetRingtoneService is started. onStart binds the service
 * and registers the receivers, and onStop undoes both in the reverse role.
 */
package com.fennelio.musik1;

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
import android.content.res.AssetFileDescriptor;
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

import com.fennelio.musik1.Playlist.RepeatMode;
import com.fennelio.musik1.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Activity for playing a list of audio streams and audio files.
 */
public class Audio280491 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuCreator {

    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static boolean firstLaunch = true;

    /**
     * Sound request waiting for a permission answer: the code is 1 for ringtone, 2 for
     * notification or 3 for alarm, and the item id is the playlist position. Both hold -1 when
     * nothing is pending. Every outcome of the permission dialogs, the settings screen and the
     * runtime permission callback sets them back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;

    /**
     * Set when the refresh spinner is asked for before the options menu exists.
     * onCreateOptionsMenu then applies it, and it is saved and restored so a spinner survives
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the resource playlist has to be expanded by the playlist manager. onStop uses it
     * to save the list, and onRestart uses it to reload or re-expand the list.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item or removes it from the menu.
     */
    private boolean needRefreshAction;
    /**
     * Held so the spinner can be put on the refresh item and later taken off it; null while the
     * menu is not built or has no refresh item.
     */
    private MenuItem refreshMenuItem;

    /**
     * True only when the activity starts without saved state. The first place that has both a list
     * and a bound service, refreshList or onServiceConnected, plays track 0 and clears the flag,
     * so a rotation never restarts playback.
     */
    private boolean pendingRefresh;
    private Playlist playlist;
    /**
     * Starts as STREAM and is replaced from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    @Override
    protected String getActivityTitleForAnalytics() {
        // The title string is also what the menu and click handlers fetch next to getEventKey when
        // an action is taken.
        return getString(R.string.Audio280491_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a resource array rather than being hard coded.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker under the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    public void onBackPressed() {
        super.onBackPressed();
    }


    // TrackInfo
    /**
     * Track info view
     **/
    private View trackInfoView;
    /**
     * Track info dialog scroll position
     **/
    int trackInfoScrollY;
    /**
     * Track info dialog title
     **/
    String trackInfoTitle;
    /**
     * Track info dialog album
     **/
    String trackInfoAlbum;
    /**
     * Track info dialog artist
     **/
    String trackInfoArtist;
    /**
     * Track info dialog year
     **/
    String trackInfoYear;
    /**
     * Track info dialog shoutcast status
     **/
    String trackInfoShoutcast;
    /**
     * Track info dialog description
     **/
    String trackInfoDescription;
    /**
     * Track item waiting to get track info
     **/
    AudioItem pendingTrackItem;
    /**
     * Async task that retrieves additional track info
     */
    ProgressTask trackInfoTask;
    /**
     * Track info dialog state
     **/
    boolean showingTrackInfo;
    /**
     * Last bad HTML string
     */
    volatile String lastBadUrl;

    /**
     * Builds the two managed dialogs this activity uses: id 2 is the track info dialog and id 3 is
     * an indeterminate progress dialog shown while info is fetched. With this deprecated API a
     * dialog is created once and then passed to onPrepareDialog before every show. removeDialog
     * throws the instance away, so the next showDialog builds it again.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                // The inflated view is kept in a field so onPrepareDialog can fill its text views
                // and onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setView(trackInfoView);
                // Both the OK button and a cancel clear showingTrackInfo, so the saved state stops
                // marking the dialog as open and onPrepareDialog no longer fills it.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Close dialog on cancel
                        showingTrackInfo = false;
                    }
                });

                // Return the new dialog
                dialog = builder.create();

                break;

            case 3:
                ProgressDialog progressDlg = new ProgressDialog(Audio280491.this);
                dialog = progressDlg;

                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                // Cancelling the progress dialog interrupts the running lookup task and forgets
                // the pending item, so a late result has nothing to show. It also removes dialog 3
                // so the next request builds a fresh progress dialog.
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the running track info task
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackItem = null;

                            removeDialog(3);
                        }
                    }
                });

                break;

            // Ids other than 2 and 3 are left to the superclass.
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * True when the uri is non-null and differs from the last url whose status page failed as not
     * being a status page or as bad HTML. A repeated request for that same failed url returns
     * false, so no new fetch is started for it.
     */
    private boolean isNewBadUrl(String uri) {
        return (uri != null && !uri.equals(lastBadUrl));
    }

    /**
     * Runs before every show of a managed dialog, including the re-show the framework does after
     * recreation. For id 2 it copies the trackInfo fields into the dialog views. For id 3 it
     * starts the lookup for pendingTrackItem, which is how a lookup saved across a rotation is
     * restarted.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // The views are filled only while the dialog is meant to be showing and its view has
            // been inflated by onCreateDialog.
            if (showingTrackInfo && trackInfoView != null) {
                // Set the track info variables
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // A null or empty title is replaced by the "track has no title" string, so the
                    // title line is never blank.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title.setText(trackInfoTitle);
                    } else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist, album, year, status and description each have a heading, a divider line
                // and a text view. All three are made visible when the field has text, and set to
                // GONE when it is null or empty so no bare heading is left. Each view is
                // null-checked, so a layout without some of them still works.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumDivider = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearDivider = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a posted runnable because the new
                        // text has not been laid out yet; scrolling before layout would clamp to
                        // the old content height. The offset is 0 for fresh info and comes from
                        // the saved state after a rotation.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // The item is copied to a final local so the listener callbacks below keep the item
            // they were started for. There are three paths: live streams fetch stream metadata
            // unless their url is known to fail, assets are read through AssetInfoTask, and other
            // files are probed by BitrateTask.
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    if (isNewBadUrl(trackItem.uri)) {
                        pendingTrackItem = trackItem;
                        // On error the listener clears the task and the pending item and removes
                        // the progress dialog. On success it passes the result to showTrackInfo,
                        // which posts the dialog switch to the UI thread.
                        MetadataFetchTask.LookupListener metadataFetchListener = new MetadataFetchTask.LookupListener() {
                            @Override
                            public void onError(String url, int code) {
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                // A page that is not a SHOUTcast status is not fetched again.
                                if (code == MetadataFetchTask.ERROR_NOT_SHOUTCAST || code == MetadataFetchTask.ERROR_BAD_HTML) {
                                    lastBadUrl = url;
                                }

                                removeDialog(3);
                            }

                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                showTrackInfo(trackItem, trackInfo);
                            }
                        };
                        // The local shadows the field; the field is also set so the progress
                        // dialog's cancel handler and onDestroy can cancel this task.
                        MetadataFetchTask trackInfoTask = new MetadataFetchTask(metadataFetchListener);
                        this.trackInfoTask = trackInfoTask;

                        trackInfoTask.execute(trackItem.uri);
                    } else {
                        // A url that failed before skips the network and shows the dialog with
                        // TrackInfo.empty(), which showTrackInfo treats as having no stream
                        // metadata, so only the item's title and description appear.
                        showTrackInfo(trackItem, TrackInfo.empty());
                    }
                } else {
                    pendingTrackItem = trackItem;
                    // The file-info listener is given this activity and the item, and it reaches
                    // back through the static helpers at the end of this class.
                    MetadataListener fileInfoListener = new Audio280491_FileInfoListener(this, trackItem);
                    if (trackItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(fileInfoListener);
                        trackInfoTask = assetTask;

                        try {
                            // Asset uris are relative to the playlist folder. For example, folder
                            // "music" and uri "a.mp3" open "music/a.mp3", while a null or empty
                            // folder opens "a.mp3" as it is.
                            String filePath = trackItem.uri;
                            String folderPath = playlist != null ? playlist.folder : null;
                            if (folderPath != null && !"".equals(folderPath)) {
                                filePath = folderPath + "/" + filePath;
                            }

                            // openFd throws IOException when the asset cannot be opened, for
                            // example when it is missing, which leads to the error path below.
                            AssetFileDescriptor fileDescriptor = getAssets().openFd(filePath);
                            assetTask.execute(fileDescriptor);
                        } catch (IOException ioe) {
                            ioe.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackItem = null;

                            // Removing the dialog and showing the toast are posted, so they run
                            // after onPrepareDialog has returned instead of tearing down the
                            // dialog while it is being prepared.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);

                                        Toast.makeText(Audio280491.this, getString(R.string.error_getting_track_info, trackItem.title), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        BitrateTask bitrateTask = new BitrateTask(fileInfoListener);
                        trackInfoTask = bitrateTask;

                        bitrateTask.execute(trackItem.uri);
                    }
                }
            } else {
                // With no item to look up, the progress dialog is removed right after it appears,
                // again through a post rather than during preparation.
                if (handler != null) {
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


    /**
     * Service that handles playback
     */
    private AudioService audioService;

    /**
     * Flag indicating if we are bound to the audio player service
     */
    private boolean serviceBound;

    /**
     * Default color
     */
    int defaultColor = -1;

    /**
     * Handler used to post UI updates
     */
    private final Handler handler = new Handler();

    /**
     * Sets up the control panel and list views, restores saved dialog and menu state, and then
     * obtains the playlist in one of three ways. If the manager is already loading, the activity
     * waits for its broadcast. An expandable list is requested from the manager. Otherwise the
     * list is built from resources at once. Playback binding happens later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio280491_activity_title);

        // The control panel layout is inflated into the stub; an inflated id of NO_ID lets the
        // inflated root keep the id it has in its own layout file. If inflation yields nothing,
        // the stub is hidden.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View controls = musicControls.inflate();
            if (controls == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // their visibility on every state change.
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

        // Previous
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        // Next
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The layout must contain the recycler, because it is used here without a null check.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // -1 marks the default color as not yet computed; it is read when the app name is used as
        // fallback share text.
        if (defaultColor == -1) {
            defaultColor = AppUtils.getDefaultColor(this);
        }

        // True when a track info dialog was open or a lookup was running before recreation. It
        // makes the playlist load below ask for a maximum age of 0 instead of one day.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Restores the url whose status page failed before, so isNewBadUrl keeps skipping it
            // after recreation.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            // Did we get track info?
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item also lets onPrepareDialog for the restored progress dialog
            // start the lookup again.
            restoringTrackInfo = (pendingTrackItem != null) || showingTrackInfo;

            // Track info dialog content
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The last status text is put straight back into the title view, so the panel does not
            // flash empty until the service reports.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Get control panel mode
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Only a fresh start, with no saved state, asks for track 0 to be played once the list and
        // the service are both ready.
        pendingRefresh = savedInstanceState == null;

        // When the manager is already busy, for example after a rotation, no second request is
        // sent; the result arrives through PlaylistManagerReceiver. The spinner is turned on if
        // the manager is expanding.
        if (Audio280491_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio280491_track_types, R.array.Audio280491_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio280491_PlaylistManager.isExpanding(this)) {
                enableRefreshMenu();
            }
        } else {
            // The resource arrays decide whether the list needs expansion; expandable lists first
            // try the saved copy through loadPlaylist.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio280491_track_types, R.array.Audio280491_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0);
            } else {
                // A non-expandable list is built at once from the files, titles, descriptions and
                // types arrays. It carries the same key, stored modes and owner that
                // expandPlaylist uses, and it is shown right away.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio280491" + "/" + "playlist_765923_633959_280491";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(
                        this,
                        R.array.Audio280491_track_files,
                        R.array.Audio280491_track_titles,
                        R.array.Audio280491_track_descriptions,
                        R.array.Audio280491_track_types
                );
                resourceBuilder.folderMode = Playlist.FolderMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleModePref();
                resourceBuilder.repeatMode = getRepeatModePref();
                resourceBuilder.owner = this.getClass().getName();
                playlist = resourceBuilder.build();

                refreshList();
            }
        }

        // Control the playback volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads are loaded into the content ad container, which may be absent from the layout.
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // The display rotation at creation is kept in lastRotation.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no toolbar color is known yet, so colors come from the theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarColors(-1);
    }

    /**
     * The share item is pinned to the app bar or removed, depending on shareOptionEnabled. The
     * refresh item is kept only when needRefreshAction is set, and a spinner asked for before the
     * menu existed is applied to it here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
            // Share item
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                enableRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The checked entries of the shuffle and repeat submenus come from the stored preferences, so
     * they match what setShuffleMode and setRepeatMode last saved.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set shuffle mode
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem modeItem = subMenu.findItem(
                        getShuffleModePref() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on
                );
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        // Set repeat mode
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = getRepeatModePref();
                int id;
                // A repeat mode without its own entry checks the "off" entry.
                switch (mode) {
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
                MenuItem modeItem = subMenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        // Handle menu item selection
        switch (item.getItemId()) {
            // This item shows the "no current track" toast and nothing more.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;

                break;

            case R.id.stop:
                // If service was loaded, send stop intent
                if (audioService != null) {
                    // The stop intent uses the service's own stop action and class and is
                    // delivered through startService.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                // We handled this item
                processed = true;

                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);

                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);

                break;

            case R.id.repeat_mode_off:
                // The repeat entries are handled here only when a playlist exists; otherwise the
                // item is passed to the superclass.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);

                    // We handled this item
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);

                    // We handled this item
                    processed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);

                    // We handled this item
                    processed = true;
                }
                break;

            // The share text comes from the service when it has a prepared track: "listening to"
            // plus the now-playing title, with the stream address appended for streams. Without a
            // prepared track it is built from the playlist's current item. If nothing yields text,
            // the app name is used.
            case R.id.share:
                String nowPlayingText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String currentTitle = audioService.getNowPlayingText();
                    // The "no track" placeholder is not shared as if it were a title.
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, currentTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else {
                    // A current index of -1 means no track is selected, and the text then stays
                    // empty.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        nowPlayingText = buildNowPlayingText(currentItem);
                    }
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);

                // We handled this item
                processed = true;

                break;

            case R.id.refresh:
                // The scroll position and state are saved before the list is rebuilt, so
                // refreshList can scroll back to the same row. expandPlaylist then turns on the
                // spinner until the manager answers.
                savePlaylistState();
                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();

                // We handled this item
                processed = true;
                break;
        }

        return processed || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service is bound and holds a list that isSameAs this activity's list;
        // broadcasts and controls use it to act only on their own list.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    // Control Panel
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    int lastRotation = -1;
    private int toolbarSwatchColor;

    /**
     * If the telephony service is not available, the device is treated as having a cellular radio.
     * Otherwise a phone type of NONE means no radio, which hides the ringtone menu entry and
     * blocks setting a ringtone.
     */
    private boolean hasCellular() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            // If telephonyManager is not available we have to assume we have a cellular radio
            return true;
        }

        return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * SEQUENTIAL and unknown modes set the shuffle drawable with the inactive tint. SHUFFLE only
     * changes the tint to the active color and keeps the drawable already on the button.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable with the active color. ALL_TRACKS uses the plain
     * repeat drawable with the active color. OFF and unknown modes use the plain drawable with the
     * inactive color.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (repeatMode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);

                    break;

                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);

                    break;

                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);

                    break;

                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);

                    break;
            }
        }
    }

    private void updateModeIcons() {
        // The icons follow the stored preferences, not the service's modes.
        updateShuffleIcon(getShuffleModePref());
        updateRepeatIcon(getRepeatModePref());
    }

    /**
     * Checks whether the cached copy of the given uri exists on disk
     */
    private boolean isCachedFileExists(String path) {
        // False when the cache service is not bound or the path is null or empty. Otherwise the
        // uri is mapped to its cache file through getFilePath, and that file is checked on disk.
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Background task that brings the cache service's per-track states in line with the files on
     * disk and with what the service is playing. It returns whether any state changed, and
     * onPostExecute then redraws the list. The activity field must be set before execute, because
     * doInBackground dereferences it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio280491 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean changed;

            // Without a playlist or a bound cache service, nothing is checked and the result is
            // false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheAvailable = CachePreferences.isCacheAvailable();

                // Queue items that were not otherwise linked to a track
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays a different list, a placeholder item is compared
                    // instead of the service's current item.
                    AudioItem trackItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Walk the playlist and sync the status of the cache items with what is on disk
                    int size = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each item, so the cancel in onStop stops a
                    // long walk part way through.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean current = item.isSameTrack(trackItem);

                            if (activity.cacheService.contains(path)) {
                                CacheItem cacheItem = activity.cacheService.getItem(path);
                                // A cache entry marked downloaded is reset to incomplete when the
                                // cache is not available or its file is gone. For example, a
                                // downloaded track whose file was deleted gets setComplete(path,
                                // false), and changed becomes true.
                                if (cacheItem.downloaded && !(cacheAvailable && activity.isCachedFileExists(path))) {
                                    activity.cacheService.setComplete(path, false);

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading when auto-download is on, but
                                // only if they are cacheable and not live streams.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingCurrentPlaylist || !current)) {
                                    activity.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);

                                    changed = true;
                                }
                            }

                            // If this is playlist item is currently playing...
                            if (playingCurrentPlaylist && current) {
                                if (activity.audioService.isPlaying()) {
                                    // If the track is playing in stream mode
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(path, CacheItem.CacheState.STREAMING);

                                        changed = true;
                                    }
                                    // If the track is playing in local file mode
                                    else {
                                        activity.cacheService.setStatus(path, CacheItem.CacheState.PLAYING);

                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(path, CacheItem.CacheState.PAUSED);

                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Walk the playlist and sync the status of the cache items with what is on disk
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;

                            if (activity.cacheService.contains(path) && activity.cacheService.getItem(path).downloaded
                                    && !(cacheAvailable && activity.isCachedFileExists(path))) {
                                activity.cacheService.setComplete(path, false);

                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread; a cancelled task does not touch the adapter.
            Boolean changed = (Boolean) result;

            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Audio cache service is used to store audio streams to device for caching
     */
    private AudioCacheService cacheService;

    /**
     * Broadcast receiver used for listening to audio cache service broadcasts
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Cache sync task used to synchronize playlist cache status with class data
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Runnable that repeatedly updates the seek bar progress but not the title
     */
    private Runnable progressUpdater = new Runnable() {
        // Updates the seek bar and current time from the service, and posts itself again after
        // 1000 ms while the service is playing. The chain ends once playback stops, and
        // updateSeekBarState starts it again.
        @Override
        public void run() {
            if (audioService != null) {
                // Set max play progress
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has no position, and the time then reads
                    // "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Repeat after 1 second
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private static String getEventKey() {
        // Builds "audio_event" by lowercasing "Audio_event".
        return ("Audio" + "_event").toLowerCase();
    }

    /**
     * Maps the three RingtoneManager types to their display names. Any other value throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }

        throw new IllegalArgumentException("Invalid type: " + soundType);
    }

    /**
     * Builds the share text for the given item
     */
    private String buildNowPlayingText(AudioItem item) {
        // Puts the title first, followed by any non-empty artist, album and year in parentheses
        // joined by ", ". For example, title "Song", artist "A", no album and year "1999" give
        // "Song (A, 1999)". Streams get a space and their uri appended. Without a title the uri,
        // or an empty string, is used. The result is always passed through the "listening to"
        // format string.
        String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }

                // Streams get their address appended
                if (item.isStream()) {
                    // The text here holds at least the title, so the separating space is always
                    // added before the uri.
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }

        return getString(R.string.listening_to, text);
    }

    private void savePlaylist() {
        // The intent carries only the file name; the playlist itself is handed over through the
        // manager's static loaded-playlist slot, which must be filled before the service starts.
        Intent intent = new Intent("com.fennelio.musik1.Audio280491.PlaylistManager.action.SAVE", null, this, Audio280491_PlaylistManager.class);
        intent.putExtra("com.fennelio.musik1.PlaylistManager.extra.FILENAME", "Audio280491_playlist.json");
        Audio280491_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylist(long maxAgeMillis) {
        // PlaylistManagerReceiver handles the answers: PLAYLIST_LOADED adopts the list, and
        // PLAYLIST_NOT_LOADED falls back to expandPlaylist. The age limit travels as an extra.
        Intent intent = new Intent("com.fennelio.musik1.Audio280491.PlaylistManager.action.LOAD", null, this, Audio280491_PlaylistManager.class);
        intent.putExtra("com.fennelio.musik1.PlaylistManager.extra.FILENAME", "Audio280491_playlist.json");
        intent.putExtra("com.fennelio.musik1.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Puts an empty playlist, with this list's key, stored modes and owner, into the manager's
     * static slot. It then asks the manager to fill it from the four resource arrays and save it
     * after expanding. The application context is used for the intent. The spinner stays on until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fennelio.musik1.Audio280491.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio280491_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio280491" + "/" + "playlist_765923_633959_280491";
        builder.folderMode = Playlist.FolderMode.AUTOMATIC;
        builder.shuffleMode = getShuffleModePref();
        builder.repeatMode = getRepeatModePref();
        builder.owner = this.getClass().getName();
        Audio280491_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.fennelio.musik1.PlaylistManager.extra.FILES_RES_ID", R.array.Audio280491_track_files);
        intent.putExtra("com.fennelio.musik1.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio280491_track_titles);
        intent.putExtra("com.fennelio.musik1.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio280491_track_descriptions);
        intent.putExtra("com.fennelio.musik1.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio280491_track_types);
        intent.putExtra("com.fennelio.musik1.PlaylistManager.extra.FILENAME", "Audio280491_playlist.json");
        intent.putExtra("com.fennelio.musik1.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        enableRefreshMenu();
    }

    /**
     * The first call creates the adapter; later calls only swap its playlist. The list scrolls
     * back to the row saved by savePlaylistState. On the first refresh after a fresh start, if the
     * service is bound, playback starts at track 0.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio280491));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    this.layoutManager.scrollToPosition(index);
                }
            }

            // Play (and restart) the list if we just refreshed the list
            if (pendingRefresh && this.playlist != null && audioService != null) {
                boolean sameList = this.playlist.isSameAs(audioService.getPlaylist());
                // Playback is started when the service is stopped, or when it is paused on a
                // different list. A service paused on this same list is left paused.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }
                // The flag is cleared only when the service is bound; otherwise onServiceConnected
                // still sees it and plays track 0 once connected.
                pendingRefresh = false;
            }
        }
    }

    /**
     * Removes the spinner from the refresh item and drops any request made before the menu
     * existed.
     */
    private void disableRefreshMenu() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }

        startProgressWhenReady = false;
    }

    /**
     * With the menu item available, the spinner is shown at once. Without it, the request is
     * remembered so onCreateOptionsMenu can show it later.
     */
    private void enableRefreshMenu() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);

            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Applies the mode to this activity's playlist and shuffles it when turning shuffle on. The
     * service's playlist gets the same mode, but it is shuffled only when there is no activity
     * playlist or it does not contain all of that playlist's items. The mode is then stored, and
     * the icon and an optional toast follow.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastText) {
        // Set shuffled list if shuffle mode is on
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                if (playlist != null ? !servicePlaylist.containsAll(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // Stored under PLAYLIST_MODE in the "AudioActivity" preferences file with commit, which
        // writes synchronously, so getShuffleModePref reads the new value right away.
        SharedPreferences settings = getSharedPreferences("com.fennelio.musik1.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The service takes the repeat mode directly, and the activity's playlist keeps its own copy.
     * The mode is stored under REPEAT_MODE, and the icon and optional toast follow.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences settings = getSharedPreferences("com.fennelio.musik1.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The stored name defaults to SEQUENTIAL. Enum.valueOf throws IllegalArgumentException for a
     * name that matches no constant instead of returning null, so the playlist and service
     * fallbacks below are reached only when the preferences object is null.
     */
    private ShuffleMode getShuffleModePref() {
        ShuffleMode shuffleMode = null;
        SharedPreferences settings = getSharedPreferences("com.fennelio.musik1.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            shuffleMode = ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Same lookup as getShuffleModePref for REPEAT_MODE, with OFF as the stored default.
     */
    private RepeatMode getRepeatModePref() {
        RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences("com.fennelio.musik1.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            repeatMode = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Saves the first fully visible row to the activity's private preferences, with -1 (no fully
     * visible row) stored as 0. When a playlist exists, its player state and current index are
     * saved as well. refreshList reads the row back.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Moves the cursor to the index, then asks the adapter for that row, which confirms the row
     * still exists. It hands the playlist to the service and sends a play intent with TRACK_INDEX.
     * recyclerView must already be set, because its adapter is read without a null check.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }
        // If the list item still exists in the list...
        if (audioItem != null && audioService != null) {
            // Send the intent to the service to start playing
            audioService.setPlaylist(this.playlist);
            audioService.startIndex = 0;
            audioService.setStartOnLoad(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fennelio.musik1.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next updateSeekBarState look it up again
            // and write the new now-playing text.
            trackTitleView = null;

            // Bind the service if it is not bound
            if (!serviceBound) {
                // If the service is not bound yet, the play intent is also used to bind.
                // serviceStarting stops onStart from binding a second time, and onStop knows to
                // unbind.
                serviceStarting = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBarState();
            }
        }
    }

    /**
     * Makes the service playlist follow the given playlist
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.syncState();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // The service is playing an unrelated list, so it keeps that list and is
                        // not handed the new one.
                        return;
                    }
                    // Keep the track that the service is on
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept when the item at that index is the service's
                    // current item. Otherwise the current item is looked up in the new list by
                    // item and then by uri. For example, a track at index 3 in the old list that
                    // sits at index 5 in the new list ends up with index 5.
                    if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A miss (-1) or an out-of-range index leaves the new list's cursor where it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's player state so the rows show the real playback
                // state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The current time field
     */
    private TextView currentTimeView;

    /**
     * The total timer field
     */
    private TextView totalTimeView;

    /**
     * Audio receiver used for listening to audio service broadcasts
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Receiver used for listening to set ringtone service broadcasts
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Audio receiver used for listening to PlaylistManager service broadcasts
     */
    private PlaylistManagerReceiver playlistManagerReceiver;


    /**
     * Define a ServiceConnection that manages the connection to the service
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Takes the service from the binder's serviceReference and marks it bound. It then syncs
        // the controls and reconciles playlists: an empty service is given this list, a service
        // holding the same list identity has its object adopted here, and a service on another
        // list is left alone. A start pending from a fresh launch plays track 0.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Reference the service that was bound to this activity
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;

            // Get the current track info
            updateSeekBarState();

            // A paused service keeps the time field steady instead of blinking.
            if (audioService.getState() == AudioService.PlayerState.Paused) {
                stopBlinker();
            }

            if (playlist != null && audioService != null) {
                // Pick up service's playlist if available
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the lists are the same identity, the activity and the adapter switch to the
                // service's object, so cursor and state changes made by the service show up in the
                // list.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Pick up the new list and don't reset unless track changes
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setStartOnLoad(false);

                        // See if the adapter has a list to update
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Set the list where we left off
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setStartOnLoad(false);
                }

                // Start the audio playing if we are waiting to play
                if (pendingRefresh) {
                    playTrackAt(0);

                    pendingRefresh = false;
                }
            }

            // Set the shuffle state on the icons
            updateModeIcons();
        }

        // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Also records the text in statusText so onSaveInstanceState can restore it; the view is
     * looked up once and cached.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Display a toast
     *
     * @param text Text to display
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Toast is reused on each use
     */
    private Toast toast = null;

    /**
     * Seek bar manager to allow scrubbing the play position
     */
    private SeekBar seekBar;

    /**
     * Title of the current track
     */
    private TextView trackTitleView;

    /**
     * Blink controller toggles the visibility of the current time field
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        // Each run shows the time field when blinkOn is true and hides it otherwise, then flips
        // blinkOn. Starting from false, the first run hides the field and the next one shows it.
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
     * The blink state of the time field; on = visible, off = hidden
     */
    private boolean blinkOn = false;

    /**
     * Does nothing until setCurrentTimeText has looked up the time view. The field is made visible
     * as blinking starts.
     */
    private void startBlinker() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlinker() {
        if (blinkController != null) {
            blinkController.stop();
        }
    }

    /**
     * Allows the user to start playing the target list position
     *
     * @param pos The list position that was clicked
     */
    @Override
    public final void onItemClicked(int pos) {
        // Negative positions are ignored; a valid tap plays that row.
        if (pos >= 0) {
            playTrackAt(pos);

            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id selects the action in onContextItemSelected (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share), and its item id carries the list position. Invalid
     * positions get no entries. The ringtone entry needs a cellular radio.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int pos) {
        // Store the list index instead of the menu index
        if (this.playlist != null && this.playlist.isValidIndex(pos)) {
            AudioItem audioItem = this.playlist.getItem(pos);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                // Get the track's info
                menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasCellular()) {
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Receiver for audio service broadcasts
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are ignored unless the service is playing this activity's list, so another
         * list's playback does not change this panel.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get action event
            String action = intent.getAction();
            // If we are currently playing the active list
            if (isPlayingCurrentPlaylist()) {
                // If state has changed, update the play/pause button
                if ("com.fennelio.musik1.broadcast.STATE_CHANGED".equals(action)) {
                    // Get the current stream state
                    String trackStateString = intent.getStringExtra("com.fennelio.musik1.extra.STATE");
                    intent.getIntExtra("com.fennelio.musik1.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlayerState constant; Enum.valueOf throws for a
                    // missing or unknown name.
                    switch (AudioService.PlayerState.valueOf(trackStateString)) {
                        // Preparing shows the now-playing text and the pause button, starts
                        // blinking and resets the seek bar and time to zero.
                        case Preparing:
                            // Display now playing text
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            // Show the correct play/pause button
                            updatePlayPauseButtons(true);

                            startBlinker();

                            // Reset seek bar
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            break;

                        case Playing:
                            // Playing re-reads duration and position and restarts the
                            // once-a-second progress updater.
                            updateSeekBarState();

                            // Show the correct play/pause button
                            updatePlayPauseButtons(true);

                            startBlinker();

                            break;

                        case Paused:
                            // Show the correct play/pause button
                            updatePlayPauseButtons(false);

                            stopBlinker();

                            break;

                        // onStop clears the seekBar field, so it is looked up again before being
                        // reset. A real title is cleared, while the "no track" placeholder is left
                        // in place.
                        case Stopped:
                            // Clear seekbar
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            // Show the correct play/pause button
                            updatePlayPauseButtons(false);

                            startBlinker();

                            // Reset text
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }

                    // Update all rows that display state
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                // Otherwise if the track position has changed, update the progress bar (but not the text)
                else if ("com.fennelio.musik1.broadcast.POSITION_CHANGED".equals(action)) {
                    // If the seek bar is on screen...
                    if (seekBar != null) {
                        // Position updates move the seek bar and time text but leave the title as
                        // it is.
                        int position = intent.getIntExtra("com.fennelio.musik1.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);

                        // Set the time
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                }
                // Otherwise if simple track title has changed, update it
                else if ("com.fennelio.musik1.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.fennelio.musik1.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the "no track" placeholder. Non-empty text is blanked
                    // while the service is stopped and a real title is shown, so a stopped player
                    // does not show a stale title.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if ("com.fennelio.musik1.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.fennelio.musik1.broadcast.ERROR".equals(action)) {
                    // Get the error message from the service
                    String trackErrorMessage = intent.getStringExtra("com.fennelio.musik1.extra.ERROR_MESSAGE");

                    // .. then update UI to tell user
                    if (trackErrorMessage != null) {
                        setTrackTitle(trackErrorMessage);
                    }
                }
            }
        }
    }

    /**
     * Receiver for set ringtone service broadcasts
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get action event
            String action = intent.getAction();
            if ("com.fennelio.musik1.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.fennelio.musik1.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receiver for PlaylistManager service broadcasts
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's static loaded playlist
         * with the stored modes, sync it into the service and redraw the list. PLAYLIST_NOT_LOADED
         * falls back to expanding from resources. An ERROR with status ERROR_EXPANDING turns the
         * spinner off.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get action event
            String action = intent.getAction();
            // Update the list with the static contents of this activity
            if ("com.fennelio.musik1.Audio280491.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the activity's playlist is replaced, so it asks whether the
                // service had no list or held the old version of this list.
                final boolean reloadingPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Keep the preferred repeat and shuffle modes
                RepeatMode repeatMode = getRepeatModePref();
                ShuffleMode shuffleMode = getShuffleModePref();

                Playlist loadedPlaylist = Audio280491_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateModeIcons();

                    // Rewrite the updated playlist to ensure the repeat/shuffle modes are saved
                    savePlaylist();

                    // syncServicePlaylist may return without handing over the list, so a service
                    // that had no list or held the old one is given the new one here.
                    if (reloadingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBarState();

                    // After the list swap, a paused service on this list keeps the time field
                    // steady.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        stopBlinker();
                    }
                }
            } else if ("com.fennelio.musik1.Audio280491.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.fennelio.musik1.Audio280491.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same identity check as for PLAYLIST_LOADED, taken before the list is replaced.
                final boolean reloadingPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Keep the preferred repeat and shuffle modes
                RepeatMode repeatMode = getRepeatModePref();
                ShuffleMode shuffleMode = getShuffleModePref();

                Playlist loadedPlaylist = Audio280491_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateModeIcons();

                    if (reloadingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner is turned off even when the manager had no list to hand over.
                disableRefreshMenu();
            } else if ("com.fennelio.musik1.Audio280491.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.fennelio.musik1.Audio280491.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Get the error status from the service
                String playlistStatusString = intent.getStringExtra("com.fennelio.musik1.PlaylistManager.extra.STATUS");
                if (playlistStatusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes anything here.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            disableRefreshMenu();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Flag indicating that the audio service is being bound
     **/
    private boolean serviceStarting = false;

    /**
     * Is the cache service bound?
     */
    private boolean cacheBound;

    /**
     * Show ringtone menu option
     */
    private boolean ringtoneMenuEnabled = true;

    /**
     * Show notification menu option
     */
    private boolean notificationMenuEnabled = true;

    /**
     * Show alarm menu option
     */
    private boolean alarmMenuEnabled = true;

    /**
     * Show share menu option
     */
    private boolean shareMenuEnabled = true;

    /**
     * Show share option on AppBar
     */
    private boolean shareOptionEnabled = true;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoadTask loadTask;

    /**
     * Connection to the audio cache service
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // On connect the cache service is switched to this activity's own cache file, so its
        // entries are kept apart from other lists.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Reference the service that was bound to this activity
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheBound = true;

            cacheService.switchCache("Audio280491_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            loadTask = null;
        }
    };

    /**
     * Reads the player type, binds the audio service unless a bind is bound or in progress, and
     * registers the three receivers once each. It then syncs the seek bar with whatever the
     * service is doing.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // Start library service in bound mode
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;

            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.fennelio.musik1.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fennelio.musik1.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // Register broadcast receivers
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fennelio.musik1.broadcast.STATE_CHANGED");
            filter.addAction("com.fennelio.musik1.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fennelio.musik1.broadcast.POSITION_CHANGED");
            filter.addAction("com.fennelio.musik1.broadcast.TRACK_CHANGED");
            filter.addAction("com.fennelio.musik1.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // Each receiver field doubles as a flag, so a receiver is registered only once between
            // onStart and onStop.
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fennelio.musik1.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fennelio.musik1.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fennelio.musik1.Audio280491.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fennelio.musik1.Audio280491.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fennelio.musik1.Audio280491.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fennelio.musik1.Audio280491.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fennelio.musik1.Audio280491.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBarState();
    }

    /**
     * Saves an expandable list unless the manager is already saving, and cancels the cache sync
     * task. It unbinds if a bind was made or requested, unregisters the receivers and drops cached
     * views so onStart looks them up again. The spinner is cleared so a stale one does not stay on
     * the menu.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist unless it is already being saved
        if (playlistExpandable && !Audio280491_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceStarting is included because bindService has already registered the connection
        // even before onServiceConnected runs.
        if (serviceBound || serviceStarting) {
            unbindService(audioConnection);

            serviceBound = false;
            serviceStarting = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        disableRefreshMenu();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A lookup still running would call back into a destroyed activity, so it is cancelled and
        // the pending item forgotten.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the keys onCreate reads back. The dialog's scroll offset is captured only while the
     * info dialog is showing; otherwise the previous value is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

    /**
     * Report status text for restore
     */
    private String statusText;

    @Override
    protected void onPause() {
        super.onPause();

        // Saving on every pause means refreshList can restore the row even if the process is
        // killed while in the background.
        savePlaylistState();

        // retainingConfig is true only from onRetainCustomNonConfigurationInstance until the next
        // pause.
        retainingConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private boolean retainingConfig;

    /**
     * For expandable lists, starts a new ad fetch and reloads the list by its last manager status.
     * EXPANDED expands again, SAVED loads the saved copy up to one day old, and other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Start a new ad fetch
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio280491_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Apply the toolbar swatch to the control panel
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
        // Only use the swatch color if it is valid
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;

            // Control panel background
            LinearLayout controlPanelView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlPanelView != null) {
                controlPanelView.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarColors(toolbarColor);
    }

    /**
     * A toolbar color of -1 takes the active color from the toolbar theme when that theme resource
     * exists, and otherwise keeps the current one. The inactive color comes from the same theme,
     * falling back to the active color. Playback buttons and texts get the active color. Shuffle
     * and repeat start inactive until their mode icons are updated.
     */
    private void applyToolbarColors(int toolbarColor) {
        if (toolbarColor == -1) {
            // If -1 returned, apply active color based on theme
            int themeRes = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                activeColor = ThemeAttrs.getThemeColor(ThemeAttrs.obtainTheme(this, themeRes));
            }
        } else {
            activeColor = toolbarColor;
        }

        // ... then based-on theme, set inactive color
        inactiveColor = activeColor;
        int themeRes = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            inactiveColor = ThemeAttrs.getThemeColorOr(ThemeAttrs.obtainTheme(this, themeRes), activeColor);
        }

        // Play button
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // Pause button
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // Current track indicator
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        // Current time indicator
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }

        // Previous
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // Next
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // Shuffle indicator
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // Repeat indicator
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // Total time indicator
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * The pause button is shown only when playing and the service holds this list; otherwise the
     * play button is shown. For example, a service playing another list leaves the play button
     * visible even though audio is playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean togglePlayPause = isPlaying && isPlayingCurrentPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (togglePlayPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (togglePlayPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Play button to start track
     */
    private ImageButton playButton;

    /**
     * Pause button to pause track
     */
    private ImageButton pauseButton;

    /**
     * Recycler view holding the track list
     */
    protected RecyclerView recyclerView;

    /**
     * Layout manager of the track list
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Play, pause and stop send intents to the service. Previous and next go through the service
     * when it plays this list. Otherwise they only move the list's cursor and redraw the rows, and
     * they show a toast when there is no list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play the current list
                if (audioService != null) {
                    // The service is given this list before playing, so play always starts this
                    // activity's list at its cursor.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The cursor decides which track plays, and 0 is used when there is no list.
                    intent.putExtra("com.fennelio.musik1.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.fennelio.musik1.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause if service loaded
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                // If service was loaded, send stop intent
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // If this list is playing in the service
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                // Otherwise just move the play cursor
                else {
                    if (playlist != null) {
                        playlist.previous();

                        // Update the list to show the selected position
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // If this list is playing in the service, go to next track
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                // Otherwise just move the play cursor
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.ExpandTrigger.MANUAL);

                        // Update the list to show the selected position
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Get the current shuffle mode
                ShuffleMode shuffleMode = getShuffleModePref();
                String toastText;

                // Toggle the shuffle mode
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    shuffleMode = ShuffleMode.SHUFFLE;
                    toastText = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                    toastText = getString(R.string.audio_shuffle_is_off);
                }

                // Save and apply the new shuffle mode
                setShuffleMode(shuffleMode, toastText);
            } else if (id == R.id.indicator_repeat) {
                // Get the repeat mode
                RepeatMode repeatMode = getRepeatModePref();
                String toastText;

                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. A mode outside these three
                // returns without saving anything.
                switch (repeatMode) {
                    case OFF:
                        repeatMode = RepeatMode.ONE_TRACK;
                        toastText = getString(R.string.repeating_current_song);
                        break;

                    case ONE_TRACK:
                        repeatMode = RepeatMode.ALL_TRACKS;
                        toastText = getString(R.string.repeating_all_songs);
                        break;

                    case ALL_TRACKS:
                        repeatMode = RepeatMode.OFF;
                        toastText = getString(R.string.repeat_is_off);
                        break;

                    default:
                        return;
                }

                // Set the new repeat mode
                setRepeatMode(repeatMode, toastText);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the system write-settings screen opened by requestWriteSettingsPermission.
        // If writing is now allowed and a request is pending, the storage check continues with it;
        // otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    // Continue set sound operation
                    checkStoragePermission(pendingRequestCode, pendingItemId);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The item id carries the list position, and the group id selects the action. Groups 1–3 set
     * sounds through the permission chain, 4 shares, 6 shows info, 11–13 download or cancel, 14–18
     * control playback and 19 deletes a cached copy. Unknown groups and an id of -1 go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean processed = false;

        int pos = item.getItemId();
        if (pos != -1) {
            // Get the chosen item
            switch (item.getGroupId()) {
                // When write-settings permission is already granted, this goes straight to the
                // storage check. Otherwise the user is first sent to the settings screen, and
                // onActivityResult resumes from there.
                case 1:
                    // Set selected track as ring tone
                    if (ringtoneMenuEnabled) {
                        // On Android 23 and later check that we can change the system config
                        if (canWriteSettings()) {
                            checkStoragePermission(1, pos);
                        } else {
                            requestWriteSettingsPermission(1, pos);
                        }
                    }

                    // We handled this item
                    processed = true;
                    break;

                case 2:
                    // Set selected item as notification sound
                    if (notificationMenuEnabled) {
                        // On Android 23 and later check that we can change the system config
                        if (canWriteSettings()) {
                            checkStoragePermission(2, pos);
                        } else {
                            requestWriteSettingsPermission(2, pos);
                        }
                    }

                    // We handled this item
                    processed = true;
                    break;

                case 3:
                    // Set selected item as alarm sound
                    if (alarmMenuEnabled) {
                        // On Android 23 and later check that we can change the system config
                        if (canWriteSettings()) {
                            checkStoragePermission(3, pos);
                        } else {
                            requestWriteSettingsPermission(3, pos);
                        }
                    }

                    // We handled this item
                    processed = true;
                    break;

                case 4:
                    // Share selected item
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        // The share text comes from the chosen row's item rather than from the
                        // current track.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(pos);
                            if (audioItem == null) {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            } else {
                                String nowPlayingText = buildNowPlayingText(audioItem);

                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                            }

                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        // The share intent will be null if there was no item to share
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    // We handled this item
                    processed = true;
                    break;

                // Showing dialog 3 triggers onPrepareDialog, which starts the lookup for
                // pendingTrackItem and later swaps to the info dialog.
                case 6:
                    // Show the track info of the chosen item
                    if (playlist != null) {
                        final AudioItem trackItem = playlist.getItem(pos);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();

                            pendingTrackItem = trackItem;
                            showDialog(3);
                        }
                    }

                    // We handled this item
                    processed = true;
                    break;

                // Downloads and then plays; with the cache service bound the call is direct, and
                // otherwise a DOWNLOAD intent with AUTOPLAY true starts it. Live streams and
                // non-cacheable items are skipped.
                case 11:
                    // Download the selected item and play it
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.fennelio.musik1.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fennelio.musik1.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.fennelio.musik1.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                    }

                    processed = true;
                    break;

                // Same as the previous group but with autoplay off.
                case 12:
                    // Download the selected item
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.fennelio.musik1.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fennelio.musik1.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.fennelio.musik1.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }

                    processed = true;
                    break;

                case 13:
                    // Cancelling needs a bound cache service; without one the selection is only
                    // marked handled.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    processed = true;
                    break;

                // Both groups play the chosen row.
                case 14:
                case 15:
                    // Play selected track
                    playTrackAt(pos);

                    getEventKey();
                    getActivityTitleForAnalytics();

                    // We handled this item
                    processed = true;
                    break;

                // Pauses only when the service holds this list and the row is its current track;
                // other rows are ignored.
                case 16:
                    // Pause the selected track if it is playing
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                        audioService.startIndex = 0;
                        audioService.setStartOnLoad(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }

                    processed = true;
                    break;

                case 17:
                    // Stop the selected track if it is playing
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                        audioService.startIndex = 0;
                        audioService.setStartOnLoad(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }

                    processed = true;
                    break;

                // The current track of this list is seeked to 0 in the service and its cached
                // progress reset. Any other row only has its cached progress reset, which needs a
                // bound cache service. The rows are redrawn only when something changed.
                case 18:
                    // Rewind the selected track
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                            audioService.startIndex = 0;
                            audioService.setStartOnLoad(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(pos), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(pos), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    processed = true;
                    break;

                case 19:
                    // Delete the cached copy of the selected item
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            // With the cache service bound the delete is direct; otherwise it is
                            // sent as a DELETE intent.
                            if (cacheService != null) {
                                cacheService.deleteDownload(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.fennelio.musik1.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fennelio.musik1.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }

                    processed = true;
                    break;
            }
        }

        return processed || super.onContextItemSelected(item);
    }

    /**
     * Clears the lookup state right away, then posts the UI work. The posted work removes the
     * progress dialog, fills the info fields and shows dialog 2. Stream metadata adds the stream
     * title under the item title and a status block with online state, listener counts and
     * bitrate. Artist, album and year are cleared, and the description comes from the item.
     */
    private void showTrackInfo(final AudioItem trackItem, final TrackInfo trackInfo) {
        trackInfoTask = null;

        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String newline = System.getProperty("line.separator");

                    // If this is a stream, we will have metadata to show
                    if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                        if (trackInfo.getStreamTitle().length() > 0) {
                            // The stream title goes two line separators below the item title; for
                            // example "Radio" and "News" give "Radio", a blank line, then "News".
                            trackInfoTitle = trackItem.title + newline + newline + trackInfo.getStreamTitle();
                        } else {
                            trackInfoTitle = trackItem.title;
                        }

                        // Put all track info into one display block
                        if (trackInfo.streamStatus != 0) {
                            trackInfoShoutcast = getString(R.string.metadata_status_online);
                        } else {
                            trackInfoShoutcast = getString(R.string.metadata_status_offline);
                        }
                        trackInfoShoutcast = trackInfoShoutcast + newline + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newline + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newline + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = trackItem.title;

                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = trackItem.description;

                    // New info always opens at the top of the dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadUrl(trackItem.uri);
                }
            });
        }
    }

    /** For Audio280491_StreamInfoListener: shows the fetched stream info. */
    static void showTrackInfo(Audio280491 activity, AudioItem item, TrackInfo info) {
        activity.showTrackInfo(item, info);
    }

    /** For _FileInfoListener and _ShowInfoWithoutTags: the lookup is over, so the task and the pending item are cleared. */
    static void resetTrackState(Audio280491 activity) {
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
    }

    /** For _FileInfoListener and _ShowInfoWithoutTags: the info dialog opens at its top. */
    static void resetTrackInfoScroll(Audio280491 activity) {
        activity.trackInfoScrollY = 0;
    }

    /** For _FileInfoListener and _ShowInfoWithoutTags: syncs the play/pause buttons with the service. */
    static void refreshPlaybackUi(Audio280491 activity) {
        // Shows the pause button only when the service is bound and playing.
        activity.updatePlayPauseButtons(activity.audioService != null && activity.audioService.isPlaying());
    }

    /**
     * From API 23 (M) writing system settings needs the user's grant, checked with
     * Settings.System.canWrite; earlier versions allow it without asking.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Remembers the request, then asks whether to open the system screen that grants
     * write-settings access to this package. That screen is opened with request code 50, so
     * onActivityResult can resume the request. Declining or cancelling drops the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int pos) {
        pendingRequestCode = requestCode;
        pendingItemId = pos;

        // Set the dialog message and buttons
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // Positive (yes) response
                    case DialogInterface.BUTTON_POSITIVE:
                        // Launch change write settings permissions intent
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fennelio.musik1"));
                        startActivityForResult(intent, 50);
                        break;

                    // Negative (no) response
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemId = -1;

                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        };

        // Show the permission request dialog to the user and wait for response
        showPermissionDialog(message, onClickListener, onCancelListener);
    }

    /**
     * With storage permission granted, the sound is set at once and the pending request cleared.
     * Otherwise the permission is requested, after a rationale dialog when the platform says one
     * should be shown. The request code is the sound type, so onRequestPermissionsResult can tell
     * which sound to set.
     */
    private void checkStoragePermission(int requestCode, int selectedItemId) {
        pendingRequestCode = requestCode;
        pendingItemId = selectedItemId;

        // If this app has no permission to write storage, request permission from user
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Check to see if we should explain to the user why we need permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // If we do, create a dialog to show
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Positive (yes) response
                            case DialogInterface.BUTTON_POSITIVE:
                                // Proceed to request permission for file write access
                                ActivityCompat.requestPermissions(
                                        Audio280491.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode
                                );
                                break;

                            // Negative (no) response, or no response
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;

                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                };
                showPermissionDialog(message, onClickListener, onCancelListener);
            } else {
                // Open the permission request prompt dialog
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        // We already have WRITE permission, go ahead and set the audio as the selected ringtone type
        else {
            switch (requestCode) {
                case 1:
                    setAsSound(selectedItemId, RingtoneManager.TYPE_RINGTONE);

                    break;
                case 2:
                    setAsSound(selectedItemId, RingtoneManager.TYPE_NOTIFICATION);

                    break;
                case 3:
                    setAsSound(selectedItemId, RingtoneManager.TYPE_ALARM);

                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Show dialog with callbacks
     *
     * @param message          Message or description to display
     * @param onClickListener  The on click listener used for the positive and negative buttons
     * @param onCancelListener The on cancel listener
     */
    private void showPermissionDialog(String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        // The same click listener serves both buttons and tells them apart by the which argument.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).show();
    }

    /**
     * Request codes 1, 2 and 3 are the sound types, and the saved item id gives the row. An empty
     * result array means the request was cancelled, and nothing is set. The pending request is
     * cleared at the end whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays will be empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Set the selected audio file as the ring tone
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Needs mounted external storage, a playlist, a valid row and a non-live item; a ringtone also
     * needs a cellular radio. Each failure shows its own toast. When all checks pass,
     * SetRingtoneService is started with the item, the playlist folder and the sound type, and it
     * copies the track and sets it.
     */
    private void setAsSound(int selectedItemId, final int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Download copy of selected audio stream onto local device, then set the file as the selected type of audio
            if (playlist != null) {
                // Get the audio item
                AudioItem item = null;
                if (playlist.isValidIndex(selectedItemId)) {
                    item = playlist.getItem(selectedItemId);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Alert the user that a live stream can't be set for a sound
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasCellular() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            // Alert the user that a ringtone cannot be set on a device with no cellular modem
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // Start service that copies audio item and sets it as a ringer sound
                            Intent startIntent = new Intent(this, SetRingtoneService.class);
                            // Send details about the selected item
                            startIntent.putExtra("com.fennelio.musik1.SetRingtoneService.AUDIO_ITEM", item);
                            startIntent.putExtra("com.fennelio.musik1.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            // Send the sound type
                            startIntent.putExtra("com.fennelio.musik1.SetRingtoneService.RINGTONE_TYPE", soundType);
                            // Get the service started
                            startService(startIntent);
                        }
                    }
                } else {
                    // Alert user that the menu selection has no corresponding item
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                // Alert user that the menu item has no corresponding item because there is no list set
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Alert the user that no external storage is available
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The seek bar is looked up on every call because onStop clears the field. It is enabled only
     * while the service holds this list. A prepared track sets the maximum, position, times and
     * title, and starts the progress updater if playing. The drag listener and the play/pause
     * buttons are then refreshed.
     */
    private void updateSeekBarState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // If service is playing this list...
            if (audioService != null && isPlayingCurrentPlaylist()) {
                // Enable the seek control
                seekBar.setEnabled(true);

                // If service has an active media player and track ready to play...
                if (audioService.isPrepared()) {
                    // Set max play progress
                    seekBar.setMax(audioService.getDuration());

                    // The title is written only when the title view is not cached; playTrackAt
                    // clears the cache to force this.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Set progress
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // Set track duration text, but only when track is prepared
                    int duration = audioService.getDuration();
                    // A duration of -1 means the service does not know it, and "0:00" is shown.
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // If media is playing, run thread to update progress bar
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                // If track is not prepared, reset progress
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service plays this list; the
                        // time text follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Show the correct play/pause button
                updatePlayPauseButtons(audioService.isPlaying());
            }
            // If player is not prepared, disable the seek control
            else {
                // The seek bar is disabled while the service is absent or plays another list.
                seekBar.setEnabled(false);
            }
        }
    }
}
