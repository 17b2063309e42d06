/*
 * Turns a raw touch into a click: a down sets the pressed flag, and the next up clears it and
 * calls performClick once. Every touch event is consumed.
 */
package it.nullpointer85.android.gridDrawing;

import android.view.MotionEvent;
import android.view.View;

final class ClickTouchListener implements View.OnTouchListener {
	private boolean pressed = false;

	ClickTouchListener(MainActivity mainActivity) {
	}

	@Override
	public final boolean onTouch(View view, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			pressed = true;
			break;
		case MotionEvent.ACTION_UP:
			if (pressed) {
				pressed = false;
				view.performClick();
			}
			break;
		}
		return true;
	}
}
