/*
 * Shows one grid cell of the host image as its own zoomed view. The cell comes either from region
 * decoding of the original image stream, with any rotation undone, or from cropping the host's own
 * bitmap. Each constructor starts an ImageLoadTask. The task calls loadDetailVSquared when a
 * stream is set and loadDetailPre10 otherwise, and it sets the result on this view. Swipes, caught
 * through the gesture detector, move row and column by one, and each move starts a new load. Cell
 * column c runs from column line c-2 to line c-1 of the host, and rows work the same way.
 */
package it.nullpointer85.android.gridDrawing;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

import org.acra.ACRA;

public final class GridImageView extends ImageView {
	/**
	 * One-based cell indexes. SwipeGestureListener keeps them between 1 and the host's line count
	 * plus one.
	 */
	int row;
	int column;
	private GestureDetector.SimpleOnGestureListener gestureListener = new SwipeGestureListener(
			this);
	private GestureDetector gestureDetector = new GestureDetector(
			getContext(), gestureListener);
	MyImageView host;
	/**
	 * These sizes are copied from the host when the view is built. loadDetailPre10 uses them, so
	 * later changes to the host's grid do not reach them.
	 */
	private double columnWidth, rowHeight;
	private int bitmapWidth, bitmapHeight;
	private Bitmap bitmap;
	/**
	 * A non-null stream makes ImageLoadTask pick region decoding.
	 */
	InputStream stream;
	/**
	 * Created on the first load and reused for every later cell shown by this view.
	 */
	private BitmapRegionDecoder regionDecoder;
	/**
	 * Only 0, 90, 180 and 270 get their own bounds in loadDetailVSquared.
	 */
	private int rotation;

	private GridImageView(Context context) {
		super(context);
	}

	/**
	 * Shows a grid cell decoded from the original image stream.
	 */
	public GridImageView(Context context, float h, float w, int r, int c,
			InputStream s, int rotation, MyImageView host) {
		this(context);
		this.host = host;
		row = r;
		column = c;
		this.rotation = rotation;
		// For 90 and 270 degrees, h and w are stored swapped. The 90/270 branches of
		// loadDetailVSquared then bound x by the scaled bitmapHeight and y by the scaled
		// bitmapWidth.
		if (rotation == 0 || rotation == 180) {
			bitmapHeight = (int) h;
			bitmapWidth = (int) w;
		} else {
			bitmapHeight = (int) w;
			bitmapWidth = (int) h;
		}
		rowHeight = this.host.getRowSize();
		columnWidth = this.host.getColumnSize();
		stream = s;
		// Loading starts at once in the background, and the task shows the progress indicator.
		new ImageLoadTask(this, this).execute();
	}

	/**
	 * Shows a grid cell cropped from the bitmap of the host view.
	 */
	public GridImageView(Context context, int r, int c, MyImageView host) {
		this(context);
		this.host = host;
		rowHeight = this.host.getRowSize();
		columnWidth = this.host.getColumnSize();
		row = r;
		column = c;
		Drawable tmp = host.getDrawable();
		BitmapDrawable db = null;
		// Only a BitmapDrawable host gives a bitmap to crop. With any other drawable, no load task
		// starts and this view stays empty.
		if (tmp instanceof BitmapDrawable) {
			db = (BitmapDrawable) this.host.getDrawable();
		}
		if (db != null) {
			bitmap = db.getBitmap();
			bitmapHeight = bitmap.getHeight();
			bitmapWidth = bitmap.getWidth();
			new ImageLoadTask(this, this).execute();
		}
	}

