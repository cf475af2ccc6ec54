package com.br.tallania.util;

import android.util.Log;

import com.br.tallania.controller.ConfigController;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdRequest;

import java.util.concurrent.TimeUnit;

/**
 * When interstitial ads may show: not for profiles without ads, then only every few chats opened
 * from the search and a while after the last ad. The last ad's time is kept in the config
 * last_ads_date, the chats opened since then in total_buscas.
 */
public class AdsUtils {

    private static final String TAG = "AdsUtils";
    private static final long ADS_INTERVAL = TimeUnit.MINUTES.toMillis(3);
    private static final long OPENS_PER_AD = 3;
    private static AdsUtils instance;

    private volatile long lastAdsDate;

    public static synchronized AdsUtils getInstance() {
        if (instance == null) {
            instance = new AdsUtils();
        }
        return instance;
    }

    public static AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * Reads the time of the last ad shown.
     */
    public void load() {
        try {
            String value = ConfigController.getInstance().getConfig("last_ads_date");
            lastAdsDate = AppUtils.isEmpty(value) ? 0L : Long.parseLong(value);
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            Crashlytics.logException(e);
        }
    }

    /**
     * Called when an ad was shown: the interval and the count start again.
     */
    public void updateLastAdsDate() {
        lastAdsDate = System.currentTimeMillis();
        ConfigController.getInstance().insert("last_ads_date", String.valueOf(lastAdsDate));
        ConfigController.getInstance().resetCountAds();
    }

    /**
     * Counts one more chat opened and says whether an ad may show before it.
     */
    public boolean canShowAds() {
        ConfigController config = ConfigController.getInstance();
        if (config.getRemoveAds()) {
            return false;
        }
        config.incrementCountAds();
        return config.getCountAds() > OPENS_PER_AD && System.currentTimeMillis() - lastAdsDate > ADS_INTERVAL;
    }
}
