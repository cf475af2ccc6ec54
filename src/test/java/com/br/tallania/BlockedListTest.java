/*
 * Blocks a second user from the chat's menu, checks that the block holds locally and that the
 * server has a report naming that user, then unblocks from the blocked-list screen. Messages are
 * checked in the local store. The one sent during the block must never be stored, and the one sent
 * after the unblock must arrive.
 */
package com.br.tallania;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.br.tallania.controller.BlockProfileController;
import com.br.tallania.controller.UserController;
import com.br.tallania.dao.MessageDao;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/** Blocking a profile from its chat, and unblocking it from the blocked list. */
public class BlockedListTest extends AppTestBase {

    @Test
    public void blockedProfileIsUnheardUntilUnblockedFromTheList() throws Exception {
        try (OtherUser other = new OtherUser("Teo", "H", 35)) {
            ActivityController<MainActivity> main = signIn();
            String me = UserController.getInstance().getUserId();
            openChat(main.get(), other).get().onOptionsItemSelected(new RoboMenuItem(R.id.action_block));
            // The block dialog takes the reason at position 1 of its report list, with no row view
            // passed, before OK confirms it.
            AlertDialog block = SettingsTest.dialog();
            ((ListView) block.findViewById(R.id.report_items)).performItemClick(null, 1, 1);
            SettingsTest.ok();
            assertTrue(BlockProfileController.getInstance().verifyBlocked(other.id));
            waitFor("the report", () -> server().getReports().stream().anyMatch(r -> r.toString().contains(other.id)));
            // Sent while the profile is blocked and kept so its absence can be asserted at the
            // end.
            JSONObject unheard = other.sendText(me, "ei");

            main.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_blocked_list));
            BlockedListActivity blocked = launched(BlockedListActivity.class).get();
            ListView rows = blocked.findViewById(R.id.list);
            // The list is measured and laid out at 800 by 800 by hand so that its first row exists
            // as a child view before it is clicked.
            rows.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            // The first row's second child is clicked, then done is pressed. The wait checks that
            // the profile stops being blocked.
            rows.layout(0, 0, 800, 800);
            ((ViewGroup) rows.getChildAt(0)).getChildAt(1).performClick();
            blocked.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
            waitFor("the unblock", () -> !BlockProfileController.getInstance().verifyBlocked(other.id));

            JSONObject heard = other.sendText(me, "oi");
            // Waiting for the later message first gives the earlier one, had it been kept, time to
            // be stored as well, so the final negative check means something.
            waitFor("the message after the unblock", () -> stored(heard));
            assertFalse(stored(unheard));
        }
    }

    /**
     * True when the talk named by the message's "it" field holds a local message whose server id
     * equals the message's "mid".
     */
    private static boolean stored(JSONObject message) {
        return MessageDao.getInstance().list(message.optString("it")).stream()
                .anyMatch(m -> message.optString("mid").equals(m.getIdServer()));
    }
}
