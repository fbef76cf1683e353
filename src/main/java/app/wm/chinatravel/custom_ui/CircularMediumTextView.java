/*
 * Text view that sets a bundled medium-weight font through FontCache right after construction from
 * XML. It picks one of two asset files based on the android:textStyle value.
 */
package app.wm.chinatravel.custom_ui;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class CircularMediumTextView extends AppCompatTextView {

    public static final String ANDROID_SCHEMA = "http://schemas.android.com/apk/res/android";

    public CircularMediumTextView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        applyCustomFont(context, attrs);
    }

    public CircularMediumTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont(context, attrs);
    }

    private void applyCustomFont(Context context, AttributeSet attrs) {
        int textStyle = attrs.getAttributeIntValue(ANDROID_SCHEMA, "textStyle", Typeface.NORMAL);
        setTypeface(selectTypeface(context,textStyle));
    }

    /**
     * textStyle is a bit set in which NORMAL is 0. Any style, for example bold (1) or italic (2),
     * loads circular_std_medium.otf. An absent or normal style loads CircularStd-Medium.otf.
     */
    private Typeface selectTypeface(Context context, int textStyle) {
        if (textStyle != Typeface.NORMAL)  {
            return FontCache.getTypeface("fonts/circular_std_medium.otf", context);
        }
        return FontCache.getTypeface("fonts/CircularStd-Medium.otf", context);
    }
}
