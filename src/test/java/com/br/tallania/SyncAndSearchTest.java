/*
 * Checks the sync table. Local changes to talks and messages leave rows in SyncDao, each with its
 * emit event. replay() runs the three controllers' syncPendingLocal on an AnsweringSocket that
 * acks every emit with a chosen reply, and pending() reads back what is left. The rule checked is
 * that rows go only when answered "ok", except sync talk, which goes at its first answer. Rows
 * stored while disconnected are sent on connect, and the posted search list leaves out blocked
 * profiles and the user.
 */
package com.br.tallania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.br.tallania.controller.BlockProfileController;
import com.br.tallania.controller.MessageController;
import com.br.tallania.controller.PresenceController;
import com.br.tallania.controller.TalkController;
import com.br.tallania.controller.UserController;
import com.br.tallania.dao.SyncDao;
import com.br.tallania.entity.MessageChat;
import com.br.tallania.entity.Sync;
import com.br.tallania.entity.TalkChat;
import com.br.tallania.entity.UserDetail;
import com.br.tallania.entity.type.MessageType;
import com.br.tallania.entity.type.StatusType;
import com.br.tallania.entity.type.SyncType;
import com.br.tallania.events.ResultSearchListEvent;
import com.br.tallania.socket.SocketInterface;
import com.br.tallania.socket.SocketOnlineSingleton;

import io.socket.client.Ack;
import io.socket.client.Manager;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.BiFunction;

/** The sync table's replay and ack rule, and the search filter the app applies. */
public class SyncAndSearchTest extends AppTestBase {

    @Test
    public void pendingRowsReplayUntilAnsweredOk() throws Exception {
        TalkChat talk = new TalkChat("bia");
        TalkController.getInstance().insert(talk);
        TalkController.getInstance().updateFavorite(talk.getIdServer(), true);
        MessageChat message = text("oi");
        MessageController.getInstance().insert(message, talk);
        TalkController.getInstance().requestSync();
        // Each local step leaves one row. Inserting the talk gives join talk, the favorite gives
        // update talk, the message gives send message and requestSync gives sync talk. pending()
        // sorts them, hence this order.
        assertEquals(Arrays.asList("join talk", "send message", "sync talk", "update talk"), pending());

        // any other answer keeps the rows; a talk list request ends at its first answer
        AnsweringSocket socket = new AnsweringSocket((event, value) -> new Object[]{"nok"});
        // Every emit in this round is acked with the single value "nok".
        replay(socket);
        // AnsweringSocket acks before it notes the event, so four entries mean all four rows were
        // emitted and answered once.
        waitFor("the first replay", () -> socket.emitted.size() == 4);
        // Row removal can trail the ack, hence this second wait.
        waitFor("the talk list request to go", () -> pending().size() == 3);
        assertEquals(Arrays.asList("join talk", "send message", "update talk"), pending());
        // Without an "ok" the message stays at SEND.
        assertEquals(StatusType.SEND, status(talk, message));

        // "ok" ends them; the message answered with its stored copy is sent
        AnsweringSocket again = new AnsweringSocket((event, value) -> new Object[]{value, "ok"});
        // A fresh socket for the second replay, so its emitted list holds this round only.
        replay(again);
        waitFor("the rows to go", () -> pending().isEmpty() && status(talk, message) == StatusType.SENT);
        // Sorted because the three controllers' emits may land in any order; sync talk is absent
        // because its row went in the first round.
        Collections.sort(again.emitted);
        assertEquals(Arrays.asList("join talk", "send message", "update talk"), again.emitted);
    }

    @Test
    public void rowsStoredOfflineAreSentOnConnect() throws Exception {
        try (OtherUser other = new OtherUser("Lia", "M", 30)) {
            signIn();
            TalkChat talk = new TalkChat(other.id);
            TalkController.getInstance().insert(talk);
            // The join of the new talk is answered while still connected, so the table starts
            // empty before going offline.
            waitFor("the join to be answered", () -> pending().isEmpty());

            SocketOnlineSingleton.getInstance().disconnect();
            MessageChat message = text("sem rede");
            MessageController.getInstance().insert(message, talk);
            TalkController.getInstance().updateFavorite(talk.getIdServer(), true);
            // While offline, the message and the favorite stay as rows.
            assertEquals(Arrays.asList("send message", "update talk"), pending());

            SocketOnlineSingleton.getInstance().connect();
            // The other user receiving a message whose mid is the stored idServer shows that the
            // rows went out on connect.
            other.awaitMessage(m -> m.optString("mid").equals(message.getIdServer()));
            waitFor("the rows to go", () -> pending().isEmpty() && status(talk, message) == StatusType.SENT);
        }
    }

