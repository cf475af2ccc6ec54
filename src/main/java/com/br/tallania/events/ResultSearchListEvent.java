package com.br.tallania.events;

import com.br.tallania.entity.UserDetail;

import java.util.List;

/**
 * Event called with the profiles found by a search in list mode.
 */
public class ResultSearchListEvent {

    private List<UserDetail> resultSearchList;

    public List<UserDetail> getResultSearchList() {
        return resultSearchList;
    }

    public void setResultSearchList(List<UserDetail> resultSearchList) {
        this.resultSearchList = resultSearchList;
    }
}
