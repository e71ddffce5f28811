package com.belrito.android.umslibrary.request;

import java.util.List;

/**
 * Body of the request that fetches the presence of the given users.
 */
public class PresenceInfoRequest {

    private List<String> jids;

    public void setJids(final List<String> jids) {
        this.jids = jids;
    }
}
