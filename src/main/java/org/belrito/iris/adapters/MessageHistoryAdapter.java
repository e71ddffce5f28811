/*
 * Drives a RecyclerView list of conversations, one MessageBean per row, plus special rows chosen
 * by message id: a no-matches row, an empty row, a mark-all-read row and a spinner row.
 * originalList holds every loaded row and displayedList is what the list shows. The two are the
 * same list until MessageFilter runs a search, which swaps in a result list and adds a no-matches
 * bean when nothing matched. Binding a conversation row resolves its title and avatar from cached
 * or stored contacts, SCF conversations or group members. It then formats the last message, bolds
 * any search hit and decides which swipe buttons show. Titles of non-SCF group chat rows are
 * recorded in windowIdToBean while binding, and a search matches text against those titles to pick
 * extra window ids before it queries stored message history.
 */
package org.belrito.iris.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import com.belrito.android.umslibrary.model.MUCParticipant;
import com.belrito.android.umslibrary.model.Message;
import com.belrito.android.umslibrary.model.VCardBean;
import com.belrito.ucaas.beta.R;

import app.theme.BrandingStyler;
import app.log.Logger2;
import app.call.session.ConversationTracker;
import app.directory.HttpManager;
import app.contacts.RoomManager;
import app.contacts.ContactsManager;
import app.contacts.MUCManager;
import app.contacts.MessageHistoryManager;
import app.chat.callback.ScfModuleManager;
import org.belrito.iris.util.Utils;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.FeatureManager;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.customviews.AvatarDrawableGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.belrito.iris.customviews.SwipeLayout;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.datamodel.db.ConversationMember;

public class MessageHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable
{
    /**
     * Current search text, written by MessageFilter.performFiltering. An empty or null value means
     * no search is active; appendItems, clearAll and both bind helpers branch on that, and the
     * bind helpers bold matches against it.
     */
    public String searchQuery;
    private Context context;
    /**
     * Marker bean for the no-matches row. Its msg id "-100" maps to view type 2 in
     * getItemViewType. publishResults adds it and applyResults removes it.
     */
    private MessageBean emptyBean = new MessageBean();
    /**
     * Spinner row bean, built on first use by getPlaceholderBean; its msg id "-300" maps to view
     * type 5.
     */
    private MessageBean placeholderBean;
    /**
     * Every loaded row. appendItems, clearAll, removeItem and addPlaceholder change this list in
     * place, so the caller's list is changed too.
     */
    private List<MessageBean> originalList;
    /**
     * Rows the RecyclerView shows. It points at originalList when no search is active and at the
     * filter's result list otherwise.
     */
    private List<MessageBean> displayedList;
    /**
     * Result list of the latest filter pass. performFiltering resets it to null and fills it
     * either through the Rx chain or from originalList.
     */
    private ArrayList<MessageBean> filteredList;
    private Map<String, Integer> unreadCounts;
    private Map<String, VCardBean> vCards = new HashMap<>();
    /**
     * Room status per JID, filled only by cacheContactStatus. onBindViewHolder reads it as -1 when
     * absent, and tests the values 1 and 2 to choose swipe buttons.
     */
    private Map<String, Integer> contactStatuses = new HashMap<>();
    /**
     * JID to room chat id, filled by cacheDisplayName; the first non-empty id stored for a JID is
     * kept.
     */
    private Map<String, String> displayNames = new HashMap<>();
    private View.OnClickListener clickListener;
    private MessageHeaderAdapter headerAdapter;
    private AvatarDrawableGenerator avatarLoader;
    private MessageFilter messageFilter;
    /**
     * Maps a shown group chat title (own room or another user's room) to the bean last bound under
     * that title. Entries are added in bindTitleAndAvatar, read by searchWindowIds and emptied by
     * clearAll.
     */
    private Hashtable<String, MessageBean> windowIdToBean;

    public MessageHistoryAdapter(Context context, List<MessageBean> messageList, View.OnClickListener clickListener) {
        this.context = context;
        this.originalList = messageList;
        this.displayedList = messageList;
        this.clickListener = clickListener;

        // getItemViewType looks only at the msg id, so "-100" is what makes this bean render as
        // the no-matches row; the view type field set on the next line is not read there.
        emptyBean.setMsgId("-100");
        emptyBean.setMessageViewType(-1);
        avatarLoader = new AvatarDrawableGenerator(context);
        messageFilter = new MessageFilter();
        windowIdToBean = new Hashtable<>();
    }

    /**
     * Copies the map, so later changes to the caller's map do not reach this adapter; a null
     * argument would throw in the HashMap copy constructor.
     */
    public void setUnreadCounts(Map<String, Integer> unreadCounts)
    {
        // map {conversationId: unread count}
        this.unreadCounts = new HashMap<>(unreadCounts);
    }

    /**
     * Returns 0 when no counts are set, the window id is empty, or the id has no entry; otherwise
     * the stored count.
     */
    private int getUnreadCount(String windowId)
    {
        int unreadCount = 0;
        if ((unreadCounts != null) && (!TextUtils.isEmpty(windowId)))
        {
            Integer count = unreadCounts.get(windowId);
            if (count != null)
            {
                unreadCount = count;
            }
        }

        return unreadCount;
    }

    public void clearUnreadCounts()
    {
        if (unreadCounts != null) unreadCounts.clear();
    }

    /**
     * Adds the items to originalList. When no search is active, displayedList is pointed back at
     * originalList so the new rows are shown. No notify call is made here.
     */
    public void appendItems(List<MessageBean> newItems) {
        if (originalList != null) {
            originalList.addAll(newItems);
            
            if (TextUtils.isEmpty(searchQuery)) {
                displayedList = originalList;
                messageFilter.refilter();
            }
        }
    }

    public void clearAll() {
        if (originalList != null) {
            originalList.clear();
        }
        // The displayed list is cleared only when no search is active, because only then may it be
        // the same object as originalList; a search result list is left as it is.
        if (TextUtils.isEmpty(searchQuery) && displayedList != null) {
            displayedList.clear();
        }

        // Dropping the title index means group chats become searchable by title again only after
        // their rows are bound again.
        windowIdToBean.clear();
    }

    public List<MessageBean> getDisplayedList() {
        return displayedList;
    }

    public List<MessageBean> getOriginalList() {
        return originalList;
    }

    /**
     * Looks up the bean stored under a title and returns its window id; Objects.requireNonNull
     * throws if the title is no longer present, which ends the Rx chain with an error.
     */
    private String getWindowIdForKey(String key) throws Exception
    {
        return Objects.requireNonNull(windowIdToBean.get(key)).getWindowId();
    }

    /**
     * Emits one list with the window ids of every recorded title that contains the keyword. Both
     * sides are lowercased and have spaces removed, so a title "Team Room" becomes "teamroom" and
     * the keyword "m ro" becomes "mro", which matches. Since no scheduler is applied, the chain
     * runs on the subscribing thread.
     */
    private Observable<List<String>> searchWindowIds(String keyword)
    {
        return Observable.fromIterable(windowIdToBean.keySet())
                .filter(saved ->
                        saved.toLowerCase()
                        .replace(" ", "")
                        .contains(
                        keyword.toLowerCase()
                                .replace(" ", "")
                        )
                )
                .map(this::getWindowIdForKey)
                .toList()
                .toObservable();
    }

