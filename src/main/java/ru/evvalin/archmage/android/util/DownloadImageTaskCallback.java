package ru.evvalin.archmage.android.util;

import android.widget.ImageView;

/**
 * Told by {@link DownloadImageTask} when the image is shown.
 */
public interface DownloadImageTaskCallback {

    void downloadComplete(ImageView image);
}
