/*
 * Runs the app's one screen. It takes a photo from a view or send intent, from a web address or
 * from the picker, decodes it in the background at screen size and shows it in MyImageView, which
 * draws the grid over it. Web addresses go through TempSaveTask first, and local ones go straight
 * to loadImage. A touch is mapped back through the image matrix to photo pixels to find its row
 * and column. That cell then opens full screen in a GridImageView dialog, decoded from the photo
 * file or, after a failure, cut from the shown bitmap. onResume reloads the grid settings each
 * time the screen comes back.
 */
package it.nullpointer85.android.gridDrawing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import com.nullpointer85.android.gridDrawing.R;

/**
 * The main screen: the photo with its grid, the menu button, the sensitivity and colour bars.
 * The listeners and tasks read and write its state fields directly.
 */
public final class MainActivity extends Activity {
	/**
	 * Set in onCreate, so getInstance returns the activity created last, even if it has since been
	 * paused.
	 */
	private static MainActivity instance;
	/**
	 * Static, so every instance shares it; it is true from onResume to onPause.
	 */
	static boolean resumed = false;
	/**
	 * squareMode mirrors the preference read in onResume, and moveGrid and resizeGrid are flipped
	 * by the menu and drive its check marks. progressShown follows the progress bar through
	 * showProgress and hideProgress, and the tests wait for it to become false.
	 */
	boolean progressShown, notMoved, squareMode, tapPending, awaitingSecondTap, resizeGrid,
			moveGrid, imageFromIntent;
	long lastUpdateTime;
	/**
	 * panScale multiplies finger drags: at 1.5 a 16-pixel drag becomes 24 screen pixels, which at
	 * 1.6 screen pixels a photo pixel move the squares 15 photo pixels, as GridTest checks.
	 */
	float touchStartX, touchStartY, touchX, touchY, panScale = 1.5f;
	int touchMode;
	double baseZoom, targetZoom;
	TapTimer countDownTimer;
	MyImageView imageView;
	Uri photoUri;
	TextView sensibilityView, redPercentView, greenPercentView, bluePercentView;
	private ProgressBar progressBar;
	private boolean drawPending;
	// EXIF rotation of the shown photo: 0, 90, 180 or 270.
	private int rotation;
	/**
	 * The cell shown now; requestRedraw reopens its row and column.
	 */
	private GridImageView preview;
	/**
	 * Kept so that showCell can dismiss the earlier preview and at most one is open.
	 */
	private Dialog previewDialog;

	static MainActivity getInstance() {
		return instance;
	}