	/**
	 * Crops the cell from the host bitmap, using line positions directly as pixels. A cell whose
	 * left line rounds to 0 takes the next line's position as its width; otherwise the width is
	 * the rounded columnWidth minus 1. For example, with columnWidth 100.4 and line column-2 at
	 * 300, the crop starts at x 300 and is 99 wide.
	 */
	Bitmap loadDetailPre10() {
		Log.d("GDA log", "setImageDetailPre10VSquared");
		Bitmap detailGridImage = null;
		int left = Math.round(host.getColumnLinePosition(column - 2));
		int top = Math.round(host.getRowLinePosition(this.row - 2));
		int width, height;
		if (left == 0) {
			width = Math.round(host.getColumnLinePosition(column - 1));
		} else {
			width = (int) Math.round(columnWidth) - 1;
		}
		if (top == 0) {
			height = Math.round(host.getRowLinePosition(this.row - 1));
		} else {
			height = (int) Math.round(rowHeight);
		}
		// riquadri che partono da zero fuori dai bordi
		if (left < 0)
			left = 0;
		if (top < 0)
			top = 0;
		// Clamping keeps the rectangle inside the bitmap. For example, left 950 with width 100 on
		// a 1000-wide bitmap gives width 50.
		if (left + width > bitmapWidth)
			width = bitmapWidth - left;
		if (top + height > bitmapHeight)
			height = bitmapHeight - top;
		try {
			// On failure, the grid geometry is sent to ACRA and null is returned. ImageLoadTask
			// answers a null result by requesting a redraw.
			detailGridImage = Bitmap.createBitmap(bitmap, left, top,
					width, height);
		} catch (Exception e) {
			ACRA.getErrorReporter().putCustomData("metodo", "setImageDetailPre10VSquared");
			ACRA.getErrorReporter().putCustomData("imageW", "" + bitmapWidth);
			ACRA.getErrorReporter().putCustomData("imageH", "" + bitmapHeight);
			ACRA.getErrorReporter().putCustomData("colonna", "" + column);
			ACRA.getErrorReporter().putCustomData("riga", "" + this.row);
			ACRA.getErrorReporter().putCustomData("colonnaW", "" + columnWidth);
			ACRA.getErrorReporter().putCustomData("rigaH", "" + rowHeight);
			ACRA.getErrorReporter().putCustomData("left", "" + left);
			ACRA.getErrorReporter().putCustomData("top", "" + top);
			ACRA.getErrorReporter().putCustomData("width", "" + width);
			ACRA.getErrorReporter().putCustomData("height", "" + height);
			ACRA.getErrorReporter().putCustomData("getColonneToString", "" + host.columnLinesToString());
			ACRA.getErrorReporter().putCustomData("getRigheToString", "" + host.rowLinesToString());
			ACRA.getErrorReporter().putCustomData("scaleFactor", ""+host.scaleFactor);
			ACRA.getErrorReporter().putCustomData("scaleFromOriginalImageFile", ""+host.originalScale);
			ACRA.getErrorReporter().handleException(e);
		}
		// attivo questo metodo per liberare la memoria
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			// Before Honeycomb, the bitmap this view shows now is recycled before the new one is
			// set on it.
			BitmapDrawable toClear = (BitmapDrawable) getDrawable();
			if (toClear != null) {
				Bitmap toRecycle = toClear.getBitmap();
				if (toRecycle != null && !toRecycle.isRecycled()) {
					toRecycle.recycle();
				}
			}
		}
		return detailGridImage;
	}

	/**
	 * Decodes the cell region from the original image stream and rotates it.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1) 
	Bitmap loadDetailVSquared() {
		// The bounds start at -1 so that the failure report below can show any bound that was
		// never computed.
		Log.d("GDA log", "setImageDetailVSquared");
		int left = -1, top = -1, right = -1, bottom = -1;
		Bitmap detailGridImage = null;
		try {
			if (regionDecoder == null) {
				// Making the decoder reads the stream once; later loads reuse the decoder.
				regionDecoder = BitmapRegionDecoder.newInstance(stream, false);
			}
			// Line positions are used unscaled, while these scaled sizes serve as the far edges
			// for mirroring and clamping.
			float imageHOriginal = bitmapHeight * host.originalScale;
			float imageWOriginal = bitmapWidth * host.originalScale;
			left = Math.round(host.getColumnLinePosition(column - 2));
			top = Math.round(host.getRowLinePosition(this.row - 2));
			if (rotation == 0) {
				right = Math.round(host.getColumnLinePosition(column - 1));
				bottom = Math.round(host.getRowLinePosition(this.row - 1));
			} else if (rotation == 90) {
				int newTop = Math.round(imageWOriginal - host.getColumnLinePosition(column - 1));
				right = Math.round(host.getRowLinePosition(row - 1));
				bottom = Math.round(imageWOriginal - host.getColumnLinePosition(column - 2));
				left = top;
				top = newTop;
			} else if (rotation == 180) {
				// For 180 degrees, both axes are mirrored, so the higher line becomes the left or
				// top edge.
				int newLeft = Math.round(imageWOriginal - host.getColumnLinePosition(this.column - 1));
				int newTop = Math.round(imageHOriginal - host.getRowLinePosition(this.row - 1));
				right = Math.round(imageWOriginal - host.getColumnLinePosition(column - 2));
				bottom = Math.round(imageHOriginal - host.getRowLinePosition(this.row - 2));
				left = newLeft;
				top = newTop;
			} else if (rotation == 270) {
				int newLeft = Math.round(imageHOriginal - host.getRowLinePosition(this.row - 1));
				int newTop = left;
				right = Math.round(imageHOriginal - host.getRowLinePosition(this.row - 2));
				bottom = Math.round(host.getColumnLinePosition(this.column - 1));
				left = newLeft;
				top = newTop;
			} else {
				// For any other angle, left and top end up at 0, while right and bottom stay at
				// -1.
				left = -1;
				top = -1;
			}
			Log.d("GDA log", "scalefactor " + host.scaleFactor);
			Log.d("GDA log", "scalefromoriginalimagefile " + host.originalScale);
			if (left < 0) left = 0;
			if (top < 0) top = 0;
			// Following the swap made in the constructor, x is capped by the scaled height and y
			// by the scaled width.
			if (rotation == 90 || rotation == 270) {
				if (right > imageHOriginal) right = Math.round(imageHOriginal);
				if (bottom > imageWOriginal) bottom = Math.round(imageWOriginal);
			} else {
				if (right > imageWOriginal) right = Math.round(imageWOriginal);
				if (bottom > imageHOriginal) bottom = Math.round(imageHOriginal);
			}
			Rect select = new Rect(left, top, right, bottom);
			Log.d("GDA log", select.toString());
			if (regionDecoder != null) {
				try {
					BitmapFactory.Options bOptions = new BitmapFactory.Options();
					// A failed decode is reported to ACRA and leaves the result null. The width
					// and height keys carry right and bottom.
					detailGridImage = regionDecoder.decodeRegion(select, bOptions);
				} catch (Exception e) {
					ACRA.getErrorReporter().putCustomData("metodo", "setImageDetailVSquared");
					ACRA.getErrorReporter().putCustomData("imageW", "" + bitmapWidth);
					ACRA.getErrorReporter().putCustomData("imageWOriginal", "" + imageWOriginal);
					ACRA.getErrorReporter().putCustomData("imageH", "" + bitmapHeight);
					ACRA.getErrorReporter().putCustomData("imageHOriginal", "" + imageHOriginal);
					ACRA.getErrorReporter().putCustomData("colonna", "" + column);
					ACRA.getErrorReporter().putCustomData("riga", "" + this.row);
					ACRA.getErrorReporter().putCustomData("left", "" + left);
					ACRA.getErrorReporter().putCustomData("top", "" + top);
					ACRA.getErrorReporter().putCustomData("width", "" + right);
					ACRA.getErrorReporter().putCustomData("height", "" + bottom);
					ACRA.getErrorReporter().putCustomData("rotation", "" + rotation);
					ACRA.getErrorReporter().putCustomData("getColonneToString", "" + host.columnLinesToString());
					ACRA.getErrorReporter().putCustomData("getRigheToString", "" + host.rowLinesToString());
					ACRA.getErrorReporter().putCustomData("scaleFactor", ""+host.scaleFactor);
					ACRA.getErrorReporter().putCustomData("scaleFromOriginalImageFile", ""+host.originalScale);
					ACRA.getErrorReporter().putCustomData("getReloadDetailInPre10Mode", ""+MainActivity.getInstance().getDrawPending());
					ACRA.getErrorReporter().handleException(e);
				}
			}
			// A null region returns before rotation, and ImageLoadTask then requests a redraw.
			if (detailGridImage == null) {
				return null;
			}
			// rotation
			if (rotation != 0) {
				// Turning the region by the same angle with filtering makes it upright. For
				// example, at 90 degrees a 150x100 region becomes 100x150.
				Matrix matrix = new Matrix();
				matrix.postRotate(rotation);
				detailGridImage = Bitmap.createBitmap(detailGridImage, 0, 0,
						detailGridImage.getWidth(), detailGridImage.getHeight(),
						matrix, true);
			}
		} catch (IOException e) {
			// Only failure to create the decoder reaches this point. It is printed, and null is
			// returned.
			e.printStackTrace();
			return null;
		}
		// attivo questo metodo per liberare la memoria
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			// The same release of the old bitmap before Honeycomb as in loadDetailPre10.
			BitmapDrawable toClear = (BitmapDrawable) getDrawable();
			if (toClear != null) {
				Bitmap toRecycle = toClear.getBitmap();
				if (toRecycle != null && !toRecycle.isRecycled()) {
					toRecycle.recycle();
				}
			}
		}
		return detailGridImage;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch goes to the gesture detector, so only swipes act on this view.
		return gestureDetector.onTouchEvent(event);
	}
}
