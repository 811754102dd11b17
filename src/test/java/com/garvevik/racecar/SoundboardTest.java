/*
 * Drives the soundboard activity Audio93781 and its SoundboardService as a user would: playlist
 * loading, tapping rows, the control buttons, the options menu, leaving the screen, player errors
 * and what happens when a sound ends. Each test starts the activity through an ActivityController
 * kept in a field, so later steps can pause, recreate or destroy the same instance, and reaches
 * the service through Device. Rows are read from the recycler's first child, and the current row
 * is recognised by its background color. Repeat mode is checked both on the service and in the
 * REPEAT_MODE preference.
 */
package com.garvevik.racecar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.Surface;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The soundboard screen as a user drives it: start, play, buttons, menu, leaving, errors and the
 * player's completion rules.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundboardTest {
    /**
     * Prefix of the playlist manager's broadcast actions; the first test appends three action
     * names to it and strips it again when recording them.
     */
    private static final String MANAGER = "com.garvevik.racecar.Audio93781.PlaylistManager.broadcast.";
    /**
     * Titles in list order; a title's index is both its row and its playlist position.
     */
    private static final String[] TITLES = {"Engine Start", "Engine Rev", "Horn", "Tire Screech"};

    private final Device device = new Device();
    private ActivityController<Audio93781> controller;
    private Audio93781 activity;

    private void start() {
        // setup() takes the activity through create, start, post-create, resume and visible.
        controller = Robolectric.buildActivity(Audio93781.class).setup();
        activity = controller.get();
        device.settle();
    }

    private SoundboardService service() {
        return device.service(SoundboardService.class);
    }

    private ViewGroup rows() {
        return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
    }

    private void tap(int row) {
        // performClick on the row view stands in for a tap; settle follows so the service has
        // started the sound before the checks.
        rows().getChildAt(row).performClick();
        device.settle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        device.settle();
    }

    private void menu(int id) {
        // clickMenuItem gives true only when the activity handles the item, so the assertion also
        // catches a missing menu entry.
        assertTrue(shadowOf(activity).clickMenuItem(id));
        device.settle();
    }

    /** The options menu that the action bar holds. */
    private Menu bar() {
        // The action bar's toolbar is looked up by the framework's own id name, because the app
        // does not define that view.
        int id = activity.getResources().getIdentifier("action_bar", "id", "android");
        return ((Toolbar) activity.getWindow().getDecorView().findViewById(id)).getMenu();
    }

    /** Lets the playing sound run to its end. */
    private void end() {
        // Advancing virtual time on the main looper lets the media player shadow reach a sound's
        // completion or a scheduled error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        device.settle();
    }

    /** The title the service plays, or "" when it plays nothing. */
    private String playing() {
        return service().isPlaying() ? service().getCurrentItem().title : "";
    }

    /** One character a row: 1 where the row is marked as the current track. */
    private String marks() {
        StringBuilder marks = new StringBuilder();
        // A row counts as marked only if its background is a ColorDrawable of exactly the
        // current_track color; for example "0100" means only row 1 is marked.
        int color = activity.getColor(R.color.current_track);
        for (int i = 0; i < rows().getChildCount(); i++) {
            Object background = rows().getChildAt(i).getBackground();
            marks.append(background instanceof ColorDrawable && ((ColorDrawable) background).getColor() == color ? 1 : 0);
        }
        return marks.toString();
    }

    private String repeatPref() {
        // Reads the preferences file named after SoundBoardActivity; null means the repeat mode
        // was never written.
        return activity.getSharedPreferences("com.garvevik.racecar.SoundBoardActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null);
    }

    /** The first start expands and saves the four sounds; a later start loads them from the file. */
    @Test
    public void startListsSoundsAndLaterLoadsSavedPlaylist() {
        final List<String> seen = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(MANAGER + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(device.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent.getAction().substring(MANAGER.length()));
            }
        }, filter);

        // The first start finds no saved playlist, so it broadcasts PLAYLIST_NOT_LOADED, expands
        // the four sounds, writes Audio93781_playlist.json and broadcasts PLAYLIST_EXPANDED, in
        // that order.
        start();
        assertEquals("Race Car Sounds", activity.getActionBar().getTitle());
        assertEquals(4, rows().getChildCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(TITLES[i], ((TextView) rows().getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        assertTrue(activity.getFileStreamPath("Audio93781_playlist.json").exists());
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED]", seen.toString());

        // Destroying the activity and starting a new one must read the saved file instead, so only
        // PLAYLIST_LOADED arrives.
        controller.pause().stop().destroy();
        device.settle();
        seen.clear();
        start();
        assertEquals("[PLAYLIST_LOADED]", seen.toString());
        assertEquals(4, rows().getChildCount());
        assertEquals(TITLES[3], ((TextView) rows().getChildAt(3).findViewById(R.id.row_title)).getText().toString());
    }

    /** Tapping the second sound plays track 2 and marks its row only. */
    @Test
    public void tapPlaysSoundAndMarksItsRow() {
        start();
        tap(1);
        assertEquals(TITLES[1], playing());
        // The playlist index is zero-based, so the second row is 1.
        assertEquals(1, service().getPlaylist().getCurrentIndex());
        assertEquals("0100", marks());
    }

    /** Pause, play, next, prev and stop go through the service; else prev/next move the list pointer; repeat cycles. */
    @Test
    public void buttonsDriveServiceOrListPointerAndRepeatCycles() {
        start();
        tap(1);
        // While a sound is playing, the buttons act through the service: pause, then play resumes
        // the same track, next and prev move by one, stop stops.
        click(R.id.pause);
        assertTrue(service().isPaused());
        click(R.id.play);
        assertEquals(TITLES[1], playing());
        click(R.id.next);
        assertEquals(TITLES[2], playing());
        assertEquals("0010", marks());
        click(R.id.prev);
        assertEquals(TITLES[1], playing());
        click(R.id.stop);
        assertTrue(service().isStopped());

        // Each click on the repeat indicator moves to the next mode in the cycle ONE_TRACK,
        // ALL_TRACKS, OFF; each step shows a toast, saves the mode's name and sets the service's
        // mode.
        String[] toasts = {"Repeating the current sound", "Repeating all sounds", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i].name(), repeatPref());
            assertEquals(modes[i], service().getRepeatMode());
        }

        // Once stopped, and with another playlist given to the service, next and prev only move
        // the activity's list pointer: from row 1, next marks row 2 and two prevs mark row 0,
        // while nothing plays and the service keeps the other playlist.
        Playlist other = new Playlist.Builder("Other/playlist_1", "other").build();
        service().setPlaylist(other);
        click(R.id.next);
        assertEquals("0010", marks());
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("1000", marks());
        assertTrue(service().isStopped());
        assertEquals(other, service().getPlaylist());
    }

    /** Refresh spins until expanded and keeps the playing row; Repeat follows and sets the mode; Stop; Go to; no Share. */
    @Test
    public void optionsMenuRefreshRepeatStopAndGoto() {
        start();
        assertNull(bar().findItem(R.id.share));
        tap(2);
        assertFalse(bar().findItem(R.id.refresh).isActionViewExpanded());
        // The expanded check comes before settling, so the spinning refresh view is seen while the
        // refresh is pending; after settling it collapses, and the playing track keeps its mark.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        assertTrue(bar().findItem(R.id.refresh).isActionViewExpanded());
        device.settle();
        assertFalse(bar().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(TITLES[2], playing());
        assertEquals("0010", marks());

        int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            menu(items[i]);
            assertEquals(modes[i], service().getRepeatMode());
            assertEquals(modes[i].name(), repeatPref());
            // Rebuilding the menu lets the check marks follow the chosen mode; exactly one repeat
            // item must be checked.
            activity.invalidateOptionsMenu();
            device.settle();
            for (int item : items) {
                assertEquals(item == items[i], bar().findItem(item).isChecked());
            }
        }

        menu(R.id.stop);
        assertTrue(service().isStopped());
        // With playback stopped, Go to has no track to show and says so in a toast.
        menu(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }

    /** Home and a pause at the same rotation stop playback, a rotation does not; the list scroll is saved and restored. */
    @Test
    public void leavingStopsButRotationKeepsPlaying() {
        start();
        tap(1);
        // userLeaving acts as the Home press, which stops playback.
        controller.userLeaving();
        device.settle();
        assertTrue(service().isStopped());

        tap(1);
        // Scrolls so row 1 sits at the top; pausing then stops playback and saves 1 as listIndex,
        // because row 0's top lies above the scroll offset and row 1 is the first wholly visible
        // row.
        activity.findViewById(R.id.recycler).scrollTo(0, rows().getChildAt(1).getTop());
        controller.pause();
        device.settle();
        assertTrue(service().isStopped());
        assertEquals(1, activity.getPreferences(Context.MODE_PRIVATE).getInt("listIndex", -1));

        controller.resume();
        tap(2);
        // Changing the rotation before recreate makes it a configuration change, so row 2 keeps
        // playing and the scroll returns to row 1's top.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        controller.recreate();
        activity = controller.get();
        device.settle();
        assertEquals(TITLES[2], playing());
        assertEquals("0010", marks());
        assertEquals(rows().getChildAt(1).getTop(), activity.findViewById(R.id.recycler).getScrollY());

        // stopped before the services answer its binds: both are let go
        int bound = shadowOf(device.app).getBoundServiceConnections().size();
        Robolectric.buildActivity(Audio93781.class).create().start().stop();
        // Counts are compared instead of checking for zero because the running activity still
        // holds its own connections.
        assertEquals(bound, shadowOf(device.app).getBoundServiceConnections().size());
    }

    /** An ERROR broadcast from the player shows its message in the track title. */
    @Test
    public void playerErrorShowsInTrackTitle() {
        start();
        tap(0);
        // The action and extra are spelled out as strings, so the test pins their exact names.
        Intent error = new Intent("com.garvevik.racecar.broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.garvevik.racecar.extra.ERROR_MESSAGE", "Bad sound");
        LocalBroadcastManager.getInstance(device.app).sendBroadcast(error);
        device.settle();
        TextView title = (TextView) activity.findViewById(R.id.track_title);
        assertEquals("Bad sound", title.getText().toString());

        // Each sound prepared from here on lasts 500 ms and reports an error 100 ms in, so after
        // end() the service has stopped and the title shows "Unable to play" followed by the
        // track's name.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(500, 0);
            info.scheduleErrorAtOffset(100, 1, 0);
            return info;
        });
        tap(3);
        end();
        assertTrue(service().isStopped());
        assertEquals("Unable to play Tire Screech", title.getText().toString());
    }

    /** Completion rule: ONE_TRACK plays the same track again (Next still moves on), ALL_TRACKS wraps to the first, OFF stops after the last. */
    @Test
    public void trackEndFollowsRepeatMode() {
        start();
        // ONE_TRACK: when row 1 ends it starts again, but Next still moves to row 2.
        menu(R.id.repeat_mode_single);
        tap(1);
        end();
        assertEquals(TITLES[1], playing());
        click(R.id.next);
        assertEquals(TITLES[2], playing());

        // ALL_TRACKS: when the last row, 3, ends, playback wraps to row 0.
        menu(R.id.repeat_mode_all);
        tap(3);
        end();
        assertEquals(TITLES[0], playing());
        assertEquals("1000", marks());

        // OFF: when row 2 ends, row 3 plays; when row 3, the last, ends, playback stops.
        menu(R.id.repeat_mode_off);
        tap(2);
        end();
        assertEquals(TITLES[3], playing());
        end();
        assertTrue(service().isStopped());
    }
}
