package com.belrito.stubs.scf;

import com.cisco.uc.impl.SearchResultImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the natives of SearchResultImpl (Spark client library): a hit of a search in the Webex cloud
 * stand-in: the conversation or message hit, and for a message the conversation it is in.
 */
@Implements(SearchResultImpl.class)
public class ShadowSearchResultImpl {

    String itemId;
    String secondaryId;

    @Implementation
    protected String getItemIdNative() {
        return itemId;
    }

    @Implementation
    protected String getSecondaryIdNative() {
        return secondaryId;
    }
}
