package de.talteNo.android.DaeUndDu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

public class SplashScreen extends Activity {
	private static Context CONTEXT;
	protected boolean _active = true;
	protected int _splashTime = 1000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before setContentView, or the window feature request fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // Hides the title bar
		setContentView(R.layout.splash);

		// Vollbildmodus aktivieren
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Set before the sound call below, because SoundManager loads its sounds through
		// getContext().
		CONTEXT = this;
		// Sanduhr verbergen
		final ImageView sandclockView = (ImageView) findViewById(R.id.sandclockView);
		sandclockView.setVisibility(ImageView.INVISIBLE);
		// Sie erscheint erst nach kurzem Mobgeddon

		final ImageView splashBackground = (ImageView) findViewById(R.id.splashView);
		SoundManager.sharedSoundManager().playSound("booook");
		// Buchaufschlag-Sound abspielen
		Handler mobGeddonHandler = new Handler();
		// After 500 ms the book image gives way to the sandclock, which runs 2000 ms before the
		// camera screen opens, about 2.5 s in all.
		mobGeddonHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Hier erfolgt MobGeddon (Buchbild verschwindet, statt dessen
				// erscheint Sanduhr auf Handys)
				splashBackground.setVisibility(ImageView.INVISIBLE);
				sandclockView.setVisibility(ImageView.VISIBLE);
				// This drawable must be a frame animation, since getBackground() is cast to
				// AnimationDrawable next.
				sandclockView.setBackgroundResource(R.drawable.sandclock);
				AnimationDrawable frameAnimation = (AnimationDrawable) sandclockView
						.getBackground();
				frameAnimation.start();
				Handler activityHandler = new Handler();
				activityHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						// Der nächste Bildschirm wird hier aufgerufen, außer der Nutzer hat
						// den Splash schon verlassen. Zurück führt danach nicht zum Splash.
						if (!isFinishing()) {
							startActivity(new Intent(
									"de.talteNo.android.DaeUndDu.CameraActivity"));
							finish();
						}
					}
				}, 2000);
			}
		}, 500); // Diese Zahl ist die Wartezeit bis zum BuchanschlagEvent
	}

	public static Context getContext() {
		return CONTEXT;
	}
}
