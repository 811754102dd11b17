/*
 * Runs playlist loading, expansion and saving as queued background requests and reports each
 * outcome through local broadcasts. Requests arrive as intents: onHandleIntent dispatches on the
 * action to loadPlaylist, the expand branch or savePlaylist, while onStartCommand intercepts the
 * cancel action on the main thread and flags the shared loader and expander. Each status change
 * goes through setStatus, which keeps the status both in a field and in shared preferences, so the
 * static isExpanding-style checks can read progress from any context without a service instance.
 * The loaded or expanded playlist is held in a static field, which expansion and saving then
 * operate on.
 */
package com.garvevik.racecar;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio93781_PlaylistManager extends IntentService {
    /**
     * Volatile because onStartCommand writes these on the main thread while onHandleIntent uses
     * them on the worker thread; each holds the most recent storage or builder created by a
     * request.
     */
    private volatile Playlist.Storage loader ;
    private volatile Playlist.Builder expander ;

    /**
     * Raised by a cancel request in onStartCommand; load and expand requests check it to report
     * CANCELLED_LOADING or CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance; written on a successful load or expand and
     * by setCurrentPlaylist, and read as the source for expand and save.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the last status written by setStatus; broadcastError and the not-loaded
     * broadcast read it, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    private static final String PREFS_NAME =
            "com.garvevik.racecar.Audio93781.PlaylistManager";

    private static final String KEY_STATUS = "STATUS";

    static final String ACTION_LOAD_PLAYLIST =
            getActionPrefix() + "action.LOAD";

    public static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";

    public static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";

    private static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";

    public static final String BROADCAST_ERROR =
            getActionPrefix() + "broadcast.ERROR";

    static final String BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    // Extras use a shorter prefix than actions and broadcasts.
    private static final String EXTRA_PREFIX =
            "com.garvevik.racecar.PlaylistManager.";

    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";

    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";

    public static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * 86,400,000 ms; the load age limit used when a load intent carries no max-age extra.
     */
    private static final long ONE_DAY = 24 * 60 * 60 * 1000;

    public Audio93781_PlaylistManager() {
        super("Audio93781_PlaylistManager");
    }

    /**
     * Builds an explicit load request for this service; the max age of 0 disables the staleness
     * check in loadPlaylist, so a saved playlist is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                Audio93781_PlaylistManager.ACTION_LOAD_PLAYLIST,
                null,
                context,
                Audio93781_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns a playlist only when storage loaded it without failure or cancellation and it passes
     * the age check; otherwise null, with the status recording why (STALE, NOT_FOUND or
     * ERROR_LOADING).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.Storage();
        if (loader != null) {
            PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;

            try {
                // The time is taken before loading, so the age is measured from when the request
                // began.
                long nowMillis = System.currentTimeMillis();
                loader.load(this, filename);

                if ( !loader.isCancelled() &&
                        loader.state != Playlist.Storage.State.FAILED)
                {
                    // For example, a timestamp 1,000 ms before now gives an age of 1,000, well
                    // under ONE_DAY; a timestamp in the future gives a negative age, which counts
                    // as stale whenever a positive limit is set.
                    long playlistAgeMillis = nowMillis - loader.timestamp;

                    // A non-positive maximum age accepts a playlist of any age.
                    if (maxAgeMillis > 0L &&
                            (playlistAgeMillis < 0L ||
                                    playlistAgeMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = new Playlist(loader, this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is notified here, before onHandleIntent stores the
                        // playlist in currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

                // A cancelled load returns null here without changing the status, leaving it at
                // LOADING; the caller reports the cancellation.
                return playlist;
            } catch (FileNotFoundException e) {
                // A missing file maps to NOT_FOUND, which reaches listeners in the not-loaded
                // broadcast's status extra.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }

            setStatus(errorStatus);
        }

        return playlist;
    }

    /**
     * Reads the persisted status, falling back to UNKNOWN when none has been written; the stored
     * string is an enum name written by saveStatus, which valueOf turns back into the constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(
                    prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Called from the static initialisers of the action and broadcast constants, so it must not
     * depend on instance state.
     */
    public static String getActionPrefix() {
        return "com.garvevik.racecar.Audio93781.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
        currentPlaylist = newCurrentPlaylist;
    }

    /**
     * Saves only with a playlist and a non-empty filename; a rejected argument or an IOException
     * falls through to ERROR_SAVING and an error broadcast carrying the filename, while success
     * sets SAVED and broadcasts it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, so onDestroy and a cancel request act on this save's
            // storage rather than an earlier load's.
            loader = new Playlist.Storage(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the preference together, so in-process reads and the static
     * cross-context checks agree.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(KEY_STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously on the worker thread, so the new status is stored before the
     * next step, such as a broadcast, runs.
     */
    private void saveStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Error broadcasts carry the current status name so receivers can tell which stage failed;
     * filename and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any context
     * without a running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so it must be set in onCreate before any
        // intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop any load or expansion still in progress; a running save is left alone.
        if (status != PlaylistStatus.SAVING && loader != null) {
            // Only queued or running storage work is flagged; finished states are left as they
            // are.
            if (loader.state == Playlist.Storage.State.PENDING ||
                loader.state == Playlist.Storage.State.RUNNING)
            {
                loader.state = Playlist.Storage.State.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.state == Playlist.Builder.State.PENDING ||
                expander.state == Playlist.Builder.State.RUNNING)
            {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread one intent at a time, so load, expand and save requests never
     * overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is ONE_DAY; createLoadIntent passes 0 instead, which
                // accepts any age.
                long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {

                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked before the result, because a cancelled load returns
                    // null with the status still LOADING and would otherwise be reported as not
                    // loaded.
                    if (cancelled
                            || (   loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled()) )
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = playlist;

                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // Reached for STALE, NOT_FOUND or ERROR_LOADING; the status extra tells
                        // receivers which.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion builds a new playlist from the current one plus tracks named by four
                // string-array resources whose ids arrive as extras, each defaulting to 0 when
                // absent.
                Playlist thisPlaylist = currentPlaylist;
                Playlist newPlaylist = null;

                String thisPlaylistId = null;
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                Resources resources;
                String filename;

                if (thisPlaylist != null) {
                    thisPlaylistId = thisPlaylist.id;

                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check; if saving is then requested, savePlaylist
                    // rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(filename)
                                    && intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, thisPlaylist.id);
                        // reported: the checks below would report it a second time
                        return;
                    } else {

                        if (thisPlaylist != null && (resources = getResources()) != null) {

                            expander = new Playlist.Builder(
                                    thisPlaylist.id, thisPlaylist.name);

                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);

                                // Copies the header fields so the expanded playlist keeps the
                                // original's metadata under the same id and name.
                                expander.title = thisPlaylist.title;
                                expander.description = thisPlaylist.description;
                                expander.subtitle = thisPlaylist.subtitle;
                                expander.category = thisPlaylist.category;

                                newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel arriving during the build is detected here through the builder
                    // rather than through the cancelled flag.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, thisPlaylistId);
                    }
                    else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service receives the playlist as it was before expansion;
                        // currentPlaylist is replaced with the new one only afterwards.
                        AudioService.onPlaylistExpanded(thisPlaylist);

                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = newPlaylist;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving runs after EXPANDED is set and broadcast, so the final persisted
                        // status becomes SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, thisPlaylistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again in savePlaylist; with no current playlist or no
                // filename the save ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, playlistFilename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
     * effect while an earlier request is still being handled on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) loader.state = Playlist.Storage.State.CANCELLED;
                if (expander != null) expander.cancel();
                // stopSelf leads to onDestroy, which again flags any pending or running storage
                // and builder work.
                stopSelf();
            }
        }
        // The cancel intent is still queued here and later reaches the empty cancel branch in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