    /**
     * Shows the icon only when a drawable is passed; null hides it.
     */
    private void setBroadcastIconVisibility(Drawable drawable, ConversationViewHolder holder)
    {
        if (drawable == null)
        {
            holder.broadcastIcon.setVisibility(View.GONE);
        }
        else
        {
            holder.broadcastIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the second line of a conversation row from the message type, SCF state and MUC info,
     * trims it, and sets it on chatMessageView. With no search it bolds a group chat sender
     * prefix; during a search it bolds the first case-insensitive hit. Last, it sets the type icon
     * beside the text.
     */
    private void bindMessageText(MessageBean message, ConversationViewHolder viewHolder, boolean isOutgoing)
    {
        String messageText = null;
        // Direct, broadcast, alert and SMS messages show their body with HTML entities decoded.
        if (message.getType().equalsIgnoreCase("chat") || message.getType().equalsIgnoreCase("groupbroadcast") || message.getType().equalsIgnoreCase("groupalert") || message.getType().equalsIgnoreCase("SMS"))
        {
            if (message.getType().equalsIgnoreCase("groupchat"))
            {
                messageText = formatGroupChatBody(message, isOutgoing);
            }
            else
            {
                messageText = Utils.decodeHtmlEntities(message.getBody());
            }
        }
        else if (Utils.isScfEnabled() && ScfModuleManager.getInstance().getChat(message.getWindowId()) != null)
        {
            if (message.getType().equalsIgnoreCase("groupchat"))
            {
                messageText = formatGroupChatBody(message, isOutgoing);
            }
            else
            {
                messageText = Utils.decodeHtmlEntities(message.getBody());
            }
        }
        else if (message.getMUCInfo() != null)
        {
            messageText = MUCManager.getInstance().buildHistoryMessage(message.getMUCInfo());
        }
        else
        {
            // Any other message shows the join-room text as it stands, or is formatted with
            // group_msg_body using "you" for outgoing messages or the sender's resolved name
            // otherwise.
            if (message.getBody().contains(context.getString(R.string.your_joinroom_message_history)))
                messageText = Utils.decodeHtmlEntities(message.getBody());
            else
            {
                messageText = String.format(context.getString(R.string.group_msg_body), isOutgoing ? context.getString(R.string.you) : resolveDisplayName(message.getParticipant() != null ? message.getParticipant() : message.getFrom(), message), Utils.decodeHtmlEntities(message.getBody()));
            }
        }

        // Trimming happens before the highlight offsets are computed, so the offsets match the
        // text that is shown.
        if (!TextUtils.isEmpty(messageText))
        {
            messageText = messageText.trim();
        }

        if (TextUtils.isEmpty(searchQuery))
        {
            viewHolder.chatMessageView.setTextColor(DynamicBranding.getBrandedColor(context, R.color.SecondaryContentText));

            // Bolds everything before the first colon. For example, "Ann: hi" gets bold over 0..3,
            // so "Ann" stands out from the body.
            if (message.getType().equalsIgnoreCase("groupchat") && !TextUtils.isEmpty(messageText) && messageText.indexOf(":") != -1)
            {
                Spannable sbText = new SpannableString(messageText);
                sbText.setSpan(new StyleSpan(Typeface.BOLD), 0, messageText.toLowerCase().indexOf(":"), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                viewHolder.chatMessageView.setText(sbText);
            }
            else
            {
                viewHolder.chatMessageView.setText(messageText);
            }
        }
        else
        {
            // Finds the first case-insensitive hit. For example, with the query "hi" and the text
            // "Ann: hi there", index is 5 and the bold span covers 5..7. If there is no hit, the
            // text is shown plain.
            int index = messageText.toLowerCase().indexOf(searchQuery.toLowerCase());

            if (index != -1)
            {
                Spannable sbText = new SpannableString(messageText);
                sbText.setSpan(new StyleSpan(Typeface.BOLD), index , index + searchQuery.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                // During a search, a group chat line keeps its bold sender prefix as a second span
                // next to the hit.
                if (message.getType().equalsIgnoreCase("groupchat") && !TextUtils.isEmpty(messageText) && messageText.indexOf(":") != -1)
                {
                    sbText.setSpan(new StyleSpan(Typeface.BOLD), 0, messageText.toLowerCase().indexOf(":"), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                viewHolder.chatMessageView.setText(sbText);
            }
            else
            {
                viewHolder.chatMessageView.setText(messageText);
            }
        }

        // SMS rows get a tinted icon that is made visible. Broadcast and alert rows get an icon
        // set but then hidden by the null argument, and every other type has the icon hidden.
        if (message.getType().equalsIgnoreCase("SMS"))
        {
            Drawable drawable = Utils.getTintedDrawable(2131231004, R.color.DimmedText);
            viewHolder.broadcastIcon.setImageDrawable(drawable);
            setBroadcastIconVisibility(drawable, viewHolder);
        }
        else if (message.getType().equalsIgnoreCase("groupbroadcast") || message.getType().equalsIgnoreCase("groupalert"))
        {
            Drawable drawable = Utils.getTintedDrawable(2131230961, R.color.SecondaryContentText);
            viewHolder.broadcastIcon.setImageDrawable(drawable);
            setBroadcastIconVisibility(null, viewHolder);
        }
        else
        {
            setBroadcastIconVisibility(null, viewHolder);
        }
    }

    /**
     * Fills the row title (firstNameView and lastNameView) and the avatar. The name first comes
     * from the cached contact or the raw JID, then each message type may replace it. Titles of
     * non-SCF group chats are also recorded in windowIdToBean for search. After that, unread
     * styling and search highlighting are applied to the title.
     */
    private void bindTitleAndAvatar(MessageBean message, ConversationViewHolder viewHolder, boolean isOutgoing)
    {
        String messageType = message.getType();
        // For an outgoing message the avatar key is the recipient, otherwise the sender.
        String avatarJid = isOutgoing ? message.getTo() : message.getFrom();
        String contactId;
        // For group chats the contact is the other party: the recipient when this user sent the
        // message, else the sender.
        if (messageType.equalsIgnoreCase("groupchat"))
        {
            contactId = message.isSender() ? message.getTo() : message.getFrom();
        }
        else
        {
            contactId = message.getContactId();
        }
        boolean isScfConversation = Utils.isScfEnabled() && ScfModuleManager.getInstance().getChat(message.getWindowId()) != null;
        Bitmap conversationImage = null;
        String firstName = null;
        String lastName = null;
        Contact2 contact = null;
        String roomName = null;

        // Only non-SCF rows look up a cached contact. The contact stays null when the cache has no
        // entry, and the later branches then fall back to name-based avatars.
        if (!isScfConversation)
        {
            contact = ContactsManager.getInstance().getCachedContact(contactId);
            if (contact != null)
            {
                if (TextUtils.isEmpty(contact.getDisplayName()))
                {
                    firstName = contact.getFirstname();
                    lastName = contact.getLastname();
                }
                else
                {
                    firstName = contact.getDisplayName();
                }

                // Name fallback order: display name, then first and last name, then the contact
                // id, then the IMP id. The first non-empty value wins for firstName, while
                // lastName keeps whatever the contact gave.
                if (TextUtils.isEmpty(firstName))
                {
                    firstName = contactId;
                }

                if (TextUtils.isEmpty(firstName))
                {
                    firstName = contact.getImpId();
                }
            }
        }

        // SCF rows take their title from the raw To or From value. They show the conversation
        // image when the SCF client is ready and one exists; without one, later branches draw an
        // avatar.
        if (isScfConversation)
        {
            if (ScfModuleManager.getInstance().isClientReady())
            {
                conversationImage = ScfModuleManager.getInstance().getConversationImage(message.getWindowId());
            }

            if (conversationImage != null)
            {
                viewHolder.userPhoto.setImageBitmap(Utils.toCircleBitmap(conversationImage));
            }

            firstName = isOutgoing ? message.getTo() : message.getFrom();
            lastName = null;
        }
        else
        {
            if (contact == null)
            {
                firstName = isOutgoing ? message.getTo() : message.getFrom();
            }
        }

        if (messageType.equalsIgnoreCase("groupchat"))
        {
            if (!isScfConversation)
            {
                String ownJid = getOwnJid();

                // A group chat with this user as the other party is this user's own room and gets
                // the fixed my_room title; any other group chat gets others_room formatted with
                // the owner's full name.
                if (!TextUtils.isEmpty(contactId) && contactId.equalsIgnoreCase(ownJid))
                {
                    firstName = context.getString(R.string.my_room);
                    // Recording the title here is what lets searchWindowIds match this row by the
                    // text the user sees.
                    windowIdToBean.put(firstName, message);
                    lastName = null;
                }
                else
                {
                    roomName = String.format(context.getString(R.string.others_room), Utils.formatFullName(firstName, lastName));
                    windowIdToBean.put(roomName, message);
                }

                // roomName is set only for another user's room, so this branch is the non-own room
                // and the else branch below draws this user's own avatar.
                if (roomName != null)
                {
                    if (contact != null)
                    {
                        avatarLoader.loadImageForDbRecord(avatarJid, viewHolder.userPhoto, contact, AvatarDrawableGenerator.Companion.getTypeNone(), null);
                    }
                    else
                    {
                        avatarLoader.loadImageForFullName(avatarJid, viewHolder.userPhoto, firstName, lastName, AvatarDrawableGenerator.Companion.getTypeNone(), null);
                    }
                }
                else
                {
                    // The own contact is fetched from the cache, then from storage, and is put
                    // into the cache for the next bind.
                    Contact2 ownContact = ContactsManager.getInstance().getCachedContact(getOwnJid());
                    if (ownContact == null)
                    {
                        ownContact = ContactsManager.getInstance().getContactByImpId(getOwnJid());
                        ContactsManager.getInstance().cacheContact(ownContact, getOwnJid());
                    }
                    avatarLoader.loadImageForDbRecord(getOwnJid(), viewHolder.userPhoto, ownContact, AvatarDrawableGenerator.Companion.getTypeNone(), null);
                }
            }
            else
            {
                // For SCF group chats the title is the participant name when the conversation is
                // one-to-one, else the SCF conversation title; an avatar is drawn only when no
                // conversation image was set above.
                ConversationTracker chat = ScfModuleManager.getInstance().getChat(message.getWindowId());
                if (chat.getConversation().getOneToOne())
                {
                    firstName = message.getParticipant();

                    if (conversationImage == null)
                        avatarLoader.loadImageForFullName(avatarJid, viewHolder.userPhoto, firstName, null, AvatarDrawableGenerator.Companion.getTypeNone(), null);
                }
                else
                {
                    firstName = ScfModuleManager.getInstance().getConversationTitle(chat);

                    if (conversationImage == null)
                        avatarLoader.loadImageForIdentifier(avatarJid, viewHolder.userPhoto, firstName, AvatarDrawableGenerator.Companion.getTypeNone(), null);
                }
            }
        }
        else if (messageType.equalsIgnoreCase("groupchatad"))
        {
            firstName = context.getString(R.string.group_chat);
            avatarLoader.createResourceDrawable(viewHolder.userPhoto, 2131230962, AvatarDrawableGenerator.Companion.getTypeNone());
            lastName = null;
        }
        else if (messageType.equalsIgnoreCase("chat"))
        {
            // For one-to-one chats with a contact, the title ends up as the contact's simple
            // display name unless an SCF image was set; without a contact, the name and avatar
            // come from the JID-based name.
            if ((firstName == null) && (lastName == null) && (contact != null))
            {
                firstName = contact.getFullName();
            }

            if (conversationImage == null)
            {
                if (contact == null)
                {
                    avatarLoader.loadImageForFullName(avatarJid, viewHolder.userPhoto, firstName, lastName, AvatarDrawableGenerator.Companion.getTypeNone(), null);
                }
                else
                {
                    firstName = Utils.getContactDisplayNameSimple(contact);
                    avatarLoader.loadImageForDbRecord(avatarJid, viewHolder.userPhoto, contact, AvatarDrawableGenerator.Companion.getTypeNone(), null);
                    lastName = null;
                }
            }
        }
        else if (messageType.equalsIgnoreCase("groupbroadcast") || messageType.equalsIgnoreCase("groupalert"))
        {
            // Incoming broadcasts and alerts are titled by the sender: a stored contact's display
            // name, or the raw From value when none is found. When From is empty, the cached
            // contact from above is used.
            if (!isOutgoing)
            {
                Contact2 senderContact = null;
                if (!TextUtils.isEmpty(message.getFrom()))
                {
                    senderContact = ContactsManager.getInstance().getContactByImpId(message.getFrom());
                }
                else
                {
                    senderContact = contact;
                }

                if (senderContact != null)
                {
                    firstName = Utils.getContactDisplayNameFromDb(senderContact, false);
                }
                else
                {
                    firstName = message.getFrom();
                }

                String senderJid = message.getFrom();
                if (senderContact != null)
                {
                    avatarLoader.loadImageForDbRecord(senderJid, viewHolder.userPhoto, senderContact, AvatarDrawableGenerator.Companion.getTypeNone(), null);
                }
                else
                {
                    avatarLoader.loadImageForFullName(senderJid, viewHolder.userPhoto, firstName, null, AvatarDrawableGenerator.Companion.getTypeNone(), null);
                }
            }
            else
            {
                // Outgoing broadcasts to this user's own number show company_broadcast. Otherwise
                // the title joins every member except this user. For example, members [self, A, B]
                // give "A, B", with stored contacts shown by display name and unknown members by
                // normalized id.
                if (Utils.isOwnNumber(message.getTo()))
                {
                    firstName = context.getString(R.string.company_broadcast);
                }
                else
                {
                    List<ConversationMember> groupMemberList = message.getMemberList();
                    StringBuilder participantNames = new StringBuilder();
                    String memberImpId;

                    for (ConversationMember member : groupMemberList)
                    {
                        memberImpId = member.getNormalizedMemberId();

                        if (memberImpId.equalsIgnoreCase(getOwnJid())) continue;

                        if (participantNames.length() > 0) participantNames.append(", ");

                        Contact2 memberContact = ContactsManager.getInstance().getContactByImpId(memberImpId);
                        if (memberContact != null)
                        {
                            participantNames.append(Utils.getContactDisplayNameFromDb(memberContact, false));
                        }
                        else
                        {
                            participantNames.append(memberImpId);
                        }
                    }

                    firstName = participantNames.toString();
                }

                avatarLoader.createResourceDrawable(viewHolder.userPhoto, 2131230961, AvatarDrawableGenerator.Companion.getTypeNone());
            }
            lastName = null;
        }
        else if (messageType.equalsIgnoreCase("groupalias"))
        {
            // Builds a short title for a group alias, using short contact names. With 3 members
            // [self, A, B] the result is "A, B". With 4 members [self, A, B, C], A and B are
            // joined, and on reaching C the text becomes group_name_more_user filled with "A, B"
            // and 4 - 3 = 1. The remaining members are cut off by the break.
            List<ConversationMember> groupMemberList = message.getMemberList();
            StringBuilder participantNames = new StringBuilder();
            String memberImpId;
            int nameCount = 0;

            for (ConversationMember member : groupMemberList)
            {
                memberImpId = member.getNormalizedMemberId();

                if (memberImpId.equalsIgnoreCase(getOwnJid())) continue;

                if (participantNames.length() > 0)
                {
                    // nameCount counts separators already added, and the list size includes this
                    // user. So after two names with more than 3 members, the "more" form replaces
                    // the list.
                    if ((nameCount == 0) && (groupMemberList.size() == 3))
                    {
                        participantNames.append(", ");
                    }
                    else if ((nameCount == 1) && (groupMemberList.size() > 3))
                    {
                        participantNames = new StringBuilder(String.format(context.getString(R.string.group_name_more_user), participantNames.toString(), String.valueOf(groupMemberList.size() - 3)));
                        break;
                    }
                    else
                    {
                        participantNames.append(", ");
                    }
                    nameCount++;
                }

                Contact2 memberContact = ContactsManager.getInstance().getContactByImpId(memberImpId);
                if (memberContact != null)
                {
                    participantNames.append(Utils.getContactDisplayNameFromDb(memberContact, true));
                }
                else
                {
                    participantNames.append(memberImpId);
                }
            }

            firstName = participantNames.toString();
            avatarLoader.createResourceDrawable(viewHolder.userPhoto, 2131230962, AvatarDrawableGenerator.Companion.getTypeNone());
            lastName = null;
        }
        else if ("SMS".equalsIgnoreCase(messageType) || "SMS".equalsIgnoreCase(message.getCustomType()))
        {
            Drawable smsDrawable = Utils.getTintedDrawable(2131230838, R.color.PrimaryBackground);
            viewHolder.userPhoto.setImageDrawable(smsDrawable);
        }

        // An other-user room title takes the whole first line and clears the last name view.
        if (roomName != null)
        {
            viewHolder.firstNameView.setText(roomName);
            viewHolder.lastNameView.setText("");
        }
        else
        {
            viewHolder.firstNameView.setText(firstName);
            viewHolder.lastNameView.setText(lastName);
        }

        // Unread rows are drawn bold on top of the current typeface; the colour is the same in
        // both branches.
        if (message.isMsgUnread())
        {
            viewHolder.firstNameView.setTextColor(DynamicBranding.getBrandedColor(context, R.color.PrimaryContentText));
            viewHolder.lastNameView.setTextColor(DynamicBranding.getBrandedColor(context, R.color.PrimaryContentText));

            viewHolder.firstNameView.setTypeface(viewHolder.firstNameView.getTypeface(), Typeface.BOLD);
            viewHolder.lastNameView.setTypeface(viewHolder.lastNameView.getTypeface(), Typeface.BOLD);
        }
        else
        {
            viewHolder.firstNameView.setTextColor(DynamicBranding.getBrandedColor(context, R.color.PrimaryContentText));
            viewHolder.lastNameView.setTextColor(DynamicBranding.getBrandedColor(context, R.color.PrimaryContentText));

            // Passing a null typeface with NORMAL resets the bold that a recycled row may still
            // carry from an earlier unread bind.
            viewHolder.firstNameView.setTypeface(null, Typeface.NORMAL);
            viewHolder.lastNameView.setTypeface(null, Typeface.NORMAL);
        }

        // The search hit is looked up in the title text actually shown, so it works for room
        // titles and member lists alike; the span replaces any formatting set on that view before.
        if (!TextUtils.isEmpty(searchQuery))
        {
            String viewText = viewHolder.firstNameView.getText().toString();

            if (!TextUtils.isEmpty(viewText))
            {
                int index = viewText.toLowerCase().indexOf(searchQuery.toLowerCase());

                if (index != -1)
                {
                    Spannable sbText = new SpannableString(viewText);
                    sbText.setSpan(new StyleSpan(Typeface.BOLD), index , index + searchQuery.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    viewHolder.firstNameView.setText(sbText);
                }
            }
        }
    }

    /**
     * Runs after onBindViewHolder has set the swipe buttons, so the visibility of the more button
     * set here overrides that. Group chats show it except for this user's own room, plain chats
     * always show it, and group aliases and broadcasts hide it. Other types keep the earlier
     * setting.
     */
    private void bindSwipeControls(MessageBean message, ConversationViewHolder viewHolder)
    {
        getUnreadCount(message.getWindowId());

        if (FeatureManager.getInstance().hasIntegratedIm() && RoomManager.getInstance().hasAnyRoom())
        {
            String jid = message.isSender() ? message.getTo() : message.getFrom();
            String roomId = displayNames.get(jid);
            MUCManager.getInstance().isRoomListed(roomId);
        }

        if (message.getType().equalsIgnoreCase("groupchat"))
        {
            String phoneNumber;
            if (message.getType().equalsIgnoreCase("groupchat"))
            {
                phoneNumber = message.isSender() ? message.getTo() : message.getFrom();
            }
            else
            {
                phoneNumber = message.getContactId();
            }

            if (!TextUtils.isEmpty(phoneNumber) && phoneNumber.equalsIgnoreCase(getOwnJid()))
            {
                viewHolder.swipeMoreButton.setVisibility(View.GONE);
            }
            else
            {
                viewHolder.swipeMoreButton.setVisibility(View.VISIBLE);
            }
        }
        else if (message.getType().equalsIgnoreCase("chat"))
        {
            viewHolder.swipeMoreButton.setVisibility(View.VISIBLE);
        }
        else if (message.getType().equalsIgnoreCase("groupalias") || message.getType().equalsIgnoreCase("groupbroadcast"))
        {
            viewHolder.swipeMoreButton.setVisibility(View.GONE);
        }
    }

    /**
     * A status icon and the last-message time share one slot; this hides the time and shows the
     * tinted icon.
     */
    private void showStatusIcon(ConversationViewHolder holder, int iconResId) {
        holder.lastMsgTimeView.setVisibility(View.GONE);
        holder.conversationStatusIcon.setVisibility(View.VISIBLE);
        holder.conversationStatusIcon.setImageDrawable(
                Utils.getTintedDrawable(iconResId, R.color.PrimaryContentText));
    }

    /**
     * Shows the time and hides the status icon; the text and colour are updated only when a
     * timestamp is given.
     */
    private void showTimestamp(ConversationViewHolder holder, Long timestamp) {
        holder.lastMsgTimeView.setVisibility(View.VISIBLE);
        holder.conversationStatusIcon.setVisibility(View.GONE);

        if (timestamp != null) {
            holder.lastMsgTimeView.setTextColor(
                    DynamicBranding.getBrandedColor(context, R.color.SecondaryContentText));
            holder.lastMsgTimeView.setText(Utils.formatCallLogTime(timestamp));
        }
    }

    public void setHeaderAdapter(MessageHeaderAdapter headerAdapter)
    {
        this.headerAdapter = headerAdapter;
    }

    /**
     * Returns "" instead of null, so the equalsIgnoreCase checks against the own JID cannot fail
     * on a missing JID.
     */
    private String getOwnJid() {
        String jid = HttpManager.getInstance().getUserJid();
        return TextUtils.isEmpty(jid) ? "" : jid;
    }

    /**
     * Returns "" for an empty body; otherwise formats group_msg_body with "you" or the resolved
     * sender name and the decoded body.
     */
    private String formatGroupChatBody(MessageBean message, boolean isOutgoing)
    {
        if (TextUtils.isEmpty(message.getBody()))
            return "";
        return String.format(context.getString(R.string.group_msg_body),
                isOutgoing ? context.getString(R.string.you) : resolveDisplayName(
                        message.getParticipant() != null ? message.getParticipant() : message.getFrom(), message),
                Utils.decodeHtmlEntities(message.getBody()));
    }

    /**
     * Emits one list: the stored messages that match the keyword, plus the latest messages of
     * rooms whose titles matched but whose window ids had no message hit. The targets list is
     * changed in place as ids are crossed off.
     */
    private Observable<ArrayList<MessageBean>> searchConversations(String keyword, List<String> targets)
    {
        return Observable.create(emitter ->
        {
            ArrayList<MessageBean> messageList = MessageHistoryManager.getInstance().searchMessages(keyword, targets);

            if (targets.size() > 0)
            {
                if (messageList != null && messageList.size() > 0)
                {
                    for (MessageBean message : messageList)
                    {
                        targets.remove(message.getWindowId());
                    }
                }

                // Rooms are fetched only for window ids with no hit. The merged list is then
                // re-sorted so the added rows fall into time order.
                if (targets.size() > 0)
                {
                    messageList.addAll(MessageHistoryManager.getInstance().getMessagesByRooms(targets));

                    // Sorts newest first. For example, created times 200 and 100 compare as -1, so
                    // 200 comes first; equal times compare as 0.
                    Collections.sort(messageList, (MessageBean a, MessageBean b) ->
                            a.getCreatedTs().equals(b.getCreatedTs()) ?
                                    0 : a.getCreatedTs() > b.getCreatedTs() ? -1 : 1);
                }
            }

            emitter.onNext(messageList);
            emitter.onComplete();
        });
    }

    /**
     * Created once and reused, so later contains and remove checks can rely on object identity.
     */
    private MessageBean getPlaceholderBean()
    {
        if (placeholderBean == null)
        {
            placeholderBean = new MessageBean();
            placeholderBean.setMessageViewType(4);
            placeholderBean.setMsgId("-300");
        }
        return placeholderBean;
    }

    public VCardBean getVCard(String jid)
    {
        return !TextUtils.isEmpty(jid) && vCards.containsKey(jid) ? vCards.get(jid) : null;
    }

    /**
     * Lets code outside the filter append results for the current query, such as results found
     * after the filter pass ended.
     */
    public void applySearchResults(String searchText, ArrayList<MessageBean> resultList)
    {
        messageFilter.applyResults(searchText, resultList);
    }

    public void removeItem(MessageBean item) {
        if (originalList != null)
        {
            originalList.remove(item);
            notifyDataSetChanged();
        }
    }

    /**
     * Clears the vCard, status and room-name caches; the next binds read defaults until the
     * callers refill them.
     */
    public void clearCaches()
    {
        vCards.clear();
        contactStatuses.clear();
        displayNames.clear();
    }

	public void clearVCards()
    {
        vCards.clear();
    }

    /**
     * Caches the room chat id of the other party, meaning the recipient when this user sent the
     * message. Nothing is stored for an empty JID, a JID already cached, or an empty id.
     */
    public void cacheDisplayName(MessageBean item)
    {
        String jid = item.isSender() ? item.getTo() : item.getFrom();
        if (!TextUtils.isEmpty(jid) && !displayNames.containsKey(jid))
        {
            String name = RoomManager.getInstance().getRoomChatId(null, jid);
            if (!TextUtils.isEmpty(name))
            {
                displayNames.put(jid, name);
            }
        }
    }

    /**
     * Stores a room status once per JID; RoomManager's -1 result is not stored, and
     * onBindViewHolder reads a missing entry as -1 as well.
     */
    public void cacheContactStatus(String jid)
    {
        if (!TextUtils.isEmpty(jid) && !contactStatuses.containsKey(jid))
        {
            int status = RoomManager.getInstance().getRoomStatusForImpId(jid);
            if (status != -1)
            {
                contactStatuses.put(jid, status);
            }
        }
    }

    /**
     * Linear scan of the shown rows returning the first bean with this window id, or null;
     * windowId must not be null because equals is called on it.
     */
    public MessageBean findByWindowId(String windowId)
    {
        if (displayedList != null)
        {
            for (MessageBean item : displayedList)
            {
                if (windowId.equals(item.getWindowId()))
                {
                    return item;
                }
            }
        }
        return null;
    }

    public void putVCard(String jid, VCardBean value)
    {
        if (!TextUtils.isEmpty(jid) && value != null)
        {
            vCards.put(jid, value);
        }
    }

    /**
     * Inserts the spinner bean at the top, or below the first row when there is more than one row
     * and the first bean's own view type field is 3. For example, with rows [X(type 3), Y], the
     * spinner goes to index 1.
     */
    public void addPlaceholder()
    {
        if (originalList != null && !originalList.contains(placeholderBean))
        {
            int pos = 0;
            if (originalList.size() > 1 && originalList.get(0) != null && originalList.get(0).getMessageViewType() == 3)
            {
                pos = 1;
            }
            originalList.add(pos, getPlaceholderBean());
        }
    }

    /**
     * Holds the views of one conversation row. The swipe buttons get their branded background
     * colours once, at creation, and per-row state is set in onBindViewHolder.
     */
    public class ConversationViewHolder extends RecyclerView.ViewHolder
    {
        private LinearLayout rootLayout;
        private SwipeLayout swipeLayout;
        private TextView firstNameView;
        private TextView lastNameView;
        private ImageView userPhoto;
        private TextView chatMessageView;
        private TextView lastMsgTimeView;
        private ImageView conversationStatusIcon;
        private Button swipeMoreButton;
        private Button swipeCallButton;
        private Button swipeDeleteButton;
        private ImageView broadcastIcon;
        private Button leaveRoomButton;

        ConversationViewHolder(View itemView)
        {
            super(itemView);

            rootLayout = itemView.findViewById(R.id.root);
            swipeLayout = itemView.findViewById(R.id.swipe);
            firstNameView = itemView.findViewById(R.id.first_name);
            lastNameView = itemView.findViewById(R.id.last_name);
            userPhoto = itemView.findViewById(R.id.userPhoto);
            chatMessageView = itemView.findViewById(R.id.chatMessage);
            lastMsgTimeView = itemView.findViewById(R.id.lastMsgTime);
            conversationStatusIcon = itemView.findViewById(R.id.conversation_status);

            swipeMoreButton = itemView.findViewById(R.id.swipeMore);
            swipeCallButton = itemView.findViewById(R.id.swipeCall);
            swipeDeleteButton = itemView.findViewById(R.id.swipeDelete);
            broadcastIcon = itemView.findViewById(R.id.broadcast_icon);
            leaveRoomButton = itemView.findViewById(R.id.leaveRoom);

            swipeCallButton.setBackgroundColor(DynamicBranding.getBrandedColor(context, R.color.TertiaryBackground));
            swipeMoreButton.setBackgroundColor(DynamicBranding.getBrandedColor(context, R.color.SymbolicGray));
            swipeDeleteButton.setBackgroundColor(DynamicBranding.getBrandedColor(context, R.color.SymbolicRed));
            leaveRoomButton.setBackgroundColor(DynamicBranding.getBrandedColor(context, R.color.SymbolicRed));
        }
    }

    /**
     * Turns an IMP id into a name. It checks the contact cache, then storage, and caches what
     * storage returned. With a contact it uses the display name; with none, a guest nickname
     * becomes a formatted guest name from the message's guest fields. Otherwise the id itself is
     * returned, and an empty id gives "".
     */
    private String resolveDisplayName(String imp, MessageBean message)
    {
        if (!TextUtils.isEmpty(imp))
        {
            Contact2 contact = ContactsManager.getInstance().getCachedContact(imp);
            if (contact == null)
            {
                contact = ContactsManager.getInstance().getContactByImpId(imp);

                ContactsManager.getInstance().cacheContact(contact, imp);
            }

            if (contact != null)
            {
                // The "shortName" preference defaults to "fullname". Any other stored value asks
                // for the short form of the name.
                String displayName = Utils.getContactDisplayNameFromDb(contact, PreferenceUtil.getUserString("shortName", "fullname").equalsIgnoreCase("fullname") ? false : true);

                return displayName;
            }
            else
            {
                MUCParticipant participant = new MUCParticipant();
                participant.setNickname(imp);

                if (participant.isGuest())
                {
                    return Utils.formatGuestName(null, message.getGuestFirst(), message.getGuestLast(), imp, true);
                }
            }
            return imp;
        }
        return "";
    }

    /**
     * Opens the row's swipe layout only when that position has a ConversationViewHolder laid out.
     * isSwiping is set before open() so onOpened can tell this from a user swipe.
     */
    public void beginSwipe(RecyclerView recycler, int position)
    {
        RecyclerView.ViewHolder viewholder = recycler.findViewHolderForLayoutPosition(position);
        if (viewholder instanceof ConversationViewHolder)
        {
            ConversationViewHolder holder = (ConversationViewHolder)viewholder;
            isSwiping = true;
            holder.swipeLayout.open();
        }
    }

    /**
     * Closes the row only if a ConversationViewHolder is laid out at that position, then clears
     * isSwiping.
     */
    public void endSwipe(RecyclerView recycler, int position)
    {
        RecyclerView.ViewHolder viewholder = recycler.findViewHolderForLayoutPosition(position);
        if (viewholder instanceof ConversationViewHolder)
        {
            ConversationViewHolder holder = (ConversationViewHolder)viewholder;
            holder.swipeLayout.close();
            isSwiping = false;
        }
    }

    /**
     * The one row whose swipe layout is open; opening another row closes it first.
     */
    private SwipeLayout openSwipeLayout;
    /**
     * True while beginSwipe drives a swipe, so that opening the row does not count as a user swipe
     * in onOpened.
     */
    boolean isSwiping;

    /**
     * RecyclerView's default payload bind calls the two-argument onBindViewHolder, so partial
     * updates rebind the whole row.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position, List<Object> payloads) {
        super.onBindViewHolder(holder, position, payloads);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position)
    {
        // Non-conversation rows need little work: the no-matches row hides its progress bar, the
        // empty and spinner rows bind nothing, and the mark-all-read row gets button branding.
        int viewType = getItemViewType(position);
        if (viewType == 2)
        {
            final DirectoryHeaderViewHolder viewholder = (DirectoryHeaderViewHolder)holder;
            viewholder.progressBar.setVisibility(View.GONE);
        }
        else if (viewType == 5 || viewType == 3)
        {
            final EmptyViewHolder viewholder = (EmptyViewHolder) holder;
        }
        else if (viewType == 4)
        {
            final MarkAllReadViewHolder viewholder = (MarkAllReadViewHolder)holder;

            BrandingStyler.applyAltButtonBranding(context, viewholder.markAllReadButton);
        }
        else
        {
            // A position past the end of displayedList binds nothing and leaves the recycled views
            // as they were.
            final MessageBean json = displayedList != null && displayedList.size() > position ? displayedList.get(position) : null;

            if (json != null)
            {
                boolean isScf = Utils.isScfEnabled() && ScfModuleManager.getInstance().getChat(json.getWindowId()) != null;
                String contactId;

                if ("groupchat".equalsIgnoreCase(json.getType()))
                {
                    contactId = json.isSender() ? json.getTo() : json.getFrom();
                }
                else
                {
                    contactId = json.getContactId();
                }

                // A status not yet cached reads as -1, which hides the room call and leave actions
                // below.
                Integer status = contactStatuses.get(contactId);
                int contactStatus = status != null ? status : -1;
                final ConversationViewHolder viewholder = (ConversationViewHolder)holder;

                // The selected highlight is shown only on landscape tablets; other layouts always
                // clear it, since holders are recycled.
                if (json.isSelected() && Utils.isLandscapeTablet())
                {
                    viewholder.rootLayout.setSelected(true);
                }
                else
                {
                    viewholder.rootLayout.setSelected(false);
                }

                viewholder.swipeLayout.setSwipeEnabled(true);
                // A new listener is set on every bind because holders are recycled and the
                // listener must not act on an old row.
                viewholder.swipeLayout.setSwipeListener(new SwipeLayout.SwipeListener() {
                    @Override
                    public void onClosed(SwipeLayout swipeLayout)
                    {
                    }

                    @Override
                    public void onOpened(SwipeLayout swipeLayout)
                    {
                        // The first open of any row that did not come through beginSwipe sets the
                        // "SwipeCount" preference to true.
                        if (!isSwiping && !PreferenceUtil.getBooleanPref("SwipeCount", false))
                            PreferenceUtil.putBooleanPref("SwipeCount", true);

                        if (openSwipeLayout != null && openSwipeLayout != swipeLayout) {
                            openSwipeLayout.close();
                        }
                        openSwipeLayout = swipeLayout;
                    }
                });

                // All swipe buttons share the adapter's click listener, and each carries the row's
                // bean as its tag so the listener can tell which conversation was acted on.
                viewholder.swipeMoreButton.setOnClickListener(clickListener);
                viewholder.swipeCallButton.setOnClickListener(clickListener);
                viewholder.swipeDeleteButton.setOnClickListener(clickListener);
                viewholder.leaveRoomButton.setOnClickListener(clickListener);

                viewholder.leaveRoomButton.setText(R.string.leave);
                viewholder.swipeCallButton.setTag(json);
                viewholder.swipeMoreButton.setTag(json);
                viewholder.swipeDeleteButton.setTag(json);
                viewholder.leaveRoomButton.setTag(json);

                viewholder.swipeCallButton.setVisibility(View.VISIBLE);
                // Call starts visible on every bind. Group aliases hide it and force the more
                // button visible, though bindSwipeControls later hides the more button for them.
                if (json.getType().equalsIgnoreCase("groupalias"))
                {
                    viewholder.swipeCallButton.setVisibility(View.GONE);
                    viewholder.swipeMoreButton.setVisibility(View.VISIBLE);
                }

                // SCF rows relabel delete as leave: one-to-one chats get action_leave, and group
                // spaces get action_leavespace and lose the call button.
                if (isScf)
                {
                    ConversationTracker chat = ScfModuleManager.getInstance().getChat(json.getWindowId());
                    if (chat.getConversation().getOneToOne())
                    {
                        viewholder.swipeDeleteButton.setText(R.string.action_leave);
                    }
                    else
                    {
                        viewholder.swipeDeleteButton.setText(R.string.action_leavespace);
                        viewholder.swipeCallButton.setVisibility(View.GONE);
                    }
                }
                else
                {
                    viewholder.swipeDeleteButton.setText(R.string.delete);
                }

                // Incoming broadcasts and alerts cannot be called back. For outgoing ones the more
                // button is hidden when this user's room is not enabled or the recipient's cached
                // room status is 2.
                if (json.getType().equalsIgnoreCase("groupbroadcast") || json.getType().equalsIgnoreCase("groupalert"))
                {
                    if (!json.isSender())
                    {
                        viewholder.swipeCallButton.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (!RoomManager.getInstance().isMyRoomEnabled() || contactStatus == 2)
                        {
                            viewholder.swipeMoreButton.setVisibility(View.GONE);
                        }
                    }
                }

                // SMS and plain chat rows label the button call. Other non-SCF rows show a room
                // call, as btn_join_room when presence SCF is on and call otherwise, only when the
                // status is 1 and RoomManager reports the room visible; otherwise the button is
                // hidden.
                if ("SMS".equalsIgnoreCase(json.getType()) || "SMS".equalsIgnoreCase(json.getCustomType()))
                {
                    viewholder.swipeCallButton.setText(R.string.call);
                }
                else if (!json.getType().equalsIgnoreCase("chat"))
                {
                    if (!isScf)
                    {
                        Contact2 contact = ContactsManager.getInstance().getCachedContact(contactId);
                        if (contact == null)
                        {
                            contact = ContactsManager.getInstance().getContactByImpId(contactId);
                            ContactsManager.getInstance().cacheContact(contact, contactId);
                        }

                        app.xsi.contact.Contact2 roomMember = null;
                        if (contact != null)
                        {
                            roomMember = ContactsManager.getInstance().toContactInfo(contact);
                        }

                        if (contactStatus == 1 && RoomManager.getInstance().isMyRoomVisible(roomMember))
                        {
                            viewholder.swipeCallButton.setText(Html.fromHtml(Utils.isPresenceScfEnabled() ? context.getString(R.string.btn_join_room) : context.getString(R.string.call)));
                        }
                        else
                        {
                            viewholder.swipeCallButton.setVisibility(View.GONE);
                        }
                    }
                }
                else
                {
                    viewholder.swipeCallButton.setText(R.string.call);
                }

                boolean isListed = false;

                // A group chat with status 1 that MUCManager lists as a room swaps delete for
                // leave; every other row shows delete and hides leave.
                if (contactStatus == 1 && json.getType().equalsIgnoreCase("groupchat"))
                {
                    isListed = MUCManager.getInstance().isRoomListed(json.getWindowId());

                    if (isListed)
                    {
                        viewholder.leaveRoomButton.setVisibility(View.VISIBLE);
                        viewholder.swipeDeleteButton.setVisibility(View.GONE);
                    }
                    else
                    {
                        viewholder.leaveRoomButton.setVisibility(View.GONE);
                        viewholder.swipeDeleteButton.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    viewholder.leaveRoomButton.setVisibility(View.GONE);
                    viewholder.swipeDeleteButton.setVisibility(View.VISIBLE);
                }

                // Title, message text and swipe controls are bound in this order;
                // bindSwipeControls must run last because it overrides the more button visibility
                // set above.
                boolean isOutgoing = Utils.isOutgoingMessage(json);

                bindTitleAndAvatar(json, viewholder, isOutgoing);

                bindMessageText(json, viewholder, isOutgoing);

                bindSwipeControls(json, viewholder);

                // Show last message time & conversation status icon
                if (!Utils.isScfEnabled()) {
                    showTimestamp(viewholder, json.getCreatedTs());

                } else if (isScf) {
                    // In SCF mode, SCF group chats show a tinted status icon; SCF one-to-one chats
                    // show neither time nor icon.
                    if (ScfModuleManager.getInstance().isGroupChat(json.getWindowId())) {
                        showStatusIcon(viewholder, 2131230828);
                    } else {
                        viewholder.lastMsgTimeView.setVisibility(View.GONE);
                        viewholder.conversationStatusIcon.setVisibility(View.GONE);
                    }

                } else if (json.getType().equalsIgnoreCase("groupchat")) {
                    // Non-SCF group chats in SCF mode show neither time nor icon.
                    viewholder.lastMsgTimeView.setVisibility(View.GONE);
                    viewholder.conversationStatusIcon.setVisibility(View.GONE);

                } else {
                    // Any other row in SCF mode shows one of two icons, depending on whether its
                    // contact, from cache or storage, maps to a stored contact entry that has a
                    // user id.
                    Contact2 contact = ContactsManager.getInstance().getCachedContact(contactId);
                    if (contact == null) {
                        contact = ContactsManager.getInstance().getContactByImpId(contactId);
                    }

                    boolean userExist = false;
                    if (contact != null) {
                        org.belrito.iris.datamodel.db.ContactInfo contactInfo = Utils.findContactByIds(contact.getContactId(), contact.getImpId());
                        if (contactInfo != null && !TextUtils.isEmpty(contactInfo.getUserId()))
                            userExist = true;
                    }

                    if (userExist) {
                        showStatusIcon(viewholder, 2131230829);
                    } else {
                        showStatusIcon(viewholder, 2131230955);
                    }
                }
            }
        }
    }

    /**
     * The item id is the position, so a row's id changes whenever rows above it are added or
     * removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Filter getFilter() 
    {
        return messageFilter;
    }
    
    @Override
    public int getItemCount()
    {
        return displayedList != null ? displayedList.size() : 0;
    }

    /**
     * The view type is chosen by msg id alone: "-100" no-matches (2), "1000" empty row (3), "-200"
     * mark-all-read (4), "-300" spinner (5), and anything else, including a missing item, a
     * conversation (1).
     */
    @Override
	public int getItemViewType(int position)
	{
        Message messageItem = getItem(position);
        
        if (null != messageItem)
        {
        	String msgid = messageItem.getMsgId();

            if ("-100".equals(msgid))
            {
                return 2;
            }
            else if ("1000".equalsIgnoreCase(msgid))
            {
                return 3;
            }
            else if ("-200".equalsIgnoreCase(msgid))
            {
                return 4;
            }
            else if ("-300".equalsIgnoreCase(msgid))
            {
                return 5;
            }
        }

        return 1;
	}
	
	/**
	 * Returns null for negative or out-of-range positions instead of throwing.
	 */
	public MessageBean getItem(int position)
    {
        return displayedList != null && displayedList.size() > position && position > -1 ? displayedList.get(position) : null;
    }

    /**
     * Runs a search on Filter's worker thread and publishes the result on the main thread.
     */
    public class MessageFilter extends Filter
    {
        private void setFilteredResults(ArrayList list) throws Exception
        {
            filteredList = list;
        }

        private ObservableSource<ArrayList<MessageBean>> searchInBackground(List list) throws Exception
        {
            return searchConversations(searchQuery, list);
        }

        /**
         * Runs the filter again only when a search is active.
         */
        void refilter()
        {
            if (!TextUtils.isEmpty(searchQuery))
            {
                filter(searchQuery);
            }
        }

        /**
         * Appends results only when they belong to the current query and are not empty, so late
         * results for an old query are dropped. The no-matches row is removed first so it does not
         * sit among real rows.
         */
        public void applyResults(String query, ArrayList<MessageBean> resultList)
        {
            if (query.equals(searchQuery) && resultList.size() > 0)
            {
                displayedList.remove(emptyBean);
                displayedList.addAll(resultList);

                if (headerAdapter != null)
                {
                    headerAdapter.setMessages(displayedList);
                }

                notifyDataSetChanged();
            }
        }

        /**
         * Runs on Filter's worker thread. It stores the query, then builds the result list: the
         * full originalList for an empty query, otherwise the search result. A null result becomes
         * an empty list so publishResults always gets a list.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint)
        {
            searchQuery = constraint.toString();

            FilterResults filterResults = new FilterResults();
            
            filteredList = null;
            if (!TextUtils.isEmpty(searchQuery))
            {
                // With SCF on, SCF conversations are searched as well; nothing from that call is
                // used here.
                if (Utils.isScfEnabled())
                {
                    ScfModuleManager.getInstance().searchConversations(searchQuery);
                }

                // The chain runs synchronously because no scheduler is applied, so
                // setFilteredResults has run before the null check below. An error, such as a
                // title that vanished from windowIdToBean, is only logged and leaves filteredList
                // null.
                searchWindowIds(searchQuery)
                        .flatMap(this::searchInBackground)
                        .subscribe(result ->
                                setFilteredResults(result),
                                error -> Logger2.error("MessageHistoryAdapter", error.getMessage())
                        );
            }
            else
            {
                // An empty query shows the full list by handing over originalList itself, so the
                // two fields point at one list again.
                filteredList = (ArrayList) originalList;
            }

            if (filteredList == null)
            {
                filteredList = new ArrayList<MessageBean>();
            }

            filterResults.values = filteredList;
            filterResults.count = filteredList.size();
            return filterResults;
        }

        /**
         * Runs on the main thread. It replaces displayedList and adds the no-matches row only when
         * there is data to search but nothing matched. For example, 10 loaded rows and 0 hits show
         * one no-matches row, while 0 loaded rows show nothing. It then updates the header adapter
         * and redraws.
         */
        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults)
        {
            displayedList = (ArrayList<MessageBean>)filterResults.values;

            if (originalList != null && originalList.size() > 0)
            {
                if (displayedList != null)
                {
                    if (displayedList.size() <= 0)
                    {
                        displayedList.add(emptyBean);
                    }
                }
            }

            if (headerAdapter != null)
            {
                headerAdapter.setMessages(displayedList);
            }

            notifyDataSetChanged();
        }
    }

    /**
     * Inflates one layout per view type: 1 conversation, 2 no-matches, 3 empty row, 4
     * mark-all-read, and anything else, including 5, the spinner.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        RecyclerView.ViewHolder holder = null;
        View v;
        switch (viewType)
        {
            case 1:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_history_item, parent, false);
                holder = new ConversationViewHolder(v);
                break;

            case 2:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.directory_results_nomatches, parent, false);
                holder = new DirectoryHeaderViewHolder(v);
                break;

            case 3:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_history_empty_item, parent, false);
                // The empty row is excluded from accessibility so screen readers skip it.
                v.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                holder = new EmptyViewHolder(v);
                break;

            default:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.messages_spinner_item, parent, false);
                holder = new EmptyViewHolder(v);
                break;

            case 4:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.mark_all_read_list_item, parent, false);
                holder = new MarkAllReadViewHolder(v);
                break;

        }
        return holder;
    }
    
    /**
     * Holder for the no-matches row; onBindViewHolder hides its progress bar.
     */
    class DirectoryHeaderViewHolder extends RecyclerView.ViewHolder
    {
        TextView headerText;
        ProgressBar progressBar;

        DirectoryHeaderViewHolder(View itemView)
        {
            super(itemView);
            headerText = itemView.findViewById(R.id.directory_header);
            progressBar = itemView.findViewById(R.id.progressBar);
        }
    }
    
    /**
     * Holder with no views of its own, used for the empty row and the spinner row.
     */
    class EmptyViewHolder extends RecyclerView.ViewHolder
    {

        EmptyViewHolder(View itemView)
        {
            super(itemView);
        }
    }

    /**
     * Holder for the mark-all-read row. Its button uses the shared click listener, set once at
     * creation because it does not depend on a bean.
     */
    class MarkAllReadViewHolder extends RecyclerView.ViewHolder
    {
        private Button markAllReadButton;

        MarkAllReadViewHolder(View itemView)
        {
            super(itemView);
            markAllReadButton = itemView.findViewById(R.id.markAllReadButton);
            markAllReadButton.setOnClickListener(clickListener);
        }
    }
}
