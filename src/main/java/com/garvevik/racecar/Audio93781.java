/*
 * Shows a list of sound tracks, plays them through a bound audio service, and lets the user set a
 * track as ringtone, notification or alarm sound, share it, or manage its cached download. The
 * playlist is built from resource arrays in onCreate, or requested from
 * Audio93781_PlaylistManager, whose local broadcasts come back to PlaylistManagerReceiver; that
 * receiver installs the list, syncs it with the service and refreshes the adapter. onStart binds
 * the audio and cache services and registers the receivers, and onStop undoes all of it, so the
 * service fields are only usable between those calls. Binding the cache service starts
 * CacheSyncTask, which reconciles each track's cache state with the files on storage and with the
 * player. Ringtone requests pass through a write-settings check, then a storage permission
 * request, and only then reach SetRingtoneService.
 */
package com.garvevik.racecar;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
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
import android.content.res.Resources;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio93781 extends AndromoActivity implements
        View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextMenuListener
{
    private static boolean enabledFlag = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the current theme is the
     * "material" one.
     */
    private static AndromoActivity.ThemeResolver themeResolver = new AndromoActivity.ThemeResolver();
    // +------------------------------------------------------------------------------------------------------------------------+
    // |                                                                               C O N S T A N T S                        |
    // +------------------------------------------------------------------------------------------------------------------------+
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * Name of the playlist file passed to the playlist manager for the load, save and expand
     * requests and for the load intent embedded in download-then-play requests.
     */
    private static final String PLAYLIST_FILENAME = "Audio93781_playlist.json";
    /**
     * Dialog ids for the managed-dialog calls showDialog, onCreateDialog, onPrepareDialog and
     * removeDialog; the info dialog shows metadata gathered while the progress dialog was up.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * pending ringtone request.
     */
    private static final int REQUEST_CHANGE_WRITE_SETTINGS = 50;
    /**
     * These three codes serve both as runtime permission request codes and as the kind of sound to
     * set; requestStoragePermissionAndSet and onRequestPermissionsResult map them to the
     * RingtoneManager types.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_SOUND = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;

    /**
     * Text for the track info dialog: written by showTrackInfo, read by onPrepareDialog, and kept
     * across recreation through the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Vertical scroll of the info dialog's scroll view; saved only while the dialog is showing and
     * reapplied when the description section is prepared.
     */
    int trackInfoScrollY;
    /**
     * Track whose info is being fetched; non-null from the moment the progress dialog is requested
     * until showTrackInfo or a cancel clears it, and saved so a recreated activity knows a fetch
     * was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata task, kept so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose remote metadata request reported an error; isNewBadHtml
     * compares against it so the same stream is not queried again, and it survives recreation
     * under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist comes from the playlist manager instead of being built directly from
     * resources; it decides whether onStop saves the list and whether onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next point at which both the service and the playlist are available plays
     * track 0 and clears the flag.
     */
    private boolean autoPlayPending;
    /**
     * Set by onRetainCustomNonConfigurationInstance, which the framework calls after onPause when
     * the activity is recreated for a configuration change; while it is true, onDestroy and
     * onUserLeaveHint leave playback running. onPause clears it again.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose expanded action view serves as the busy indicator; null until the
     * options menu is built, or when the menu has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the busy indicator should be shown although the menu item did not exist yet;
     * onCreateOptionsMenu applies it once the item is found.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set for playlists that come from the
     * playlist manager.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up; the dialog's OK button and cancel listener clear it,
     * and onCreate uses it to choose the playlist load age.
     */
    boolean showingTrackInfo;

    /**
     * View inflated once by onCreateDialog and reused by each onPrepareDialog and by
     * onSaveInstanceState to read the scroll position.
     */
    private View trackInfoView;
    /**
     * The activity's playlist; replaced by the service's own instance when both describe the same
     * list, so list and player share one current index.
     */
    private Playlist playlist;

    /**
     * The receivers are registered in onStart and set back to null in onStop, so each onStart
     * registers fresh instances exactly once.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Looked up lazily on first use and dropped in onStop or playTrackAt, so the next update finds
     * the view again.
     */
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;

    /**
     * Set only in audioServiceConnection.onServiceConnected and nulled in onDestroy; most handlers
     * check it for null before sending commands.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private StatusPoller statusPoller;
    private CacheSyncTask cacheSyncTask;

    /**
     * Last status or error message shown in the title view; kept across recreation and shown again
     * in onCreate.
     */
    private String statusText;
    /**
     * Position of this class in the activity_000_classes array, or -1 until onCreate finds it;
     * share text falls back to the title resolved from this index.
     */
    int activityIndex = -1;
    /**
     * Pending ringtone request kept while permission dialogs or the settings screen are up; -1 in
     * both fields means no request is pending, and every path that finishes or abandons a request
     * resets both.
     */
    private int pendingPermissionCode = -1;
    private int pendingPermissionPosition = -1;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * One toast reused for repeat-mode messages, so a new message replaces the text of the last
     * one rather than stacking a new toast.
     */
    private Toast toast = null;
    private int lastProgress = -536870913;
    private int lastDuration = -536870913;
    /**
     * serviceStarting becomes true when the audio bind is requested and stays true while bound; it
     * stops onStart from binding twice and lets onStop unbind even if the connection has not been
     * reported yet. onStop clears both flags.
     */
    private boolean serviceBound = false;
    /**
     * Set from bindService's return value in onStart and again on connection, so onStop unbinds
     * whenever a bind was accepted.
     */
    private boolean cacheBound;
    private boolean serviceStarting = false;

    // menu item state settings
    private boolean ringtoneMenuEnabled = true;
    /**
     * Enable the ringtone, notification, alarm and share entries of a track's context menu; the
     * ringtone entry also needs telephony on the device.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = false;
    /**
     * When true the share item is pinned to the action bar; otherwise onCreateOptionsMenu removes
     * it.
     */
    private boolean shareActionEnabled = false;
    /**
     * Visibility applied on the next blink step; flipped each time that step runs.
     */
    private boolean textBlinkVisible = false;
    /**
     * Created with no arguments while the activity is constructed, so it posts to the main
     * thread's looper; metadata callbacks use it to touch dialogs and views from the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; onPause compares it with the current rotation to keep
     * playback running across a rotation.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; played once when
     * the service and playlist are both ready, then reset.
     */
    private int autoPlayTrack = -1;

    private int toolbarColor;

    /**
     * Reconciles the service's playlist with this one on connect: an empty service gets ours, a
     * service holding the same list lends us its instance, and a service playing another list is
     * left alone; after that any pending autoplay request runs.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceInterface)
        {
            ServiceBinder binder = (ServiceBinder) serviceInterface;
            // The binder carries a reference to the service instance, so the activity calls the
            // service's methods directly instead of only sending intents.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            if (playlist != null && audioService != null)
            {
                // A null or zero-length service playlist counts as free, so our list is loaded
                // into the service without starting playback.
                Playlist oldPlaylist = audioService.getPlaylist();
                if (oldPlaylist == null || oldPlaylist.size() == 0)
                {
                    // load the internal playlist into the service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setForeground(false);
                }
                else
                {
                    // Adopting the service's instance keeps the list's current index and states
                    // identical to what the player is doing; the adapter is pointed at the same
                    // object.
                    if (playlist.isSameAs(oldPlaylist))
                    {
                        playlist = oldPlaylist;
                        audioService.playerType = 1;
                        audioService.setForeground(false);
                        // adjust the internal list to match...
                        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(oldPlaylist);
                        }
                    }
                }
                // An explicit track from the intent takes priority over the plain autoplay flag;
                // both are cleared so autoplay fires at most once per connection.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect, makes the shared cache file the open one, asks for this activity's own cache
     * file to be merged into it, and starts CacheSyncTask so the list reflects what is really on
     * storage.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceInterface)
        {
            ServiceBinder binder = (ServiceBinder) serviceInterface;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // make sure the shared cache file is the one that is open
            AudioCacheService service = audioCacheService;
            if (CACHE_FILENAME.length() > 0)
            {
                // A cache open under another, non-empty name is saved and unregistered before the
                // shared file is opened; a cache with no name is replaced by opening the shared
                // file with true as the second argument; with no cache open, the shared file is
                // opened with false.
                if (service.currentCache != null)
                {
                    if (!CACHE_FILENAME.equals(service.currentFilename))
                    {
                        if (service.currentFilename == null || service.currentFilename.length() <= 0)
                        {
                            service.openCache(CACHE_FILENAME, true);
                        }
                        else
                        {
                            // Saving before unregistering and switching writes the old cache's
                            // contents under its own name before it is replaced.
                            service.saveCache(service.currentFilename);
                            AudioCacheService.registerCache(service.currentFilename, null);
                            service.openCache(CACHE_FILENAME, false);
                        }
                    }
                }
                else
                {
                    service.openCache(CACHE_FILENAME, false);
                }
            }

            // merge this activity's own cache file into the shared one
            service = audioCacheService;
            if ("Audio93781_cache.dat".length() > 0)
            {
                // Runs only when the activity's own cache file is not reported missing and is not
                // already the open cache; AudioCacheLoader receives the name with the
                // MERGE_AND_DELETE extra set.
                if (!AudioCacheService.isNotFound(service, "Audio93781_cache.dat"))
                {
                    if (!"Audio93781_cache.dat".equals(service.currentFilename))
                    {
                        Intent loadIntent = new Intent(service, AudioCacheLoader.class);
                        loadIntent.putExtra("com.garvevik.racecar.extra.FILENAME", "Audio93781_cache.dat");
                        loadIntent.putExtra("com.garvevik.racecar.extra.MERGE_AND_DELETE", true);
                        service.startService(loadIntent);
                    }
                }
            }

            // square the cache with the files on storage
            cacheSyncTask = new CacheSyncTask();
            // The task reaches the playlist and services through this field rather than the
            // enclosing instance.
            cacheSyncTask.activity = Audio93781.this;
            // Started only once the cache service is known, so the task begins with a non-null
            // audioCacheService; onStop cancels it.
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // statusPoller is cleared together with the cache binding.
            statusPoller = null;
        }
    };

    /**
     * Each run flips the current time label: with textBlinkVisible false it hides the label and
     * sets the flag, and the next run shows it and clears the flag.
     */
    private RepeatingRunnable blinkTimer = new RepeatingRunnable(new Runnable()
    {
        @Override
        public final void run()
        {
            // toggle the visibility of the current time text
            if (currentTimeView != null)
            {
                if (textBlinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                textBlinkVisible = !textBlinkVisible;
            }
        }
    });

    /**
     * Copies the player position into the seek bar and time label, then reposts itself after 1000
     * ms while the service is still playing, so the updates stop by themselves once playback
     * stops.
     */
    private Runnable positionUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 still goes to the seek bar, but the label shows "0:00"
                    // instead of a formatted time.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        showCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        showCurrentTime("0:00");
                    }
                    // keep updating once a second while playing
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(Audio93781.this.positionUpdater, 1000L);
                    }
                }
            }
        }
    };

    // +------------------------------------------------------------------------------------------------------------------------+
    // |                                                                            I N N E R   C L A S S E S                   |
    // +------------------------------------------------------------------------------------------------------------------------+
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.garvevik.racecar.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.garvevik.racecar.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Updates the list, seek bar, time label and status text from the audio service's broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // make sure the service that sent this broadcast is for the playlist
            // that's currently loaded in the GUI
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }
            if ("com.garvevik.racecar.broadcast.STATE_CHANGED".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.garvevik.racecar.broadcast.POSITION_CHANGED".equals(action))
            {
                // update the progress bar
                if (seekBar != null)
                {
                    // A missing SEEK_POSITION extra reads as 0, which moves the bar and label to
                    // the start.
                    int seekPosition = intent.getIntExtra("com.garvevik.racecar.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    showCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.garvevik.racecar.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // nothing to update
            }
            else if (!"com.garvevik.racecar.broadcast.TRACK_CHANGED".equals(action)
                    && "com.garvevik.racecar.broadcast.ERROR".equals(action))
            {
                // Only the ERROR broadcast reaches this branch; a broadcast without a message
                // changes nothing.
                String errorMessage = intent.getStringExtra("com.garvevik.racecar.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    showStatusText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Installs the playlist the manager loaded or expanded, or asks for an expansion when no saved
     * playlist exists, and stops the busy indicator when an expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // updateService is computed from the old playlist before it is replaced, so it tells
            // whether the service was free or playing the list being replaced.
            if ("com.garvevik.racecar.Audio93781.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // only hand the new playlist to the service if it has no playlist,
                // or if it is playing this one
                boolean updateService = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)));

                // keep the current modes
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                // Modes are read before the swap so the new list keeps the repeat and shuffle
                // settings of the old one.
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();

                // get the new playlist from the PlaylistManager
                Playlist newPlaylist = Audio93781_PlaylistManager.getCurrentPlaylist();
                // A null playlist from the manager leaves the current list and the adapter
                // untouched.
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylistWithService runs after the field is assigned because it compares
                    // the field, which now holds the new list, with the service's list.
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    // A loaded list is written back with the carried-over modes; an expanded list
                    // is not saved here because expandPlaylist already asks the manager to save
                    // after expanding.
                    savePlaylist();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            }
            else if ("com.garvevik.racecar.Audio93781.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // there is no saved playlist: expand it from the resources
                expandPlaylist();
            }
            else if ("com.garvevik.racecar.Audio93781.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // only hand the new playlist to the service if it has no playlist,
                // or if it is playing this one
                boolean updateService = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)));

                // keep the current modes
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();

                // get the new playlist from the PlaylistManager
                Playlist newPlaylist = Audio93781_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // Hidden whether or not the expanded playlist could be read.
                hideRefreshAction();
            }
            else if (!"com.garvevik.racecar.Audio93781.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.garvevik.racecar.Audio93781.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status string is turned into a constant with Enum.valueOf, which throws
                // IllegalArgumentException for a name that is not a PlaylistStatus constant; only
                // ERROR_EXPANDING stops the busy indicator.
                String statusString = intent.getStringExtra("com.garvevik.racecar.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus)
                    {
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
     * Runs off the main thread to bring each track's cache entry in line with storage and the
     * player; doInBackground returns a Boolean telling whether any entry changed, and
     * onPostExecute then redraws the list on the main thread.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute; doInBackground reads the playlist and both services through
         * it.
         */
        Audio93781 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // The result stays false when there is no playlist or no cache service, so nothing is
            // redrawn.
            boolean changedPlaylist = false;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // get whether the external storage is currently available
                boolean mounted = false;
                String storageState = Environment.getExternalStorageState();
                // A read-only mount counts as available here because the task only checks that
                // files exist, while isExternalStorageMounted requires a writable mount.
                if (Environment.MEDIA_MOUNTED.equals(storageState) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState))
                {
                    mounted = true;
                }
                // get whether the network is currently available
                boolean networkAvailable = NetworkChecker.isNetworkAvailable();
                // With the audio service bound, the loop also settles playing and paused states;
                // without it, the second loop only checks files.
                if (activity.audioService != null)
                {
                    // When the service plays another list, isCurrent never matters: stale PLAYING
                    // or STREAMING entries are stopped because currentPlaylist is false, and the
                    // current-track step below is skipped.
                    boolean currentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem;
                    if (currentPlaylist)
                    {
                        currentAudioItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        currentAudioItem = AudioItem.empty();
                    }
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++)
                    {
                        // Checked before each track so onStop's cancel(true) ends the loop early;
                        // changes already made to the cache stay.
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null)
                        {
                            String fromUri = track.uri;
                            // see whether this track is the current track...
                            boolean isCurrent = false;
                            // Tracks are matched to the service's current item by comparing
                            // AudioItem.normalizeUri of both uris, ignoring case; a null uri on
                            // either side means no match.
                            if (currentAudioItem != null && track.uri != null && currentAudioItem.uri != null)
                            {
                                String decodedTrackUri = AudioItem.normalizeUri(track.uri);
                                String decodedCurrentUri = AudioItem.normalizeUri(currentAudioItem.uri);
                                isCurrent = decodedTrackUri.equalsIgnoreCase(decodedCurrentUri);
                            }
                            // if this track is currently in the cache
                            if (activity.audioCacheService.isCached(fromUri))
                            {
                                // check to see whether the state matches the file on the storage partition
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                // Storage that is not mounted, or an empty filename, counts as
                                // unavailable, so the downloaded flag is cleared even when the
                                // file may return once storage is mounted again.
                                if (cacheItem.downloaded)
                                {
                                    // see if the downloaded file is available
                                    boolean isAvailable = false;
                                    if (mounted)
                                    {
                                        if (activity.audioCacheService != null)
                                        {
                                            if (cacheItem.filename != null &&
                                                    cacheItem.filename.length() > 0)
                                            {
                                                String filePath = activity.audioCacheService.getItemPath(fromUri);
                                                File downloadedFile = new File(filePath);
                                                isAvailable = downloadedFile.exists();
                                            }
                                        }
                                    }
                                    if (!isAvailable)
                                    {
                                        activity.audioCacheService.setItemFlag(fromUri, false);
                                        changedPlaylist = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.State.DOWNLOADED)
                                {
                                    // validate the download state
                                    boolean isAvailable = false;
                                    if (mounted)
                                    {
                                        if (activity.audioCacheService != null)
                                        {
                                            if (cacheItem.filename != null &&
                                                    cacheItem.filename.length() > 0)
                                            {
                                                String filePath = activity.audioCacheService.getItemPath(fromUri);
                                                File downloadedFile = new File(filePath);
                                                isAvailable = downloadedFile.exists();
                                            }
                                        }
                                    }
                                    // A DOWNLOADED entry without the flag gets the flag when its
                                    // file exists and is reset to NONE when it does not; either
                                    // way the list is redrawn.
                                    if (isAvailable)
                                    {
                                        activity.audioCacheService.setItemFlag(fromUri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.State.NONE);
                                    }
                                    changedPlaylist = true;
                                }
                                CacheItem.State state = cacheItem.state;
                                // With network, a QUEUED downloadable track that is not a live
                                // stream is handed to queueDownload; a PLAYING or STREAMING entry
                                // that is not the service's current track is set to STOPPED.
                                if (networkAvailable && state == CacheItem.State.QUEUED)
                                {
                                    // we've got network, and this is a queued track: get it downloading
                                    if (track.isDownloadable() && !track.trackType.isLiveStream())
                                    {
                                        activity.audioCacheService.queueDownload(track.uri);
                                    }
                                }
                                else if ((state == CacheItem.State.PLAYING ||
                                        state == CacheItem.State.STREAMING) &&
                                        (!currentPlaylist || !isCurrent))
                                {
                                    // this track is not playing any more
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.State.STOPPED);
                                    changedPlaylist = true;
                                }
                            }
                            // set the state of the current track...
                            if (currentPlaylist && isCurrent)
                            {
                                // This step runs even for tracks not yet in the cache: a playing
                                // current track becomes STREAMING or PLAYING depending on
                                // isStreaming, and a paused one becomes PAUSED; any other player
                                // state leaves the entry as it is.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.State.STREAMING);
                                        changedPlaylist = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.State.PLAYING);
                                        changedPlaylist = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.State.PAUSED);
                                    changedPlaylist = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // audio service is not running...
                    int trackCount = activity.playlist.size();
                    // Same file checks as above, but no queueing and no player states, since there
                    // is no service to ask.
                    for (int i = 0; i < trackCount; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null)
                        {
                            String fromUri = track.uri;
                            // if this track is currently in the cache
                            if (activity.audioCacheService.isCached(fromUri))
                            {
                                // check to see whether the state matches the file on the storage partition
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.downloaded)
                                {
                                    // see if the downloaded file is available
                                    boolean isAvailable = false;
                                    if (mounted)
                                    {
                                        if (activity.audioCacheService != null)
                                        {
                                            if (cacheItem.filename != null &&
                                                    cacheItem.filename.length() > 0)
                                            {
                                                String filePath = activity.audioCacheService.getItemPath(fromUri);
                                                File downloadedFile = new File(filePath);
                                                isAvailable = downloadedFile.exists();
                                            }
                                        }
                                    }
                                    if (!isAvailable)
                                    {
                                        activity.audioCacheService.setItemFlag(fromUri, false);
                                        changedPlaylist = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.State.DOWNLOADED)
                                {
                                    // validate the download state
                                    boolean isAvailable = false;
                                    if (mounted)
                                    {
                                        if (activity.audioCacheService != null)
                                        {
                                            if (cacheItem.filename != null &&
                                                    cacheItem.filename.length() > 0)
                                            {
                                                String filePath = activity.audioCacheService.getItemPath(fromUri);
                                                File downloadedFile = new File(filePath);
                                                isAvailable = downloadedFile.exists();
                                            }
                                        }
                                    }
                                    if (isAvailable)
                                    {
                                        activity.audioCacheService.setItemFlag(fromUri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.State.NONE);
                                    }
                                    changedPlaylist = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed because the raw AsyncTask passes its result to onPostExecute as an Object.
            return Boolean.valueOf(changedPlaylist);
        }

        @Override
        protected final void onPostExecute(Object arg)
        {
            Boolean changed = (Boolean)arg;
            // AsyncTask calls onCancelled rather than onPostExecute after a cancel, and the check
            // also keeps a cancelled task from redrawing.
            if (!isCancelled())
            {
                if (changed.booleanValue() && activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Builds the share text for one item and wraps it in the listening_to string. With a title the
     * text is the title, then any album, artist and year in parentheses joined by ", ", then the
     * uri after a space when the item has a web uri; without a title only the uri is used. A null
     * item passes an empty string to the format.
     */
    private String getListeningText(AudioItem audioItem)
    {
        String nowPlayingText = "";
        if (audioItem != null)
        {
            // build up a string from the track title and any album, artist and year;
            // then append the uri if the item has one to show...
            if (audioItem.title != null && audioItem.title.length() > 0)
            {
                nowPlayingText = audioItem.title;
                String albumString = audioItem.album;
                String artistString = audioItem.artist;
                String yearString = audioItem.year;
                boolean hasAlbumMetadata = (albumString != null && albumString.length() > 0);
                boolean hasArtistMetadata = (artistString != null && artistString.length() > 0);
                boolean hasYearMetadata = (yearString != null && yearString.length() > 0);
                // Example: title "Engine", no album, artist "Crew", year "2001" gives "Engine
                // (Crew, 2001)"; with album "Road" as well it gives "Engine (Road, Crew, 2001)".
                if (hasAlbumMetadata || hasArtistMetadata || hasYearMetadata)
                {
                    // create an extended name string with the metadata...
                    String metadataName = nowPlayingText + " (";
                    if (hasAlbumMetadata)
                    {
                        metadataName += albumString;
                        if (hasArtistMetadata)
                        {
                            metadataName += ", " + artistString;
                        }
                        if (hasYearMetadata)
                        {
                            metadataName += ", " + yearString;
                        }
                    }
                    else if (hasArtistMetadata)
                    {
                        metadataName += artistString;
                        if (hasYearMetadata)
                        {
                            metadataName += ", " + yearString;
                        }
                    }
                    else if (hasYearMetadata)
                    {
                        metadataName += yearString;
                    }
                    // close the parens...
                    nowPlayingText = metadataName + ")";
                }
                // append the uri, separated by a space
                if (audioItem.hasWebUri())
                {
                    String fromUri = audioItem.uri;
                    if (nowPlayingText.length() > 0)
                    {
                        nowPlayingText += " ";
                    }
                    nowPlayingText = nowPlayingText + fromUri;
                }
            }
            else
            {
                // Without a title, the uri is used whether or not it is a web uri.
                String fromUri = audioItem.uri;
                if (fromUri != null && fromUri.length() > 0)
                {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Keeps the request in the pending fields, then either asks for storage permission, with the
     * code as request code so onRequestPermissionsResult can finish the job, or, when permission
     * is already granted, sets the sound at once and clears the pending fields.
     */
    private void requestStoragePermissionAndSet(int code, int itemIndex)
    {
        pendingPermissionCode = code;
        pendingPermissionPosition = itemIndex;
        // if we can't access the storage, request the user's permission to do so...
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale is due, the request is made only after the user confirms; the
            // dialog reads pendingPermissionCode at click time, so the code stored above must
            // still be there.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // show an explanation first; the request is made from the dialog
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                // showConfirmDialog gives one listener to both buttons, so the
                                // button id decides between requesting and abandoning.
                                switch (id)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio93781.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionCode = -1;
                                        pendingPermissionPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionCode = -1;
                                pendingPermissionPosition = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        code);
            }
            // Returning here leaves the pending fields set; onRequestPermissionsResult reads the
            // position from them.
            return;
        }
        // else: permission is already granted: set the audio as the ringtone...
        switch (code)
        {
            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_SOUND:
                setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionCode = -1;
        pendingPermissionPosition = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist; maxAge goes in the MAX_AGE_MILLISECS
     * extra, and the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled
     * by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.garvevik.racecar.Audio93781.PlaylistManager.action.LOAD", null, this,
                Audio93781_PlaylistManager.class);
        intent.putExtra("com.garvevik.racecar.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.garvevik.racecar.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Determines whether the given uri differs from the last one that failed.
     *
     * @param uri the uri to check
     * @return <code>true</code> if it is not null and differs from the last failed one
     */
    private boolean isNewBadHtml(String uri)
    {
        // Example: with lastBadHtml "s1", uri "s1" gives false and no remote request is made,
        // while "s2" gives true; a null uri always gives false.
        boolean isNew = (uri != null && !uri.equals(lastBadHtml));
        return isNew;
    }

    private void showStatusText(String text)
    {
        // Stored before the view lookup so the text is kept for onSaveInstanceState even when the
        // view cannot be found yet.
        statusText = text;
        if (titleView == null)
        {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    private void showCurrentTime(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /** hand the given playlist to the audio service, keeping the service's current track selected */
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        // The list is handed over only when both the service and the new list exist; if the
        // service already holds a list, a matching current track and its resume state are carried
        // over first.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.verify();
                Playlist current = playlist;
                boolean samePlaylist;
                // The comparison uses the playlist field, not the argument, so callers assign the
                // new list to the field first. The same instance counts as equal, a null field
                // fails the instanceof test and counts as different, and otherwise ten fields are
                // compared one by one.
                if (current != servicePlaylist)
                {
                    if (current instanceof Playlist)
                    {
                        Playlist other = current;
                        samePlaylist = EqualityHelper.areEqual(servicePlaylist.type, other.type)
                                && EqualityHelper.areEqual(servicePlaylist.id, other.id)
                                && EqualityHelper.areEqual(servicePlaylist.name, other.name)
                                && EqualityHelper.areEqual(servicePlaylist.folder, other.folder)
                                && EqualityHelper.areEqual(servicePlaylist.shuffleMode, other.shuffleMode)
                                && EqualityHelper.areEqual(servicePlaylist.sortOrder, other.sortOrder)
                                && EqualityHelper.areEqual(servicePlaylist.repeatMode, other.repeatMode)
                                && EqualityHelper.areEqual(servicePlaylist.source, other.source)
                                && EqualityHelper.areEqual(servicePlaylist.items, other.items)
                                && EqualityHelper.areEqual(servicePlaylist.activityClassName, other.activityClassName);
                    }
                    else
                    {
                        samePlaylist = false;
                    }
                }
                else
                {
                    samePlaylist = true;
                }
                // When the lists differ and the service's list does not describe the same playlist
                // as the new one, the method returns without handing over, so a service busy with
                // another list keeps it.
                if (!samePlaylist)
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // The service's index is trusted only when the item stored there is the
                    // service's current item; otherwise the current item is searched for in the
                    // new list, first by equals, then by uri ignoring case. Example: a track at
                    // index 2 in the old list found at index 4 in the new one sets the new list's
                    // index to 4.
                    int trackPtr = servicePlaylist.getCurrentIndex();
                    if (trackPtr == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(trackPtr), audioService.getCurrentItem()))
                    {
                        // look the service's current item up in the new playlist,
                        // first by the item itself, then by its uri
                        AudioItem currentItem = audioService.getCurrentItem();
                        trackPtr = -1;
                        if (currentItem != null)
                        {
                            if (newPlaylist.items != null)
                            {
                                int itemCount = newPlaylist.items.size();
                                for (int i = 0; i < itemCount; i++)
                                {
                                    if (currentItem.equals(newPlaylist.items.get(i)))
                                    {
                                        trackPtr = i;
                                        break;
                                    }
                                }
                            }
                            if (trackPtr == -1)
                            {
                                String trackUri = currentItem.uri;
                                if (newPlaylist.items != null && trackUri != null)
                                {
                                    int itemCount = newPlaylist.items.size();
                                    for (int i = 0; i < itemCount; i++)
                                    {
                                        if (trackUri.equalsIgnoreCase(newPlaylist.items.get(i).uri))
                                        {
                                            trackPtr = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // With no match, trackPtr stays -1 and the new list keeps its own index.
                    if (newPlaylist.isValidIndex(trackPtr))
                    {
                        newPlaylist.setCurrentIndex(trackPtr);
                    }
                }
                // Copied whenever the service held a list, so the new list can resume from the
                // same point.
                newPlaylist.resumeState = audioService.getResumeState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Moves the playlist to the index, then sends the play intent only when the adapter returns an
     * item there and the service is available; otherwise the playlist index has moved but nothing
     * plays.
     */
    private void playTrackAt(int trackIndex)
    {
        // move the playlist to the selected track, then hand the playlist off to the audio service
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            item = adapter.getItem(trackIndex);
        }

        if (item != null && audioService != null)
        {
            // The service is given our playlist before the play intent, so TRACK_INDEX refers to
            // this list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setForeground(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.garvevik.racecar.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Dropping the cached view makes the next status message look it up again.
            titleView = null;

            // if the service is not bound, bind to it
            if (!serviceBound)
            {
                serviceStarting = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Label for a RingtoneManager type, used in error toasts; any type other than alarm,
     * notification or ringtone throws IllegalArgumentException.
     */
    private String getSoundTypeName(int itemType)
    {
        int resId;
        switch (itemType)
        {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + itemType);
        }
        return getString(resId);
    }

    /**
     * Checks, in order, writable storage, a playlist, a valid index, that the item is not a live
     * stream, and telephony for ringtones; each failure shows a long toast and stops. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsRingtoneOrSound(int listIndex, int androidRingtoneManagerType)
    {
        // check whether we have access to write to the audio folder...
        boolean mounted = isExternalStorageMounted();
        if (mounted)
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(listIndex))
                {
                    item = playlist.getItem(listIndex);
                }
                if (item != null)
                {
                    // a live stream can't be set as a ringtone...
                    if (item.trackType.isLiveStream())
                    {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(androidRingtoneManagerType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    else if (!hasTelephony() && androidRingtoneManagerType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.garvevik.racecar.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.garvevik.racecar.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.garvevik.racecar.SetRingtoneService.RINGTONE_TYPE", androidRingtoneManagerType);
                    startService(serviceIntent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(androidRingtoneManagerType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private static String getAnalyticsEventName()
    {
        // Lower-casing "Soundboard" and appending "_event" gives "soundboard_event".
        return ("Soundboard".toLowerCase() + "_event");
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio93781_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The same array onCreate searches to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The parent screen counts as reachable only under the "material" theme.
        return themeResolver.isTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it to
     * PLAYLIST_FILENAME; the busy indicator is shown until the PLAYLIST_EXPANDED or ERROR
     * broadcast arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.garvevik.racecar.Audio93781.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio93781_PlaylistManager.class);
        Playlist.Builder b = new Playlist.Builder(this);
        b.path = "Audio93781/playlist_0";
        b.type = Playlist.Type.MANUAL;
        b.shuffleMode = getShuffleModeOrDefault();
        b.repeatMode = getRepeatModeOrDefault();
        b.className = getClass().getName();
        Playlist templatePlaylist = b.build();
        // The intent carries only resource ids and a file name, so the template list with its
        // path, type, modes and class name is handed over by this static setter before the service
        // starts.
        Audio93781_PlaylistManager.setCurrentPlaylist(templatePlaylist);
        intent.putExtra("com.garvevik.racecar.PlaylistManager.extra.FILES_RES_ID", R.array.Audio93781_track_files);
        intent.putExtra("com.garvevik.racecar.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio93781_track_titles);
        intent.putExtra("com.garvevik.racecar.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio93781_track_descriptions);
        intent.putExtra("com.garvevik.racecar.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio93781_track_types);
        intent.putExtra("com.garvevik.racecar.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.garvevik.racecar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use, with this activity as click and context-menu listener, or
     * points the existing adapter at the current playlist; then restores the saved scroll and runs
     * any pending autoplay.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist));
        }
        else
        {
            // update the recyclerView's adapter with the current playlist
            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        // Restoring after the adapter change lets the saved first-visible index apply to the new
        // contents.
        restoreListScroll();
        // if a track to autoplay was set, play it now...
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean playingSameList = playlist.isSameAs(audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on a different list,
                // so playback the user already started is not interrupted. Example: autoPlayTrack
                // 3 with the service paused on this list plays nothing, yet the request is still
                // cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !playingSameList))
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean playingSameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingSameList))
                {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Reads the repeat mode from a private preferences file, defaulting to OFF when none is
     * stored; Enum.valueOf throws IllegalArgumentException for a stored name that is not a
     * constant. Returns null only when no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatModePref()
    {
        Playlist.RepeatMode status = null;
        SharedPreferences prefs = getSharedPreferences("com.garvevik.racecar.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            String defValue = Playlist.RepeatMode.OFF.name();
            String playModeString = prefs.getString("REPEAT_MODE", defValue);
            status = Playlist.RepeatMode.valueOf(playModeString);
        }
        return status;
    }

    /**
     * Applies the mode to the service, the playlist and the preferences, then shows the message if
     * there is one; commit writes the preference synchronously before the toast appears.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        // set the repeat mode everywhere...
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.garvevik.racecar.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // A null or empty message skips the toast, which is how the options-menu items set the
        // mode silently.
        if (toastMessage != null && toastMessage.length() > 0)
        {
            if (toastMessage != null && toastMessage.length() > 0)
            {
                if (toast == null)
                {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null)
                {
                    toast.setText(toastMessage);
                    toast.show();
                }
            }
        }
    }

    private Playlist.RepeatMode getRepeatModeOrDefault()
    {
        // ask for the current repeat mode setting from the prefs, playlist, or service.
        Playlist.RepeatMode repeatMode = null;
        // The do-while(false) block is a breakable sequence: the preference wins, then the
        // playlist, then the service, then OFF. Since loadRepeatModePref falls back to OFF itself,
        // the later sources are reached only when no preferences object is returned.
        do
        {
            repeatMode = loadRepeatModePref();
            if (repeatMode != null)
            {
                break;
            }
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
                break;
            }
            if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
                break;
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        while (false);
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleModeOrDefault()
    {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        do
        {
            if (shuffleMode != null)
            {
                break;
            }

            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
                break;
            }
            if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
                break;
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        while (false);
        return shuffleMode;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Finds this activity's index, restores saved state, then either builds the playlist from
     * resources or asks the playlist manager for it, unless the manager is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio93781_activity_title);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The class name is matched against the package name plus "." plus each array entry; the
        // first match gives the index and -1 remains when none matches.
        if (activityIndex == -1)
        {
            String[] allActivityClasses = getResources().getStringArray(R.array.activity_000_classes);
            String curClassName = this.getClass().getName();
            String packageName = getPackageName() + ".";
            int activityCount = allActivityClasses.length;
            for (int i = 0; i < activityCount; i++)
            {
                String activityClass = allActivityClasses[i];
                if (curClassName.equals(packageName + activityClass))
                {
                    activityIndex = i;
                    break;
                }
            }
        }

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending info request that survives recreation marks gettingTrackInfo. This drops
            // the load age to 0 for this start.
            if (pendingTrackItem != null)
            {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                showStatusText(statusText);
            }
            // These flags restore the refresh item and busy indicator for a manager request that
            // may still be running.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent playlistIntent = getIntent();
        if (playlistIntent != null)
        {
            // get the track index to autoplay from the intent, if it exists
            autoPlayTrack = playlistIntent.getIntExtra("AutoPlayTrack", -1);
        }
        // Only an explicit autoPlayTrack from the intent can trigger autoplay in this start.
        autoPlayPending = false;

        // if the playlist manager is not busy, load or build the playlist here...
        if (!Audio93781_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Recomputed on every start when the manager is idle, overriding any restored value.
            playlistExpandable = Playlist.isExpandable(this);
            // an expandable playlist is loaded in the background, so show the "Refresh" item...
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // One day is 24 × 60 × 60 × 1000 = 86,400,000 ms; while the info dialog is showing
                // or its fetch is pending the age is 0.
                long timeoutMillis = (!showingTrackInfo && !gettingTrackInfo ? 24 * 60 * 60 * 1000 : 0);
                loadPlaylist(timeoutMillis);
            }
            else
            {
                // build the playlist from the resources
                Playlist.Builder b = new Playlist.Builder(this);
                // A resource list is built synchronously, so the adapter can be filled now without
                // waiting for any broadcast.
                b.path = "Audio93781/playlist_0";
                b.origin = Playlist.Builder.Origin.RESOURCES;
                Resources resources = getResources();
                String[] files = resources.getStringArray(R.array.Audio93781_track_files);
                String[] titles = resources.getStringArray(R.array.Audio93781_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audio93781_track_descriptions);
                String[] trackTypes = resources.getStringArray(R.array.Audio93781_track_types);
                b.setTracks(files, titles, descriptions, trackTypes);
                b.type = Playlist.Type.MANUAL;
                b.shuffleMode = getShuffleModeOrDefault();
                b.repeatMode = getRepeatModeOrDefault();
                b.className = getClass().getName();
                playlist = b.build();
                refreshAdapter();
            }
        }
        else
        {
            // No request is sent while the manager is busy; the list arrives through
            // PlaylistManagerReceiver. A recreated instance keeps the flags restored above instead
            // of recomputing them.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            // While the manager is expanding, the busy indicator is requested; the menu may not
            // exist yet, in which case it shows once the menu is created.
            if (Audio93781_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adViewLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adViewLayout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            // Compared in onPause to tell a rotation from leaving the screen.
            lastRotation = display.getRotation();
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adViewLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adViewLayout);
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int primaryDark)
    {
        // -1 is ignored, so the previous color stays.
        if (primary != -1)
        {
            toolbarColor = primary;
        }
    }

    /**
     * The info dialog is built once around trackInfoView and its contents are filled in
     * onPrepareDialog each time it is shown; the progress dialog's cancel stops the fetch and
     * removes the dialog, so the next showDialog builds a fresh one and onPrepareDialog starts a
     * new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog alertDialog = null;
        LayoutInflater factory;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setTitle(R.string.track_info_dialog_title);
                dialogBuilder.setView(trackInfoView);
                dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Clearing the flag stops onSaveInstanceState from recording the dialog's
                        // scroll, so a recreated activity uses the one-day load age again.
                        showingTrackInfo = false;
                    }
                });
                dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });
                alertDialog = dialogBuilder.create();
                break;
            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // set the OnCancelListener so the ProgressDialog can cancel the AsyncTask
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Without a running task the cancel does nothing more, and the dialog is
                        // not removed here.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                alertDialog = progressDialog;
                break;
            default:
                alertDialog = super.onCreateDialog(id);
                break;
        }
        return alertDialog;
    }

    /**
     * Dispatches the transport buttons: play, pause and stop go to the service, previous and next
     * go to the service only when it plays this list and otherwise move the local pointer, and the
     * repeat indicator cycles the mode.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    // The service receives this playlist before the play intent, and TRACK_INDEX
                    // is the playlist's current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null)
                    {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.garvevik.racecar.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.garvevik.racecar.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev)
            {
                // if the service is playing this playlist, let it handle the click
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    // set the playlist position pointer back one item
                    if (playlist != null)
                    {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next)
            {
                // if the service is playing this playlist, let it handle the click
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    // set the playlist position pointer forward one item
                    if (playlist != null)
                    {
                        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                if (getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String toast = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String toast = getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // cycle through the repeat options
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                // The cycle is OFF → ONE_TRACK → ALL_TRACKS → OFF, each step saved and announced
                // by setRepeatMode.
                switch (repeatMode)
                {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        String singleText = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, singleText);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        String allText = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, allText);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        String offText = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, offText);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /** return whether the AudioService is running this playlist **/
    private boolean isPlayingCurrentPlaylist()
    {
        boolean status = false;
        // False when either the service or the playlist is missing; otherwise isSameAs decides.
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()))
        {
            status = true;
        }
        return status;
    }

    @Override
    public void onTrackClick(int position)
    {
        // Negative positions, as from an item no longer bound to a row, are ignored.
        if (position < 0)
        {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action handled in onContextItemSelected and its item id
     * carries the list position; an invalid position builds no menu at all.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setAsRingtoneOrSound.
            if (ringtoneMenuEnabled && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Keeps or removes the share and refresh items according to the flags; the refresh item is
     * remembered so the busy indicator can be expanded on it, and a pending request for that
     * indicator is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (shareActionEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The item id is the list position and the group id the action. Groups 1 to 3 check
     * write-settings access first, then storage permission, and only then set the sound; on API
     * level M or later without write-settings access the route runs through the settings screen,
     * onActivityResult, requestStoragePermissionAndSet and onRequestPermissionsResult before
     * setAsRingtoneOrSound.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position != -1)
        {
            switch (item.getGroupId())
            {
                case 1:
                    if (ringtoneMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermissionAndSet(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermissionAndSet(REQUEST_WRITE_EXTERNAL_STORAGE_SOUND, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_SOUND, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermissionAndSet(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
                        }
                    }
                    break;
                case 4:
                    if (shareMenuEnabled)
                    {
                        Intent sendIntent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem1 = playlist.getItem(position);
                            if (audioItem1 != null)
                            {
                                // Share text for the chosen item is built by getListeningText; an
                                // empty result falls back to the activity title.
                                String nowPlayingText = getListeningText(audioItem1);
                                // if the audio item's text was empty, use the activity title
                                if (nowPlayingText.length() == 0)
                                {
                                    nowPlayingText = getString(R.string.listening_to,
                                            ActivityTitleResolver.getTitle(this, activityIndex));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null)
                        {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            // start the AsyncTask that'll get us the metadata
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
                        {
                            // download the track, then start the player once the download completes
                            int requestCode = IdGenerator.nextId();
                            Playlist ownerPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.garvevik.racecar.audio.action.PLAY", null, this,
                                    AudioService.class);
                            playIntent.putExtra("com.garvevik.racecar.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.garvevik.racecar.extra.PLAYER_TYPE", 1);
                            if (ownerPlaylist != null)
                            {
                                playIntent.putExtra("com.garvevik.racecar.extra.PLAYLIST_ID", ownerPlaylist.id);
                            }
                            playIntent.putExtra("com.garvevik.racecar.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio93781_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                playIntent.putExtra("com.garvevik.racecar.extra.TITLE", title);
                            }
                            Intent playlistManagerIntent = Audio93781_PlaylistManager.createLoadIntent(this,
                                    PLAYLIST_FILENAME);
                            playIntent.putExtra("com.garvevik.racecar.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), playlistManagerIntent, 0));
                            PendingIntent realPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (realPlayIntent != null)
                            {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with AUTOPLAY true and the same PendingIntent starts it.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(audioItem.uri, false, true, realPlayIntent);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent(
                                            "com.garvevik.racecar.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.garvevik.racecar.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.garvevik.racecar.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.garvevik.racecar.extra.AUTOPLAY_INTENT", realPlayIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
                        {
                            // Download only: AUTOPLAY false when the request goes through an
                            // intent, queueDownload when the cache service is bound. Live streams
                            // and tracks that cannot be downloaded are skipped.
                            if (audioCacheService == null)
                            {
                                Intent downloadIntent = new Intent("com.garvevik.racecar.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.garvevik.racecar.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.garvevik.racecar.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                            else
                            {
                                audioCacheService.queueDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                case 13:
                {
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            // cancel the download if it is queued or in progress
                            AudioCacheService service = audioCacheService;
                            String fromUri = audioItem.uri;
                            // Only an entry that is QUEUED or DOWNLOADING gets a cancel, sent to
                            // FileDownloader with the uri, the current time and the open cache
                            // file's name; this needs a bound cache service.
                            if (service.currentCache != null && fromUri != null && fromUri.length() > 0)
                            {
                                CacheItem.State cacheState = service.currentCache.getState(fromUri);
                                if (cacheState == CacheItem.State.QUEUED || cacheState == CacheItem.State.DOWNLOADING)
                                {
                                    Intent cancelIntent = new Intent("com.garvevik.racecar.FileDownloader.action.CANCEL",
                                            null, service.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.garvevik.racecar.extra.FROM_URI", fromUri);
                                    cancelIntent.putExtra("com.garvevik.racecar.extra.TIMESTAMP",
                                            System.currentTimeMillis());
                                    cancelIntent.putExtra("com.garvevik.racecar.extra.AUDIO_CACHE_FILENAME",
                                            service.currentFilename);
                                    service.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    break;
                }
                case 14:
                case 15:
                    playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause is sent only when the position is the current track of the list the
                    // service is playing; otherwise nothing happens.
                    if (audioService != null && playlist != null)
                    {
                        // if the track is current, tell the audio service to pause playback
                        boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);
                        if (isCurrentTrack)
                        {
                            audioService.playerType = 1;
                            audioService.setForeground(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null)
                    {
                        // if the track is current, tell the audio service to stop playback
                        boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);
                        if (isCurrentTrack)
                        {
                            audioService.playerType = 1;
                            audioService.setForeground(false);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    // Resets the saved progress to 0; the current track is stopped first so
                    // playback cannot overwrite the reset. A track that is not current is reset
                    // only through a bound cache service, and the list redraws only after a reset.
                    if (audioService != null && playlist != null)
                    {
                        boolean shouldRefresh = false;
                        boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);
                        if (isCurrentTrack)
                        {
                            audioService.playerType = 1;
                            audioService.setForeground(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null)
                            {
                                audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                            }
                            shouldRefresh = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                            shouldRefresh = true;
                        }
                        if (shouldRefresh)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            // A bound cache service deletes the item directly; otherwise a DELETE
                            // intent starts the service.
                            if (audioCacheService == null)
                            {
                                Intent deleteIntent = new Intent("com.garvevik.racecar.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.garvevik.racecar.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                            else
                            {
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            // context menu item has been processed
            return true;
        }
        // context menu item was not processed
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entry matching the current mode; a mode other than ONE_TRACK or
        // ALL_TRACKS checks the "off" entry.
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();
            if (repeatSubmenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                int menuItemResId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        menuItemResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemResId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatMenuItemToCheck = repeatSubmenu.findItem(menuItemResId);
                if (repeatMenuItemToCheck != null)
                {
                    repeatMenuItemToCheck.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu; true is returned for handled items and anything else goes to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean status = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                status = true;
                // Always answers with the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // save the list position, then refresh the list by expanding the template
                saveListScroll();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                status = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    String toast = null;
                    // A null message sets the mode without a toast; with no playlist the item is
                    // left to the superclass.
                    setRepeatMode(repeatMode, toast);
                    status = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    String toast = null;
                    setRepeatMode(repeatMode, toast);
                    status = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    String toast = null;
                    setRepeatMode(repeatMode, toast);
                    status = true;
                }
                break;

            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;

            case R.id.share:
                String nowPlayingText = "";
                // The service's now-playing text is used only when non-empty and different from
                // the "no track" string, and a web uri of its current item is appended after a
                // space. With no current track in the service, the playlist's current item is
                // described by getListeningText; an empty result falls back to the activity title.
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = getString(R.string.listening_to, trackName);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasWebUri())
                    {
                        String fromUri = audioItem.uri;
                        if (nowPlayingText.length() > 0)
                        {
                            nowPlayingText += " ";
                        }
                        nowPlayingText = nowPlayingText + fromUri;
                    }
                }
                // show the name of the current playlist element
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlayingText = getListeningText(audioItem);
                }
                // if the text is empty, use the activity title
                if (nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.listening_to, ActivityTitleResolver.getTitle(this, activityIndex));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
                status = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                status = true;
                break;

            default:
                break;
        }

        return status || super.onOptionsItemSelected(item);
    }

    /**
     * Stops playback when the activity is destroyed for good; during a configuration change
     * retainingInstance is true and the music continues.
     */
    @Override
    public void onDestroy()
    {
        if (audioService != null && !retainingInstance && audioService.isPlaying())
        {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // The service reference is dropped here, not in onStop, so a quickly restarted screen
        // keeps it until the new connection replaces it.
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Called when the user leaves the screen on purpose; playback is stopped under the same
     * condition as in onDestroy.
     */
    @Override
    protected void onUserLeaveHint()
    {
        if (audioService != null && !retainingInstance && audioService.isPlaying())
        {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
    }

    private void showRefreshAction()
    {
        // Without the menu item the request is remembered in progressWhenReady, and
        // onCreateOptionsMenu expands the item once it exists.
        boolean waitForDownload = true;
        if (refreshMenuItem != null)
        {
            refreshMenuItem.expandActionView();
            waitForDownload = false;
        }
        progressWhenReady = waitForDownload;
    }

    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.collapseActionView();
        }
        // Cleared even when no item exists, so a later menu build does not show the indicator.
        progressWhenReady = false;
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.garvevik.racecar.Audio93781.PlaylistManager.action.SAVE", null, this,
                Audio93781_PlaylistManager.class);
        intent.putExtra("com.garvevik.racecar.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager reads the list to save from its static current playlist, so it is set before
        // the SAVE request starts the service.
        Audio93781_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data)
    {
        // Returning from the write-settings screen resumes the pending request only if access was
        // granted and both pending fields are set; otherwise the request is dropped.
        if (requestCode == REQUEST_CHANGE_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                // continue with the request that was pending
                if (pendingPermissionCode != -1 && pendingPermissionPosition != -1)
                {
                    requestStoragePermissionAndSet(pendingPermissionCode, pendingPermissionPosition);
                }
            }
            else
            {
                // we did not get the permission: clear the pending request
                pendingPermissionCode = -1;
                pendingPermissionPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * An empty result array, as on a cancelled request, sets nothing; the pending fields are
     * cleared in every case, including codes passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
            int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtoneOrSound(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_WRITE_EXTERNAL_STORAGE_SOUND:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtoneOrSound(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtoneOrSound(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionCode = -1;
        pendingPermissionPosition = -1;
    }

    private void showConfirmDialog(String text, DialogInterface.OnClickListener okListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setMessage(text);
        alertBuilder.setPositiveButton(android.R.string.ok, okListener);
        // The same listener serves OK and Cancel, so it must switch on the button id; closing the
        // dialog any other way reaches the cancel listener instead.
        alertBuilder.setNegativeButton(android.R.string.cancel, okListener);
        alertBuilder.setOnCancelListener(cancelListener);
        alertBuilder.create().show();
    }

    private boolean canWriteSettings()
    {
        boolean status = true;
        // on Marshmallow or above, the user has to allow us to change their settings...
        final int androidVersion = Build.VERSION.SDK_INT;
        // Below API level M writing settings needs no extra grant, so the result is true.
        if (androidVersion >= Build.VERSION_CODES.M)
        {
            status = Settings.System.canWrite(this);
        }
        return status;
    }

    /**
     * Keeps the request pending and asks for confirmation before opening the system screen that
     * grants write-settings access for this package; the answer returns through onActivityResult
     * with REQUEST_CHANGE_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int code, int itemIndex)
    {
        pendingPermissionCode = code;
        pendingPermissionPosition = itemIndex;
        String alertString = getString(R.string.write_settings_permission_request);
        // the settings screen returns to onActivityResult()
        showConfirmDialog(alertString,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        switch (id)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent goToSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                goToSettings.setData(Uri.parse("package:com.garvevik.racecar"));
                                startActivityForResult(goToSettings, REQUEST_CHANGE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingPermissionPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionCode = -1;
                        pendingPermissionPosition = -1;
                    }
                });
    }

    /**
     * Saves the track-info state, the busy-indicator flags and the status text under the keys
     * onCreate reads back; the scroll position is written only while the info dialog is showing,
     * so onCreate otherwise reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState)
    {
        super.onSaveInstanceState(savedState);
        if (pendingTrackItem != null)
        {
            savedState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View trackInfoScroller = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScroller != null)
            {
                trackInfoScrollY = trackInfoScroller.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // The framework calls this during a configuration change, after onPause has cleared the
        // flag, so onDestroy then sees it set.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Playback stops when the screen is paused with the same rotation as at creation; a pause
     * caused by rotating the device, where the rotation changed, keeps playing.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        // if the audio is playing and the display rotation has not changed, stop the audio...
        if (audioService != null && audioService.isPlaying())
        {
            WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            if (display != null)
            {
                int currentRotation = display.getRotation();
                if (lastRotation == currentRotation)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
        }
        saveListScroll();
        // Cleared so the flag only covers a change that happens after this pause.
        retainingInstance = false;
    }

    private void saveListScroll()
    {
        if (layoutManager != null)
        {
            // Records the first fully visible row, or 0 when no row is fully visible.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }
            // getPreferences opens a preferences file private to this activity class, so the saved
            // index is not shared with other screens.
            SharedPreferences savedSharedPreferences = getPreferences(MODE_PRIVATE);
            if (savedSharedPreferences != null)
            {
                SharedPreferences.Editor editor = savedSharedPreferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    editor.commit();
                }
            }
        }
    }

    private void restoreListScroll()
    {
        // Defaults to the top row when nothing was saved.
        SharedPreferences savedSharedPreferences = getPreferences(MODE_PRIVATE);
        if (savedSharedPreferences != null)
        {
            int listIndex = savedSharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Binds the audio service through SoundboardService's START action, binds the cache service,
     * and registers the three local receivers; each step is guarded so a repeated onStart does not
     * bind or register twice.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // get any player type preference...
        playerMode = PodcastPreferences.getPlayerMode(this);

        // if the audio service is not bound, bind to it
        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;
            Intent playIntent = new Intent("com.garvevik.racecar.soundboard.action.START", null, this,
                    SoundboardService.class);
            playIntent.putExtra("com.garvevik.racecar.extra.PLAYER_TYPE", 1);
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // bind to the audio cache service
        if (!cacheBound)
        {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // connect with the broadcast receiver for audio service messages...
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.garvevik.racecar.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.garvevik.racecar.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.garvevik.racecar.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.garvevik.racecar.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.garvevik.racecar.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // connect with the broadcast receiver for the SetRingtoneService
        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.garvevik.racecar.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.garvevik.racecar.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // connect with the broadcast receiver for the playlist manager
        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.garvevik.racecar.Audio93781.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.garvevik.racecar.Audio93781.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.garvevik.racecar.Audio93781.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.garvevik.racecar.Audio93781.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.garvevik.racecar.Audio93781.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // if the playlist is expandable, save it unless it was just saved
        if (playlistExpandable)
        {
            // Skipped while the manager is saving or expanding, since that run already writes the
            // file.
            if (!Audio93781_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }
        // if the sync task is running, cancel it...
        if (cacheSyncTask != null)
        {
            // cancel(true) also interrupts the task's thread; the loop additionally checks
            // isCancelled before each track.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // disconnect from the media service, also when its bind has not been answered yet...
        if (serviceBound || serviceStarting)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The views are looked up again after the next start.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onRestart()
    {
        // For a manager-backed list, an EXPANDED status rebuilds the list from resources and a
        // SAVED status reloads the file with a one-day age of 86,400,000 ms; any other status
        // leaves the list alone.
        super.onRestart();
        // if this is an expandable playlist, check whether it should be expanded or reloaded
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio93781_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long timeoutMillis = 24 * 60 * 60 * 1000;
                loadPlaylist(timeoutMillis);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId)
        {
            case DIALOG_TRACK_INFO:
                // The do-while(false) block lets the preparation stop early when the dialog is not
                // meant to be shown or was never inflated.
                do
                {
                    if (!showingTrackInfo || trackInfoView == null)
                    {
                        break;
                    }
                    TextView textView;
                    View headingView;
                    View lineView;
                    textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        // An empty or null title falls back to the track_has_no_title string.
                        String titleString = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(titleString);
                    }
                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, divider and text are shown only when its value is
                    // non-empty and hidden with GONE otherwise, so empty sections take no space.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // restore the saved scroll position
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                while (false);
                break;
            case DIALOG_PROGRESS:
                do
                {
                    final AudioItem audioItem = pendingTrackItem;
                    // With nothing to fetch, the dialog removes itself on a later handler pass
                    // rather than while it is being prepared.
                    if (audioItem == null)
                    {
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(DIALOG_PROGRESS);
                                }
                            });
                        }
                        break;
                    }
                    if (audioItem.trackType.isLiveStream())
                    {
                        // A live stream is queried remotely only when its uri differs from the
                        // last one that failed; otherwise the dialog closes at once with empty
                        // metadata.
                        if (isNewBadHtml(audioItem.uri))
                        {
                            pendingTrackItem = audioItem;
                            // get live track info from the streaming uri
                            RemoteMetadataTask.Callback callback = new RemoteMetadataTask.Callback()
                            {
                                @Override
                                public void onTrackMetadata(TrackMetadata item)
                                {
                                    showTrackInfo(audioItem, item);
                                }
                                @Override
                                public void onError(TrackMetadata trackMetadata)
                                {
                                    // Recording the uri before showing the result keeps the next
                                    // request for this stream from querying it again.
                                    lastBadHtml = audioItem.uri;
                                    showTrackInfo(audioItem, trackMetadata);
                                }
                            };
                            RemoteMetadataTask trackTask = new RemoteMetadataTask(callback);
                            trackInfoTask = trackTask;
                            trackTask.execute(new String[]{audioItem.uri});
                        }
                        else
                        {
                            showTrackInfo(audioItem, TrackMetadata.empty());
                        }
                    }
                    else
                    {
                        pendingTrackItem = audioItem;
                        // get track info from the asset or the uri
                        TrackInfoTask.Callback callback = new TrackInfoTask.Callback()
                        {
                            @Override
                            public void onTrackMetadata(TrackMetadata item)
                            {
                                showTrackInfo(audioItem, item);
                            }
                        };
                        // Asset tracks are read through a file descriptor from the app's assets,
                        // other tracks by uri; both report to the same callback.
                        if (audioItem.isAsset())
                        {
                            LocalMetadataTask trackTask = new LocalMetadataTask(callback);
                            trackInfoTask = trackTask;
                            try
                            {
                                String fromUri = audioItem.uri;
                                String filePath = fromUri;
                                // Example: folder "sounds" and uri "horn.mp3" open
                                // "sounds/horn.mp3"; a null or empty folder opens "horn.mp3".
                                if (playlist.folder != null && !"".equals(playlist.folder))
                                {
                                    filePath = playlist.folder + "/" + fromUri;
                                }
                                trackTask.execute(getAssets().openFd(filePath));
                            }
                            catch (IOException e)
                            {
                                // the asset could not be opened: clean up and close the dialog
                                e.printStackTrace();
                                // The fetch is abandoned: the dialog is removed on the handler and
                                // a toast says the info is unavailable.
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                Handler handler = this.handler;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            // remove the dialog
                                            removeDialog(DIALOG_PROGRESS);
                                            Toast.makeText(Audio93781.this, R.string.unable_to_get_track_info_now, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            StreamMetadataTask trackTask = new StreamMetadataTask(callback);
                            trackInfoTask = trackTask;
                            trackTask.execute(new String[]{audioItem.uri});
                        }
                    }
                }
                while (false);
                break;
        }
    }

    /**
     * Clears the fetch state at once, then does the UI work through the handler so callbacks from
     * any thread end up on the main thread. It closes the progress dialog, fills the info fields
     * from the item and the metadata, and shows the info dialog.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        Handler handler = this.handler;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_PROGRESS);

                    String shoutcastInfo = "";
                    // The empty metadata instance, or null, means no remote data: the title is the
                    // item's own and the stream section stays empty.
                    if (trackMetadata != null && trackMetadata != TrackMetadata.empty())
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        String trackName = trackMetadata.getSongTitle();
                        // Example: item "Radio" with song title "Tune" gives "Radio", two line
                        // separators, then "Tune"; an empty song title leaves "Radio".
                        trackInfoTitle = (trackName.length() > 0) ? (audioItem.title + lineSeparator + lineSeparator + trackMetadata.getSongTitle()) : audioItem.title;
                        // Five lines: online or offline by whether status is non-zero, current
                        // listeners with the limit, peak listeners, maximum listeners and bitrate.
                        shoutcastInfo = getString((trackMetadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.listenerLimit) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, trackMetadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Remote metadata has no artist, album or year here, so those sections are
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    private static boolean isExternalStorageMounted()
    {
        // check whether the external storage is currently available
        boolean mounted = false;
        String storageState = Environment.getExternalStorageState();
        // Only a writable mount counts, because setting a ringtone writes to storage.
        if (Environment.MEDIA_MOUNTED.equals(storageState))
        {
            mounted = true;
        }
        return mounted;
    }

    private boolean hasTelephony()
    {
        boolean status = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // without a telephony manager, assume the device has telephony
        if (telephonyManager != null)
        {
            // Only PHONE_TYPE_NONE reports no telephony; without a telephony manager the device is
            // assumed to have one.
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            {
                status = false;
            }
        }
        return status;
    }
}
