/*
 * Drives MainActivity under Robolectric and checks what touches do to the grid and the cell
 * preview. tap and release feed touches through the activity and run the main looper past the
 * double-tap timeout. They then return the preview dialog's view if one is showing, after waiting
 * for progressShown to become false. The tests cover a single tap, touches that must open nothing,
 * swipes between cells in the preview, EXIF-turned photos, and square mode moved and resized by
 * drag and pinch.
 */
package it.nullpointer85.android.gridDrawing;

import static it.nullpointer85.android.gridDrawing.Photos.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.nullpointer85.android.gridDrawing.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** A 200 x 100 photo shown at 1.6 screen pixels a photo pixel, in a 4 x 4 grid. */
@RunWith(RobolectricTestRunner.class)
public class GridTest {
	static GridImageView tap(MainActivity activity, float x, float y) {
		touch(activity, MotionEvent.ACTION_DOWN, x, y);
		return release(activity, x, y);
	}

	/** Lifts the finger at x, y and waits out the double-tap timeout; the preview or null. */
	static GridImageView release(MainActivity activity, float x, float y) {
		touch(activity, MotionEvent.ACTION_UP, x, y);
		// Idles the main looper for longer than a double tap can take before looking for a dialog.
		shadowOf(Looper.getMainLooper()).idleFor(
				Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));
		Dialog dialog = ShadowDialog.getLatestDialog();
		// getLatestDialog can return a preview dismissed earlier, so a closed one counts as none.
		if (dialog == null || !dialog.isShowing()) {
			return null;
		}
		// The cell may still be decoding in the background.
		waitFor(() -> !activity.progressShown);
		// The preview is the first child of the dialog's content frame, where showCell put it.
		return (GridImageView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
	}

	static int colour(GridImageView preview) {
		Bitmap cell = ((BitmapDrawable) preview.getDrawable()).getBitmap();
		// The centre pixel, away from any edge of the cell.
		return cell.getPixel(cell.getWidth() / 2, cell.getHeight() / 2);
	}

