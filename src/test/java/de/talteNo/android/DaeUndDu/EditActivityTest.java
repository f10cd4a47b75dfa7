/*
 * Drives the edit screen under Robolectric with native graphics. It covers loading the user's
 * photo from a file path or from raw bytes under the chosen band, moving and zooming the band by
 * touch and keeping that per orientation, and saving the composed image to media storage with the
 * share choice that follows. Helpers build JPEG photos and synthetic one- and two-finger touch
 * events. A shadow that refuses broadcasts checks saving on a platform that forbids them.
 */
package de.talteNo.android.DaeUndDu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditActivityTest {

	/** A newer platform, which sends the media broadcasts only itself. */
	@Implements(className = ShadowContextImpl.CLASS_NAME)
	public static class SystemBroadcasts extends ShadowContextImpl {
		@Implementation
		protected void sendBroadcast(Intent intent) {
			throw new SecurityException("Permission Denial: not allowed to send broadcast " + intent.getAction());
		}
	}

	/** A blue photo of the given size, as JPEG bytes. */
	static byte[] photo(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// The photo is solid blue so that any of its pixels can be checked, although JPEG may
		// shift the colour slightly.
		bitmap.eraseColor(Color.BLUE);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
		return jpeg.toByteArray();
	}

	static File photoFile() throws Exception {
		// The file name is the same on each call, so the file is overwritten with a 60 by 80
		// photo.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "foto.jpg");
		FileOutputStream out = new FileOutputStream(file);
		out.write(photo(60, 80));
		out.close();
		return file;
	}

	static Bitmap userBitmap(Activity activity) {
		return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.userImage)).getDrawable()).getBitmap();
	}

	static void assertBlue(int colour) {
		// Thresholds rather than equality tolerate JPEG's lossy colours.
		assertTrue(Color.blue(colour) > 200 && Color.red(colour) < 50 && Color.green(colour) < 50);
	}

	@Test
	public void showsPhotoUnderChosenBandAndHintsOnce() throws Exception {
		// The motif is stored before the activity is built, so the green band2 shows from the
		// start.
		RuntimeEnvironment.getApplication().getSharedPreferences("DAE_UND_DU", 0).edit()
				.putInt("bandMotiv", R.drawable.band2).commit();
		Intent intent = new Intent().putExtra("UserImageFile", photoFile().getPath());
		EditActivity activity = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
		assertEquals(60, userBitmap(activity).getWidth());
		assertBlue(userBitmap(activity).getPixel(30, 40));
		assertEquals(CameraActivityTest.GREEN, CameraActivityTest.bandColour(activity));
		assertEquals(activity.getString(R.string.edit_help), CameraActivityTest.latestMessage());

		ShadowAlertDialog.reset();
		// Raw JPEG bytes under UserImage are the second way in. No hint shows now because it was
		// shown once above.
		intent = new Intent().putExtra("UserImage", photo(30, 20));
		activity = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
		assertEquals(30, userBitmap(activity).getWidth());
		assertNull(CameraActivityTest.latestMessage());
	}

	static void touch(ImageView view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Sends a single-pointer event at (x, y) with no meta state.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	static void pinch(ImageView view, int action, float spread) {
		MotionEvent.PointerCoords left = new MotionEvent.PointerCoords();
		MotionEvent.PointerCoords right = new MotionEvent.PointerCoords();
		// Both fingers lie on y = 100, placed symmetrically about x = 100. The midpoint stays at
		// (100,100) and the spacing is twice spread.
		left.x = 100 - spread;
		right.x = 100 + spread;
		left.y = right.y = 100;
		// The trailing arguments are meta state 0, precisions 1 and 1, then device, edge flags,
		// source and flags, all 0. No pointer index is encoded in the action.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 2, new int[] {0, 1},
				new MotionEvent.PointerCoords[] {left, right}, 0, 1, 1, 0, 0, 0, 0));
	}

	static ImageView editBand() {
		// Builds a fresh edit screen with no photo extras.
		return Robolectric.buildActivity(EditActivity.class).setup().get().findViewById(R.id.bandImage);
	}

	@Test
	public void dragAndPinchMoveBandKeptPerOrientationUntilCameraScreen() {
		ImageView band = editBand();
		Matrix dragged = new Matrix(band.getImageMatrix());
		dragged.postTranslate(30, 50);
		// Down at (100,100) sets the baseline. The moves to (110,120) and then (130,150) add
		// (10,20) and (20,30), making (30,50) in all, and up only records the point.
		touch(band, MotionEvent.ACTION_DOWN, 100, 100);
		touch(band, MotionEvent.ACTION_MOVE, 110, 120);
		touch(band, MotionEvent.ACTION_MOVE, 130, 150);
		touch(band, MotionEvent.ACTION_UP, 130, 150);
		assertEquals(dragged, band.getImageMatrix());

		// A rotation builds the screen anew.
		RuntimeEnvironment.setQualifiers("+land");
		// These are fixed values for the default landscape screen. The user landscape matrix was
		// never set, so the normal one applies.
		Matrix landscape = new Matrix();
		landscape.postScale(1.1395018f, 1.1395018f, 0.0f, 0.0f);
		landscape.postTranslate(-1.7338333f, -130.7954f);
		assertEquals(landscape, editBand().getImageMatrix());
		RuntimeEnvironment.setQualifiers("+port");
		// The dragged portrait placement survives the rebuild because the user matrices are
		// static.
		band = editBand();
		assertEquals(dragged, band.getImageMatrix());

		// Two fingers twice as far apart zoom the band to twice its size about their midpoint.
		pinch(band, MotionEvent.ACTION_POINTER_DOWN, 20);
		pinch(band, MotionEvent.ACTION_MOVE, 40);
		dragged.postScale(2, 2, 100, 100);
		assertEquals(dragged, band.getImageMatrix());

		// The camera screen starts over with the normal placement, and there touch moves nothing.
		band = Robolectric.buildActivity(CameraActivity.class).setup().get().findViewById(R.id.bandImage);
		// Touch is ignored here, and the reset placement also holds for a later edit screen.
		Matrix normal = new Matrix(band.getImageMatrix());
		touch(band, MotionEvent.ACTION_DOWN, 100, 100);
		touch(band, MotionEvent.ACTION_MOVE, 130, 150);
		assertEquals(normal, band.getImageMatrix());
		assertEquals(normal, editBand().getImageMatrix());
	}

	@Test
	public void tickSavesComposedImageAndOffersShare() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent intent = new Intent().putExtra("UserImageFile", photoFile().getPath());
		EditActivity activity = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
		((ViewGroup) activity.findViewById(R.id.actionBar)).getChildAt(1).performClick();

		// One file is expected after a single press of the tick, which is action bar child 1.
		File[] saved = new File(Environment.getExternalStorageDirectory(), "media").listFiles();
		assertEquals(1, saved.length);
		// The name is DAE-und-ICH- followed by five two-digit groups and one four-digit group.
		assertTrue(saved[0].getName().matches("DAE-und-ICH-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d{4}\\.jpg"));
		Bitmap image = BitmapFactory.decodeFile(saved[0].getPath());
		// Pixel (100,45) must show the reddish band and (100,200) the blue photo, so the saved
		// file holds both layers.
		int band = image.getPixel(100, 45);
		assertTrue(Color.red(band) > 180 && Color.blue(band) < 90);
		assertBlue(image.getPixel(100, 200));
		// The image is registered with the media store, and a media-mounted broadcast is sent.
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getUri());
		assertEquals(Intent.ACTION_MEDIA_MOUNTED,
				shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());

		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		// Item 0 starts a chooser whose wrapped intent sends the JPEG with the mail subject. Item
		// 1 keeps the screen open, and item 2 finishes it with RESULT_OK.
		shadowOf(choice).clickOnItem(0);
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/jpeg", send.getType());
		assertEquals(Uri.fromFile(saved[0]), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals(activity.getString(R.string.mail_subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
		shadowOf(choice).clickOnItem(1);
		assertFalse(activity.isFinishing());
		shadowOf(choice).clickOnItem(2);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	@Test
	@Config(shadows = SystemBroadcasts.class)
	public void tickTellsWhetherImageWasSaved() throws Exception {
		// A file where the media folder belongs keeps the image from being written.
		File media = new File(Environment.getExternalStorageDirectory(), "media");
		media.getParentFile().mkdirs();
		media.createNewFile();
		EditActivity activity = Robolectric.buildActivity(EditActivity.class).setup().get();
		View tick = ((ViewGroup) activity.findViewById(R.id.actionBar)).getChildAt(1);
		tick.performClick();
		// The blocked write is reported.
		assertEquals("Das Bild konnte nicht gespeichert werden.", CameraActivityTest.latestMessage());

		media.delete();
		// With the folder free, the tick saves one file and reports success, even though every
		// broadcast throws.
		tick.performClick();
		assertEquals("Bild wurde in der Galerie gespeichert.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals(1, media.listFiles().length);
	}

}
