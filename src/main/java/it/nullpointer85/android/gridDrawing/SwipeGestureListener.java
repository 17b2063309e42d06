/*
 * Moves a GridImageView to the neighbouring cell when a fling is long and fast enough, then
 * reloads it. Horizontal directions are checked first, and the first direction that matches wins.
 * Scroll, tap, press and long press are left unhandled.
 */
package it.nullpointer85.android.gridDrawing;

import android.view.GestureDetector;
import android.view.MotionEvent;

final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
	private GridImageView owner;

	SwipeGestureListener(GridImageView gridImageView) {
		owner = gridImageView;
	}

	@Override
	public final boolean onDown(MotionEvent e) {
		// Returning true claims the down, so the detector goes on to see the whole gesture and can
		// report a fling.
		return true;
	}

	@Override
	public final boolean onFling(MotionEvent e1, MotionEvent e2,
			float velocityX, float velocityY) {
		try {
			// More than 500 pixels of vertical travel rejects the fling before any direction is
			// checked.
			if (Math.abs(e1.getY() - e2.getY()) > 500) {
				return false;
			}
			// swipe from right to left
			if (e1.getX() - e2.getX() > 120
					&& Math.abs(velocityX) > 200) {
				// A fling counts when it travels over 120 pixels at more than 200 pixels per
				// second. Moving on is allowed while column is at most the line count. For
				// example, with 3 lines, columns run from 1 to 4.
				if (owner.column > owner.host.getColumnLineCount()) {
					return true;
				}
				owner.column++;
			// swipe from left to right
			} else if (e2.getX() - e1.getX() > 120
					&& Math.abs(velocityX) > 200) {
				if (owner.column <= 1) {
					return true;
				}
				owner.column--;
			// swipe from bottom to up
			} else if (e1.getY() - e2.getY() > 120
					&& Math.abs(velocityY) > 200) {
				if (owner.row > owner.host.getRowLineCount()) {
					return true;
				}
				owner.row++;
			// swipe from up to bottom
			} else if (e2.getY() - e1.getY() > 120
					&& Math.abs(velocityY) > 200) {
				if (owner.row <= 1) {
					return true;
				}
				owner.row--;
			} else {
				return false;
			}
		} catch (Exception e) {
			// A failure, such as a missing start event, is printed and reported as an unhandled
			// fling.
			e.printStackTrace();
			return false;
		}
		// Only a real change of cell gets this far; blocked edge moves return true earlier without
		// a reload.
		new ImageLoadTask(owner, owner).execute();
		return true;
	}

	@Override
	public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public final boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public final void onShowPress(MotionEvent e) {
	}

	@Override
	public final void onLongPress(MotionEvent e) {
	}
}
