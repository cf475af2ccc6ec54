/*
 * of() stores the source and destination in the Intent, withOptions merges the Options extras into
 * it, and start sends it to UCropActivity. getOutput and getError read the result back under the
 * same keys.
 */
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Replacement for uCrop (not served): UCropActivity writes the source image, cropped to the asked aspect ratio
 * (centred), to the destination and returns it; a failure returns RESULT_ERROR with the error.
 */
public class UCrop {
    public static final int REQUEST_CROP = 609;
    public static final int RESULT_ERROR = Activity.RESULT_FIRST_USER;
    static final String EXTRA_SOURCE = "ucrop.source";
    static final String EXTRA_OUTPUT = "ucrop.output";
    static final String EXTRA_ERROR = "ucrop.error";
    static final String EXTRA_TITLE = "ucrop.title";
    static final String EXTRA_ASPECT_X = "ucrop.aspectX";
    static final String EXTRA_ASPECT_Y = "ucrop.aspectY";
    private final Intent intent = new Intent();

    private UCrop(Uri source, Uri destination) {
        intent.putExtra(EXTRA_SOURCE, source).putExtra(EXTRA_OUTPUT, destination);
    }

    public static UCrop of(Uri source, Uri destination) {
        return new UCrop(source, destination);
    }

    public UCrop withOptions(Options options) {
        intent.putExtras(options.extras);
        return this;
    }

    public void start(Activity activity) {
        activity.startActivityForResult(intent.setClass(activity, UCropActivity.class), REQUEST_CROP);
    }

    public static Uri getOutput(Intent result) {
        return result.getParcelableExtra(EXTRA_OUTPUT);
    }

    public static Throwable getError(Intent result) {
        return (Throwable) result.getSerializableExtra(EXTRA_ERROR);
    }

    public static class Options {
        private final Bundle extras = new Bundle();

        public void setToolbarTitle(String title) {
            extras.putString(EXTRA_TITLE, title);
        }

        public void withAspectRatio(float x, float y) {
            extras.putFloat(EXTRA_ASPECT_X, x);
            extras.putFloat(EXTRA_ASPECT_Y, y);
        }
    }
}
