/*
 * Sends a click on any view to the activity's context menu for that same view.
 */
package it.nullpointer85.android.gridDrawing;

import android.view.View;

final class ContextMenuClickListener implements View.OnClickListener {
	private MainActivity activity;

	ContextMenuClickListener(MainActivity mainActivity) {
		activity = mainActivity;
	}

	@Override
	public final void onClick(View v) {
		activity.openContextMenu(v);
	}
}
