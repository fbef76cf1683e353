// Stand-in for the image cropper (com.theartofdev.edmodo:android-image-cropper, not served): asks for a crop and reads back the cropped image's Uri.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class CropImage {

    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;
    /** The action of the crop request; the source image is its CROP_IMAGE_EXTRA_SOURCE, the answer's data the cropped one. */
    public static final String ACTION_CROP = "com.theartofdev.edmodo.cropper.CROP";
    public static final String CROP_IMAGE_EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE";

    private CropImage() {
    }

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /**
     * With null data this stub returns a result holding nulls, where the library returns null.
     */
    public static ActivityResult getActivityResult(Intent data) {
        return new ActivityResult(data == null ? null : data.getData(),
                data == null ? null : (Exception) data.getSerializableExtra("error"));
    }

    public static final class ActivityBuilder {
        private final Uri source;
        private float paddingRatio = 0.1f;

        ActivityBuilder(Uri source) {
            this.source = source;
        }

        public ActivityBuilder setInitialCropWindowPaddingRatio(float ratio) {
            paddingRatio = ratio;
            return this;
        }

        /**
         * This stub sends an implicit ACTION_CROP intent, where the library starts its own crop
         * activity.
         */
        public void start(Activity activity) {
            activity.startActivityForResult(new Intent(ACTION_CROP).putExtra(CROP_IMAGE_EXTRA_SOURCE, source)
                    .putExtra("padding_ratio", paddingRatio), CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static final class ActivityResult {
        private final Uri uri;
        private final Exception error;

        ActivityResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }
    }
}
