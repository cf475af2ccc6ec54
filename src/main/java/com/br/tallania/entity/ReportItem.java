/*
 * Gson-mapped record of one report: who reported whom, in which talk and when, with a numeric
 * reason, an image flag and an origin string. Unlike the neighbouring entities it does not
 * implement Serializable.
 */
package com.br.tallania.entity;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * Details of a report
 */

public class ReportItem {


    /**
     * The keys it, fr and to are the same JSON keys TalkChat uses for its server id, sender and
     * profile, so both types share those names.
     */
    @SerializedName("it")
    private String idTalk;

    @SerializedName("fr")
    private String idFrom;

    @SerializedName("to")
    private String idReported;

    @SerializedName("dt")
    private Date dateReported;

    /**
     * The reason is kept as a raw long, and nothing here maps it to a meaning.
     */
    @SerializedName("rs")
    private long reason;

    @SerializedName("img")
    private boolean imageProfile;

    /**
     * origin has no default and stays null when the og key is absent.
     */
    @SerializedName("og")
    private String origin;

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public boolean isImageProfile() {
        return imageProfile;
    }

    public void setImageProfile(boolean imageProfile) {
        this.imageProfile = imageProfile;
    }

    public long getReason() {
        return reason;
    }

    public void setReason(long reason) {
        this.reason = reason;
    }

    public String getIdFrom() {
        return idFrom;
    }

    public void setIdFrom(String idFrom) {
        this.idFrom = idFrom;
    }

    public Date getDateReported() {
        return dateReported;
    }

    public void setDateReported(Date dateReported) {
        this.dateReported = dateReported;
    }

    public String getIdReported() {
        return idReported;
    }

    public void setIdReported(String idReported) {
        this.idReported = idReported;
    }

    public String getIdTalk() {
        return idTalk;
    }

    public void setIdTalk(String idTalk) {
        this.idTalk = idTalk;
    }
}
