/*
 * Shows a splash screen while resources load in the background, then opens the main menu. The
 * activity's only content is LoadingView. Its first onDraw loads the splash bitmaps, records the
 * application version and publishes the application through ArchmageApplication's static setter,
 * then starts the view itself as a thread. That thread runs a ResourceLoadingThread on a further
 * thread and blinks a loading image by toggling a flag and repainting. When loading is complete
 * and a configurable minimum pause has passed, it starts MainMenuActivity.
 */
package ru.evvalin.archmage.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.io.InputStream;

import ru.evvalin.R;
import ru.evvalin.archmage.android.app.ApplicationMetadata;
import ru.evvalin.archmage.android.app.ArchmageApplication;
import ru.evvalin.archmage.android.app.ImageCache;
import ru.evvalin.archmage.android.util.ResourceLoadingThread;

public class LoadingActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(new LoadingView(this, null));
    }

    class LoadingView extends View implements Runnable {

        private static final String BG_IMAGE = "anim/background.jpg";
        private static final String LOADING_IMAGE = "images/loading.png";
        /**
         * The delay between toggles of the loading image, which also sets how often the lower
         * screen is repainted.
         */
        private static final int LOADING_BLINK_PAUSE_MS = 300;

        private Bitmap background = null;
        private Bitmap logo = null;
        private Bitmap loading = null;

        /**
         * Both rectangles are set on the first draw and then kept, so the background stays scaled
         * to the first canvas size.
         */
        private Rect bgrSrc = null;
        private Rect bgrDst = null;

        private Paint defaultPaint = new Paint();
        private Paint alphaPaint = new Paint();

        /**
         * Non-null once the background thread has started, which stops later draws from starting
         * another.
         */
        private Thread thread = null;
        private ApplicationMetadata metadata = null;
        private Rect boundsText = new Rect();

        /**
         * Written by the background thread and read by onDraw; each toggle shows or hides the
         * loading image.
         */
        private boolean showLoadingFlag = false;

        public LoadingView(Context context) {
            super(context);
        }

        public LoadingView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LoadingView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        /**
         * FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing main menu in the task.
         */
        private void showBattleSelector() {
            Log.d(ArchmageApplication.APPLICATION_TAG, "starting Main menu");
            Intent i = new Intent(getApplicationContext(), MainMenuActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }

        @Override
        public void onDraw(Canvas canvas) {
            try {
                if (background == null) {
                    InputStream is = null;

                    try {
                        is = getAssets().open(BG_IMAGE);
                        background = BitmapFactory.decodeStream(is);
                    } finally {
                        if (is != null) {
                            is.close();
                        }
                    }

                    try {
                        is = getAssets().open(LOADING_IMAGE);
                        loading = BitmapFactory.decodeStream(is);
                    } finally {
                        if (is != null) {
                            is.close();
                        }
                    }

                    defaultPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                    defaultPaint.setFakeBoldText(true);

                    alphaPaint.setColor(Color.GRAY);
                    alphaPaint.setAlpha(100);

                    // This setup runs before the thread is started, because run reads the static
                    // application instance registered here.
                    ArchmageApplication app = (ArchmageApplication) getApplication();
                    app.setApplicationVersion();

                    metadata = getApplicationVersion();

                    ArchmageApplication.setArchmageApplication(app);

                    Bitmap coins = BitmapFactory.decodeResource(getResources(), R.drawable.coiniconless);
                    ImageCache.addPermanentImage("coins", coins);
                }

                if (bgrSrc == null) {
                    bgrSrc = new Rect(0, 0, background.getWidth(), background.getHeight());
                }
                if (bgrDst == null) {
                    bgrDst = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
                }

                canvas.drawBitmap(background, bgrSrc, bgrDst, defaultPaint);

                String appVersion = "v." + metadata.getVersionName() + "-"
                        + metadata.getVersionCode();
                defaultPaint.getTextBounds(appVersion, 0, appVersion.length(), boundsText);
                // The text is centred horizontally with its baseline four text heights above the
                // bottom. The gray box behind it extends 3 pixels past the text bounds on every
                // side.
                final int textX = (canvas.getWidth() - boundsText.width()) / 2;
                final int textY = canvas.getHeight() - boundsText.height() * 4;

                canvas.drawRect(new Rect(textX - 3, textY - boundsText.height() - 3, textX
                        + boundsText.width() + 3, textY + 3), alphaPaint);

                canvas.drawText(appVersion, textX, textY, defaultPaint);
                if (showLoadingFlag) {
                    // The image is centred horizontally, with its bottom one image height above
                    // the version baseline.
                    canvas.drawBitmap(loading, (canvas.getWidth() - loading.getWidth()) / 2, textY
                            - loading.getHeight() * 2, defaultPaint);
                }

                if (thread == null) {
                    // запускаем нить только после полной прорисовки
                    thread = new Thread(this);
                    thread.start();

                }
            } catch (Exception e) {
                Log.e(ArchmageApplication.APPLICATION_TAG, e.getMessage(), e);
            }

        }

        @Override
        public void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            // Recycles the bitmaps when the view leaves the window. clear also runs from finalize,
            // and its isRecycled checks keep a repeated call from recycling a bitmap twice.
            clear();
        }

        @Override
        public void finalize() {
            clear();
        }

        private void clear() {
            if (background != null && !background.isRecycled()) {
                background.recycle();
                background = null;
            }

            if (logo != null && !logo.isRecycled()) {
                logo.recycle();
                logo = null;
            }

            if (loading != null && !loading.isRecycled()) {
                loading.recycle();
                loading = null;
            }
        }

        @Override
        public void run() {
            ResourceLoadingThread loaderThread = new ResourceLoadingThread(LoadingActivity.this);
            new Thread(loaderThread).start();

            // The minimum time the splash stays up, from the property loading.screen.pause, with
            // 1500 ms as the default.
            int pause = ArchmageApplication.getArchmageApplication().getIntProperty(
                    "loading.screen.pause", 1500);
            long loadStart = System.currentTimeMillis();

            // The loop continues while loading is unfinished or the pause has not passed. With the
            // default 1500 ms, loading done at 400 ms still blinks until about 1500 ms, roughly
            // five toggles; loading that takes 3000 ms is waited out.
            while (!loaderThread.isLoadComplete() || System.currentTimeMillis() - loadStart < pause) {
                showLoadingFlag = !showLoadingFlag;
                try {
                    Thread.sleep(LOADING_BLINK_PAUSE_MS);
                } catch (InterruptedException e) {
                    Log.e(ArchmageApplication.APPLICATION_TAG, e.getMessage(), e);
                }
                // postInvalidate is used because this runs off the UI thread, and only the lower
                // half of the view is marked for redraw.
                postInvalidate(0, getHeight() / 2, getWidth(), getHeight());
            }

            showBattleSelector();
        }
    }

    /**
     * Builds metadata from the package's version code and name, the package name and the device
     * SDK level. Any failure is logged and yields null.
     */
    public ApplicationMetadata getApplicationVersion() {
        try {
            PackageInfo packInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);

            return new ApplicationMetadata(packInfo.versionCode, packInfo.versionName, packInfo.packageName,
                    Build.VERSION.SDK_INT);
        } catch (Exception e) {
            Log.e(ArchmageApplication.APPLICATION_TAG, e.getMessage(), e);
            return null;
        }
    }
}
