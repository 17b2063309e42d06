/*
 * Checks the ways a photo reaches MainActivity under Robolectric and how it is decoded. The cases
 * are a view intent, a send intent followed by the picker, a download from a local HTTP server and
 * a failed one, a file that is not an image, a photo large enough to be sampled, and one turned by
 * EXIF. Each case runs the main looper through waitFor until a drawable or an alert appears or the
 * progress bar goes.
 */
package it.nullpointer85.android.gridDrawing;

import static it.nullpointer85.android.gridDrawing.Photos.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import com.nullpointer85.android.gridDrawing.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoadTest {
	@Test
	public void photoFromViewIntentShowsWithItsGrid() throws Exception {
		Bitmap shown = shown(start().imageView);
		// (40, 150), with the photo's top at view y 68, is photo pixel (25, about 51), in the blue
		// bottom-left quarter.
		assertEquals(Color.BLUE, shown.getPixel(40, 150));
		// Column line 0 at 50 x 1.6.
		assertEquals(Color.BLACK, shown.getPixel(80, 150));
		// (280, 80) is photo pixel (175, 7.5), in the green top-right quarter.
		assertEquals(Color.GREEN, shown.getPixel(280, 80));
	}

	@Test
	public void photoSentByAnotherAppThenPickedFromTheMenu() throws Exception {
		Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM,
				Uri.fromFile(write(quarters(200, 100), "p.png")));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, send).setup().get();
		waitFor(() -> activity.imageView.getDrawable() != null);
		activity.onContextItemSelected(new RoboMenuItem(R.id.load));
		// The load item starts the picker for a result, which the test answers directly.
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(write(quarters(100, 300), "q.png"))));
		// Waiting on height 300 tells the picked photo from the sent 200 x 100 one.
		waitFor(() -> activity.imageView.getDrawable().getIntrinsicHeight() == 300);
	}

	@Test
	public void downloadShowsThePhotoAndAFailedOneSaysSo() throws Exception {
		byte[] png = Files.readAllBytes(write(quarters(200, 100), "p.png").toPath());
		// Port 0 binds any free port on loopback; only /p.png is served, so any other address gets
		// an error status.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/p.png", exchange -> {
			exchange.sendResponseHeaders(200, png.length);
			exchange.getResponseBody().write(png);
			exchange.close();
		});
		server.start();
		try {
			String address = "http://127.0.0.1:" + server.getAddress().getPort();
			MainActivity activity = start(Uri.parse(address + "/p.png"));
			// Set on the download path, as this assertion checks.
			assertTrue(activity.imageFromIntent);
			Robolectric.buildActivity(MainActivity.class,
					new Intent(Intent.ACTION_VIEW, Uri.parse(address + "/missing.png"))).setup();
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			assertEquals(activity.getString(R.string.image_not_loaded),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		} finally {
			// Stops the server even when an assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void noImageShowsNothingLargePhotoIsSampledTurnedOneShowsUpright() throws Exception {
		File text = new File(write(quarters(2, 2), "n.png").getParent(), "n.txt");
		// Two bytes that no decoder reads: decodeSampledBitmap returns null and no drawable is
		// set.
		Files.write(text.toPath(), new byte[] {1, 2});
		MainActivity activity = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.fromFile(text))).setup().get();
		waitFor(() -> !activity.progressShown);
		assertNull(activity.imageView.getDrawable());

		activity.photoUri = Uri.fromFile(write(quarters(1400, 1000), "big.png"));
		activity.loadImage();
		waitFor(() -> activity.imageView.getDrawable() != null);
		// Half the width: sampling stopped at size 2, and originalScale is 1400 / 700 = 2, which
		// maps grid positions back to the full photo.
		assertEquals(700, activity.imageView.getDrawable().getIntrinsicWidth());
		assertEquals(2f, activity.imageView.originalScale, 0);

		activity.photoUri = turned(90, 6);
		activity.loadImage();
		// The stored 100 x 200 JPEG, turned by 90 degrees, shows 200 wide.
		waitFor(() -> activity.imageView.getDrawable().getIntrinsicWidth() == 200);
		Bitmap shown = ((BitmapDrawable) activity.imageView.getDrawable()).getBitmap();
		// Green at top right and blue at bottom left show the photo is upright; near allows for
		// JPEG loss.
		assertTrue(near(Color.GREEN, shown.getPixel(180, 20)));
		assertTrue(near(Color.BLUE, shown.getPixel(20, 80)));
	}
}
