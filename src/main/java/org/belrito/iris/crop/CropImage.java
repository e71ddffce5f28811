package org.belrito.iris.crop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.soundcloud.android.crop.Crop;

import java.io.File;

import app.log.Logger2;

import org.belrito.iris.util.DeviceUtils;
import org.belrito.iris.util.Utils;

/**
 * Profile photo: taken with the camera (request 1200, into a temporary file) or picked from the gallery
 * (Crop.REQUEST_PICK, 9162), then cropped square by android-crop's crop screen (Crop.REQUEST_CROP, 6709;
 * Crop.RESULT_ERROR, 404, on failure).
 */
public class CropImage {

	public static final int REQUEST_CAMERA = 1200;

	private final Uri source;
	private Uri output;
	private Crop crop;

	public CropImage(Uri source) {
		this.source = source;
	}

	public CropImage output(Uri output) {
		this.output = output;
		return this;
	}

	/** A square crop of the source into the output. */
	public CropImage configure() {
		crop = Crop.of(source, output).asSquare();
		return this;
	}

	public void start(Activity activity) {
		if (crop == null) {
			configure();
		}
		crop.start(activity);
	}

	public static Uri getCroppedUri(Intent result) {
		return Crop.getOutput(result);
	}

	public static Throwable getError(Intent result) {
		return Crop.getError(result);
	}

	/** The file the camera writes the photo to. */
	public static String getTempFilePath() {
		return new File(Utils.getContext().getCacheDir(), "camera_photo.jpg").getAbsolutePath();
	}

	public static void pickFromGallery(Activity activity) {
		Crop.pickImage(activity);
	}

	public static void pickFromCamera(Activity activity) {
		activity.startActivityForResult(cameraIntent(activity), REQUEST_CAMERA);
	}

	static Intent cameraIntent(Activity activity) {
		File photo = new File(getTempFilePath());
		if (photo.exists() && !photo.delete()) {
			Logger2.debug("CropImage", "old photo kept: " + photo);
		}
		Uri uri = FileProvider.getUriForFile(activity, DeviceUtils.getFileProviderAuthority(activity), photo);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		return intent;
	}
}
