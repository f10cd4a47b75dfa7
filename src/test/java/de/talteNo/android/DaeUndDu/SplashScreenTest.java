/*
 * Times the splash sequence. A sound plays once loaded; after 500 ms the sandclock animation
 * replaces the splash image; by 2500 ms the camera screen has started and the splash is finishing.
 * Back during the splash starts nothing. Its resolve helper is shared by the other tests.
 */
package de.talteNo.android.DaeUndDu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.AnimationDrawable;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

	/** The activity that the manifest gives an intent, as the device would start it. */
	static ComponentName resolve(Context context, Intent intent) {
		// Goes through the package manager so that intents match as on a device. resolveActivity
		// gives null when nothing matches, and the field access then throws.
		ActivityInfo info = context.getPackageManager().resolveActivity(intent, 0).activityInfo;
		return new ComponentName(info.packageName, info.name);
	}

	@Test
	public void soundThenSandclockThenCameraScreen() {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		View splashView = splash.findViewById(R.id.splashView);
		View sandclockView = splash.findViewById(R.id.sandclockView);
		// The pool is private to the shared SoundManager, so it is read by reflection.
		SoundPool pool = ReflectionHelpers.getField(SoundManager.sharedSoundManager(), "soundPool");
		assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.booook2));
		// The sound plays only after its load is reported.
		shadowOf(pool).notifyResourceLoaded(R.raw.booook2, true);
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.booook2));
		assertEquals(View.VISIBLE, splashView.getVisibility());
		assertEquals(View.INVISIBLE, sandclockView.getVisibility());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.INVISIBLE, splashView.getVisibility());
		assertEquals(View.VISIBLE, sandclockView.getVisibility());
		assertTrue(((AnimationDrawable) sandclockView.getBackground()).isRunning());
		assertNull(shadowOf(splash).getNextStartedActivity());

		// This makes 2500 ms from the start in all, by which time the camera screen has been
		// started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(CameraActivity.class.getName(), resolve(splash, next).getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void backDuringSplashOpensNothing() {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		// Back before the timer fires must stop the camera screen from opening, even after the
		// full 2500 ms.
		splash.onBackPressed();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

}
