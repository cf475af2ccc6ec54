/*
 * Keeps app settings as name/value strings in ConfigDao and reads typed values from them. Server
 * settings arrive as a JSON array, are parsed into ServerConfig items and upserted one by one. A
 * minimal_app_version entry raises an UpdateAppEvent on the EventBus, so listeners can call
 * needUpdate against the stored value. The same store holds a search counter under total_buscas,
 * server and upload addresses with built-in fallbacks, and flags such as no_ads.
 */
package com.br.tallania.controller;

import android.util.Log;

import com.br.tallania.dao.ConfigDao;
import com.br.tallania.entity.ServerConfig;
import com.br.tallania.events.UpdateAppEvent;
import com.br.tallania.socket.events.SyncConfigSocketEvent;
import com.br.tallania.util.AppConstants;
import com.br.tallania.util.AppUtils;
import com.crashlytics.android.Crashlytics;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Controller para controle de Configurações internas
 */
public class ConfigController {
    private static final String TAG = "ConfigController";
    private static ConfigController instance;
    private ConfigDao confDao;

    /***
     * Solicita ao servidor de socket que sincronize configurações
     */
    public void sync() {
        // Only posts the current user id on the EventBus; nothing is stored by this call.
        EventBus.getDefault().post(new SyncConfigSocketEvent(UserController.getInstance().getUserId()));
    }

    /***
     * Verifica se versão deve atualizar
     */
    public boolean needUpdate() {
        try {
            String versao = getConfig("minimal_app_version");
            // A missing or empty value means no forced update; otherwise VERSION 40 with a stored
            // "42" gives true. A non-numeric value throws, is logged and yields false.
            return !AppUtils.isEmpty(versao) && AppConstants.VERSION < Integer.parseInt(versao);
        } catch (Exception e) {
            Crashlytics.logException(e);
            return false;
        }
    }

    /***
     * Verifica se registro necessita ser atualizado
     */
    public boolean needUpdateRegister() {
        try {
            String versaoRegistro = getConfig("minimal_register_version");
            return !AppUtils.isEmpty(versaoRegistro) && AppConstants.VERSION < Integer.parseInt(versaoRegistro);
        } catch (Exception e) {
            Crashlytics.logException(e);
            return false;
        }
    }

    public void receive(final String json) {
        try {
            if (AppUtils.isEmpty(json)) return;
            // The anonymous TypeToken subclass keeps the generic ArrayList<ServerConfig> type, so
            // Gson builds ServerConfig items instead of untyped maps.
            Type listType = new TypeToken<ArrayList<ServerConfig>>() {
            }.getType();
            List<ServerConfig> configs = AppUtils.gson().fromJson(json, listType);
            receive(configs);
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            Crashlytics.logException(e);
        }
    }

    /***
     * Armazena as configurações da lista
     * @param configs
     */
    public void receive(final List<ServerConfig> configs) {
        if (configs != null) {
            try {
                // An exception on one item ends the loop, so entries after it are not stored,
                // while earlier ones stay saved.
                for (ServerConfig item : configs) {
                    insert(item.getName(), item.getValue());
                    // The event is posted after the value is stored, so listeners that check
                    // needUpdate see the new minimum.
                    if (item.getName().equalsIgnoreCase("minimal_app_version"))
                        EventBus.getDefault().post(new UpdateAppEvent());
                }
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
                Crashlytics.logException(e);
            }
        }
    }

    public ConfigController() {
        confDao = ConfigDao.getInstance();
    }

    public static ConfigController getInstance() {
        if (instance == null) {
            instance = new ConfigController();
        }
        return instance;
    }

    public String getConfig(String name) {
        return confDao.getValue(name);
    }

    public void insert(String nome, String value) {

        // Works as an upsert: existence is checked first because ConfigDao has separate insert and
        // update paths.
        if (confDao.exist(nome)) confDao.update(nome, value);
        else confDao.insert(nome, value);
    }

    public void remove(String nome) {
        confDao.delete(nome);
    }

    public boolean needWaitEvalProfile() {
        // True when the flag reads "true" in any letter case or is an empty string; any other
        // value means no waiting.
        return confDao.getValue("need_eval_talk_list").equalsIgnoreCase("true") || confDao.getValue("need_eval_talk_list").isEmpty();
    }

    public boolean getRemoveAds() {
        return confDao.getValue("no_ads").equalsIgnoreCase("true");
    }

    public long getCountAds() {
        if (confDao.exist("total_buscas")) {
            return Long.parseLong(confDao.getValue("total_buscas"));
        }
        return 0L;
    }

    public void incrementCountAds() {
        if (confDao.exist("total_buscas")) {
            // The counter is kept as text, so each increment parses and rewrites it: "5" becomes
            // "6", and a missing key starts at "1".
            long countSearch = Long.parseLong(confDao.getValue("total_buscas"));
            countSearch = countSearch + 1L;
            confDao.update("total_buscas", String.valueOf(countSearch));
        } else
            confDao.insert("total_buscas", "1");
    }

    public void setCountAds(int value) {
        confDao.update("total_buscas", String.valueOf(value));
    }

    /**
     * limpar a contagem
     */
    public void resetCountAds() {
        try {
            // Resetting sets the counter to "1", the same first value incrementCountAds writes,
            // not to zero.
            if (confDao.exist("total_buscas"))
                confDao.update("total_buscas", "1");
            else
                confDao.insert("total_buscas", "1");
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    public void deleteAll() {
        ConfigDao.getInstance().deleteAll();
    }

    public String getServerIp() {
        String val = confDao.getValue("server_ip");
        // Falls back to the built-in socket address when no server_ip setting has been received.
        return AppUtils.isEmpty(val) ? AppConstants.URL_SOCKET : val;
    }

    public String getUploadIp() {
        String val = confDao.getValue("upload_ip");
        return AppUtils.isEmpty(val) ? AppConstants.URL_UPLOAD : val;
    }

    public String getBackground() {
        return confDao.getValue("bg");
    }
}
