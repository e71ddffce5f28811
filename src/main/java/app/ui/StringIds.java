/*
 * Gives the chat screens' string resource ids local names for code outside the R class. The values
 * are ids, so text comes from Context.getString, or from getString(id, args) when a string has
 * format arguments. Each field reads the R.string field of the same name, so a renamed or removed
 * string fails compilation here rather than at runtime.
 */
package app.ui;

import com.belrito.ucaas.beta.R;

/**
 * Strings of the chat screens.
 */
public final class StringIds {

    /**
     * The camelCase constants up to copiedToClipboard mirror camelCase resource names exactly;
     * keep that spelling when adding neighbours.
     */
    public static final int copyMessage = R.string.copyMessage;
    public static final int resendMessage = R.string.resendMessage;
    public static final int singleAttachment = R.string.singleAttachment;
    public static final int multipleAttachments = R.string.multipleAttachments;
    public static final int senderSelf = R.string.senderSelf;
    public static final int downloadAttachment = R.string.downloadAttachment;
    public static final int openAttachment = R.string.openAttachment;
    public static final int downloadingAttachment = R.string.downloadingAttachment;
    /**
     * Megabytes, kilobytes and bytes are three separate ids. Nothing here picks a unit for a size,
     * so the caller must choose the id itself.
     */
    public static final int fileSizeMegabytes = R.string.fileSizeMegabytes;
    public static final int fileSizeKilobytes = R.string.fileSizeKilobytes;
    public static final int fileSizeBytes = R.string.fileSizeBytes;
    public static final int downloadFolderError = R.string.downloadFolderError;
    public static final int openWith = R.string.openWith;
    public static final int downloadProgress = R.string.downloadProgress;
    public static final int copiedToClipboard = R.string.copiedToClipboard;
    /**
     * These are R.string entries, not a plurals resource. Wording such as one_hour_ago versus
     * hours_ago is therefore chosen by the caller, not by Android's quantity rules.
     */
    public static final int minutes_ago = R.string.minutes_ago;
    public static final int one_hour_ago = R.string.one_hour_ago;
    public static final int hours_ago = R.string.hours_ago;
    public static final int one_day_ago = R.string.one_day_ago;
    public static final int today = R.string.today;
    public static final int yesterday = R.string.yesterday;
    public static final int message_unavailable = R.string.message_unavailable;
    /**
     * Many of the following constants come in self_/other_ pairs with the same suffix. Each maps
     * to the identically named string, and nothing here chooses between the two.
     */
    public static final int self_added_self = R.string.self_added_self;
    public static final int self_added_member = R.string.self_added_member;
    public static final int member_joined = R.string.member_joined;
    public static final int other_added_self = R.string.other_added_self;
    public static final int other_added_member = R.string.other_added_member;
    public static final int self_left_chat = R.string.self_left_chat;
    public static final int self_removed_member = R.string.self_removed_member;
    public static final int member_left_chat = R.string.member_left_chat;
    public static final int other_removed_member = R.string.other_removed_member;
    public static final int self_left_event = R.string.self_left_event;
    public static final int other_left_event = R.string.other_left_event;
    public static final int date_event = R.string.date_event;
    public static final int topic_changed = R.string.topic_changed;
    public static final int made_group_owner = R.string.made_group_owner;
    public static final int minutes = R.string.minutes;
    public static final int seconds = R.string.seconds;
    public static final int call_ended = R.string.call_ended;
    /**
     * The resource name undecrypt_message is used as it stands; a new field must copy it exactly.
     */
    public static final int undecrypt_message = R.string.undecrypt_message;
    public static final int removed_group_owner = R.string.removed_group_owner;
    public static final int chat_left = R.string.chat_left;
    public static final int chat_deleted = R.string.chat_deleted;
    public static final int self_audio_called = R.string.self_audio_called;
    public static final int self_audio_called_text = R.string.self_audio_called_text;
    public static final int other_audio_called = R.string.other_audio_called;
    public static final int other_audio_called_text = R.string.other_audio_called_text;
    public static final int self_sent_file = R.string.self_sent_file;
    public static final int other_sent_file = R.string.other_sent_file;
    /**
     * The four _key constants split on both sides: self or other as actor, and self or other as
     * target.
     */
    public static final int self_added_self_key = R.string.self_added_self_key;
    public static final int self_added_other_key = R.string.self_added_other_key;
    public static final int other_added_self_key = R.string.other_added_self_key;
    public static final int other_added_other_key = R.string.other_added_other_key;
    public static final int self_call_missed = R.string.self_call_missed;
    public static final int other_call_missed = R.string.other_call_missed;
    public static final int self_call_terminated = R.string.self_call_terminated;
    public static final int other_call_terminated = R.string.other_call_terminated;
    public static final int self_call_initiated = R.string.self_call_initiated;
    public static final int other_call_initiated = R.string.other_call_initiated;
    public static final int self_video_called = R.string.self_video_called;
    public static final int other_video_called = R.string.other_video_called;
    public static final int vcard_shared = R.string.vcard_shared;
    public static final int self_chat_enabled = R.string.self_chat_enabled;
    public static final int other_chat_enabled = R.string.other_chat_enabled;
    public static final int self_chat_disabled = R.string.self_chat_disabled;
    public static final int other_chat_disabled = R.string.other_chat_disabled;
    public static final int searchHint = R.string.searchHint;
    public static final int toggleActiveTitle = R.string.toggleActiveTitle;
    public static final int toggleInactiveTitle = R.string.toggleInactiveTitle;
    public static final int deleteConversation = R.string.deleteConversation;
    public static final int leaveConversation = R.string.leaveConversation;
    /**
     * optionOne to optionThree are generic string ids with no further mapping here.
     */
    public static final int optionOne = R.string.optionOne;
    public static final int optionTwo = R.string.optionTwo;
    public static final int optionThree = R.string.optionThree;
}