	/** The pro build is told by its package name. */
	static boolean isProVersion(Context context) {
		return context.getPackageName().endsWith(".pro");
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.main);
		imageView = (MyImageView) findViewById(R.id.imageView);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		sensibilityView = (TextView) findViewById(R.id.sensibilityView);
		redPercentView = (TextView) findViewById(R.id.redPercentView);
		greenPercentView = (TextView) findViewById(R.id.greenPercentView);
		bluePercentView = (TextView) findViewById(R.id.bluePercentView);
		imageView.setOnTouchListener(new GestureTouchListener(this));
		View menuButton = findViewById(R.id.menuButton);
		menuButton.setOnTouchListener(new ClickTouchListener(this));
		menuButton.setOnClickListener(new ContextMenuClickListener(this));
		// Needed for onCreateContextMenu to be called for the menu button.
		registerForContextMenu(menuButton);
		SeekBarListener seekBarListener = new SeekBarListener(this);
		// One listener serves the sensitivity bar and the red, green and blue bars.
		for (int id : new int[] {R.id.seekBarS, R.id.seekBarR, R.id.seekBarG, R.id.seekBarB}) {
			((SeekBar) findViewById(id)).setOnSeekBarChangeListener(seekBarListener);
		}
		Intent intent = getIntent();
		Uri uri = null;
		// A view intent carries the photo as its data and a send intent carries it as the stream
		// extra; any other start leaves uri null and the screen empty.
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			uri = intent.getData();
		} else if (Intent.ACTION_SEND.equals(intent.getAction())) {
			uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
		}
		if (uri != null) {
			// Web addresses are first downloaded into the cache by TempSaveTask; any other scheme,
			// such as file or content, is read through the content resolver.
			if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
				new TempSaveTask(this).execute(new String[] {uri.toString()});
			} else {
				photoUri = uri;
				loadImage();
			}
		}
	}

	@Override
	protected final void onResume() {
		super.onResume();
		resumed = true;
		// Read on every resume, not only at creation, so grid changes made in SettingsActivity
		// show when the user comes back.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		squareMode = preferences.getBoolean("square_mode", false);
		imageView.squareMode = squareMode;
		imageView.rows = readCount(preferences, "rows");
		imageView.columns = readCount(preferences, "columns");
		// Redraws the grid with the new counts and mode.
		imageView.invalidate();
	}

	/** A count that is not a whole number of at least 1 keeps the default, 4. */
	private static int readCount(SharedPreferences preferences, String key) {
		try {
			int count = Integer.parseInt(preferences.getString(key, "4"));
			if (count >= 1) {
				return count;
			}
		} catch (NumberFormatException e) {
		}
		return 4;
	}

	@Override
	protected final void onPause() {
		super.onPause();
		resumed = false;
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The menu is built afresh each time it opens, so the check marks always match moveGrid
		// and resizeGrid.
		getMenuInflater().inflate(R.menu.context_menu, menu);
		menu.findItem(R.id.move_grid).setChecked(moveGrid);
		menu.findItem(R.id.resize_grid).setChecked(resizeGrid);
	}

	@Override
	public final boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.load:
			// Request code 1 for the picker; onActivityResult does not check it, so any result
			// with data loads a photo.
			startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 1);
			return true;
		case R.id.save:
			// Saving runs in the background in SaveTask.
			new SaveTask(this).execute();
			return true;
		case R.id.settings:
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		case R.id.move_grid:
			// Read by the touch handling: GridTest turns both on before it drags and pinches the
			// squares.
			moveGrid = !moveGrid;
			return true;
		case R.id.resize_grid:
			resizeGrid = !resizeGrid;
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick, or one with no data, keeps the current photo.
		if (resultCode == RESULT_OK && data != null) {
			photoUri = data.getData();
			loadImage();
		}
	}

	void showProgress() {
		progressShown = true;
		progressBar.setVisibility(View.VISIBLE);
	}

	void hideProgress() {
		progressShown = false;
		progressBar.setVisibility(View.GONE);
	}

	/**
	 * Decodes photoUri in the background at the screen's size; a failed download left it null.
	 */
	void loadImage() {
		// Shows an alert and decodes nothing; LoadTest checks this message after a download from
		// an address the server does not serve.
		if (photoUri == null) {
			new AlertDialog.Builder(this).setMessage(R.string.image_not_loaded)
					.setPositiveButton(android.R.string.ok, new EmptyDialogListener(this)).show();
			return;
		}
		// A new photo is decoded from its own file again, so previews go back to reading cells
		// from the file until one fails.
		drawPending = false;
		// The screen's pixel size is the least size to keep when sampling, as the loop in
		// decodeSampledBitmap shows.
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		new RenderTask(this, imageView).execute(new Integer[] {metrics.widthPixels,
				metrics.heightPixels});
	}

	/**
	 * Decodes the photo with the largest power-of-two sample size that keeps it at least the
	 * requested size, and turns it upright by its EXIF orientation. Null when it cannot be read.
	 */
	Bitmap decodeSampledBitmap(Uri uri, int reqWidth, int reqHeight) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the size; no pixels are decoded and the call returns null.
			options.inJustDecodeBounds = true;
			decode(uri, options);
			// Kept before the second pass, which overwrites outWidth with the sampled width.
			int photoWidth = options.outWidth;
			options.inSampleSize = 1;
			// Example: a 4000 x 3000 photo for a 480 x 800 screen halves once, since 2000 >= 480
			// and 1500 >= 800. A second halving would give a height of 750, below 800, so the
			// photo decodes at 2000 x 1500. Width is compared with width whatever the turn.
			while (options.outWidth / (options.inSampleSize * 2) >= reqWidth
					&& options.outHeight / (options.inSampleSize * 2) >= reqHeight) {
				options.inSampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			Bitmap bitmap = decode(uri, options);
			// For a file that is not an image the first pass leaves outWidth and outHeight at -1,
			// so the loop stops at once and this decode gives null; LoadTest checks that nothing
			// is then shown.
			if (bitmap == null) {
				return null;
			}
			int orientation;
			// A third stream: each read of the photo opens its own, since a stream already read
			// cannot be read again.
			try (InputStream in = getContentResolver().openInputStream(uri)) {
				orientation = new ExifInterface(in).getAttributeInt(
						ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			}
			// Mirrored orientations and a missing tag give 0, so the bitmap is shown as decoded.
			rotation = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
					: orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
					: orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
			// Taken before turning, while the bitmap's width still matches photoWidth. Both sides
			// shrink by the same factor, so the ratio holds after a quarter turn too. Example:
			// 1400 wide decoded at 700 gives 2.
			imageView.originalScale = (float) photoWidth / bitmap.getWidth();
			if (rotation != 0) {
				Matrix matrix = new Matrix();
				matrix.postRotate(rotation);
				// Returns a new, turned bitmap; for 90 and 270 its width and height are swapped.
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
						matrix, true);
			}
			return bitmap;
		} catch (IOException e) {
			return null;
		}
	}

	private Bitmap decode(Uri uri, BitmapFactory.Options options) throws IOException {
		try (InputStream in = getContentResolver().openInputStream(uri)) {
			return BitmapFactory.decodeStream(in, null, options);
		}
	}

	/**
	 * Writes the decoded bitmap to the cache folder, frees it and shows the copy read back.
	 */
	void copyBitmapThroughFile(Bitmap bitmap) {
		File file = new File(getCacheDir(), "shown.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		bitmap.recycle();
		// Only after a successful write are the squares reset to the default side and no offset,
		// so the previous photo's squares do not carry over; a failed write shows the bitmap as it
		// is and keeps them.
		imageView.squareSide = 0;
		imageView.offsetX = 0;
		imageView.offsetY = 0;
		// The view now holds the copy read from shown.png, which the next load overwrites.
		imageView.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
	}

	/** HTTP GET of url into the cache file name; null on any failure. */
	Uri downloadImage(String name, String url) {
		File file = new File(getCacheDir(), name);
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				// Any status but 200 gives null; LoadTest's unserved address relies on this to
				// reach the alert.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				try (InputStream in = connection.getInputStream();
						FileOutputStream out = new FileOutputStream(file)) {
					byte[] buffer = new byte[8192];
					// read returns -1 at the end of the stream, which ends the loop.
					for (int n; (n = in.read(buffer)) > 0;) {
						out.write(buffer, 0, n);
					}
				}
			} finally {
				// Runs on every path, including the early return for a bad status.
				connection.disconnect();
			}
			return Uri.fromFile(file);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Shows full screen the cell under the touch at x, y on imageView; off the photo nothing.
	 */
	void showPreview(int x, int y) {
		// Inverts the image matrix to turn view coordinates, less padding, into pixels of the
		// shown bitmap.
		Matrix inverse = new Matrix();
		imageView.getImageMatrix().invert(inverse);
		float[] point = {x - imageView.getPaddingLeft(), y - imageView.getPaddingTop()};
		inverse.mapPoints(point);
		// Checked after the mapping but before any size is read; a touch outside the bitmap, or no
		// photo yet, opens nothing.
		if (imageView.getDrawable() == null || point[0] < 0 || point[1] < 0
				|| point[0] >= imageView.getDrawable().getIntrinsicWidth()
				|| point[1] >= imageView.getDrawable().getIntrinsicHeight()) {
			return;
		}
		// Cell c lies between lines c-2 and c-1.
		int column = 1;
		// Counts the lines left of and above the touch, comparing in photo pixels. From GridTest,
		// photo pixel (125, 20) of a 200 x 100 photo in a 4 x 4 grid meets column lines at 50, 100
		// and 150, so column climbs to 3. Its row lines are at 25, 50 and 75, so row stays 1.
		while (column <= imageView.getColumnLineCount()
				&& imageView.getColumnLinePosition(column - 1) <= point[0] * imageView.originalScale) {
			column++;
		}
		int row = 1;
		while (row <= imageView.getRowLineCount()
				&& imageView.getRowLinePosition(row - 1) <= point[1] * imageView.originalScale) {
			row++;
		}
		showCell(row, column);
	}

	private void showCell(int row, int column) {
		// After a failed decode, the cell is cut from the shown bitmap.
		if (drawPending) {
			preview = new GridImageView(this, row, column, imageView);
		} else {
			int width = imageView.getDrawable().getIntrinsicWidth();
			int height = imageView.getDrawable().getIntrinsicHeight();
			// For 90 and 270 the shown width and height swap back. A 200 x 100 upright bitmap came
			// from a stored 100 x 200, so the constructor gets 200 then 100: the stored height,
			// then the stored width.
			boolean quarter = rotation == 90 || rotation == 270;
			// The opened stream is handed to GridImageView and not closed here; if it cannot be
			// opened, no preview opens and any earlier one stays.
			try {
				// The size before the photo was turned upright.
				preview = new GridImageView(this, quarter ? width : height, quarter ? height : width,
						row, column, getContentResolver().openInputStream(photoUri), rotation,
						imageView);
			} catch (IOException e) {
				return;
			}
		}
		// At most one preview is open, because the earlier dialog is dismissed first.
		if (previewDialog != null) {
			previewDialog.dismiss();
		}
		previewDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		previewDialog.setContentView(preview);
		previewDialog.show();
	}

	boolean getDrawPending() {
		return drawPending;
	}

	/**
	 * A cell could not be decoded from the file: shows it again cropped from the shown bitmap.
	 */
	void requestRedraw() {
		// A second failure while already cutting from the shown bitmap only hides the progress
		// bar, so it does not lead back into showCell.
		if (drawPending) {
			hideProgress();
			return;
		}
		// Stays set until loadImage clears it for the next photo; a preview must be open, since
		// its row and column are shown again.
		drawPending = true;
		showCell(preview.row, preview.column);
	}

	/** Pinch in square mode: scales the squares' side by the change in finger distance. */
	void zoom() {
		// The new side is the current side times the ratio of finger distances. Then targetZoom
		// becomes the base, so the next call scales from here. Example: side 200 / 4 = 50 and a
		// pinch from 40 to 80 apart give 100.
		imageView.squareSide = (float) (imageView.getColumnSize() * targetZoom / baseZoom);
		baseZoom = targetZoom;
		// Keeps the offsets within the new side.
		imageView.panBy(0, 0);
	}

	/**
	 * Saves the photo as shown, with its colour changes and grid, as a PNG in the pictures folder.
	 * Returns the message for the toast.
	 */
	String exportImage() {
		// With nothing loaded, only the message is returned.
		if (imageView.getDrawable() == null) {
			return getString(R.string.nothing_to_save);
		}
		// Draws the whole view, so the saved picture has the colour filter and grid lines at
		// screen size, not at the photo's own size.
		Bitmap screen = Bitmap.createBitmap(imageView.getWidth(), imageView.getHeight(),
				Bitmap.Config.ARGB_8888);
		imageView.draw(new Canvas(screen));
		// Maps the bitmap's bounds into the view to find where the photo sits, then crops the
		// drawing to that rectangle, dropping the empty bands around it.
		RectF shown = new RectF(imageView.getDrawable().getBounds());
		imageView.getImageMatrix().mapRect(shown);
		shown.offset(imageView.getPaddingLeft(), imageView.getPaddingTop());
		Rect area = new Rect();
		shown.round(area);
		Bitmap photo = Bitmap.createBitmap(screen, area.left, area.top, area.width(),
				area.height());
		try {
			// A new name each time, "grid" plus a number, in the app's own pictures folder.
			File file = File.createTempFile("grid", ".png",
					getExternalFilesDir(Environment.DIRECTORY_PICTURES));
			try (FileOutputStream out = new FileOutputStream(file)) {
				photo.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			return getString(R.string.saved, file.getPath());
		} catch (IOException e) {
			// Any I/O failure becomes a message with the exception's text rather than an
			// exception.
			return getString(R.string.not_saved, e.getMessage());
		}
	}
}
