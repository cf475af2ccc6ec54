/*
 * Tests the chat between the signed-in app and a second user on its own socket. It covers text
 * with emoji and read receipts, copy and delete in selection mode, favourite, clean and leave,
 * block and report, typing and presence in the toolbar, and how the adapter announces rows to its
 * list. The other user acts through socket emits and acknowledged calls. Each test then polls the
 * app's local store, its views and the server's answers until they agree. The helpers find rows by
 * their text, drive touches and dialogs as a user would, and read the server's talk list.
 */
package com.br.tallania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

import com.br.tallania.controller.MessageController;
import com.br.tallania.controller.TalkController;
import com.br.tallania.controller.UserController;
import com.br.tallania.entity.MessageChat;
import com.br.tallania.entity.type.StatusType;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The chat with a second user on its own connection, through the stub server. */
public class ChatTest extends AppTestBase {

    @Test
    public void textWithEmojiGoesBothWaysAndIsRead() throws Exception {
        try (OtherUser other = new OtherUser("Bia", "M", 25)) {
            ChatActivity chat = openChat(signIn().get(), other).get();
            String me = UserController.getInstance().getUserId();
            // The emoji is a surrogate pair, so the text has to survive encoding both ways intact.
            send(chat, "oi \uD83D\uDE00");
            JSONObject sent = other.awaitMessage(m -> m.optString("msg").equals("oi \uD83D\uDE00"));
            // The other marks the message visualized, and the chat's row must take that status.
            other.receipt(sent, StatusType.OTHER_VISUALIZED.getValue());
            waitFor("the read status", () -> message(chat, sent.optString("mid")).getStatus() == StatusType.OTHER_VISUALIZED);

            JSONObject answer = other.sendText(me, "ola \uD83D\uDE03");
            waitFor("the answer", () -> message(chat, answer.optString("mid")) != null);
            // Once the answer shows in the open chat, the app must send a receipt back carrying
            // the visualized status.
            JSONObject receipt = other.awaitMessage(m -> m.optString("mid").equals(answer.optString("mid")));
            assertEquals(StatusType.OTHER_VISUALIZED.getValue(), receipt.getInt("st"));
        }
    }

