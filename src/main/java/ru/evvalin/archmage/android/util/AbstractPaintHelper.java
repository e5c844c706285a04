/*
 * Holds static drawing state shared by every subclass: one title typeface, the application
 * reference and a bitmap cache keyed by string. All of these are class fields, so every helper
 * sees the same values.
 */
package ru.evvalin.archmage.android.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;

import java.util.HashMap;

import ru.evvalin.archmage.android.app.ArchmageApplication;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;

public abstract class AbstractPaintHelper {
    protected static final String HD_TYPEFACE = "fonts/arialnb.ttf";
    protected static Typeface titleTypeface;
    /**
     * Read once, when the class is first loaded, so the application must already exist at that
     * point.
     */
    protected static ArchmageClientApplication application = ArchmageApplication.getArchmageApplication();
    protected static HashMap<String, Bitmap> images = new HashMap<String, Bitmap>();

    /**
     * Only the first call loads a font; later calls return at once, even when they pass a
     * different typeface name.
     */
    protected static void initTypeface(String typefaceName, Resources resources) {
        if (titleTypeface == null) {
            titleTypeface = Typeface.createFromAsset(resources.getAssets(), typefaceName);
        }
    }

}
