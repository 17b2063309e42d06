/*
 * Puts a SettingsFragment in as the whole content of the screen; MainActivity reads the grid
 * settings back in onResume.
 */
package it.nullpointer85.android.gridDrawing;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the settings screen.
 */
public final class SettingsActivity extends Activity {
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, new SettingsFragment()).commit();
	}
}
