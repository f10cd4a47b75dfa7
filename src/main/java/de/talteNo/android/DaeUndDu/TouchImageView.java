/*
 * Places an image through a matrix chosen per orientation: the shared user matrix when one is set,
 * else the normal one the owner gave. An active view reduces each touch to a point (the first
 * finger, or the midpoint of the first two) and a spacing. A move with the same finger count
 * shifts the image by the point's change and, with two fingers, scales it by the spacing ratio.
 * The result becomes the static user matrix, so all instances and later screens use it until it is
 * replaced.
 */
package de.talteNo.android.DaeUndDu;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Shows its image through a matrix for the current orientation. An active view moves the image
 * with one finger and zooms it with two; the result is kept as the user's matrix for that
 * orientation, which is static so that it outlives a rotation.
 */
public class TouchImageView extends ImageView {

	/**
	 * Shared by all instances; null means each view falls back to its own normal matrix.
	 */
	private static Matrix userPortraitMatrix;
	private static Matrix userLandscapeMatrix;

	private Matrix portraitMatrix;
	private Matrix landscapeMatrix;
	private boolean active = true;

	// The gesture as last seen: pointer count, midpoint and spacing of the first two pointers.
	private int lastPointers;
	private float lastX, lastY, lastSpacing;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	public static void setUserPortraitMatrix(Matrix matrix) {
		userPortraitMatrix = matrix;
	}

	public static void setUserLandscapeMatrix(Matrix matrix) {
		userLandscapeMatrix = matrix;
	}

	public void setPortraitMatrix(Matrix matrix) {
		portraitMatrix = matrix;
		applyMatrix();
	}

	public void setLandscapeMatrix(Matrix matrix) {
		landscapeMatrix = matrix;
		applyMatrix();
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	private boolean isPortrait() {
		// Every orientation other than landscape, including undefined, counts as portrait.
		return getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * The user's matrix for the current orientation while one is set, else the normal one.
	 */
	private Matrix currentMatrix() {
		if (isPortrait()) {
			return userPortraitMatrix != null ? userPortraitMatrix : portraitMatrix;
		}
		return userLandscapeMatrix != null ? userLandscapeMatrix : landscapeMatrix;
	}

	private void applyMatrix() {
		Matrix matrix = currentMatrix();
		// With neither matrix set, the view keeps its current image matrix.
		if (matrix != null) {
			setImageMatrix(matrix);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!active) {
			return false;
		}
		int pointers = event.getPointerCount();
		float x = event.getX(0);
		float y = event.getY(0);
		float spacing = 0;
		// Example: fingers at (80,100) and (120,100) give spacing 40 and the point (100,100).
		if (pointers > 1) {
			float dx = event.getX(1) - x;
			float dy = event.getY(1) - y;
			spacing = (float) Math.sqrt(dx * dx + dy * dy);
			x += dx / 2;
			y += dy / 2;
		}
		// A move goes on from the last event only while the same fingers are down.
		if (event.getActionMasked() == MotionEvent.ACTION_MOVE && pointers == lastPointers) {
			// The matrix is copied so that the normal matrix passed in by the owner is never
			// changed.
			Matrix matrix = new Matrix(currentMatrix());
			matrix.postTranslate(x - lastX, y - lastY);
			// The check avoids dividing by zero after a one-finger event. A spacing of 40 and then
			// 80 doubles the size about the midpoint.
			if (pointers > 1 && lastSpacing > 0) {
				matrix.postScale(spacing / lastSpacing, spacing / lastSpacing, x, y);
			}
			if (isPortrait()) {
				userPortraitMatrix = matrix;
			} else {
				userLandscapeMatrix = matrix;
			}
			setImageMatrix(matrix);
		}
		lastPointers = pointers;
		lastX = x;
		lastY = y;
		lastSpacing = spacing;
		// Consuming the event keeps the rest of the gesture coming; an inactive view returns false
		// and so gets none of it.
		return true;
	}

}
