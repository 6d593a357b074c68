/*
 * Tests the image picker's flow under Robolectric, with Cocos2dxActivity as the host. Each test
 * opens a picker type, reads the intent or permission request that comes out, and feeds results
 * back with receiveResult, which reaches the picker through the host's onActivityResult. Gallery
 * is type 1 and camera is type 2. Both lead to a crop request, and the crop's bytes reach
 * ImagePickerResult, which the shadow captures in a static field. setUp resets that field and
 * builds a fresh activity, so no test depends on another.
 */
package org.cocos2dx.cpp;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.content.pm.*;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import com.soundcloud.android.crop.Crop;
import java.io.*;
import java.nio.file.Files;
import java.util.Random;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Cocos2dxImagePickerTest.ShadowImagePicker.class)
public class Cocos2dxImagePickerTest {

	/**
	 * Replaces ImagePickerResult on every Cocos2dxImagePicker, so tests can see the bytes it would
	 * hand on.
	 */
	@Implements(Cocos2dxImagePicker.class)
	public static class ShadowImagePicker {
		/**
		 * Static so tests can read it without reaching the picker instance; setUp nulls it,
		 * because the value would otherwise carry over from the previous test.
		 */
		static byte[] received;

		@Implementation
		protected void ImagePickerResult(byte[] data) {
			received = data;
		}
	}

	/**
	 * Without a resolvable activity for ACTION_IMAGE_CAPTURE the camera type starts nothing, as
	 * the null check in the camera test shows; this registers one in the shadow package manager.
	 */
	static void addCameraApp(Context context) {
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "Camera";
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
	}

	private Cocos2dxActivity activity;
	private ShadowActivity shadow;

	@Before
	public void setUp() {
		ShadowImagePicker.received = null;
		// setupActivity runs onCreate, which in the stub stores this activity in Cocos2dxHelper.
		activity = Robolectric.setupActivity(Cocos2dxActivity.class);
		shadow = shadowOf(activity);
	}

	/**
	 * Returns null when openImage started no activity for result.
	 */
	private IntentForResult open(int openType) {
		Cocos2dxImagePicker.openImage(openType);
		return shadow.getNextStartedActivityForResult();
	}

