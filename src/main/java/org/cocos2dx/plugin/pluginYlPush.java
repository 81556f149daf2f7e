/*
 * Hands the posting and cancelling of notices to the YLNoticeManager singleton. Construction gives
 * the manager the activity and cancels all existing notices, so each new instance starts with none
 * pending. The static pushNotice and cancelNotice pass their JSON straight to the manager. They
 * rely on a constructed instance to have set the context first. The lifecycle callbacks are empty.
 */
package org.cocos2dx.plugin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.notice.YLNoticeManager;

public class pluginYlPush implements PluginInterface {

	private static Cocos2dxActivity mContext = null;
	private static String TAG = "pluginYlPush";
	static pluginYlPush sInstance = null;
	/**
	 * Fetched once when the class loads and shared by every instance and static call.
	 */
	private static YLNoticeManager ylNoticeMgr = YLNoticeManager.getInstance();
	private boolean mDebug;

	public pluginYlPush(Context context, Bundle bundle) {
		mContext = (Cocos2dxActivity) context;
		initPush();
	}

	private void initPush(){
		System.out.println(TAG);
		ylNoticeMgr.setContext(mContext);
		ylNoticeMgr.cancelAllNotice();
	}

	/**
	 * mContext is dereferenced after the manager call, so the constructor must have run before
	 * this is used.
	 */
	public static void pushNotice(String json){
		ylNoticeMgr.pushNotice(json);
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {

			}
		});
	}

	/**
	 * Like pushNotice, it needs the constructor to have set mContext first.
	 */
	public static void cancelNotice(String json){
		ylNoticeMgr.cancelNotice(json);
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {

			}
		});
	}


	@Override
	public boolean onInit(Map<String, String> map, PluginWrapper.PluginWrapperListener pluginWrapperListener, boolean debugMode) {
		return false;
	}

	@Override
	public void onDestroy() {

	}

	@Override
	public void onStart() {

	}

	@Override
	public void onStop() {

	}

	@Override
	public void onPause() {

	}

	@Override
	public void onResume() {

	}

	@Override
	public void onAppBackground() {

	}

	@Override
	public void onAppForeground() {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	public void setDebugMode(boolean debug) {

	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {

	}

	@Override
	public void onRestart() {

	}

	@Override
	public void onNewIntent(Intent intent) {

	}

	@Override
	public void onBackPressed() {

	}

	@Override
	public void onRestoreInstanceState(Bundle bundle) {

	}
}
