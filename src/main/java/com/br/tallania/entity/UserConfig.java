/*
 * Gson-mapped, Serializable bag of per-user settings and account state. It holds the gender and
 * age-range search preferences, a version code, a token, the imageMd5 string, ban and image-edit
 * block flags with their times, the login method, the hide and no-ads flags and an order id. It
 * only stores values: every accessor is a plain get or set with no checks.
 */
package com.br.tallania.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

/**
 * User configurations
 */

public class UserConfig implements Serializable {

    /**
     * The id is read and written under the key uid, the same key LastSyncDate uses for its uid.
     */
    @SerializedName("uid")
    private String id;

    @SerializedName("gds")
    private String genderSearch;

    @SerializedName("vs")
    private long versionCode;

    /**
     * ageFrom and ageTo are independent longs. Nothing here keeps ageFrom at or below ageTo, and
     * both read 0 when their keys are absent from the JSON.
     */
    @SerializedName("agf")
    private long ageFrom;

    @SerializedName("agt")
    private long ageTo;

    @SerializedName("tk")
    private String token;

    @SerializedName("img_md5")
    private String imageMd5;

    /**
     * Each block state pairs a flag with a Date: banned with bannedTime, and editImageBlocked with
     * editImageBlockedTime. The setters do not keep them in step, so a flag can be true while its
     * time is null, or the reverse.
     */
    @SerializedName("bt")
    private Date bannedTime;

    /**
     * Here the key dt maps lastUpdate, while ReportItem uses dt for dateReported.
     */
    @SerializedName("dt")
    private Date lastUpdate;

    @SerializedName("bn")
    private boolean banned;

    @SerializedName("et")
    private Date editImageBlockedTime;

    @SerializedName("ed")
    private boolean editImageBlocked;

    @SerializedName("lm")
    private String loginMethod;

    @SerializedName("hide")
    private boolean hideMe;

    /**
     * noAds and orderId are stored side by side, and no link between them is enforced.
     */
    @SerializedName("no_ads")
    private boolean noAds;

    @SerializedName("order_id")
    private String orderId;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public boolean isNoAds() {
        return noAds;
    }

    public void setNoAds(boolean noAds) {
        this.noAds = noAds;
    }

    public boolean isHideMe() {
        return hideMe;
    }

    public void setHideMe(boolean hideMe) {
        this.hideMe = hideMe;
    }

    public String getLoginMethod() {
        return loginMethod;
    }

    public void setLoginMethod(String loginMethod) {
        this.loginMethod = loginMethod;
    }

    public String getImageMd5() {
        return imageMd5;
    }

    public void setImageMd5(String imageMd5) {
        this.imageMd5 = imageMd5;
    }

    public long getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(long versionCode) {
        this.versionCode = versionCode;
    }

    public String getGenderSearch() {
        return genderSearch;
    }

    public void setGenderSearch(String genderSearch) {
        this.genderSearch = genderSearch;
    }

    public long getAgeFrom() {
        return ageFrom;
    }

    public void setAgeFrom(long ageFrom) {
        this.ageFrom = ageFrom;
    }

    public long getAgeTo() {
        return ageTo;
    }

    public void setAgeTo(long ageTo) {
        this.ageTo = ageTo;
    }

    public boolean isBanned() {
        return banned;
    }

    public void setBanned(boolean banned) {
        this.banned = banned;
    }

    public Date getBannedTime() {
        return bannedTime;
    }

    public void setBannedTime(Date bannedTime) {
        this.bannedTime = bannedTime;
    }

    public boolean isEditImageBlocked() {
        return editImageBlocked;
    }

    public void setEditImageBlocked(boolean editImageBlocked) {
        this.editImageBlocked = editImageBlocked;
    }

    public Date getEditImageBlockedTime() {
        return editImageBlockedTime;
    }

    public void setEditImageBlockedTime(Date editImageBlockedTime) {
        this.editImageBlockedTime = editImageBlockedTime;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
