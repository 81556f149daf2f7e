/*
 * Drives AppActivity through startup, its lifecycle, and activity and permission results under
 * Robolectric, and checks each effect by reading tagged log lines through the base class's log
 * helper. Each test calls start itself, so it picks the device setup (Play services, Google
 * account), and AppTestBase destroys the activity afterwards. The permission tests pass request
 * codes straight to onActivityResult and onRequestPermissionsResult, then read the dialog from
 * ShadowAlertDialog. In that way they pin down which codes open, keep or dismiss a dialog.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;

import org.cocos2dx.plugin.pluginGooglPlay;
import org.cocos2dx.utils.YLPermissionsManager;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class AppActivityTest extends AppTestBase {

	@Test
	public void startCreatesAndInitialisesThePlugins() {
		start(true, null);

		assertTrue(log("AppActivity").contains("check permissions"));
		// Each log line ends in a newline, so the last piece is never empty and split keeps it;
		// pieces minus one counts the phrase, e.g. four "plugin created" lines give five pieces.
		assertEquals(4, log("PluginWrapper").split("plugin created").length - 1);
		assertTrue(log("TalkingDataGA").contains("init appId=YOUR_TALKINGDATA_APP_KEY channelId=GooglePlay platformType=1"));
		assertTrue(log("GooglePlayServicesUtil").contains("Play services check: SUCCESS"));
		assertTrue(log("pluginGooglPlay").contains("create GoogleApiClient"));
		assertTrue(log("GAv4").contains("new tracker UA-00000000-0"));
		assertTrue(log("YLNoticeManager").contains("cancelAllNotice."));
	}

	@Test
	public void lifecycleReachesThePlugins() {
		start(true, "player@example.com");
		// Payment is set up before the lifecycle steps, so destroy has billing state to tear down,
		// which the checks after destroy look at.
		pluginGooglPlay.initGooglePayment();
		idle();

		controller.pause().resume();
		// Pause and then resume must each reach TalkingData, as two consecutive log lines in that
		// order.
		assertTrue(log("TalkingDataGA").contains("onPause AppActivity\nonResume AppActivity"));

		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		// The default of true makes the check fail if no "resolving_error" entry was saved, so it
		// proves the flag is saved and is false.
		assertFalse(state.getBoolean("resolving_error", true));

		// The activity was resumed again above, so it is paused before stop, keeping the order a
		// device would follow.
		controller.pause().stop();
		assertTrue(log("pluginGooglPlay").contains("disconnect google api client"));

		controller.destroy();
		// Destroy is expected to unbind exactly one service connection, and afterwards a purchase
		// must be refused as if payment had never been initialised.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		pluginGooglPlay.launchPurchaseFlow("diamond_100", "100");
		assertTrue(log("pluginGooglPlay").contains("init payment first !"));
	}

	@Test
	public void permissionResultsReachThePermissionsManager() {
		AppActivity activity = start(true, null);
		ShadowActivity shadow = shadowOf(activity);
		YLPermissionsManager permissions = YLPermissionsManager.getInstance();

		// WiFi state starts ungranted, so the result for request code 100002 is expected to open a
		// dialog.
		assertFalse(permissions.checkSelfPermission(Manifest.permission.ACCESS_WIFI_STATE));
		activity.onActivityResult(100002, Activity.RESULT_OK, null);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The positive button must open this package's application details settings, reusing
		// 100002 as the request code.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
		assertEquals("package:" + activity.getPackageName(), settings.intent.getDataString());
		assertEquals(100002, settings.requestCode);

		// Once the permission is granted, the same result code must close the dialog and start no
		// further activity.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE);
		assertTrue(permissions.checkSelfPermission(Manifest.permission.ACCESS_WIFI_STATE));
		activity.onActivityResult(100002, Activity.RESULT_OK, null);
		assertFalse(dialog.isShowing());
		assertNull(shadow.getNextStartedActivityForResult());
	}

	@Test
	public void deniedPermissionDialogsAndIgnoredCodes() {
		AppActivity activity = start(true, null);

		// Codes 99999 and 100003 must be ignored entirely: no dialog appears.
		activity.onActivityResult(99999, Activity.RESULT_OK, null);
		activity.onActivityResult(100003, Activity.RESULT_OK, null);
		assertNull(ShadowAlertDialog.getLatestDialog());

		activity.onActivityResult(100000, Activity.RESULT_OK, null);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Code 100000 shows a dialog whose negative button must dismiss it.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());

		activity.onActivityResult(100000, Activity.RESULT_OK, null);
		dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		String[] phone = {Manifest.permission.READ_PHONE_STATE};
		int[] denied = {PackageManager.PERMISSION_DENIED};
		// A second 100000 dialog stays up on a denial under another code, or while no rationale is
		// due, and closes only once a rationale should be shown for READ_PHONE_STATE.
		activity.onRequestPermissionsResult(99999, phone, denied);
		assertTrue(dialog.isShowing());
		activity.onRequestPermissionsResult(100000, phone, denied);
		assertTrue(dialog.isShowing());
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
		activity.onRequestPermissionsResult(100000, phone, denied);
		assertFalse(dialog.isShowing());
	}
}
