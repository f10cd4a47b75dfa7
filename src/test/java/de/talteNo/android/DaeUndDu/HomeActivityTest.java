/*
 * Checks that the home screen's two buttons open the camera and info screens. It also checks that
 * the info screen loads a page actually packaged as an asset.
 */
package de.talteNo.android.DaeUndDu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	@Test
	public void buttonsOpenCameraAndInfoScreens() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.imageButton1).performClick();
		Intent camera = shadowOf(home).getNextStartedActivity();
		// The intent is resolved through the manifest, as the device would do, since the target
		// class is compared by name.
		assertEquals(CameraActivity.class.getName(), SplashScreenTest.resolve(home, camera).getClassName());
		home.findViewById(R.id.imageButton2).performClick();
		Intent info = shadowOf(home).getNextStartedActivity();
		assertEquals(InfoActivity.class.getName(), SplashScreenTest.resolve(home, info).getClassName());
	}

	@Test
	public void infoScreenLoadsPackagedPage() throws Exception {
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
		WebView webView = info.findViewById(R.id.webview);
		assertEquals("file:///android_asset/info.html", shadowOf(webView).getLastLoadedUrl());
		InputStream page = info.getAssets().open("info.html");
		// Reading the asset proves the page ships with the app, and the text check guards against
		// a wrong file.
		assertTrue(new String(page.readAllBytes(), "UTF-8").contains("DAE und DU"));
	}

}
