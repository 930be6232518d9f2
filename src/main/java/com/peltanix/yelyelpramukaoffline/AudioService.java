/*
 * Runs one MediaPlayer for the current playlist, driven by PLAY, PAUSE, STOP, NEXT and PREVIOUS
 * start intents and by bound callers. A PLAY for a playlist it does not hold sends the request's
 * load intent and waits; the playlist manager's onPlaylistLoaded then hands the playlist over on
 * the main thread and playback starts. play picks the source (asset, downloaded file or network),
 * prepares asynchronously, and onPrepared starts it; onCompletion asks the playlist for the next
 * track. Every state change is copied to the playlist and sent out as a local broadcast.
 */
package com.peltanix.yelyelpramukaoffline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer, one after the other as the playlist's repeat
 * and shuffle modes say, and reports through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "com.peltanix.yelyelpramukaoffline.audio.action.";
    private static final String BROADCAST = "com.peltanix.yelyelpramukaoffline.broadcast.";
    private static final String EXTRA = "com.peltanix.yelyelpramukaoffline.extra.";

    /** The running service, for the playlist manager's static callbacks. */
    private static volatile AudioService running;

    /**
     * Bound to the main looper, so playlist callbacks from other threads run play on the same
     * thread as the start commands.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    /**
     * Copied into the playlist's playerState by setState.
     */
    private State state = State.Stopped;
    private AudioItem currentItem;
    /** The current track plays from its server, not from a file. */
    private boolean streaming;
    /** Position in milliseconds at which the next track starts. */
    public int startPosition;
    /** Whether the next PLAY of the paused current track resumes it rather than starting it again. */
    private boolean resumePlayback = true;
    /** A PLAY that waits for the playlist manager to load its playlist. */
    private String pendingPlaylistId;
    /**
     * The track to play once the pending playlist arrives.
     */
    private int pendingTrackIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        running = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder around this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and does nothing; with no playlist, NEXT and PREVIOUS
        // stop playback.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", 0);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // The load is requested only when both the id and the load intent are given and the id
            // differs from the held playlist's; otherwise the index is played in whatever playlist
            // is held, which stops when there is none.
            if (playlistId != null && loadIntent != null
                    && (playlist == null || !playlistId.equals(playlist.playlistId))) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                try {
                    // Playback now waits for onPlaylistLoaded with the same id; a second PLAY
                    // before then replaces the pending id and index.
                    loadIntent.send();
                }
                catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent clears the wait, so a later load of this id does not
                    // start playback.
                    pendingPlaylistId = null;
                    broadcastError(e.toString());
                }
            }
            else
                play(index);
        }
        else if (getPauseAction().equals(action))
            pause();
        else if (getStopAction().equals(action))
            stop();
        else if (getNextAction().equals(action))
            skip(playlist != null ? playlist.next(Playlist.AdvanceMode.MANUAL) : -1);
        else if (getPreviousAction().equals(action))
            skip(playlist != null ? playlist.previous() : -1);
        // The system does not restart the service after killing it; playback starts again only on
        // a new command.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only when it still points at this instance, so an older instance's destroy does
        // not clear a newer one.
        if (running == this)
            running = null;
        super.onDestroy();
    }

    /**
     * Called by the playlist manager, on its own thread, with each playlist it loads: a PLAY that
     * waits for that playlist plays now.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = running;
        if (service == null)
            return;
        service.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Playlists loaded for any other reason, or after the wait was given up, are
                // ignored.
                if (loaded.playlistId != null && loaded.playlistId.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    // The index comes from the PLAY that asked for the load.
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    /**
     * Called by the playlist manager when it has expanded a playlist. The service keeps playing
     * what it holds until a screen hands it the new playlist.
     */
    static void onPlaylistExpanded(Playlist expanded) {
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

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setResumePlayback(boolean resumePlayback) {
        this.resumePlayback = resumePlayback;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isActive() {
        return state != State.Stopped;
    }

    public boolean isStreaming() {
        return isPlaying() && streaming;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return currentItem != null && isActive() ? currentItem.title : "";
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** True while the player holds a prepared track. */
    private boolean hasTrack() {
        return player != null && (isPlaying() || isPaused());
    }

    /** Milliseconds played of the current track, -1 when no track is loaded. */
    public int getCurrentPosition() {
        // Checking hasTrack first keeps the player from being asked while it is still preparing.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** Length of the current track in milliseconds, -1 when no track is loaded. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        // Seeks only a prepared track and then tells listeners the new position.
        if (hasTrack()) {
            player.seekTo(position);
            Intent intent = broadcastIntent("POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Plays the track at the index; the paused current track resumes where it stopped unless
     * setResumePlayback(false) came before.
     */
    private void play(int index) {
        // The flag is used up here: setResumePlayback(false) affects only this one play, and later
        // plays resume again.
        boolean resume = resumePlayback;
        resumePlayback = true;
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // When there is no playlist, or it gives no item for the index, playback stops.
        if (item == null) {
            stop();
            return;
        }
        // Resuming needs the same index and an equal item, so a track that changed at that index
        // starts from the beginning instead.
        if (resume && isPaused() && playlist.isCurrent(index) && item.equals(currentItem)) {
            player.start();
            setState(State.Playing);
            return;
        }
        // The playlist's index and currentItem are updated before the source is set, so they name
        // the new track even when setting the source fails below.
        playlist.setCurrentIndex(index);
        currentItem = item;
        // Each new track gets a fresh player, and the old one is released first.
        releasePlayer();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // A remote track plays from the copy the download cache holds, when there is one
        File download = item.isRemote()
                ? new File(AudioCacheMap.getDirectory(), AudioCacheMap.createFilename(item.mediaUri)) : null;
        // Example: a REMOTE track whose cache file exists plays from that file and streaming stays
        // false; without the file it plays its URL and streaming is true. Non-remote tracks never
        // stream.
        streaming = download != null && !download.exists();
        try {
            // Assets are opened through the AssetManager under the playlist's folder; every other
            // type goes to the player as a path or URL.
            if (item.isAsset()) {
                AssetFileDescriptor descriptor = getAssets().openFd(item.getAssetPath(playlist.folder));
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                        descriptor.getLength());
                // The player no longer needs the caller's descriptor once setDataSource has
                // returned.
                descriptor.close();
            }
            else
                player.setDataSource(download != null && !streaming ? download.getPath() : item.mediaUri);
        }
        catch (IOException | RuntimeException e) {
            // On failure the state becomes Stopped and an ERROR broadcast carries the exception
            // text.
            releasePlayer();
            setState(State.Stopped);
            broadcastError(e.toString());
            return;
        }
        // Preparing keeps hasTrack false, so position and duration read -1 until onPrepared.
        setState(State.Preparing);
        broadcastManager.sendBroadcast(broadcastIntent("TRACK_CHANGED"));
        Intent text = broadcastIntent("NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
        broadcastManager.sendBroadcast(text);
        // Preparation runs in the background; onPrepared or onError follows on the looper of the
        // thread that created the player.
        player.prepareAsync();
    }

    /** Plays the track a NEXT or PREVIOUS moved to, -1 stops. */
    private void skip(int index) {
        // -1 comes from the playlist when there is no track to move to, or from the callers when
        // there is no playlist.
        if (index == -1)
            stop();
        else
            play(index);
    }

    private void pause() {
        // Only a playing track pauses; a PAUSE while preparing or stopped does nothing.
        if (isPlaying()) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // startPosition applies to every track prepared while it is above zero; nothing here
        // resets it.
        if (startPosition > 0)
            mediaPlayer.seekTo(startPosition);
        mediaPlayer.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Asks for the next track in AUTOMATIC mode, where NEXT uses MANUAL; an answer of -1 stops
        // playback.
        skip(playlist != null ? playlist.next(Playlist.AdvanceMode.AUTOMATIC) : -1);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        stop();
        broadcastError(getString(R.string.error_playing_track, what, extra));
        // Returning true marks the error as handled, so the player does not also call onCompletion
        // and skip to the next track.
        return true;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null)
            playlist.playerState = newState;
        // Every change, even to the same state, sends STATE_CHANGED with the state's name.
        Intent intent = broadcastIntent("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = broadcastIntent("ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private Intent broadcastIntent(String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
