package ru.evvalin.archmage.android.util;

import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;

/**
 * Класс по работе с ориентацией.
 */
public class DeviceOrientationNew {
    /**
     * Получение ориентации устройства.
     * @param activity принимает текущую активити
     * @return параметр ориентации устройства.
     */
    public static int getDeviceOrientation(Activity activity) {
        // Returns a Surface.ROTATION_* code (0–3): the rotation of the default display, not the
        // physical device position.
        return ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
    }
}
