/*
 * Builds the settings screen from one of two XML resources, chosen by whether isProVersion reports
 * the pro version for the hosting activity.
 */
package it.nullpointer85.android.gridDrawing;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.nullpointer85.android.gridDrawing.R;

public final class SettingsFragment extends PreferenceFragment {
	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (MainActivity.isProVersion(getActivity()) ) {
			addPreferencesFromResource(R.xml.settings_screen_pro);
		} else {
			addPreferencesFromResource(R.xml.settings_screen);
		}
	}
}
