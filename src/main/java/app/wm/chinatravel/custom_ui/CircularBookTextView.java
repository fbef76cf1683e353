/*
 * Text view that applies a bundled book-weight font asset through FontCache right after
 * construction from XML. It replaces the typeface the superclass set from the layout attributes.
 */
package app.wm.chinatravel.custom_ui;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class CircularBookTextView extends AppCompatTextView {

    public static final String ANDROID_SCHEMA = "http://schemas.android.com/apk/res/android";

    public CircularBookTextView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        applyCustomFont(context, attrs);
    }

    public CircularBookTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont(context, attrs);
    }

    private void applyCustomFont(Context context, AttributeSet attrs) {
        // The textStyle lookup falls back to NORMAL when the attribute is missing; a null attrs
        // would fail here.
        int textStyle = attrs.getAttributeIntValue(ANDROID_SCHEMA, "textStyle", Typeface.NORMAL);
        setTypeface(selectTypeface(context,textStyle));
    }

    /**
     * Either textStyle value resolves to CircularStd-Book.otf. A failed load yields null from
     * FontCache.
     */
    private Typeface selectTypeface(Context context, int textStyle) {
        if (textStyle != Typeface.NORMAL) {
            return FontCache.getTypeface("fonts/CircularStd-Book.otf", context);
        } else{
            return FontCache.getTypeface("fonts/CircularStd-Book.otf", context);
        }
    }
}
