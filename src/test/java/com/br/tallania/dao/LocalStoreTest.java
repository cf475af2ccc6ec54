/*
 * Tests the local store through the controller and DAO singletons: rows written before a simulated
 * restart can be read back after it, talk pages and unread counts match what the screens expect,
 * and a message's status never goes down. restart() closes the database and sets each cached
 * singleton's static "instance" field to null, so the reads after it cannot be answered from
 * objects built before it. The helpers talk, text and received build entities; received also
 * stores a message and updates its talk's last message.
 */
package com.br.tallania.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.br.tallania.AppTestBase;
import com.br.tallania.controller.BlockProfileController;
import com.br.tallania.controller.ConfigController;
import com.br.tallania.controller.MessageController;
import com.br.tallania.controller.TalkController;
import com.br.tallania.controller.UserController;
import com.br.tallania.entity.MessageChat;
import com.br.tallania.entity.TalkChat;
import com.br.tallania.entity.UnreadCount;
import com.br.tallania.entity.type.MessageType;
import com.br.tallania.entity.type.StatusType;
import com.br.tallania.entity.type.SyncType;
import com.br.tallania.util.AppUtils;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/** The local store: what survives a restart, the queries the screens use, and the status order. */
public class LocalStoreTest extends AppTestBase {

    @Test
    public void talkMessageConfigBlockAndPendingRowsSurviveRestart() throws Exception {
        TalkChat talk = talk("bia", 1000);
        TalkController.getInstance().insert(talk);
        MessageChat message = text("oi", StatusType.SEND);
        MessageController.getInstance().insert(message, talk);
        ConfigController.getInstance().insert("bg", "blue");
        // Two profiles are blocked and one is unblocked, so the restart checks both that an add
        // and that a remove were stored.
        BlockProfileController.getInstance().add(talk("rui", 0));
        BlockProfileController.getInstance().add(talk("ana", 0));
        BlockProfileController.getInstance().remove("ana");

        // Every lookup after this point goes through singletons rebuilt after the close.
        restart();
        TalkChat stored = TalkController.getInstance().getTalk(talk.getIdServer());
        assertEquals("bia", stored.getNick());
        assertEquals(message.getIdServer(), stored.getLastMessage().getIdServer());
        List<MessageChat> messages = MessageController.getInstance().list(talk.getIdServer());
        assertEquals(1, messages.size());
        assertEquals("oi", messages.get(0).getMessage());
        assertTrue(messages.get(0).isMine());
        // Equality holds because text() truncates the date to whole seconds before the message is
        // stored.
        assertEquals(message.getDateSent(), messages.get(0).getDateSent());
        assertEquals("blue", ConfigController.getInstance().getBackground());
        assertTrue(BlockProfileController.getInstance().verifyBlocked("rui"));
        assertFalse(BlockProfileController.getInstance().verifyBlocked("ana"));
        // Only "rui" is left blocked, so the first entry of the list must be that profile.
        assertEquals("rui", BlockProfileController.getInstance().list().iterator().next().getNick());
        // the join and the message, not yet answered, are still waiting to be sent
        assertEquals(new HashSet<>(Arrays.asList("join talk", "send message")), SyncDao.getInstance()
                .load(SyncType.TALK, SyncType.MESSAGE_UI).stream().map(s -> s.getEmit()).collect(Collectors.toSet()));
    }

    @Test
    public void talkPagesUnreadCountsAndMessageQueries() {
        // Each talk i gets lastUpdate 1000*(i+1), so p21 is the newest and p0 the oldest, and only
        // p0, p1 and p2 are favorites.
        for (int i = 0; i < 22; i++) {
            TalkChat talk = talk("p" + i, 1000L * (i + 1));
            talk.setFavorite(i < 3);
            TalkDao.getInstance().insert(talk);
        }
        // pages of 20, newest first, the offset counting the talks already shown
        Set<String> first = nicks(TalkController.getInstance().list(false, 0));
        assertEquals(20, first.size());
        // With 22 talks and pages of 20, the two oldest talks, p0 and p1, are left off the first
        // page.
        assertFalse(first.contains("p0") || first.contains("p1"));
        assertEquals(new HashSet<>(Arrays.asList("p0", "p1")), nicks(TalkController.getInstance().list(false, 20)));
        // The favorites query ignores the offset's page limit here because there are only three
        // favorites.
        assertEquals(new HashSet<>(Arrays.asList("p0", "p1", "p2")), nicks(TalkController.getInstance().list(true, 0)));

        TalkChat bia = TalkDao.getInstance().getByProfile("p5");
        TalkChat rui = TalkDao.getInstance().getByProfile("p6");
        MessageChat one = received(bia, "um");
        MessageChat two = received(bia, "dois");
        received(rui, "tres");
        // Three messages were received over two talks (two for p5, one for p6), giving 3 messages
        // and 2 talks.
        UnreadCount unread = TalkController.getInstance().talksUnreadCount();
        assertEquals(3, unread.getTotalMessages());
        assertEquals(2, unread.getTotalTalks());
        assertEquals("dois", bia.getLastMessage().getMessage());
        assertEquals(two.getDateSent(), bia.getLastUpdate());
        // Received messages are dated from 100000 ms, above the largest lastUpdate of 22000, so
        // p5's update puts it first.
        assertEquals("p5", TalkDao.getInstance().listFromDatabase(1).get(0).getNick());

        // messages in arrival order; unread ones (of the talks loaded) newest first, read ones left out
        MessageController.getInstance().list(rui.getIdServer());
        assertEquals(Arrays.asList("um", "dois"), MessageController.getInstance().list(bia.getIdServer()).stream()
                .map(MessageChat::getMessage).collect(Collectors.toList()));
        assertEquals("tres", MessageController.getInstance().lastUnreadMessages(1).get(0).getMessage());
        // Marking "um" as seen removes it from the unread list, leaving "tres" and "dois".
        MessageDao.getInstance().modifyStatus(one.getIdServer(), bia.getIdServer(), StatusType.OTHER_VISUALIZED);
        assertEquals(Arrays.asList("tres", "dois"), MessageController.getInstance().lastUnreadMessages(5).stream()
                .map(MessageChat::getMessage).collect(Collectors.toList()));
        MessageChat again = new MessageChat("um", false);
        // The id is upper-cased to show that the duplicate check does not depend on the case of
        // the server id.
        again.setIdServer(one.getIdServer().toUpperCase());
        again.setIdTalk(bia.getIdServer());
        assertTrue(MessageDao.getInstance().isDuplicated(again));

        // Resetting p5's news removes its two unread messages from the total, leaving p6's one.
        TalkDao.getInstance().resetNews(bia.getIdServer());
        assertEquals(1, TalkController.getInstance().talksUnreadCount().getTotalMessages());
        MessageDao.getInstance().clean(bia.getIdServer());
        assertTrue(MessageController.getInstance().list(bia.getIdServer()).isEmpty());
        // This asserts on the same bia object fetched at the start of the section, so it relies on
        // clean updating the talk the DAO handed out.
        assertNull(bia.getLastMessage());
    }

