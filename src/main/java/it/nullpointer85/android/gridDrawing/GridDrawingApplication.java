package it.nullpointer85.android.gridDrawing;

import android.app.Application;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * Starts the error reporter. No report server is set, so the reports stay on the device.
 */
@ReportsCrashes(formKey = "")
public final class GridDrawingApplication extends Application {
	@Override
	public final void onCreate() {
		super.onCreate();
		// Application.onCreate runs before any activity is created, so crashes from every screen
		// get reported.
		ACRA.init(this);
	}
}
