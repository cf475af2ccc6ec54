/*
 * Robolectric tests that drive the main screen while a second signed-in user, OtherUser, sends
 * texts and typing events through its socket. Each test opens that user in try-with-resources so
 * it is closed when the test ends, signs in, and then polls with waitFor until the list, tabs or
 * controllers reach the expected state before asserting. The static helpers page and row find a
 * TalksFragment by its TYPE argument and a talk row by the nick text shown in it. Results are
 * checked on the screen and, where it matters, in the talk, block and presence controllers.
 */
package com.br.tallania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.br.tallania.controller.BlockProfileController;
import com.br.tallania.controller.PresenceController;
import com.br.tallania.controller.TalkController;
import com.br.tallania.controller.UserController;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/** The main screen: the talks list, favourites tab, the selection action mode and the quick search. */
public class MainScreenTest extends AppTestBase {

    /**
     * A text from the other user must appear as a row showing its last message. Marking the talk
     * favourite from the chat reveals the tab bar, and removing it hides the bar again. A freshly
     * built main screen must load the talk from storage and show the other user typing.
     */
    @Test
    public void talkFromOtherUserIsListedAndFavouriteShowsTab() throws Exception {
        try (OtherUser other = new OtherUser("Caca", "M", 30)) {
            MainActivity main = signIn().get();
            View tabs = main.findViewById(R.id.tabs);
            // With no favourite talk the tab bar is expected gone; the waits further down check
            // that it shows once a favourite exists and hides again after removal.
            assertEquals(View.GONE, tabs.getVisibility());
            other.sendText(UserController.getInstance().getUserId(), "ola");
            RecyclerView list = page(main, TalksFragment.TALKS).getView().findViewById(R.id.listViewChat);
            // The row only appears after the socket message is handled, so it is polled; row
            // returns null until then.
            waitFor("the talk row", () -> row(list, other.nick) != null);
            assertEquals("ola", ((TextView) row(list, other.nick).findViewById(R.id.talk_last_message)).getText().toString());

            // Clicking the row is expected to start ChatActivity, which launched then builds so
            // its menu can be used.
            row(list, other.nick).performClick();
            ChatActivity chat = launched(ChatActivity.class).get();
            chat.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_favorite));
            waitFor("the favourites tab", () -> tabs.getVisibility() == View.VISIBLE);
            // The first favourite talk must belong to the other user's profile id, tying the tab
            // to this talk.
            assertEquals(other.id, page(main, TalksFragment.FAVORITES).getAdapter().getTalks().get(0).getIdProfile());
            chat.onOptionsItemSelected(new RoboMenuItem(R.id.action_remove_favorite));
            waitFor("the tab to hide", () -> tabs.getVisibility() == View.GONE);

            // the main screen opened anew lists the talk from the store, and shows its typing
            RecyclerView again = page(Robolectric.buildActivity(MainActivity.class).setup().get(), TalksFragment.TALKS)
                    .getView().findViewById(R.id.listViewChat);
            waitFor("the talk row from the store", () -> row(again, other.nick) != null);
            // The event carries the other user's id under fr and this user's id under to, with
            // typing set to true, sent as a JSON string.
            other.socket.emit("typing", new JSONObject().put("fr", other.id).put("to", UserController.getInstance().getUserId())
                    .put("typing", true).toString());
            // The row's last-message text is expected to be replaced by the typing string, looked
            // up through the first activity's resources.
            waitFor("the typing in the row", () -> main.getString(R.string.typing).equals(
                    ((TextView) row(again, other.nick).findViewById(R.id.talk_last_message)).getText().toString()));
        }
    }

    /**
     * A touch on a row starts selection action mode, tracked in the static
     * MainActivity.ON_ACTION_MODE. Deleting then opens a report dialog, where the second report
     * item is chosen and blocking is switched on before confirming.
     */
    @Test
    public void actionModeDeletesReportsAndBlocks() throws Exception {
        try (OtherUser other = new OtherUser("Dani", "M", 30)) {
            MainActivity main = signIn().get();
            other.sendText(UserController.getInstance().getUserId(), "oi");
            TalksFragment talks = page(main, TalksFragment.TALKS);
            RecyclerView list = talks.getView().findViewById(R.id.listViewChat);
            waitFor("the talk row", () -> row(list, other.nick) != null);
            View row = row(list, other.nick);
            long now = SystemClock.uptimeMillis();
            // Only ACTION_DOWN is sent, five pixels inside the row's top-left corner in list
            // coordinates; the wait below shows that this alone enters action mode.
            list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, row.getX() + 5, row.getY() + 5, 0));
            waitFor("the action mode", () -> MainActivity.ON_ACTION_MODE);
            ArrayList<View> delete = new ArrayList<>();
            // The delete action is searched by its label across the whole window, not inside the
            // list.
            main.getWindow().getDecorView().findViewsWithText(delete, main.getText(R.string.delete_talks), View.FIND_VIEWS_WITH_TEXT);
            delete.get(0).performClick();

            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((ListView) dialog.findViewById(R.id.report_items)).performItemClick(null, 1, 1);
            ((Switch) dialog.findViewById(R.id.switch_block)).setChecked(true);
            // Confirming must send a DELETE_TALKS report, delete the talk locally and in the
            // controller, and block the profile; each outcome is polled.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor("the report", () -> reported(other.id, "DELETE_TALKS"));
            waitFor("the talk deleted and the profile blocked", () -> talks.getAdapter().getItemCount() == 0
                    && TalkController.getInstance().getTalkByProfile(other.id) == null
                    && BlockProfileController.getInstance().verifyBlocked(other.id));
            // Action mode must have ended once the deletion is done.
            assertFalse(MainActivity.ON_ACTION_MODE);
        }
    }

    /**
     * With no talks the empty view shows. After the search dialog is cancelled the test waits for
     * a search answer, yet no results screen may open; the empty view's search link must open one.
     */
    @Test
    public void quickSearchOpensResultsAndCancelOpensNothing() throws Exception {
        try (OtherUser other = new OtherUser("Fabi", "M", 30)) {
            MainActivity main = signIn().get();
            View empty = page(main, TalksFragment.TALKS).getView().findViewById(R.id.noChats);
            waitFor("the empty talks list", () -> empty.getVisibility() == View.VISIBLE);

            main.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            waitFor("the search answer", () -> PresenceController.getInstance().getLastResultCount() > 0);
            // The short sleep and main-looper idle give a late answer time to start an activity
            // before the started intents are drained.
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            // Every activity started so far is taken off the application's queue, and none may be
            // ResultSearchActivity.
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                assertFalse(ResultSearchActivity.class.getName().equals(next.getComponent().getClassName()));
            }

            empty.findViewById(R.id.noChatsSearch).performClick();
            launched(ResultSearchActivity.class);
        }
    }

    /**
     * Scans the support fragments for the one whose TYPE argument equals type, casting it to
     * TalksFragment, and fails with an AssertionError when none matches.
     */
    static TalksFragment page(MainActivity main, String type) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.equals(fragment.getArguments().getString(TalksFragment.TYPE))) return (TalksFragment) fragment;
        }
        throw new AssertionError("no page " + type);
    }

    /**
     * Only the RecyclerView's current children are searched, so a row not laid out is reported as
     * null, the same as no match.
     */
    static View row(RecyclerView list, String nick) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (nick.equals(((TextView) child.findViewById(R.id.talk_nick)).getText().toString())) return child;
        }
        return null;
    }
}
