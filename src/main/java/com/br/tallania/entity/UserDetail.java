/*
 * Holds the public details of one profile as a plain Serializable bean whose fields Gson maps to
 * short JSON keys through @SerializedName. Each field has a getter and a setter with no logic of
 * its own. UploadImageProfileV2Task fills img, thumb, needEval and images from the first pending
 * image.
 */
package com.br.tallania.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Public details of a profile, also returned by a search. The JSON keys are those of the search
 * filter, so the server can match a filter against them.
 */
public class UserDetail implements Serializable {

    /**
     * Java serialization checks this value, so changing it makes instances serialized with the old
     * value unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The wire key, not the field name, is what the server sees, so renaming a field leaves the
     * JSON unchanged while editing a key string does not.
     */
    @SerializedName("uid")
    private String id;
    @SerializedName("nk")
    private String nick;
    /**
     * Gson leaves a primitive at its default when the key is absent, so a missing age reads as 0
     * and a missing online or ne reads as false.
     */
    @SerializedName("ag")
    private long age;
    /**
     * "H" male, "M" female.
     */
    @SerializedName("gd")
    private String gender;
    /**
     * Display name of the language.
     */
    @SerializedName("lan")
    private String language;
    @SerializedName("cty")
    private String country;
    /**
     * Locale.toString(), e.g. "pt_BR".
     */
    @SerializedName("lan_iso")
    private String languageISO;
    @SerializedName("img")
    private String imgProfile;
    @SerializedName("thumb")
    private String imgProfileThumb;
    /**
     * Each ImageProfile built by the upload task carries its position in this list, and element 0
     * supplies img, thumb and needEval.
     */
    @SerializedName("imgs")
    private List<ImageProfile> images;
    @SerializedName("online")
    private boolean online;
    @SerializedName("ne")
    private boolean needEval;

    /**
     * Gson builds instances through this no-args constructor and then sets the fields it finds in
     * the JSON.
     */
    public UserDetail() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public long getAge() {
        return age;
    }

    public void setAge(long age) {
        this.age = age;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getLanguageISO() {
        return languageISO;
    }

    public void setLanguageISO(String languageISO) {
        this.languageISO = languageISO;
    }

    public String getImgProfile() {
        return imgProfile;
    }

    public void setImgProfile(String imgProfile) {
        this.imgProfile = imgProfile;
    }

    public String getImgProfileThumb() {
        return imgProfileThumb;
    }

    public void setImgProfileThumb(String imgProfileThumb) {
        this.imgProfileThumb = imgProfileThumb;
    }

    /**
     * Returns the stored list itself, so changes a caller makes to it change this profile.
     */
    public List<ImageProfile> getImages() {
        return images;
    }

    /**
     * Keeps the caller's list reference rather than copying it.
     */
    public void setImages(List<ImageProfile> images) {
        this.images = images;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isNeedEval() {
        return needEval;
    }

    public void setNeedEval(boolean needEval) {
        this.needEval = needEval;
    }
}
