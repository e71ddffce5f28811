/*
 * Read-only view of one conversation: its id and title, participant and moderator lists,
 * notification settings, state flags and the date of its last readable activity.
 */
package com.cisco.uc;

import java.util.Date;
import java.util.List;

/**
 * A conversation (space) of the Spark client.
 */
public interface Conversation {

    String getConversationId();

    String getTitle();

    List<Contact> getContactList();

    List<Contact> getModeratorList();

    boolean getIsFavorite();

    int getIsMentionNotifications();

    int getIsMessageNotifications();

    boolean getIsMuted();

    boolean getIsRead();

    boolean getIsEncrypted();

    boolean getIsModerated();

    boolean getIsAnnouncement();

    boolean getIsEphemeral();

    Date getLastReadableActivityDate();

    boolean getIsNotifiable();

    boolean getOneToOne();
}
