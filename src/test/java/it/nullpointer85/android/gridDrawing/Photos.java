package it.nullpointer85.android.gridDrawing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test helpers: photos made on the fly, the activity started with one, touches, waiting. */
final class Photos {
	/** A photo whose quarters are red, green (top right), blue (bottom left) and white. */
	static Bitmap quarters(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		Paint paint = new Paint();
		int[] colours = {Color.RED, Color.GREEN, Color.BLUE};
		for (int i = 0; i < 3; i++) {
			paint.setColor(colours[i]);
			// i % 2 picks the column and i / 2 the row: red top left, green top right, blue bottom
			// left. The bottom right stays white.
			new Canvas(bitmap).drawRect(i % 2 * width / 2, i / 2 * height / 2,
					(i % 2 + 1) * width / 2, (i / 2 + 1) * height / 2, paint);
		}
		return bitmap;
	}

	static File write(Bitmap bitmap, String name) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// The file name's ending picks the format.
			bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG
					: Bitmap.CompressFormat.JPEG, 100, out);
		}
		return file;
	}

	/** A JPEG whose EXIF orientation says that it must be turned by degrees to show quarters. */
	static Uri turned(int degrees, int orientation) throws Exception {
		Matrix matrix = new Matrix();
		// Turned by -degrees, so the EXIF turn brings it back to quarters.
		matrix.postRotate(-degrees);
		Bitmap upright = quarters(200, 100);
		File file = write(Bitmap.createBitmap(upright, 0, 0, 200, 100, matrix, true), "t.jpg");
		ExifInterface exif = new ExifInterface(file.getPath());
		// ExifInterface takes the value as a string.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + orientation);
		exif.saveAttributes();
		return Uri.fromFile(file);
	}

	/** Starts with a 200 x 100 quarters photo, shown at 1.6 screen pixels a photo pixel. */
	static MainActivity start() throws Exception {
		return start(Uri.fromFile(write(quarters(200, 100), "p.png")));
	}

	static MainActivity start(Uri photo) {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_VIEW, photo)).setup().get();
		waitFor(() -> activity.imageView.getDrawable() != null);
		return activity;
	}

	/** Runs the main looper until the condition holds, background tasks included. */
	static void waitFor(BooleanSupplier condition) {
		// At most 500 rounds of 10 ms, about five seconds, then the assert fails.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				// The sleep lets background threads run between idles.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Sends a touch at view coordinates (one x, y pair a finger) through the activity. */
	static void touch(MainActivity activity, int action, float... xy) {
		int[] at = new int[2];
		// Events go through the activity, so view coordinates are moved to window coordinates.
		activity.imageView.getLocationInWindow(at);
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < properties.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = at[0] + xy[2 * i];
			coords[i].y = at[1] + xy[2 * i + 1];
		}
		// One pointer for each x, y pair given.
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, properties.length,
				properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
	}

	/** The view as the screen shows it. */
	static Bitmap shown(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
				Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** Whether two colours match, within JPEG's loss. */
	static boolean near(int expected, int actual) {
		// The summed channel differences must stay under 90.
		return Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected)
				- Color.green(actual)) + Math.abs(Color.blue(expected) - Color.blue(actual)) < 90;
	}
}
