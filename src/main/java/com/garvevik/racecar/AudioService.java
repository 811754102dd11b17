package com.garvevik.racecar;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Service that plays the current track of its playlist with a MediaPlayer. It takes the PLAY,
 * PAUSE, STOP, PREVIOUS and NEXT intents, is read by bound clients, and reports every change as
 * a local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {
    private static final String ACTION_PREFIX = "com.garvevik.racecar.audio.action.";
    private static final String BROADCAST_PREFIX = "com.garvevik.racecar.broadcast.";
    private static final String EXTRA_TRACK_INDEX = "com.garvevik.racecar.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.garvevik.racecar.extra.PLAYER_TYPE";
    private static final String EXTRA_STATE = "com.garvevik.racecar.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.garvevik.racecar.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.garvevik.racecar.extra.ERROR_MESSAGE";

    private enum State { STOPPED, PLAYING, PAUSED }

    /** The live instance, so the playlist manager's static calls can reach a running player. */
    private static volatile AudioService instance;

    public int playerType;
    private Playlist playlist;
    private MediaPlayer player;
    /** The item loaded in the player; null when stopped. */
    private AudioItem currentItem;
    private boolean streaming;
    private State state = State.STOPPED;
    private LocalBroadcastManager broadcastManager;

    /** A running service on the same playlist keeps its place on the loaded one. */
    public static void onPlaylistLoaded(Playlist loaded) {
        keepPlace(loaded);
    }

    /** A running service on the same playlist keeps its place on the expanded one. */
    public static void onPlaylistExpanded(Playlist expanded) {
        keepPlace(expanded);
    }

    private static void keepPlace(Playlist other) {
        AudioService service = instance;
        if (service != null && service.playlist != null && service.playlist.isSameAs(other)) {
            // Copies only the index, so the two playlists must hold their items in the same order.
            other.setCurrentIndex(service.playlist.getCurrentIndex());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        release();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Guards against a null intent before reading the action.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // Keeps the current player type when the extra is absent.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // Without a playlist the PLAY request is dropped, but the player type is still
            // updated.
            if (playlist != null) {
                // an absent or invalid index is ignored: the current index is played
                playlist.setCurrentIndex(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
                play();
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stopPlayback();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                changeTrack(playlist.moveToPrevious());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                changeTrack(playlist.moveToNext(Playlist.AdvanceReason.MANUAL));
            }
        }
        // The service is not restarted after the process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // When the playlist does not advance after a finished track, playback stops.
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.TRACK_COMPLETED)) {
            playItem(playlist.getCurrentItem());
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** A fresh copy of the playlist being played (a refresh) keeps the service's place on its track. */
    public void setPlaylist(Playlist playlist) {
        // indexOf compares all fields, so if no item matches in every field, the index passed is
        // -1.
        if (playlist != this.playlist && playlist != null && currentItem != null && playlist.isSameAs(this.playlist)) {
            playlist.setCurrentIndex(playlist.items.indexOf(currentItem));
        }
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean isPlaying() {
        return state == State.PLAYING;
    }

    public boolean isPaused() {
        return state == State.PAUSED;
    }

    public boolean isStopped() {
        return state == State.STOPPED;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    /** The playback position in ms, or -1 when nothing is loaded. */
    public int getCurrentPosition() {
        return player != null ? player.getCurrentPosition() : -1;
    }

    public String getNowPlayingText() {
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    /** The position (ms) to resume the current track at, as the playlist holds it. */
    public int getResumeState() {
        return playlist != null ? playlist.resumeState : 0;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    /** Stops and unloads the current track. */
    public void stopPlayback() {
        release();
        // release has already set the state to STOPPED without a broadcast. The STOPPED broadcast
        // goes last.
        broadcastManager.sendBroadcast(newBroadcast("POSITION_CHANGED").putExtra(EXTRA_SEEK_POSITION, 0));
        broadcastManager.sendBroadcast(newBroadcast("NOW_PLAYING_TEXT_CHANGED"));
        setState(State.STOPPED);
    }

    /** Plays the playlist's current item; the paused one is resumed. */
    private void play() {
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            return;
        }
        // Resumes only the same paused item, compared in all fields. Otherwise the item is loaded
        // from the start.
        if (isPaused() && item.equals(currentItem)) {
            player.start();
            setState(State.PLAYING);
        } else {
            playItem(item);
        }
    }

    private void pause() {
        if (isPlaying()) {
            player.pause();
            broadcastManager.sendBroadcast(newBroadcast("POSITION_CHANGED")
                    .putExtra(EXTRA_SEEK_POSITION, player.getCurrentPosition()));
            setState(State.PAUSED);
        }
    }

    /** After previous/next moved the pointer: playing goes on with the new track, else nothing stays loaded. */
    private void changeTrack(boolean moved) {
        if (!moved) {
            return;
        }
        // When paused or stopped, moving to another track unloads the player instead of loading
        // the new track.
        if (isPlaying()) {
            playItem(playlist.getCurrentItem());
        } else {
            stopPlayback();
        }
    }

    /** Loads the item into a new player and starts it: an asset from the playlist's folder, anything else streamed from its URL. */
    private void playItem(AudioItem item) {
        // Releases any previous player and resets the state without a broadcast. The broadcasts
        // follow only after a successful start.
        release();
        currentItem = item;
        streaming = !item.isAsset();
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (streaming) {
                player.setDataSource(item.uri);
            } else {
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                // The player keeps its own reference to the descriptor, so it can be closed as
                // soon as setDataSource returns.
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            }
            player.prepare();
            player.start();
        } catch (IOException e) {
            fail();
            return;
        }
        broadcastManager.sendBroadcast(newBroadcast("TRACK_CHANGED"));
        broadcastManager.sendBroadcast(newBroadcast("NOW_PLAYING_TEXT_CHANGED"));
        broadcastManager.sendBroadcast(newBroadcast("POSITION_CHANGED").putExtra(EXTRA_SEEK_POSITION, 0));
        setState(State.PLAYING);
    }

    /** Stops after a player error and broadcasts the message. */
    private void fail() {
        // The message is built before stopPlayback, because release clears currentItem and the
        // text would become no_track.
        String message = getString(R.string.error_playing_track, getNowPlayingText());
        stopPlayback();
        broadcastManager.sendBroadcast(newBroadcast("ERROR").putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        currentItem = null;
        streaming = false;
        // The state is set directly without a broadcast, and callers send their own.
        state = State.STOPPED;
    }

    private void setState(State newState) {
        state = newState;
        broadcastManager.sendBroadcast(newBroadcast("STATE_CHANGED")
                .putExtra(EXTRA_STATE, state.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private static Intent newBroadcast(String name) {
        return new Intent(BROADCAST_PREFIX + name).addCategory(Intent.CATEGORY_DEFAULT);
    }
}
