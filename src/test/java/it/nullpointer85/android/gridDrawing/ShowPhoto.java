package it.nullpointer85.android.gridDrawing;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, outside the normal test run: mvn -q test -Dtest=ShowPhoto -Dphoto=FILE_OR_URL
 * opens the photo in MainActivity and writes the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowPhoto {
	@Test
	public void show() throws Exception {
		String photo = System.getProperty("photo");
		// Anything containing "://" is parsed as a URI. Otherwise it is a file path made absolute.
		MainActivity activity = Photos.start(photo.contains("://") ? Uri.parse(photo)
				: Uri.fromFile(new File(photo).getAbsoluteFile()));
		// The path is relative to the working directory.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			Photos.shown(activity.getWindow().getDecorView()).compress(Bitmap.CompressFormat.PNG,
					100, out);
		}
		MyImageView view = activity.imageView;
		// Cells = (column lines + 1) * (row lines + 1). For example, 3 and 3 lines give 16 cells.
		System.out.println("photo " + view.getDrawable().getIntrinsicWidth() * view.originalScale
				+ " x " + view.getDrawable().getIntrinsicHeight() * view.originalScale + ", "
				+ (view.getColumnLineCount() + 1) * (view.getRowLineCount() + 1) + " cells");
	}
}
