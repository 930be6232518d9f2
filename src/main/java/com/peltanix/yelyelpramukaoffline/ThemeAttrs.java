/*
 * Static helpers that resolve theme attributes and pick text colours from a background's perceived
 * brightness. getBackgroundColor reads a style's colorPrimary, getContrastColor chooses light or
 * dark text for that colour, and getAccentColor derives a dimmed text colour from both.
 */
package com.peltanix.yelyelpramukaoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours and resources that the theme gives.
 */
public final class ThemeAttrs {
    /** Text on a dark or on a light background, 87% opaque. */
    private static final int LIGHT_TEXT = 0xdfffffff;
    private static final int DARK_TEXT = 0xde000000;

    private ThemeAttrs() {
    }

    /** The resource the theme attribute points at, 0 when it points at none. */
    public static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final value; resolveAttribute
        // returns false when the theme lacks the attribute, which gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The colour the theme attribute gives, 0 when it gives none. */
    public static int getColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    /** The colorPrimary of a style, the background of a toolbar themed with it. */
    public static int getBackgroundColor(Context context, int styleResId) {
        TypedArray values = context.obtainStyledAttributes(styleResId, new int[] {R.attr.colorPrimary});
        try {
            // Black when the style defines no colorPrimary.
            return values.getColor(0, Color.BLACK);
        }
        finally {
            // Runs even if getColor throws, so the TypedArray is always recycled.
            values.recycle();
        }
    }

    private static double luminance(int color) {
        // A weighted RGB sum scaled to 0..1, ignoring alpha: white gives 1.0, pure red 0.299,
        // yellow 0.886.
        return (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
    }

    /** Text colour readable on the background. */
    public static int getContrastColor(int backgroundColor) {
        // Mid grey 0x808080 gives about 0.502, so it gets light text; yellow, at 0.886, gets dark
        // text.
        return luminance(backgroundColor) < 0.6 ? LIGHT_TEXT : DARK_TEXT;
    }

    /**
     * The text colour dimmed to half, for a control that is off, or the text colour itself when
     * the dimmed one would not stand out from the background.
     */
    public static int getAccentColor(int backgroundColor, int textColor) {
        // Keeps the RGB and sets alpha to 0x80, about half.
        int dimmed = (textColor & 0x00ffffff) | 0x80000000;
        // The midpoint of the two luminances estimates half-transparent text blended over the
        // background.
        double shown = (luminance(textColor) + luminance(backgroundColor)) / 2;
        // The dimmed colour is used only when text and background luminance differ by at least
        // 0.4. White on black: blend 0.5, gap 0.5, so dimmed. White on a 0.7 background: blend
        // 0.85, gap 0.15, so full text.
        return Math.abs(shown - luminance(backgroundColor)) >= 0.2 ? dimmed : textColor;
    }
}
