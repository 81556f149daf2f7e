/*
 * Receives the alarm broadcasts that YLNoticeManager schedules, identified by the notice_id and
 * notice_tag extras. If the app is in the foreground the notice is discarded. Otherwise a
 * notification is built whose tap broadcasts to YLNoticeReceiver, and it is posted under the
 * id_tag key and id. Both paths delete the stored record, so resetNotice will not schedule it
 * again.
 */
package org.cocos2dx.notice;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

public class YLNoticeService extends BroadcastReceiver {

	private static final String TAG = YLNoticeService.class.getSimpleName();
	private static YLNoticeManager ylNoticeMgr = YLNoticeManager.getInstance();

	@Override
	public void onReceive(Context context, Intent intent) {

		// Defaults 0 and 1 apply when the extras are missing, matching the defaults read again in
		// getNotification.
		int id = intent.getIntExtra("notice_id", 0);
		int tag = intent.getIntExtra("notice_tag", 1);
		String key = ylNoticeMgr.formatKey(id, tag);
		Log.e(TAG, "onReceive id: " + key);
		// 判断应用程序是否在前台运行，是则丢弃，否则创建通知
		if (ylNoticeMgr.bolAppForeground(context)) {
			ylNoticeMgr.cleanRecord(id, tag);
			// 应用程序在前台的情况，同时把记录去掉
			Log.e(TAG, "throw away: "+key);
		} else {
			NotificationManager ntfMgr = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			Notification ntf = getNotification(context, intent);
			// Posting with the key as tag and the id replaces any notification still shown for
			// that pair; setContext runs before cleanRecord because cleanRecord reads preferences
			// through mContext, which may be unset in a fresh process.
			if (ntf != null) {
				// Set the notification info.
				ntfMgr.notify(key, id, ntf);
				//记录context
				ylNoticeMgr.setContext(context);
				//删除记录
				ylNoticeMgr.cleanRecord(id, tag);
				Log.e(TAG, "notify: "+key);
			}
		}

	}

	@SuppressLint("NewApi")
	private Notification getNotification(Context context, Intent intent) {
		Notification ntf = null;

		Resources r = context.getResources();
		// Resources are looked up by name at runtime; getIdentifier returns 0 when no drawable
		// icon or string app_name exists.
		int nIcon = r.getIdentifier("icon", "drawable", context.getPackageName());
		int nAppName = r.getIdentifier("app_name", "string", context.getPackageName());
		String strContTitle = context.getString(nAppName);
		String strContText = intent.getStringExtra("notice_tip");
		//setup intent
		
		int id = intent.getIntExtra("notice_id", 0);
		int tag = intent.getIntExtra("notice_tag", 1);
		// Same id*100+tag request code as the alarm, e.g. 312; FLAG_CANCEL_CURRENT discards any
		// earlier tap intent with that code so the new one is used.
		int pId = id*100+tag;
		Intent intent4p = new Intent(context, YLNoticeReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, pId, intent4p, PendingIntent.FLAG_CANCEL_CURRENT);
		
		//考虑到APILEVEL
		int apiLv = Build.VERSION.SDK_INT;
		// API 12 to 16 uses Builder.getNotification and above 16 uses build; 11 or lower uses the
		// old constructor, which sets only icon, title, time and defaults, with no text or tap
		// intent.
		if (apiLv > 11 & apiLv <= 16){
				ntf = new Notification.Builder(context)
				.setSmallIcon(nIcon)
				.setContentTitle(strContTitle)
				.setContentText(strContText)
				.setAutoCancel(true)
				.setContentIntent(pendingIntent)
				.setDefaults(Notification.DEFAULT_ALL)
				.getNotification();
		} else if (apiLv > 16){
			if (Build.VERSION.SDK_INT >= 16) {
				ntf = new Notification.Builder(context)
		        .setSmallIcon(nIcon)
		        .setContentTitle(strContTitle)
		        .setContentText(strContText)
		        .setAutoCancel(true)
		        .setContentIntent(pendingIntent)
		        .setDefaults(Notification.DEFAULT_ALL)
		        .build();
		    }
		} else {
			ntf = new Notification(nIcon,strContTitle, System.currentTimeMillis());
			ntf.defaults = Notification.DEFAULT_ALL;
		}
		return ntf;
	}

}
