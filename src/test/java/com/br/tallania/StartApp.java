package com.br.tallania;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.br.tallania.stubserver.ChatServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start here: the chat server replacement on this machine, then the launcher activity as
 * Robolectric, the host, runs it. Each activity the app starts is launched in turn until it stops
 * routing; the screen it reached is printed with the texts it shows. Run by the README's start
 * command (its name does not end in Test, so the test run leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        try (ChatServer server = ChatServer.start(3000)) {
            Activity screen = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
            for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
                shadowOf(Looper.getMainLooper()).idle();
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (next != null && next.getComponent() != null) {
                    screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                            .asSubclass(Activity.class), next).setup().get();
                    end = System.currentTimeMillis() + 3_000;
                }
            }
            StringBuilder texts = new StringBuilder();
            collectTexts(screen.getWindow().getDecorView(), texts);
            System.out.println("Screen reached: " + screen.getClass().getSimpleName() + "\nTexts:" + texts);
        }
    }

    private static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
