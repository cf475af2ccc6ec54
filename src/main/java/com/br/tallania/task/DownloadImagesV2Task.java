/*
 * Downloads the image of a message through DownloadManager and keeps the message's started,
 * finished and failed flags in step with the download. A MessageUpdatedEvent is posted when the
 * download starts, when it completes and when it fails, so listeners can redraw each state.
 */
package com.br.tallania.task;

import android.util.Log;

import com.br.tallania.controller.MessageController;
import com.br.tallania.entity.MessageChat;
import com.br.tallania.events.MessageUpdatedEvent;
import com.br.tallania.util.StorageUtils;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

/**
 * Downloads the image of a received message into the pictures folder; the message then points
 * at the local file (MessageController.updateImageDetails).
 */
public class DownloadImagesV2Task {

    private static final String TAG = "DownloadImages";

    /**
     * The flags are reset before the download begins, so calling this again after a failure clears
     * the failed state first.
     */
    public static void startDownload(MessageChat message) {
        message.setFinished(false);
        message.setStarted(true);
        message.setFailed(false);
        EventBus.getDefault().post(new MessageUpdatedEvent(message));
        // The ".jpeg" suffix marks a local image for StorageUtils.verifyContentExist.
        DownloadManager.download(message.getUrl(), StorageUtils.getAvailablePicturesStorageDir("images").getPath(), ".jpeg", new DownloadManager.Callback() {
            @Override
            public void onDownloadStarted(long contentLength) {
            }

            @Override
            public void onDownloadProgress(long downloaded) {
            }

            @Override
            public void onDownloadComplete(File file) {
                // The remote address in url is replaced by the local absolute path, and
                // updateImageDetails runs before the event is posted.
                message.setUrl(file.getAbsolutePath());
                message.setFinished(true);
                message.setStarted(false);
                MessageController.getInstance().updateImageDetails(message);
                EventBus.getDefault().post(new MessageUpdatedEvent(message));
            }

            @Override
            public void onDownloadError(Exception e) {
                // On error finished stays false and url keeps the remote address, so the same
                // message can be passed to startDownload again.
                Log.e(TAG, e.getLocalizedMessage(), e);
                message.setStarted(false);
                message.setFailed(true);
                EventBus.getDefault().post(new MessageUpdatedEvent(message));
            }
        });
    }
}
