/*
 * Start screen with a full-screen layout and two handlers that take a View: goAction opens the
 * camera screen and infoAction the info screen, each through an implicit Intent action string.
 */
package de.talteNo.android.DaeUndDu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class HomeActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.home);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	
	public void goAction(View v) {	
		startActivity(new Intent("de.talteNo.android.DaeUndDu.CameraActivity"));
	}
	
	public void infoAction(View v) {
		startActivity(new Intent("de.talteNo.android.DaeUndDu.InfoActivity"));
	}
	
}
