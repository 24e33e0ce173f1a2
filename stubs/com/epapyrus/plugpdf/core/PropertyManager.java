/*
 * Stand-in for the PlugPDF SDK (a PDF renderer that is not served): the viewer's global settings.
 * ReaderView reads the bilateral cover setting; the zoom limit is kept for the viewer's zoom.
 */
package com.epapyrus.plugpdf.core;

public class PropertyManager {

    private static double maximumZoomLevel = 5.0;
    private static boolean useBilateralCoverDisplay = false;

    /**
     * Only stored: this stub's ReaderView has no zoom to limit.
     */
    public static void setMaximumZoomLevel(double level) {
        maximumZoomLevel = level;
    }

    public static double getMaximumZoomLevel() {
        return maximumZoomLevel;
    }

    /**
     * With the cover display on, a two-page spread shows the first page alone, then 2-3, 4-5...
     */
    public static void setUseBilateralCoverDisplay(boolean use) {
        useBilateralCoverDisplay = use;
    }

    public static boolean isUseBilateralCoverDisplay() {
        return useBilateralCoverDisplay;
    }
}
