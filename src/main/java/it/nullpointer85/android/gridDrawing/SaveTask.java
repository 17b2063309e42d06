/*
 * Runs exportImage in the background behind a non-cancelable "Saving..." dialog, which
 * onPreExecute builds on the UI thread. The returned string is shown as a long toast once the
 * dialog is dismissed.
 */
package it.nullpointer85.android.gridDrawing;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

final class SaveTask extends AsyncTask {
	private ProgressDialog progressDialog;
	private MainActivity activity;

	@Override
	protected final Object doInBackground(Object... params) {
		return activity.exportImage();
	}

	@Override
	protected final void onPostExecute(Object result) {
		String s = (String) result;
		super.onPostExecute(s);
		progressDialog.dismiss();
		Toast.makeText(activity.getApplicationContext(), s,
				Toast.LENGTH_LONG).show();
	}

	SaveTask(MainActivity mainActivity) {
		activity = mainActivity;
	}

	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
		progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage("Saving...");
		progressDialog.setCancelable(false);
		progressDialog.show();
	}
}
