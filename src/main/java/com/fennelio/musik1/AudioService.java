package com.fennelio.musik1;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer. The screens bind to it to share their
 * playlist and start it with the play, pause, stop, next and previous actions, so that it keeps
 * playing after they unbind. It tells them what happens with broadcasts.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * States of the player; the names are sent in the STATE extra
     */
    public enum PlayerState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION = "com.fennelio.musik1.audio.action.";
    private static final String BROADCAST = "com.fennelio.musik1.broadcast.";
    private static final String EXTRA = "com.fennelio.musik1.extra.";

    /**
     * Index to play from when the service loads a list by itself
     */
    public int startIndex;

    /**
     * Whether to play from startIndex when the service loads a list by itself. The service keeps
     * no list of its own between runs, so it only stores the screens' choice.
     */
    private boolean startOnLoad;

    private final IBinder binder = new LocalBinder<AudioService>(this);

    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    private int playerType;

    /**
     * Repeat mode used while there is no playlist
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            play(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
        } else if (getPauseAction().equals(action)) {
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                moved(playlist.advance(Playlist.ExpandTrigger.MANUAL));
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                moved(playlist.previous());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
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

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the playlist (the same object, which the screens go on changing); the current track
     * plays on. Null clears the list.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setStartOnLoad(boolean startOnLoad) {
        this.startOnLoad = startOnLoad;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /**
     * @return whether a track is loaded in the player, playing or paused
     */
    public boolean isPrepared() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    /**
     * @return whether the current track comes from the network
     */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isStream();
    }

    /**
     * @return the length of the track in ms, or -1 when unknown
     */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /**
     * @return the play position in ms, or -1 when unknown
     */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int ms) {
        if (isPrepared()) {
            player.seekTo(ms);
            send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", ms));
        }
    }

    /**
     * @return the track in the player, or null when stopped
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * @return the title of the current track, else its uri; the no_track text when there is none
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        return TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * Plays the track at the list index (-1: the first in play order), or resumes it when it is
     * the paused one.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            playlist.setCurrentIndex(-1);
            playlist.advance(Playlist.ExpandTrigger.MANUAL);
            index = playlist.getCurrentIndex();
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        if (state == PlayerState.Paused && AudioItem.sameTrack(item, currentItem)) {
            player.start();
            setState(PlayerState.Playing);
            return;
        }
        release();
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String path = TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            error();
            return;
        }
        send(new Intent(BROADCAST + "TRACK_CHANGED"));
        setState(PlayerState.Preparing);
        send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
    }

    /**
     * After next or previous: plays the new current track, or only tells of it when stopped; the
     * screens redraw their rows on a state broadcast.
     */
    private void moved(boolean moved) {
        if (!moved) {
            return;
        }
        if (state == PlayerState.Stopped) {
            send(new Intent(BROADCAST + "TRACK_CHANGED"));
            setState(PlayerState.Stopped);
        } else {
            play(playlist.getCurrentIndex());
        }
    }

    private void stop() {
        release();
        currentItem = null;
        setState(PlayerState.Stopped);
        send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", ""));
        stopSelf();
    }

    /**
     * Stops, then tells that the current track cannot be played, so that the screens show it last.
     */
    private void error() {
        String message = "Cannot play " + getNowPlayingText();
        stop();
        send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState state) {
        this.state = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        send(new Intent(BROADCAST + "STATE_CHANGED")
                .putExtra(EXTRA + "STATE", state.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.advance(Playlist.ExpandTrigger.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        error();
        return true;
    }
}
