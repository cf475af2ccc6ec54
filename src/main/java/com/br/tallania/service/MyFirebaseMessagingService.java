/*
 * Receives Firebase Cloud Messaging callbacks and passes their effects to the rest of the app. An
 * incoming message goes to the socket singleton as a ReceiveGCMSocketEvent, after unsubscribing
 * from any "messages" topic whose name lacks this user's id. A sent-message acknowledgement
 * deletes the matching SyncDao row. A new token resubscribes to this user's topic and stores the
 * token. That background work shares one single-thread executor, so it runs in submission order,
 * and onDestroy shuts the executor down.
 */
package com.br.tallania.service;

import android.util.Log;

import com.br.tallania.controller.UserController;
import com.br.tallania.dao.SyncDao;
import com.br.tallania.socket.SocketOnlineSingleton;
import com.br.tallania.socket.events.ReceiveGCMSocketEvent;
import com.br.tallania.util.AppUtils;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    public static final String TAG = "MessagingService";
    /**
     * Belongs to this service instance; after onDestroy shuts it down, tasks already queued still
     * finish but new ones are rejected.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "new message: " + remoteMessage.getMessageId());
        try {
            // Subscriptions are named "messages" plus a user id (see onNewToken), so a sender
            // naming another user's topic is unsubscribed; the message is still forwarded below.
            if (!AppUtils.isEmpty(remoteMessage.getFrom()) && remoteMessage.getFrom().contains("messages")
                    && !remoteMessage.getFrom().contains(UserController.getInstance().getUserId())) {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(remoteMessage.getFrom());
            }
            SocketOnlineSingleton.getInstance().onReceiveGCMSocketEvent(new ReceiveGCMSocketEvent(remoteMessage));
        } catch (Exception e) {
            // A failure here, including one from the checks above, skips forwarding; super still
            // runs.
            Log.e(TAG, e.getLocalizedMessage(), e);
        }
        super.onMessageReceived(remoteMessage);
    }

    @Override
    public void onMessageSent(String msgId) {
        Log.d(TAG, "onMessageSent: " + msgId);
        executor.execute(() -> {
            try {
                // msgId is the SyncDao key, so an acknowledged send removes its pending row off
                // the callback thread.
                SyncDao.getInstance().delete(msgId);
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
                Crashlytics.logException(e);
            }
        });
        super.onMessageSent(msgId);
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "onNewToken: " + token);
        executor.execute(() -> {
                // Subscribing and storing the token run in this order on the single executor
                // thread.
                FirebaseMessaging.getInstance().subscribeToTopic("messages" + UserController.getInstance().getUserId());
                UserController.getInstance().updateToken(token);
        });
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

}
