/*
 * Collects the app's view ids used by the chat screens, so code can call findViewById with these
 * names. An R.id value is shared by every layout that declares the same android:id. findViewById
 * therefore returns whichever matching view it finds under the view it is called on.
 */
package app.ui;

import com.belrito.ucaas.beta.R;

/**
 * View ids of the chat screens.
 */
public final class ViewIds {

    /**
     * The ids are plain ints, so view.getId() == ViewIds.menuList only holds for views declared
     * with that android:id.
     */
    public static final int menuList = R.id.menuList;
    public static final int attachmentThumbnail = R.id.attachmentThumbnail;
    public static final int attachmentFileIcon = R.id.attachmentFileIcon;
    public static final int attachmentSize = R.id.attachmentSize;
    public static final int attachmentDownloadIcon = R.id.attachmentDownloadIcon;
    public static final int attachmentErrorIcon = R.id.attachmentErrorIcon;
    public static final int attachmentProgress = R.id.attachmentProgress;
    public static final int attachmentTitle = R.id.attachmentTitle;
    public static final int menuItemTitle = R.id.menuItemTitle;
    public static final int avatarImage = R.id.avatarImage;
    public static final int senderText = R.id.senderText;
    public static final int statusView = R.id.statusView;
    public static final int timeText = R.id.timeText;
    public static final int readReceiptView = R.id.readReceiptView;
    public static final int iconImage = R.id.iconImage;
    public static final int bubbleLayout = R.id.bubbleLayout;
    public static final int messageText = R.id.messageText;
    public static final int footerLayout = R.id.footerLayout;
    public static final int dateText = R.id.dateText;
    public static final int rootLayout = R.id.rootLayout;
    public static final int contentLayout = R.id.contentLayout;
    public static final int titleText = R.id.titleText;
    public static final int titleLayout = R.id.titleLayout;
    public static final int headerDivider = R.id.headerDivider;
    public static final int headerText = R.id.headerText;
    public static final int recyclerClickHelper = R.id.recyclerClickHelper;
    /**
     * R.id values are not tied to views. The action ids below compare equally with
     * MenuItem.getItemId if a menu resource declares them.
     */
    public static final int actionSearch = R.id.actionSearch;
    public static final int searchCloseButton = R.id.searchCloseButton;
    public static final int placeholder = R.id.placeholder;
    public static final int resultList = R.id.resultList;
    public static final int externalContactIcon = R.id.externalContactIcon;
    public static final int conversationHeader = R.id.conversationHeader;
    public static final int sendButton = R.id.sendButton;
    public static final int inputContainer = R.id.inputContainer;
    public static final int announcementBanner = R.id.announcementBanner;
    public static final int scrollDownContainer = R.id.scrollDownContainer;
    public static final int scrollDownButton = R.id.scrollDownButton;
    public static final int scrollDownText = R.id.scrollDownText;
    public static final int messageInput = R.id.messageInput;
    public static final int messageList = R.id.messageList;
    public static final int swipeRefresh = R.id.swipeRefresh;
    public static final int giphyContainer = R.id.giphyContainer;
    public static final int giphyButton = R.id.giphyButton;
    public static final int actionToggle = R.id.actionToggle;
    public static final int actionCallMobile = R.id.actionCallMobile;
    public static final int actionCallWork = R.id.actionCallWork;
    public static final int actionVideoCall = R.id.actionVideoCall;
    public static final int actionCall = R.id.actionCall;
    public static final int actionSendEmail = R.id.actionSendEmail;
    public static final int actionShareScreen = R.id.actionShareScreen;
    public static final int actionViewContact = R.id.actionViewContact;
    public static final int unreadMessagesView = R.id.unreadMessagesView;
    public static final int actionDelete = R.id.actionDelete;
    public static final int actionConversationInfo = R.id.actionConversationInfo;
    public static final int actionGroupMembers = R.id.actionGroupMembers;
    public static final int actionEditConversation = R.id.actionEditConversation;
    /**
     * This is the same R.id.toolbar as CallViewIds.toolbar, so the chat and call screens look up
     * one shared id.
     */
    public static final int toolbar = R.id.toolbar;
    /**
     * toolbarTitle here and toolbar_title below are two different ids, as are toolbar_subtitle and
     * the snake_case gif_ ids. Using the wrong spelling makes findViewById return null or a
     * different view.
     */
    public static final int toolbarTitle = R.id.toolbarTitle;
    public static final int inputLabel = R.id.inputLabel;
    public static final int titleInput = R.id.titleInput;
    public static final int actionSave = R.id.actionSave;
    public static final int hintText = R.id.hintText;
    public static final int modeLayout = R.id.modeLayout;
    public static final int recordingSwitch = R.id.recordingSwitch;
    public static final int modeListView = R.id.modeListView;
    public static final int descriptionText = R.id.descriptionText;
    public static final int linkText = R.id.linkText;
    public static final int closeItem = R.id.closeItem;
    public static final int modeCheckBox = R.id.modeCheckBox;
    /**
     * The snake_case ids from here on mirror snake_case android:id names in their layouts.
     */
    public static final int toolbar_title = R.id.toolbar_title;
    public static final int toolbar_subtitle = R.id.toolbar_subtitle;
    public static final int gif_animated_view = R.id.gif_animated_view;
    public static final int gif_still_view = R.id.gif_still_view;
    public static final int gif_overlay = R.id.gif_overlay;
}
