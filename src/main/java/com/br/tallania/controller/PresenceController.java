/*
 * Keeps the app's presence and partner-search state in one lazily created instance, which talks to
 * the server only by posting socket events on the default EventBus and is fed replies through
 * receive and receivePresence. The presence methods publish the user's own online state and
 * last-seen time, and remember the single subscribed id so it can be sent again. searchList and
 * search build a JSON query from the user's config and details, then either post it or replay a
 * cached reply. receive caches each reply and hands it to receiveSearch, which either builds a
 * deduplicated list or picks one match through evalSearch. skip, lastSearchIds and the result
 * fields are shared by these calls, and searchList, search and receiveSearch are synchronized on
 * the instance.
 */
package com.br.tallania.controller;

import android.preference.PreferenceManager;
import android.util.Log;

import com.br.tallania.ChatActivity;
import com.br.tallania.MyApplication;
import com.br.tallania.entity.Presence;
import com.br.tallania.entity.ResultSearchList;
import com.br.tallania.entity.User;
import com.br.tallania.entity.UserConfig;
import com.br.tallania.entity.UserDetail;
import com.br.tallania.events.ResultSearchEvent;
import com.br.tallania.events.ResultSearchListEvent;
import com.br.tallania.socket.events.SearchSocketEvent;
import com.br.tallania.socket.events.SendPresenceSocketEvent;
import com.br.tallania.socket.events.SubscribePresenceSocketEvent;
import com.br.tallania.socket.events.UnsubscribePresenceSocketEvent;
import com.br.tallania.util.AppConstants;
import com.br.tallania.util.AppUtils;
import com.crashlytics.android.Crashlytics;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class PresenceController {

    private final static String TAG = "PresenceController";

    private static PresenceController instance;

    /**
     * Id whose presence is currently subscribed: set by subscribePresence, cleared by
     * unsubscribePresence, and read by reSubscribePresence to repeat the subscription.
     */
    private String subscribed;

    /**
     * Raw size of the latest page from the server, before any filtering; reset to 0 at the start
     * of each search, and compared with limit in evalSearch to tell a full page from the last one.
     */
    private long lastResultCount;

    /**
     * Filtered users for list mode, cleared at each new search and appended to by receiveSearch;
     * getLastSearchResult hands out this same list object.
     */
    private List<UserDetail> lastSearchResult = new ArrayList<>();

    /**
     * Ids already seen across pages, so no user is offered twice; an id is added even when that
     * user is then filtered out, and the list is cleared only by searchList at skip 0 or by
     * evalSearch when the results run out.
     */
    private List<String> lastSearchIds = new ArrayList<>();

    private int limit = 30;

    /**
     * Offset of the page to request; in single-result mode receiveSearch moves it forward by limit
     * after a full page and resets it to 0 after a short one.
     */
    private int skip;

    /**
     * Single background thread, used only to replay a cached list reply in searchList off the
     * caller's thread.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Single-result replies stored under the fixed key "lastSearch" for 30 seconds, so search
     * within that window replays them without a query; evalSearch empties it when no usable user
     * is left.
     */
    private Cache<String, ResultSearchList> cache = CacheBuilder.newBuilder()
            .expireAfterWrite(30, TimeUnit.SECONDS)
            .build();

    /**
     * List replies kept for 3 seconds, keyed by the serialized user config plus the
     * search_with_image value, skip and limit; receive clears it before each put, so it holds at
     * most one entry.
     */
    private Cache<String, ResultSearchList> cacheList = CacheBuilder.newBuilder()
            .expireAfterWrite(3, TimeUnit.SECONDS)
            .build();

    private PresenceController() {
    }

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static PresenceController getInstance() {
        if (instance == null) {
            instance = new PresenceController();
        }
        return instance;
    }

    public long getLastResultCount() {
        return lastResultCount;
    }

    public List<UserDetail> getLastSearchResult() {
        return lastSearchResult;
    }

    public int getLimit() {
        return limit;
    }

    /**
     * Does nothing when no id is stored.
     */
    public void reSubscribePresence() {
        if (!AppUtils.isEmpty(subscribed)) {
            subscribePresence(subscribed);
        }
    }

    /**
     * Publishes the user's id, the current time as last seen, the online state from
     * AppUtils.userOnline, and the prefLastSeen preference (default false) as the hide flag; any
     * failure is only logged.
     */
    public void sendPresence() {
        try {
            Log.d(TAG, "send presence");
            boolean hideLastSeen = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext()).getBoolean("prefLastSeen", false);
            Presence presence = new Presence();
            presence.setId(UserController.getInstance().getUserId());
            presence.setLast(new Date());
            presence.setOnline(AppUtils.userOnline());

            presence.setHideLastSeen(hideLastSeen);
            EventBus.getDefault().post(new SendPresenceSocketEvent(presence));
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            Crashlytics.logException(e);
        }
    }

    /**
     * A null id is ignored; any other id clears the stored subscription, even one that differs
     * from it, before the unsubscribe is posted.
     */
    public void unsubscribePresence(String id) {
        try {
            Log.d(TAG, "unsubscribePresence:" + id);
            if (id != null) {
                subscribed = null;
                EventBus.getDefault().post(new UnsubscribePresenceSocketEvent(id));
            }
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            Crashlytics.logException(e);
        }
    }

    /**
     * A null id is ignored; otherwise the id replaces the stored one, so only the latest
     * subscription is repeated by reSubscribePresence.
     */
    public void subscribePresence(String id) {
        try {
            Log.d(TAG, "subscribePresence:" + id);
            if (id != null) {
                subscribed = id;
                EventBus.getDefault().post(new SubscribePresenceSocketEvent(id));
            }
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            Crashlytics.logException(e);
        }
    }

    /**
     * Empty replies and "nok" are dropped. While CHAT_OPENED_ID is set, each parsed presence is
     * forwarded on the bus. Otherwise the user's own presence marked offline while the app counts
     * as online triggers a resend, and any other user's presence causes that id to be
     * unsubscribed.
     */
    public void receivePresence(String resultStr) {
        try {
            if (AppUtils.isEmpty(resultStr) || resultStr.equals("nok")) {
                return;
            }

            Presence result = AppUtils.gson().fromJson(resultStr, Presence.class);

            if (!AppUtils.isEmpty(ChatActivity.CHAT_OPENED_ID)) {
                EventBus.getDefault().post(result);
            } else {
                if (result.getId().equals(UserController.getInstance().getUserId())) {
                    if (AppUtils.userOnline() && !result.isOnline()) {
                        sendPresence();// send my presence again
                    }
                } else {
                    unsubscribePresence(result.getId());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            Crashlytics.logException(e);
        }
    }

    /**
     * Does nothing until the user is loaded. In list mode, every user who is not the current user
     * and not seen before is added to lastSearchIds first, and only then checked against the
     * talked-to filter (when hide_talked_setting is on) and the blocked filter. The whole
     * accumulated list is posted, not just this page. In single-result mode, skip is updated and
     * the page goes to evalSearch.
     */
    private synchronized void receiveSearch(ResultSearchList result) {
        try {
            if (UserController.getInstance().userLoaded()) {
                User user = UserController.getInstance().getUser();

                if (AppConstants.SHOW_RESULT_IN_LIST) {
                    boolean hideTalked = PreferenceManager
                            .getDefaultSharedPreferences(
                                    MyApplication.getAppContext()).getBoolean("hide_talked_setting", false);

                    List<UserDetail> userList = result.getResult();

                    lastResultCount = result.getResult().size();

                    for (UserDetail userSearch : userList) {
                        if (!userSearch.getId().equals(user.getId())) {
                            if (!lastSearchIds.contains(userSearch.getId())) {
                                lastSearchIds.add(userSearch.getId());
                                if (hideTalked && TalkController.getInstance().talkingToIdProfile(userSearch.getId())) {
                                    continue;
                                }

                                if (BlockProfileController.getInstance().verifyBlocked(userSearch.getId())) {
                                    continue;
                                }

                                lastSearchResult.add(userSearch);
                            }
                        }
                    }

                    ResultSearchListEvent event = new ResultSearchListEvent();
                    event.setResultSearchList(lastSearchResult);

                    EventBus.getDefault().post(event);
                } else {
                    try {
                        List<UserDetail> userList = result.getResult();

                        // A null page counts as empty, which resets skip to 0 and makes evalSearch
                        // report no result.
                        if (userList == null) {
                            userList = new ArrayList<>();
                        }

                        lastResultCount = userList.size();

                        // With limit 30, a full page of 30 moves skip from 30 to 60 so the next
                        // search asks for the following page, while a page of 12 sets it back to
                        // 0.
                        if (lastResultCount >= limit) {
                            skip = skip + limit;
                        } else {
                            skip = 0;
                        }

                        evalSearch(userList);
                    } catch (Exception e) {
                        Log.e(TAG, e.getLocalizedMessage(), e);
                        Crashlytics.logException(e);
                    }
                }


            }
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            Crashlytics.logException(e);
        }
    }

    /**
     * Parses the reply as a JSON array of users, caches it for the current mode, then processes
     * it. The list-mode key is rebuilt from the current config and the current skip, so it matches
     * the key searchList looked up only if neither changed in between.
     */
    public void receive(String resultStr) {
        try {
            ResultSearchList result = new ResultSearchList();
            result.setResult(new ArrayList<>());
            Type typeOfT = new TypeToken<ArrayList<UserDetail>>() {
            }.getType();
            List<UserDetail> users = AppUtils.gson().fromJson(resultStr, typeOfT);
            result.getResult().addAll(users);

            if (AppConstants.SHOW_RESULT_IN_LIST) {
                cacheList.invalidateAll();
                UserConfig userConfig = UserController.getInstance().getUser().getUserConfig();
                String cacheKey = AppUtils.gson().toJson(userConfig) + ConfigController.getInstance().getConfig("search_with_image") + skip + limit;
                cacheList.put(cacheKey, result);
            } else {
                cache.invalidateAll();
                cache.put("lastSearch", result);
            }

            receiveSearch(result);
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            Crashlytics.logException(e);
        }

    }

    /**
     * Stores skip even when it returns early because the user, config or detail is missing. A
     * hidden user is unhidden first. The current page is cleared, but seen ids are forgotten only
     * for a fresh search at skip 0, so later pages keep leaving out users already listed.
     */
    public synchronized void searchList(int skip) throws Exception {
        this.skip = skip;
        User user = UserController.getInstance().getUser();
        if (user == null || user.getUserConfig() == null || user.getUserDetail() == null) {
            return;
        }

        UserConfig userConfig = user.getUserConfig();

        try {
            if (userConfig.isHideMe()) {
                UserController.getInstance().hideMe(false);
            }

            lastResultCount = 0;
            lastSearchResult.clear();
            if (skip == 0) {
                lastSearchIds.clear();
            }

            JSONObject where = new JSONObject();

            // A gender preference of "O", in any case, adds no gender constraint.
            if (!userConfig.getGenderSearch().equalsIgnoreCase("O")) {
                where.put("gd", userConfig.getGenderSearch());
            }

            where.put("ag", new JSONObject().put("$gte", userConfig.getAgeFrom()).put("$lte", userConfig.getAgeTo()));
            where.put("lan_iso", user.getUserDetail().getLanguageISO());
            where.put("cty", user.getUserDetail().getCountry());
            where.put("lan", user.getUserDetail().getLanguage());

            where.put("ac", true);

            // Only the config value "true", in any case, limits results to users flagged with an
            // image.
            if (ConfigController.getInstance().getConfig("search_with_image").equalsIgnoreCase("true")) {
                where.put("wimg", true);
            }

            // Request body: requester id, page size, offset, the filter, and a sort on lastOn with
            // -1 for newest first.
            JSONObject data = new JSONObject();
            data.put("fr", UserController.getInstance().getUserId());
            data.put("limit", limit);
            data.put("skip", skip);
            data.put("where", where);
            data.put("sort", new JSONObject().put("lastOn", -1));

            String cacheKey = AppUtils.gson().toJson(userConfig) + ConfigController.getInstance().getConfig("search_with_image") + skip + limit;
            // A hit for the same config, flag and page within 3 seconds is replayed on the
            // executor instead of being queried, so it is handled asynchronously, as a server
            // reply would be.
            ResultSearchList lastSearch = cacheList.getIfPresent(cacheKey);


            if (lastSearch == null) {
                EventBus.getDefault().post(new SearchSocketEvent(data.toString()));
            } else {
                executor.execute(() -> {
                    try {
                        receiveSearch(lastSearch);
                    } catch (Exception e) {
                        Log.e(TAG, e.getLocalizedMessage(), e);
                        Crashlytics.logException(e);
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            Crashlytics.logException(e);
        }
    }

    /**
     * Single-result search. Unlike searchList it keeps skip and lastSearchIds, so repeated calls
     * move forward through pages and skip users already offered; onlineOnly adds an online filter.
     * The same user, config and detail checks and the unhiding apply.
     */
    public synchronized void search(boolean onlineOnly) {
        try {
            Log.d(TAG, "search online: " + onlineOnly);
            User user = UserController.getInstance().getUser();
            if (user == null || user.getUserConfig() == null || user.getUserDetail() == null) {
                return;
            }

            UserConfig userConfig = user.getUserConfig();

            if (userConfig.isHideMe()) {
                UserController.getInstance().hideMe(false);
            }

            lastResultCount = 0;
            lastSearchResult.clear();

            JSONObject where = new JSONObject();

            if (!userConfig.getGenderSearch().equalsIgnoreCase("O")) {
                where.put("gd", userConfig.getGenderSearch());
            }
            where.put("ag", new JSONObject().put("$gte", userConfig.getAgeFrom()).put("$lte", userConfig.getAgeTo()));

            where.put("lan_iso", user.getUserDetail().getLanguageISO());
            where.put("cty", user.getUserDetail().getCountry());
            where.put("lan", user.getUserDetail().getLanguage());

            where.put("ac", true);

            if (ConfigController.getInstance().getConfig("search_with_image").equalsIgnoreCase("true")) {
                where.put("wimg", true);
            }

            if (onlineOnly) {
                where.put("online", true);
            }

            JSONObject data = new JSONObject();
            data.put("fr", UserController.getInstance().getUserId());
            data.put("limit", limit);
            data.put("skip", skip);
            data.put("where", where);
            data.put("sort", new JSONObject().put("lastOn", -1));

            // A cache hit is handled synchronously on the caller's thread, and no query is sent.
            // The replayed page was fetched already, so skip keeps the value its fetch left.
            ResultSearchList lastSearch = cache.getIfPresent("lastSearch");

            if (lastSearch == null) {
                EventBus.getDefault().post(new SearchSocketEvent(data.toString()));
            } else {
                // For example, a cached full page replayed at skip 30 leaves skip at 30, where
                // receiveSearch alone would move it to 60.
                int fetchedSkip = skip;
                receiveSearch(lastSearch);
                skip = fetchedSkip;
            }

        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            Crashlytics.logException(e);
        }
    }

    /**
     * Takes the first user in the page who is not the current user, not seen before, not already
     * being talked to and not blocked, and posts that user in a ResultSearchEvent. Each new id up
     * to that user is recorded, but later users in the page are not. Talked-to users are always
     * skipped here, whatever the preference.
     */
    private void evalSearch(List<UserDetail> userList) {
        try {
            User user = UserController.getInstance().getUser();

            UserDetail resultFind = null;

            for (UserDetail userSearch : userList) {
                if (!userSearch.getId().equals(user.getId())) {
                    if (!lastSearchIds.contains(userSearch.getId())) {
                        lastSearchIds.add(userSearch.getId());
                        if (TalkController.getInstance().talkingToIdProfile(userSearch.getId())) {
                            continue;
                        }

                        if (BlockProfileController.getInstance().verifyBlocked(userSearch.getId())) {
                            continue;
                        }

                        resultFind = userSearch;
                        break;
                    }
                }
            }

            if (resultFind != null) {
                Log.d(TAG, "result found");
                ResultSearchEvent event = new ResultSearchEvent();
                event.setIdProfile(resultFind.getId());
                event.setSearch(resultFind);
                EventBus.getDefault().post(event);
            } else {
                Log.d(TAG, "result not found");

                // A short page means there is nothing further, so seen ids, the count and the
                // offset are reset and the next search starts over; after a full page they are
                // kept so the next page is tried.
                if (lastResultCount < limit) {
                    //restore new search result
                    lastSearchIds.clear();
                    lastResultCount = 0;
                    skip = 0;
                }

                // Dropping the cached page makes the next search query the server instead of
                // replaying a page with nothing usable left.
                cache.invalidateAll();
                // An event with no id or user signals that no result was found.
                ResultSearchEvent event = new ResultSearchEvent();
                EventBus.getDefault().post(event);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            Crashlytics.logException(e);
        }

    }

}
