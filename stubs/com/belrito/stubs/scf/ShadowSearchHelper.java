package com.belrito.stubs.scf;

import com.cisco.uc.SearchHelper;
import com.cisco.uc.SearchResult;
import com.cisco.uc.impl.SearchResultImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the search natives of SearchHelper (Spark client library): searches the conversations of the
 * signed-in user in the Webex cloud stand-in by title or participant name, and their messages by text, and hands
 * the hits out a page at a time on the library thread.
 */
@Implements(SearchHelper.class)
public class ShadowSearchHelper {

    WebexSession session;

    /** search id -> hits not handed out yet */
    private final Map<String, List<SearchResult>> pending = new HashMap<>();

    @Implementation
    protected String searchNative(int type, String searchFilter, int maxNumberOfResults, boolean isRemote,
                                  SearchHelper.SearchComplete completeCallback) {
        String searchId = UUID.randomUUID().toString();
        List<SearchResult> hits = new ArrayList<>();
        String filter = searchFilter == null ? "" : searchFilter.toLowerCase(Locale.ROOT);
        synchronized (session.cloud) {
            for (WebexCloud.Conversation conversation : session.ownConversations()) {
                if (type == SearchHelper.CONVERSATIONS) {
                    if (!conversation.title.isEmpty() && conversation.title.toLowerCase(Locale.ROOT).contains(filter)) {
                        hits.add(hit(conversation.id, null));
                        continue;
                    }
                    for (String id : conversation.participants) {
                        WebexCloud.Person person = session.cloud.people.get(id);
                        if (!id.equals(session.selfId()) && person != null
                                && person.displayName.toLowerCase(Locale.ROOT).contains(filter)) {
                            hits.add(hit(conversation.id, null));
                            break;
                        }
                    }
                } else if (type == SearchHelper.MESSAGES) {
                    for (WebexCloud.Message message : conversation.messages) {
                        if (!message.deleted && message.text != null && message.text.toLowerCase(Locale.ROOT).contains(filter)) {
                            hits.add(hit(message.id, conversation.id));
                        }
                    }
                }
            }
        }
        synchronized (pending) {
            pending.put(searchId, hits);
        }
        searchMoreNative(searchId, maxNumberOfResults, completeCallback);
        return searchId;
    }

    private static SearchResult hit(String itemId, String secondaryId) {
        SearchResultImpl result = new SearchResultImpl();
        ShadowSearchResultImpl shadow = Shadow.extract(result);
        shadow.itemId = itemId;
        shadow.secondaryId = secondaryId;
        return result;
    }

    @Implementation
    protected void searchMoreNative(String searchString, int maxResults, SearchHelper.SearchComplete completeCallback) {
        session.post(() -> {
            SearchResult[] page;
            boolean more;
            synchronized (pending) {
                List<SearchResult> hits = pending.get(searchString);
                if (hits == null) {
                    return;     // cancelled, or handed out already
                }
                int count = maxResults > 0 ? Math.min(maxResults, hits.size()) : hits.size();
                List<SearchResult> head = hits.subList(0, count);
                page = head.toArray(new SearchResult[0]);
                head.clear();
                more = !hits.isEmpty();
                if (!more) {
                    pending.remove(searchString);
                }
            }
            completeCallback.searchCallback(searchString, page, !more, more);
        });
    }

    @Implementation
    protected void cancelSearch(String searchString) {
        synchronized (pending) {
            pending.remove(searchString);
        }
    }
}
