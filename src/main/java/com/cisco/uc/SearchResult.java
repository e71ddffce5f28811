package com.cisco.uc;

/**
 * A hit of a {@link SearchHelper} search.
 */
public interface SearchResult {

    /**
     * @return the id of the item hit (a conversation or a message)
     */
    String getItemId();

    /**
     * @return the id of the item the hit item belongs to (the conversation of a message)
     */
    String getSecondaryId();
}