    @Test
    public void searchHidesBlockedProfilesAndTheUser() throws Exception {
        // (talked profiles, hidden by a setting, are the search and settings tests' part)
        try (OtherUser blocked = new OtherUser("Rui", "M", 23); OtherUser plain = new OtherUser("Eva", "M", 24)) {
            signIn();
            // Blocking takes a TalkChat that carries only the profile id.
            BlockProfileController.getInstance().add(new TalkChat(blocked.id));
            Results results = new Results();
            EventBus.getDefault().register(results);
            PresenceController.getInstance().searchList(0);
            // The results arrive as a ResultSearchListEvent on the default EventBus, where Results
            // collects them.
            waitFor("the search results", () -> !results.posted.isEmpty());
            List<String> found = results.posted.get(0);
            assertTrue(found.contains(plain.id));
            // The user's own id is expected to be left out too, not only the blocked profile.
            assertFalse(found.contains(blocked.id) || found.contains(UserController.getInstance().getUserId()));
        }
    }

    private static MessageChat text(String text) {
        // A text message at status SEND, dated now, ready to insert with a talk.
        MessageChat message = new MessageChat(text, true);
        message.setType(MessageType.TEXT);
        message.setStatus(StatusType.SEND);
        message.setDateSent(new Date());
        return message;
    }

    /** The events of the rows waiting in the sync table, sorted. */
    private static List<String> pending() {
        List<String> emits = new ArrayList<>();
        // Loads rows of every SyncType. Each row adds its emit event, duplicates kept, and the
        // list is sorted so comparisons ignore insertion order.
        for (Sync sync : SyncDao.getInstance().load(SyncType.values())) emits.add(sync.getEmit());
        Collections.sort(emits);
        return emits;
    }

    private static StatusType status(TalkChat talk, MessageChat message) {
        // Finds the stored copy by idServer among the talk's messages; returns null when it is not
        // stored.
        for (MessageChat stored : MessageController.getInstance().list(talk.getIdServer())) {
            if (stored.getIdServer().equals(message.getIdServer())) return stored.getStatus();
        }
        return null;
    }

    /** What the app does with its stored rows on connect, on the given socket. */
    private static void replay(Socket socket) {
        // The replay gets the given socket; the executor is null and both disconnect methods do
        // nothing.
        SocketInterface connection = new SocketInterface() {
            public Socket getSocket() {
                return socket;
            }

            public ExecutorService getExecutor() {
                return null;
            }

            public void disconnect() {
            }

            public void startDisconnect() {
            }
        };
        // The three controllers replay their own rows in this order: user, message, talk.
        UserController.getInstance().syncPendingLocal(connection);
        MessageController.getInstance().syncPendingLocal(connection);
        TalkController.getInstance().syncPendingLocal(connection);
    }

    /** A connected server's stand-in that answers each emit with the given reply, then notes the event. */
    static final class AnsweringSocket extends Socket {
        final List<String> emitted = Collections.synchronizedList(new ArrayList<>());
        final BiFunction<String, Object, Object[]> reply;

        AnsweringSocket(BiFunction<String, Object, Object[]> reply) {
            // Built on a new Manager with the root namespace; emit is overridden, so replies come
            // without any connection.
            super(new Manager(), "/", new Manager.Options());
            this.reply = reply;
        }

        @Override
        public Emitter emit(String event, Object[] args, Ack ack) {
            // Each emit must come with an ack, since a null one throws here; only the first
            // argument is passed to reply.
            ack.call(reply.apply(event, args[0]));
            emitted.add(event);
            return this;
        }
    }

    /** Collects the ids of the search results the app posts. */
    public static class Results {
        /**
         * Synchronized because EventBus delivers on the posting thread while the test thread reads
         * the list.
         */
        final List<List<String>> posted = Collections.synchronizedList(new ArrayList<>());

        @Subscribe
        public void onResults(ResultSearchListEvent event) {
            // One list of ids per posted event, in the order the event gives them.
            List<String> ids = new ArrayList<>();
            for (UserDetail detail : event.getResultSearchList()) ids.add(detail.getId());
            posted.add(ids);
        }
    }
}
