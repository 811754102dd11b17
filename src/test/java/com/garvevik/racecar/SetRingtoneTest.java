/*
 * Tests that choosing an entry in the first row's long-press menu sets that sound as a system
 * sound through SetRingtoneService. Before each test the activity starts with storage mounted and
 * write permission granted, and a local receiver records the actions of the service's RINGTONE_SET
 * and ERROR broadcasts. The first row fills a ContextMenuBuilder, and items are then found by
 * their titles. A successful set is judged by four things: the resolver's single insert, the bytes
 * written to the stream registered for SOUND, the default notification URI and exactly one
 * RINGTONE_SET broadcast. The refusal paths check toasts, the permission request and that nothing
 * was started, set or broadcast.
 */
package com.garvevik.racecar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** A long-pressed sound becomes the ringtone, notification sound or alarm sound. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    /**
     * The expected URI of the copied sound: copyTarget sends writes to it, and the final check
     * expects it as the default notification sound.
     */
    private static final Uri SOUND = Uri.parse("content://media/external/audio/media/1");
    private final Device device = new Device();
    /**
     * Broadcast actions in arrival order; the success check wants exactly one RINGTONE_SET, the
     * refusal test wants none.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private Audio93781 activity;

    @Before
    public void start() {
        // Mounted storage and granted write permission are the starting state; refusalsSetNothing
        // changes each of them in turn to reach its refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(Audio93781.class).setup().get();
        device.settle();
        // CATEGORY_DEFAULT is added because IntentFilter.match fails for an intent carrying a
        // category the filter lacks.
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(device.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    /** The long-press menu of the first row, as its context menu listener fills it. */
    private ContextMenuBuilder longPressFirst() {
        // The recycler's first child holds the row views, so child 0 of it is the row for the
        // first sound.
        ViewGroup rows = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // createContextMenu makes the row's registered listener fill the menu, as a long press
        // would.
        rows.getChildAt(0).createContextMenu(menu);
        return menu;
    }

    /**
     * Compares each item's title with the string resource; gives null when no item matches, which
     * the tests use to check that an entry is absent.
     */
    private MenuItem item(ContextMenuBuilder menu, int titleId) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().equals(activity.getString(titleId))) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Chooses notification sound in the first row's menu. */
    private void chooseNotificationSound() {
        // Builds a fresh menu on each call, so it reflects the current phone type, then hands the
        // notification item to the activity as the user's choice.
        activity.onContextItemSelected(item(longPressFirst(), R.string.audio_context_menu_notification_sound));
    }

    private void phoneType(int type) {
        // The phone type decides whether Ringtone is offered: PHONE_TYPE_NONE hides it and GSM
        // shows it, as the first test checks.
        shadowOf((TelephonyManager) device.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(type);
    }

    private void settingsWritable(boolean writable) {
        // Grants or refuses WRITE_SETTINGS through app-ops for this uid and package; the assertion
        // makes sure Settings.System.canWrite sees the new mode before a test relies on it.
        shadowOf((AppOpsManager) device.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), device.app.getPackageName(),
                writable ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        assertEquals(writable, Settings.System.canWrite(activity));
    }

    private Uri notificationSound() {
        // Reads the default notification sound from system settings; null means nothing was set,
        // which the tests check after a refusal or while waiting on the settings screen.
        return RingtoneManager.getActualDefaultRingtoneUri(device.app, RingtoneManager.TYPE_NOTIFICATION);
    }

    /** Checks that the first sound was copied to Notifications and made the notification sound. */
    private void assertNotificationSoundSet(ByteArrayOutputStream copy) throws Exception {
        ShadowContentResolver resolver = shadowOf(device.app.getContentResolver());
        // Exactly one insert is expected, so a second copy would show up as an extra statement.
        List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
        assertEquals(1, inserts.size());
        ContentValues values = inserts.get(0).getContentValues();
        // engine_start.wav is the first row's asset; it must be filed under Notifications as a
        // notification sound and not as a ringtone.
        assertEquals("engine_start.wav", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals(Environment.DIRECTORY_NOTIFICATIONS, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertFalse(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        // The copy must match the asset byte for byte.
        try (InputStream in = device.app.getAssets().open("Audio93781/engine_start.wav")) {
            assertArrayEquals(in.readAllBytes(), copy.toByteArray());
        }
        assertEquals(SOUND, notificationSound());
        // List.of compares order and count, so any ERROR or repeated broadcast fails the check.
        assertEquals(List.of(SetRingtoneService.BROADCAST_RINGTONE_SET), broadcasts);
    }

    /** Where the copy of the sound goes: MediaStore's first row. */
    private ByteArrayOutputStream copyTarget() {
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // The service's writes to SOUND land in this buffer, which assertNotificationSoundSet
        // compares with the asset.
        shadowOf(device.app.getContentResolver()).registerOutputStream(SOUND, copy);
        return copy;
    }

    /** The menu offers ringtone only with telephony; notification sound with all allowed is set. */
    @Test
    public void longPressSetsNotificationSound() throws Exception {
        // Without telephony the menu header still names the sound and Alarm is offered, but
        // Ringtone is not.
        phoneType(TelephonyManager.PHONE_TYPE_NONE);
        ContextMenuBuilder menu = longPressFirst();
        assertEquals("Engine Start", menu.getHeaderTitle().toString());
        assertNull(item(menu, R.string.audio_context_menu_ringtone));
        assertNotNull(item(menu, R.string.audio_context_menu_alarm_sound));
        // After switching to GSM, a newly built menu includes Ringtone, so the entries are decided
        // on each long press.
        phoneType(TelephonyManager.PHONE_TYPE_GSM);
        assertNotNull(item(longPressFirst(), R.string.audio_context_menu_ringtone));

        // With write-settings allowed, the choice goes straight to the copy; copyTarget must be
        // registered before the choice so the write lands in the buffer.
        settingsWritable(true);
        ByteArrayOutputStream copy = copyTarget();
        chooseNotificationSound();
        // Settling comes before the checks because the LocalBroadcastManager used here delivers
        // broadcasts on a later turn of the main looper.
        device.settle();
        assertNotificationSoundSet(copy);
    }

    /** Settings not writable: confirm dialog, settings screen, and on return the sound is set. */
    @Test
    public void writeSettingsScreenComesFirst() throws Exception {
        // While settings are not writable, choosing the item shows a confirmation dialog instead
        // of setting the sound.
        settingsWritable(false);
        chooseNotificationSound();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The positive button starts the write-settings screen for this package for a result.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        device.settle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(Uri.parse("package:com.garvevik.racecar"), settings.intent.getData());
        device.settle();
        // Nothing is set while the user is still on the settings screen.
        assertNull(notificationSound());

        // Granting the permission and then replaying the started request's code through
        // onActivityResult, as if the user allowed it and came back, makes the activity complete
        // the set it put off.
        settingsWritable(true);
        ByteArrayOutputStream copy = copyTarget();
        activity.onActivityResult(settings.requestCode, Activity.RESULT_OK, null);
        device.settle();
        assertNotificationSoundSet(copy);
    }

    /** Refusals: live stream and missing storage give their toasts; denied storage sets nothing. */
    @Test
    public void refusalsSetNothing() {
        // Settings are writable, so each refusal below comes from the track type, the storage
        // state or the storage permission.
        settingsWritable(true);
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        AudioItem first = ((TrackListAdapter) recycler.getAdapter()).getItem(0);
        // Changes the adapter's item in place so the next choice sees a live stream; the type is
        // set back to ASSET afterwards so the later steps reach their own refusals.
        first.trackType = AudioItem.TrackType.LIVE_STREAM;
        chooseNotificationSound();
        // Each toast names the kind of sound being set, here the notification_sound string.
        String type = activity.getString(R.string.notification_sound);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, type), ShadowToast.getTextOfLatestToast());
        first.trackType = AudioItem.TrackType.ASSET;

        // Unmounted storage is refused with its own toast; mounting it again lets the permission
        // step below be reached.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        chooseNotificationSound();
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, type),
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // With storage permission denied, the choice asks for WRITE_EXTERNAL_STORAGE, and the test
        // then answers the request with DENIED.
        shadowOf(device.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        chooseNotificationSound();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});

        // No service start was queued, and after settling there is still no sound and no
        // broadcast.
        assertNull(shadowOf(device.app).peekNextStartedService());
        device.settle();
        assertNull(notificationSound());
        assertTrue(broadcasts.isEmpty());
    }
}
