/*
 * Runs on each of the four screens and sets tracks as ringtone, notification sound and alarm sound
 * through the long-press menu. It covers the path through the system's write-settings screen and
 * the toast of each refusal. The write-settings app op and the storage permission are set through
 * shadows before each pick. Every pick runs the host, so the service that copies the track has
 * finished by the next assertion. The first test ends by reading each default sound back through
 * the content resolver and comparing its bytes with the asset file.
 */
package com.miritix.rosemuhando;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collection;

/**
 * Setting a track as ringtone, notification sound or alarm sound from each screen.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SoundTest {
    private final String screenName;
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceHost host;
    private Activity screen;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // One run per screen name, so each test here runs four times.
        return Screens.names();
    }

    public SoundTest(String screenName) {
        this.screenName = screenName;
    }

    @Before
    public void setUp() throws Exception {
        // Storage is mounted before the screen opens. eachRefusalShowsItsToast later unmounts and
        // remounts it itself.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new ServiceHost();
        screen = Screens.open(host, screenName);
    }

    private int row(AudioItem.SourceType type) {
        return Screens.row(screen, type);
    }

    private void pick(int row, String title) {
        Screens.pick(host, screen, row, title);
    }

    private void setWriteSettings(boolean allowed) {
        // Sets the write-settings app op for this app's uid: MODE_ALLOWED grants it and
        // MODE_ERRORED refuses it.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                app.getApplicationInfo().uid, app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void anAssetIsSetAsEachOfTheThreeSounds() throws Exception {
        int asset = row(AudioItem.SourceType.ASSET);
        // With the op refused, setting the ringtone first asks for confirmation and then sends the
        // user to the system's write-settings screen instead of setting the sound.
        setWriteSettings(false);
        pick(asset, "Set as ringtone");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        setWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The op and the storage permission are granted before the result is delivered, so the
        // screen can finish the ringtone it held back when the settings result comes in. The next
        // run carries that out.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        host.run();
        pick(asset, "Set as notification sound");
        pick(asset, "Set as alarm sound");

        // The asset is read relative to the working directory, so the test expects to run from the
        // module root.
        byte[] tone = Files.readAllBytes(new File("src/main/assets/tone.wav").toPath());
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
            // Each of the three defaults must now point at content with the same bytes as the
            // asset. The failure message names the type and URI that differed.
            try (InputStream in = app.getContentResolver().openInputStream(uri)) {
                assertArrayEquals(type + " " + uri, tone, readAll(in));
            }
        }
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads 4096-byte chunks until read returns -1. A chunk n may be shorter than the buffer,
        // so only n bytes are written each time.
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    @Test
    public void eachRefusalShowsItsToast() {
        setWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Both grants are already in place, so this toast can only come from the track being a
        // live stream.
        pick(row(AudioItem.SourceType.LIVE), "Set as alarm sound");
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());

        // With storage removed, the notification sound is refused with its own toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        pick(row(AudioItem.SourceType.ASSET), "Set as notification sound");
        assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // The system answers a storage request after the phone service went away.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pick(row(AudioItem.SourceType.ASSET), "Set as ringtone");
        int request = shadowOf(screen).getLastRequestedPermission().requestCode;
        // 1 is the request code the screen used for this storage request. The test passes it back
        // so the answer matches the pending track.
        assertEquals(1, request);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // 0 is PERMISSION_GRANTED. The answer arrives after the phone type was set to none, so the
        // grant is followed by the no-phone-service toast rather than by a set.
        screen.onRequestPermissionsResult(request, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        assertEquals("This device has no phone service for a ringtone", ShadowToast.getTextOfLatestToast());

        // An answer with no request pending has no track to set.
        screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
        // pick already drained its started services, and neither direct answer is followed by a
        // run. A null here therefore shows that those two answers started no service.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
