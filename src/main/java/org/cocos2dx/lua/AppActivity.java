/*
 * onCreate builds its state in a fixed order: the base activity first, then the permissions
 * manager gets this activity, then the PluginWrapper reads the plugin settings and creates the
 * plugins. Every other callback depends on that wrapper existing and forwards to it after the base
 * class has run, except the back press, which reaches the plugins first. Activity results go to
 * both the plugins and the permissions manager, while permission results go to the permissions
 * manager alone.
 */
package org.cocos2dx.lua;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.plugin.PluginWrapper;
import org.cocos2dx.utils.YLPermissionsManager;

/**
 * The launcher activity: checks the permissions, creates the plugins and forwards its callbacks to
 * them.
 */
public class AppActivity extends Cocos2dxActivity {

	private static final String TAG = "AppActivity";
	/**
	 * Set in onCreate; every lifecycle forward below dereferences it.
	 */
	private PluginWrapper mPluginWrapper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "check permissions");
		YLPermissionsManager.getInstance().init(this);
		mPluginWrapper = new PluginWrapper(this, savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		mPluginWrapper.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mPluginWrapper.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mPluginWrapper.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		mPluginWrapper.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		mPluginWrapper.onRestart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mPluginWrapper.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mPluginWrapper.onActivityResult(requestCode, resultCode, data);
		// The plugins see the result before the permissions manager does.
		YLPermissionsManager.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		YLPermissionsManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mPluginWrapper.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mPluginWrapper.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		mPluginWrapper.onNewIntent(intent);
	}

	@Override
	public void onBackPressed() {
		// The plugins are told before super.onBackPressed, whose default behaviour finishes the
		// activity.
		mPluginWrapper.onBackPressed();
		super.onBackPressed();
	}
}
