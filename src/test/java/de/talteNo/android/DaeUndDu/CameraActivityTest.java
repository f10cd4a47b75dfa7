/*
 * Drives the camera screen under Robolectric with native graphics, so that bitmaps really hold
 * pixels. Shadows replace the camera, either with one that hands over a set photo or with one that
 * cannot be opened. Small content providers replace the gallery, and alert dialogs are read back
 * through latestMessage. The tests cover the band overlay and its placement, the one-time hint,
 * letting go of the camera and sensor, the action bar, taking and failing to save a photo, picking
 * one from the gallery, and leaving on screen off. Several helpers here are reused by the other
 * screen tests.
 */
package de.talteNo.android.DaeUndDu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.ByteArrayOutputStream;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraActivityTest {

	/**
	 * These are the exact centre colours of the band and band2 drawables. bandColour compares for
	 * equality, so a changed drawable changes these values.
	 */
	static final int RED = Color.rgb(211, 47, 47);
	static final int GREEN = Color.rgb(56, 142, 60);

	/** The device's camera, as it hands a taken photo to the JPEG callback. */
	@Implements(Camera.class)
	public static class PhotoCamera extends ShadowCamera {
		static byte[] jpeg;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
				Camera.PictureCallback jpegCallback) {
			jpegCallback.onPictureTaken(jpeg, null);
		}
	}

	/** A camera that another app holds. */
	@Implements(Camera.class)
	public static class BusyCamera {
		@Implementation
		protected static Camera open() {
			throw new RuntimeException("Kamera belegt");
		}
	}

	/** The device's gallery, holding one photo. */
	public static class Gallery extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] {"/sdcard/DCIM/foto.jpg"});
			return cursor;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/** A gallery app whose provider gives no file paths. */
	public static class CloudGallery extends Gallery {
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {"_id"});
			cursor.addRow(new Object[] {7});
			return cursor;
		}
	}

	/**
	 * Gives null when no dialog has been shown since the last reset.
	 */
	static CharSequence latestMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : shadowOf(dialog).getMessage();
	}

	/** The colour in the middle of the band image: red for band, green for band2. */
	static int bandColour(Activity activity) {
		// The cast fails unless the band is shown as a BitmapDrawable.
		Bitmap band = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.bandImage)).getDrawable()).getBitmap();
		return band.getPixel(band.getWidth() / 2, band.getHeight() / 2);
	}

	@Test
	public void opensCameraUnderBandAndHintsOnce() {
		ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class).setup();
		CameraActivity activity = controller.get();
		CameraSurfaceView preview = activity.findViewById(R.id.cameraPreview);
		Camera camera = preview.getCamera();
		assertNotNull(camera);
		ImageView band = activity.findViewById(R.id.bandImage);
		assertEquals(RED, bandColour(activity));
		Matrix portrait = new Matrix();
		// These are fixed values for Robolectric's default portrait screen. Matrix equality
		// compares every entry exactly, so a new screen size, drawable or placement rule changes
		// them.
		portrait.postScale(0.68899244f, 0.68899244f, 0.0f, 0.0f);
		portrait.postTranslate(-1.4741468f, 3.4775810f);
		assertEquals(portrait, band.getImageMatrix());
		assertEquals(activity.getString(R.string.choose_motiv), latestMessage());

		controller.pause();
		// Pausing the screen must release the camera.
		assertTrue(shadowOf(camera).isReleased());
		// After the reset, a null from latestMessage shows that the second start gave no hint,
		// because the hint appears only once.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(CameraActivity.class).setup();
		assertNull(latestMessage());
	}

	@Test
	public void surfaceAndOrientationSensorAreLetGo() {
		ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE));
		// With an accelerometer present, the screen registers exactly one sensor listener, and all
		// listeners must be gone after destroy.
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class).setup();
		CameraSurfaceView preview = controller.get().findViewById(R.id.cameraPreview);
		assertEquals(1, sensors.getListeners().size());
		// The system may take the surface away before the screen pauses.
		preview.surfaceChanged(preview.getHolder(), 0, 480, 800);
		// Teardown must then cope with a surface that is already gone.
		preview.surfaceDestroyed(preview.getHolder());
		controller.pause().stop().destroy();
		assertTrue(sensors.getListeners().isEmpty());
	}

	@Test
	public void actionBarChoosesMotifAndOpensInfo() {
		CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
		ViewGroup actionBar = activity.findViewById(R.id.actionBar);
		// The children are the home button (0), the title (1), then the actions in the order
		// added, so 2 and 3 are the two band motifs. The choice is stored as a drawable id under
		// bandMotiv.
		actionBar.getChildAt(3).performClick();
		assertEquals(R.drawable.band2, activity.getSharedPreferences("DAE_UND_DU", 0).getInt("bandMotiv", 0));
		assertEquals(GREEN, bandColour(activity));
		// The edit screen reads the same stored choice.
		assertEquals(GREEN, bandColour(Robolectric.buildActivity(EditActivity.class).setup().get()));
		actionBar.getChildAt(2).performClick();
		assertEquals(RED, bandColour(activity));

		// Child 0 is the home action, which opens the info screen.
		actionBar.getChildAt(0).performClick();
		Intent info = shadowOf(activity).getNextStartedActivity();
		assertEquals(InfoActivity.class.getName(), SplashScreenTest.resolve(activity, info).getClassName());
	}

	@Test
	@Config(shadows = PhotoCamera.class)
	public void photoIsRotatedSavedAndEdited() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// The photo is 40 by 20. The saved file being 20 by 40 shows a quarter turn, though not
		// its direction.
		Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		PhotoCamera.jpeg = jpeg.toByteArray();
		CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
		// A file where the media folder belongs keeps the photo from being written.
		File media = new File(Environment.getExternalStorageDirectory(), "media");
		media.getParentFile().mkdirs();
		media.createNewFile();
		activity.findViewById(R.id.takeButton).performClick();
		// The failed write is reported and no editor opens.
		assertEquals("Das Foto konnte nicht gespeichert werden.", latestMessage());
		assertNull(shadowOf(activity).getNextStartedActivity());
		media.delete();
		activity.findViewById(R.id.takeButton).performClick();

		// The second take writes this fixed hidden file under media.
		File photo = new File(Environment.getExternalStorageDirectory(), "media/.DAE-und-ICH-Foto.jpg");
		Bitmap saved = BitmapFactory.decodeFile(photo.getPath());
		assertEquals(20, saved.getWidth());
		assertEquals(40, saved.getHeight());
		Intent edit = shadowOf(activity).getNextStartedActivity();
		assertEquals(EditActivity.class.getName(), SplashScreenTest.resolve(activity, edit).getClassName());
		assertEquals(photo.getAbsolutePath(), edit.getStringExtra("UserImageFile"));
	}

	@Test
	public void failedCaptureShowsError() {
		// Robolectric's camera hands the JPEG callback no bytes, which decode to no bitmap.
		CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
		activity.findViewById(R.id.takeButton).performClick();
		assertEquals("Es ist ein Fehler aufgetreten. Bitte versuchen Sie es noch einmal.", latestMessage());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	@Config(shadows = BusyCamera.class)
	public void busyCameraShowsErrorAndKeepsHint() {
		CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
		// Only the start of the message is checked.
		assertTrue(latestMessage().toString().startsWith("Kamera konnte nicht aktiviert werden."));
		// The default is true, so this holds whether the flag was stored as true or never written.
		// It fails only if the hint was marked shown.
		assertTrue(activity.getSharedPreferences("DAE_UND_DU", 0).getBoolean("cameraAlert", true));
		activity.findViewById(R.id.takeButton).performClick();
		// Taking a photo without a camera gives the general error.
		assertEquals("Es ist ein Fehler aufgetreten. Bitte versuchen Sie es noch einmal.", latestMessage());
	}

	@Test
	public void galleryPickOpensEditorAndCancelDoesNothing() {
		// Registers Gallery for the media authority, which EXTERNAL_CONTENT_URI uses.
		Robolectric.setupContentProvider(Gallery.class, "media");
		CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
		activity.findViewById(R.id.pickImageButton).performClick();
		Intent pick = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());

		// A cancelled pick starts nothing.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(activity).getNextStartedActivity());
		Uri photo = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7");
		// The path that Gallery returns for the picked item goes to the editor.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
		Intent edit = shadowOf(activity).getNextStartedActivity();
		assertEquals(EditActivity.class.getName(), SplashScreenTest.resolve(activity, edit).getClassName());
		assertEquals("/sdcard/DCIM/foto.jpg", edit.getStringExtra("UserImageFile"));

		Robolectric.setupContentProvider(CloudGallery.class, "cloud");
		// A provider under another authority that gives no path leads to an error dialog and no
		// editor.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://cloud/7")));
		assertEquals("Das Bild konnte nicht geöffnet werden.", latestMessage());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void screenOffLeavesCameraScreen() {
		CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
		activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		// The receiver runs only when the main looper is idled. Screen on leaves the screen open,
		// while screen off finishes it.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isFinishing());
		activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

}
