/*
 * Robolectric tests for setting a track as ringtone, notification or alarm sound from a row's
 * long-press context menu, through each screen's permission steps to SetRingtoneService. The outer
 * class holds the state and helpers that both subclasses inherit, so each test instance gets its
 * own copy. launch starts the screen with storage mounted and the storage permission granted, then
 * listens for the service's replies. pick chooses a menu entry, answer reads and presses a
 * permission dialog, and assertSet checks the single reply, the default sound setting and the
 * MediaStore row. Screens runs per screen against a local Shoutcast server; Copies runs with no
 * server, so the copy fails.
 */
package com.fennelio.musik1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.ListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import shoutcast.ShoutcastServer;

/**
 * A track set as ringtone, notification or alarm sound from a row's context menu, through each screen's
 * permission steps to SetRingtoneService.
 */
@RunWith(Enclosed.class)
public class RingtoneTest {
    /**
     * A path relative to the working directory; asset tracks are compared byte for byte against
     * files here.
     */
    static final File ASSETS = new File("src/main/assets");

    Device device;
    Activity activity;
    RecyclerView list;
    /**
     * Replies are kept in arrival order; assertSet expects exactly one.
     */
    final List<Intent> replies = new ArrayList<>();

    /** Starts the screen with both grants, storage mounted, and listens for the service's replies. */
    void launch(Class<? extends Activity> screen) {
        device = new Device();
        // Storage is mounted and the permission granted by default; tests that need a refusal undo
        // this afterwards.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = device.launch(screen).get();
        list = activity.findViewById(R.id.recycler);
        // The test waits until at least two rows exist, since the tests pick rows by index.
        device.await(() -> list.getChildCount() > 1);
        // The receiver is registered after launch, so only replies caused by picks are collected.
        device.hear(replies::add, SetRingtoneService.RINGTONE_SET, SetRingtoneService.ERROR);
    }

    /** Long-presses the row and picks the context menu item with this title; false when it is not offered. */
    boolean pick(int row, int title) {
        // The long press opens the context dialog, and entries are matched against the text of the
        // string resource.
        list.getChildAt(row).performLongClick();
        ListAdapter menu = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        for (int i = 0; i < menu.getCount(); i++) {
            if (menu.getItem(i).toString().equals(activity.getString(title))) {
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
                device.settle();
                return true;
            }
        }
        // Returns false with nothing clicked when no entry has that title.
        return false;
    }

    /** Shows the permission dialog's message and presses its button. */
    String answer(int button) {
        // The latest dialog is the permission dialog opened by the preceding pick.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(button).performClick();
        device.settle();
        return message;
    }

