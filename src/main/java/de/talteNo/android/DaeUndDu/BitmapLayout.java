/*
 * Renders the layout with all its children into a new bitmap of its current size, giving what is
 * on screen as one image.
 */
package de.talteNo.android.DaeUndDu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that can hand out what it draws, so the saved image is what the user sees.
 */
public class BitmapLayout extends RelativeLayout {

	public BitmapLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Bitmap toBitmap() {
		// Before layout the size is zero, and createBitmap then throws.
		Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		draw(new Canvas(bitmap));
		return bitmap;
	}

}
