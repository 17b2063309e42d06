/*
 * Loads one grid cell's bitmap off the UI thread, with region decoding when the owner has a stream
 * and cropping otherwise. The constructor shows the progress indicator. A non-null result is set
 * on the still-living view and progress is hidden; a null result requests a redraw instead. Only
 * the view is held weakly.
 */
package it.nullpointer85.android.gridDrawing;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

final class ImageLoadTask extends AsyncTask {
	private GridImageView owner;
	private final WeakReference imageRef;

	@Override
	protected final Object doInBackground(Object... params) {
		if (owner.stream != null) {
			return owner.loadDetailVSquared();
		} else {
			return owner.loadDetailPre10();
		}
	}

	@Override
	protected final void onPostExecute(Object result) {
		Bitmap b = (Bitmap) result;
		if (imageRef != null && b != null) {
			GridImageView imageView = (GridImageView) imageRef.get();
			if (imageView != null) {
				imageView.setImageBitmap(b);
				MainActivity.getInstance().hideProgress();
			}
		} else {
			MainActivity.getInstance().requestRedraw();
		}
	}

	public ImageLoadTask(GridImageView owner, GridImageView i) {
		this.owner = owner;
		MainActivity.getInstance().showProgress();
		imageRef = new WeakReference(i);
	}
}
