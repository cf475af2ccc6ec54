/*
 * Uploads a recorded audio message's local file to the upload server and, on success, sends a
 * message object that points at the stored file. doUpload queues each job on one single-thread
 * executor, so uploads run one at a time. It keeps each job's Future keyed by message id, so
 * stopUpload can cancel it. The server's JSON reply is read through getUrl and getSize. A non-zero
 * error_code or any exception ends in onError, which marks the message failed and posts a
 * MessageUpdatedEvent.
 */
package com.br.tallania.task;

import android.util.Log;

import com.br.tallania.controller.ConfigController;
import com.br.tallania.controller.MessageController;
import com.br.tallania.controller.UserController;
import com.br.tallania.entity.MessageChat;
import com.br.tallania.entity.TalkChat;
import com.br.tallania.events.MessageUpdatedEvent;
import com.br.tallania.util.SerialUtils;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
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

public class UploadAudioMessageV2Task {

    private static final String TAG = "UploadAudio";
    private static ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Maps a message id to its queued or running upload; it is read and written only under the
     * class lock, in stopUpload, doUpload and the job's finally block.
     */
    private static Map<Long, Future> uploading = new HashMap<>();
    private static OkHttpClient client = new OkHttpClient.Builder()
            .readTimeout(30, TimeUnit.SECONDS)
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(2, TimeUnit.MINUTES)
            .build();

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
     * Finds the "files" entry whose originalname matches and builds uploadIp/file/bucketName/id.
     * For example, bucketName "audio" and id "x1" give "<uploadIp>/file/audio/x1". Returns null if
     * no entry matches; a missing "files" key throws, and the job treats that as a failure.
     */
    private static String getUrl(JSONObject json, String fileName) throws Exception {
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
     * Same lookup as getUrl, but returns the entry's size, or 0 when no entry matches.
     */
    private static int getSize(JSONObject json, String fileName) throws Exception {
        JSONArray array = json.getJSONArray("files");
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            if (obj.getString("originalname").equals(fileName)) {
                return obj.getInt("size");
            }
        }
        return 0;
    }

    public static synchronized void doUpload(final TalkChat talkChat, final MessageChat message) {
        Future future = executor.submit(() -> {
            try {
                // The file at message.getUrl() is sent under the fixed name "audio.m4a", the name
                // later matched against originalname in the reply.
                RequestBody body = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("file", "audio.m4a",
                                RequestBody.create(MediaType.parse("audio/m4a"), new File(message.getUrl())))
                        .build();

                // uid carries the current user id and bucket selects "audio"; the reply's
                // bucketName becomes part of the file URL.
                Request request = new Request.Builder()
                        .addHeader("uid", UserController.getInstance().getUserId())
                        .addHeader("bucket", "audio")
                        .url(ConfigController.getInstance().getUploadIp() + "/upload")
                        .post(body)
                        .build();

                Response response = client.newCall(request).execute();
                // string() reads the whole body and closes it. Success is judged only by
                // error_code in the JSON, and a body that isn't JSON throws during parsing and
                // reaches onError.
                String result = response.body().string();
                Log.d(TAG, result);
                JSONObject json = new JSONObject(result);
                if (json.getInt("error_code") == 0) {
                    message.setFinished(true);
                    message.setStarted(false);
                    message.setFailed(false);

                    // The server URL and size are set on the object returned by cloneObject, not
                    // on message, which keeps its local path and the flags set above.
                    MessageChat messageToSend = SerialUtils.cloneObject(message);

                    messageToSend.setSize(getSize(json, "audio.m4a"));
                    messageToSend.setUrl(getUrl(json, "audio.m4a"));

                    MessageController.getInstance().send(messageToSend, talkChat);
                } else {
                    // err_desc becomes the failure's message; if err_desc is missing, the lookup
                    // throws and the catch still calls onError.
                    onError(message, new Exception(json.getString("err_desc")));
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                onError(message, e);
            } finally {
                // Waits for doUpload to register the future, so it is never left behind.
                synchronized (UploadAudioMessageV2Task.class) {
                    uploading.remove(message.getId());
                }
            }
        });
        // A null message gets no map entry.
        if (message != null) {
            uploading.put(message.getId(), future);
        }
    }

    /**
     * Resets the message to failed and not started, with progress 0, and posts a
     * MessageUpdatedEvent so subscribers can redraw it. A null e only skips logging. Any exception
     * here is logged and swallowed, so the worker thread carries on.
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
