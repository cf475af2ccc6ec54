/*
 * Reports a chat partner by filling a ReportItem from the talk and the current user, then posting
 * it as JSON in a socket event on the default EventBus. It uses a lazily created single instance
 * with one background thread.
 */
package com.br.tallania.controller;

import android.util.Log;

import com.br.tallania.entity.ReportItem;
import com.br.tallania.entity.TalkChat;
import com.br.tallania.socket.events.ReportSocketEvent;
import com.br.tallania.util.AppUtils;
import com.crashlytics.android.Crashlytics;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;

public class ReportProfileController {

    private final static String TAG = "ReportProfileController";

    private static ReportProfileController instance;

    private ExecutorService executor = Executors.newSingleThreadExecutor();

    private ReportProfileController() {
    }

    public static ReportProfileController getInstance() {
        if (instance == null) {
            instance = new ReportProfileController();
        }
        return instance;
    }

    /**
     * Queues add on the single worker thread, so reports run off the caller's thread in the order
     * they were submitted.
     */
    public void addExecutor(long reason, String origin, TalkChat talk, boolean profileOrImage) {
        executor.execute(() -> add(reason, origin, talk, profileOrImage));
    }

    /**
     * The reported id and talk id come from the talk's profile and server ids, and profileOrImage
     * becomes the image-profile flag. Any failure is logged and the report is dropped.
     */
    public void add(long reason, String origin, TalkChat talk, boolean profileOrImage) {
        try {
            ReportItem reportItem = new ReportItem();
            reportItem.setIdReported(talk.getIdProfile());
            reportItem.setReason(reason);
            reportItem.setOrigin(origin);
            reportItem.setIdTalk(talk.getIdServer());
            reportItem.setImageProfile(profileOrImage);
            reportItem.setIdFrom(UserController.getInstance().getUserId());

            EventBus.getDefault().post(new ReportSocketEvent(AppUtils.gson().toJson(reportItem)));

        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            Crashlytics.logException(e);
        }
    }
}
