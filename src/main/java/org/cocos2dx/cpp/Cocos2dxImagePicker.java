/*
 * Lets native code get a square-cropped image, either picked from the gallery (openType 1) or
 * taken with the camera (openType 2), and returns the cropped file's bytes through the native
 * ImagePickerResult method. openImage registers one listener on its first call, checks the runtime
 * permission (requesting it and returning if it is missing), then starts the picker or camera
 * activity. onActivityResult sends a picked or captured image on to the crop activity, and
 * handleCrop reads the cropped file into a byte array. The static photoUri is set before the
 * camera starts and read when its result comes back.
 */
package org.cocos2dx.cpp;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.soundcloud.android.crop.Crop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.cocos2dx.lib.Cocos2dxHelper;

public class Cocos2dxImagePicker implements PreferenceManager.OnActivityResultListener
{
    static final int REQUEST_ID_Storage = 201;
    static final int REQUEST_ID_Camera = 202;

    /**
     * Implemented in native code; it receives the whole cropped image file as bytes.
     */
    public native void ImagePickerResult(byte[] data);

    /**
     * Makes sure only one listener instance is registered, so calling openImage again does not add
     * a second listener that would handle each result twice.
     */
    private static boolean initialized = false;
    public static void openImage(int openType) {
    	if(!initialized) {
			initialized = true;
			Cocos2dxHelper.addOnActivityResultListener(new Cocos2dxImagePicker());
		}
    	if (openType == 1) {
			//CheckPermission
	    	int permission = ContextCompat.checkSelfPermission(Cocos2dxHelper.getActivity(),
		                Manifest.permission.WRITE_EXTERNAL_STORAGE);
	    
	    	// When permission is missing, the method only asks for it and returns without opening
	    	// the picker, so the caller has to call openImage again once permission is granted.
	    	if (permission != PackageManager.PERMISSION_GRANTED) {
	        	// Request permission.
	        	ActivityCompat.requestPermissions(Cocos2dxHelper.getActivity(),
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Cocos2dxImagePicker.REQUEST_ID_Storage);
	        	return;
	    	}
			else {
				Intent intent = new Intent();
				 intent.setType("image/*");
				 intent.setAction(Intent.ACTION_GET_CONTENT);
				 Cocos2dxHelper.getActivity().startActivityForResult(intent, IMAGE_PICKER_ACTIVITY);
			}
    	}
    	else if (openType == 2) {

			int permissionCamera = ContextCompat.checkSelfPermission(Cocos2dxHelper.getActivity(),
					Manifest.permission.CAMERA);
			if (permissionCamera != PackageManager.PERMISSION_GRANTED) {
				// requests permission.
				ActivityCompat.requestPermissions(Cocos2dxHelper.getActivity(),
						new String[]{Manifest.permission.CAMERA}, Cocos2dxImagePicker.REQUEST_ID_Camera);
				return;
			}

	    	Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera branch runs only if some app can handle the capture intent; otherwise
			// nothing starts and no result arrives.
			if (takePictureIntent.resolveActivity(Cocos2dxHelper.getActivity().getApplicationContext().getPackageManager()) != null) {
				// Create the File where the photo should go
				File photoFile = null;
				try {
					photoFile = createImageFile();
				} catch (IOException ex) {
					// Error occurred while creating the File
					ex.printStackTrace();
				}
				// Continue only if the File was successfully created
				photoUri=null;
				// photoUri stays null when the file could not be created, and the camera is then
				// not launched.
				if (photoFile != null) {
					photoUri = Uri.fromFile(photoFile);
					
				// Below API 24 a file URI is passed directly; from API 24 on, a content URI is
				// built by FileProvider with the authority packageName + ".provider", which has to
				// match a provider declared in the manifest.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
					// for old api
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
							photoUri);
				} else {

					// API 24 and above need a content URI from the FileProvider
					File filePath = new File(photoUri.getPath());
					Uri contentUri = FileProvider.getUriForFile(
							Cocos2dxHelper.getActivity().getApplicationContext(),
							Cocos2dxHelper.getActivity().getApplicationContext().getPackageName() + ".provider",
							filePath);
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
							contentUri);
				}
				takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					if (takePictureIntent.resolveActivity(Cocos2dxHelper.getActivity().getApplicationContext().getPackageManager())!=null) {
						Cocos2dxHelper.getActivity().startActivityForResult(takePictureIntent,
								IMAGE_CAPTURE_ACTIVITY);
					}
				}
			}
		}
	}

		
	/**
	 * Creates an empty .jpg in the app's external pictures directory, named with a yyyyMMdd_HHmmss
	 * prefix; createTempFile adds random digits, so two calls within the same second still get
	 * different files.
	 */
	private static File createImageFile() throws IOException {
		// Create an image file name
		
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		File storageDir = Cocos2dxHelper.getActivity().getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
	
		File image = File.createTempFile(
			timeStamp,  /* prefix */
			".jpg",         /* suffix */
			storageDir      /* directory */
		);

		return image;
	}

    /**
     * Request codes that onActivityResult uses to tell results apart; they must not equal each
     * other or Crop.REQUEST_CROP.
     */
    private static final int IMAGE_PICKER_ACTIVITY = 31;
    private static final int IMAGE_CAPTURE_ACTIVITY = 32;

	/**
	 * photoUri is written by openImage and read when the capture result arrives; destination holds
	 * the crop output URI.
	 */
	public static Uri photoUri,destination;
    private static final int PERMISSIONS_REQUEST_CAPTURE_IMAGE = 1;

    /**
     * Like beginCrop, but also keeps the output URI in the static destination field.
     */
    private void performCrop(Uri picUri) {            

		destination= Uri.fromFile(new File(Cocos2dxHelper.getActivity().getCacheDir(), "cropped"));

		Crop.of(picUri, destination).asSquare().start(Cocos2dxHelper.getActivity());

	}


	/**
	 * Saves the bitmap to the MediaStore under the title "Title" and parses the returned string
	 * into a Uri.
	 */
	public Uri getImageUri(Bitmap inImage)
	{
		String path = MediaStore.Images.Media.insertImage(Cocos2dxHelper.getActivity().getContentResolver(), inImage, "Title", null);
		return Uri.parse(path);
	}
    
    /**
     * The crop output always goes to the same "cropped" file in the cache directory, so each crop
     * overwrites the previous one.
     */
    private void beginCrop(Uri source) {

		Uri destination = Uri.fromFile(new File(Cocos2dxHelper.getActivity().getCacheDir(), "cropped"));
		Crop.of(source, destination).asSquare().start(Cocos2dxHelper.getActivity());
	}

	private void handleCrop(int resultCode, Intent result) {

		if (resultCode == Activity.RESULT_OK) {
			destination = Crop.getOutput(result);
			System.out.println("outputUri==="+destination);

			// Reads the stream in 10 KB chunks until read returns -1, then hands the collected
			// bytes to native code in one call.
			try{
				InputStream isInput = Cocos2dxHelper.getActivity().getContentResolver().openInputStream(destination);
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();

				int nRead;
				byte[] data = new byte[10240];

				while ((nRead = isInput.read(data)) != -1) {
					buffer.write(data, 0, nRead);
				}

				isInput.close();

				ImagePickerResult(buffer.toByteArray());
			} catch (Exception ex) {
				// On any failure while reading, the message is shown as a toast and nothing is
				// sent to native code.
				Toast.makeText(Cocos2dxHelper.getActivity(), ex.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
		else if (resultCode == Crop.RESULT_ERROR) {
			// A cancelled crop matches neither branch, so nothing is reported.
			Toast.makeText(Cocos2dxHelper.getActivity(), Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == IMAGE_PICKER_ACTIVITY && resultCode == Activity.RESULT_OK) {
			Uri imageUri = data.getData();
			beginCrop(imageUri);

		}
		// The camera returns no URI in its result; the photo was written to the file behind
		// photoUri.
		if (requestCode == IMAGE_CAPTURE_ACTIVITY) {
			if (resultCode == Activity.RESULT_OK) {
				beginCrop(photoUri);
			}
		}


		if (requestCode == Crop.REQUEST_CROP) {
			handleCrop(resultCode, data);
		}

		// Returns false for every request, including the ones it handled.
		return false;
	}
	
	/**
	 * Logs the first grant result only for PERMISSIONS_REQUEST_CAPTURE_IMAGE; any other request
	 * code does nothing.
	 */
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CAPTURE_IMAGE:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("", "permission granted success");
                }else{
                    Log.d("", "permission denied");
                }
                break;
        }
    }
}
