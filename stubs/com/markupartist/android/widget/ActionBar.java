/*
 * Lays out the home button first, then the title taking the spare width, then each added action's
 * button; a click runs that action.
 */
package com.markupartist.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the android-actionbar widget, which no registry serves: a bar with the home
 * action's button, the title and a button for each added action. A click on a button performs
 * its action.
 */
public class ActionBar extends LinearLayout {

	private final TextView title;

	public ActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER_VERTICAL);
		setBackgroundColor(Color.DKGRAY);
		title = new TextView(context);
		title.setTextColor(Color.WHITE);
		title.setPadding(12, 0, 12, 0);
		addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
	}

	public void setTitle(CharSequence text) {
		title.setText(text);
	}

	public void setHomeAction(Action action) {
		addView(newButton(action), 0);
	}

	public void addAction(Action action) {
		addView(newButton(action));
	}

	private ImageButton newButton(final Action action) {
		ImageButton button = new ImageButton(getContext());
		button.setImageResource(action.getDrawable());
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				action.performAction(view);
			}
		});
		return button;
	}

	public interface Action {
		int getDrawable();

		void performAction(View view);
	}

}
