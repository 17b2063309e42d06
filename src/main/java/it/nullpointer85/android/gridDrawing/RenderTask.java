/*
 * Decodes photoUri in the background, passing the two Integer parameters on to
 * decodeSampledBitmap. If the bitmap and view both survive, copyBitmapThroughFile takes the
 * bitmap. Progress, shown at construction, is hidden in every case.
 */
package it.nullpointer85.android.gridDrawing;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

final class RenderTask extends AsyncTask {
	private MainActivity owner;
	private final WeakReference viewRef;

	@Override
	protected final Object doInBackground(Object... params) {
		// execute must be given at least two Integer values.
		Integer[] p = (Integer[]) params;
		return owner.decodeSampledBitmap(owner.photoUri, p[0].intValue(),
				p[1].intValue());
	}

	@Override
	protected final void onPostExecute(Object result) {
		Bitmap mBitmap = (Bitmap) result;
		if (viewRef != null && mBitmap != null) {
			final ImageView iv = (ImageView) viewRef.get();
			if (iv != null) {
				owner.copyBitmapThroughFile(mBitmap);
			}
		}
		owner.hideProgress();
	}

	public RenderTask(MainActivity mainActivity, ImageView i) {
		owner = mainActivity;
		mainActivity.showProgress();
		viewRef = new WeakReference(i);
	}
}
