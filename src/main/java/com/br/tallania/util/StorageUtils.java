package com.br.tallania.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.br.tallania.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageUtils {

    private static boolean externalStorageWritable, externalStorageReadable;

    /**
     * Checks if external storage is available for read
     */
    public static boolean isExternalStorageReadable() {
        checkStorage();
        return externalStorageReadable;
    }

    /**
     * Checks if external storage is available for write
     */
    public static boolean isExternalStorageWritable() {
        checkStorage();
        return externalStorageWritable;
    }

    public static boolean isExternalStorageReadableAndWritable() {
        checkStorage();
        return externalStorageReadable && externalStorageWritable;
    }

    private static void checkStorage () {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            externalStorageWritable = externalStorageReadable = true;
        } else if (state.equals(Environment.MEDIA_MOUNTED)
                || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            externalStorageReadable = true;
            externalStorageWritable = false;
        } else {
            externalStorageReadable = externalStorageWritable = false;
        }
    }

    public static String getRealPathFromUri(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } catch (Exception e) {
            Log.e("StorageUtils", "getRealPathFromUri", e);
            return null;
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                Log.e("StorageUtils", "getRealPathFromUri", e);
            }
        }
    }

    public static void copy(Uri src, File dst) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = MyApplication.getAppContext().getContentResolver().openInputStream(src);
            out = new FileOutputStream(dst);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }

    public static boolean verifyContentExist(String content) {
        if (content.contains("jpeg") && !content.contains("http")) {
            File file = new File(content);
            return file.exists();
        }
        return false;
    }

    public static File getAvailablePicturesStorageDir(String albumName) {
        File file;
        if (isExternalStorageWritable()) {
            // Get the directory for the user's public pictures directory.
            file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumName);
            if (!file.mkdirs()) {
                Log.e("StorageUtils", "Directory not created");
            }
        } else {
            file = new File(MyApplication.getAppContext().getFilesDir(), albumName);
            if (!file.mkdirs()) {
                Log.e("StorageUtils", "Directory not created");
            }
        }
        return file;
    }

    public static File getAvailableAudiosStorageDir(String audiosName) {
        File file;
        if (isExternalStorageWritable()) {
            // Get the directory for the user's public music directory.
            file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), audiosName);
            if (!file.mkdirs()) {
                Log.e("StorageUtils", "Directory not created");
            }
        } else {
            file = new File(MyApplication.getAppContext().getFilesDir(), audiosName);
            if (!file.mkdirs()) {
                Log.e("StorageUtils", "Directory not created");
            }
        }
        return file;
    }
}
