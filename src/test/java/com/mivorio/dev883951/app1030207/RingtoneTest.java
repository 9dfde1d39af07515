/*
 * Drives Audio609836's row context menus and its options menu under Robolectric and checks what
 * setting a ringtone, notification or alarm sound, and sharing, leave behind. setUp starts
 * StandInHost and opens the screen, and it registers a local receiver that stores the suffix of
 * each RINGTONE_SET or ERROR broadcast in outcomes. A menu choice only starts SetRingtoneService;
 * ServiceRunner.runStartedServices then runs it on the test's thread, so the tests check
 * MediaStore, the default sounds and outcomes after that call. tearDown destroys the services
 * ServiceRunner built and stops StandInHost.
 */
package com.mivorio.dev883951.app1030207;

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
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.StandInHost;

/**
 * Ringtone, notification and alarm sound (SetRingtoneService) and sharing, from Audio609836's
 * menus. Its rows: 0 and 1 assets, 2 a remote file, 3 the live stream.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * The prefix shared by the service's broadcast actions; the receiver strips it, so outcomes
     * hold just RINGTONE_SET or ERROR.
     */
    private static final String SERVICE = "com.mivorio.dev883951.app1030207.SetRingtoneService.";
    /**
     * Filled in arrival order and compared as a whole list, so an extra or missing broadcast fails
     * the test.
     */
    private final List<String> outcomes = new ArrayList<>();
    private Application app;
    private Activity screen;

    @Before
    public void setUp() {
        StandInHost.start();
        app = RuntimeEnvironment.getApplication();
        // Every test starts with storage mounted; the refusal test unmounts it to reach the
        // screen's no-storage toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // setup runs create, start and resume, so the list rows exist before choose looks them up.
        screen = Robolectric.buildActivity(Audio609836.class).setup().get();
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        // An intent matches only if the filter lists every category the intent carries, so this
        // also covers broadcasts sent with the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager's sendBroadcast delivers through the main looper, which
        // ServiceRunner idles after each delivery, so outcomes are filled by the time
        // runStartedServices returns.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                outcomes.add(intent.getAction().substring(SERVICE.length()));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Destroys the services built for this test, so the next test's application starts with
        // none.
        ServiceRunner.reset();
        StandInHost.stop();
    }

    private void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    /** Settings.System.canWrite answers from the WRITE_SETTINGS app op (allowed unless set). */
    private void allowWriteSettings(boolean allowed) {
        // The mode is keyed by this process's uid and the app's package.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Long-presses the row and picks the entry; false when its context menu has no such entry. */
    private boolean choose(int row, int label) {
        // Rows are found by child index, so a row number only works while that row is laid out as
        // a child of the list.
        ViewGroup list = screen.findViewById(R.id.recycler);
        assertTrue(list.getChildAt(row).performLongClick());
        // A long press shows the context menu as a dialog, which is then the latest dialog.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Entries are matched by their label text, and the first match is clicked.
            if (screen.getString(label).equals(items.getItemAtPosition(i).toString())) {
                items.performItemClick(items.getChildAt(i), i, i);
                // Idling runs the menu handler and whatever it posts, such as a service start or a
                // permission prompt.
                shadowOf(Looper.getMainLooper()).idle();
                return true;
            }
        }
        // The unused menu is closed so it does not stay on screen for the next step.
        menu.dismiss();
        return false;
    }

    private static byte[] read(InputStream in) throws Exception {
        // try-with-resources closes the stream even when reading fails.
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    @Test
    public void eachSoundIsCopiedAddedToMediaStoreAndMadeTheDefault() throws Exception {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Each case holds the row, the menu label, the RingtoneManager type, the expected relative
        // folder, the MediaStore flag that must be 1 and the source bytes the copy must equal;
        // rows 0 and 1 read from assets, row 2 from its host file under stubs.dir.
        Object[][] cases = {
                {0, R.string.audio_context_menu_ringtone, RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
                        MediaStore.Audio.Media.IS_RINGTONE, app.getAssets().open("Audio609836/playlist_1/morning-bell.wav")},
                {1, R.string.audio_context_menu_notification_sound, RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                        MediaStore.Audio.Media.IS_NOTIFICATION, app.getAssets().open("Audio609836/playlist_1/quay-wind.wav")},
                {2, R.string.audio_context_menu_alarm_sound, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
                        MediaStore.Audio.Media.IS_ALARM, Files.newInputStream(new File(System.getProperty("stubs.dir"),
                        "host/files/media.harborwave-radio.net/tracks/evening-tide.wav").toPath())}};
        for (Object[] c : cases) {
            assertTrue(choose((Integer) c[0], (Integer) c[1]));
            // Exactly one service start per choice.
            assertEquals(1, ServiceRunner.runStartedServices(screen));

            // the default now names the row the service added to MediaStore (Robolectric's fake one)
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, (Integer) c[2]);
            assertTrue(sound.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
            ContentValues row = new ContentValues();
            try (Cursor cursor = app.getContentResolver().query(sound, null, null, null, null)) {
                assertTrue(cursor.moveToFirst());
                DatabaseUtils.cursorRowToContentValues(cursor, row);
            }
            // The pattern accepts the folder with or without a trailing slash: for the ringtone
            // case, Ringtones or Ringtones/.
            assertTrue(row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH).matches(c[3] + "/?"));
            assertArrayEquals(read((InputStream) c[5]), read(app.getContentResolver().openInputStream(sound)));
            assertEquals("audio/x-wav", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
            // Only the flag for the chosen kind is 1 and the other two read 0, so one copy is
            // never marked for several uses.
            for (String kind : new String[]{MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION,
                    MediaStore.Audio.Media.IS_ALARM}) {
                assertEquals(kind, kind.equals(c[4]) ? "1" : "0", row.getAsString(kind));
            }
        }
        // One success broadcast per case and no ERROR.
        assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), outcomes);
    }

    @Test
    public void aRemoteFileThatCannotBeFetchedEndsInError() throws Exception {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The alarm default before the attempt, to show that the failed copy leaves it as it was.
        Uri before = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        // with no host folders, the stand-in answers 502 (a host that does not answer)
        String stubs = System.getProperty("stubs.dir");
        // stubs.dir is swapped for an empty temporary folder and restored in finally, or cleared
        // when it was unset, so a failure here does not hide the host files from later tests.
        System.setProperty("stubs.dir", Files.createTempDirectory("nohosts").toString());
        try {
            assertTrue(choose(2, R.string.audio_context_menu_alarm_sound));
            ServiceRunner.runStartedServices(screen);
        } finally {
            if (stubs == null) {
                System.clearProperty("stubs.dir");
            } else {
                System.setProperty("stubs.dir", stubs);
            }
        }
        // The fetch failure arrives as a single ERROR broadcast, with no RINGTONE_SET.
        assertEquals(List.of("ERROR"), outcomes);
        assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void withoutPermissionsTheScreenAsksForThemFirst() {
        ShadowActivity shadow = shadowOf(screen);
        // WRITE_SETTINGS is denied first, and canWrite confirms that the shadow now answers false.
        allowWriteSettings(false);
        assertFalse(Settings.System.canWrite(screen));
        assertTrue(choose(0, R.string.audio_context_menu_ringtone));
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first prompt asks for the right to write settings, before storage is asked for.
        assertEquals(screen.getString(R.string.write_settings_permission_request), shadowOf(prompt).getMessage());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The settings screen is started for a result, so the screen continues only when that
        // result comes back.
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        // back from the settings screen with the right to write them: the storage permission next
        allowWriteSettings(true);
        // The right is granted before the result is delivered, so the screen's next check passes
        // and it moves on to the storage permission.
        shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // No service yet: setting the sound waits for the storage grant.
        assertNull(shadowOf(app).getNextStartedService());

        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric does not answer the request by itself, so the grant is delivered by hand
        // with the request's own code.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, ServiceRunner.runStartedServices(screen));
        assertEquals(List.of("RINGTONE_SET"), outcomes);

        // when the system asks for a rationale, the screen shows it before asking
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // Storage is denied again, so the notification choice must ask, and the rationale flag
        // makes the screen explain first.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(choose(1, R.string.audio_context_menu_notification_sound));
        prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.file_save_permission_request), shadowOf(prompt).getMessage());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The request code is the RingtoneManager type being set, so the code carries which sound
        // was chosen.
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, shadow.getLastRequestedPermission().requestCode);
    }

    @Test
    public void liveStreamsPhonelessDevicesAndMissingStorageAreRefused() {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 3 is the live stream, which is refused with a toast.
        assertTrue(choose(3, R.string.audio_context_menu_notification_sound));
        assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());

        // no phone: the menu offers no ringtone, and a ringtone choice is refused
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(choose(0, R.string.audio_context_menu_ringtone));
        // The menu item is built by hand with id 0 in group 1 and passed straight to
        // onContextItemSelected, to reach the refusal that the missing menu entry would hide.
        RoboMenuItem ringtone = new RoboMenuItem(0);
        ringtone.setGroupId(1);
        screen.onContextItemSelected(ringtone);
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        // With storage unmounted, the alarm sound is refused with a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertTrue(choose(0, R.string.audio_context_menu_alarm_sound));
        assertEquals("No external storage: unable to set the alarm sound", ShadowToast.getTextOfLatestToast());
        // None of the three refusals started a service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void sharingFromTheOptionsMenuAndFromARow() {
        // The options menu shares the first track with only its title in the text.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Morning Bell", shared.getStringExtra(Intent.EXTRA_TEXT));

        // Sharing a remote row adds the file's address after the title.
        assertTrue(choose(2, R.string.audio_context_menu_share));
        shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Evening Tide http://media.harborwave-radio.net/tracks/evening-tide.wav",
                shared.getStringExtra(Intent.EXTRA_TEXT));
    }
}
