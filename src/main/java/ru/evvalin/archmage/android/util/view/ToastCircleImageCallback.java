/*
 * Circle image callback that also shows a caller-supplied Toast after either outcome, once the
 * parent has updated the image; without a toast it behaves just like its parent.
 */
package ru.evvalin.archmage.android.util.view;

import android.widget.ImageView;
import android.widget.Toast;

public class ToastCircleImageCallback extends CircleImageCallback {

    private Toast toast;

    public ToastCircleImageCallback(ImageView image) {
        super(image);
    }

    public ToastCircleImageCallback(ImageView image, int onFailureResource) {
        super(image, onFailureResource);
    }

    public ToastCircleImageCallback(ImageView image, int onFailureResource, Toast toast) {
        super(image, onFailureResource);
        this.toast = toast;
    }

    @Override
    public void onError() {
        // The parent runs first, so the fallback image is already set when the toast appears.
        super.onError();
        if (toast != null) {
            toast.show();
        }
    }

    @Override
    public void onSuccess() {
        super.onSuccess();
        if (toast != null) {
            toast.show();
        }
    }
}
