package com.cisco.uc;

import android.os.Looper;

import java.util.Date;

/**
 * Manages the conversations of the signed-in user: the list, creation, participants, read state and settings.
 */
public interface ConversationManager {

    /**
     * Receives the changes of the conversation list.
     */
    public interface ConversationManagerDelegate {

        void onUnreadCountersChanged();

        void onConversationsReceived(Conversation[] conversations);

        void onConversationsRemoved(String[] conversationIds, boolean ownRemoved);

        void onConversationsChanged(String[] conversationIds);

        void onReadersChange(Conversation conversation);

        void onConversationErrorHappened(String conversationId, String activityId, int error);

        void onConversationIdChanged(String newId, String oldId);
    }

    /**
     * Result of getting or creating a conversation.
     */
    public interface ConversationCreate {

        void onSuccess(Conversation conversation);

        void onError(int statusCode);
    }

    public interface GenericCallback {

        void onComplete(boolean success);
    }

    public interface GenericCallbackWithError {

        void onComplete(boolean success, int statusCode, String responseBody);
    }

    void setDelegate(ConversationManagerDelegate delegate, Looper eventHandler);

    Conversation[] getList();

    Conversation getConversationByID(String conversationId);

    /**
     * Gets the one-to-one conversation with a contact, creating it if asked to.
     */
    void getConversationByContact(String personId, boolean fetchIfExist, ConversationCreate conversationCreate);

    /**
     * Gets the one-to-one conversation with the person of the email address, creating it if asked to.
     */
    void getConversationByEmail(String email, boolean fetchIfExist, ConversationCreate conversationCreate);

    /**
     * Gets the group conversation with the title and participants, creating it if asked to.
     */
    void getGroupConversation(String title, String[] inviteIds, boolean fetchIfExist, ConversationCreate conversationCreate);

    Date getConversationLastSeen(String guid);

    int getUnreadCounter(int counterType);

    boolean markConversationAsRead(String guid);

    int getConversationNotificationsSettings(String guid);

    void setConversationNotificationsSettings(String guid, int notifiType);

    int getGlobalNotificationsSettings();

    void setGlobalNotificationsSettings(int notifiType);

    boolean canAddOrRemoveParticipant(String conversationId);

    void addParticipant(String conversationId, String participantId, GenericCallbackWithError addParticipantCallback);

    void removeParticipant(String conversationId, String participantId, GenericCallback genericCallback);

    void leaveConversation(String conversationId, GenericCallbackWithError congvLeftCallback);

    Contact[] getReaders(String conversationId);

    boolean isModerationEnabled();

    void assignModerator(String conversationId, String participantId);

    void removeModerator(String conversationId, String participantId);

    void toggleConversationMute(String conversationId, boolean mute);

    void toggleConversationFavorite(String conversationId, boolean favorite);

    void renameConversation(String conversationId, String name);
}
