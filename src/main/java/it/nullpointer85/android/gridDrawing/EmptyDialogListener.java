/*
 * Dialog button listener that does nothing, for buttons that need no action of their own.
 */
package it.nullpointer85.android.gridDrawing;

import android.content.DialogInterface;

final class EmptyDialogListener implements DialogInterface.OnClickListener {
	EmptyDialogListener(MainActivity mainActivity) {
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
	}
}
