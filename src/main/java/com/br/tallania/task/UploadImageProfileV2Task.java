/*
 * Uploads pending profile images one at a time on a single background thread, then writes them
 * into the user's profile. doUpload submits uploadPending unless a run is still going, and
 * stopUpload cancels it. Both are synchronized on the singleton and share the upload Future.
 * uploadPending loads the pending list, uploads every item still flagged for upload, builds the
 * ImageProfile list and updates the user. images_temp is cleared only after the whole loop
 * succeeds.
 */
package com.br.tallania.task;

import android.util.Log;

import com.br.tallania.controller.ConfigController;
import com.br.tallania.controller.UserController;
import com.br.tallania.entity.ImageProfile;
import com.br.tallania.entity.User;
import com.br.tallania.util.AppUtils;
import com.crashlytics.android.Crashlytics;
import com.tallania.profileimages.ImageGallery;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Uploads the profile images that EditProfileActivity left pending (config images_temp), then
 * makes them the profile's images, the first one its picture, and updates the profile. The
 * pending list stays until every image is uploaded, so a failed or stopped upload is tried again
 * by the next doUpload (every socket connect calls it).
 */
public class UploadImageProfileV2Task {

    private static final String TAG = "UploadImageProfile";
    private static UploadImageProfileV2Task instance;

    /**
     * With one worker thread, at most one uploadPending runs at any time.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * The two-minute write timeout covers sending both resized files in one multipart body.
     */
    private final OkHttpClient client = new OkHttpClient.Builder().writeTimeout(2, TimeUnit.MINUTES).build();
    /**
     * Future of the last submitted run; it is read and replaced only inside the synchronized
     * doUpload and stopUpload.
     */
    private Future<?> upload;

    public static synchronized UploadImageProfileV2Task getInstance() {
        if (instance == null) {
            instance = new UploadImageProfileV2Task();
        }
        return instance;
    }

    /**
     * Stops the running upload; the images stay pending.
     */
    public synchronized void stopUpload() {
        if (upload != null) {
            // cancel(true) interrupts the worker. images_temp is cleared only at the end of
            // uploadPending, so a cancelled run leaves the images pending.
            upload.cancel(true);
            upload = null;
        }
    }

    /**
     * Starts uploading the pending images unless an upload is running already.
     */
    public synchronized void doUpload() {
        // isDone is true after a run ends normally, throws or is cancelled, so only a run still in
        // progress makes this call do nothing; the call is dropped, not queued.
        if (upload == null || upload.isDone()) {
            upload = executor.submit(this::uploadPending);
        }
    }

    private void uploadPending() {
        try {
            UserController users = UserController.getInstance();
            List<ImageGallery> pending = users.getImagesPendingUpload();
            // Returning early leaves the pending list for a later doUpload.
            if (pending.isEmpty() || users.verifyEditImageBlocked()) {
                return;
            }
            List<ImageProfile> images = new ArrayList<>(pending.size());
            for (int i = 0; i < pending.size(); i++) {
                ImageGallery item = pending.get(i);
                // If upload throws, the loop stops and the catch below is reached before the user
                // or images_temp changes. The index i becomes the image's position, for example 0,
                // 1 and 2 for three items.
                if (item.isNeedUpload()) {
                    upload(item);
                }
                images.add(new ImageProfile(item.getImg(), item.getThumb(), item.getMd5(), item.isNeedEval(), i));
            }

            User user = users.getUser();
            // Index 0 exists because an empty list returned above; this first image supplies the
            // md5, picture, thumbnail and needEval of the profile.
            ImageProfile first = images.get(0);
            user.getUserConfig().setImageMd5(first.getMd5());
            user.getUserDetail().setImgProfile(first.getImg());
            user.getUserDetail().setImgProfileThumb(first.getThumb());
            user.getUserDetail().setNeedEval(first.isNeedEval());
            user.getUserDetail().setImages(images);
            // The pending list is cleared only here, after every image has its server URL.
            ConfigController.getInstance().insert("images_temp", "");
            users.update(user);
        } catch (Exception e) {
            // Every failure is logged and sent to Crashlytics and not rethrown, so the Future ends
            // normally and the next doUpload can start a new run.
            Log.e(TAG, e.getLocalizedMessage(), e);
            Crashlytics.logException(e);
        }
    }

    /**
     * Sends the image and its thumbnail to the "profile" bucket and sets their server URLs on
     * the item.
     */
    private void upload(ImageGallery item) throws Exception {
        // Two temporary JPEG files with random names are made from the same local file, one sent
        // as the image and one as the thumbnail.
        File image = AppUtils.resizeImg(item.getLocalFile(), "profile_" + UUID.randomUUID() + ".jpg", 640, 90);
        File thumb = AppUtils.resizeImg(item.getLocalFile(), "profile_thumb_" + UUID.randomUUID() + ".jpg", 200, 80);
        try {
            RequestBody body = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", "image.jpg", RequestBody.create(MediaType.parse("image/jpg"), image))
                    .addFormDataPart("file", "thumb.jpg", RequestBody.create(MediaType.parse("image/jpg"), thumb))
                    .build();
            Request request = new Request.Builder()
                    .addHeader("uid", UserController.getInstance().getUserId())
                    .addHeader("bucket", "profile")
                    .url(ConfigController.getInstance().getUploadIp() + "/upload")
                    .post(body)
                    .build();
            // try-with-resources closes the response. A non-zero error_code becomes an IOException
            // carrying err_desc, which leaves needUpload set on the item.
            try (Response response = client.newCall(request).execute()) {
                JSONObject json = new JSONObject(response.body().string());
                if (json.getInt("error_code") != 0) {
                    throw new IOException(json.getString("err_desc"));
                }
                // The URLs are looked up by the same file names given to addFormDataPart above, so
                // those names must stay in step.
                item.setImg(UploadImageMessageV2Task.getImageUrl(json, "image.jpg"));
                item.setThumb(UploadImageMessageV2Task.getImageUrl(json, "thumb.jpg"));
                item.setNeedUpload(false);
            }
        } finally {
            // The finally block deletes both temporary files whether the upload succeeds or fails.
            image.delete();
            thumb.delete();
        }
    }
}
