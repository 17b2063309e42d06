/*
 * Stores the image named by the first String parameter through downloadImage under "temp", keeping
 * the result as photoUri. This happens off the UI thread. The image is then loaded on the UI
 * thread and marked as having come from an intent.
 */
package it.nullpointer85.android.gridDrawing;

import android.os.AsyncTask;

final class TempSaveTask extends AsyncTask {
	private MainActivity activity;

	@Override
	protected final Object doInBackground(Object... params) {
		String[] param = (String[]) params;
		activity.photoUri = activity.downloadImage("temp", param[0]);
		return null;
	}

	@Override
	protected final void onPostExecute(Object result) {
		activity.loadImage();
		activity.imageFromIntent = true;
		super.onPostExecute(result);
	}

	TempSaveTask(MainActivity mainActivity) {
		activity = mainActivity;
	}
}
