/*
 * Shows a conversation in a RecyclerView where each row is either a chat message (MessageBean) or
 * a room-info item, which is cast to MUCInfo. getItemViewType packs the message direction into the
 * view type. onCreateViewHolder unpacks it to inflate the incoming or outgoing layout.
 * onBindViewHolder fills a message row through bindSenderRow, bindBalloon, bindBody and
 * bindDayHeader, in that order. Balloon position drives the balloon shape, the divider height, and
 * whether the sender name, avatar and time appear. A search query highlights its first match in
 * each body, and toggleTimeVisibility flips one flag shared by all rows.
 */
package org.belrito.iris.adapters;

import app.LinkMovementHandler;
import app.chat.holder.BroadcastViewHolder;
import app.chat.holder.MessageViewHolder;
import app.chat.holder.RoomInfoViewHolder;
import app.contacts.ContactsManager;
import app.listeners.DayViewTimer;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.umslibrary.model.MUCParticipant;
import com.belrito.ucaas.beta.R;

import java.util.List;

import org.belrito.iris.customviews.AvatarDrawableGenerator;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.MUCInfo;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.TimeFormatter;
import org.belrito.iris.util.Utils;

@SuppressWarnings("FieldCanBeLocal")
public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * Shared with the caller and changed in place by addItems and clearItems.
     */
    private List<DayViewTimer> messages;
    private LayoutInflater inflater;
    private AvatarDrawableGenerator avatarLoader;
    private ContactsManager contactManager;
    private Animation fadeInAnimation;
    private View.OnClickListener clickListener;
    /**
     * Fixed at construction; each bound body is searched for it.
     */
    private String searchQuery;

    /**
     * 0 shows the time on first-position balloons; -1 hides it. toggleTimeVisibility switches
     * between the two.
     */
    private int timeVisibility = 0;

    public ChatAdapter(Context context, List<DayViewTimer> objects, String searchQuery, View.OnClickListener onClickListener) {
        super();

        this.context = context;
        this.messages = objects;
        this.searchQuery = searchQuery;
        this.avatarLoader = new AvatarDrawableGenerator(context);
        this.contactManager = ContactsManager.getInstance();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.clickListener = onClickListener;

        // One Animation instance, started on every outgoing balloon with status 16.
        fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.balloon_pending_fade_in);
        setHasStableIds(true);
    }

    /**
     * Returns false for null, which sends that row down the room-info path.
     */
    private boolean isMessage(DayViewTimer messageViewBean) {
        return messageViewBean instanceof MessageBean;
    }

    /**
     * Balloon shape follows getBalloonPosition: 1 is start, 2 is middle, any other value is end.
     * For outgoing messages, status 16 also starts the fade-in and status 8 picks the "_pending"
     * drawable. Incoming messages ignore status.
     */
    private void bindBalloon(MessageBean detail, MessageViewHolder viewHolder, boolean isOutboundMessage) {
        if (isOutboundMessage) {
            if (detail.getBalloonPosition() == 1) {
                if (detail.getMsgStatus() == 16) {
                    viewHolder.getMessageRoot().setBackgroundResource(R.drawable.outgoing_chat_start_balloon);
                    viewHolder.getMessageRoot().startAnimation(fadeInAnimation);
                } else if (detail.getMsgStatus() == 8) {
                    viewHolder.getMessageRoot().setBackgroundResource(R.drawable.outgoing_chat_start_balloon_pending);
                } else {
                    viewHolder.getMessageRoot().setBackgroundResource(R.drawable.outgoing_chat_start_balloon);
                }
            } else if (detail.getBalloonPosition() == 2) {
                if (detail.getMsgStatus() == 16) {
                    viewHolder.getMessageRoot().setBackgroundResource(R.drawable.outgoing_chat_middle_balloon);
                    viewHolder.getMessageRoot().startAnimation(fadeInAnimation);
                } else if (detail.getMsgStatus() == 8) {
                    viewHolder.getMessageRoot().setBackgroundResource(R.drawable.outgoing_chat_middle_balloon_pending);
                } else {
                    viewHolder.getMessageRoot().setBackgroundResource(R.drawable.outgoing_chat_middle_balloon);
                }
            } else {
                if (detail.getMsgStatus() == 16) {
                    viewHolder.getMessageRoot().setBackgroundResource(R.drawable.outgoing_chat_end_balloon);
                    viewHolder.getMessageRoot().startAnimation(fadeInAnimation);
                } else if (detail.getMsgStatus() == 8) {
                    viewHolder.getMessageRoot().setBackgroundResource(R.drawable.outgoing_chat_end_balloon_pending);
                } else {
                    viewHolder.getMessageRoot().setBackgroundResource(R.drawable.outgoing_chat_end_balloon);
                }
            }
            // getType() must be non-null here, or equalsIgnoreCase throws. Outgoing SMS balloons
            // use the primary background colour; other outgoing balloons use the outgoing balloon
            // colour.
            if (detail.getType().equalsIgnoreCase("SMS")) {
                DynamicBranding.setViewBackgroundColor(
                        context,
                        viewHolder.getMessageRoot(),
                        R.color.PrimaryBackground);
            } else {
                DynamicBranding.setViewBackgroundColor(
                        context,
                        viewHolder.getMessageRoot(),
                        R.color.OutgoingChatBalloonBackground);
            }

        } else {
            if (detail.getBalloonPosition() == 1) {
                viewHolder.getMessageRoot().setBackgroundResource(R.drawable.incoming_chat_start_balloon);
            } else if (detail.getBalloonPosition() == 2) {
                viewHolder.getMessageRoot().setBackgroundResource(R.drawable.incoming_chat_middle_balloon);
            } else {
                viewHolder.getMessageRoot().setBackgroundResource(R.drawable.incoming_chat_end_balloon);
            }
            DynamicBranding.setViewBackgroundColor(
                    context,
                    viewHolder.getMessageRoot(),
                    R.color.IncomingChatBalloonBackground);
        }
        // The divider takes the start spacing on a position-1 balloon and the middle spacing on
        // every other position.
        viewHolder.getDividerView().setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams layoutParams = viewHolder.getDividerView().getLayoutParams();
        layoutParams.height = (int) context.getResources().getDimension(
                detail.getBalloonPosition() == 1 ?
                        R.dimen.chat_divider_start : R.dimen.chat_divider_middle);
        viewHolder.getDividerView().setLayoutParams(layoutParams);
    }

    /**
     * Decodes HTML entities, then finds the first case-insensitive match of the query. Background,
     * foreground and bold spans are set over the query's length. For example, body "Hello World"
     * with query "world" gives index 6 and spans covering 6 to 11. With no query, or no match, the
     * plain decoded body is shown.
     */
    private void bindBody(MessageBean detail, final BroadcastViewHolder viewHolder) {
        String originalString = detail.getBody();
        String body = Utils.decodeHtmlEntities(originalString);
        if (!TextUtils.isEmpty(searchQuery)) {
            int index = body.toLowerCase()
                    .indexOf(searchQuery.toLowerCase());
            if (index >= 0) {
                Spannable spanText = new SpannableString(body);
                spanText.setSpan(new BackgroundColorSpan(DynamicBranding.getBrandedColor(
                        context, android.R.color.holo_blue_dark)),
                        index,
                        index + searchQuery.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanText.setSpan(new ForegroundColorSpan(DynamicBranding.getBrandedColor(
                        context, R.color.PrimaryText)),
                        index,
                        index + searchQuery.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanText.setSpan(new StyleSpan(Typeface.BOLD), index,
                        index + searchQuery.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                viewHolder.getMessageText().setText(spanText);

            } else {
                viewHolder.getMessageText().setText(body);
            }

        } else {
            viewHolder.getMessageText().setText(body);
        }

        // Runs after setText because Linkify scans the text already in the view; ALL covers web,
        // email, phone and map patterns.
        Linkify.addLinks(viewHolder.getMessageText(), Linkify.ALL);

        // A new handler is set on each bind; link messages it reports are shown as a short toast.
        viewHolder.getMessageText().setMovementMethod(new LinkMovementHandler() {
            @Override
            public void onLinkMessage(String message) {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Works out whom to show for an incoming message. In group chats the participant is used,
     * falling back to the sender when the participant is empty. A known contact gives its display
     * name, a simple derived name, or its IMP id. An unknown group guest gives the guest's first
     * and last name. Any other case leaves contactName null, so the name text is set to null, and
     * firstName is the IMP id for the avatar.
     */
    private void bindSender(MessageBean detail, MessageViewHolder viewHolder) {
        String chatType = detail.getType();
        String impId = chatType.equalsIgnoreCase("groupchat")
                || chatType.equalsIgnoreCase("groupchatad") ?
                (TextUtils.isEmpty(detail.getParticipant()) ? detail.getFrom() : detail.getParticipant()) :
                detail.getFrom();

        Contact2 user = impId != null ? contactManager.getContactByImpId(impId) : null;

        String contactName = null;
        String firstName = null;
        String lastName = null;
        if (user == null) {
            if (chatType.equalsIgnoreCase("groupchat")
                    || chatType.equalsIgnoreCase("groupchatad")) {

                // A throwaway participant, built only to ask isGuest about this nickname.
                MUCParticipant participant = new MUCParticipant();
                participant.setNickname(impId);
                if (participant.isGuest()) {
                    firstName = detail.getGuestFirst();
                    lastName = detail.getGuestLast();
                    contactName = Utils.formatFullName(firstName, lastName);
                } else {
                    firstName = impId;
                }
            } else {
                firstName = impId;
            }
        } else {
            contactName = TextUtils.isEmpty(user.getDisplayName())
                    ? Utils.getContactDisplayNameSimple(user)
                    : user.getDisplayName();

            if (TextUtils.isEmpty(contactName)) {
                contactName = user.getImpId();
            } else {
                firstName = contactName;
            }
        }
        viewHolder.getSenderName().setText(contactName);

        // The avatar is huge by default and medium for one-to-one "chat" messages.
        int type = AvatarDrawableGenerator.Companion.getTypeHuge();
        if ("chat".equalsIgnoreCase(chatType)) {
            type = AvatarDrawableGenerator.Companion.getTypeMedium();
        }
        if (user != null) {
            avatarLoader.loadImageForDbRecord(
                    impId,
                    viewHolder.getProfileImage(),
                    user,
                    type,
                    null);
        } else {
            avatarLoader.loadImageForFullName(
                    impId,
                    viewHolder.getProfileImage(),
                    firstName,
                    lastName,
                    type, null);
        }

        // The tag carries the message so the shared listener knows which avatar was tapped.
        viewHolder.getProfileImage().setTag(detail);
        viewHolder.getProfileImage().setOnClickListener(clickListener);

        // SMS rows end with a fixed tinted drawable on the avatar view, set after the loader call
        // above.
        if (chatType.equalsIgnoreCase("SMS")) {
            Drawable drawable = Utils.getTintedDrawable(2131230838, R.color.PrimaryBackground);
            viewHolder.getProfileImage().setImageDrawable(drawable);
        }
    }

    /**
     * The time shows only when timeVisibility is 0 and the balloon is at position 1; the sender
     * name shows only at position 1. Later balloons in a run hide the outgoing avatar (GONE) but
     * keep the incoming one INVISIBLE. INVISIBLE still reserves its space, so those balloons stay
     * aligned under the first.
     */
    private void bindSenderRow(MessageBean detail, MessageViewHolder viewHolder, boolean isOutboundMessage) {
        viewHolder.getTimeView().
                setVisibility(timeVisibility == 0 && detail.getBalloonPosition() == 1 ?
                        View.VISIBLE : View.GONE);

        viewHolder.getSenderName().setVisibility(detail.getBalloonPosition() == 1 ?
                View.VISIBLE : View.GONE);
        viewHolder.getSenderName().setTextIsSelectable(false);

        if (detail.getBalloonPosition() == 1) {
            if (isOutboundMessage) { // Bind only yourself
                viewHolder.getProfileImage().setVisibility(View.GONE);
                viewHolder.getSenderName().setTextColor(DynamicBranding
                        .getBrandedColor(context, R.color.PrimaryButton));
                viewHolder.getSenderName().setText(R.string.you);

            } else { // Bind other senders
                viewHolder.getProfileImage().setVisibility(View.VISIBLE);
                viewHolder.getSenderName()
                        .setTextColor(DynamicBranding
                                .getBrandedColor(context, R.color.PrimaryContentText));
                bindSender(detail, viewHolder);
            }
        } else {
            viewHolder.getProfileImage().setVisibility(isOutboundMessage ? View.GONE : View.INVISIBLE);
        }

    }

    /**
     * When createdTs is null, the time and day-gap texts are left as they were; visibility and
     * colours are still set.
     */
    private void bindDayHeader(MessageBean detail, MessageViewHolder viewHolder) {
        Long messageTime = detail.getCreatedTs();
        if (messageTime != null) {
            viewHolder.getTimeView().setText(
                    TimeFormatter.formatTimeOfDay(context, messageTime));
            viewHolder.getTimeView().setTextColor(DynamicBranding
                    .getBrandedColor(context, R.color.SecondaryContentText));
            String dayGap = TimeFormatter.formatDayHeader(context, messageTime, false);
            viewHolder.getTimestampGap().setText(dayGap);
        }
        viewHolder.getTimestamp().setVisibility(View.GONE);
        viewHolder.getTimeGapRoot().setVisibility(detail.isShowDayView() ? View.VISIBLE : View.GONE);
        viewHolder.getTimestampGap()
                .setBackgroundColor(DynamicBranding.getBrandedColor(context, R.color.ChatBackground));
        viewHolder.getTimestampGap().setTextColor(DynamicBranding.getBrandedColor(context,
                R.color.SecondaryContentText));

        viewHolder.getBalloonRoot().setOnClickListener(clickListener);
        viewHolder.getTimeGapRoot().setOnClickListener(clickListener);
    }

    /**
     * Appends to the shared list without notifying; the caller must call a notify method. Does
     * nothing when the list is null.
     */
    public void addItems(List<DayViewTimer> data) {
        if (messages != null)
            messages.addAll(data);
    }

    public void clearItems() {
        if (messages != null)
            messages.clear();
    }

    /**
     * Null when the list is null; a position outside a non-null list throws.
     */
    public DayViewTimer getMessage(int position) {
        return messages != null ? messages.get(position) : null;
    }

    public int getItemCount() {
        return messages != null ? messages.size() : 0;
    }

    /**
     * A null list or an out-of-range position yields 4096, the room-info type. For example, an
     * outgoing message gives 0x2000 | 2 = 0x2002.
     */
    public int getItemViewType(int position) {
        // 0x2000 marks a message row (low bits: 1 incoming, 2 outgoing); 4096 is a room info row
        DayViewTimer viewBean = messages != null && messages.size() > position ? getMessage(position) : null;
        return isMessage(viewBean) ? (0x2000 | (Utils.isOutgoingMessage(((MessageBean) viewBean)) ?
                2 : 1)) : 4096;
    }

    /**
     * Flips between 0 and -1 and rebinds every row, because the flag affects all first-position
     * balloons.
     */
    public void toggleTimeVisibility() {
        this.timeVisibility = this.timeVisibility == -1 ? 0 : -1;
        notifyDataSetChanged();
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        DayViewTimer item = getMessage(position);
        if (isMessage(item)) {
            final BroadcastViewHolder viewHolder = (BroadcastViewHolder) holder;
            // Direction comes from the holder's chat type, set at creation from the view type: 2
            // means outgoing.
            boolean isOutboundMessage = viewHolder.getChatType() == 2;

            // Only outgoing holders that have an error image enter here. The image is hidden
            // first, then shown for status 8, which also drops the balloon's right-parent
            // alignment. Other statuses restore that alignment, since the holder may have been
            // used for a status-8 message before.
            if (isOutboundMessage && viewHolder.getErrorImage() != null) {
                viewHolder.getErrorImage().setVisibility(View.GONE);
                if (((MessageBean) item).getMsgStatus() == 8) {
                    viewHolder.getErrorImage().setVisibility(View.VISIBLE);
                    viewHolder.getErrorImage().setOnClickListener(clickListener);
                    viewHolder.getErrorImage().setTag(item);

                    ((RelativeLayout.LayoutParams) viewHolder.getMessageRoot().getLayoutParams())
                            .addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                } else {
                    ((RelativeLayout.LayoutParams) viewHolder.getMessageRoot().getLayoutParams())
                            .addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                }
            }

            bindSenderRow((MessageBean) item, viewHolder, isOutboundMessage);
            bindBalloon((MessageBean) item, viewHolder, isOutboundMessage);
            bindBody((MessageBean) item, viewHolder);
            // The broadcast image is always hidden on message rows.
            viewHolder.getBroadcastImage().setVisibility(View.GONE);
            viewHolder.getIncomingRoot().setOnClickListener(clickListener);
            bindDayHeader((MessageBean) item, viewHolder);


        } else {
            // Any non-message item must be a MUCInfo, or the cast throws ClassCastException.
            RoomInfoViewHolder roomInfoViewHolder = (RoomInfoViewHolder) holder;
            roomInfoViewHolder.getRoomInfo().setOnClickListener(clickListener);
            MUCInfo mucInfo = (MUCInfo) item;
            roomInfoViewHolder.bindRoomInfo(mucInfo);
            roomInfoViewHolder.getTimeGapRoot()
                    .setVisibility(mucInfo.isShowDayView() ? View.VISIBLE : View.GONE);
            // The room-info day header is formatted from the item's own timestamp, the same way as
            // message rows.
            String dayGap = TimeFormatter.formatDayHeader(context, item.getTimeStamp(), false);
            roomInfoViewHolder.getTimestampGap().setText(dayGap);

            roomInfoViewHolder.getTimestampGap()
                    .setBackgroundColor(DynamicBranding.getBrandedColor(context, R.color.ChatBackground));
            roomInfoViewHolder.getTimestampGap().setTextColor(DynamicBranding.getBrandedColor(context,
                    R.color.SecondaryContentText));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Decodes the type from getItemViewType. Low bit 1 selects the incoming layout and chat
        // type 1; otherwise the outgoing layout and chat type 2. For example, 0x2002 & 1 is 0,
        // giving outgoing and chat type 2, which onBindViewHolder reads back.
        if ((viewType & 0x2000) == 0x2000) {
            int chatType = ((viewType & 1) == 1) ?
                    1 : 2;

            int resId = (viewType & 1) == 1 ?
                    R.layout.chat_incoming : R.layout.chat_outgoing;

            View layout = inflater.inflate(resId, parent, false);
            return new BroadcastViewHolder(layout, chatType);
        } else {
            View layout = inflater.inflate(R.layout.room_info, parent, false);
            // The whole room-info row gets the shared click listener here, and its room-info view
            // gets it again on each bind.
            layout.setOnClickListener(clickListener);
            return new RoomInfoViewHolder(layout);
        }
    }
}
