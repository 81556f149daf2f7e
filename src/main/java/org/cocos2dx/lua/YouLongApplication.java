/*
 * Application subclass whose onCreate only defers to the superclass and adds no setup.
 */
package org.cocos2dx.lua;

import android.app.Application;

public class YouLongApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
	}
}
