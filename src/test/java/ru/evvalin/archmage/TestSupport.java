package ru.evvalin.archmage;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.squareup.picasso.Picasso;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import ru.evvalin.R;
import ru.evvalin.android.socket.SocketClient;
import ru.evvalin.archmage.android.activity.LoadingActivity;
import ru.evvalin.archmage.android.app.ArchmageApplication;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;
import ru.evvalin.archmage.android.app.ImageCache;
import ru.evvalin.archmage.android.util.AbstractPaintHelper;
import ru.evvalin.archmage.android.util.HttpUtils;
import ru.evvalin.archmage.android.util.ResourceLoadingThread;

import static org.robolectric.Shadows.shadowOf;

/**
 * Host glue for the tests: what a device gives for free and Robolectric does not.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Brings the application up as the splash screen does on its first draw (LoadingActivity's
     * LoadingView.onDraw and ResourceLoadingThread), on the calling thread, and returns it.
     * Call resetStatics() in an @After of every test that uses it.
     */
    public static ArchmageClientApplication loadApp() {
        Activity splash = Robolectric.buildActivity(LoadingActivity.class).create().get();
        ArchmageClientApplication app = (ArchmageClientApplication) splash.getApplication();
        app.setApplicationVersion();
        ArchmageApplication.setArchmageApplication(app);
        setStatic(AbstractPaintHelper.class, "application", app);
        ImageCache.addPermanentImage("coins", BitmapFactory.decodeResource(app.getResources(), R.drawable.coiniconless));
        new ResourceLoadingThread(splash).run();
        return app;
    }

    /**
     * Clears what a device's process would not carry from one test to the next: Picasso takes its
     * singleton once per JVM, and the HTTP and socket clients keep the application they were built
     * for.
     */
    public static void resetStatics() {
        setStatic(Picasso.class, "singleton", null);
        setStatic(HttpUtils.class, "retrofit", null);
        setStatic(HttpUtils.class, "client", null);
        setStatic(SocketClient.class, "socketClient", null);
    }

    /**
     * The paint helper captures the application when its class loads, once per JVM; in a new
     * process that is the running application.
     */
    public static void asNewProcess() {
        setStatic(AbstractPaintHelper.class, "application", RuntimeEnvironment.getApplication());
    }

    /** Draws the activity's window into a PNG under target/screens (needs GraphicsMode NATIVE). */
    public static File screenshot(Activity activity, String name) throws Exception {
        return screenshot(activity.getWindow().getDecorView(), name);
    }

    /** Draws a window's root view (an activity's or a dialog's) into target/screens/NAME.png. */
    public static File screenshot(View root, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, w, h);
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
