package com.nguyenhoanglam.imagepicker.ui.imagepicker;

import android.app.Activity;
import android.content.Intent;

/**
 * Replacement for ImagePicker (not served): ImagePickerActivity picks through the system's picker or camera, copies
 * each image to a file in the app's cache, and returns them to the starting activity's onActivityResult, with
 * request code 100, as an ArrayList of Image in the extra "ImagePickerImages".
 */
public class ImagePicker {
    private static final int REQUEST_CODE = 100;
    private final Activity activity;
    private final Intent intent;

    private ImagePicker(Activity activity) {
        this.activity = activity;
        this.intent = new Intent(activity, ImagePickerActivity.class);
    }

    public static ImagePicker with(Activity activity) {
        return new ImagePicker(activity);
    }

    public ImagePicker setCameraOnly(boolean cameraOnly) {
        intent.putExtra(ImagePickerActivity.EXTRA_CAMERA_ONLY, cameraOnly);
        return this;
    }

    public ImagePicker setMultipleMode(boolean multipleMode) {
        intent.putExtra(ImagePickerActivity.EXTRA_MULTIPLE, multipleMode);
        return this;
    }

    /** The system's picker shows its own albums. */
    public ImagePicker setFolderMode(boolean folderMode) {
        return this;
    }

    public ImagePicker setShowCamera(boolean showCamera) {
        intent.putExtra(ImagePickerActivity.EXTRA_SHOW_CAMERA, showCamera);
        return this;
    }

    /** The folder, in the app's cache, of the copied images. */
    public ImagePicker setSavePath(String savePath) {
        intent.putExtra(ImagePickerActivity.EXTRA_SAVE_PATH, savePath);
        return this;
    }

    public ImagePicker setKeepScreenOn(boolean keepScreenOn) {
        intent.putExtra(ImagePickerActivity.EXTRA_KEEP_SCREEN_ON, keepScreenOn);
        return this;
    }

    public void start() {
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
