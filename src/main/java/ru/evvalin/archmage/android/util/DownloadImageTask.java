/*
 * Loads a bitmap for an ImageView from an http or https URL on a background thread, reusing a copy
 * in the app's cache directory when one exists. doInBackground either reads the cache file or
 * downloads the whole body, decodes it and writes the raw bytes to the cache. onPostExecute then,
 * on the main thread, shows the bitmap, makes the view visible and notifies the optional callback.
 * A null result leaves the view unchanged.
 */
package ru.evvalin.archmage.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;

public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    private static final File APP_DIR = new File(Environment.getExternalStorageDirectory() + "/LFL");
    /**
     * Null when the one-argument constructor is used, and then no notification is sent.
     */
    private DownloadImageTaskCallback callback;

    private ImageView image;

    public DownloadImageTask(ImageView image) {
        this.image = image;
    }

    public DownloadImageTask(ImageView image, DownloadImageTaskCallback callback) {
        this.callback = callback;
        this.image = image;
    }

    /**
     * Only the first URL is used; null, empty or input not starting with "http" returns null
     * before any I/O.
     */
    protected Bitmap doInBackground(String...urls) {
        Bitmap bitmap = null;

        try {

            if(urls == null) return null;
            if(urls[0] == null || urls[0].length() == 0 || !urls[0].startsWith("http")) {
                return null;
            }
            URL url = new URL(urls[0]);

            // cached copy is stored under the file name of the URL
            File f = new File(image.getContext().getCacheDir() + File.separator + new File(url.getFile()).getName());
            // The cache key is the last path segment, so "/img/avatars/42.png" maps to "42.png"
            // and different URLs ending in the same name share one entry.
            if(f.exists()) {
                final FileInputStream inputStream = new FileInputStream(f.getAbsolutePath());
                bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
            } else {
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                int responseCode = connection.getResponseCode();

                // Non-200 responses are not cached, so the download is tried again next time.
                if(responseCode != HttpURLConnection.HTTP_OK) {
                    connection.disconnect();
                    return null;
                }

                InputStream inputStream = connection.getInputStream();
                // The body is buffered whole so the same bytes can be decoded and also written to
                // the cache file, replacing any existing copy.
                ByteBuffer buff = readToByteBuffer(inputStream);
                ByteArrayInputStream ins = new ByteArrayInputStream(buff.array());
                bitmap = BitmapFactory.decodeStream(ins);
                ins.reset();
                ins.close();
                inputStream.close();
                connection.disconnect();

                FileOutputStream outputStream = new FileOutputStream(f.getAbsolutePath(), false);
                try {
                    outputStream.write(buff.array());
                } finally {
                    outputStream.close();
                }
            }
        } catch (Exception e) {
            // Errors are logged, and whatever bitmap was decoded before the failure, possibly
            // null, is returned.
            Log.e(this.getClass().getName(), "unable load with URl "+urls[0], e);
        }

        return bitmap;
    }

    /**
     * Reads in 25000-byte chunks until end of stream; the wrapped array holds exactly the bytes
     * read, so array() returns the whole body and nothing more.
     */
    static ByteBuffer readToByteBuffer(InputStream is) throws IOException {
        byte[] bytes = new byte[25000];
        ByteArrayOutputStream bos = new ByteArrayOutputStream(25000);
        int len = 0;
        while((len = is.read(bytes)) != -1){
            bos.write(bytes, 0, len);
        }

        return ByteBuffer.wrap(bos.toByteArray());
    }

    protected void onPostExecute(Bitmap result) {
        if(result != null) {
            super.onPostExecute(result);

            image.setImageBitmap(result);
            image.setVisibility(View.VISIBLE);

            if(callback != null)
                callback.downloadComplete(image);
        }
    }
}
