/*
 * On each broadcast it gives the shared notice manager the receiving context, then asks it to
 * reset its notices.
 */
package org.cocos2dx.notice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

//设备重启后闹钟都丢失了，从本地缓存恢复未过期的通知
public class YLNoticeBootReceiver extends BroadcastReceiver {

	private static YLNoticeManager ylNoticeMgr = YLNoticeManager.getInstance();

	@Override
	public void onReceive(Context context, Intent intent) {
		ylNoticeMgr.setContext(context);
		ylNoticeMgr.resetNotice();
	}
}
