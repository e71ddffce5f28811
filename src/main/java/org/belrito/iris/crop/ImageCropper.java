package org.belrito.iris.crop;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.soundcloud.android.crop.Crop;

/**
 * Starts the camera or the gallery for a photo (the same requests as {@link CropImage}); from a fragment the
 * result comes back to that fragment, the gallery one as 9163.
 */
public class ImageCropper {

	public static final int REQUEST_PICK_FRAGMENT = 9163;

	public static void takePhoto(Fragment fragment) {
		fragment.startActivityForResult(CropImage.cameraIntent(fragment.requireActivity()), CropImage.REQUEST_CAMERA);
	}

	public static void pickFromGallery(Fragment fragment) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
		fragment.startActivityForResult(intent, REQUEST_PICK_FRAGMENT);
	}

	public static void openCamera(Activity activity) {
		CropImage.pickFromCamera(activity);
	}

	public static void openGallery(Activity activity) {
		Crop.pickImage(activity);
	}
}
