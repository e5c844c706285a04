/*
 * Robolectric checks of two application helpers: ImageCache answers null for an asset that doesn't
 * exist and keeps no entry for it, and CircleImageCallback turns the bitmap of an image view into
 * a circular rounded drawable even when the bitmap is not square.
 */
package ru.evvalin.archmage.android.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.evvalin.archmage.TestSupport;
import ru.evvalin.archmage.android.util.view.CircleImageCallback;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The image cache and the round avatar callback.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRulesTest {

    @After
    public void tearDown() {
        TestSupport.resetStatics();
    }

    @Test
    public void aMissingAssetIsNotCached() {
        Context context = RuntimeEnvironment.getApplication();
        assertNull(ImageCache.getImage("no-such-image.png", context.getAssets()));
        // The failed lookup must not leave an entry that later lookups would find.
        assertFalse(ImageCache.contains("no-such-image.png"));
    }

    @Test
    public void aNonSquareImageIsDrawnAsACircle() {
        ImageView image = new ImageView(RuntimeEnvironment.getApplication());
        image.setImageDrawable(new BitmapDrawable(image.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        // A 200 by 100 bitmap must still end up circular.
        new CircleImageCallback(image).onSuccess();
        assertTrue(((RoundedBitmapDrawable) image.getDrawable()).isCircular());
    }
}
