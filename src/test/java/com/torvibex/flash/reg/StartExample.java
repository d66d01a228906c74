package com.torvibex.flash.reg;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does what Android does when the user taps the app's icon, and prints what the
 * screen shows. Run it with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() throws Exception {
		Activity screen = Host.launch();
		for (String text : Host.texts(screen.getWindow().getDecorView())) {
			System.out.println(text);
		}
	}
}
