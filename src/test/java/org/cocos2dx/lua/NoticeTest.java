/*
 * Checks local notices scheduled by pluginYlPush. Each push with a future tip_time sets an alarm
 * and caches the notice JSON in the yl_notification_cash preferences, under yl_notice_ plus id and
 * tag. Tests read Robolectric's alarm, notification and activity manager shadows and fire alarms
 * themselves. They also set the process importance and running tasks, which decide how a fired
 * notice is handled.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.cocos2dx.plugin.pluginYlPush;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class NoticeTest extends AppTestBase {

	/**
	 * Seconds since the epoch, the unit of tip_time.
	 */
	private final long now = System.currentTimeMillis() / 1000;

	private static String notice(int id, int tag, long tipTime) {
		// The cache key is expected as yl_notice_ plus id and tag, e.g. id 2 and tag 11 give
		// yl_notice_2_11.
		return "{\"id\":" + id + ",\"tag\":" + tag + ",\"type\":\"other\",\"tip_time\":" + tipTime + ",\"tips\":\"tip " + id + "\"}";
	}

	private AlarmManager alarmManager() {
		return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	}

	private List<ScheduledAlarm> alarms() {
		return shadowOf(alarmManager()).getScheduledAlarms();
	}

	/** The host's part: the first alarm goes off. */
	private void fireFirstAlarm() {
		shadowOf(alarmManager()).fireAlarm(alarms().get(0));
		idle();
	}

	private Set<String> cached() {
		return app.getSharedPreferences("yl_notification_cash", Context.MODE_PRIVATE).getAll().keySet();
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** The host's part: whether the app's process is in the foreground. */
	private void appInForeground(boolean foreground) {
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
		process.processName = app.getPackageName();
		process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
				: ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
	}

	@Test
	public void pushSchedulesAndCachesFutureNotices() {
		start(true, null);
		pluginYlPush.pushNotice(notice(2, 11, now + 100));
		pluginYlPush.pushNotice(notice(3, 12, now + 200));
		// A past tip_time, and a notice with no id, must be neither scheduled nor cached.
		pluginYlPush.pushNotice(notice(4, 13, now - 100));
		pluginYlPush.pushNotice("{\"tag\":14,\"tip_time\":" + (now + 100) + "}");

		assertEquals(2, alarms().size());
		// Alarms are expected at tip_time in milliseconds, e.g. now+100 seconds becomes
		// (now+100)*1000.
		assertEquals((now + 100) * 1000, alarms().get(0).triggerAtTime);
		assertEquals((now + 200) * 1000, alarms().get(1).triggerAtTime);
		assertEquals(Set.of("yl_notice_2_11", "yl_notice_3_12"), cached());
	}

	@Test
	public void cancelByIdAndTagByIdOrAll() {
		AppActivity activity = start(true, null);
		pluginYlPush.pushNotice(notice(2, 11, now + 100));
		pluginYlPush.pushNotice(notice(3, 12, now + 100));
		pluginYlPush.pushNotice(notice(3, 13, now + 100));

		// Id with tag cancels that one notice; id alone cancels every tag under it, here 12 and
		// 13; mode 1 clears everything, whatever the id.
		pluginYlPush.cancelNotice("{\"id\":2,\"tag\":11}");
		assertEquals(2, alarms().size());
		assertEquals(Set.of("yl_notice_3_12", "yl_notice_3_13"), cached());
		pluginYlPush.cancelNotice("{\"id\":3}");
		assertEquals(0, alarms().size());

		pluginYlPush.pushNotice(notice(2, 11, now + 100));
		pluginYlPush.cancelNotice("{\"id\":0,\"mode\":1}");
		assertEquals(0, alarms().size());
		assertTrue(cached().isEmpty());

		pluginYlPush.pushNotice(notice(2, 11, now + 100));
		// Constructing the plugin again is expected to cancel pending alarms.
		new pluginYlPush(activity, null);
		assertEquals(0, alarms().size());
	}

	@Test
	public void aNoticeFiredInTheBackgroundIsShownAndItsTapStartsTheApp() throws Exception {
		start(true, null);
		pluginYlPush.pushNotice(notice(2, 11, now + 100));
		appInForeground(false);
		// In the background a fired notice becomes a notification titled Game, with the tip text
		// and the app's icon drawable, and its cache entry is removed.
		fireFirstAlarm();

		Notification shown = notifications().get(0);
		assertEquals("Game", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("tip 2", shown.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(app.getResources().getIdentifier("icon", "drawable", app.getPackageName()),
				shown.getSmallIcon().getResId());
		assertTrue(cached().isEmpty());

		// Clears activities started earlier, so the next started activity is the one the tap
		// opens.
		shadowOf(app).clearNextStartedActivities();
		shown.contentIntent.send();
		idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(AppActivity.class.getName(), started.getComponent().getClassName());
		// With no task showing AppActivity, the tap must start it with NEW_TASK and
		// RESET_TASK_IF_NEEDED; once a task has it on top, with NEW_TASK only.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED, started.getFlags());

		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, AppActivity.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		shown.contentIntent.send();
		idle();
		started = shadowOf(app).getNextStartedActivity();
		assertEquals(AppActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
	}

	@Test
	public void aNoticeFiredInTheForegroundIsDropped() {
		start(true, null);
		pluginYlPush.pushNotice(notice(2, 11, now + 100));
		appInForeground(true);
		fireFirstAlarm();

		// In the foreground the alarm shows nothing but still drops the cache entry.
		assertTrue(notifications().isEmpty());
		assertTrue(cached().isEmpty());
	}

	@Test
	public void cachedNoticesAreScheduledAgainAfterARestart() {
		start(true, null);
		pluginYlPush.pushNotice(notice(2, 11, now + 100));
		pluginYlPush.pushNotice(notice(3, 12, now + 200));
		// An expired notice is written straight into the cache, and all alarms are cancelled, so
		// only the cache remains, as after a reboot.
		app.getSharedPreferences("yl_notification_cash", Context.MODE_PRIVATE).edit()
				.putString("yl_notice_4_13", notice(4, 13, now - 100)).commit();
		for (ScheduledAlarm alarm : new ArrayList<ScheduledAlarm>(alarms())) {
			alarmManager().cancel(alarm.operation);
		}

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		// BOOT_COMPLETED must reschedule the two future cached notices and skip the expired one.
		assertEquals(2, alarms().size());
		assertEquals((now + 100) * 1000, alarms().get(0).triggerAtTime);
		assertEquals((now + 200) * 1000, alarms().get(1).triggerAtTime);
	}
}
