/*
 * Callers build a message empty and fill it through setters, make a locally typed text with the
 * two-argument constructor, or clone one with the copy constructor. Some fields are one-way from
 * outside: message and deleted can only be read, while pendingBy, sendTo, finished, playing and
 * progress can only be written.
 */
package com.br.tallania.entity;

import com.br.tallania.entity.type.MessageType;
import com.br.tallania.entity.type.StatusType;
import com.br.tallania.util.Exclude;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

/**
 * A chat message. The keyed fields travel as JSON; the @Exclude ones are the local row id and
 * the UI state.
 */
public class MessageChat implements Serializable {

    /**
     * A fixed id keeps serialized copies readable while the fields still match; otherwise Java
     * serialization would compute one from the class's shape.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Local row id; TalkDao looks up a talk's last message by it and treats 0 or below as no
     * message.
     */
    @Exclude
    private long id;
    /**
     * Message id (a UUID made by the sender), stable across retries and receipts.
     */
    @SerializedName("mid")
    private String idServer;
    @SerializedName("it")
    private String idTalk;
    /**
     * The recipient.
     */
    @SerializedName("to")
    private String idProfile;
    /**
     * The author.
     */
    @SerializedName("fr")
    private String idProfileFrom;
    @SerializedName("msg")
    private String message;
    /**
     * Defaults to TEXT, so messages built by either non-copy constructor are text until setType
     * changes them.
     */
    @SerializedName("tp")
    private MessageType type = MessageType.TEXT;
    @SerializedName("st")
    private StatusType status;
    /**
     * TalkDao takes this as the talk's last activity and uses the current time when it is null.
     */
    @SerializedName("dt")
    private Date dateSent;
    @SerializedName("updt")
    private Date updated;
    @SerializedName("url")
    private String url;
    @SerializedName("urlt")
    private String urlThumb;
    @SerializedName("sz")
    private long size;
    /**
     * Audio length in milliseconds.
     */
    @SerializedName("sec")
    private int seconds;
    @SerializedName("del")
    private boolean deleted;
    /**
     * Written only through setPendingBy; nothing in this class reads it.
     */
    @SerializedName("pb")
    private String[] pendingBy;
    /**
     * Whom the server routes this copy to: the recipient, or the author for a receipt.
     */
    @SerializedName("sto")
    private String sendTo;
    /**
     * Set by the two-argument constructor; the empty constructor leaves it false.
     */
    @Exclude
    private boolean mine;
    @Exclude
    private boolean finished;
    @Exclude
    private boolean started;
    @Exclude
    private boolean failed;
    @Exclude
    private boolean playing;
    @Exclude
    private long progress;

    public MessageChat() {
    }

    /**
     * Every other field keeps its default: no ids, no status, no date, and type TEXT.
     */
    public MessageChat(String message, boolean mine) {
        this.message = message;
        this.mine = mine;
    }

    /**
     * Copies every field.
     */
    public MessageChat(MessageChat other) {
        // A shallow copy: the pendingBy array and both Date objects are shared, so changing them
        // through one copy shows in the other.
        id = other.id;
        idServer = other.idServer;
        idTalk = other.idTalk;
        idProfile = other.idProfile;
        idProfileFrom = other.idProfileFrom;
        message = other.message;
        type = other.type;
        status = other.status;
        dateSent = other.dateSent;
        updated = other.updated;
        url = other.url;
        urlThumb = other.urlThumb;
        size = other.size;
        seconds = other.seconds;
        deleted = other.deleted;
        pendingBy = other.pendingBy;
        sendTo = other.sendTo;
        mine = other.mine;
        finished = other.finished;
        started = other.started;
        failed = other.failed;
        playing = other.playing;
        progress = other.progress;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getIdServer() {
        return idServer;
    }

    public void setIdServer(String idServer) {
        this.idServer = idServer;
    }

    public String getIdTalk() {
        return idTalk;
    }

    public void setIdTalk(String idTalk) {
        this.idTalk = idTalk;
    }

    public String getIdProfile() {
        return idProfile;
    }

    public void setIdProfile(String idProfile) {
        this.idProfile = idProfile;
    }

    public String getIdProfileFrom() {
        return idProfileFrom;
    }

    public void setIdProfileFrom(String idProfileFrom) {
        this.idProfileFrom = idProfileFrom;
    }

    public String getMessage() {
        return message;
    }

    public MessageType getType() {
        return type;
    }

    public void setType(MessageType type) {
        this.type = type;
    }

    public StatusType getStatus() {
        return status;
    }

    public void setStatus(StatusType status) {
        this.status = status;
    }

    public Date getDateSent() {
        return dateSent;
    }

    public void setDateSent(Date dateSent) {
        this.dateSent = dateSent;
    }

    public Date getUpdated() {
        return updated;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrlThumb() {
        return urlThumb;
    }

    public void setUrlThumb(String urlThumb) {
        this.urlThumb = urlThumb;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public int getSeconds() {
        return seconds;
    }

    public void setSeconds(int seconds) {
        this.seconds = seconds;
    }

    public boolean isDeleted() {
        return deleted;
    }

    /**
     * Keeps the caller's array itself, not a copy.
     */
    public void setPendingBy(String[] pendingBy) {
        this.pendingBy = pendingBy;
    }

    public void setSendTo(String sendTo) {
        this.sendTo = sendTo;
    }

    public boolean isMine() {
        return mine;
    }

    public void setMine(boolean mine) {
        this.mine = mine;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public boolean isFailed() {
        return failed;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }
}
