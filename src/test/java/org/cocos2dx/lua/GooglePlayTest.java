/*
 * Checks Google sign-in through pluginGooglPlay's static calls, with the signed-in player read
 * from the Lua bridge log as the PERSON JSON. Tests vary the device through start. With an
 * account, sign-in connects and logs in; without one, an account chooser is started; without Play
 * services, an error dialog is expected. Callback ids passed from Lua are expected to be called
 * once and then released.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;

import org.cocos2dx.plugin.pluginGooglPlay;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class GooglePlayTest extends AppTestBase {

	/**
	 * The account name is expected as both displayName and id, with the other fields as the text
	 * null.
	 */
	private static final String PERSON = "{\"displayName\":\"player@example.com\",\"id\":\"player@example.com\","
			+ "\"profileURL\":\"null\",\"photoUrl\":\"null\",\"email\":\"null\"}";

	@Test
	public void signInSendsThePersonToLua() {
		start(true, "player@example.com");
		pluginGooglPlay.signIn();
		idle();
		assertTrue(lua().contains("call M_HandleLogin " + PERSON));
	}

	@Test
	public void signInWithACallbackCallsAndReleasesIt() {
		start(true, "player@example.com");
		pluginGooglPlay.signIn(7);
		idle();
		assertTrue(lua().contains("call 7 " + PERSON + "\nrelease 7\n"));
	}

	@Test
	public void signInWithACallbackBuildsAndConnectsAMissingClient() {
		// Clearing the static client forces signIn(7) to build and connect a new one, here with
		// Play services not installed.
		ReflectionHelpers.setStaticField(pluginGooglPlay.class, "mGoogleApiClient", null);
		start(false, "player@example.com");
		pluginGooglPlay.signIn(7);
		idle();
		assertTrue(lua().contains("call 7 " + PERSON + "\nrelease 7\n"));
	}

	@Test
	public void withoutAnAccountTheChooserIsStartedAndItsResultReconnects() {
		AppActivity activity = start(true, null);
		pluginGooglPlay.signIn();
		idle();
		ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		// The chooser runs under request code 1001, and nothing reaches Lua until an account
		// exists.
		assertEquals(1001, chooser.requestCode);
		assertTrue(lua().isEmpty());

		shadowOf(AccountManager.get(app)).addAccount(new Account("player@example.com", "com.google"));
		// After an account is added, a RESULT_OK answer to the chooser must reconnect and log in.
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
		idle();
		assertTrue(lua().contains("call M_HandleLogin " + PERSON));
	}

	@Test
	public void withoutPlayServicesTheErrorDialogShows() {
		start(false, null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("SERVICE_MISSING", shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void signOutDisconnectsAndConnectLogsInAgain() {
		AppActivity activity = start(true, "player@example.com");
		pluginGooglPlay.signIn();
		idle();
		pluginGooglPlay.signOut();
		// After signOut, a RESULT_OK result under code 9001 is expected to report a login error to
		// Lua.
		activity.onActivityResult(9001, Activity.RESULT_OK, null);
		idle();
		assertTrue(lua().contains("call M_HandleLoginError {\"LoginType\":\"GooglePlay\",\"msg\":\"error\"}"));

		pluginGooglPlay.connect();
		idle();
		// connect logs in again, giving two login calls in all; disconnect then leads to a second
		// login error.
		assertEquals(2, lua().split("call M_HandleLogin ").length - 1);
		pluginGooglPlay.disconnect();
		activity.onActivityResult(9001, Activity.RESULT_OK, null);
		idle();
		assertEquals(2, lua().split("call M_HandleLoginError ").length - 1);
	}

	@Test
	public void silentSignInAndPackageNameCallBackIntoLua() {
		start(true, null);
		pluginGooglPlay.silentSignIn(5);
		pluginGooglPlay.getPacageNameLua(9);
		// silentSignIn answers its callback with an empty string, and both callbacks are called
		// and released synchronously, with no idle in between.
		assertEquals("call 5 \nrelease 5\ncall 9 org.cocos2dx.lua\nrelease 9\n", lua());
	}
}
