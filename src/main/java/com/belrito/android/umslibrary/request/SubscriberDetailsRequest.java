package com.belrito.android.umslibrary.request;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Body of the UCaaS subscriber details request: the users to look up, by BroadWorks user id,
 * IM&amp;P id or e-mail address.
 */
public class SubscriberDetailsRequest {

    public enum SearchType {
        USERID,
        IMP,
        EMAIL
    }

    private List<String> search;

    private String searchType;

    private boolean includeMyRoom;

    public SubscriberDetailsRequest(final Collection<String> search, final SearchType searchType, final boolean includeMyRoom) {
        // The collection is copied, so later changes by the caller do not alter the request.
        // search must not be null.
        this.search = new ArrayList<>(search);
        // Example: SearchType.EMAIL is sent as "email". searchType must not be null.
        this.searchType = searchType.name().toLowerCase(Locale.ROOT);
        this.includeMyRoom = includeMyRoom;
    }
}
