/*
 * Serializable set of switches for which login options are offered, plus an optional list of
 * ServerConfig entries; beyond the defaults set at construction it holds no logic.
 */
package com.br.tallania.entity;

import java.io.Serializable;
import java.util.List;

/**
 * Methods to be used on login
 */
public class LoginMethods implements Serializable {

    private List<ServerConfig> configs;
    private boolean google;
    private boolean facebook;
    private boolean anonymous;
    private boolean awaysShowCaptcha;

    /**
     * Every new instance starts with google and facebook on and with anonymous and
     * awaysShowCaptcha off. configs stays null until setConfigs is called, so code reading
     * getConfigs must handle null.
     */
    public LoginMethods() {
        google = true;
        facebook = true;
        anonymous = false;
        awaysShowCaptcha = false;
    }

    public List<ServerConfig> getConfigs() {
        return configs;
    }

    public void setConfigs(List<ServerConfig> configs) {
        this.configs = configs;
    }

    public boolean isAwaysShowCaptcha() {
        return awaysShowCaptcha;
    }

    public void setAwaysShowCaptcha(boolean awaysShowCaptcha) {
        this.awaysShowCaptcha = awaysShowCaptcha;
    }

    public boolean isGoogle() {
        return google;
    }

    public void setGoogle(boolean google) {
        this.google = google;
    }

    public boolean isFacebook() {
        return facebook;
    }

    public void setFacebook(boolean facebook) {
        this.facebook = facebook;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }
}
