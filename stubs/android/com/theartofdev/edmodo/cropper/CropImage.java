package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for the entry point of the Android-Image-Cropper library. The replacement starts
 * {@link CropImageActivity}, which lets the player choose an image and returns it cropped to the
 * asked aspect ratio, without a crop window.
 */
public final class CropImage {
	public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
	public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;

	static final String EXTRA_ASPECT_RATIO_X = "aspectRatioX";
	static final String EXTRA_ASPECT_RATIO_Y = "aspectRatioY";
	static final String EXTRA_ERROR = "error";

	private CropImage() {
	}

	public static ActivityBuilder activity() {
		return new ActivityBuilder();
	}

	/**
	 * @return the result that CropImageActivity returned in data, or null without data
	 */
	public static ActivityResult getActivityResult(Intent data) {
		if (data == null) {
			return null;
		}
		return new ActivityResult(data.getData(), (Exception) data.getSerializableExtra(EXTRA_ERROR));
	}

	public static final class ActivityBuilder {
		private int aspectRatioX;
		private int aspectRatioY;

		/** The replacement has no crop window, so guidelines change nothing. */
		public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
			return this;
		}

		/** The shape is that of the crop window, which the replacement does not show; the image stays rectangular. */
		public ActivityBuilder setCropShape(CropImageView.CropShape cropShape) {
			return this;
		}

		public ActivityBuilder setAspectRatio(int aspectRatioX, int aspectRatioY) {
			this.aspectRatioX = aspectRatioX;
			this.aspectRatioY = aspectRatioY;
			return this;
		}

		/**
		 * Starts CropImageActivity; its result comes to activity.onActivityResult under
		 * CROP_IMAGE_ACTIVITY_REQUEST_CODE.
		 */
		public void start(Activity activity) {
			Intent intent = new Intent(activity, CropImageActivity.class);
			intent.putExtra(EXTRA_ASPECT_RATIO_X, aspectRatioX);
			intent.putExtra(EXTRA_ASPECT_RATIO_Y, aspectRatioY);
			activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
		}
	}

	public static final class ActivityResult {
		private final Uri uri;
		private final Exception error;

		ActivityResult(Uri uri, Exception error) {
			this.uri = uri;
			this.error = error;
		}

		/** The cropped image, a PNG file. */
		public Uri getUri() {
			return uri;
		}

		public Exception getError() {
			return error;
		}
	}
}
