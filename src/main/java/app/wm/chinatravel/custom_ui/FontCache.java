/*
 * Keeps a process-wide static map from asset path to Typeface, so each font file is read from
 * assets at most once after it loads successfully.
 */
package app.wm.chinatravel.custom_ui;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

public class FontCache {

    private static HashMap<String, Typeface> fontCache = new HashMap<>();

    public static Typeface getTypeface(String fontName, Context context) {
    Typeface typeface = fontCache.get(fontName);
    if (typeface == null) {
        try {
            // On failure nothing is cached and null is returned, so the next call for the same
            // path tries the load again.
            typeface = Typeface.createFromAsset(context.getAssets(), fontName);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        fontCache.put(fontName, typeface);
    }
    return typeface;
    }
}
