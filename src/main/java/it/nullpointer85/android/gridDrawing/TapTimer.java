/*
 * Waits out the double-tap timeout after a lone tap, then clears the tap flags and the timer
 * reference on the activity. It shows a preview at the lift point when a photo is loaded and the
 * activity is resumed. Ticks are fixed at 50 ms and do nothing.
 */
package it.nullpointer85.android.gridDrawing;

import android.os.CountDownTimer;

final class TapTimer extends CountDownTimer {
	private GestureTouchListener outer;
	private final int startX;
	private final int startY;

	TapTimer(GestureTouchListener gestureTouchListener, long millisInFuture,
                    long countDownInterval, int x2, int y2) {
		super(millisInFuture, 50);
		outer = gestureTouchListener;
		startX = x2;
		startY = y2;
	}

	@Override
	public final void onTick(long millisUntilFinished) {

	}

	@Override
	public final void onFinish() {
		outer.activity.tapPending = false;
		outer.activity.countDownTimer = null;
		outer.activity.awaitingSecondTap = false;
		if (outer.activity.photoUri != null) {
			// The tap counts if no move was seen, or if the down and lift points differ by under
			// 10 pixels in x plus y. For example, (100,100) to (104,103) gives 7.
			if (outer.activity.notMoved
					|| (!outer.activity.notMoved && Math.abs(outer.activity.touchStartX
							- startX)
							+ Math.abs(outer.activity.touchStartY - startY) < 10)) {
				if (MainActivity.resumed) {
					outer.activity.showPreview(startX, startY);
				}
			}
		}
	}
}
