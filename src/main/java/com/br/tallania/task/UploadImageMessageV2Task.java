/*
 * Uploads an image message together with a generated thumbnail, first creating and storing the
 * message when none is given. Each doUpload job runs on one single-thread executor: formatMessage
 * prepares the message, a small thumbnail file is made, and both images go to the upload server in
 * one multipart request. On a zero error_code, a new SENT message carrying the server URLs is sent
 * through MessageController and the local record is updated to SENT. Otherwise onError marks the
 * message failed. Futures are kept by message id for stopUpload, and the temporary thumbnail is
 * deleted whatever the outcome.
 */
package com.br.tallania.task;

import android.net.Uri;
import android.util.Log;

import com.br.tallania.controller.ConfigController;
import com.br.tallania.controller.MessageController;
import com.br.tallania.controller.UserController;
import com.br.tallania.entity.MessageChat;
import com.br.tallania.entity.TalkChat;
import com.br.tallania.entity.type.MessageType;
import com.br.tallania.entity.type.StatusType;
import com.br.tallania.events.MessageUpdatedEvent;
import com.br.tallania.util.AppUtils;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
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

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class UploadImageMessageV2Task {

    private static final String TAG = "UploadImage";
    private static ExecutorService executor = Executors.newSingleThreadExecutor();
    private static Map<Long, Future> uploading = new HashMap<>();
    private static OkHttpClient client = new OkHttpClient.Builder()
            .readTimeout(30, TimeUnit.SECONDS)
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(2, TimeUnit.MINUTES)
            .build();

    /**
     * With a null message, builds a new outgoing IMAGE message with status SEND, using the local
     * url as both image and thumbnail and a random UUID as the server id. It inserts the message
     * through MessageController and takes the returned local id. Whether new or given, the message
     * leaves marked started, not finished and not failed. Exceptions are only logged, so the
     * message may come back with some fields unset.
     */
    private static MessageChat formatMessage(TalkChat talkChat, String url, MessageChat message) {
        try {
            if (message == null) {
                message = new MessageChat("", true);
                message.setType(MessageType.IMAGE);
                message.setStatus(StatusType.SEND);
                message.setIdTalk(talkChat.getIdServer());
                message.setIdProfile(talkChat.getIdProfile());
                message.setIdProfileFrom(UserController.getInstance().getUser().getId());
                message.setDateSent(new Date());
                message.setStarted(true);
                message.setFinished(false);
                message.setFailed(false);
                message.setUrl(url);
                message.setUrlThumb(url);
                // This UUID is reused as the sent message's server id after the upload, tying the
                // two records together.
                message.setIdServer(UUID.randomUUID().toString());

                long id = MessageController.getInstance().insert(message, talkChat);
                message.setId(id);
            }
            message.setStarted(true);
            message.setFinished(false);
            message.setFailed(false);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return message;
    }

    /**
     * Cancels by local id: a job still queued is dropped, and the running one is interrupted.
     */
    public static synchronized void stopUpload(MessageChat m) {
        try {
            if (uploading.containsKey(m.getId())) {
                uploading.remove(m.getId()).cancel(true);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Package-private, unlike getFileSize. Looks up the "files" entry by originalname and builds
     * uploadIp/file/bucketName/id, or returns null if nothing matches.
     */
    static String getImageUrl(JSONObject json, String fileName) throws Exception {
        JSONArray array = json.getJSONArray("files");
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            if (obj.getString("originalname").equals(fileName)) {
                return ConfigController.getInstance().getUploadIp() + "/file/" + obj.getString("bucketName") + "/" + obj.getString("id");
            }
        }
        return null;
    }

    /**
     * Returns the matched entry's size, or 0 when no originalname matches.
     */
    private static int getFileSize(JSONObject json, String fileName) throws Exception {
        JSONArray array = json.getJSONArray("files");
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            if (obj.getString("originalname").equals(fileName)) {
                return obj.getInt("size");
            }
        }
        return 0;
    }

    public static synchronized void doUpload(final TalkChat talkChat, final String url, final MessageChat message) {
        Future future = executor.submit(() -> {
            // Runs on the worker thread, so a new message is inserted off the caller's thread.
            MessageChat messageToFormat = formatMessage(talkChat, url, message);
            File file = null;
            try {
                Uri uri = Uri.parse(messageToFormat.getUrl());
                // Saving and posting the started state before the upload lets subscribers show the
                // message as in progress.
                MessageController.getInstance().updateImageDetails(messageToFormat);
                EventBus.getDefault().post(new MessageUpdatedEvent(messageToFormat));
                // A random name gives each job its own thumbnail file, which finally removes.
                String fileName = "upload_thumb_" + UUID.randomUUID().toString() + ".jpg";
                file = AppUtils.resizeImg(uri, fileName, 24, 70);
                // The full image is read into memory and sent as bytes, while the thumbnail is
                // sent from its file.
                byte[] imageBytes = AppUtils.readBytes(uri);

                // Both parts use the field "file"; their names, image.jpg and thumb.jpg, are what
                // originalname is matched against below.
                RequestBody body = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("file", "image.jpg",
                                RequestBody.create(MediaType.parse("image/jpg"), imageBytes))
                        .addFormDataPart("file", "thumb.jpg",
                                RequestBody.create(MediaType.parse("image/jpg"), file))
                        .build();

                Request request = new Request.Builder()
                        .addHeader("uid", UserController.getInstance().getUserId())
                        .addHeader("bucket", "image")
                        .url(ConfigController.getInstance().getUploadIp() + "/upload")
                        .post(body)
                        .build();

                Response response = client.newCall(request).execute();
                String result = response.body().string();
                Log.d(TAG, result);
                JSONObject json = new JSONObject(result);
                if (json.getInt("error_code") == 0) {
                    // A fresh object rather than messageToFormat: it carries SENT status, progress
                    // 100 and the server URLs, and shares the server id and local id.
                    MessageChat messageToSend = new MessageChat("", true);
                    messageToSend.setType(MessageType.IMAGE);
                    messageToSend.setStatus(StatusType.SENT);
                    messageToSend.setIdProfile(talkChat.getIdProfile());
                    messageToSend.setIdServer(messageToFormat.getIdServer());
                    messageToSend.setIdTalk(talkChat.getIdServer());
                    messageToSend.setIdProfileFrom(UserController.getInstance().getUser().getId());
                    messageToSend.setDateSent(new Date());
                    messageToSend.setId(messageToFormat.getId());
                    messageToSend.setStarted(false);
                    messageToSend.setFinished(true);
                    messageToSend.setFailed(false);
                    messageToSend.setProgress(100L);

                    // The size is that of the full image; a missing entry gives size 0 and null
                    // URLs.
                    messageToSend.setSize(getFileSize(json, "image.jpg"));
                    messageToSend.setUrl(getImageUrl(json, "image.jpg"));
                    messageToSend.setUrlThumb(getImageUrl(json, "thumb.jpg"));
                    MessageController.getInstance().send(messageToSend, talkChat);

                    // The local record keeps its local url and thumbnail but is stored as finished
                    // and SENT.
                    messageToFormat.setFinished(true);
                    messageToFormat.setStarted(false);
                    messageToFormat.setFailed(false);
                    messageToFormat.setStatus(StatusType.SENT);
                    MessageController.getInstance().updateImageDetails(messageToFormat);

                } else {
                    onError(messageToFormat, new Exception(json.getString("err_desc")));
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                onError(messageToFormat, e);
            } finally {
                // file is still null when the failure came before resizeImg; delete skips null.
                delete(file);
                // Waits for doUpload to register the future, so it is never left behind.
                synchronized (UploadImageMessageV2Task.class) {
                    uploading.remove(messageToFormat.getId());
                }
            }
        });
        // Only a caller-supplied message is registered. A message created inside the job has no
        // entry, so stopUpload cannot reach it.
        if (message != null) {
            uploading.put(message.getId(), future);
        }
    }

    /**
     * Removes the temporary thumbnail if there is one; a null file is skipped and failures are
     * only logged.
     */
    private static void delete(File file) {
        try {
            if (file != null) {
                file.delete();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Marks the message failed and not started, with progress 0, and posts a MessageUpdatedEvent.
     * A null e only skips logging, and errors raised here are logged and swallowed.
     */
    private static void onError(MessageChat message, Exception e) {
        try {
            if (e != null) {
                Log.e(TAG, e.getMessage(), e);
                Crashlytics.logException(e);
            }
            message.setFinished(false);
            message.setStarted(false);
            message.setFailed(true);
            message.setProgress(0L);

            EventBus.getDefault().post(new MessageUpdatedEvent(message));
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

}
