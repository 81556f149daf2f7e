/*
 * Base for these tests. start prepares the device, then creates and resumes AppActivity from the
 * package's launch intent, keeping the controller for the tests and for destroyActivity. Effects
 * are read back from Robolectric's ShadowLog, joined per tag by log, with lua reading the bridge's
 * tag.
 */
package org.cocos2dx.lua;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts AppActivity as the launcher does, after the host's part: Play services installed and a
 * Google account on the device, when asked.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected final Application app = RuntimeEnvironment.getApplication();
	protected ActivityController<AppActivity> controller;

	protected AppActivity start(boolean playServices, String googleAccount) {
		if (playServices) {
			PackageInfo info = new PackageInfo();
			// An installed package with this name is what counts as Play services being present;
			// start(false, ...) leaves it out.
			info.packageName = "com.google.android.gms";
			shadowOf(app.getPackageManager()).installPackage(info);
		}
		if (googleAccount != null) {
			shadowOf(AccountManager.get(app)).addAccount(new Account(googleAccount, "com.google"));
		}
		// setup runs create, start, postCreate, resume and visible, so the activity is resumed on
		// return; idle then runs work posted to the main looper during startup.
		controller = Robolectric.buildActivity(AppActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		idle();
		return controller.get();
	}

	@After
	public void destroyActivity() {
		// Skips an activity that a test already destroyed itself.
		if (controller != null && !controller.get().isDestroyed()) {
			controller.destroy();
		}
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The log lines of the tag, one per line. */
	protected static String log(String tag) {
		StringBuilder lines = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			lines.append(item.msg).append('\n');
		}
		return lines.toString();
	}

	/** What reached Lua through the bridge. */
	protected static String lua() {
		return log("Cocos2dxLuaJavaBridge");
	}
}
