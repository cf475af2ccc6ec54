/*
 * Launches the picker only on first creation, because a recreated screen is still waiting on it.
 * It then copies what comes back into new IMG_<nanoTime>.jpg files under the cache folder: each
 * ClipData item when several are picked, or the data Uri when one is picked.
 */
package com.nguyenhoanglam.imagepicker.ui.imagepicker;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.WindowManager;

import com.nguyenhoanglam.imagepicker.model.Image;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Replacement for ImagePicker's screen (see ImagePicker): it opens the system's picker (image/*), or the camera,
 * and answers with the picked images copied to files; nothing picked answers RESULT_CANCELED.
 */
public class ImagePickerActivity extends Activity {
    static final String EXTRA_CAMERA_ONLY = "cameraOnly";
    static final String EXTRA_MULTIPLE = "multiple";
    static final String EXTRA_SHOW_CAMERA = "showCamera";
    static final String EXTRA_SAVE_PATH = "savePath";
    static final String EXTRA_KEEP_SCREEN_ON = "keepScreenOn";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        if (request.getBooleanExtra(EXTRA_KEEP_SCREEN_ON, false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        if (savedInstanceState != null) {
            return; // the picker is open already
        }
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Intent pick = camera;
        if (!request.getBooleanExtra(EXTRA_CAMERA_ONLY, false)) {
            pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, request.getBooleanExtra(EXTRA_MULTIPLE, false));
            if (request.getBooleanExtra(EXTRA_SHOW_CAMERA, false)) {
                pick = Intent.createChooser(pick, null).putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
            }
        }
        startActivityForResult(pick, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ArrayList<Image> images = new ArrayList<>();
        try {
            if (resultCode == RESULT_OK && data != null) {
                String savePath = getIntent().getStringExtra(EXTRA_SAVE_PATH);
                File folder = savePath == null ? getCacheDir() : new File(getCacheDir(), savePath);
                folder.mkdirs();
                ClipData clip = data.getClipData();
                if (clip != null) {
                    for (int i = 0; i < clip.getItemCount(); i++) {
                        images.add(copy(clip.getItemAt(i).getUri(), folder));
                    }
                } else if (data.getData() != null) {
                    images.add(copy(data.getData(), folder));
                } else if (data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap) {
                    // the camera's picture, when no file was asked of it
                    File file = newFile(folder);
                    // Given no output file, Android's camera returns only a small thumbnail
                    // Bitmap, so that thumbnail is what gets saved here.
                    try (OutputStream out = new FileOutputStream(file)) {
                        ((Bitmap) data.getExtras().get("data")).compress(Bitmap.CompressFormat.JPEG, 90, out);
                    }
                    images.add(new Image(file.getPath()));
                }
            }
        } catch (IOException e) {
            Log.e("ImagePicker", e.getLocalizedMessage(), e);
            images.clear();
        }
        if (images.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putParcelableArrayListExtra("ImagePickerImages", images));
        }
        finish();
    }

    private Image copy(Uri uri, File folder) throws IOException {
        File file = newFile(folder);
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                throw new IOException("cannot read " + uri);
            }
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
        return new Image(file.getPath());
    }

    private static File newFile(File folder) {
        return new File(folder, "IMG_" + System.nanoTime() + ".jpg");
    }
}
