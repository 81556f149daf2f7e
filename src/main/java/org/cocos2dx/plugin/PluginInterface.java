/*
 * PluginWrapper builds implementations by reflection, so each one needs a public constructor
 * taking a Context and a Bundle; it then calls onInit once before forwarding any other callback.
 */
package org.cocos2dx.plugin;

import android.content.Intent;
import android.os.Bundle;

import java.util.Map;

/**
 * What every plugin implements: PluginWrapper initialises it and forwards the activity's callbacks.
 */
public interface PluginInterface {

	/**
	 * developerInfo holds every entry of plugins.properties, and debugMode is true when the app is
	 * debuggable.
	 */
	boolean onInit(Map<String, String> developerInfo, PluginWrapper.PluginWrapperListener listener, boolean debugMode);

	void onDestroy();

	void onStart();

	void onStop();

	void onPause();

	void onResume();

	void onAppBackground();

	void onAppForeground();

	void onActivityResult(int requestCode, int resultCode, Intent data);

	void setDebugMode(boolean debug);

	void onSaveInstanceState(Bundle outState);

	void onRestart();

	void onNewIntent(Intent intent);

	void onBackPressed();

	void onRestoreInstanceState(Bundle savedInstanceState);
}
