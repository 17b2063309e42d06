/*
 * Follows gestures on the main image and writes their state into shared fields of the activity.
 * touchMode 1 means one-finger panning, 2 means two-finger zooming and 0 means no gesture; both
 * modes start only in squareMode. Each lift of the last finger either starts a TapTimer for the
 * double-tap timeout or, if a timer is already waiting, cancels it, so only a lone tap reaches the
 * timer's preview. Nothing is handled while progressShown is set.
 */
package it.nullpointer85.android.gridDrawing;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

final class GestureTouchListener implements View.OnTouchListener {
	MainActivity activity;

	GestureTouchListener(MainActivity mainActivity) {
		activity = mainActivity;
	}

	@Override
	public final boolean onTouch(View view, MotionEvent event) {
		if (!activity.progressShown) {
			// Masking removes the pointer index from the action, so a second finger going down or
			// up matches the POINTER cases.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				activity.notMoved = true;
				activity.lastUpdateTime = SystemClock.elapsedRealtime();
				activity.touchStartX = event.getX();
				activity.touchStartY = event.getY();
				if (activity.squareMode) {
					activity.touchMode = 1;
					activity.touchX = activity.touchStartX;
					activity.touchY = activity.touchStartY;
				}
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				if (activity.squareMode) {
					activity.touchMode = 2;
					float deltaX = event.getX(0) - event.getX(1);
					float deltaY = event.getY(0) - event.getY(1);
					// The distance between the first two fingers becomes the zoom base, and each
					// move measures targetZoom the same way. For example, fingers at (0,0) and
					// (30,40) give 50.
					activity.baseZoom = Math.sqrt(deltaX * deltaX + deltaY
							* deltaY);
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				if (activity.squareMode) {
					activity.touchMode = 1;
					// Panning goes on from the finger that stays.
					int staying = event.getActionIndex() == 0 ? 1 : 0;
					// Without this reset, the next pan delta would be measured from the lifted
					// finger's last position and the image would jump.
					activity.touchX = event.getX(staying);
					activity.touchY = event.getY(staying);
				}
				break;
			case MotionEvent.ACTION_UP:
				activity.touchMode = 0;
				int x2 = (int) event.getX();
				int y2 = (int) event.getY();
				if (!activity.tapPending) {
					activity.tapPending = true;
				}
				// A first tap starts the timer. A second tap before the timer fires cancels it and
				// clears all three flags, so a double tap shows no preview.
				if (activity.countDownTimer == null && !activity.awaitingSecondTap) {
					activity.awaitingSecondTap = true;
					activity.countDownTimer = new TapTimer(this,
							ViewConfiguration.getDoubleTapTimeout(),
							50, x2, y2);
					activity.countDownTimer.start();
				} else if (activity.countDownTimer != null
						&& activity.awaitingSecondTap) {
					activity.tapPending = false;
					activity.countDownTimer.cancel();
					activity.countDownTimer = null;
					activity.awaitingSecondTap = false;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// Any move clears notMoved. TapTimer then falls back to measuring the distance
				// from touchStartX/Y.
				activity.notMoved = false;
				if (activity.touchMode == 2) {
					float deltaX = event.getX(0) - event.getX(1);
					float deltaY = event.getY(0) - event.getY(1);
					activity.targetZoom = Math.sqrt(deltaX * deltaX + deltaY
							* deltaY);
					if (activity.resizeGrid) {
						activity.zoom();
					}
				} else if (activity.touchMode == 1) {
					float x = event.getX();
					float y = event.getY();
					// The delta is measured against the previous event, and touchX/Y then advance
					// so that deltas never add up twice. For example, a move from x 100 to 112
					// with panScale 0.5 pans by 6.
					float panX = x - activity.touchX;
					float panY = y - activity.touchY;
					activity.touchX = x;
					activity.touchY = y;
					if (activity.moveGrid) {
						activity.imageView.panBy(activity.panScale * panX,
								activity.panScale * panY);
					}
				}
			}
		}
		// Returning false leaves the event unconsumed by this listener.
		return false;
	}
}