    @Test
    public void messagesAreCopiedAndDeletedInSelectionMode() throws Exception {
        try (OtherUser other = new OtherUser("Bia", "M", 25)) {
            ChatActivity chat = openChat(signIn().get(), other).get();
            send(chat, "oi");
            other.awaitMessage(m -> m.optString("msg").equals("oi"));
            String ola = other.sendText(UserController.getInstance().getUserId(), "ola").optString("mid");
            other.sendText(UserController.getInstance().getUserId(), "tchau");
            waitFor("the answers", () -> row(chat, "ola") > 0 && row(chat, "tchau") > 0);
            // the receipt's acknowledgement puts a copy in place of the row
            other.awaitMessage(m -> ola.equals(m.optString("mid")) && m.optInt("st") == StatusType.OTHER_VISUALIZED.getValue());

            // A long press on my row starts selection mode, and a tap on the answer adds it,
            // giving two selected.
            touch(chat, row(chat, "oi"), true);
            touch(chat, row(chat, "ola"), false);
            assertEquals(2, chat.getAdapter().getSelectedItemCount());
            actionMode(chat).getMenu().performIdentifierAction(R.id.copy, 0);
            String nick = UserController.getInstance().getUser().getUserDetail().getNick();
            ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
            // Copied rows join as "[nick] : text" lines separated by CRLF, mine under my own nick.
            // Copying also ends selection mode.
            assertEquals("[" + nick + "] : oi\r\n[Bia] : ola", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
            assertFalse(ChatActivity.ON_ACTION_MODE);

            touch(chat, row(chat, "oi"), true);
            touch(chat, row(chat, "ola"), false);
            actionMode(chat).getMenu().performIdentifierAction(R.id.delete, 0);
            // -1 picks no reason, and the positive button confirms the delete.
            answer(-1, DialogInterface.BUTTON_POSITIVE);
            waitFor("the deletion", () -> row(chat, "oi") < 0 && stored(chat, "oi") == null
                    && row(chat, "ola") < 0 && stored(chat, "ola") == null);
            assertTrue(row(chat, "tchau") > 0 && stored(chat, "tchau") != null);
            // A fresh activity from the same intent reloads from the store, so the deletion must
            // have been persisted, not only removed from the adapter.
            ChatActivity again = Robolectric.buildActivity(ChatActivity.class, chat.getIntent()).setup().get();
            waitFor("the chat opened again", () -> row(again, "tchau") >= 0);
            assertTrue(row(again, "ola") < 0 && row(again, "oi") < 0);
        }
    }

    @Test
    public void talkIsFavouritedCleanedAndLeft() throws Exception {
        try (OtherUser other = new OtherUser("Bia", "M", 25)) {
            ChatActivity chat = openChat(signIn().get(), other).get();
            String me = UserController.getInstance().getUserId(), id = chat.getTalk().getIdServer();
            send(chat, "oi");
            other.awaitMessage(m -> m.optString("msg").equals("oi"));

            chat.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_favorite));
            // The favourite is checked in three places: the local talk, the swapped menu item and
            // the server's "fv" flag.
            waitFor("the favourite", () -> TalkController.getInstance().getTalk(id).isFavorite()
                    && visible(chat, R.id.action_remove_favorite) && serverTalk(other, me, id).optBoolean("fv"));
            chat.onOptionsItemSelected(new RoboMenuItem(R.id.action_remove_favorite));
            waitFor("the favourite removed", () -> !TalkController.getInstance().getTalk(id).isFavorite()
                    && visible(chat, R.id.action_add_favorite) && !serverTalk(other, me, id).optBoolean("fv"));

            // A sync request with both times at an early date. The talk's id shows in its answer
            // before the clean and must be gone after it.
            String since = new JSONObject().put("uid", me).put("sent", "2000-01-01T00:00:00.000Z")
                    .put("received", "2000-01-01T00:00:00.000Z").toString();
            assertTrue(other.ack("sync message increment", since).contains(id));
            chat.onOptionsItemSelected(new RoboMenuItem(R.id.action_clean));
            answer(-1, DialogInterface.BUTTON_POSITIVE);
            waitFor("the clean talk", () -> chat.getAdapter().getItemCount() == 0
                    && MessageController.getInstance().list(id).isEmpty() && !other.ack("sync message increment", since).contains(id));

            chat.onOptionsItemSelected(new RoboMenuItem(R.id.action_exit));
            // Leaving asks for a reason. Item 1 is picked before confirming, and the server must
            // then hold a DELETE_TALK report.
            answer(1, DialogInterface.BUTTON_POSITIVE);
            waitFor("the talk left", () -> chat.isFinishing() && TalkController.getInstance().getTalk(id) == null
                    && serverTalk(other, me, id) == null && reported(other.id, "DELETE_TALK"));
        }
    }

    @Test
    public void blockedProfileIsHiddenUntilUnblockedAndIsReported() throws Exception {
        try (OtherUser other = new OtherUser("Bia", "M", 25)) {
            ChatActivity chat = openChat(signIn().get(), other).get();
            String me = UserController.getInstance().getUserId();
            TextView text = chat.findViewById(R.id.txtMsg);
            chat.onOptionsItemSelected(new RoboMenuItem(R.id.action_block));
            answer(-1, DialogInterface.BUTTON_POSITIVE);
            // Once blocked, the input is disabled and shows the blocked notice, and the menu swaps
            // block for unblock.
            waitFor("the block", () -> !text.isEnabled() && visible(chat, R.id.action_unblock) && !visible(chat, R.id.action_block));
            assertEquals(chat.getString(R.string.blocked_message), text.getText().toString());
            other.sendText(me, "a");
            typing(other, me, true); // it follows the message: once it shows, the message was handled
            waitFor("the typing", () -> subtitle(chat).equals(chat.getString(R.string.typing)));

            chat.onOptionsItemSelected(new RoboMenuItem(R.id.action_unblock));
            // The unblock enables the input at once, without any wait.
            assertTrue(text.isEnabled());
            other.sendText(me, "b");
            waitFor("the message after the unblock", () -> row(chat, "b") > 0 && visible(chat, R.id.action_block));
            // The message sent during the block was dropped, not just hidden: it is neither in the
            // list nor stored.
            assertTrue(row(chat, "a") < 0 && stored(chat, "a") == null);

            chat.onOptionsItemSelected(new RoboMenuItem(R.id.action_report));
            // Report picks the first reason.
            answer(0, DialogInterface.BUTTON_POSITIVE);
            waitFor("the report", () -> reported(other.id, "REPORT"));
        }
    }

    @Test
    public void typingAndPresenceShowInToolbar() throws Exception {
        try (OtherUser other = new OtherUser("Bia", "M", 25)) {
            List<String> typed = Collections.synchronizedList(new ArrayList<>());
            // Collects what the app emits as typing to the other, to check that my own typing
            // reaches them.
            other.socket.on("typing", args -> typed.add(String.valueOf(args[0])));
            ChatActivity chat = openChat(signIn().get(), other).get();
            String me = UserController.getInstance().getUserId(), lastSeen = chat.getString(R.string.today_at);
            // Before any presence event, the subtitle shows last seen, starting with the today-at
            // text.
            waitFor("the last seen", () -> subtitle(chat).startsWith(lastSeen));
            other.socket.emit("presence", new JSONObject().put("id", other.id).put("online", true).toString());
            waitFor("online", () -> subtitle(chat).equals(chat.getString(R.string.online)));

            ((TextView) chat.findViewById(R.id.txtMsg)).setText("o");
            // Setting the text, without sending, must make the app emit typing with my id and
            // true.
            waitFor("my typing at the other side", () -> typed.stream().anyMatch(t -> t.contains(me) && t.contains("true")));
            typing(other, me, true);
            waitFor("the typing", () -> subtitle(chat).equals(chat.getString(R.string.typing)));
            typing(other, me, false);
            waitFor("online again", () -> subtitle(chat).equals(chat.getString(R.string.online)));
            // Closing the other's connection brings the last-seen subtitle back.
            other.close();
            waitFor("the last seen after leaving", () -> subtitle(chat).startsWith(lastSeen));
        }
    }

    @Test
    public void listIsToldOfEachNewRowAndOfTheHistory() throws Exception {
        try (OtherUser other = new OtherUser("Bia", "M", 25)) {
            ChatActivity chat = openChat(signIn().get(), other).get();
            String me = UserController.getInstance().getUserId();
            // told holds the count the adapter has announced and the number of inserts that
            // started past it.
            int[] told = told(chat.getAdapter());
            // the first one comes under its date separator, the next one after it
            other.sendText(me, "a");
            waitFor("the first", () -> row(chat, "a") > 0);
            other.sendText(me, "b");
            waitFor("the next", () -> row(chat, "b") > 0);
            // Both rows were announced inside the announced range, so the counts match and no
            // insert started past the end.
            assertEquals(chat.getAdapter().getItemCount(), told[0]);
            assertEquals(0, told[1]);

            // opened again, the history reaches the adapter together with the list's notice, on the main thread
            List<Runnable> load = Collections.synchronizedList(new ArrayList<>());
            // The history load's async tasks are captured instead of run. The activity is built
            // with an empty list, and the load runs later on another thread.
            ShadowPausedAsyncTask.overrideExecutor(load::add);
            ChatActivity again;
            try {
                again = Robolectric.buildActivity(ChatActivity.class, chat.getIntent()).setup().get();
            } finally {
                ShadowPausedAsyncTask.overrideExecutor(null);
            }
            int[] toldAgain = told(again.getAdapter());
            Thread background = new Thread(() -> load.forEach(Runnable::run));
            // The captured tasks run off the main thread, so anything they post stays queued on
            // the main looper. Until it runs, the announced count must still equal the item count.
            background.start();
            background.join(20_000);
            assertEquals(again.getAdapter().getItemCount(), toldAgain[0]);
            waitFor("the history", () -> row(again, "a") > 0 && row(again, "b") > 0);
            assertEquals(again.getAdapter().getItemCount(), toldAgain[0]);
        }
    }

    /** The rows the adapter has told its list of, and the inserts told past them. */
    private static int[] told(RecyclerView.Adapter<?> adapter) {
        int[] told = {adapter.getItemCount(), 0};
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // A full change resets the announced count to the real one.
                told[0] = adapter.getItemCount();
            }

            @Override
            public void onItemRangeInserted(int start, int count) {
                // An insert that starts beyond the announced count leaves rows the list never
                // heard of. With 3 told, an insert at 4 is counted and one at 3 is not.
                told[1] += start > told[0] ? 1 : 0;
                told[0] += count;
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                told[0] -= count;
            }
        });
        return told;
    }

    private static void send(ChatActivity chat, String text) {
        ((TextView) chat.findViewById(R.id.txtMsg)).setText(text);
        chat.findViewById(R.id.btnSend).performClick();
    }

    private static void typing(OtherUser other, String to, boolean on) throws Exception {
        other.socket.emit("typing", new JSONObject().put("fr", other.id).put("to", to).put("typing", on).toString());
    }

    /** The server's copy of the talk for its owner, as the owner's "sync talk" lists it (deleted ones are left out). */
    private static JSONObject serverTalk(OtherUser other, String owner, String id) {
        try {
            JSONArray talks = new JSONArray(other.ack("sync talk", owner));
            for (int i = 0; i < talks.length(); i++) {
                if (id.equals(talks.getJSONObject(i).optString("it"))) return talks.getJSONObject(i);
            }
            return null;
        } catch (Exception e) {
            // Checked failures are rethrown unchecked so the method can be called from the polling
            // lambdas.
            throw new IllegalStateException(e);
        }
    }

    /** Picks the item at this position of the latest dialog's reasons (none if negative), then presses the button. */
    private static void answer(int item, int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (item >= 0) {
            ListView items = dialog.findViewById(R.id.report_items);
            items.performItemClick(items.getAdapter().getView(item, null, items), item, item);
        }
        dialog.getButton(button).performClick();
    }

    private static boolean visible(ChatActivity chat, int item) {
        return ((Toolbar) chat.findViewById(R.id.topToolbar)).getMenu().findItem(item).isVisible();
    }

    private static String subtitle(ChatActivity chat) {
        TextView subtitle = chat.getChatToolbarSubTitle();
        // A hidden subtitle counts as empty, so stale text in it cannot match.
        return subtitle.getVisibility() == View.VISIBLE ? subtitle.getText().toString() : "";
    }

    /** The list position of the message with this text, or -1. */
    private static int row(ChatActivity chat, String text) {
        List<MessageChat> messages = chat.getAdapter().getMessages();
        for (int i = 0; i < messages.size(); i++) {
            // Matched by text, so each test keeps its texts unique, and the first match wins.
            if (text.equals(messages.get(i).getMessage())) return i;
        }
        return -1;
    }

    private static MessageChat stored(ChatActivity chat, String text) {
        for (MessageChat message : MessageController.getInstance().list(chat.getTalk().getIdServer())) {
            if (text.equals(message.getMessage())) return message;
        }
        return null;
    }

    /** A tap, or a long press, on the row at this list position, as the finger gives it. */
    private static void touch(ChatActivity chat, int position, boolean hold) {
        RecyclerView list = chat.getList();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // lays the rows out anew
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // Events go to the list at the row's centre, so its touch handling sees them as it would a
        // finger.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding past the long-press timeout turns the tap into a long press.
        if (hold) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // Idling past the double-tap timeout lets a pending single tap be delivered before the
        // next touch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));
    }

    private static ActionMode actionMode(ChatActivity chat) throws ReflectiveOperationException {
        // The activity keeps its ActionMode in a private field, read here to reach the selection
        // menu.
        Field mode = ChatActivity.class.getDeclaredField("actionMode");
        mode.setAccessible(true);
        return (ActionMode) mode.get(chat);
    }
}
