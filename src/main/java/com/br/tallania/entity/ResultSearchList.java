package com.br.tallania.entity;

import java.util.List;

/**
 * Profiles found by a search, cached in memory between pages.
 */
public class ResultSearchList {

    private List<UserDetail> result;

    public List<UserDetail> getResult() {
        return result;
    }

    public void setResult(List<UserDetail> result) {
        this.result = result;
    }
}
