package com.br.tallania.entity;

import com.br.tallania.entity.type.SyncType;

/**
 * A pending emit kept in the SYNC table until its ack arrives: the event name (emit), its JSON
 * payload (value) and a random idServer that keys the row.
 */
public class Sync {

    private long id;
    private String idServer;
    private String value;
    private String emit;
    private SyncType type;

    public Sync() {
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

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getEmit() {
        return emit;
    }

    public void setEmit(String emit) {
        this.emit = emit;
    }

    public SyncType getType() {
        return type;
    }

    public void setType(SyncType type) {
        this.type = type;
    }
}
