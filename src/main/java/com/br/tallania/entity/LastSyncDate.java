/*
 * Gson-mapped value object that pairs a uid with a sent Date and a received Date, read and written
 * under the keys uid, sent and received; it does no date arithmetic or validation of its own.
 */
package com.br.tallania.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class LastSyncDate implements Serializable {

    @SerializedName("uid")
    private String uid;

    @SerializedName("sent")
    private Date sentDate;

    @SerializedName("received")
    private Date receivedDate;

    public LastSyncDate() {

    }

    /**
     * Sets only the two dates; uid stays null until setUid is called.
     */
    public LastSyncDate(Date sentDate, Date receivedDate) {
        this.sentDate = sentDate;
        this.receivedDate = receivedDate;

    }

    public Date getSentDate() {
        return sentDate;
    }

    public void setSentDate(Date sentDate) {
        this.sentDate = sentDate;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public Date getReceivedDate() {
        return receivedDate;
    }

    public void setReceivedDate(Date receivedDate) {
        this.receivedDate = receivedDate;
    }
}
