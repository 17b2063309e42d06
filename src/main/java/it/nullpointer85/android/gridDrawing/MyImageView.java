package it.nullpointer85.android.gridDrawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.Arrays;

/**
 * Shows the photo fitted to the view with the grid drawn over it. Grid positions are in the
 * photo's own upright pixels: bitmap pixels times originalScale. In square mode the cells are
 * squares that can be moved (offsets) and resized (squareSide, 0 until the first pinch).
 */
public final class MyImageView extends ImageView {
	/**
	 * Photo pixels per bitmap pixel. For example, 2 when a 1400 wide photo is decoded at 700.
	 */
	float originalScale = 1;
	/**
	 * Screen pixels per bitmap pixel: the X scale of the image matrix.
	 */
	float scaleFactor = 1;
	int rows = 4, columns = 4;
	boolean squareMode;
	float squareSide, offsetX, offsetY;
	/**
	 * 100 leaves a channel unchanged.
	 */
	private int redScale = 100, greenScale = 100, blueScale = 100;
	private final Paint paint = new Paint();

	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(2);
	}

	private float photoWidth() {
		Drawable d = getDrawable();
		return d == null ? 0 : d.getIntrinsicWidth() * originalScale;
	}

	private float photoHeight() {
		Drawable d = getDrawable();
		return d == null ? 0 : d.getIntrinsicHeight() * originalScale;
	}

	private float side() {
		// A side of 0 means the width of one column. For example, 200 / 4 = 50.
		return squareSide > 0 ? squareSide : photoWidth() / columns;
	}

	float getColumnSize() {
		return squareMode ? side() : photoWidth() / columns;
	}

	float getRowSize() {
		return squareMode ? side() : photoHeight() / rows;
	}

	float getColumnLinePosition(int i) {
		// Line i is the (i + 1)th. Index -1 gives the offset itself.
		return (squareMode ? offsetX : 0) + (i + 1) * getColumnSize();
	}

	float getRowLinePosition(int i) {
		return (squareMode ? offsetY : 0) + (i + 1) * getRowSize();
	}

	/** In square mode, the lines that fall strictly inside the photo. */
	int getColumnLineCount() {
		// For example, width 200, offset -35 and side 100 give ceil(235 / 100) - 1 = 2.
		return squareMode ? (int) Math.ceil((photoWidth() - offsetX) / side()) - 1 : columns - 1;
	}

	int getRowLineCount() {
		return squareMode ? (int) Math.ceil((photoHeight() - offsetY) / side()) - 1 : rows - 1;
	}

	String columnLinesToString() {
		return linesToString(true);
	}

	String rowLinesToString() {
		return linesToString(false);
	}

	private String linesToString(boolean column) {
		float[] lines = new float[column ? getColumnLineCount() : getRowLineCount()];
		for (int i = 0; i < lines.length; i++) {
			lines[i] = column ? getColumnLinePosition(i) : getRowLinePosition(i);
		}
		return Arrays.toString(lines);
	}

	/**
	 * Moves the squares by dx, dy screen pixels; each offset is kept within (-side, 0].
	 */
	void panBy(float dx, float dy) {
		updateScaleFactor();
		// Screen pixels to photo pixels. For example, 24 screen pixels at 1.6 with an
		// originalScale of 1 gives 15.
		offsetX = wrap(offsetX + dx * originalScale / scaleFactor);
		offsetY = wrap(offsetY + dy * originalScale / scaleFactor);
		invalidate();
	}

	private void updateScaleFactor() {
		float[] values = new float[9];
		getImageMatrix().getValues(values);
		scaleFactor = values[Matrix.MSCALE_X];
	}

	private float wrap(float offset) {
		// Java's % keeps the sign. So -60 gives -10, while 10 gives 10 - 50 = -40. 0 stays 0.
		offset %= side();
		return offset > 0 ? offset - side() : offset;
	}

	void setRedScale(int percent) {
		redScale = percent;
	}

	void setGreenScale(int percent) {
		greenScale = percent;
	}

	void setBlueScale(int percent) {
		blueScale = percent;
	}

	/**
	 * Applies the three channel percents to the photo as a colour filter.
	 */
	void applyColors() {
		ColorMatrix matrix = new ColorMatrix();
		matrix.setScale(redScale / 100f, greenScale / 100f, blueScale / 100f, 1);
		setColorFilter(new ColorMatrixColorFilter(matrix));
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (getDrawable() == null) {
			return;
		}
		updateScaleFactor();
		Matrix matrix = new Matrix(getImageMatrix());
		// Photo pixels to screen pixels.
		matrix.preScale(1 / originalScale, 1 / originalScale);
		// Padding is added last, in screen pixels.
		matrix.postTranslate(getPaddingLeft(), getPaddingTop());
		int columnLines = getColumnLineCount();
		// Four floats a line (x0, y0, x1, y1): column lines first, then row lines.
		float[] lines = new float[4 * (columnLines + getRowLineCount())];
		for (int i = 0; i < lines.length / 4; i++) {
			boolean column = i < columnLines;
			float position = column ? getColumnLinePosition(i) : getRowLinePosition(i - columnLines);
			lines[4 * i] = column ? position : 0;
			lines[4 * i + 1] = column ? 0 : position;
			// Each line runs the full width or height of the photo.
			lines[4 * i + 2] = column ? position : photoWidth();
			lines[4 * i + 3] = column ? photoHeight() : position;
		}
		matrix.mapPoints(lines);
		canvas.drawLines(lines, paint);
	}
}
