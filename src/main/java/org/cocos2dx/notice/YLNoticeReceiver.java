/*
 * Handles the broadcast sent when a posted notice is tapped. It starts the class of this app's
 * running top activity, found through YLNoticeManager, or, when no task of the app is running, the
 * package's launch intent.
 */
package org.cocos2dx.notice;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

//点击通知后启动应用
public class YLNoticeReceiver extends BroadcastReceiver {

	private static final String TAG = YLNoticeReceiver.class.getSimpleName();
	private static YLNoticeManager ylNoticeMgr = YLNoticeManager.getInstance();

	@Override
	public void onReceive(Context context, Intent intent) {
		
		Log.e(TAG, "onReceive");
		String clsName = ylNoticeMgr.getAppLaunchActivityClsName(context);
		Intent it4App = null;
		if (clsName != null){
			it4App = new Intent(Intent.ACTION_MAIN);
			it4App.addCategory(Intent.CATEGORY_LAUNCHER);
			try {
				// If the class cannot be loaded, the intent keeps only its action and category.
				it4App.setComponent(new ComponentName(context, Class.forName(clsName)));
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			
			// NEW_TASK is required to start an activity from a receiver's non-activity context.
			it4App.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		} else {
			//找不到运行中的Activity时，使用启动Intent
			it4App = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			//新任务启动，并在需要时重置任务栈
			it4App.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		}
		
		context.startActivity(it4App);
	}

}
