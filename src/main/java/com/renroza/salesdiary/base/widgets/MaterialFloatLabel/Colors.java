/*
 * Chooses black or white as the contrasting base colour for a colour, calling the colour light
 * when its weighted perceived brightness is above 130.
 */
package com.renroza.salesdiary.base.widgets.MaterialFloatLabel;

import android.graphics.Color;

public class Colors {
    public static boolean isLight(int color) {
        // Perceived brightness - human eye favors green color...
        return Math.sqrt(Color.red(color) * Color.red(color) * 0.241
                + Color.green(color) * Color.green(color) * 0.691
                + Color.blue(color) * Color.blue(color) * 0.068) > 130.0;
    }

    /**
     * Pure blue scores about 66, so it gets WHITE; pure green scores about 212, so it gets BLACK.
     */
    public static int getBaseColor(int color) {
        if(isLight(color)) {
            return  Color.BLACK;
        } else {
            return Color.WHITE;
        }
    }
}
