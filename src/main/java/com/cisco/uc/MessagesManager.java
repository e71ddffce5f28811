/*
 * Declares the messaging API: posting, retrying and deleting messages, paging older ones in,
 * looking messages up by position or by id, flagging them and downloading attachments, with events
 * pushed to a MessagesManagerDelegate that is registered together with a Looper. Send results come
 * back through a SendMessageComplete callback passed with each post. Nested classes hold int code
 * sets for message types, send failures, fetch results and attachment types, and three of them
 * turn a code back into its constant's name through toString.
 */
package com.cisco.uc;

import android.os.Looper;

public interface MessagesManager
{
    

    /**
     * Message kinds numbered 0 to 26 with no gaps. toString switches on the literal numbers, not
     * on these constants, so adding or renumbering a type means editing both lists in step.
     */
    class MessageTypes
    {
        public static final int MessageTypeUnknownMessage = 0;
        public static final int MessageTypeNormalMessage = 1;
        public static final int MessageTypeParticipantAddedMessage = 2;
        public static final int MessageTypeParticipantRemovedMessage = 3;
        public static final int MessageTypeConversationTitleUpdatedMessage = 4;
        public static final int MessageTypeLocusSummaryHadGroupCall = 5;
        public static final int MessageTypeLocusSummaryMissedGroupCall = 6;
        public static final int MessageTypeLocusSummaryUnavailableForGroupCall = 7;
        public static final int MessageTypeLocusSummaryHadCall = 8;
        public static final int MessageTypeLocusSummaryMissedCall = 9;
        public static final int MessageTypeLocusSummaryOtherMissedCall = 10;
        public static final int MessageTypeLocusSummaryUnavailableForCall = 11;
        public static final int MessageTypeLocusSummaryNoOneJoinedCall = 12;
        public static final int MessageTypeRoomCreated = 13;
        public static final int MessageTypeTeamRoomCreated = 14;
        public static final int MessageTypeTombStone = 15;
        public static final int MessageTypeEventScheduled = 16;
        public static final int MessageTypeEventUpdated = 17;
        public static final int MessageTypeEventCancelled = 18;
        public static final int MessageTypeRoomAvatarUpdated = 19;
        public static final int MessageTypeDummy = 20;
        public static final int MessageTypeNoop = 21;
        public static final int MessageTypeNoMoreMessages = 22;
        public static final int MessageTypeRecordingAdded = 23;
        public static final int MessageTypeAnnouncementSet = 24;
        public static final int MessageTypeAnnouncementUnset = 25;
        public static final int MessageTypePurged = 26;
        
        /**
         * Maps a code to its constant's exact name; a value outside 0 to 26, such as -1 or 27,
         * yields "Error type" instead of throwing.
         */
        public static String toString(int type)
        {
            switch(type)
            {
                case 0: return "MessageTypeUnknownMessage";
                case 1: return "MessageTypeNormalMessage";
                case 2: return "MessageTypeParticipantAddedMessage";
                case 3: return "MessageTypeParticipantRemovedMessage";
                case 4: return "MessageTypeConversationTitleUpdatedMessage";
                case 5: return "MessageTypeLocusSummaryHadGroupCall";
                case 6: return "MessageTypeLocusSummaryMissedGroupCall";
                case 7: return "MessageTypeLocusSummaryUnavailableForGroupCall";
                case 8: return "MessageTypeLocusSummaryHadCall";
                case 9: return "MessageTypeLocusSummaryMissedCall";
                case 10: return "MessageTypeLocusSummaryOtherMissedCall";
                case 11: return "MessageTypeLocusSummaryUnavailableForCall";
                case 12: return "MessageTypeLocusSummaryNoOneJoinedCall";
                case 13: return "MessageTypeRoomCreated";
                case 14: return "MessageTypeTeamRoomCreated";
                case 15: return "MessageTypeTombStone";
                case 16: return "MessageTypeEventScheduled";
                case 17: return "MessageTypeEventUpdated";
                case 18: return "MessageTypeEventCancelled";
                case 19: return "MessageTypeRoomAvatarUpdated";
                case 20: return "MessageTypeDummy";
                case 21: return "MessageTypeNoop";
                case 22: return "MessageTypeNoMoreMessages";
                case 23: return "MessageTypeRecordingAdded";
                case 24: return "MessageTypeAnnouncementSet";
                case 25: return "MessageTypeAnnouncementUnset";
                case 26: return "MessageTypePurged";
                default: return "Error type";
            }
        }
    }

    /**
     * Callback for a single send: onSuccess receives the message id and onFailed an int error. The
     * fields, though not marked final, are interface fields and so implicitly public static final;
     * codes 0 to 6 and 101 to 104 form two separate ranges with nothing between.
     */
    public interface SendMessageComplete
    {
        public static int SendMessageFailedNoError = 0;
        public static int SendMessageFailedUnknownError = 1;
        public static int SendMessageFailedEmptyMessage = 2;
        public static int SendMessageFailedMessageTooLong = 3;
        public static int SendMessageFailedUnknownConversation = 4;
        public static int SendMessageFailedNoFileData = 5;
        public static int SendMessageFailedMentionedUserDoesNotExist = 6;
        public static int SendMessageFailedInvalidObject = 101;
        public static int SendMessageFailedCreateConversationError = 102;
        public static int SendMessageFailedMessageNotReceived = 103;
        public static int SendMessageFailedCantSendMessage = 104;

