/*
 * Runs playlist work requested by intents on the IntentService worker thread. LOAD reads a stored
 * playlist and checks its age; EXPAND builds a full playlist from four string-array resources plus
 * the current shared playlist; SAVE writes the shared playlist to a private file. Results go out
 * as local broadcasts (loaded, not loaded, expanded, saved or error). The last loaded or expanded
 * playlist is kept in a static field that EXPAND and SAVE read, so one of those must have
 * succeeded first. Each step records a status in a volatile field and in shared preferences, which
 * the static query methods read from other components. CANCEL is acted on in onStartCommand on the
 * main thread, setting flags that the worker checks before expanding and after loading.
 */
package com.peltanix.yelyelpramukaoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

    /**
     * An {@link IntentService} subclass that loads, expands and saves playlists
     * on a separate handler thread.
     */
    public class Audio455461_PlaylistManager extends IntentService {
        /**
         * Set by CANCEL on the main thread and read on the worker thread, hence volatile; nothing
         * in this class clears it again for the life of this service instance.
         */
        private volatile boolean cancelled;
        /**
         * Mirrors the last value written by setStatus; broadcastError copies its name into every
         * error broadcast, so it must be set before that call.
         */
        private volatile PlaylistStatus status;
        /**
         * Holds whichever loader ran last: the reading loader from loadPlaylist, or the writing
         * loader created by savePlaylist, which replaces it.
         */
        private volatile Playlist.PlaylistLoader loader;
        /**
         * Created only by EXPAND; kept in a field so onStartCommand and onDestroy can cancel it
         * from the main thread while parse runs.
         */
        private volatile Playlist.PlaylistExpander expander;

        /**
         * Obtained in onCreate, so it is set before any intent reaches onHandleIntent; all results
         * are sent through it rather than as global broadcasts.
         */
        private LocalBroadcastManager broadcaster;

        public Audio455461_PlaylistManager() {
            super("Audio455461_PlaylistManager");
            this.status = PlaylistStatus.UNKNOWN;
        }

        /**
         * Process-wide, not per instance: it outlives this service and is the input for EXPAND and
         * SAVE.
         */
        private static Playlist playlist;

        static void setPlaylist(Playlist audioPlaylist) {
            playlist = audioPlaylist;
        }

        static Playlist getPlaylist() {
            return playlist;
        }

        @Override
        public void onCreate() {
            super.onCreate();

            // Broadcasts are local to this app's process, matching the static playlist that
            // receivers read through getPlaylist.
            this.broadcaster = LocalBroadcastManager.getInstance(this);
        }

        @Override
        public void onDestroy() {
            // cancel any running load or expand
            boolean loaderAlive =
                    (this.loader != null &&
                            (this.loader.state == Playlist.PlaylistLoader.LoaderState.LOADING ||
                                    this.loader.state == Playlist.PlaylistLoader.LoaderState.SAVING
                            )
                    );

            // A loader in the SAVING state is left running when status is SAVING, so a save in
            // progress is not cut off; only a load that is still running is marked cancelled.
            if (this.status != PlaylistStatus.SAVING && loaderAlive) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            boolean expanderAlive =
                    (this.expander != null &&
                            (this.expander.state == Playlist.PlaylistExpander.ExpanderState.EXPANDING ||
                                    this.expander.state == Playlist.PlaylistExpander.ExpanderState.RESOLVING
                            )
                    );

            // Only an expander that is still expanding or resolving is cancelled; a finished one
            // is left as is.
            if (expanderAlive) {
                this.expander.cancel();
            }

            super.onDestroy();
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
            // effect at once instead of waiting behind a LOAD or EXPAND that is still running.
            if (intent != null) {
                String action = intent.getAction();
                if ("com.peltanix.yelyelpramukaoffline.Audio455461.PlaylistManager.action.CANCEL".equals(action)) {
                    this.cancelled = true;
                    if (this.loader != null) {
                        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                    }

                    if (this.expander != null) {
                        this.expander.cancel();
                    }

                    // The intent is still passed on to super below and so reaches onHandleIntent,
                    // where the CANCEL branch does nothing.
                    this.stopSelf();
                }
            }

            return super.onStartCommand(intent, flags, startId);
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            if (intent == null) return;

            final String action = intent.getAction();
            if ("com.peltanix.yelyelpramukaoffline.Audio455461.PlaylistManager.action.LOAD".equals(action)) {
                String filename;
                // Default age limit of one day applies only when the intent has no
                // MAX_AGE_MILLISECS extra; createLoadIntent always sends 0, which turns the age
                // check off.
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                this.setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra("com.peltanix.yelyelpramukaoffline.PlaylistManager.extra.FILENAME");
                maxAgeMillis = intent.getLongExtra("com.peltanix.yelyelpramukaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

                // A missing or empty name fails early with ERROR_LOADING; the error broadcast then
                // carries no FILENAME extra when the name is null.
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }

                Playlist audioPlaylist = this.loadPlaylist(filename, maxAgeMillis);

                // Cancellation can come from the service flag or from either worker object; any
                // one of them turns the result into CANCELLED_LOADING even if a playlist was read.
                if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                    if (audioPlaylist != null) {
                        if (audioPlaylist != null) {
                            final String loadedAction = "com.peltanix.yelyelpramukaoffline.Audio455461.PlaylistManager.broadcast.PLAYLIST_LOADED";
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(loadedAction);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is set before the broadcast so that receivers
                            // calling getPlaylist see the new one.
                            Audio455461_PlaylistManager.setPlaylist(audioPlaylist);

                            loadedIntent.putExtra("com.peltanix.yelyelpramukaoffline.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.peltanix.yelyelpramukaoffline.PlaylistManager.extra.PLAYLIST_ID", audioPlaylist.playlistId);
                            broadcaster.sendBroadcast(loadedIntent);
                        }

                    } else {
                        final String loadedAction = "com.peltanix.yelyelpramukaoffline.Audio455461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(loadedAction);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING,
                        // or still LOADING if the loader ended in FAILED without throwing.
                        loadedIntent.putExtra("com.peltanix.yelyelpramukaoffline.PlaylistManager.extra.STATUS", status.name());
                        loadedIntent.putExtra("com.peltanix.yelyelpramukaoffline.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(loadedIntent);
                    }
                } else {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if ("com.peltanix.yelyelpramukaoffline.Audio455461.PlaylistManager.action.EXPAND".equals(action)) {
                int files_res_id, titles_res_id, descriptions_res_id, track_types_res_id;
                boolean saveOutput;
                this.setStatus(PlaylistStatus.EXPANDING);

                // EXPAND depends on an earlier LOAD or EXPAND having filled the static playlist;
                // with none, it reports ERROR_EXPANDING with neither filename nor id.
                Playlist sourcePlaylist = playlist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = sourcePlaylist.playlistId;

                // Each resource id defaults to 0 when the extra is absent.
                files_res_id = intent.getIntExtra("com.peltanix.yelyelpramukaoffline.PlaylistManager.extra.FILES_RES_ID", 0);
                titles_res_id = intent.getIntExtra("com.peltanix.yelyelpramukaoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                descriptions_res_id = intent.getIntExtra("com.peltanix.yelyelpramukaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                track_types_res_id = intent.getIntExtra("com.peltanix.yelyelpramukaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                String outputFilename = intent.getStringExtra("com.peltanix.yelyelpramukaoffline.PlaylistManager.extra.FILENAME");
                // Only an empty string blocks saving here; a null filename passes, and with the
                // flag set savePlaylist then reports ERROR_SAVING instead.
                boolean validAfterSaveSetting = !("".equals(outputFilename));
                saveOutput = validAfterSaveSetting && intent.getBooleanExtra("com.peltanix.yelyelpramukaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                // build a playlist
                Playlist audioPlaylist = null;
                // A CANCEL that arrived before this point skips building entirely.
                if(this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.playlistId);
                    return;
                } else if (sourcePlaylist != null) {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        this.expander = new Playlist.PlaylistExpander(sourcePlaylist.playlistId, sourcePlaylist.name);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(files_res_id);
                            String[] titles = resources.getStringArray(titles_res_id);
                            String[] descriptions = resources.getStringArray(descriptions_res_id);
                            String[] typeStrings = resources.getStringArray(track_types_res_id);

                            // The expander takes the source playlist's folder, description, track
                            // type and tag, so the built playlist keeps them; the four arrays are
                            // matched up by parse.
                            expander.folder = sourcePlaylist.folder;
                            expander.description = sourcePlaylist.description;
                            expander.trackType = sourcePlaylist.trackType;
                            expander.tag = sourcePlaylist.tag;

                            audioPlaylist = this.expander
                                    .parse(files, titles, descriptions, typeStrings)
                                    .build();
                        }
                    }
                }

                // The cancel check comes first, so a playlist built after cancel() was called is
                // dropped rather than published.
                if(this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if(audioPlaylist != null) {
                    // now have playlist reference
                    setStatus(PlaylistStatus.EXPANDED);
                    // The audio service is told before the broadcast and before any save, so it
                    // has the new playlist when receivers react.
                    AudioService.onPlaylistExpanded(audioPlaylist);

                    if (audioPlaylist != null) {
                        final String action_playlist_expanded = "com.peltanix.yelyelpramukaoffline.Audio455461.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
                        Intent intentPlaylistExpanded = new Intent();
                        intentPlaylistExpanded.setAction(action_playlist_expanded);
                        intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio455461_PlaylistManager.setPlaylist(audioPlaylist);
                        intentPlaylistExpanded.putExtra("com.peltanix.yelyelpramukaoffline.PlaylistManager.extra.PLAYLIST_ID", audioPlaylist.playlistId);
                        broadcaster.sendBroadcast(intentPlaylistExpanded);
                    }

                    // Saving runs on this same worker thread after the expanded broadcast, and
                    // moves the status on to SAVING, then SAVED or ERROR_SAVING.
                    if (saveOutput) {
                        this.savePlaylist(audioPlaylist, outputFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else if ("com.peltanix.yelyelpramukaoffline.Audio455461.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra("com.peltanix.yelyelpramukaoffline.PlaylistManager.extra.FILENAME");

                // Saves the static playlist, which may be null; savePlaylist then reports
                // ERROR_SAVING.
                this.savePlaylist(playlist, filename);
            } else if ("com.peltanix.yelyelpramukaoffline.Audio455461.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }

        /**
         * Returns the playlist only when it was read, not cancelled or failed, and is within
         * maxAgeMillis; every other path returns null, and the status it sets tells the caller
         * why.
         */
        private Playlist loadPlaylist(String filename, long maxAgeMillis) {
            this.loader = new Playlist.PlaylistLoader();

            if (this.loader != null) {
                try {
                    long start = System.currentTimeMillis();
                    this.loader.load(this, filename);
                    if (this.loader.isCancelled() ||
                            this.loader.state == Playlist.PlaylistLoader.LoaderState.FAILED) {
                        return null;
                    } else {
                        // Age of the stored data, taken as the time before loading minus the
                        // loader's timestamp. For example, start 100000 and timestamp 40000 give
                        // 60000 ms, well under one day; a timestamp later than start gives a
                        // negative age.
                        long duration = start - this.loader.timestamp;
                        // With maxAgeMillis 0 or less the age is ignored. Otherwise a negative age
                        // or one over the limit marks the data STALE; 90000000 ms against the
                        // one-day limit of 86400000 is stale.
                        if (maxAgeMillis > 0 && (duration < 0 || duration > maxAgeMillis)) {
                            this.setStatus(PlaylistStatus.STALE);
                            return null;
                        } else {
                            Playlist audioPlaylist = new Playlist(this.loader, this);
                            this.setStatus(PlaylistStatus.FRESH);

                            // The audio service learns of the playlist here, before onHandleIntent
                            // stores it statically and broadcasts PLAYLIST_LOADED.
                            AudioService.onPlaylistLoaded(audioPlaylist);
                            return audioPlaylist;
                        }
                    }
                } catch (FileNotFoundException fnfe) {
                    this.setStatus(PlaylistStatus.NOT_FOUND);
                    return null;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

            } else {
                return null;
            }
        }

        private void savePlaylist(Playlist playlist, String filename) {
            if (playlist == null || filename == null || "".equals(filename)) {
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(filename, null);
                return;
            }

            if (playlist != null && filename != null && !"".equals(filename)) {
                this.setStatus(PlaylistStatus.SAVING);

                // The loader field now holds a writer wrapping the playlist, so onDestroy sees a
                // SAVING loader while status is SAVING and leaves it alone.
                this.loader = new Playlist.PlaylistLoader(playlist);
            }

            if(this.loader == null) return;
            try {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.SAVING;
                DataOutputStream out = null;
                try {
                    // MODE_PRIVATE replaces any existing file of that name in the app's private
                    // files directory.
                    out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                    this.loader.write(out);
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.SAVED;
                } catch (IOException ioe) {
                    // Marks the loader FAILED before rethrowing, so the outer catch sends
                    // ERROR_SAVING.
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.FAILED;
                    throw ioe;
                } finally {
                    // Flush then close: the inner finally closes the stream even when flush
                    // throws; an exception from flush or close also reaches the outer catch as a
                    // save error.
                    if (out != null) {
                        try {
                            out.flush();
                        } catch (IOException ioe) {
                            throw ioe;
                        } finally {
                            out.close();
                        }
                    }
                }

                // Reached only if the write, flush and close all succeeded; the saved broadcast
                // carries the filename but no playlist id.
                this.setStatus(PlaylistStatus.SAVED);
                final String savedAction = "com.peltanix.yelyelpramukaoffline.Audio455461.PlaylistManager.broadcast.PLAYLIST_SAVED";
                Intent savedIntent = new Intent();
                savedIntent.setAction(savedAction);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.peltanix.yelyelpramukaoffline.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(savedIntent);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(filename, null);
            }
        }

        private void setStatus(PlaylistStatus status) {
            this.status = status;

            // Status is also stored under the key STATUS in a private preferences file, so
            // getStatus can read it without a reference to the running service and it outlives the
            // service.
            SharedPreferences prefs = getSharedPreferences("com.peltanix.yelyelpramukaoffline.Audio455461.PlaylistManager", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = null;

            if (prefs != null) {
                prefsEditor = prefs.edit();
            }

            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                // commit writes synchronously on the calling thread, so a status read right after
                // this call sees the new value.
                prefsEditor.commit();
            }
        }

        static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
            PlaylistStatus status = PlaylistStatus.UNKNOWN;

            SharedPreferences prefs = contextWrapper.getSharedPreferences("com.peltanix.yelyelpramukaoffline.Audio455461.PlaylistManager", Context.MODE_PRIVATE);
            if (prefs != null && prefs.contains("STATUS")) {
                // The stored text must be a PlaylistStatus constant name; setStatus only ever
                // stores enum names, and valueOf throws on anything else.
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }

            return status;
        }

        static boolean isExpanding(ContextWrapper contextWrapper) {
            return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
        }

        static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
            PlaylistStatus status = getStatus(contextWrapper);
            return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
        }

        static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
            PlaylistStatus status = getStatus(contextWrapper);
            return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
        }

        static Intent createLoadIntent(Context context, String loadFilename) {
            Intent loadIntent = new Intent("com.peltanix.yelyelpramukaoffline.Audio455461.PlaylistManager.action.LOAD", null, context, Audio455461_PlaylistManager.class);
            loadIntent.putExtra("com.peltanix.yelyelpramukaoffline.PlaylistManager.extra.FILENAME", loadFilename);
            // Age 0 disables the staleness check in loadPlaylist, so any stored playlist that
            // reads without error is accepted.
            loadIntent.putExtra("com.peltanix.yelyelpramukaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
            return loadIntent;
        }

        /**
         * Either filename or playlistId, or both, may be null; each is added as an extra only when
         * present, so receivers must allow for their absence.
         */
        private void broadcastError(String filename, String playlistId) {
            final String errorAction = "com.peltanix.yelyelpramukaoffline.Audio455461.PlaylistManager.broadcast.ERROR";
            Intent errorIntent = new Intent();
            errorIntent.setAction(errorAction);
            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

            errorIntent.putExtra("com.peltanix.yelyelpramukaoffline.PlaylistManager.extra.STATUS", this.status.name());
            if(filename != null) {
                errorIntent.putExtra("com.peltanix.yelyelpramukaoffline.PlaylistManager.extra.FILENAME", filename);
            }
            if(playlistId != null) {
                errorIntent.putExtra("com.peltanix.yelyelpramukaoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
            }
            broadcaster.sendBroadcast(errorIntent);
        }

        /**
         * This prefix covers the action and broadcast names. Extra keys use
         * "com.peltanix.yelyelpramukaoffline.PlaylistManager.extra.", without the class segment, so
         * they do not start with it.
         */
        public static String getActionPrefix() {
            return "com.peltanix.yelyelpramukaoffline.Audio455461.PlaylistManager.";
        }

    }
