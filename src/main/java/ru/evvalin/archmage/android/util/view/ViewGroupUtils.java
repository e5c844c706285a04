package ru.evvalin.archmage.android.util.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class ViewGroupUtils {
    /**
     * Shortcut to get child views of certain type (including recursive)
     *
     * @param parent   Parent layout
     * @param clazz Class to cast views
     * @param <T>      Class type
     * @return ArrayList views with given class
     */
    public static <T extends View> ArrayList<T> getViewsByType(ViewGroup parent, Class<T> clazz) {
        ArrayList<T> childrenList = new ArrayList<T>();
        // A parent with no children gives an empty list, never null.
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = parent.getChildAt(i);
            // Nested groups are searched before their own type check, so a matching group lands
            // after its matching descendants.
            if (view instanceof ViewGroup) {
                childrenList.addAll(getViewsByType((ViewGroup) view, clazz));
            }

            if (clazz.isInstance(view)) {
                childrenList.add(clazz.cast(view));
            }
        }
        return childrenList;
    }

    /**
     * Find status bar height (toolbar and navbar heights are read but not used)
     * @param context context
     * @return status bar height in pixels
     */
    public static int getBarHeight(Context context) {
        // Status height
        int statusHeight;
        // Looked up by name in the platform package; if it is missing, the id is 0 and the height
        // is 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        statusHeight = resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;

        // Toolbar height
        TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        float actionBarSize = styledAttributes.getDimension(0, 0);
        // The TypedArray is recycled right away; nothing reads it after this.
        styledAttributes.recycle();

        // Navbar height
        int navigationHeight;
        resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        navigationHeight = resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;

        return statusHeight;
    }

    /**
     * Get x and y of view
     */
    public static Point getLocationOnScreen(View view) {
        // The platform fills index 0 with x and index 1 with y, in screen pixels.
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Point(location[0], location[1]);
    }
}
