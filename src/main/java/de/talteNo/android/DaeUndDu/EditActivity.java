/*
 * Displays the user's photo under the movable band overlay, then renders the composed layout to a
 * JPEG in the gallery and offers to share it. The photo comes from the launching Intent, either as
 * encoded bytes under "UserImage" or as a file path under "UserImageFile", the form CameraActivity
 * sends. The overlay drawable comes from the shared "bandMotiv" preference. The tick action calls
 * saveAction, which runs composeImage and, on success, offers a dialog that can pass the file to
 * shareImage or finish the screen.
 */
package de.talteNo.android.DaeUndDu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.markupartist.android.widget.ActionBar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EditActivity extends Activity {
	
	/**
	 * Log tag for the verbose messages written when saving fails.
	 */
	private static final String TAG = "de.talteNo.android.DaeUndDu";
	
	private ImageView userImageView;
	private TouchImageView bandImageView;
			
	@Override
	public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  requestWindowFeature(Window.FEATURE_NO_TITLE);
	  setContentView(R.layout.edit);
	  getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	  userImageView = (ImageView) findViewById(R.id.userImage);
	  bandImageView = (TouchImageView) findViewById(R.id.bandImage);
	  
		SharedPreferences settings = getSharedPreferences("DAE_UND_DU", MODE_PRIVATE);
			
		BitmapFactory.Options options = new BitmapFactory.Options();
    options.inInputShareable = true;
    options.inPurgeable = true;

    // Same preferences file, key and default as in CameraActivity, so the overlay matches the one
    // chosen there.
    Bitmap img = BitmapFactory.decodeResource(getResources(), 
				settings.getInt("bandMotiv", R.drawable.band), options);		
			
		bandImageView.setImageBitmap(img);
			
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionBar);
		actionBar.setTitle("Anpassen");
		actionBar.addAction(new ActionBar.Action() {
	    public void performAction(View view) {
	    	saveAction(view);
	    }
	    public int getDrawable() {
	        return R.drawable.ic_menu_tick;
	    }
		});
			
		// Matrices to set the bandImageView to normal size.
		Matrix portraitMtrx = new Matrix();
		portraitMtrx.postScale(0.68899244f, 0.68899244f, 0.0f, 0.0f);
		portraitMtrx.postTranslate(-1.4741468f, 3.4775810f);

		Matrix landscapeMtrx = new Matrix();
		landscapeMtrx.postScale(1.1395018f, 1.1395018f, 0.0f, 0.0f);
		landscapeMtrx.postTranslate(-1.7338333f, -130.7954f);
			
		// Unlike CameraActivity, this screen does not clear the static user matrices, so whatever
		// they hold carries over into it.
		bandImageView.setLandscapeMatrix(landscapeMtrx);
		bandImageView.setPortraitMatrix(portraitMtrx);
			
		Intent intent = getIntent();
		// When both extras are present, the byte array wins; with neither, userImageView keeps
		// whatever the layout gives it.
		if (intent.hasExtra("UserImage")) {
			Bitmap bitmap = BitmapFactory.decodeByteArray(
				intent.getByteArrayExtra("UserImage"), 0, 
				intent.getByteArrayExtra("UserImage").length);
			userImageView.setImageBitmap(bitmap);
		} else if (intent.hasExtra("UserImageFile")) {
					
			BitmapFactory.Options options2 = new BitmapFactory.Options();
      options2.inInputShareable = true;
      options2.inPurgeable = true;
					
			Bitmap bitmap = BitmapFactory.decodeFile(
				intent.getStringExtra("UserImageFile"), options2);
			userImageView.setImageBitmap(bitmap);
		}
			
		// One-time hint keyed by "editAlert", counted separately from the camera screen's
		// "cameraAlert".
		showAlert();
					
	}
	
	/**
	 * Renders the canvasView layout to a bitmap and writes it to media/DAE-und-ICH-<time>.jpg
	 * under external storage, then adds a copy to the MediaStore and broadcasts a media rescan. It
	 * returns null when opening or writing the file fails. Two saves within the same second
	 * produce the same name, and the second overwrites the first.
	 */
	protected File composeImage() {
		
		BitmapLayout relativeView = (BitmapLayout) findViewById(R.id.canvasView);

		Bitmap bmp = relativeView.toBitmap();
		
		File sdCard = Environment.getExternalStorageDirectory();
		File dir =  new File(sdCard.getAbsolutePath() + "/media");
		dir.mkdirs();
		// The name fields are hour, minute, second, month, day and year in that order, giving
		// DAE-und-ICH-HH-mm-ss-MM-dd-yyyy.jpg.
		SimpleDateFormat dateFormat = new SimpleDateFormat(
			"HH-mm-ss-MM-dd-yyyy");
		File file = new File(dir, "DAE-und-ICH-" + dateFormat.format(new Date()) 
				+ ".jpg");
		OutputStream fOut = null;
		try {
			fOut = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
			fOut.flush();
			fOut.close();
			// insertImage adds the file to the MediaStore as its own gallery entry, in addition to
			// the file written above.
			MediaStore.Images.Media.insertImage(getContentResolver(), 
				file.getAbsolutePath(), file.getName(), file.getName());        
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, 
					Uri.parse("file://" + 
					Environment.getExternalStorageDirectory())));
		} catch (FileNotFoundException e) {
			Log.v(TAG, "error " + e);
			return null;
		} catch (IOException e) {
			Log.v(TAG, "error " + e);
			try { fOut.close(); } catch (IOException e2) { }
			return null;
		} catch (SecurityException e) {
			// Newer platforms send this broadcast only themselves; the image is saved all the same.
			Log.v(TAG, "error " + e);
		}
		// A write that failed has returned null above.
		return file;
	}

	/**
	 * Sends the saved file as image/jpeg with the mail subject string through a chooser titled
	 * "Versenden mit:".
	 */
	public void shareImage(File file) {
		Intent picMessageIntent = new Intent(Intent.ACTION_SEND);
		picMessageIntent.setType("image/jpeg");
		picMessageIntent.putExtra(Intent.EXTRA_STREAM, 
			Uri.fromFile(file));
		picMessageIntent.putExtra(Intent.EXTRA_SUBJECT, 
			getString(R.string.mail_subject));
		startActivity(Intent.createChooser(
			picMessageIntent,"Versenden mit:"));	
	}
	
	public void saveAction(View v) {
					
		final File imageFile = composeImage();
		// A null file means the write failed, so the share dialog is never offered.
		if (imageFile == null) {
			new AlertDialog.Builder(this)
				.setMessage("Das Bild konnte nicht gespeichert werden.")
				.setPositiveButton("Okay", null)
				.show();
			return;
		}
		
		final CharSequence[] items = {
			"Per E-Mail versenden",
			"Erneut bearbeiten",
			"Fertig"
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Bild wurde in der Galerie gespeichert.");
		builder.setItems(items, new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int item) {
		    // Item 1 ("Erneut bearbeiten") has no case: tapping it only closes the dialog and
		    // leaves the user on the edit screen.
		    switch (item) {
		      case 0:
		    	  shareImage(imageFile);
		      break;
		      case 2:
		    	  Intent intent = new Intent();
					  // "Fertig" ends the screen with RESULT_OK and an empty Intent.
					  setResult(RESULT_OK, intent);
		    	  finish();
		      break;
		    }
		  }
		});
		AlertDialog alert = builder.create();
		alert.show();
		
	}
	
  /**
   * Same one-time pattern as CameraActivity.showAlert: shown while "editAlert" is missing or true,
   * then stored as false.
   */
  protected void showAlert() {
  	SharedPreferences settings = getSharedPreferences("DAE_UND_DU", MODE_PRIVATE);
    boolean canShow = settings.getBoolean("editAlert", true);
    if (canShow) {
      final AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage(R.string.edit_help)
            .setCancelable(true)
            .setPositiveButton("Weiter", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  dialog.cancel();
                }
            });
      final AlertDialog alert = builder.create();
      alert.show();
      SharedPreferences.Editor editor = settings.edit();
      editor.putBoolean("editAlert", false);
      editor.commit();
    }
  }
	
}
