/*
 * Drives the context-menu actions that make the bundled track the ringtone, notification or alarm
 * sound, under Robolectric with external storage mounted before each launch. Each action is picked
 * through TrackInfoTest.select. The result is then read back from RingtoneManager and MediaStore
 * to check the name, folder and content. One test walks the dialogs for the write-settings and
 * storage permissions. Another covers the toasts for a live stream, a device without a phone and
 * removed storage.
 */
package com.bramedex.lampong;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.media.RingtoneManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
	private Audio262148 activity;

	@Before
	public void launch() {
		// Storage must read as mounted before launch. The removed-storage case changes this later,
		// inside its own test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		activity = AppHost.launch().get();
	}

	/**
	 * Sets the WRITE_SETTINGS app-op for this app's uid and package. The tests use it to deny,
	 * then allow, changes to system settings.
	 */
	private void writeSettings(int mode) {
		shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
			Process.myUid(), activity.getPackageName(), mode);
	}

	private void grant() {
		shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
	}

	/**
	 * Presses a button on the newest alert dialog, then calls AppHost.settle before any check
	 * runs.
	 */
	private static void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		AppHost.settle();
	}

	/**
	 * Takes the default sound for one RingtoneManager type. It expects a MediaStore row named
	 * morning_bells.ogg in the given relative folder, and content of at least one byte, so a link
	 * to an empty file fails.
	 */
	private void assertDefault(int type, String directory) throws Exception {
		Uri uri = getActualDefaultRingtoneUri(activity, type);
		try (Cursor row = activity.getContentResolver().query(uri, null, null, null)) {
			assertTrue(row.moveToFirst());
			assertEquals("morning_bells.ogg", row.getString(row.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)));
			assertEquals(directory, row.getString(row.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)));
		}
		try (InputStream copy = activity.getContentResolver().openInputStream(uri)) {
			assertTrue(copy.read() >= 0);
		}
	}

	@Test
	public void eachTypeBecomesTheDefaultSound() throws Exception {
		// The track at position 0 is used for every type. Each menu entry must set the default for
		// its own type and matching folder.
		grant();
		TrackInfoTest.select(activity, 0, R.string.audio_context_menu_ringtone);
		assertDefault(TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES);
		TrackInfoTest.select(activity, 0, R.string.audio_context_menu_notification_sound);
		assertDefault(TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS);
		TrackInfoTest.select(activity, 0, R.string.audio_context_menu_alarm_sound);
		assertDefault(TYPE_ALARM, Environment.DIRECTORY_ALARMS);
	}

	@Test
	public void asksForThePermissionsFirst() throws Exception {
		// Write settings start denied and a storage rationale is due. So the alarm entry is
		// expected to open a dialog whose positive button starts the system screen for write
		// settings.
		writeSettings(AppOpsManager.MODE_ERRORED);
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
		TrackInfoTest.select(activity, 0, R.string.audio_context_menu_alarm_sound);
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS",
			shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
		// Settings are allowed before the screen's result is delivered. The negative button of the
		// dialog that follows must end the attempt with no permission request.
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(shadowOf(activity).peekNextStartedActivity(), 0, null);
		click(AlertDialog.BUTTON_NEGATIVE);
		assertNull(shadowOf(activity).getLastRequestedPermission());
		// Trying again and accepting requests the storage permission. Robolectric only records the
		// request, so the test grants the permission and passes the result back with the request
		// code the activity used.
		TrackInfoTest.select(activity, 0, R.string.audio_context_menu_alarm_sound);
		click(AlertDialog.BUTTON_POSITIVE);
		int code = shadowOf(activity).getLastRequestedPermission().requestCode;
		grant();
		activity.onRequestPermissionsResult(code, new String[] {WRITE_EXTERNAL_STORAGE},
			new int[] {PackageManager.PERMISSION_GRANTED});
		AppHost.settle();
		assertDefault(TYPE_ALARM, Environment.DIRECTORY_ALARMS);
	}

	@Test
	public void refusesLiveStreamsPhonelessRingtonesAndMissingStorage() {
		grant();
		// Appends a LIVE item at position 3, the position the next select uses. Choosing it as the
		// alarm must show the live-stream toast naming the alarm sound.
		TrackInfoTest.items(activity).add(new AudioItem("http://127.0.0.1:1/", "Radio", "", AudioItem.Source.LIVE));
		TrackInfoTest.select(activity, 3, R.string.audio_context_menu_alarm_sound);
		assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
			ShadowToast.getTextOfLatestToast());
		// The menu is built by hand so the phone type can be set to none after the menu exists and
		// before the entry runs. Item 1 is expected to give the ringtone-on-Wi-Fi toast.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		activity.onCreateItemContextMenu(menu, 0);
		shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		activity.onContextItemSelected(menu.getItem(1));
		assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
		// With storage removed, the no-storage toast must name the notification sound type.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		TrackInfoTest.select(activity, 0, R.string.audio_context_menu_notification_sound);
		assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
			activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
	}
}
