package org.cocos2dx.lua;

import org.junit.Test;

/**
 * Starts the app under Robolectric as a device's launcher would, on a device with Play services,
 * then leaves and closes it. Run it with the README's start command; the app's log goes to stdout.
 */
public class Launcher extends AppTestBase {

	@Test
	public void launch() {
		start(true, null);
		controller.pause().stop().destroy();
	}
}
