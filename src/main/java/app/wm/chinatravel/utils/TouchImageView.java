/*
 * A photo viewer that zooms and pans by changing one Matrix. fitImage resets the matrix to a
 * centred fit and sets currentScale to 1; it runs from init, on each size change and on each new
 * drawable or resource. zoomBy (pinch or double tap) and the one-finger drag in onTouchEvent
 * change the matrix in place, and each then calls keepInBounds. keepInBounds shifts the image so
 * that it is centred or leaves no gap at an edge, then hands the matrix to the view. currentScale
 * follows the zoom so that zoomBy can clamp it between 1 and MAX_SCALE.
 */
package app.wm.chinatravel.utils;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView for a full-screen photo: the image starts fitted and centred, pinch zooms (up to
 * MAX_SCALE times the fitted size), a drag pans a zoomed image, and a double tap zooms in at the
 * tap or back out to the fitted size. Every new drawable (placeholder, then the loaded image)
 * starts fitted again.
 */
public class TouchImageView extends ImageView {

    /**
     * Both values are multiples of the fitted size, not of the drawable's pixels. A double tap at
     * 1 lands at 2.5, and a pinch can then go on up to 4.
     */
    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2.5f;

    /**
     * The one matrix that every step changes in place. setImageMatrix is called after each change
     * so the view draws the new state.
     */
    private Matrix imageMatrix;
    /** Zoom relative to the fitted size; 1 = fitted. */
    private float currentScale = 1f;
    /**
     * The previous pointer position, so each ACTION_MOVE pans by the difference from it.
     */
    private float lastX;
    private float lastY;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        imageMatrix = new Matrix();
        // MATRIX makes ImageView draw with imageMatrix instead of its own fitting, so fitImage
        // does the fitting.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The detector reports the factor for this step only, and zoomBy multiplies it
                // into currentScale.
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (currentScale > 1f) {
                    fitImage();
                } else {
                    zoomBy(DOUBLE_TAP_SCALE, e.getX(), e.getY());
                }
                return true;
            }
        });
        // Before layout the width is 0, so the matrix stays identity here; onSizeChanged fits the
        // image once the view has a size.
        fitImage();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // also called by the super constructor, before init() has run
        if (imageMatrix != null) {
            fitImage();
        }
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        if (imageMatrix != null) {
            fitImage();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size, for example after a rotation, refits the image and drops any zoom.
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event before the drag handling below; returning true later
        // claims the gesture, so the MOVE events keep coming.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // The image pans only with one finger and no pinch in progress, so during a pinch
                // only zoomBy moves it. lastX and lastY still update, so a pan after the pinch
                // does not jump.
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    imageMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    keepInBounds();
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // continue the drag from the finger that stays down
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                break;
            default:
                break;
        }
        return true;
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // Example: at scale 3 a factor of 2 gives target min(4, 6) = 4, so the matrix scales by
        // 4/3 and currentScale lands exactly on 4. A factor of 0.5 at scale 1 gives target 1 and
        // an applied factor of 1, so nothing changes.
        float target = Math.max(1f, Math.min(MAX_SCALE, currentScale * factor));
        factor = target / currentScale;
        currentScale = target;
        imageMatrix.postScale(factor, factor, focusX, focusY);
        keepInBounds();
    }

    /** Scales the drawable to fit the view and centres it. */
    private void fitImage() {
        Drawable drawable = getDrawable();
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        imageMatrix.reset();
        currentScale = 1f;
        // With no drawable, no size, or no intrinsic size (a ColorDrawable reports -1), the matrix
        // stays identity.
        if (drawable != null && viewWidth > 0 && viewHeight > 0
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            float dw = drawable.getIntrinsicWidth();
            float dh = drawable.getIntrinsicHeight();
            // Example: a 2000×1000 drawable in a 1000×1000 view gets scale min(0.5, 1) = 0.5. That
            // makes the image 1000×500, and the translate of (0, 250) centres it vertically.
            float scale = Math.min(viewWidth / dw, viewHeight / dh);
            imageMatrix.setScale(scale, scale);
            imageMatrix.postTranslate((viewWidth - dw * scale) / 2f, (viewHeight - dh * scale) / 2f);
        }
        setImageMatrix(imageMatrix);
    }

    /** Centres an image smaller than the view and keeps a larger one from leaving a gap at an edge. */
    private void keepInBounds() {
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            setImageMatrix(imageMatrix);
            return;
        }
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // mapRect gives the image's current bounds in view coordinates, and each axis is then
        // corrected on its own.
        imageMatrix.mapRect(rect);
        float viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        imageMatrix.postTranslate(offset(rect.left, rect.right, viewWidth), offset(rect.top, rect.bottom, viewHeight));
        setImageMatrix(imageMatrix);
    }

    /**
     * Returns the shift for one axis. Example with a view of 1000: an image spanning 100 to 600 is
     * smaller, so the shift is 250 − 100 = 150 and it ends up centred. An image spanning 50 to
     * 1550 gets −50, which closes the gap at the start. One spanning −600 to 900 gets 100, which
     * closes the gap at the end.
     */
    private static float offset(float start, float end, float viewSize) {
        float size = end - start;
        if (size <= viewSize) {
            return (viewSize - size) / 2f - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < viewSize) {
            return viewSize - end;
        }
        return 0f;
    }
}
