/*
 * Robolectric tests drive MainActivity through its colour bars, context menu and settings screen,
 * then check the image view's pixels, the saved PNG, toasts and fields. The colour and save tests
 * get their activity from start(). The settings test builds SettingsActivity from the intent
 * MainActivity fires and edits preferences while the main activity is paused, so its resume picks
 * them up.
 */
package it.nullpointer85.android.gridDrawing;

import static it.nullpointer85.android.gridDrawing.Photos.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.widget.SeekBar;

import com.nullpointer85.android.gridDrawing.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
	@Test
	public void colourBarsFilterTheShownPhoto() throws Exception {
		MainActivity activity = start();
		((SeekBar) activity.findViewById(R.id.seekBarR)).setProgress(0);
		((SeekBar) activity.findViewById(R.id.seekBarG)).setProgress(50);
		Bitmap shown = shown(activity.imageView);
		assertEquals(Color.BLACK, shown.getPixel(40, 100));
		// Green at 50 gives roughly half of 255, which rounds to 127 or 128, so near() is used
		// rather than exact equality.
		assertTrue(near(Color.rgb(0, 128, 0), shown.getPixel(280, 100)));
		// The blue channel has no bar set here, so this pixel must stay pure blue.
		assertEquals(Color.BLUE, shown.getPixel(40, 200));
		assertEquals("0", activity.redPercentView.getText().toString());
	}

	@Test
	public void saveWritesThePhotoAsShownAndNothingWithoutAPhoto() throws Exception {
		MainActivity empty = Robolectric.buildActivity(MainActivity.class).setup().get();
		// This activity has no photo, so saving must only show the nothing-to-save toast.
		empty.onContextItemSelected(new RoboMenuItem(R.id.save));
		// The toast can arrive after the call returns, so the test polls for it.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(empty.getString(R.string.nothing_to_save), ShadowToast.getTextOfLatestToast());
		File folder = empty.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		assertEquals(0, folder.list().length);

		MainActivity activity = start();
		((SeekBar) activity.findViewById(R.id.seekBarB)).setProgress(0);
		activity.onContextItemSelected(new RoboMenuItem(R.id.save));
		// A count of 2 means the earlier toast plus the one for this save.
		waitFor(() -> ShadowToast.shownToastCount() == 2);
		// The folder was empty before, so its first entry is the file just written.
		File saved = folder.listFiles()[0];
		assertTrue(ShadowToast.getTextOfLatestToast().contains(saved.getPath()));
		Bitmap png = BitmapFactory.decodeFile(saved.getPath());
		// The PNG is 320 by 160, the photo's own size rather than the screen's.
		assertEquals(320, png.getWidth());
		assertEquals(160, png.getHeight());
		assertEquals(Color.BLACK, png.getPixel(80, 20));
		assertEquals(Color.RED, png.getPixel(40, 20));
		assertEquals(Color.BLACK, png.getPixel(40, 140));
	}

	@Test
	public void settingsTakeEffectBackOnTheMainScreenAndBadCountsKeepTheDefault() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class)
				.setup();
		main.get().onContextItemSelected(new RoboMenuItem(R.id.settings));
		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		// Pausing first lets resume() reload the edited preferences.
		main.pause();
		PreferenceFragment settings = (PreferenceFragment) Robolectric.buildActivity(
				SettingsActivity.class, intent).setup().get().getFragmentManager()
				.findFragmentById(android.R.id.content);
		((EditTextPreference) settings.findPreference("rows")).setText("3");
		((EditTextPreference) settings.findPreference("columns")).setText("0");
		((CheckBoxPreference) settings.findPreference("square_mode")).setChecked(true);
		main.resume();
		assertEquals(3, main.get().imageView.rows);
		// The column count of "0" is rejected, so columns keep the default of 4.
		assertEquals(4, main.get().imageView.columns);
		assertTrue(main.get().squareMode);
		((EditTextPreference) settings.findPreference("rows")).setText("x");
		main.pause().resume();
		// The non-numeric "x" sets rows back to the default 4, not to the earlier 3.
		assertEquals(4, main.get().imageView.rows);
	}
}
