package com.ralrero.iab.mraid.internal;

import java.util.Arrays;
import java.util.List;

/**
 * Holds resize properties.
 */
public final class ResizeProperties {

    /**
     * Width of the requested resize
     */
    public int width;
    /**
     * Height of the requested resize
     */
    public int height;

    /**
     * Offset X of the area, that will be resized
     */
    public int offsetX;

    /**
     * Offset Y of the area, that will be resized
     */
    public int offsetY;

    /**
     * The position for the close button.
     */
    public int closePosition;

    /**
     * Flag indicating if part of the resized view can be out of visible screen area
     */
    public boolean allowOffscreen;

    /**
     * Constructor of class, that holds the resize properties.
     */
    public ResizeProperties() {
        // Defaults are zero size and offsets, close button at index 2 ("top-right"), and offscreen
        // allowed.
        this(0, 0, 0, 0, 2, true);
    }

    /**
     * Constructor of class, that holds the resize properties.
     */
    public ResizeProperties(int width, int height, int offsetX, int offsetY, int closePosition,
            boolean allowOffscreen) {
        this.width = width;
        this.height = height;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.closePosition = closePosition;
        this.allowOffscreen = allowOffscreen;
    }

    /**
     * Returns the index of the given close position name, or 2 ("top-right") when it is unknown.
     */
    public static int parseClosePosition(String closePosition) {
        // List order defines the stored closePosition values, 0 "top-left" through 6
        // "bottom-right". Reordering it changes the meaning of existing values.
        List<String> closePositionValues = Arrays.asList(
                "top-left",
                "top-center",
                "top-right",
                "center",
                "bottom-left",
                "bottom-center",
                "bottom-right");
        // Matching is exact and case-sensitive; null or unknown names fall back to 2.
        int clp = closePositionValues.indexOf(closePosition);
        if (clp != -1) {
            return clp;
        }
        return 2;
    }
}
