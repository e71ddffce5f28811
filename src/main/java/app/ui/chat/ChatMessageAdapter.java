/*
 * Renders one conversation's messages as RecyclerView rows, reading count and messages by position
 * from the ChatManager singleton. Text and media messages become incoming or outgoing bubble rows,
 * and every other message becomes a plain row. Each bind compares a message with the one at
 * position minus one to choose bubble shape, avatar and name visibility, a date header and an
 * unread marker. Attachments are listed from ChatManager's stored download state and are
 * downloaded or opened when tapped. Tapping a bubble flips a flag shared by all rows and rebinds
 * everything. Long-pressing opens a bottom-sheet menu built from ChatMenuAdapter.
 */
package app.ui.chat;

import app.ui.ChatColors;
import app.ui.DimenIds;
import app.ui.LayoutIds;
import app.ui.StringIds;
import app.ui.ViewIds;
import app.call.session.ChatManager;
import app.call.session.FileTransferState;
import app.spark.span.HtmlSpanFormatter;
import app.recycler.RecyclerClickHelper;
import app.theme.MessageTextFormatter;
import app.theme.TimeFormatter;
import app.chat.viewholder.ChatMessageViewHolder;
import app.chat.viewholder.DateViewHolder;
import app.chat.viewholder.MessageViewHolder;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.common.customviews.CircularProgressBar;
import com.belrito.android.common.giphy.GifViews;
import com.cisco.uc.Attachment;
import com.cisco.uc.Image;
import com.cisco.uc.Message;
import com.google.android.material.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ChatMessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Grouping result from computeBalloonPosition: BALLOON_SINGLE marks a message that starts a
     * new visual group, and BALLOON_FIRST one that continues the group of the message before it.
     */
    private static final int BALLOON_SINGLE = 1;
    private static final int BALLOON_FIRST = 2;

    /**
     * Type codes compared against Attachment.getType and Message.getType; only messages of the two
     * MESSAGE_TYPE values get bubble rows and can be grouped.
     */
    private static final int ATTACHMENT_TYPE_IMAGE = 5;
    private static final int MESSAGE_TYPE_TEXT = 1;
    private static final int MESSAGE_TYPE_MEDIA = 15;

    /**
     * Values matched against FileTransferState.getStatus; any other value falls to the switch
     * defaults in createAttachmentView and openOrDownloadAttachment.
     */
    private static final int STATUS_NONE = 0;
    private static final int STATUS_DOWNLOADING = 1;
    private static final int STATUS_COMPLETE = 3;
    private static final int STATUS_FAILED = 4;

    private Context context;
    private String conversationId;
    private LayoutInflater inflater;
    private BottomSheetDialog menuDialog;
    private View.OnClickListener clickListener;
    /**
     * Boundary for the unread marker and for findLastSeenPosition; when null, neither marker nor
     * last-seen position is produced.
     */
    private Date lastSeenDate;
    /**
     * Passed to HtmlSpanFormatter.formatMessage on every bind of a message body.
     */
    private final String searchQuery;
    /**
     * One flag for the whole list: when true, every group-starting bubble also shows its sent
     * time.
     */
    private boolean timeVisible = false;
    /**
     * Set the first time any row shows the unread marker, so the click listener is notified only
     * once per adapter instance.
     */
    private boolean unreadMarkerShown = false;

    public ChatMessageAdapter(@NonNull Context context, @NonNull String conversationId, View.OnClickListener clickListener, Date lastSeenDate, String searchQuery) {
        this.context = context;
        this.conversationId = conversationId;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.clickListener = clickListener;
        this.lastSeenDate = lastSeenDate;
        this.searchQuery = searchQuery;
        // Stable ids combine with getItemId returning the position.
        setHasStableIds(true);
    }

    /**
     * View types are bit flags: MESSAGE_TYPE is OR'ed with a direction bit, for example outgoing
     * text gives 0x2000 | 2 = 0x2002. Non-chat messages get the bare DATE_TYPE 0x1000.
     */
    private static final int MESSAGE_TYPE = 0x2000;
    private static final int DATE_TYPE = 0x1000;
    private static final int INCOMING_MESSAGE_TYPE = 1;
    private static final int OUTGOING_MESSAGE_TYPE = 2;


    /**
     * Copy is always offered first; resend is appended only for the user's own messages.
     */
    private List<ChatMenuAdapter.MenuItem2> buildMenuItems(boolean isOwnMessage) {
        List<ChatMenuAdapter.MenuItem2> items = new ArrayList<>();
        items.add(new ChatMenuAdapter.MenuItem2(MENU_COPY, context.getString(StringIds.copyMessage)));
        if (isOwnMessage) {
            items.add(new ChatMenuAdapter.MenuItem2(MENU_RESEND, context.getString(StringIds.resendMessage)));
        }
        return items;
    }

    /**
     * Picks the bubble background by direction and grouping and applies the tint. It sizes the
     * status view as the vertical gap above the bubble, taller for a group start. The grouping
     * value is returned so the later binding steps reuse the same decision.
     */
    private int bindBubble(Message msg, Message nextMsg, ChatMessageViewHolder holder, boolean isOwnMessage) {
        int balloon = computeBalloonPosition(msg, nextMsg);
        int balloonResId;
        if (isOwnMessage) {
            // A group start gets the "First" bubble variant; continuation bubbles get the plain
            // one.
            balloonResId = balloon == BALLOON_SINGLE ? ChatColors.bubbleOutgoingFirst : ChatColors.bubbleOutgoing;
        } else {
            balloonResId = balloon == BALLOON_SINGLE ? ChatColors.bubbleIncomingFirst : ChatColors.bubbleIncoming;
        }
        holder.getReadReceiptView().setBackgroundResource(balloonResId);
        ChatManager.getInstance().getAvatarCache().applyBubbleTint(context, holder.getReadReceiptView(), isOwnMessage);

        holder.getStatusView().setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams lp = holder.getStatusView().getLayoutParams();
        lp.height = (int) context.getResources().getDimension(
                balloon == BALLOON_SINGLE ? DimenIds.messageSpacingFirst : DimenIds.messageSpacing);
        holder.getStatusView().setLayoutParams(lp);
        return balloon;
    }

    /**
     * Avatar lookup is delegated to ChatManager using the sender's display name, contact id and
     * the message's conversation.
     */
    private void bindAvatar(Message msg, ImageView avatarView) {
        ChatManager.getInstance().bindContactAvatar(avatarView,
                msg.getContact().getDisplayName(),
                msg.getContact().getContactId(),
                msg.getConversationId());
    }

    /**
     * Shows the marker on a message newer than lastSeenDate whose predecessor at position minus
     * one is at or before it, or missing. Example: lastSeen 10:00, this message 10:05, predecessor
     * 09:50 gives a visible marker; with a 10:01 predecessor it stays hidden.
     */
    private void bindUnreadMarker(MessageViewHolder holder, Date sentTime, Date nextSentTime) {
        boolean showMarker = lastSeenDate != null
                && sentTime.getTime() > lastSeenDate.getTime()
                && (nextSentTime == null || nextSentTime.getTime() <= lastSeenDate.getTime());
        if (showMarker) {
            holder.getContentLayout().setVisibility(View.VISIBLE);
            // Only the first marker shown calls clickListener.onClick with the marker view; later
            // binds still show the marker but do not notify again.
            if (!unreadMarkerShown) {
                unreadMarkerShown = true;
                clickListener.onClick(holder.getContentLayout());
            }
        } else {
            holder.getContentLayout().setVisibility(View.GONE);
        }
    }

    /**
     * Fills the attachment footer, the message text, the sender name and the sent time. Note that
     * getTimeView receives the sender's name and getSenderView the formatted time.
     */
    private void bindMessageBody(Message msg, final ChatMessageViewHolder holder, boolean isOwnMessage) {
        String messageText = MessageTextFormatter.getMessageDescription(msg, context);
        LinearLayout footerView = holder.getFooterLayout();
        // Holders are recycled, so attachment views from the previous message must be cleared
        // before new ones are added.
        footerView.removeAllViews();

        if ((msg.getAttachments() != null) && (msg.getAttachments().size() > 0)) {
            // When the text is empty and the first attachment is not an image, a placeholder is
            // used instead, chosen by count: one attachment or several.
            if (TextUtils.isEmpty(messageText) && (msg.getAttachments().get(0).getType() != ATTACHMENT_TYPE_IMAGE)) {
                messageText = (msg.getAttachments().size() == 1 ?
                        context.getString(StringIds.singleAttachment) :
                        context.getString(StringIds.multipleAttachments));
            }
            footerView.setVisibility(View.VISIBLE);
            for (int i = 0; i < msg.getAttachments().size(); i++) {
                // Image attachments go through the GIF view only when ChatManager has a Giphy
                // browser. Otherwise every attachment, images included, gets the generic file row.
                boolean renderAsGif = (ChatManager.getInstance().getGiphyBrowser() != null) &&
                        (msg.getAttachments().get(i).getType() == ATTACHMENT_TYPE_IMAGE);
                View attachmentView;
                if (renderAsGif) {
                    ViewGroup imageContainer = createImageContainer();
                    footerView.addView(imageContainer);
                    bindImageAttachment(imageContainer, msg, i);
                    imageContainer.setClickable(false);
                } else {
                    attachmentView = createAttachmentView(msg, i);
                    footerView.addView(attachmentView);
                }
            }
        } else {
            footerView.setVisibility(View.GONE);
        }
        holder.getMessageView().setText(HtmlSpanFormatter.formatMessage(holder.getMessageView().getContext(), messageText, true, searchQuery));
        // Messages from anyone other than the signed-in email show the sender name, resolved
        // through ChatManager first and falling back to the contact's own display name.
        if (!ChatManager.getInstance().getSelfEmail().equals(msg.getContact().getEmail())) {
            String displayName = ChatManager.getInstance().getDisplayName(msg.getContact().getContactId(), msg.getContact().getEmail());
            if (TextUtils.isEmpty(displayName)) {
                displayName = msg.getContact().getDisplayName();
            }
            holder.getTimeView().setTextColor(ChatManager.getInstance().getAvatarCache().getPrimaryTextColor(context));
            if (msg.getContact().getIsExternal()) {
                // External senders get their mail domain appended in a secondary color
                String nameWithDomain = displayName + " (" +
                        msg.getContact().getEmail().substring(
                                msg.getContact().getEmail().indexOf("@")) + ")";
                Spannable spannable = new SpannableString(nameWithDomain);
                spannable.setSpan(new ForegroundColorSpan(ChatManager.getInstance().getAvatarCache().getSecondaryTextColor(context)),
                        displayName.length(), nameWithDomain.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.getTimeView().setText(spannable);
            } else {
                holder.getTimeView().setText(displayName);
            }
        } else {
            // setText with an int resolves it as a string resource id, so own messages show that
            // resource's text in the accent color.
            holder.getTimeView().setText(StringIds.senderSelf);
            holder.getTimeView().setTextColor(ChatManager.getInstance().getAvatarCache().getAccentColor(context));
        }
        holder.getSenderView().setText(TimeFormatter.formatTime(msg.getSentTime()));
    }

    /**
     * Sets avatar and name visibility from grouping. INVISIBLE on incoming continuation rows keeps
     * the avatar's space so bubbles stay aligned, while own rows drop the avatar entirely.
     * bindTimeVisibility runs after this in onBindViewHolder and sets the name view's final
     * visibility.
     */
    private void bindSenderLabel(Message msg, ChatMessageViewHolder holder, boolean isOwnMessage, int balloon) {
        if (balloon == BALLOON_SINGLE) {
            if (isOwnMessage) {
                holder.getAvatarView().setVisibility(View.GONE);
            } else {
                holder.getAvatarView().setVisibility(View.VISIBLE);
                // The name is forced visible here only for incoming group starts in conversations
                // that are not one-to-one.
                if (!ChatManager.getInstance().getChatBean(msg.getConversationId()).getConversation().getOneToOne()) {
                    holder.getTimeView().setVisibility(View.VISIBLE);
                }
            }
        } else {
            holder.getAvatarView().setVisibility(isOwnMessage ? View.GONE : View.INVISIBLE);
        }
    }

    private void toggleTimeVisibility() {
        timeVisible = !timeVisible;
        // The flag affects every row, so the whole list is rebound rather than a single item.
        notifyDataSetChanged();
    }

    /**
     * Shows the date header when there is no message at position minus one or when it falls on a
     * different calendar day. For example, messages at 23:50 and 00:10 the next day get a header.
     */
    private void bindDateHeader(MessageViewHolder holder, Message msg, Message nextMsg) {
        Date msgDate = msg.getSentTime();
        Date lastDate = nextMsg != null ? nextMsg.getSentTime() : null;
        boolean showDate = lastDate == null || !isSameDay(msgDate, lastDate);
        if (showDate) {
            holder.getRootLayout().setVisibility(View.VISIBLE);
            String dateLabel = TimeFormatter.formatDateTime(context, msgDate.getTime());
            holder.getTitleView().setText(dateLabel);
        } else {
            holder.getRootLayout().setVisibility(View.GONE);
        }
    }

    /**
     * Acts as a toggle: if the sheet is already open, this call only closes it. Otherwise it
     * builds a fresh menu for this message, wires row clicks to onMenuItemSelected and shows it as
     * a bottom sheet.
     */
    private void showMessageMenu(final Message msg) {
        if (dismissMenuIfShowing()) {
            return;
        }
        final boolean isOwnMessage = msg.getContact().getEmail()
                .equals(ChatManager.getInstance().getSelfEmail());
        final ChatMenuAdapter menuAdapter = new ChatMenuAdapter(buildMenuItems(isOwnMessage));
        // Inflated without a parent because the dialog supplies the container through
        // setContentView.
        View menuView = inflater.inflate(LayoutIds.chatMenuSheet, null);
        RecyclerView menuList = menuView.findViewById(ViewIds.menuList);
        menuList.setBackgroundColor(ChatManager.getInstance().getAvatarCache().getMenuBackgroundColor(menuView.getContext()));
        menuList.setHasFixedSize(true);
        menuList.setLayoutManager(new LinearLayoutManager(context));
        menuList.setAdapter(menuAdapter);

        RecyclerClickHelper.attachTo(menuList)
                .setOnItemClickListener((recyclerView, position, view) ->
                        onMenuItemSelected(menuAdapter, msg, recyclerView, position, view));

        menuDialog = new BottomSheetDialog(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        menuDialog.setContentView(menuView, layoutParams);

        // On show, the sheet is forced to the expanded state so all entries are visible without
        // dragging; design_bottom_sheet comes from the Material library's R.
        menuDialog.setOnShowListener(dialog -> {
            BottomSheetDialog d = (BottomSheetDialog) dialog;
            FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        menuDialog.show();
    }

    /**
     * Only group-starting bubbles show the name view, and of those only show the time view while
     * timeVisible is set; continuation bubbles hide both.
     */
    private void bindTimeVisibility(ChatMessageViewHolder holder, boolean showSender) {
        if (showSender) {
            holder.getTimeView().setVisibility(View.VISIBLE);
            if (timeVisible) {
                holder.getSenderView().setVisibility(View.VISIBLE);
            } else {
                holder.getSenderView().setVisibility(View.GONE);
            }
        } else {
            holder.getSenderView().setVisibility(View.GONE);
            holder.getTimeView().setVisibility(View.GONE);
        }
    }

    /**
     * Reconciles the stored download state with the file on disk and stores the result back, so
     * later clicks read the same state. In-progress and failed states are left untouched. A
     * completed or idle state becomes COMPLETE with the file's path when the download folder holds
     * a file with the sanitized name, and NONE otherwise. For example, a completed download whose
     * file was deleted reverts to NONE.
     */
    private FileTransferState resolveAttachmentState(Message msg, int index, String safeFileName) {
        FileTransferState state = ChatManager.getInstance()
                .getDownload(conversationId, msg.getMessageId(), index);
        // A fresh state object is used when ChatManager has none stored for this message and
        // attachment index.
        if (state == null) {
            state = new FileTransferState();
        }

        if ((state.getStatus() == STATUS_COMPLETE) ||
                (state.getStatus() == STATUS_NONE)) {
            String localPath = ChatManager.getInstance().getDownloadFolder() + File.separator + safeFileName;
            File dest = new File(localPath);
            if (dest.exists()) {
                state.setLocation(localPath);
                state.setStatus(STATUS_COMPLETE);
            } else {
                state.setStatus(STATUS_NONE);
            }
        }
        ChatManager.getInstance().putDownload(conversationId, msg.getMessageId(), index, state);
        return state;
    }

    /**
     * Sizes the GIF view to fit the image's aspect ratio within the maximum box, or uses the full
     * box when no decoded image is cached. Example: a 300x100 bitmap at density 3 with a 600x400
     * box gives picked 600x300. The aspect ratio of 3 exceeds 2, so the result is width 600 and
     * height 600/3 = 200.
     */
    private void bindImageAttachment(ViewGroup container, Message msg, int index) {
        int maxWidth = context.getResources().getDimensionPixelSize(DimenIds.imageMaxWidth);
        int maxHeight = context.getResources().getDimensionPixelSize(DimenIds.imageMaxHeight);
        float density = context.getResources().getDisplayMetrics().density;
        int displayWidth = maxWidth;
        int displayHeight = maxHeight;

        Attachment attachment = msg.getAttachments().get(index);
        // Only attachments under 2,000,000 bytes are set to autoplay.
        boolean autoplay = attachment.getFileSize() < 2000000L;
        Image image = ChatManager.getInstance()
                .getAttachmentImage(conversationId, msg.getMessageId(), index);
        if (image != null && image.getImage() != null) {
            Bitmap bitmap = image.getImage();
            int pickedWidth = Math.min(Math.round(bitmap.getWidth() * density), maxWidth);
            int pickedHeight = Math.min(Math.round(bitmap.getHeight() * density), maxHeight);
            float aspectRatio = (float) bitmap.getWidth() / (float) bitmap.getHeight();
            float maxRatio = (float) pickedWidth / (float) pickedHeight;
            // A wider-than-box image is fitted to the width; otherwise it is fitted to the height.
            // For example, 200x100 at density 2 in 600x400 picks 400x200, ratio 2 equals 2, so the
            // result is 400x200.
            if (aspectRatio > maxRatio) {
                displayWidth = pickedWidth;
                displayHeight = (int) ((float) pickedWidth / aspectRatio);
            } else {
                displayWidth = (int) ((float) pickedHeight * aspectRatio);
                displayHeight = pickedHeight;
            }
        }
        GifViews.showGif(container, context, Uri.parse(attachment.getFileUrl()),
                displayWidth, displayHeight, autoplay);
    }

    private boolean isTimeGapLarge(@NonNull Message msg1, @NonNull Message msg2) {
        // More than one hour apart counts as large; a gap of exactly 3,600,000 ms does not.
        return Math.abs(msg1.getSentTime().getTime() - msg2.getSentTime().getTime()) > 1000 * 60 * 60;
    }

    /**
     * Builds a generic file row: the thumbnail is hidden and the file icon shown. The status from
     * resolveAttachmentState decides which of the download icon, error icon and progress ring are
     * visible and which title string is used.
     */
    private View createAttachmentView(Message msg, int index) {
        View attachmentView = inflater.inflate(LayoutIds.chatAttachment, null);
        ((ImageView) attachmentView.findViewById(ViewIds.attachmentThumbnail)).setVisibility(View.GONE);
        attachmentView.findViewById(ViewIds.attachmentFileIcon).setVisibility(View.VISIBLE);
        Attachment attachment = msg.getAttachments().get(index);
        String fileName = sanitizeFileName(attachment.getDisplayName());
        ((TextView) attachmentView.findViewById(ViewIds.attachmentSize))
                .setText(formatFileSize(attachment.getFileSize()));

        FileTransferState state = resolveAttachmentState(msg, index, fileName);
        switch (state.getStatus()) {
            case STATUS_NONE:
                attachmentView.findViewById(ViewIds.attachmentDownloadIcon).setVisibility(View.VISIBLE);
                attachmentView.findViewById(ViewIds.attachmentErrorIcon).setVisibility(View.GONE);
                attachmentView.findViewById(ViewIds.attachmentProgress).setVisibility(View.GONE);
                ((TextView) attachmentView.findViewById(ViewIds.attachmentTitle))
                        .setText(context.getString(StringIds.downloadAttachment, fileName));
                break;
            case STATUS_COMPLETE:
                attachmentView.findViewById(ViewIds.attachmentDownloadIcon).setVisibility(View.GONE);
                attachmentView.findViewById(ViewIds.attachmentErrorIcon).setVisibility(View.GONE);
                attachmentView.findViewById(ViewIds.attachmentProgress).setVisibility(View.GONE);
                ((TextView) attachmentView.findViewById(ViewIds.attachmentTitle))
                        .setText(context.getString(StringIds.openAttachment, fileName));
                break;
            // Only the downloading state shows the progress ring, set from the stored progress
            // value.
            case STATUS_DOWNLOADING:
                attachmentView.findViewById(ViewIds.attachmentDownloadIcon).setVisibility(View.GONE);
                attachmentView.findViewById(ViewIds.attachmentErrorIcon).setVisibility(View.GONE);
                ((CircularProgressBar) attachmentView.findViewById(ViewIds.attachmentProgress))
                        .setProgress(state.getProgress());
                attachmentView.findViewById(ViewIds.attachmentProgress).setVisibility(View.VISIBLE);
                ((TextView) attachmentView.findViewById(ViewIds.attachmentTitle))
                        .setText(context.getString(StringIds.downloadingAttachment, fileName));
                break;
            // A failed download shows both the download and the error icon and keeps the download
            // title, so tapping starts the download again.
            case STATUS_FAILED:
                attachmentView.findViewById(ViewIds.attachmentDownloadIcon).setVisibility(View.VISIBLE);
                attachmentView.findViewById(ViewIds.attachmentErrorIcon).setVisibility(View.VISIBLE);
                attachmentView.findViewById(ViewIds.attachmentProgress).setVisibility(View.GONE);
                ((TextView) attachmentView.findViewById(ViewIds.attachmentTitle))
                        .setText(context.getString(StringIds.downloadAttachment, fileName));
                break;
            default:
                break;
        }
        attachmentView.setOnClickListener(v -> onAttachmentClick(msg, index, v));
        return attachmentView;
    }

    /**
     * Wraps the inflated image layout in a new RelativeLayout (attached with true) so each image
     * attachment gets its own container in the footer.
     */
    private ViewGroup createImageContainer() {
        RelativeLayout layout = new RelativeLayout(context);
        LayoutInflater inflater = (LayoutInflater) (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        inflater.inflate(LayoutIds.chatImageAttachment, layout, true);
        return layout;
    }

    /**
     * Returns whether a visible menu was dismissed; showMessageMenu uses this to make a second
     * long press close the sheet.
     */
    private boolean dismissMenuIfShowing() {
        if ((menuDialog != null) && (menuDialog.isShowing())) {
            menuDialog.dismiss();
            return true;
        }
        return false;
    }

    /**
     * Replaces each of \ / : * ? " < > | with an underscore, so "a/b:c.txt" becomes "a_b_c.txt".
     * The same name is used to look for the file in the download folder.
     */
    private String sanitizeFileName(String fileName) {
        return fileName.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    /**
     * A message starts a new group when there is no message at position minus one, when the two
     * are more than an hour apart, or when isSameSender reports they cannot be grouped.
     */
    private int computeBalloonPosition(@NonNull Message message, @Nullable Message nextMessage) {
        if  ((nextMessage == null) ||  (isTimeGapLarge(nextMessage, message)) || (isSameSender(nextMessage, message))) {
            return  BALLOON_SINGLE;
        } else {
            return BALLOON_FIRST;
        }
    }

    /**
     * Uses strict comparisons and integer division, so values are truncated. For example,
     * 1,572,864 bytes shows as 1 MB, exactly 1,048,576 bytes shows as 1024 KB, and exactly 1024
     * shows as 1024 bytes.
     */
    private String formatFileSize(long bytes) {
        if (bytes > 1024 * 1024) {
            return context.getString(StringIds.fileSizeMegabytes, "" + bytes / (1024 * 1024));
        } else if (bytes > 1024) {
            return context.getString(StringIds.fileSizeKilobytes, "" + bytes / (1024));
        } else {
            return context.getString(StringIds.fileSizeBytes, "" + bytes);
        }
    }

    /**
     * Acts on the stored download state: it starts a download when the state is idle or failed,
     * opens the file when complete, and reports progress while downloading. With no stored state
     * it does nothing. createAttachmentView stores a state through resolveAttachmentState whenever
     * it builds a row.
     */
    private void openOrDownloadAttachment(Message msg, int index) {
        FileTransferState state = ChatManager.getInstance().getDownload(
                conversationId, msg.getMessageId(), index);
        if (state == null) {
            return;
        }
        switch (state.getStatus()) {
            case STATUS_NONE:
            case STATUS_FAILED:
                File destFolder = new File(ChatManager.getInstance().getDownloadFolder());
                // The download goes ahead only if the folder exists or can be created; the folder
                // path passed on ends with a separator.
                if (destFolder.exists() || destFolder.mkdirs()) {
                    ChatManager.getInstance().downloadAttachment(conversationId, msg.getMessageId(), index,
                            destFolder.getAbsolutePath() + File.separator);
                } else {
                    Toast.makeText(context, context.getString(StringIds.downloadFolderError), Toast.LENGTH_LONG).show();
                }
                break;
            case STATUS_COMPLETE:
                Intent openFileIntent = new Intent();
                openFileIntent.setAction(Intent.ACTION_VIEW);
                File openFile = new File(state.getLocation());
                // The MIME type is looked up from the text after the last dot; a name without a
                // dot passes the whole name as the extension.
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(openFile.getName().substring(openFile.getName().lastIndexOf(".") + 1));
                // The file is shared through the FileProvider authority with a read grant, and the
                // user picks the app from a chooser.
                openFileIntent.setDataAndType(FileProvider.getUriForFile(context,
                        ChatManager.getInstance().getFileProviderAuthority(), openFile), mimeType);
                openFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(Intent.createChooser(openFileIntent, context.getString(StringIds.openWith)));
                break;
            case STATUS_DOWNLOADING:
                Toast.makeText(context, context.getString(StringIds.downloadProgress, "" + state.getProgress() + "%"), Toast.LENGTH_LONG).show();
                break;
        }
    }

    // Returns true when the two messages must not be grouped: different contacts or a non-chat message type.
    private boolean isSameSender(@NonNull Message msg1, @NonNull Message msg2) {
        // As written, sameContact is true when the contact ids differ, and the two system flags
        // are true for any type other than text or media.
        boolean sameContact = !msg1.getContact().getContactId().equals(msg2.getContact().getContactId());
        boolean system1 = (msg1.getType() != MESSAGE_TYPE_TEXT) &&
                (msg1.getType() != MESSAGE_TYPE_MEDIA);
        boolean system2 = (msg2.getType() != MESSAGE_TYPE_TEXT) &&
                (msg2.getType() != MESSAGE_TYPE_MEDIA);

        return (sameContact || system1 || system2);
    }

    /**
     * Compares year and day of year in the default time zone, so two times on the same local date
     * match.
     */
    private boolean isSameDay(Date d1, Date d2) {
        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();
        c1.setTime(d1);
        c2.setTime(d2);
        return (c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR)) && (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR));
    }

    private void onAttachmentClick(final Message msg, final int index, View v) {
        openOrDownloadAttachment(msg, index);
    }

    /**
     * Ids carried by ChatMenuAdapter.MenuItem2 entries and matched in onMenuItemSelected.
     */
    private static final int MENU_COPY = 3;
    private static final int MENU_DELETE = 2;
    private static final int MENU_RESEND = 4;

    private void showCopiedToast() {
        Toast.makeText(context, context.getString(StringIds.copiedToClipboard), Toast.LENGTH_SHORT).show();
    }

    private void onBubbleClick(View v) {
        // Any tap on a bubble flips time display for the whole list, not only for the tapped row.
        toggleTimeVisibility();
    }

    /**
     * Returning true consumes the long press. The position is the one captured when the row was
     * bound.
     */
    private boolean onBubbleLongClick(final int position, View v) {
        Message msg = getMessage(position);
        showMessageMenu(msg);
        return true;
    }

    private void onMenuItemSelected(final ChatMenuAdapter chatMenuAdapter, final Message msg, RecyclerView recyclerView, int position, View v) {
        // The sheet is closed before the chosen action runs.
        dismissMenuIfShowing();
        switch (chatMenuAdapter.getItem(position).getId()) {
            case MENU_DELETE:
                ChatManager.getInstance().deleteMessage(conversationId, msg.getMessageId());
                break;
            case MENU_COPY:
                String message = msg.getMessageText();
                ClipboardManager clipBoard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                android.content.ClipboardManager.OnPrimaryClipChangedListener clipChangedListener = () -> showCopiedToast();
                // The listener is registered before setPrimaryClip, so the change that follows
                // triggers the copied toast.
                clipBoard.addPrimaryClipChangedListener(clipChangedListener);
                ClipData clip = new ClipData("ClipBoardData",
                        new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN},
                        new ClipData.Item(message));
                clipBoard.setPrimaryClip(clip);
                break;
            case MENU_RESEND:
                // Resend passes only the original message id to ChatManager.sendMessageText.
                ChatManager.getInstance().sendMessageText(msg.getMessageId());
                break;
        }
    }

    /**
     * Linear scan through ChatManager's messages; it returns RecyclerView.NO_POSITION when no id
     * matches.
     */
    public int findPositionById(String messageId) {
        for (int i = 0; i < getItemCount(); i++) {
            Message msg = getMessage(i);
            if (msg.getMessageId().equals(messageId)) {
                return i;
            }
        }

        return RecyclerView.NO_POSITION;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // The row count is whatever ChatManager.getUnreadTotal returns for this conversation.
        return ChatManager.getInstance().getUnreadTotal(conversationId);
    }

    @Override
    public int getItemViewType(int position) {
        int viewType = DATE_TYPE;
        Message message = null;
        // Positions at or beyond the count have no message and fall back to DATE_TYPE.
        if (getItemCount() > position) {
            message = getMessage(position);
        }
        if (message != null &&
                ((message.getType() == MESSAGE_TYPE_TEXT) ||
                 (message.getType() == MESSAGE_TYPE_MEDIA))) {
            viewType = MESSAGE_TYPE;
            // Direction is decided by comparing the sender's email with the signed-in user's
            // email.
            viewType |= (message.getContact().getEmail().equals(ChatManager.getInstance().getSelfEmail()) ?
                    OUTGOING_MESSAGE_TYPE : INCOMING_MESSAGE_TYPE);
        }
        return viewType;
    }

    public Message getMessage(int position) {
        return ChatManager.getInstance().getMessageAt(conversationId, position);
    }

    /**
     * Finds the first message whose sent time equals lastSeenDate exactly and returns the position
     * after it, or the same position if it is the last. For example, with 10 rows a match at 4
     * returns 5 and a match at 9 returns 9. It returns -1 when there is no match or no date.
     */
    public int findLastSeenPosition() {
        if (lastSeenDate != null) {
            int count = getItemCount();
            for (int i = 0; i < count; i++) {
                Message message = getMessage(i);
                if ((message.getSentTime().getTime() == lastSeenDate.getTime())) {
                    int fstIndex = i;
                    if (fstIndex == count - 1)
                        return i;
                    else
                        return i+1;
                }
            }
        }
       return -1;
    }

    public boolean isUnreadMarkerShown() {
        return unreadMarkerShown;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int holderType = holder.getItemViewType();
        Message msg = getMessage(position);
        // The message at position minus one is treated as the neighbour for grouping, date and
        // unread checks; position 0 has none.
        Message nextMsg = position != 0 ? getMessage(position - 1) : null;

        if ((holderType & MESSAGE_TYPE) == MESSAGE_TYPE) {
            final ChatMessageViewHolder messageHolder = (ChatMessageViewHolder) holder;
            boolean isOwnMessage = messageHolder.getChatType() == OUTGOING_MESSAGE_TYPE;
            // Own rows with an icon view hide it and pin the bubble to the right edge.
            if (isOwnMessage && (messageHolder.getIconView() != null)) {
                messageHolder.getIconView().setVisibility(View.GONE);
                ((RelativeLayout.LayoutParams) (messageHolder.getReadReceiptView()
                        .getLayoutParams())).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
            // Order matters: bindBubble decides the grouping value that the sender label and time
            // visibility steps reuse.
            int balloon = bindBubble(msg, nextMsg, messageHolder, isOwnMessage);
            bindSenderLabel(msg, messageHolder, isOwnMessage, balloon);
            bindMessageBody(msg, messageHolder, isOwnMessage);
            bindAvatar(msg, messageHolder.getAvatarView());
            bindTimeVisibility(messageHolder, balloon == BALLOON_SINGLE);

            // Listeners are set again on every bind so a recycled holder acts on its current row.
            View.OnClickListener clickListener = v -> ChatMessageAdapter.this.onBubbleClick(v);
            messageHolder.getBubbleLayout().setOnClickListener(clickListener);
            messageHolder.getReadReceiptView().setOnClickListener(clickListener);
            messageHolder.getMessageView().setOnClickListener(clickListener);

            // LinkMovementMethod makes links inside the formatted message text respond to taps.
            messageHolder.getMessageView().setMovementMethod(LinkMovementMethod.getInstance());
            View.OnLongClickListener longClickListener = v ->
                    ChatMessageAdapter.this.onBubbleLongClick(position, v);
            messageHolder.getMessageView().setOnLongClickListener(longClickListener);

        } else if ((holderType & DATE_TYPE) == DATE_TYPE) {
            DateViewHolder dateHolder = (DateViewHolder) holder;
            dateHolder.getDateView().setText(MessageTextFormatter.getMessageDescription(msg, context));
        }

        // Both holder kinds are cast to MessageViewHolder here, so each must be one for the date
        // header and unread marker to bind.
        MessageViewHolder messageHolder = (MessageViewHolder) holder;
        bindDateHeader(messageHolder, msg, nextMsg);
        if (nextMsg != null) {
            bindUnreadMarker(messageHolder, msg.getSentTime(), nextMsg.getSentTime());
        } else {
            bindUnreadMarker(messageHolder, msg.getSentTime(), null);
        }
    }

    @Override
    public @NonNull
    RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView;
        // The direction bit picks the layout: 0x2001 inflates the incoming layout, and 0x2002
        // fails the incoming test and inflates the outgoing one.
        if ((viewType & MESSAGE_TYPE) == MESSAGE_TYPE) {
            itemView = ((viewType & INCOMING_MESSAGE_TYPE) == INCOMING_MESSAGE_TYPE) ?
                    inflater.inflate(LayoutIds.chatMessageIncoming, parent, false) :
                    inflater.inflate(LayoutIds.chatMessageOutgoing, parent, false);
            return new ChatMessageViewHolder(itemView,
                    (viewType & INCOMING_MESSAGE_TYPE) == INCOMING_MESSAGE_TYPE ?
                            INCOMING_MESSAGE_TYPE : OUTGOING_MESSAGE_TYPE);
        } else {
            itemView = inflater.inflate(LayoutIds.chatSystemMessage, parent, false);
            return new DateViewHolder(itemView);
        }
    }

    @Override
    public long getItemId(int position) {
        // With stable ids enabled in the constructor, each row's id is its position.
        return position;
    }
}
