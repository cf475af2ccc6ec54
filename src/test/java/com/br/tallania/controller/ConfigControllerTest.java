package com.br.tallania.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.br.tallania.AppTestBase;
import com.br.tallania.events.UpdateAppEvent;
import com.br.tallania.util.AppConstants;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;

/** The rules of the stored configs that the start, the connect and the screens rest on. */
public class ConfigControllerTest extends AppTestBase {

    @Test
    public void updateIsDueOnlyBelowTheMinimalVersions() {
        ConfigController config = ConfigController.getInstance();
        assertFalse(config.needUpdate());
        assertFalse(config.needUpdateRegister());
        // AppConstants.VERSION is 1: only a higher minimal version asks for an update
        for (String value : new String[]{"", "0", "1", "2", "x2"}) {
            config.insert("minimal_app_version", value);
            config.insert("minimal_register_version", value);
            assertEquals("app " + value, value.equals("2"), config.needUpdate());
            assertEquals("register " + value, value.equals("2"), config.needUpdateRegister());
        }
        assertEquals(1, AppConstants.VERSION);
    }

    @Test
    public void receivedConfigsAreStoredAndOverrideTheAddresses() {
        ConfigController config = ConfigController.getInstance();
        Updates updates = new Updates();
        EventBus.getDefault().register(updates);
        assertEquals(AppConstants.URL_SOCKET, config.getServerIp());
        assertEquals("", config.getConfig("server_ip"));

        config.receive("[{\"name\":\"server_ip\",\"value\":\"http://chat.test:4000\"},"
                + "{\"name\":\"minimal_app_version\",\"value\":\"2\"}]");
        assertEquals(1, updates.count);
        assertTrue(config.needUpdate());
        assertEquals("http://chat.test:4000", config.getServerIp());
        assertEquals(AppConstants.URL_UPLOAD, config.getUploadIp());

        // a stored key is replaced; an empty address falls back to the built-in one
        config.receive("[{\"name\":\"server_ip\",\"value\":\"\"},{\"name\":\"upload_ip\",\"value\":\"http://files.test\"},"
                + "{\"name\":\"minimal_app_version\",\"value\":\"1\"}]");
        assertEquals(2, updates.count);
        assertFalse(config.needUpdate());
        assertEquals(AppConstants.URL_SOCKET, config.getServerIp());
        assertEquals("http://files.test", config.getUploadIp());

        // empty or malformed input changes nothing
        config.receive("");
        config.receive("[{\"name\":\"upload_ip\",");
        assertEquals("http://files.test", config.getUploadIp());
        assertEquals(2, updates.count);
    }

    @Test
    public void flagsAndSearchCounter() {
        ConfigController config = ConfigController.getInstance();
        // evaluation wait: empty or "true" (any case) waits, anything else does not
        assertTrue(config.needWaitEvalProfile());
        config.insert("need_eval_talk_list", "TRUE");
        assertTrue(config.needWaitEvalProfile());
        config.insert("need_eval_talk_list", "false");
        assertFalse(config.needWaitEvalProfile());

        assertFalse(config.getRemoveAds());
        config.insert("no_ads", "true");
        assertTrue(config.getRemoveAds());

        // the search counter starts at 1, counts up, and a reset goes back to 1
        assertEquals(0L, config.getCountAds());
        config.incrementCountAds();
        config.incrementCountAds();
        assertEquals(2L, config.getCountAds());
        config.resetCountAds();
        assertEquals(1L, config.getCountAds());
        config.setCountAds(7);
        config.incrementCountAds();
        assertEquals(8L, config.getCountAds());
    }

    /** Counts the UpdateAppEvents posted. */
    public static class Updates {
        int count;

        @Subscribe
        public void onUpdate(UpdateAppEvent event) {
            count++;
        }
    }
}
