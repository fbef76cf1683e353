/*
 * Text view that switches to a bundled bold font asset through FontCache once its XML constructor
 * has run. The loaded font overrides whatever typeface the superclass applied from the layout
 * attributes.
 */
package app.wm.chinatravel.custom_ui;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class CircularBoldTextView extends AppCompatTextView {

    public static final String ANDROID_SCHEMA = "http://schemas.android.com/apk/res/android";

    public CircularBoldTextView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        applyCustomFont(context, attrs);
    }

    public CircularBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont(context, attrs);
    }

    private void applyCustomFont(Context context, AttributeSet attrs) {
        // android:textStyle is read with NORMAL as the default, and attrs must be non-null because
        // it is read without a check.
        int textStyle = attrs.getAttributeIntValue(ANDROID_SCHEMA, "textStyle", Typeface.NORMAL);
        setTypeface(selectTypeface(context,textStyle));
    }

    /**
     * Both branches load CircularStd-Bold_0.otf. FontCache returns the same cached Typeface object
     * on every call after the first successful load.
     */
    private Typeface selectTypeface(Context context, int textStyle) {
        if (textStyle != Typeface.NORMAL) {
            return FontCache.getTypeface("fonts/CircularStd-Bold_0.otf", context);
        } else{
            return FontCache.getTypeface("fonts/CircularStd-Bold_0.otf", context);
        }
    }
}
