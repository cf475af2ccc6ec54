package com.br.tallania.util;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.br.tallania.MainActivity;
import com.br.tallania.MyApplication;
import com.br.tallania.R;
import com.br.tallania.controller.MessageController;
import com.br.tallania.controller.TalkController;
import com.br.tallania.controller.UserController;
import com.br.tallania.entity.MessageChat;
import com.br.tallania.entity.TalkChat;
import com.br.tallania.entity.UnreadCount;
import com.br.tallania.entity.type.MessageType;
import com.crashlytics.android.Crashlytics;

import java.util.List;
import java.util.Map;

@SuppressLint("InlinedApi")
public class NotificationChat {
    private static final int EVAL_NOTIFICATION_ID = 11;
    private static final int MESSAGE_NOTIFICATION_ID = 10;

    public static void showEvalProfileNotification(Map<String, String> data) {
        try {
            removeEvalNotification();
            Context context = MyApplication.getAppContext();
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "my_channel");
            mBuilder.setAutoCancel(true);
            mBuilder.setSound(soundUri);
            mBuilder.setContentTitle(data.get("title"));
            setEvalProfileNotificationIcon(mBuilder);
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.notification));
            mBuilder.setContentText(data.get("body"));
            mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(data.get("body")));

            Intent notificationIntent = new Intent(context, MainActivity.class);
            PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

            mBuilder.setContentIntent(intent);

            String channelId = "my_channel";

            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_HIGH;

                NotificationChannel mChannel = new NotificationChannel(
                        channelId, "My Notifications", importance);
                mChannel.setDescription("Channel description");
                mChannel.enableLights(true);
                mChannel.setLightColor(Color.RED);
                mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                mNotificationManager.createNotificationChannel(mChannel);
            }

            mNotificationManager.notify(EVAL_NOTIFICATION_ID, mBuilder.build());
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    private static void setMessageNotificationIcon(NotificationCompat.Builder notificationBuilder) {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        notificationBuilder.setSmallIcon(R.drawable.ic_message_white_24dp);
        if (useWhiteIcon) {
            notificationBuilder.setColor(ContextCompat.getColor(MyApplication.getAppContext(), R.color.colorPrimary));
        }
    }

    private static void setEvalProfileNotificationIcon(NotificationCompat.Builder notificationBuilder) {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        notificationBuilder.setSmallIcon(R.drawable.ic_error_white_24dp);
        if (useWhiteIcon) {
            notificationBuilder.setColor(ContextCompat.getColor(MyApplication.getAppContext(), R.color.colorPrimary));
        }
    }

    public static void showMessageNotification() {
        try {

            UserController userController = UserController.getInstance();
            if (!userController.profileActive() || userController.profileBanned()) {
                return;
            }

            Context context = MyApplication.getAppContext();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            boolean canSend = prefs.getBoolean("prefNotificacao", true);

            if (canSend) {
                TalkController talkController = TalkController.getInstance();
                UnreadCount counts = talkController.talksUnreadCount();
                MessageController messageController = MessageController.getInstance();
                if (counts.getTotalMessages() <= 0) {
                    return;
                }
                List<MessageChat> messages = messageController.lastUnreadMessages(5);

                Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "my_channel");
                mBuilder.setAutoCancel(true);
                mBuilder.setSound(soundUri);
                setMessageNotificationIcon(mBuilder);

                if (counts.getTotalTalks() > 1 || messages.size() <= 0) {
                    mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.notification));
                } else {
                    try {
                        TalkChat talk = talkController.getTalk(messages.get(0).getIdTalk());
                        if (talk != null) {
                            mBuilder.setLargeIcon(new LoadImage(talk).execute().get());
                        }
                    } catch (Exception e) {
                        Log.e("NotificationChat", e.getLocalizedMessage(), e);
                        Crashlytics.logException(e);
                    }
                }

                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

                for (MessageChat message : messages) {
                    StringBuilder builder = new StringBuilder();
                    TalkChat talk = talkController.getTalk(message.getIdTalk());
                    builder.append((talk != null) ? talk.getNick() : "Anonymous");
                    builder.append(": ");
                    if (message.getType().getValue() == MessageType.TEXT.getValue()) {
                        builder.append(message.getMessage());
                    } else if (message.getType().getValue() == MessageType.IMAGE.getValue()) {
                        builder.append(" ");
                        builder.append(context.getResources().getString(R.string.image));
                    } else if (message.getType().getValue() == MessageType.AUDIO.getValue()) {
                        builder.append(context.getResources().getString(R.string.audio));
                    }
                    inboxStyle.addLine(builder.toString());
                }

                String ticker = context.getResources().getString(R.string.new_message_talk_notification, counts.getTotalMessages());

                mBuilder.setTicker(ticker);
                mBuilder.setContentText(ticker);
                mBuilder.setContentTitle(context.getResources().getText(R.string.app_name));
                inboxStyle.setSummaryText(ticker);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mBuilder.setStyle(inboxStyle);
                }

                Intent notificationIntent = new Intent(context, MainActivity.class);
                notificationIntent.putExtra("from_notification", true);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                mBuilder.setContentIntent(intent);

                String channelId = "my_channel";

                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    int importance = NotificationManager.IMPORTANCE_HIGH;

                    NotificationChannel mChannel = new NotificationChannel(
                            channelId, "My Notifications", importance);
                    mChannel.setDescription("Channel description");
                    mChannel.enableLights(true);
                    mChannel.setLightColor(Color.GREEN);
                    mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                    mNotificationManager.createNotificationChannel(mChannel);
                }

                mNotificationManager.notify(MESSAGE_NOTIFICATION_ID, mBuilder.build());
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    public static void removeMessageNotification() {
        NotificationManager mNotificationManager = (NotificationManager) MyApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(MESSAGE_NOTIFICATION_ID);
    }

    public static void removeEvalNotification() {
        NotificationManager mNotificationManager = (NotificationManager) MyApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(EVAL_NOTIFICATION_ID);
    }

    static class LoadImage extends AsyncTask<Void, Void, Bitmap> {
        TalkChat talk;

        private LoadImage(TalkChat talk) {
            this.talk = talk;
        }

        @Override
        protected Bitmap doInBackground(Void... args) {
            try {
                Bitmap bitmap;

                if (talk == null || AppUtils.isEmpty(talk.getImageProfileThumb())) {
                    bitmap = PicassoBigCache.getInstance().getPicassoBigCache()
                            .load(R.drawable.default_avatar_round).resizeDimen(android.support.design.R.dimen.notification_large_icon_width, android.support.design.R.dimen.notification_large_icon_height).get();
                } else {
                    try {
                        bitmap = PicassoBigCache.getInstance().getPicassoBigCache()
                                .load(talk.getImageProfileThumb()).resizeDimen(android.support.design.R.dimen.notification_large_icon_width, android.support.design.R.dimen.notification_large_icon_height).error(R.drawable.default_avatar_round).get();
                    } catch (Exception e) {
                        bitmap = PicassoBigCache.getInstance().getPicassoBigCache()
                                .load(R.drawable.default_avatar_round).resizeDimen(android.support.design.R.dimen.notification_large_icon_width, android.support.design.R.dimen.notification_large_icon_height).get();
                    }
                }
                return bitmap;
            } catch (Exception e) {
                Crashlytics.logException(e);
                Log.e("Notification", e.getLocalizedMessage(), e);
                return null;
            }
        }
    }
}
