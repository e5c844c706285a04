package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the crop screen of the Android-Image-Cropper library. It asks the system for an
 * image (ACTION_GET_CONTENT), cuts the largest centred part of the asked aspect ratio, saves it
 * as a PNG in the cache folder and returns its Uri as the result. A failure returns
 * CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE with the error, no choice returns RESULT_CANCELED.
 */
public class CropImageActivity extends Activity {
	private static final int PICK_IMAGE_REQUEST_CODE = 200;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
			pick.setType("image/*");
			startActivityForResult(pick, PICK_IMAGE_REQUEST_CODE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK || data == null || data.getData() == null) {
			setResult(RESULT_CANCELED);
		} else {
			try {
				setResult(RESULT_OK, new Intent().setData(crop(data.getData())));
			} catch (Exception e) {
				setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, new Intent().putExtra(CropImage.EXTRA_ERROR, e));
			}
		}
		finish();
	}

	private Uri crop(Uri source) throws IOException {
		Bitmap bitmap;
		try (InputStream in = getContentResolver().openInputStream(source)) {
			bitmap = BitmapFactory.decodeStream(in);
		}
		if (bitmap == null) {
			throw new IOException("Not an image: " + source);
		}
		int ratioX = getIntent().getIntExtra(CropImage.EXTRA_ASPECT_RATIO_X, 0);
		int ratioY = getIntent().getIntExtra(CropImage.EXTRA_ASPECT_RATIO_Y, 0);
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		if (ratioX > 0 && ratioY > 0) {
			if ((long) width * ratioY > (long) height * ratioX) {
				width = height * ratioX / ratioY;
			} else {
				height = width * ratioY / ratioX;
			}
		}
		Bitmap cropped = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2, (bitmap.getHeight() - height) / 2, width, height);
		// a new name each time, so that an image loader does not answer from its cache
		File file = File.createTempFile("cropped", ".png", getCacheDir());
		try (OutputStream out = new FileOutputStream(file)) {
			cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return Uri.fromFile(file);
	}
}
