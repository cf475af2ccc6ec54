/*
 * Signs in, sends the main screen to the background, and checks that a text from the other user
 * raises exactly one notification. Tapping that notification must reopen the talk and clear the
 * notification. A later message to the talk that is open and in front is only acknowledged as
 * seen, with no new notification.
 */
package com.br.tallania;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.br.tallania.controller.UserController;
import com.br.tallania.entity.type.StatusType;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** A message that comes while no screen of the app is in front. */
public class NotificationTest extends AppTestBase {

    @Test
    public void messageInBackgroundIsNotifiedAndItsTapOpensTheTalk() throws Exception {
        try (OtherUser other = new OtherUser("Bia", "M", 25)) {
            // Pausing and stopping the returned controller leaves no screen of the app in front.
            signIn().pause().stop();
            String me = UserController.getInstance().getUserId();
            JSONObject message = other.sendText(me, "oi");
            Context app = RuntimeEnvironment.getApplication();
            ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
            waitFor("the notification", () -> notifications.size() == 1);
            Notification notification = notifications.getAllNotifications().get(0);
            // The expected text is the notification string formatted with a count of one.
            assertEquals(app.getString(R.string.new_message_talk_notification, 1),
                    notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

            // The notification's saved content intent is replayed into a new MainActivity, which
            // must lead to ChatActivity for the talk whose server id equals the message's it
            // value.
            Robolectric.buildActivity(MainActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).setup();
            ChatActivity chat = launched(ChatActivity.class).get();
            assertEquals(message.getString("it"), chat.getTalk().getIdServer());
            waitFor("the message shown and the notification gone", () -> notifications.size() == 0
                    && chat.getAdapter().getMessages().stream().anyMatch(m -> "oi".equals(m.getMessage())));

            String next = other.sendText(me, "de novo").getString("mid"); // its talk is open and in front
            // The other user waits for a status update on that mid equal to OTHER_VISUALIZED, sent
            // once the open chat has seen it.
            other.awaitMessage(m -> m.optString("mid").equals(next) && m.optInt("st") == StatusType.OTHER_VISUALIZED.getValue());
            assertEquals(0, notifications.size()); // the receipt goes after the choice to notify
        }
    }
}
