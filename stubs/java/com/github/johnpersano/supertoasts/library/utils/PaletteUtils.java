// Stand-in for SuperToasts 2.0's PaletteUtils (an outside library): colours from hex strings.
package com.github.johnpersano.supertoasts.library.utils;

import android.graphics.Color;

public class PaletteUtils {

    /** "000000" (or "#000000") gives that colour at about 75% opacity. */
    public static int getTransparentColor(String hex) {
        int rgb = Color.parseColor(hex.startsWith("#") ? hex : "#" + hex);
        return (rgb & 0x00FFFFFF) | 0xBF000000;
    }
}
