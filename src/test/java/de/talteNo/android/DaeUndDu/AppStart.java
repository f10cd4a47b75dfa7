/*
 * Walks the app's start-up chain. It builds the launcher's screen, lets its timers run, then
 * follows whatever screen that screen started, until one starts nothing.
 */
package de.talteNo.android.DaeUndDu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Starts the app as the launcher does, with Robolectric as the device, and prints each screen
 * that opens. Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN).setClassName(
				"de.talteNo.android.DaeUndDu", SplashScreen.class.getName());
		while (intent != null) {
			Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
			System.out.println("Bildschirm geöffnet: " + screen.getSimpleName());
			// Three seconds of main-looper time run delayed tasks, such as a timer that opens the
			// next screen.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			intent = shadowOf(activity).getNextStartedActivity();
			if (intent != null) {
				// The intent is resolved through the manifest so that the next turn of the loop
				// can load its class by name.
				intent.setComponent(SplashScreenTest.resolve(activity, intent));
			}
		}
	}

}
