package com.br.tallania.controller;

import android.util.Log;

import com.br.tallania.events.TypingEvent;
import com.br.tallania.socket.events.TypingSocketEvent;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * The "typing" signal: {"fr": sender, "to": receiver, "typing": bool} as a string. A received
 * "typing" marks that profile as typing and posts TypingEvent; it stops by itself after
 * TYPING_TIMEOUT unless renewed, and all stop when the socket drops.
 */
public class TypingController {

    private static final String TAG = "TypingController";
    private static final long TYPING_TIMEOUT = 15000L;
    private static TypingController instance;

    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * The pending stop of each profile now typing.
     */
    private final Map<String, ScheduledFuture<?>> typing = new HashMap<>();

    public static synchronized TypingController getInstance() {
        if (instance == null) {
            instance = new TypingController();
        }
        return instance;
    }

    public void sendTyping(String idProfile, boolean typing) {
        try {
            JSONObject data = new JSONObject();
            data.put("fr", UserController.getInstance().getUserId());
            data.put("to", idProfile);
            data.put("typing", typing);
            EventBus.getDefault().post(new TypingSocketEvent(data.toString()));
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            Crashlytics.logException(e);
        }
    }

    public void receive(String json) {
        try {
            JSONObject data = new JSONObject(json);
            setTyping(data.getString("fr"), data.optBoolean("typing"));
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            Crashlytics.logException(e);
        }
    }

    /**
     * Whether the profile is typing now, whichever copy of its talk the caller holds.
     */
    public synchronized boolean isTyping(String idProfile) {
        return typing.containsKey(idProfile);
    }

    public synchronized void stopAllTyping() {
        for (String idProfile : new ArrayList<>(typing.keySet())) {
            setTyping(idProfile, false);
        }
    }

    private synchronized void setTyping(String idProfile, boolean on) {
        ScheduledFuture<?> stop = typing.remove(idProfile);
        if (stop != null) {
            stop.cancel(false);
        }
        if (on) {
            typing.put(idProfile, scheduler.schedule(() -> setTyping(idProfile, false), TYPING_TIMEOUT, TimeUnit.MILLISECONDS));
        }
        EventBus.getDefault().post(new TypingEvent(idProfile, on));
    }
}
