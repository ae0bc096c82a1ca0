/*
 * Checks that choosing a row's context-menu item sets the bundled track as the ringtone,
 * notification or alarm sound, or refuses and leaves the sound alone. Each test picks an item on
 * the screen and calls Host.settle before it asserts. It then checks three things: the latest
 * toast, the default sound URI RingtoneManager reports, and the local broadcasts a receiver
 * collects into heard. The happy path also reads the stored file and its MediaStore row. The
 * refusal paths change one precondition at a time, such as storage state, phone type or
 * permission, and expect no broadcast at all.
 */
package com.mivorio.dev872461.app997192;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Setting a track as ringtone (group 1), notification (2) or alarm sound (3) from a row's context menu. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the broadcast actions and the message extra; it ends in a dot, so the
     * actions read as SERVICE + "RINGTONE_SET" and SERVICE + "ERROR".
     */
    private static final String SERVICE = "com.mivorio.dev872461.app997192.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();
    private ActivityController<Audio554185> controller;

    @Before
    public void open() {
        // Storage starts mounted and writable so the default path succeeds; individual tests undo
        // one of these to reach a refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        controller = Host.open();
        // Only the success and error actions are registered, so any other broadcast never reaches
        // heard.
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records each broadcast as its action without the prefix plus its message, e.g.
                // "ERROR Unable to set…"; a broadcast with no message extra concatenates as
                // "RINGTONE_SET null".
                heard.add(intent.getAction().substring(SERVICE.length()) + " " + intent.getStringExtra(SERVICE + "MESSAGE"));
            }
        }, filter);
    }

    @After
    public void close() {
        Host.reset();
    }

    /** The app's tracks: 0 the bundled "Silence", 1 the remote "Sample", 2 the stream "Live radio". */
    private void choose(int group, int track) {
        // The menu item id is the row index and the group id picks the sound kind, so choose(3, 0)
        // asks for the bundled track as the alarm sound.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        controller.get().onContextItemSelected(item);
        Host.settle();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads one byte at a time until read returns -1; this is adequate for the small test
        // assets.
        for (int b; (b = in.read()) != -1; ) {
            out.write(b);
        }
        return out.toByteArray();
    }

    @Test
    public void setsEachSoundFromABundledTrack() throws Exception {
        byte[] audio = readAll(app.getAssets().open("silence.wav"));
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] kinds = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        String[] toasts = {"The ringtone is set.", "The notification sound is set.", "The alarm sound is set."};
        // The three arrays above are parallel and indexed by group - 1, so group 2 checks
        // TYPE_NOTIFICATION, the notifications folder, IS_NOTIFICATION and the notification toast.
        for (int group = 1; group <= 3; group++) {
            choose(group, 0);
            assertEquals(toasts[group - 1], ShadowToast.getTextOfLatestToast());
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[group - 1]);
            // The stored sound must be byte-for-byte the bundled asset, not a re-encoded or
            // truncated copy.
            try (InputStream in = app.getContentResolver().openInputStream(sound)) {
                assertArrayEquals(audio, readAll(in));
            }
            try (Cursor row = app.getContentResolver().query(sound, new String[]{MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DISPLAY_NAME, kinds[group - 1]}, null, null, null)) {
                assertTrue(row.moveToFirst());
                // Only a prefix is checked, so the service may add a subfolder under the standard
                // directory.
                assertTrue(row.getString(0).startsWith(folders[group - 1]));
                assertEquals("silence.wav", row.getString(1));
                assertEquals(1, row.getInt(2));
            }
        }
        // Three successes give three broadcasts with no message extra, one per group.
        assertEquals("[RINGTONE_SET null, RINGTONE_SET null, RINGTONE_SET null]", heard.toString());
    }

    @Test
    public void refusesWhatTheScreenCannotSet() {
        // Row 2 is the live stream, which is refused before any storage or phone check.
        choose(2, 2);
        assertEquals("A live stream can't be set as the notification sound.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed, even the bundled track is refused for the alarm.
        choose(3, 0);
        assertEquals("The alarm sound can't be set without external storage.", ShadowToast.getTextOfLatestToast());
        // Storage is restored first, so the next refusal can only come from the missing phone.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        choose(1, 0);
        assertEquals("This device can't use a ringtone: it has no phone.", ShadowToast.getTextOfLatestToast());
        // None of the three refusals sends a broadcast; they only show a toast.
        assertEquals("[]", heard.toString());
    }

    @Test
    public void deniedStoragePermissionLeavesTheSoundUnchanged() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(2, 0);
        // The denied permission makes the screen ask for it with request code 2 instead of setting
        // the sound.
        assertEquals(2, shadowOf(controller.get()).getLastRequestedPermission().requestCode);
        // Android answers the screen's permission request: denied.
        controller.get().onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        Host.settle();
        // After the denial, the notification default is still unset and nothing was broadcast.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals("[]", heard.toString());
    }

    @Test
    public void trackWhoseFileCannotBeReadSendsError() {
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
        ((PlaylistAdapter) list.getAdapter()).getItem(0).uri = "missing.wav";
        choose(3, 0);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        // The failure arrives as a single ERROR broadcast whose message is also the text of the
        // toast.
        assertEquals("[ERROR Unable to set the sound from this track.]", heard.toString());
        assertEquals("Unable to set the sound from this track.", ShadowToast.getTextOfLatestToast());
    }
}
