package com.br.tallania;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.br.tallania.dao.BaseDao;
import com.br.tallania.socket.SocketOnlineSingleton;
import com.br.tallania.socket.events.ConnectSocketEvent;
import com.br.tallania.socket.events.DisconnectSocketEvent;
import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.ios.IosEmojiProvider;

import org.greenrobot.eventbus.EventBus;

/**
 * The application: keeps its context for the code that has none, opens the local store, installs
 * the emoji set, creates the socket singleton (which registers for the socket events) and follows
 * whether an activity is in the foreground: the first one started asks for the socket, the last
 * one stopped lets it go.
 */
public class MyApplication extends Application implements Application.ActivityLifecycleCallbacks {

    private static Context context;
    private static int startedActivities;

    public static Context getAppContext() {
        return context;
    }

    /**
     * Whether an activity of the app is started (AppUtils.userOnline).
     */
    public static synchronized boolean inForeground() {
        return startedActivities > 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        BaseDao.getInstance().getWritableDatabase();
        EmojiManager.install(new IosEmojiProvider());
        registerActivityLifecycleCallbacks(this);
        SocketOnlineSingleton.getInstance();
    }

    @Override
    public void onActivityStarted(Activity activity) {
        synchronized (MyApplication.class) {
            startedActivities++;
            if (startedActivities > 1) {
                return;
            }
        }
        EventBus.getDefault().post(new ConnectSocketEvent());
    }

    @Override
    public void onActivityStopped(Activity activity) {
        synchronized (MyApplication.class) {
            startedActivities--;
            if (startedActivities > 0) {
                return;
            }
        }
        EventBus.getDefault().post(new DisconnectSocketEvent(false));
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
