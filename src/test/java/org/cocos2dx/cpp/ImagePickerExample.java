/*
 * Runs the picker end to end on a real image file, for a person to watch rather than to assert
 * anything. The system properties openType (default 1) and image (default picture.jpg) choose the
 * path and the file. The test plays the user and the camera, then runs the crop library's
 * CropImageActivity on the picker's request and returns its result to the host. The shadowed
 * ImagePickerResult decodes what arrives, prints its size and writes it to target/picked.jpg.
 */
package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.*;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import com.soundcloud.android.crop.CropImageActivity;
import com.soundcloud.android.crop.R;
import java.io.*;
import java.nio.file.*;
import java.util.function.BooleanSupplier;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

/** The host's part around the picker: the engine, the game and the phone. See the README. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ImagePickerExample.ShadowGame.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagePickerExample {

	@Implements(Cocos2dxImagePicker.class)
	public static class ShadowGame {
		@Implementation
		protected void ImagePickerResult(byte[] data) throws Exception {
			// Native graphics mode makes this a real decode, so the printed width and height are
			// those of the cropped picture.
			Bitmap picture = BitmapFactory.decodeByteArray(data, 0, data.length);
			System.out.println("ImagePickerResult: " + data.length + " bytes, "
					+ picture.getWidth() + "x" + picture.getHeight());
			Files.write(Paths.get("target/picked.jpg"), data);
		}
	}

	/**
	 * Idles the main looper until the condition holds or 500 rounds pass, about five seconds given
	 * the 10 ms sleeps; the sleep lets time pass for work the looper does not run.
	 */
	private static void idleUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void run() throws Exception {
		int openType = Integer.getInteger("openType", 1);
		File image = new File(System.getProperty("image", "picture.jpg"));
		Cocos2dxActivity game = Robolectric.setupActivity(Cocos2dxActivity.class);
		ShadowActivity host = shadowOf(game);

		Cocos2dxImagePicker.openImage(openType);
		// A first open may only ask for a permission. Any started activity is dropped, every
		// requested permission is granted, and the open is repeated.
		ShadowActivity.PermissionsRequest asked = host.getLastRequestedPermission();
		if (asked != null) {
			System.out.println("asked for " + asked.requestedPermissions[0]);
			host.getNextStartedActivityForResult();
			shadowOf(game.getApplication()).grantPermissions(asked.requestedPermissions);
		}
		Cocos2dxImagePickerTest.addCameraApp(game);
		Cocos2dxImagePicker.openImage(openType);
		IntentForResult pick = host.getNextStartedActivityForResult();
		if (pick == null) {
			System.out.println("openImage(" + openType + ") started nothing");
			return;
		}
		// Plays the camera by copying the image into the URI the picker named as EXTRA_OUTPUT.
		if (openType == 2) {
			try (OutputStream out = game.getContentResolver().openOutputStream(pick.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
				Files.copy(image.toPath(), out);
			}
		}
		// The camera answers with no data, while the gallery answers with the file's URI.
		host.receiveResult(pick.intent, Activity.RESULT_OK, openType == 2 ? null : new Intent().setData(Uri.fromFile(image)));

		Intent request = host.getNextStartedActivityForResult().intent;
		CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, request).setup().get();
		// Waits until the crop view exists, meaning the image loaded, or until the activity
		// finishes on failure.
		idleUntil(() -> crop.isFinishing() || ReflectionHelpers.getField(crop, "cropView") != null);
		crop.findViewById(R.id.btn_done).performClick();
		idleUntil(crop::isFinishing);
		// Hands the crop's result code and intent back to the host, just as the system would after
		// the crop activity finishes.
		host.receiveResult(request, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
		if (ShadowToast.getLatestToast() != null) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
	}
}