    void setCanWrite(boolean allowed) {
        // Sets the WRITE_SETTINGS app-op for this app's uid and package, with MODE_ERRORED
        // standing for a refusal.
        shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The track is the default sound of this type: a copy of source in folder, registered as that kind. */
    void assertSet(int type, String folder, String kind, File source) throws Exception {
        assertEquals(1, replies.size());
        assertEquals(SetRingtoneService.RINGTONE_SET, replies.get(0).getAction());
        // The reply's RINGTONE_URI extra must equal the default URI now stored for this type.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(device.app, type);
        assertEquals(replies.get(0).getStringExtra(SetRingtoneService.RINGTONE_URI), String.valueOf(uri));
        // The row must sit in the folder with a trailing slash, have the kind flag set to 1, and
        // point through DATA to a file with the source's bytes.
        try (Cursor row = device.app.getContentResolver().query(uri, new String[] {
                MediaStore.MediaColumns.RELATIVE_PATH, kind, MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(folder + "/", row.getString(0));
            assertEquals(1, row.getInt(1));
            assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(new File(row.getString(2)).toPath()));
        }
    }

    /** The jobs on each screen. */
    @RunWith(ParameterizedRobolectricTestRunner.class)
    public static class Screens extends RingtoneTest {
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        public static List<Object[]> screens() {
            // Each row gives the screen, the asset behind row 0, the row of its file track, and
            // that track's source. For Audio280491 it is row 0 from the assets; for the others it
            // is row 2 from the server's files.
            return Arrays.asList(new Object[][] {
                    {Audio280491.class, "morning.mp3", 0, new File(ASSETS, "morning.mp3")},
                    {Audio280952.class, "evening.mp3", 2, new File(Device.SERVER_FILES, "night.mp3")},
                    {Audio281153.class, "noon.mp3", 2, new File(Device.SERVER_FILES, "dusk.mp3")}});
        }

        private final Class<? extends Activity> screen;
        private final File first;
        private final int fileRow;
        private final File file;
        private ShoutcastServer server;

        public Screens(Class<? extends Activity> screen, String asset, int fileRow, File file) {
            this.screen = screen;
            this.first = new File(ASSETS, asset);
            this.fileRow = fileRow;
            this.file = file;
        }

        @Before
        public void setUp() throws Exception {
            // The server on port 8000 serves Device.SERVER_FILES; it starts before launch and
            // stops in tearDown.
            server = new ShoutcastServer(8000, Device.SERVER_FILES);
            server.start();
            launch(screen);
        }

        @After
        public void tearDown() {
            server.stop();
        }

        @Test
        public void writeSettingsAskedThenChoiceGoesOn() throws Exception {
            // With writing settings refused, the pick shows the write-settings dialog. The
            // positive button opens ACTION_MANAGE_WRITE_SETTINGS with request code 50.
            setCanWrite(false);
            assertTrue(pick(0, R.string.audio_context_menu_notification_sound));
            assertEquals(activity.getString(R.string.write_settings_permission_request), answer(AlertDialog.BUTTON_POSITIVE));
            ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
            assertEquals(50, settings.requestCode);

            // Writing is allowed before the result arrives, so RESULT_OK continues the job and
            // sets row 0's asset as notification sound.
            setCanWrite(true);
            shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
            device.settle();
            assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, first);
        }

        @Test
        public void storageAskedThenChoiceGoesOn() throws Exception {
            // Storage is denied and a rationale is due, so the rationale dialog comes first and
            // its positive button requests the permission. Granting it, then delivering the
            // result, finishes setting the alarm sound.
            shadowOf(device.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
            assertTrue(pick(0, R.string.audio_context_menu_alarm_sound));
            assertEquals(activity.getString(R.string.file_save_permission_request), answer(AlertDialog.BUTTON_POSITIVE));
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

            shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
            device.settle();
            assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM, first);
        }

        @Test
        public void setsTrackAsRingtone() throws Exception {
            // The ringtone is taken from the screen's file row, from the assets or the server
            // depending on the screen.
            assertTrue(pick(fileRow, R.string.audio_context_menu_ringtone));
            assertSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE, file);
        }

        @Test
        public void refusesStreamAndRingtoneWithoutPhone() {
            // Row 1 is the live stream; it is refused with a toast naming the notification sound.
            assertTrue(pick(1, R.string.audio_context_menu_notification_sound));
            assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
                    ShadowToast.getTextOfLatestToast());

            // With no phone type, the menu does not offer the ringtone entry.
            shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            assertFalse(pick(0, R.string.audio_context_menu_ringtone));
            // A menu item with id 0 in group 1, handed straight to onContextItemSelected, is still
            // refused with the wifi toast, and no reply is sent.
            RoboMenuItem ringtone = new RoboMenuItem(0);
            ringtone.setGroupId(1);
            activity.onContextItemSelected(ringtone);
            device.settle();
            assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
            assertEquals(0, replies.size());
        }

        @Test
        public void refusalsSetNothing() {
            // Write settings declined, then not granted in the system screen
            setCanWrite(false);
            // Pressing negative starts no settings screen.
            pick(0, R.string.audio_context_menu_alarm_sound);
            answer(AlertDialog.BUTTON_NEGATIVE);
            assertNull(shadowOf(activity).getNextStartedActivityForResult());
            pick(0, R.string.audio_context_menu_alarm_sound);
            answer(AlertDialog.BUTTON_POSITIVE);
            // Returning RESULT_CANCELED from the settings screen sets nothing.
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
            device.settle();

            // Storage asked straight away when no rationale is due, and refused
            setCanWrite(true);
            // No rationale is set, so the storage permission is requested at once, with request
            // code 3, and the denial ends the job.
            shadowOf(device.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            pick(0, R.string.audio_context_menu_alarm_sound);
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertEquals(3, request.requestCode);
            activity.onRequestPermissionsResult(3, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
            device.settle();
            assertEquals(0, replies.size());

            // No external storage
            shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // With storage removed, the pick only toasts, naming the alarm sound.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
            pick(0, R.string.audio_context_menu_alarm_sound);
            assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)),
                    ShadowToast.getTextOfLatestToast());
            assertEquals(0, replies.size());
        }
    }

    /** A copy that fails, from screen Audio280952 with the server down. */
    @RunWith(RobolectricTestRunner.class)
    public static class Copies extends RingtoneTest {
        @Test
        public void failedCopyLeavesNothing() {
            // No server is started here, so copying row 2 from Audio280952 fails. It gives one
            // ERROR reply, no default notification sound and no MediaStore audio rows.
            launch(Audio280952.class);
            assertTrue(pick(2, R.string.audio_context_menu_notification_sound));
            assertEquals(1, replies.size());
            assertEquals(SetRingtoneService.ERROR, replies.get(0).getAction());
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(device.app, RingtoneManager.TYPE_NOTIFICATION));
            try (Cursor rows = device.app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
                assertEquals(0, rows.getCount());
            }
        }
    }
}
