package com.theartofdev.edmodo.cropper;

/**
 * Stand-in for the crop view of the Android-Image-Cropper library. The replacement shows no crop
 * window, so only the option values that callers pass to {@link CropImage.ActivityBuilder} are here.
 */
public class CropImageView {

	/** When the crop window shows guidelines. */
	public enum Guidelines {
		ON
	}

	/** The shape of the crop window. */
	public enum CropShape {
		OVAL
	}
}