        public void onSuccess(String messageId);
        public void onFailed(final int error);
    }
    
    /**
     * Fetch outcome codes: 0 for success and 101 or 102 for failure. toString returns "Error
     * state" for any other value, for example 1 or 100, since only these three numbers have cases.
     */
    class FetchResult
    {
        public static final int FetchMessage_Success = 0;
        public static final int FetchMessage_InvalidState = 101;
        public static final int FetchMessage_LastMessageNotFound = 102;
        
        public static String toString(int type)
        {
            switch(type)
            {
                case 0: return "FetchMessage_Success";
                case 101: return "FetchMessage_InvalidState";
                case 102: return "FetchMessage_LastMessageNotFound";

                default: return "Error state";
            }
        }
    }
    
    /**
     * Receives conversation events; every method names the conversation by its first argument.
     */
    public interface MessagesManagerDelegate
    {
        /**
         * Called when a message has been sent.
         *
         * @param  conversationId
         *         string id of the conversation
         * @param  result
         *         result of server sending message
         * @param  mid
         *         message id
         * @param  tempmid
         *         temporary id set before the message being actually sent
         */
        public void onMessageSent(final String conversationId, final int result, final String mid, final String tempmid);

        /**
         * Called when messages have been updated.
         *
         * @param  conversationId
         *         string id of the conversation
         * @param  indexes
         *         indexes of the messages
         */
        public void onMessagesUpdated(final String conversationId, final int[] indexes);
        /**
         * Like onMessagesUpdated, reports the affected messages as an int array of indexes rather
         * than as Message objects.
         */
        public void onMessagesArrived(final String conversationId, final int[] indexes);
        /**
         * Carries no indexes, so it covers the whole conversation at once.
         */
        void onAllMessagesInvalidated(final String conversationId);
        /**
         * A finished download gives the saved file's absolute path; onDownloadFailed instead gives
         * an int error code for the same conversation, message and type.
         */
        public void onDownloadComplete(final String conversationId, final String messageId, final int type, final String absoluteFilePath);
        void onDownloadFailed(final String conversationId, final String messageId, final int type, final int errorCode);
        /**
         * Progress is a plain int; onUploadProgress also carries an index argument that the
         * download variant lacks.
         */
        void onDownloadProgress(final String conversationId, final String mid, final int Type, final int progress);
        void onUploadProgress(final String conversationId, final String messageId, final int progress, final int index);
    }

    /**
     * Takes no argument; the delegate itself and its Looper are supplied through setDelegate.
     */
    public void enableDelegate();
    public void setDelegate(final MessagesManagerDelegate delegate, final Looper looper);
    public void downloadAttachment(final String conversationId, final String messageId, final int type, final String saveLocation);
    /**
     * Both post methods take the same text, attachments and completion callback and differ only in
     * addressing: by conversation id here, by the receiver's email address in postMessageToEmail.
     */
    public void postMessageToConversation(String conversationId, String message, SendFile[] files, SendMessageComplete complete);
    public void postMessageToEmail(String receiverEmail, String message, SendFile[] files, SendMessageComplete complete);
    /**
     * Retry takes the message text and a local id rather than a conversation id.
     */
    public void retrySendMessage(final String message, final String localId);
    /**
     * Returns an int status rather than the fetched messages.
     */
    public int fetchMoreOldMessages(String conversationId);
    public Message getRealTimeMessage(final String convID, final String messageID);
    public Message getLastMessage(final String convID );
    /**
     * Messages of a conversation can be reached by position or by id; getMessageIndex converts an
     * id to a position so the two addressing styles can be mixed.
     */
    public int getMessagesCount(final String uuid);
    /**
     * Overloaded on the second argument: an int is a position, a String is a message id.
     */
    public Message getMessageAt(final String uuid, final int index);
    public int getMessageIndex(final String uuid, final String mid);
    public Message getMessageAt(final String uuid, final String mid);
    /**
     * Range reads take a count plus a start given either as a position here or as a message id in
     * the next overload.
     */
    public Message[] getMessageRange(final String uuid, final int start, final int count);
    public Message[] getMessageRange(final String uuid, final String mid, final int count);
    public void deleteMessage(String mid);
    public Message getLastReadMessage(final String convID );
    public void toggleMessageFlag(String uuid, String mid);
    
    
    /**
     * Attachment kinds start at 1, so 0 has no name here and toString(0) yields "Wrong type", as
     * does any value above 6.
     */
    class AttachmentType
    {
        public static final int Image = 1;
        public static final int Sticky = 2;
        public static final int Whiteboard = 3;
        public static final int Unfurl = 4;
        public static final int Giphy = 5;
        public static final int Ecm_link = 6;
        
        public static String toString(int type)
        {
            switch(type)
            {
                case 1: return "Image";
                case 2: return "Sticky";
                case 3: return "Whiteboard";
                case 4: return "Unfurl";
                case 5: return "Giphy";
                case 6: return "Ecm_link";
                default: return "Wrong type";
            }
        }
    }
    
}
