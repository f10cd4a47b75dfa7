/*
 * Shows a full-screen camera preview with a band overlay image on top, lets the user switch the
 * overlay between two drawables, and hands a photo, either taken or picked from the gallery, to
 * the edit screen as a file path in the "UserImageFile" extra. The overlay choice lives in the
 * "DAE_UND_DU" preferences under "bandMotiv"; onCreate reads it and setBandMotiv writes it. The
 * camera is opened in onResume and released in onPause through CameraSurfaceView, so a capture can
 * only succeed between those two calls. A receiver registered in onCreate and removed in onDestroy
 * closes the screen when the display turns off.
 */
package de.talteNo.android.DaeUndDu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.markupartist.android.widget.ActionBar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CameraActivity extends Activity {
	
	private CameraSurfaceView cameraPreview;
	private TouchImageView bandImageView;
	private BroadcastReceiver broadcast;
	/**
	 * Request code passed to startActivityForResult in onPickImage and matched in
	 * onActivityResult; results with any other code are ignored there.
	 */
	private static final int ACTIVITY_SELECT_IMAGE = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.camera);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		cameraPreview = (CameraSurfaceView) findViewById(R.id.cameraPreview);
		bandImageView = (TouchImageView) findViewById(R.id.bandImage);
	
		bandImageView.setActive(false);
		
		// Matrices to set the bandImageView to normal size.
		Matrix portraitMtrx = new Matrix();
		// Scale about the origin first, then translate, so the offset is not scaled: a point at
		// (10, 10) maps to about (5.4158, 10.3675).
		portraitMtrx.postScale(0.68899244f, 0.68899244f, 0.0f, 0.0f);
		portraitMtrx.postTranslate(-1.4741468f, 3.4775810f);
	
		Matrix landscapeMtrx = new Matrix();
		landscapeMtrx.postScale(1.1395018f, 1.1395018f, 0.0f, 0.0f);
		landscapeMtrx.postTranslate(-1.7338333f, -130.7954f);
		
		// Clear previous user settings.
		TouchImageView.setUserLandscapeMatrix(null);
		TouchImageView.setUserPortraitMatrix(null);
		
		// The static user matrices were reset just above, so these base matrices are the only
		// placement the overlay starts with in this screen.
		bandImageView.setLandscapeMatrix(landscapeMtrx);
		bandImageView.setPortraitMatrix(portraitMtrx);
		
		// The "DAE_UND_DU" file and its "bandMotiv" key are shared with setBandMotiv and
		// EditActivity, so the names must stay in step.
		SharedPreferences settings = getSharedPreferences("DAE_UND_DU", MODE_PRIVATE);
		
		BitmapFactory.Options options = new BitmapFactory.Options();
	  options.inInputShareable = true;
	  options.inPurgeable = true;
		// Falls back to R.drawable.band when no motif was saved yet; the purgeable and
		// input-shareable flags let older platforms drop the decoded pixels under memory pressure
		// and decode them again later.
		Bitmap img = BitmapFactory.decodeResource(getResources(), 
				settings.getInt("bandMotiv", R.drawable.band), options);		
		
		bandImageView.setImageBitmap(img);
		
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
	  filter.addAction(Intent.ACTION_SCREEN_OFF);

	  // Leave the camera screen when the display is switched off.
	  broadcast = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();
          // SCREEN_ON is in the filter but is received without effect; only SCREEN_OFF ends the
          // activity.
          if (action.equals(Intent.ACTION_SCREEN_OFF)) {
              finish();
          }
      }
    };
    // Registered once per onCreate and unregistered in onDestroy; the two calls must stay paired.
    registerReceiver(broadcast, filter);
    
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionBar);
		actionBar.setTitle("Aufnehmen");
		actionBar.setHomeAction(new ActionBar.Action() {
	    public void performAction(View view) {
	    	startActivity(new Intent("de.talteNo.android.DaeUndDu.InfoActivity"));
	    }
	    public int getDrawable() {
	        return R.drawable.ic_menu_info;
	    }
		});
		// Each overlay action stores a drawable id through setBandMotiv; the icon shown
		// (bandmotiv1, bandmotiv2) is a different resource from the drawable that gets stored.
		actionBar.addAction(new ActionBar.Action() {
	    public void performAction(View view) {
	    	setBandMotiv(R.drawable.band);
	    }
	    public int getDrawable() {
	        return R.drawable.bandmotiv1;
	    }
		});
		actionBar.addAction(new ActionBar.Action() {
	    public void performAction(View view) {
	    	setBandMotiv(R.drawable.band2);
	    }
	    public int getDrawable() {
	        return R.drawable.bandmotiv2;
	    }
		});

	}
	
  @Override
  public void onStart() {
    super.onStart();
  }
	
  @Override
  public void onResume() {
    super.onResume();
    // start throws when the camera cannot be opened; the error dialog is then shown and the
    // first-run hint is skipped for this resume.
    try {
    	cameraPreview.start();
    } catch (Exception e) {
    	showError("Kamera konnte nicht aktiviert werden. Kamera wird bereits verwendet oder ist deaktiviert.");
    	return;
    }
    showAlert();
  }
	
  @Override
  public void onPause() {
  	super.onPause();
  	// Releases the camera whenever the screen leaves the foreground; stop blocks for 250 ms before
  	// the release.
  	cameraPreview.stop();
  }
  
  @Override
  public void onDestroy() {
  	super.onDestroy();
  	unregisterReceiver(broadcast);
  }
  
  /**
   * Opens the gallery picker; the chosen image comes back to onActivityResult under
   * ACTIVITY_SELECT_IMAGE.
   */
  public void onPickImage(View v) {
		Intent i = new Intent(Intent.ACTION_PICK,
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(i, ACTIVITY_SELECT_IMAGE);
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, 
		  Intent imageReturnedIntent) {
      super.onActivityResult(requestCode, resultCode, imageReturnedIntent); 

      switch(requestCode) { 
      case ACTIVITY_SELECT_IMAGE:
          // A cancelled pick leaves the screen unchanged.
          if(resultCode == RESULT_OK){  
              Uri selectedImage = imageReturnedIntent.getData();
              // The DATA column turns the content URI into a file path, because EditActivity
              // decodes the image with BitmapFactory.decodeFile.
              String[] filePathColumn = {MediaStore.Images.Media.DATA};

              Cursor cursor = getContentResolver().query(
                      selectedImage, filePathColumn, null, null, null);
              cursor.moveToFirst();

              int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
              // A provider without the DATA column gives index -1 and no path.
              String filePath = columnIndex < 0 ? null : cursor.getString(columnIndex);
              cursor.close();
              if (filePath == null) {
              	showError("Das Bild konnte nicht geöffnet werden.");
              	break;
              }
              
  				    // Same action string and extra key as in takeAction, so EditActivity handles
  				    // both sources alike.
  				    Intent intent = new Intent("de.talteNo.android.DaeUndDu.EditActivity");
  				    intent.putExtra("UserImageFile", filePath);
  				    startActivity(intent);
          }
      }
  }
  
  /**
   * Writes the id with commit, which is synchronous, before decoding; the value passed as default
   * is the one just written, so the bitmap shown is always the chosen drawable, e.g.
   * R.drawable.band2 from the second action. EditActivity later reads the same key.
   */
  public void setBandMotiv(int drawable) {
  	SharedPreferences settings = getSharedPreferences("DAE_UND_DU", MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putInt("bandMotiv", drawable);
    editor.commit();
    
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inInputShareable = true;
    options.inPurgeable = true;
    Bitmap img = BitmapFactory.decodeResource(getResources(), 
			settings.getInt("bandMotiv", drawable), options);		
    bandImageView.setImageBitmap(img);
  }
	
	/**
	 * Captures a photo; the callback receives the rotated bitmap, or null when no camera is open
	 * or the rotation failed.
	 */
	public void takeAction(View v) {	
		
		cameraPreview.takePicture(new CameraSurfaceView.PictureCallback() {
      public void onPictureTaken(Bitmap bitmap) {
        if (bitmap != null) {
      		// When external storage is not mounted, the callback does nothing: no file, no error
      		// and no navigation.
      		if (Environment.getExternalStorageState().equals(
      	    	Environment.MEDIA_MOUNTED)) {
      	    File externalDir = Environment.getExternalStorageDirectory();		
      			File imgDir = new File(externalDir.getAbsolutePath() 
      					+ "/media");
      			imgDir.mkdirs();
      			// One fixed file name, so every capture overwrites the previous one; the leading
      			// dot marks it as a hidden file.
      			File file = new File(imgDir, ".DAE-und-ICH-Foto.jpg");
      			OutputStream fOut = null;
		        try {
		        	fOut = new FileOutputStream(file);
		      	  // JPEG quality 85 on a scale of 0 to 100.
		      	  bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
		      	  fOut.flush();
		      	  fOut.close();
		        } catch (FileNotFoundException e) {
		        	showError("Das Foto konnte nicht gespeichert werden.");
		        	return;
		        } catch (IOException e) {
		        	try { fOut.close(); } catch (IOException e2) { }
		        	showError("Das Foto konnte nicht gespeichert werden.");
		        	return;
		        }
		        // The bitmap can be recycled here because EditActivity reads the photo back from
		        // the file, not from memory.
		        bitmap.recycle();
		        System.gc();
	
		        Intent intent = new Intent("de.talteNo.android.DaeUndDu.EditActivity");
		        intent.putExtra("UserImageFile", file.getAbsolutePath());
		        startActivity(intent);	
      	   }
        } else {
      	  showError("Es ist ein Fehler aufgetreten. Bitte versuchen Sie es noch einmal.");
        }
      }
  	});
	
	}
	
  /**
   * Cancelable dialog whose single Okay button only dismisses it; callers return or break right
   * after showing it.
   */
  protected void showError(String errorMessage) {
    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(errorMessage)
          .setCancelable(true)
          .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
              }
          });
    final AlertDialog alert = builder.create();
    alert.show();
  }
  
  /**
   * One-time hint: shown while "cameraAlert" is missing or true, then set to false, so it appears
   * only on the first resume in which the camera opened.
   */
  protected void showAlert() {
  	SharedPreferences settings = getSharedPreferences("DAE_UND_DU", MODE_PRIVATE);
    boolean canShow = settings.getBoolean("cameraAlert", true);
    if (canShow) {
      final AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage(R.string.choose_motiv)
            .setCancelable(true)
            .setPositiveButton("Weiter", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  dialog.cancel();
                }
            });
      final AlertDialog alert = builder.create();
      alert.show();
      SharedPreferences.Editor editor = settings.edit();
      editor.putBoolean("cameraAlert", false);
      editor.commit();
    }
  }
  	
}