	@Test
	public void tapShowsTheTappedCellAndBackClosesIt() throws Exception {
		// Photo pixel (125, 20): row 1, column 3, 50 x 25 pixels of green.
		GridImageView preview = tap(start(), 200, 100);
		assertEquals(1, preview.row);
		assertEquals(3, preview.column);
		// 200 / 4 by 100 / 4 photo pixels.
		assertEquals(50, preview.getDrawable().getIntrinsicWidth());
		assertEquals(25, preview.getDrawable().getIntrinsicHeight());
		assertEquals(Color.GREEN, colour(preview));
		ShadowDialog.getLatestDialog().onBackPressed();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void doubleTapTapOffThePhotoAndMovedTouchShowNothing() throws Exception {
		MainActivity activity = start();
		// A down and up without waiting make the next tap the second of a double tap, which opens
		// nothing.
		touch(activity, MotionEvent.ACTION_DOWN, 200, 100);
		touch(activity, MotionEvent.ACTION_UP, 200, 100);
		assertNull(tap(activity, 200, 100));
		// View y 20 lies above the photo: photo y 20 shows at view y 100, so the photo's top is at
		// 100 - 20 x 1.6 = 68.
		assertNull(tap(activity, 200, 20));
		touch(activity, MotionEvent.ACTION_DOWN, 200, 100);
		// A move of 6, 6 pixels between press and lift makes this a move, not a tap.
		touch(activity, MotionEvent.ACTION_MOVE, 206, 106);
		assertNull(release(activity, 206, 106));
	}

	@Test
	public void swipesMoveBetweenCellsAndStopAtTheEdges() throws Exception {
		MainActivity activity = start();
		GridImageView preview = tap(activity, 200, 100);
		// Right to left twice, down at row 1, up, left to right: row and column after each.
		int[][] flings = {{-200, 0, 1, 4}, {-200, 0, 1, 4}, {0, 200, 1, 4}, {0, -200, 2, 4},
				{200, 0, 2, 3}};
		// Each row holds dx, dy and the expected row and column. The second left swipe and the
		// downward one are held at the last column and the first row.
		for (int[] fling : flings) {
			// Each swipe is down at 0 ms, halfway at 20 ms and up at 40 ms.
			preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 250, 250, 0));
			preview.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE,
					250 + fling[0] / 2, 250 + fling[1] / 2, 0));
			preview.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP,
					250 + fling[0], 250 + fling[1], 0));
			waitFor(() -> !activity.progressShown);
			assertEquals(fling[2], preview.row);
			assertEquals(fling[3], preview.column);
		}
	}

	@Test
	public void turnedPhotosShowTheTappedCell() throws Exception {
		// EXIF orientation 6 asks for a 90-degree turn and 3 for 180; either way the taps must
		// land on the upright quarters.
		for (int[] turn : new int[][] {{90, 6}, {180, 3}}) {
			MainActivity activity = start(turned(turn[0], turn[1]));
			// View (200, 100) is photo pixel (125, 20), in the green top-right quarter.
			assertTrue(near(Color.GREEN, colour(tap(activity, 200, 100))));
			ShadowDialog.getLatestDialog().dismiss();
			// View (40, 211), with the top at 68, is photo pixel (25, about 89), in the blue
			// bottom-left quarter.
			assertTrue(near(Color.BLUE, colour(tap(activity, 40, 211))));
		}
	}

	static MainActivity dragAndPinch() throws Exception {
		// Square mode is stored before start so that onResume reads it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("square_mode", true).commit();
		MainActivity activity = start();
		activity.onContextItemSelected(new RoboMenuItem(R.id.move_grid));
		activity.onContextItemSelected(new RoboMenuItem(R.id.resize_grid));
		// Drags 16, 8 screen pixels (x 1.5 sensitivity), then pinches from 40 to 80 apart.
		touch(activity, MotionEvent.ACTION_DOWN, 100, 100);
		touch(activity, MotionEvent.ACTION_MOVE, 116, 108);
		// Second finger down, 40 pixels right of the first; its pointer index 1 sits above bit 8
		// of the action.
		touch(activity, MotionEvent.ACTION_POINTER_DOWN | 1 << 8, 116, 108, 156, 108);
		// The second finger moves out to 80 apart, doubling the squares' side.
		touch(activity, MotionEvent.ACTION_MOVE, 116, 108, 196, 108);
		return activity;
	}

	@Test
	public void dragMovesAndPinchResizesTheSquares() throws Exception {
		MainActivity activity = dragAndPinch();
		MyImageView view = activity.imageView;
		// Moved by 15, 7.5: offsets -35, -42.5; then sides of 100.
		assertEquals(65, view.getColumnLinePosition(0), 0.01);
		assertEquals(57.5, view.getRowLinePosition(0), 0.01);
		// ceil((200 + 35) / 100) - 1 = 2 column lines and ceil((100 + 42.5) / 100) - 1 = 1 row
		// line lie inside the photo.
		assertEquals(2, view.getColumnLineCount());
		assertEquals(1, view.getRowLineCount());
		// Both fingers move 20 left, the second lifts and the first drags on by 16, 15 photo pixels.
		touch(activity, MotionEvent.ACTION_MOVE, 96, 108, 176, 108);
		touch(activity, MotionEvent.ACTION_POINTER_UP | 1 << 8, 96, 108, 176, 108);
		touch(activity, MotionEvent.ACTION_MOVE, 112, 108);
		assertEquals(80, view.getColumnLinePosition(0), 0.01);
	}

	@Test
	public void offsetStaysWithinOneSideWithPartCellsAtTheEdgesAndSensitivityHasAFloor()
			throws Exception {
		MainActivity activity = dragAndPinch();
		MyImageView view = activity.imageView;
		// From -35 by -25, kept within (-50, 0].
		view.squareSide = 50;
		// -40 screen pixels are -25 photo pixels at 1.6, and -35 - 25 = -60 wraps to -10.
		view.panBy(-1.6f * 25, 0);
		assertEquals(-10, view.getColumnLinePosition(-1), 0.01);
		// ceil((200 + 10) / 50) - 1 = 4 lines, the last at -10 + 4 x 50 = 190, leaving part cells
		// at both edges.
		assertEquals(4, view.getColumnLineCount());
		assertEquals(190, view.getColumnLinePosition(3), 0.01);
		view.panBy(1.6f * 10, 0);
		// -10 + 10 = 0 stays 0 rather than becoming -50, the top of (-50, 0]; four whole cells
		// leave 3 lines.
		assertEquals(0, view.getColumnLinePosition(-1), 0.01);
		assertEquals(3, view.getColumnLineCount());
		((SeekBar) activity.findViewById(R.id.seekBarS)).setProgress(0);
		assertEquals(0.25f, activity.panScale, 0);
		assertEquals("0", activity.sensibilityView.getText().toString());
	}
}
