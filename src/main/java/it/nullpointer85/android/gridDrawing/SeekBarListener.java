/*
 * Applies seek bar moves to the activity. One bar sets the pan sensitivity, and the three others
 * set the red, green and blue scales of the image. Each also shows its value in a label.
 */
package it.nullpointer85.android.gridDrawing;

import android.widget.SeekBar;

import com.nullpointer85.android.gridDrawing.R;

final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
	private MainActivity activity;

	SeekBarListener(MainActivity mainActivity) {
		activity = mainActivity;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar,
			int progress, boolean fromUser) {
		try {
			switch (seekBar.getId()) {
			case R.id.seekBarS:
				// Progress is halved, so 3 gives 1.5. Zero becomes 0.25 so that panning never
				// stops entirely.
				activity.panScale = progress / 2f;
				if (activity.panScale == 0f) {
					activity.panScale = 0.25f;
				}
				activity.sensibilityView.setText("" + progress);
				break;
			case R.id.seekBarR:
				// The scale is set first, then the label, and finally applyColors redraws with the
				// new value.
				activity.imageView.setRedScale(progress);
				activity.redPercentView.setText("" + progress);
				// applyColors is called after every channel change.
				activity.imageView.applyColors();
				break;
			case R.id.seekBarG:
				activity.imageView.setGreenScale(progress);
				activity.greenPercentView.setText("" + progress);
				activity.imageView.applyColors();
				break;
			case R.id.seekBarB:
				activity.imageView.setBlueScale(progress);
				activity.bluePercentView.setText("" + progress);
				activity.imageView.applyColors();
				break;
			}
		} catch (Exception e) {
			// Any failure is only printed, so one bad update leaves the listener working.
			e.printStackTrace();
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
	}
}
