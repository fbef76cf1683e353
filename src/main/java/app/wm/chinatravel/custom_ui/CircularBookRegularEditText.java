/*
 * An edit text that takes its typeface from FontCache in both constructors, so inflation with or
 * without a default style gets the same font.
 */
package app.wm.chinatravel.custom_ui;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

/**
 * Edit text that renders in the Circular Book face, like CircularBookTextView.
 */
public class CircularBookRegularEditText extends AppCompatEditText {

    public CircularBookRegularEditText(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        // Set after super(), so it replaces any typeface the style applied.
        setTypeface(FontCache.getTypeface("fonts/CircularStd-Book.otf", context));
    }

    public CircularBookRegularEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(FontCache.getTypeface("fonts/CircularStd-Book.otf", context));
    }
}
