/*
 * All the work happens in the constructor, which the activity runs once in onCreate: it loads the
 * properties file, copies every entry into one map, works out the debug flag, then builds each
 * listed plugin by reflection and calls its onInit. Only plugins built without a reflective error
 * are kept, and every forward method walks that list in the order the names were listed.
 */
package org.cocos2dx.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Creates the plugins that the app's settings (assets/plugins.properties) list, hands every
 * setting to each plugin's onInit, and forwards the activity's callbacks to them in that order.
 */
public class PluginWrapper {

	private static final String TAG = "PluginWrapper";
	private static final String SETTINGS_FILE = "plugins.properties";

	/**
	 * Handed to each plugin's onInit.
	 */
	public interface PluginWrapperListener {
	}

	private final PluginWrapperListener mListener = new PluginWrapperListener() {
	};
	private final ArrayList<PluginInterface> mPlugins = new ArrayList<PluginInterface>();

	public PluginWrapper(Activity activity, Bundle savedInstanceState) {
		Properties settings = new Properties();
		try {
			// A missing or unreadable file is only logged and leaves settings empty.
			InputStream in = activity.getAssets().open(SETTINGS_FILE);
			settings.load(in);
			in.close();
		} catch (IOException e) {
			Log.e(TAG, "can't read " + SETTINGS_FILE, e);
		}
		// Every property, the plugins list included, reaches each plugin as developerInfo.
		Map<String, String> developerInfo = new HashMap<String, String>();
		for (String name : settings.stringPropertyNames()) {
			developerInfo.put(name, settings.getProperty(name));
		}
		boolean debug = (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

		// Names are split on commas, trimmed and looked up in this package:
		// plugins=pluginGoogleAnalytics, pluginTalkingData builds
		// org.cocos2dx.plugin.pluginGoogleAnalytics and org.cocos2dx.plugin.pluginTalkingData. An
		// absent setting splits into one empty name, whose lookup fails and is logged.
		for (String name : settings.getProperty("plugins", "").split(",")) {
			try {
				PluginInterface plugin = (PluginInterface) Class.forName(getClass().getPackage().getName() + "." + name.trim())
						.getConstructor(Context.class, Bundle.class).newInstance(activity, savedInstanceState);
				plugin.onInit(developerInfo, mListener, debug);
				// Added only after onInit returns, so no forward reaches a plugin that failed to
				// build.
				mPlugins.add(plugin);
				Log.d(TAG, "plugin created: " + name);
			} catch (ReflectiveOperationException e) {
				Log.e(TAG, "can't create plugin " + name, e);
			}
		}
	}

	/**
	 * Each forward method calls the plugins in list order; an exception from one of them keeps the
	 * rest from being called.
	 */
	public void onStart() {
		for (PluginInterface plugin : mPlugins) {
			plugin.onStart();
		}
	}

	public void onResume() {
		for (PluginInterface plugin : mPlugins) {
			plugin.onResume();
		}
	}

	public void onPause() {
		for (PluginInterface plugin : mPlugins) {
			plugin.onPause();
		}
	}

	public void onStop() {
		for (PluginInterface plugin : mPlugins) {
			plugin.onStop();
		}
	}

	public void onRestart() {
		for (PluginInterface plugin : mPlugins) {
			plugin.onRestart();
		}
	}

	public void onDestroy() {
		for (PluginInterface plugin : mPlugins) {
			plugin.onDestroy();
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		for (PluginInterface plugin : mPlugins) {
			plugin.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void onSaveInstanceState(Bundle outState) {
		for (PluginInterface plugin : mPlugins) {
			plugin.onSaveInstanceState(outState);
		}
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		for (PluginInterface plugin : mPlugins) {
			plugin.onRestoreInstanceState(savedInstanceState);
		}
	}

	public void onNewIntent(Intent intent) {
		for (PluginInterface plugin : mPlugins) {
			plugin.onNewIntent(intent);
		}
	}

	public void onBackPressed() {
		for (PluginInterface plugin : mPlugins) {
			plugin.onBackPressed();
		}
	}
}