    @Test
    public void lateLowerReceiptNeverLowersTheShownStatus() throws Exception {
        TalkChat talk = talk("bia", 1000);
        TalkController.getInstance().insert(talk);
        MessageChat mine = text("oi", StatusType.SENT);
        // The receipt has to carry the message's id, talk and both profiles, so that receive can
        // match it to the stored message.
        mine.setIdServer(UUID.randomUUID().toString());
        mine.setIdTalk(talk.getIdServer());
        mine.setIdProfile("bia");
        mine.setIdProfileFrom(UserController.getInstance().getUserId());
        // SEND < SENT < OTHER_RECEIVED < OTHER_VISUALIZED; the read receipt comes before the others
        for (StatusType status : new StatusType[]{StatusType.SENT, StatusType.OTHER_VISUALIZED,
                StatusType.OTHER_RECEIVED, StatusType.SENT}) {
            mine.setStatus(status);
            // Each pass sends the same message id as JSON through the receive path, so there is
            // one stored row that is updated four times.
            MessageController.getInstance().receive(AppUtils.gson().toJson(mine));
        }
        List<MessageChat> messages = MessageController.getInstance().list(talk.getIdServer());
        assertEquals(1, messages.size());
        assertEquals(StatusType.OTHER_VISUALIZED, messages.get(0).getStatus());
        // The talk's cached last message must show the same highest status as the stored message.
        assertEquals(StatusType.OTHER_VISUALIZED, TalkController.getInstance().getTalk(talk.getIdServer()).getLastMessage().getStatus());
    }

    private static TalkChat talk(String idProfile, long lastUpdate) {
        TalkChat talk = new TalkChat(idProfile);
        talk.setNick(idProfile);
        talk.setLastUpdate(new Date(lastUpdate));
        return talk;
    }

    private static MessageChat text(String text, StatusType status) {
        MessageChat message = new MessageChat(text, true);
        message.setType(MessageType.TEXT);
        message.setStatus(status);
        // Truncates to whole seconds, for example 1234567 ms becomes 1234000 ms, so a date read
        // back at second precision still compares equal.
        message.setDateSent(new Date(System.currentTimeMillis() / 1000 * 1000));
        return message;
    }

    /** A message from the talk's profile, stored and counted as the receive path does. */
    private static MessageChat received(TalkChat talk, String text) {
        MessageChat message = text(text, StatusType.SENT);
        // text() builds the message as the user's own, so this flips it to one received from the
        // talk's profile.
        message.setMine(false);
        message.setIdServer(UUID.randomUUID().toString());
        message.setIdTalk(talk.getIdServer());
        message.setIdProfileFrom(talk.getIdProfile());
        // The date depends on the talk's unread count at the time of the call, which places the
        // message above every talk's lastUpdate.
        message.setDateSent(new Date(100_000L + talk.getNews()));
        MessageDao.getInstance().insert(message);
        // The true argument makes this count as a new unread message, as the unread totals in the
        // test expect.
        TalkController.getInstance().updateLastMessage(message, true);
        return message;
    }

    private static Set<String> nicks(List<TalkChat> talks) {
        return talks.stream().map(TalkChat::getNick).collect(Collectors.toSet());
    }

    /** A new start of the app: the database closed and the singletons that cache it dropped. */
    private static void restart() throws Exception {
        // The database is closed before the references are dropped, so that the next instance
        // opens it again from storage.
        BaseDao.getInstance().close();
        for (Class<?> type : new Class<?>[]{BaseDao.class, ConfigDao.class, TalkDao.class, MessageDao.class,
                BlockedDao.class, SyncDao.class, ConfigController.class, MessageController.class, TalkController.class}) {
            // Each listed class must declare a static field named "instance"; otherwise
            // getDeclaredField throws and the test fails.
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            // The field is static, so the target object is null.
            instance.set(null, null);
        }
    }
}
