package com.br.tallania.entity;

import java.io.Serializable;

/**
 * A profile: its id, its settings and its public details. Travels as JSON with the keys id,
 * userConfig and userDetail; the server always sends both nested objects.
 */
public class User implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private UserConfig userConfig;
    private UserDetail userDetail;

    public User() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public UserConfig getUserConfig() {
        return userConfig;
    }

    public void setUserConfig(UserConfig userConfig) {
        this.userConfig = userConfig;
    }

    public UserDetail getUserDetail() {
        return userDetail;
    }

    public void setUserDetail(UserDetail userDetail) {
        this.userDetail = userDetail;
    }
}
