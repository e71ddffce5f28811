/*
 * Serializable link between a conversation and one member, optionally carrying a group member id;
 * the member id is read back only in its lowercased form.
 */
package org.belrito.iris.datamodel.db;

import android.text.TextUtils;

import java.io.Serializable;

public class ConversationMember implements Serializable {

    private String conversationId;
    private String groupMemberId;
    private String memberId;

    public ConversationMember() {
    }

    /**
     * Arguments come in the order conversation, member, then group member, which differs from the
     * field order.
     */
    public ConversationMember(String conversationId, String memberId, String groupMemberId) {
        this.conversationId = conversationId;
        this.groupMemberId = groupMemberId;
        this.memberId = memberId;
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getGroupMemberId() {
        return groupMemberId;
    }

    public String getNormalizedMemberId() {
        // A null or empty id comes back unchanged; any other id is lowercased in the default
        // locale, so "Bob@Host" and "bob@host" read the same.
        return !TextUtils.isEmpty(memberId) ? memberId.toLowerCase() : memberId;
    }

    public void setConversationId(String convId) {
        this.conversationId = convId;
    }

    public void setGroupMemberId(String groupMemberId) {
        this.groupMemberId = groupMemberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

}