	/**
	 * The first open must only request the permission with the given request code and start
	 * nothing. Granting afterwards lets the caller's next open go through.
	 */
	private void assertAsksOnlyThenGrant(String permission, int requestCode, int openType) {
		open(openType);
		assertNull(shadow.getNextStartedActivityForResult());
		assertEquals(requestCode, shadow.getLastRequestedPermission().requestCode);
		assertEquals(permission, shadow.getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(activity.getApplication()).grantPermissions(permission);
	}

	/**
	 * Storage is granted up front, so the gallery opens at once. A cancelled gallery result must
	 * start nothing. An OK result carrying the picked URI must start the crop, which is returned.
	 */
	private IntentForResult startCropOfPick(Uri picked) {
		shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
		Intent gallery = open(1).intent;
		shadow.receiveResult(gallery, RESULT_CANCELED, null);
		assertNull(shadow.getNextStartedActivityForResult());
		shadow.receiveResult(gallery, RESULT_OK, new Intent().setData(picked));
		return shadow.getNextStartedActivityForResult();
	}

	@Test
	public void galleryAsksForStorageThenStartsGetContent() {
		// The storage permission uses request code 201, and the gallery request itself uses 31.
		assertAsksOnlyThenGrant(WRITE_EXTERNAL_STORAGE, 201, 1);
		IntentForResult started = open(1);
		assertEquals(31, started.requestCode);
		assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
		assertEquals("image/*", started.intent.getType());
	}

	@Test
	public void cameraAsksForCameraThenShootsIntoProviderUriAndCropsTheShot() {
		// The camera permission is 202, but even once it is granted, open(2) starts nothing until
		// a camera app can be resolved.
		assertAsksOnlyThenGrant(CAMERA, 202, 2);
		assertNull(open(2));

		addCameraApp(activity);
		IntentForResult started = open(2);
		assertEquals(32, started.requestCode);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
		// The file behind photoUri, the static field the picker keeps for the shot.
		File photo = new File(Cocos2dxImagePicker.photoUri.getPath());
		assertEquals(activity.getExternalFilesDir("Pictures"), photo.getParentFile());
		assertTrue(photo.getName().endsWith(".jpg"));
		Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The camera writes through a content URI from this provider authority, whose last segment
		// is the same file name.
		assertEquals("org.cocos2dx.cpp.provider", output.getAuthority());
		assertEquals(photo.getName(), output.getLastPathSegment());

		// The camera result carries no data, so the crop can only get its input from the stored
		// photoUri.
		shadow.receiveResult(started.intent, RESULT_OK, null);
		assertEquals(Cocos2dxImagePicker.photoUri, shadow.getNextStartedActivityForResult().intent.getData());
	}

	@Test
	public void galleryPickIsCroppedSquareAndTheCropHandedBackWhole() throws IOException {
		Uri picked = Uri.parse("content://media/7");
		IntentForResult crop = startCropOfPick(picked);
		assertEquals(Crop.REQUEST_CROP, crop.requestCode);
		assertEquals(picked, crop.intent.getData());
		// Missing extras read as 0, so a product of 1 holds only when both aspect values are 1,
		// which is a square crop.
		assertEquals(1, crop.intent.getIntExtra("aspect_x", 0) * crop.intent.getIntExtra("aspect_y", 0));
		Uri cropped = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals(Uri.fromFile(new File(activity.getCacheDir(), "cropped")), cropped);

		// The crop output is filled with 25000 seeded random bytes rather than a real image. The
		// exact comparison below therefore shows the file is handed on byte for byte, without
		// being decoded.
		byte[] jpeg = new byte[25000];
		new Random(7).nextBytes(jpeg);
		Files.write(new File(cropped.getPath()).toPath(), jpeg);
		shadow.receiveResult(crop.intent, RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));
		assertArrayEquals(jpeg, ShadowImagePicker.received);
	}

	@Test
	public void cropErrorToastsItsMessageAndCancelledCropDoesNothing() {
		Intent crop = startCropOfPick(Uri.parse("content://media/8")).intent;
		// A cancelled crop must not toast.
		shadow.receiveResult(crop, RESULT_CANCELED, null);
		assertNull(ShadowToast.getLatestToast());
		// An OK result whose output file does not exist must produce a toast.
		shadow.receiveResult(crop, RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse("file:///missing")));
		assertNotNull(ShadowToast.getLatestToast());

		// With RESULT_ERROR, the toast shows the message of the Throwable in the "error" extra,
		// and nothing reaches ImagePickerResult.
		shadow.receiveResult(crop, Crop.RESULT_ERROR, new Intent().putExtra("error", new IOException("cannot decode")));
		assertEquals("cannot decode", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowImagePicker.received);
	}

	@Test
	public void getImageUriReturnsTheInsertedImage() {
		Uri uri = new Cocos2dxImagePicker().getImageUri(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		// The returned URI must match the first statement the shadow content resolver recorded.
		assertEquals(shadowOf(activity.getContentResolver()).getUpdateStatements().get(0).getUri(), uri);
	}

	@Test
	public void permissionResultLogsGrantedOrDenied() {
		Cocos2dxImagePicker picker = new Cocos2dxImagePicker();
		// Request code 1 is neither 201 nor 202, yet both calls log. Granted logs first and denied
		// second, both under the empty tag.
		picker.onRequestPermissionsResult(1, new String[] {CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
		picker.onRequestPermissionsResult(1, new String[] {CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals("permission granted success", ShadowLog.getLogsForTag("").get(0).msg);
		assertEquals("permission denied", ShadowLog.getLogsForTag("").get(1).msg);
	}

	@Test
	public void otherOpenTypeStartsAndAsksNothing() {
		// Type 3 is neither gallery nor camera: nothing starts and no permission is asked.
		assertNull(open(3));
		assertNull(shadow.getLastRequestedPermission());
	}
}
