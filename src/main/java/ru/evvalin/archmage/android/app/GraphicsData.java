/*
 * Holds two integer constants for resolution levels and has no behaviour.
 */
package ru.evvalin.archmage.android.app;

public class GraphicsData {
    public static final int HD_RES = 3;
    public static final int FHD_RES = 4;
}
