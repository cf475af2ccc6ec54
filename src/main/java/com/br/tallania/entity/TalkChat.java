/*
 * Serializable model of one chat conversation with another profile. It mixes fields sent as JSON
 * under short SerializedName keys with local display state marked Exclude, such as nick, images,
 * typing and the news count. Two getters fill themselves in lazily. getIdServer derives a
 * conversation id from the current user and idProfile through generateUid, and getIdProfileFrom
 * falls back to the current user id. Both store the value they produce, so the first call fixes
 * it. Both need UserController to hold a user id, and getIdServer also needs idProfile set first.
 */
package com.br.tallania.entity;

import com.br.tallania.controller.UserController;
import com.br.tallania.entity.type.StatusType;
import com.br.tallania.entity.type.TalkType;
import com.br.tallania.util.AppUtils;
import com.br.tallania.util.Exclude;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Talk chat
 */

public class TalkChat implements Serializable {

    /**
     * The fixed serialVersionUID keeps Java-serialized instances readable for as long as this
     * value stays unchanged.
     */
    @Exclude
    private static final long serialVersionUID = 1L;
    @Exclude
    private long id;
    @SerializedName("it")
    private String idServer;
    @SerializedName("to")
    private String idProfile;
    @SerializedName("fr")
    private String idProfileFrom;
    @SerializedName("tp")
    private TalkType talkType;
    @Exclude
    private String imageProfile;
    @Exclude
    private List<ImageProfile> images;
    @Exclude
    private String imageProfileThumb;
    @Exclude
    private String nick;
    @Exclude
    private long age;
    @Exclude
    private String gender;
    @Exclude
    private long news;
    @Exclude
    private MessageChat lastMessage;
    @Exclude
    private long lastMessageId;
    /**
     * lastUpdate is the only Date sent as JSON, under the key updt.
     */
    @SerializedName("updt")
    private Date lastUpdate;
    @Exclude
    private boolean typing;
    @Exclude
    private boolean blocked;
    @Exclude
    private StatusType status;
    @Exclude
    private boolean needEval;

    @SerializedName("fv")
    private boolean favorite;
    @SerializedName("del")
    private boolean deleted;

    /**
     * Both constructors default talkType to TALK and status to SEND. The no-arg form leaves
     * idProfile null, so set it before the first getIdServer call.
     */
    public TalkChat() {
        setTalkType(TalkType.TALK);
        setStatus(StatusType.SEND);
    }

    public TalkChat(String idProfile) {
        setIdProfile(idProfile);
        setTalkType(TalkType.TALK);
        setStatus(StatusType.SEND);
    }

    /**
     * The id is computed once and then cached. Later changes to idProfile or to the current user
     * do not change an id already produced, but setIdServer can replace it. Gson reads fields
     * rather than getters, so an object serialized before this is first called has a null
     * idServer, which default Gson output leaves out.
     */
    public String getIdServer() {
        if (idServer == null) {
            idServer = generateUid();
        }
        return idServer;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public List<ImageProfile> getImages() {
        return images;
    }

    public void setImages(List<ImageProfile> images) {
        this.images = images;
    }

    public boolean isNeedEval() {
        return needEval;
    }

    public void setNeedEval(boolean needEval) {
        this.needEval = needEval;
    }

    public void setIdServer(String idServer) {
        this.idServer = idServer;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public long getLastMessageId() {
        return lastMessageId;
    }

    public void setLastMessageId(long lastMessageId) {
        this.lastMessageId = lastMessageId;
    }

    public MessageChat getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(MessageChat lastMessage) {
        this.lastMessage = lastMessage;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public String getImageProfileThumb() {
        return imageProfileThumb;
    }

    public void setImageProfileThumb(String imageProfileThumb) {
        this.imageProfileThumb = imageProfileThumb;
    }

    public boolean isTyping() {
        return typing;
    }

    public void setTyping(boolean typing) {
        this.typing = typing;
    }

    public StatusType getStatus() {
        return status;
    }

    public void setStatus(StatusType status) {
        this.status = status;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getIdProfile() {
        return idProfile;
    }

    public void setIdProfile(String idProfile) {
        this.idProfile = idProfile;
    }

    public String getImageProfile() {
        return imageProfile;
    }

    public void setImageProfile(String imageProfile) {
        this.imageProfile = imageProfile;
    }

    public long getAge() {
        return age;
    }

    public void setAge(long age) {
        this.age = age;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public long getNews() {
        return news;
    }

    public void setNews(long news) {
        this.news = news;
    }

    public TalkType getTalkType() {
        return talkType;
    }

    /**
     * The first time this is read while null, it takes the current user's id and keeps that value.
     * As with getIdServer, Gson serialization does not trigger this default.
     */
    public String getIdProfileFrom() {
        if(idProfileFrom == null) {
            idProfileFrom = UserController.getInstance().getUserId();
        }
        return idProfileFrom;
    }

    public void setIdProfileFrom(String idProfileFrom) {
        this.idProfileFrom = idProfileFrom;
    }

    public void setTalkType(TalkType talkType) {
        this.talkType = talkType;
    }

    /**
     * The two ids are sorted before hashing, so the result does not depend on which side computes
     * it. For example, with user bob and profile alice, both bob's and alice's devices pass
     * "alicebob" to AppUtils.md5. With two elements the sort compares them, so a null user id or a
     * null idProfile throws NullPointerException.
     */
    public String generateUid() {

        List<String> ids = new ArrayList<String>();
        ids.add(UserController.getInstance().getUserId());
        ids.add(idProfile);

        Collections.sort(ids);

        return  AppUtils.md5(ids.get(0) + ids.get(1));

    }
}
