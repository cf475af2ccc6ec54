package com.br.tallania;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.br.tallania.controller.UserController;
import com.br.tallania.dao.MessageDao;
import com.br.tallania.entity.MessageChat;
import com.br.tallania.entity.type.StatusType;

import org.json.JSONObject;
import org.junit.Test;

/** The chat with a second user on its own connection, through the stub server. */
public class ChatTest extends AppTestBase {

    @Test
    public void textWithEmojiGoesBothWaysAndIsRead() throws Exception {
        try (OtherUser other = new OtherUser("Bia", "M", 25)) {
            ChatActivity chat = openChat(signIn().get(), other).get();
            String me = UserController.getInstance().getUserId();
            ((TextView) chat.findViewById(R.id.txtMsg)).setText("oi \uD83D\uDE00");
            chat.findViewById(R.id.btnSend).performClick();
            JSONObject sent = other.awaitMessage(m -> m.optString("msg").equals("oi \uD83D\uDE00"));
            other.receipt(sent, StatusType.OTHER_VISUALIZED.getValue());
            waitFor("the read status", () -> mine(chat, sent.optString("mid")).getStatus() == StatusType.OTHER_VISUALIZED);

            JSONObject answer = other.sendText(me, "ola \uD83D\uDE03");
            waitFor("the answer", () -> mine(chat, answer.optString("mid")) != null);
            JSONObject receipt = other.awaitMessage(m -> m.optString("mid").equals(answer.optString("mid")));
            assertEquals(StatusType.OTHER_VISUALIZED.getValue(), receipt.getInt("st"));
        }
    }

    private static MessageChat mine(ChatActivity chat, String id) {
        for (MessageChat message : chat.getAdapter().getMessages()) {
            if (id.equals(message.getIdServer())) return message;
        }
        return null;
    }
}
