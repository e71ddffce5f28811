/*
 * Turns a chat message into the text shown for it, chosen by its numeric type. Type 1 returns the
 * message text as it is. Every other handled type fills a string resource template, sometimes with
 * the message text, a display name or the sent time. Most event types choose between a "self" and
 * an "other" wording by comparing the sender contact's email with ChatManager's self email.
 * Membership and key events also compare the extra contact, by contact ID or by email. A missing
 * contact that the wording needs gives message_unavailable, and types with no case (20–22, or
 * above 25) return an empty string.
 */
package app.theme;

import app.ui.StringIds;
import app.call.session.ChatManager;

import android.content.Context;
import android.text.TextUtils;

import com.cisco.uc.Contact;
import com.cisco.uc.Message;

public class MessageTextFormatter {
    public static String getMessageDescription(Message detail, Context mContext) {
        String messageDescription = "";

        // Exactly one case assigns the result. A type with no case leaves the initial "" in place.
        switch (detail.getType()) {
            case 1:
                messageDescription = detail.getMessageText();
                break;

            case 2:

                // Per the case comments, getContact is the member who acted and getExtraContact is
                // the member who was added. If either is missing, the event cannot be worded.
                Contact extraContact = detail.getExtraContact();
                if (extraContact == null || detail.getContact() == null)
                    messageDescription = mContext.getString(StringIds.message_unavailable);
                else {
                    // toSelf means the user was the one added. bySelf means the actor and the
                    // added member share a contact ID, so they joined on their own. toSelf matters
                    // only in the last branch. Example: another member adds the user, so bySelf is
                    // false, toSelf is true, and the result is other_added_self with the actor's
                    // name.
                    boolean toSelf = ChatManager.getInstance().getSelfEmail().equals(extraContact.getEmail());
                    boolean bySelf = detail.getContact().getContactId().equals(extraContact.getContactId());
                    //self added member.
                    if (ChatManager.getInstance().getSelfEmail().equals(detail.getContact().getEmail())) {
                        //self added self
                        if (bySelf) {
                            messageDescription = mContext.getString(StringIds.self_added_self);
                        } else {// self added other member.
                            messageDescription = mContext.getString(StringIds.self_added_member, extraContact.getDisplayName());
                        }
                    }//other added member
                    else {
                        //other added themselves
                        if (bySelf) {
                            messageDescription = mContext.getString(StringIds.member_joined, extraContact.getDisplayName());
                        } else {
                            // other added me
                            if (toSelf)
                                messageDescription = mContext.getString(StringIds.other_added_self, detail.getContact().getDisplayName());
                            else // someone added other member
                                messageDescription = mContext.getString(StringIds.other_added_member, detail.getContact().getDisplayName(), extraContact.getDisplayName());
                        }

                    }
                }

                break;

            case 3:

                // Mirrors case 2 for removals but has no toSelf check. When another member removes
                // the user, the text is other_removed_member with the user's own display name.
                Contact extraRemovedMember = detail.getExtraContact();
                if (extraRemovedMember == null || detail.getContact() == null)
                    messageDescription = mContext.getString(StringIds.message_unavailable);
                else {
                    boolean bySelf = detail.getContact().getContactId().equals(extraRemovedMember.getContactId());
                    //self removed member.
                    if (ChatManager.getInstance().getSelfEmail().equals(detail.getContact().getEmail())) {
                        //self removed  self
                        if (bySelf) {
                            messageDescription = mContext.getString(StringIds.self_left_chat);
                        } else {// self removed other member.
                            messageDescription = mContext.getString(StringIds.self_removed_member, extraRemovedMember.getDisplayName());
                        }
                    }//other removed member
                    else {
                        //other removed themselves
                        if (bySelf) {
                            messageDescription = mContext.getString(StringIds.member_left_chat, extraRemovedMember.getDisplayName());
                        } else {
                            // other removed other
                            messageDescription = mContext.getString(StringIds.other_removed_member, detail.getContact().getDisplayName(), extraRemovedMember.getDisplayName());
                        }

                    }
                }

                break;

            case 4:

                // Leave events pass the message text into the template, after the sender's name
                // when the sender is someone else.
                if (detail.getContact() == null)
                    messageDescription = mContext.getString(StringIds.message_unavailable);
                else if (ChatManager.getInstance().getSelfEmail().equals(detail.getContact().getEmail())) {
                    messageDescription = mContext.getString(StringIds.self_left_event, detail.getMessageText());
                } else {
                    messageDescription = mContext.getString(StringIds.other_left_event, detail.getContact().getDisplayName(), detail.getMessageText());
                }

                break;

            case 5:

                // Date and topic events only need the message text, and need no contact.
                messageDescription = mContext.getString(StringIds.date_event, detail.getMessageText());
                break;

            case 6:

                messageDescription = mContext.getString(StringIds.topic_changed, detail.getMessageText());
                break;

            case 7:
                // Needs only the extra contact. Its name is read again through getExtraContact,
                // which is the object just checked.
                Contact tempContact = detail.getExtraContact();
                if (tempContact == null)
                    messageDescription = mContext.getString(StringIds.message_unavailable);
                else
                    messageDescription = mContext.getString(StringIds.made_group_owner, detail.getExtraContact().getDisplayName());

                break;

            case 8:
                // the message text holds the call duration in seconds
                String durationText = detail.getMessageText();
                // Integer.valueOf throws NumberFormatException on non-numeric text, and nothing
                // here catches it. "125" is greater than 60, so it becomes 125 / 60 = 2 minutes
                // and the remaining 5 seconds are dropped. "60" is not greater than 60, so it
                // stays "60" with the seconds label.
                int duration = Integer.valueOf(durationText);
                if (duration > 60) {
                    duration = duration / 60;
                    durationText = duration + " " + mContext.getString(StringIds.minutes);
                } else {
                    durationText = durationText + " " + mContext.getString(StringIds.seconds);
                }

                // The sent time appears in the device's short time style, from
                // TimeFormatter.formatTime.
                messageDescription = mContext.getString(StringIds.call_ended, durationText, TimeFormatter.formatTime(detail.getSentTime()));
                break;

            case 9:
                messageDescription = mContext.getString(StringIds.undecrypt_message);
                break;

            case 10:

                // tempContact was declared in case 7. All cases share the switch's scope, so it is
                // assigned here rather than declared again.
                tempContact = detail.getExtraContact();
                if (tempContact == null)
                    messageDescription = mContext.getString(StringIds.message_unavailable);
                else
                    messageDescription = mContext.getString(StringIds.removed_group_owner, detail.getExtraContact().getDisplayName());
                break;

            case 11:
                messageDescription = mContext.getString(StringIds.chat_left);
                break;

            case 12:
                messageDescription = mContext.getString(StringIds.chat_deleted);
                break;

            case 13:
                if (detail.getContact() == null)
                    messageDescription = mContext.getString(StringIds.message_unavailable);
                else {
                    // Empty or null message text selects the templates without text. When text is
                    // present, the "other" template takes the text before the sender's name.
                    boolean isRead = TextUtils.isEmpty(detail.getMessageText());
                    if (ChatManager.getInstance().getSelfEmail().equals(detail.getContact().getEmail())) {
                        if (isRead)
                            messageDescription = mContext.getString(StringIds.self_audio_called);
                        else
                            messageDescription = mContext.getString(StringIds.self_audio_called_text, detail.getMessageText());
                    } else {
                        if (isRead)
                            messageDescription = mContext.getString(StringIds.other_audio_called, detail.getContact().getDisplayName());
                        else
                            messageDescription = mContext.getString(StringIds.other_audio_called_text, detail.getMessageText(), detail.getContact().getDisplayName());

                    }
                }
                break;

            case 14:

                if (detail.getContact() == null)
                    messageDescription = mContext.getString(StringIds.message_unavailable);
                else if (ChatManager.getInstance().getSelfEmail().equals(detail.getContact().getEmail())) {
                    messageDescription = mContext.getString(StringIds.self_sent_file, detail.getMessageText());
                } else {
                    messageDescription = mContext.getString(StringIds.other_sent_file, detail.getContact().getDisplayName(), detail.getMessageText());
                }

                break;

            case 15:

                // Key events use only toSelf, the extra contact's email against the self email,
                // and make no contact-ID comparison. The user adding their own key is the case
                // where both the actor and the target are the self.
                Contact tempAddKeyContact = detail.getExtraContact();
                if (tempAddKeyContact == null || detail.getContact() == null)
                    messageDescription = mContext.getString(StringIds.message_unavailable);
                else {
                    boolean toSelf = ChatManager.getInstance().getSelfEmail().equals(tempAddKeyContact.getEmail());

                    //self added members key.
                    if (ChatManager.getInstance().getSelfEmail().equals(detail.getContact().getEmail())) {
                        //self added own key
                        if (toSelf) {

                            messageDescription = mContext.getString(StringIds.self_added_self_key);
                        } else
                            messageDescription = mContext.getString(StringIds.self_added_other_key, tempAddKeyContact.getDisplayName());
                    }//other added member
                    else {
                        //other added self
                        if (toSelf)
                            messageDescription = mContext.getString(StringIds.other_added_self_key, tempAddKeyContact.getDisplayName());
                        else // someone added other member
                            messageDescription = mContext.getString(StringIds.other_added_other_key, detail.getContact().getDisplayName(), tempAddKeyContact.getDisplayName());

                    }
                }

                break;

            case 16:

                if (detail.getContact() == null)
                    messageDescription = mContext.getString(StringIds.message_unavailable);
                else if (ChatManager.getInstance().getSelfEmail().equals(detail.getContact().getEmail())) {
                    // Call-event cases 16–18 format the extra event display name, not the message
                    // text.
                    messageDescription = mContext.getString(StringIds.self_call_missed, detail.getExtraEventDisplayName());
                } else {
                    messageDescription = mContext.getString(StringIds.other_call_missed, detail.getContact().getDisplayName(), detail.getExtraEventDisplayName());
                }

                break;

            case 17:

                if (detail.getContact() == null)
                    messageDescription = mContext.getString(StringIds.message_unavailable);
                else if (ChatManager.getInstance().getSelfEmail().equals(detail.getContact().getEmail())) {
                    messageDescription = mContext.getString(StringIds.self_call_terminated, detail.getExtraEventDisplayName());
                } else {
                    messageDescription = mContext.getString(StringIds.other_call_terminated, detail.getContact().getDisplayName(), detail.getExtraEventDisplayName());
                }

                break;

            case 18:

                if (detail.getContact() == null)
                    messageDescription = mContext.getString(StringIds.message_unavailable);
                else if (ChatManager.getInstance().getSelfEmail().equals(detail.getContact().getEmail())) {
                    messageDescription = mContext.getString(StringIds.self_call_initiated, detail.getExtraEventDisplayName());
                } else {
                    messageDescription = mContext.getString(StringIds.other_call_initiated, detail.getContact().getDisplayName(), detail.getExtraEventDisplayName());
                }

                break;

            case 19:

                if (detail.getContact() == null)
                    messageDescription = mContext.getString(StringIds.message_unavailable);
                else if (ChatManager.getInstance().getSelfEmail().equals(detail.getContact().getEmail())) {
                    // Video-call events take no text. Only the "other" wording adds the sender's
                    // name.
                    messageDescription = mContext.getString(StringIds.self_video_called);
                } else {
                    messageDescription = mContext.getString(StringIds.other_video_called, detail.getContact().getDisplayName());
                }

                break;

            case 23:

                // Fixed texts with no contact checks: a shared vCard here, and undecryptable, left
                // or deleted chats above.
                messageDescription = mContext.getString(StringIds.vcard_shared);
                break;

            case 24:
                if (detail.getContact() == null)
                    messageDescription = mContext.getString(StringIds.message_unavailable);
                else if (ChatManager.getInstance().getSelfEmail().equals(detail.getContact().getEmail())) {
                    // Chat enabled and disabled events follow the same self-or-other pattern,
                    // naming only another sender.
                    messageDescription = mContext.getString(StringIds.self_chat_enabled);
                } else {
                    messageDescription = mContext.getString(StringIds.other_chat_enabled, detail.getContact().getDisplayName());
                }

                break;

            case 25:
                if (detail.getContact() == null)
                    messageDescription = mContext.getString(StringIds.message_unavailable);
                else if (ChatManager.getInstance().getSelfEmail().equals(detail.getContact().getEmail())) {
                    messageDescription = mContext.getString(StringIds.self_chat_disabled);
                } else {
                    messageDescription = mContext.getString(StringIds.other_chat_disabled, detail.getContact().getDisplayName());
                }

                break;
        }

        return messageDescription;
    }
}
