package com.br.tallania.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * Online state of a profile, sent by the user and pushed by the server for subscribed profiles.
 * JSON keys: id, last, online, hideLastSeen.
 */
public class Presence implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private Date last;
    private boolean online;
    private boolean hideLastSeen;

    public Presence() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Date getLast() {
        return last;
    }

    public void setLast(Date last) {
        this.last = last;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isHideLastSeen() {
        return hideLastSeen;
    }

    public void setHideLastSeen(boolean hideLastSeen) {
        this.hideLastSeen = hideLastSeen;
    }
}
