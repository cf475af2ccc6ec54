package com.br.tallania.events;

import com.br.tallania.entity.UserDetail;

/**
 * Event called with the profile found by a single search; search is null when none was found.
 */
public class ResultSearchEvent {

    private String idProfile;
    private UserDetail search;

    public String getIdProfile() {
        return idProfile;
    }

    public void setIdProfile(String idProfile) {
        this.idProfile = idProfile;
    }

    public UserDetail getSearch() {
        return search;
    }

    public void setSearch(UserDetail search) {
        this.search = search;
    }
}
