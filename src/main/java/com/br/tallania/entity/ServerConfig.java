package com.br.tallania.entity;

import java.io.Serializable;

/**
 * One config pair sent by the server. JSON keys: name, value.
 */
public class ServerConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
