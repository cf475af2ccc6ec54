/*
 * Decodes the source, turns it upright by its EXIF orientation, cuts the centred part of the asked
 * ratio and writes it as JPEG to the output's file path, all inside onCreate.
 */
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Replacement for uCrop's screen (see UCrop): it crops at once, with no crop frame to drag, and finishes.
 */
public class UCropActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        setTitle(request.getStringExtra(UCrop.EXTRA_TITLE));
        Uri source = request.getParcelableExtra(UCrop.EXTRA_SOURCE);
        Uri output = request.getParcelableExtra(UCrop.EXTRA_OUTPUT);
        try {
            Bitmap image;
            try (InputStream in = getContentResolver().openInputStream(source)) {
                image = BitmapFactory.decodeStream(in);
            }
            if (image == null) {
                throw new IOException("not an image: " + source);
            }
            int orientation;
            try (InputStream in = getContentResolver().openInputStream(source)) {
                orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            }
            // upright first, as uCrop does: EXIF orientations 1 to 8 turn by these degrees, and 2, 4, 5 and 7 mirror after
            Matrix upright = new Matrix();
            upright.postRotate(new int[]{0, 0, 0, 180, 180, 90, 90, 270, 270}[orientation]);
            upright.postScale(orientation == 2 || orientation == 4 || orientation == 5 || orientation == 7 ? -1 : 1, 1);
            image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), upright, true);
            int width = image.getWidth();
            int height = image.getHeight();
            float x = request.getFloatExtra(UCrop.EXTRA_ASPECT_X, 0);
            float y = request.getFloatExtra(UCrop.EXTRA_ASPECT_Y, 0);
            // the largest centred part of ratio x:y
            if (x > 0 && y > 0) {
                // For a 4000x3000 image and ratio 1:1, 4000 > 3000, so width becomes 3000 and the
                // crop starts at x = 500.
                if (width * y > height * x) {
                    width = Math.max(1, Math.round(height * x / y));
                } else {
                    height = Math.max(1, Math.round(width * y / x));
                }
            }
            Bitmap cropped = Bitmap.createBitmap(image, (image.getWidth() - width) / 2, (image.getHeight() - height) / 2, width, height);
            try (OutputStream out = new FileOutputStream(output.getPath())) {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT, output));
        } catch (Exception e) {
            setResult(UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, e));
        }
        finish();
    }
}
