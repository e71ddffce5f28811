/*
 * Shows one chat conversation in an Android fragment: a message list, a text input with a send
 * button, a GIF picker, a header and a toolbar menu whose actions depend on whether the chat is
 * one-to-one or a group. onViewCreated reads the conversation id, an optional target message id
 * and a search query from the arguments, then setUpView wires the views, builds the adapter and
 * registers conversationListener with the ChatManager singleton. Message updates come back through
 * that listener, which refreshes the adapter, keeps the list pinned to the bottom, searches for
 * the target message and requests older pages until it is found. A background timeout thread hides
 * the pull-to-refresh spinner if no update arrives. The lifecycle methods add and remove the
 * keyboard layout listener, the presence subscriptions and the update listener.
 */
package app.conversation.ui;

import app.call.session.CallFeatureFlags;
import app.call.session.ChatManager;
import app.call.session.ConversationCallbacks;
import app.call.session.ConversationTracker;
import app.call.session.ConversationView;
import app.call.session.PresenceSubscription;
import app.log.Logger2;
import app.theme.ThemeColors2;
import app.ui.ColorIds;
import app.ui.DimenIds;
import app.ui.LayoutIds;
import app.ui.LayoutIds2;
import app.ui.StringIds;
import app.ui.ViewIds;
import app.ui.chat.ChatMessageAdapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belrito.android.common.activity.GiphyActivity;
import com.belrito.android.common.giphy.GifViews;
import com.belrito.android.common.giphy.GiphyImage;
import com.belrito.android.common.giphy.GiphyImageInfo;
import com.belrito.android.common.giphy.GiphyImageInfoList;
import com.cisco.uc.Contact;
import com.cisco.uc.Message;
import com.cisco.uc.Presence;
import com.cisco.uc.SendFile;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class ConversationFragment extends Fragment implements View.OnClickListener, MenuItem.OnMenuItemClickListener {

    /**
     * Tag for this class's Logger2 calls.
     */
    private static final String logTag = ConversationFragment.class.getSimpleName();

    private ChatMessageAdapter messageAdapter;
    private View rootView;
    private RecyclerView messageList;
    private EditText inputField;
    private TextView sendButton;
    private String conversationId;
    /**
     * Id of a message to scroll to once it has been loaded, read from the fragment arguments; null
     * or empty means no target.
     */
    private String targetMessageId;
    private boolean oneToOne;
    private ConversationView containerListener;
    /**
     * Looked up from ChatManager in onViewCreated; if it stays null the view is never set up and
     * the fragment leaves.
     */
    private ConversationTracker conversation;
    private View scrollDownView;
    /**
     * Full display height in pixels, read in onCreate and again on configuration changes; the
     * keyboard check in registerLayoutListener compares the visible frame against it.
     */
    private int screenHeight;
    private SwipeRefreshLayout refreshLayout;
    /**
     * At most one timeout runs at a time; the field is cleared on cancel so the next request can
     * start a new one.
     */
    private RefreshTimeoutThread refreshTimeoutThread;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    /**
     * Adapter item count seen at the last update; onMessagesUpdated uses it to work out how many
     * items arrived.
     */
    private int previousItemCount = 0;
    /**
     * Adapter position of the target message, or -1 while it has not been found. Once set it is
     * not searched for again.
     */
    private int targetPosition = -1;

    /**
     * Added only when the conversation was unread on entry. It hides the scroll-down prompt and
     * removes itself after the adapter reports that the unread marker is shown, so the check stops
     * running.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            if (messageAdapter.isUnreadMarkerShown()) {
                scrollDownView.setVisibility(View.GONE);
                messageList.removeOnScrollListener(this);
            }
        }
    };

    private PresenceSubscription presenceListener;

    /**
     * Callbacks registered with ChatManager in setUpView and cleared in onDestroy and before a
     * delete. Each method checks the fragment state first, because callbacks can arrive after the
     * fragment has been detached or while its activity is finishing.
     */
    private ConversationCallbacks conversationListener = new ConversationCallbacks() {
        @Override
        public String getConversationId() {
            return conversationId;
        }

        // Runs on the UI thread. The menu is rebuilt only when onConversationChanged found a
        // difference, but the header is refreshed on every call.
        private void refreshView(final boolean shouldUpdateMenu) {
            if (getActivity() == null || getActivity().isFinishing() || isDetached()) {
                return;
            }

            if (shouldUpdateMenu) {
                refreshOptionsMenu();
            }

            updateHeader();
        }

        @Override
        public void onConversationChanged() {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            // The comparison runs on the calling thread before posting, so the posted lambda only
            // carries the result.
            final boolean shouldUpdateMenu = menuNeedsUpdate();
            getActivity().runOnUiThread(() -> refreshView(shouldUpdateMenu));
        }

        @Override
        public void onMessagesUpdated() {
            // Updates that arrive while the fragment is not resumed are dropped; onResume
            // refreshes the header and the subscriptions, but the list itself is only reloaded by
            // the next update.
            if (isDetached() || !isResumed()) {
                return;
            }

            messageAdapter.refresh();
            updatePresenceSubscriptions();
            updateScrollDownVisibility();
            // previousItemCount is overwritten right away, so the check below compares against the
            // new total. Example: 10 items before and 15 now gives newItemsCount 5 and a threshold
            // of 15 - 6 = 9, so the list follows new messages only if item 9, the old last item,
            // was fully visible.
            int newItemsCount = messageAdapter.getItemCount() - previousItemCount;
            previousItemCount = messageAdapter.getItemCount();

            boolean targetMessagePresent = !TextUtils.isEmpty(targetMessageId) && targetPosition != -1;

            boolean scrollToTheEnd = ((LinearLayoutManager) messageList.getLayoutManager()).findLastCompletelyVisibleItemPosition() >= previousItemCount - (newItemsCount + 1);
            if (scrollToTheEnd) {
                int positionToScroll = messageAdapter.getItemCount() - 1;
                // On the first update in which the target id is found, the list jumps to it
                // instead of the end; later updates use the normal scroll to the end.
                if (!TextUtils.isEmpty(targetMessageId) && targetPosition == -1) { //target message given but not located yet
                    targetPosition = messageAdapter.findPositionById(targetMessageId);
                    if (targetPosition != -1 && !targetMessagePresent) { //the message was not present before scrolling
                        positionToScroll = targetPosition;
                    }
                }
                messageList.scrollToPosition(positionToScroll);
            }

            // Reading the conversation while it is shown keeps it marked read; notifyChanged lets
            // other ChatManager listeners see the change.
            if (conversation.isUnread()) {
                ChatManager.getInstance().markConversationRead(conversation.getConversation());
                Logger2.debug("ConversationUpdate", "onMessagesUpdated");
                ChatManager.getInstance().notifyChanged();
            }

            // An update has arrived, so the pending spinner timeout is no longer needed.
            cancelRefreshTimeout();

            //keep loading messages until the target message is found
            if (!TextUtils.isEmpty(targetMessageId) && targetPosition == -1) {
                // The target is still not among the loaded messages, so another page is requested
                // and the spinner stays on; this repeats on each update until findPositionById
                // returns a position.
                requestMessages();
            } else {
                refreshLayout.setRefreshing(false);
            }
        }
    };

    /**
     * Hides the refresh spinner if no update cancels it first. It sleeps one second at a time for
     * up to ten seconds, checking the flag after each sleep, so a cancel ends the wait within
     * about a second. After the loop it hides the spinner either way, if the fragment is still
     * attached.
     */
    private class RefreshTimeoutThread extends Thread {

        private boolean cancelled = false;

        void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            for (int i = 0; i < 10; i++) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {

                }

                if (cancelled) {
                    break;
                }
            }

            if (isDetached() || getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            getActivity().runOnUiThread(() -> hideRefreshSpinner());
        }

        private void hideRefreshSpinner() {
            // refreshLayout may still be null if the view was never set up, and the spinner may
            // already be off after an update.
            if (refreshLayout != null && refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * Pushes the title and, for one-to-one chats, the other person's contact id and email to the
     * container, then tints the header. The loop does not break, so if several contacts differ
     * from the self id the last one wins; group chats pass empty strings.
     */
    private void updateHeader() {
        if (containerListener != null) {
            String title = ChatManager.getInstance().getConversationTitle(conversation);
            String avatarData = "";
            String email = "";
            if (oneToOne) {
                for (Contact c : conversation.getConversation().getContactList()) {
                    if (!c.getContactId().equals(ChatManager.getInstance().getSelfContactId())) {
                        avatarData = c.getContactId();
                        email = c.getEmail();
                    }
                }
            }
            containerListener.startCall(title, avatarData, email, oneToOne);
        }

        // getView() is null before onCreateView and after the view is destroyed, so the tint step
        // is skipped then.
        View view = getView();
        if (view != null) {
            // Conversations with an external contact show the icon and use the highlight color for
            // both the icon and the header; others hide the icon and use the normal header color.
            if (ChatManager.getInstance().hasExternalContact(conversationId)) {
                view.findViewById(ViewIds.externalContactIcon).setVisibility(View.VISIBLE);
                DrawableCompat.setTint(((ImageView) view.findViewById(ViewIds.externalContactIcon)).getDrawable(), ChatManager.getInstance().getAvatarCache().getHighlightColor(getContext()));
                ViewCompat.setBackgroundTintList(view.findViewById(ViewIds.conversationHeader), ColorStateList.valueOf(ChatManager.getInstance().getAvatarCache().getHighlightColor(getContext())));
            } else {
                view.findViewById(ViewIds.externalContactIcon).setVisibility(View.GONE);
                ViewCompat.setBackgroundTintList(view.findViewById(ViewIds.conversationHeader), ColorStateList.valueOf(ChatManager.getInstance().getAvatarCache().getHeaderColor(getContext())));
            }
        }
    }

    /**
     * Called once from onViewCreated when the conversation exists. oneToOne must be set before
     * updateHeader and the menu code run, since both branch on it. The searchQuery is passed
     * straight to the adapter.
     */
    private void setUpView(@NonNull View view, String searchQuery) {
        oneToOne = conversation.getConversation().getOneToOne();
        updateHeader();
        ThemeColors2 colors = ChatManager.getInstance().getAvatarCache();

        sendButton = view.findViewById(ViewIds.sendButton);
        sendButton.setTextColor(colors.getAccentColor(getContext()));
        sendButton.setOnClickListener(this);
        // Send starts disabled and the text watcher below enables it only while the field has
        // text.
        sendButton.setEnabled(false);
        rootView.setBackgroundColor(colors.getBackgroundColor(getContext()));
        view.findViewById(ViewIds.inputContainer).setBackgroundColor(colors.getHeaderColor(getContext()));

        View announcementBanner = view.findViewById(ViewIds.announcementBanner);
        announcementBanner.setOnClickListener(this);
        announcementBanner.setBackgroundColor(colors.getHeaderColor(view.getContext()));
        // The banner shows only in announcement conversations where the user cannot manage the
        // conversation; managers and non-announcement chats hide it.
        if (conversation.getConversation().getIsAnnouncement() && !canManageConversation()) {
            announcementBanner.setVisibility(View.VISIBLE);
        } else {
            announcementBanner.setVisibility(View.GONE);
        }
        scrollDownView = view.findViewById(ViewIds.scrollDownContainer);
        Button scrollDown = view.findViewById(ViewIds.scrollDownButton);
        scrollDown.setOnClickListener(this);
        colors.styleButton(scrollDown);
        ((TextView) view.findViewById(ViewIds.scrollDownText)).setTextColor(colors.getSecondaryTextColor(view.getContext()));

        inputField = view.findViewById(ViewIds.messageInput);
        inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        inputField.setTextColor(colors.getPrimaryTextColor(view.getContext()));
        inputField.setHintTextColor(colors.getHintColor(view.getContext()));
        // The input follows ChatManager's calling flag at creation; setInputEnabled can change it
        // later.
        inputField.setEnabled(ChatManager.getInstance().isCallingEnabled());
        inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                sendButton.setEnabled(!TextUtils.isEmpty(editable.toString()));
            }
        });
        messageList = view.findViewById(ViewIds.messageList);
        messageList.setBackgroundColor(colors.getBackgroundColor(getContext()));

        // Registered before the adapter exists; onMessagesUpdated uses the adapter but returns
        // early until the fragment is resumed, which happens after this method finishes.
        ChatManager.getInstance().setConversationUpdateListener(conversationListener);
        Date firstUnreadMessageDate = null;

        // The last-activity date is read before the conversation is marked read and is handed to
        // the adapter, which uses it for the unread marker and the scroll-down prompt.
        if (conversation.isUnread()) {
            firstUnreadMessageDate = ChatManager.getInstance().getLastActivity(conversationId);
            ChatManager.getInstance().markConversationRead(conversation.getConversation());
            Logger2.debug("ConversationUpdate", "onViewCreated");
            ChatManager.getInstance().notifyChanged();
        }

        messageAdapter = new ChatMessageAdapter(view.getContext(), conversationId, this, firstUnreadMessageDate, searchQuery);
        messageList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                                       @NonNull RecyclerView.State state) {
                //extra space below the last message
                int position = parent.getChildAdapterPosition(view);
                // Only the last item gets the extra bottom padding. requireNonNull throws if the
                // RecyclerView has no adapter when offsets are computed.
                if (position == Objects.requireNonNull(parent.getAdapter()).getItemCount() - 1) {
                    outRect.bottom = (int) getResources().getDimension(DimenIds.messageListBottomPadding);
                }
            }
        });
        messageList.setLayoutManager(new LinearLayoutManager(view.getContext()));
        messageList.setItemAnimator(new DefaultItemAnimator());
        refreshLayout = view.findViewById(ViewIds.swipeRefresh);
        // Pull-to-refresh loads more messages through reloadMessages.
        refreshLayout.setOnRefreshListener(() -> reloadMessages());

        messageList.setAdapter(messageAdapter);

        // Seeds the item count used by onMessagesUpdated. With no items the list is not scrolled
        // here; the first update does it.
        previousItemCount = messageAdapter.getItemCount();
        if (previousItemCount > 0) {
            boolean targetMessagePresent = !TextUtils.isEmpty(targetMessageId) && targetPosition != -1;
            int positionToScroll = messageAdapter.getItemCount() - 1;
            if (!TextUtils.isEmpty(targetMessageId) && targetPosition == -1) { //target message given but not located yet
                targetPosition = messageAdapter.findPositionById(targetMessageId);
                if (targetPosition != -1 && !targetMessagePresent) { //the message was not present before scrolling
                    positionToScroll = targetPosition;
                }
            }
            messageList.scrollToPosition(positionToScroll);
        }

        // A first page of 1 to 19 messages triggers one more request after about a second. The
        // spinner is switched on unless the first message's type is 22. The request is made from
        // the background thread, which also starts the refresh timeout.
        if (messageAdapter.getItemCount() < 20 && messageAdapter.getItemCount() > 0) {
            Logger2.debug(logTag, "getNextMessagesForConversation");
            if (messageAdapter.getMessage(0).getType() != 22) {
                refreshLayout.setRefreshing(true);
            }

            // request more messages after a short delay
            new Thread() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {

                    }
                    requestMessages();
                }
            }.start();
        }

        // The scroll-down prompt and its listener are used only when there were unread messages on
        // entry.
        if (firstUnreadMessageDate != null) {
            messageList.addOnScrollListener(scrollListener);
            updateScrollDownVisibility();
        }
        // With presence enabled, one-to-one chats re-render the header on a presence change, while
        // groups re-render the whole list, since avatars appear per message.
        if (ChatManager.getInstance().isPresenceEnabled()) {
            presenceListener = new PresenceSubscription() {
                @Override
                public void onPresenceChanged(Presence presence) {
                    if (isDetached() || getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }
                    getActivity().runOnUiThread(() -> {
                        if (oneToOne) {
                            updateHeader();
                        } else {
                            messageAdapter.notifyDataSetChanged();
                        }
                    });
                }

                @Override
                public void onRefreshDue() {
                    if (isDetached() || getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }
                    getActivity().runOnUiThread(() -> {
                        refreshVisibleContacts();
                    });
                }

                private void refreshVisibleContacts() {
                    updatePresenceSubscriptions();
                }
            };
            // Groups subscribe by visible rows, so the subscription helper also watches scrolling;
            // one-to-one chats have a fixed contact set.
            if (!oneToOne) {
                presenceListener.attachScrollListener(messageList);
            }
            updatePresenceSubscriptions();
        }

        RecyclerView.ItemAnimator itemAnimator = messageList.getItemAnimator();
        // The animator set above is a DefaultItemAnimator, a SimpleItemAnimator subclass, so this
        // branch runs. Turning off change animations and zeroing durations makes refreshes rebind
        // rows in place.
        if (itemAnimator instanceof SimpleItemAnimator) {

            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
            ((SimpleItemAnimator) itemAnimator).setChangeDuration(0);
            ((SimpleItemAnimator) itemAnimator).setMoveDuration(0);
        }

        if (ChatManager.getInstance().isDialingEnabled()) {
            // Enter sends only when dialing is enabled; otherwise Enter goes to the multi-line
            // field as usual.
            inputField.setOnKeyListener((view1, i, keyEvent) -> onSendKeyPressed(view1, i, keyEvent));
        }

        // The GIF picker is offered only when ChatManager has a Giphy browser configured.
        if (ChatManager.getInstance().getGiphyBrowser() == null) {
            view.findViewById(ViewIds.giphyContainer).setVisibility(View.GONE);
        } else {
            view.findViewById(ViewIds.giphyContainer).setVisibility(View.VISIBLE);
            view.findViewById(ViewIds.giphyButton).setOnClickListener(this);
        }
    }

    /**
     * The prompt shows only while the unread marker is not shown and the adapter has a last-seen
     * position, that is, findLastSeenPosition returns other than -1.
     */
    private void updateScrollDownVisibility() {
        if (!messageAdapter.isUnreadMarkerShown() && messageAdapter.findLastSeenPosition() != -1) {
            scrollDownView.setVisibility(View.VISIBLE);
        } else {
            scrollDownView.setVisibility(View.GONE);
        }
    }

    private void hideKeyboard() {
        try {
            // getContext() is null once detached; any exception from here is logged rather than
            // thrown, so onDestroyView can always continue.
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(inputField.getApplicationWindowToken(), 0);
        } catch (Exception ex) {
            Logger2.errorWithCause(logTag, ex.getMessage(), ex);
        }
    }

    /**
     * Passes null because onPrepareOptionsMenu ignores its argument and rebuilds the toolbar's own
     * menu.
     */
    private void refreshOptionsMenu() {
        if (getActivity() != null) {
            onPrepareOptionsMenu(null);
        }
    }

    /**
     * Group conversations only: true when the conversation is not moderated or the user is one of its moderators.
     */
    private boolean canManageConversation() {
        // Returns false for a one-to-one chat and when no conversation is loaded; an unmoderated
        // group returns true; a moderated group returns true only if a moderator's email equals
        // the user's own email.
        if (conversation == null || conversation.getConversation().getOneToOne()) {
            return false;
        }
        if (conversation.getConversation().getIsModerated()) {
            for (Contact mod : ChatManager.getInstance().getModerators(conversationId)) {
                if (mod.getEmail().equals(ChatManager.getInstance().getSelfEmail())) {
                    return true;
                }
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * For a list whose first message has type 22 the spinner is turned off at once, but a request
     * is still made.
     */
    private void reloadMessages() {
        if (messageAdapter != null && messageAdapter.getItemCount() > 0 && messageAdapter.getMessage(0).getType() == 22) {
            refreshLayout.setRefreshing(false);
        }
        requestMessages();
    }

    /**
     * Returns false when send is disabled, so the key keeps its default handling. After a click
     * sends, the field is cleared and the watcher disables send, so later key events for the same
     * press also return false.
     */
    private boolean onSendKeyPressed(View view, int i, KeyEvent keyEvent) {
        if (!sendButton.isEnabled()) {
            return false;
        }

        boolean handled = false;
        // Only the Enter key code is handled; the event's action is not checked.
        if (KeyEvent.KEYCODE_ENTER == i) {
            // press enter: send the message
            sendButton.performClick();
            handled = true;
        }
        return handled;
    }

    private void goBack() {
        androidx.activity.ComponentActivity act = getActivity();
        if (null != act) {
            act.onBackPressed();
        }
    }

    /**
     * Requests the conversation messages
     */
    private void requestMessages() {
        // The reply arrives later through conversationListener.onMessagesUpdated, which cancels
        // the timeout started here.
        ChatManager.getInstance().refreshConversationAsync(conversation.getConversation());
        startRefreshTimeout();
    }

    /**
     * Called on every onStart and removed in onStop, so each start gets a fresh listener with
     * keyboardVisible reset to false.
     */
    private void registerLayoutListener() {
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

            private boolean keyboardVisible = false;
            private final Rect frame = new Rect();

            @Override
            public void onGlobalLayout() {
                if (messageAdapter == null) {
                    return;
                }
                final int messageCount = messageAdapter.getItemCount();
                // With no messages there is nothing to scroll to, so keyboard changes are ignored
                // until the list has content.
                if (messageCount <= 0) {
                    // Skip if current view has not been populated yet
                    return;
                }
                rootView.getWindowVisibleDisplayFrame(frame);
                double heightDiff = screenHeight - frame.height();

                // The keyboard counts as shown when more than 15% of the screen height is hidden.
                // Example: screenHeight 2000 gives a threshold of 300; a visible frame of 1400
                // gives a difference of 600, so visible is true.
                double topEstimate = screenHeight * 0.15;
                boolean visible = heightDiff > topEstimate;
                // Acts only on a change of state, and scrolls only when the keyboard appears, to
                // the target message if it is found now, otherwise to the last item.
                if (visible != keyboardVisible) {
                    keyboardVisible = visible;

                    if (visible) {
                        boolean targetMessagePresent = !TextUtils.isEmpty(targetMessageId) && targetPosition != -1;
                        int positionToScroll = messageCount - 1;
                        if (!TextUtils.isEmpty(targetMessageId) && targetPosition == -1) { //target message given but not located yet
                            targetPosition = messageAdapter.findPositionById(targetMessageId);
                            if (targetPosition != -1 && !targetMessagePresent) { //the message was not present before scrolling
                                positionToScroll = targetPosition;
                            }
                        }
                        messageList.smoothScrollToPosition(positionToScroll);
                    }
                }
            }
        };
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    private void sendText(String message) {
        // Sends text with no attachments. Clearing the field then fires the text watcher, which
        // disables send again.
        ChatManager.getInstance().sendMessage(conversation.getConversation(), message, new SendFile[0]);
        inputField.setText("");
    }

    /**
     * Mirrors onPrepareOptionsMenu without changing anything: it returns true as soon as any
     * item's title or visibility differs from what a rebuild would set. It returns false when
     * there is no toolbar, and true when the menu or toggle item is missing. Groups compare only
     * the toggle title.
     */
    private boolean menuNeedsUpdate() {
        boolean shouldUpdate = false;
        if (containerListener == null || containerListener.getToolbar() == null) {
            return false;
        }
        Menu menu = containerListener.getToolbar().getMenu();
        if (menu == null) {
            return true;
        }
        String toggleText = ChatManager.getInstance().isConversationPresent(conversationId) ? getString(StringIds.toggleActiveTitle) : getString(StringIds.toggleInactiveTitle);
        MenuItem toggleItem = menu.findItem(ViewIds.actionToggle);

        if (toggleItem != null) {
            if (!toggleItem.getTitle().toString().equals(toggleText)) {
                return true;
            }
        } else {
            return true;
        }
        if (!oneToOne) {
            return false;
        }
        // Default flags are used if every contact matches the user's own email. The first other
        // contact's flags then decide each item below.
        CallFeatureFlags flags = new CallFeatureFlags();
        for (Contact c : conversation.getConversation().getContactList()) {
            if (!c.getEmail().equals(ChatManager.getInstance().getSelfEmail())) {
                flags = ChatManager.getInstance().getContactInfo(c);
                break;
            }
        }
        if (menu.findItem(ViewIds.actionCallMobile).isVisible() != flags.isDefaultEnabled()) {
            return true;
        }
        if (menu.findItem(ViewIds.actionCallWork).isVisible() != flags.isDefaultEnabled()) {
            return true;
        }
        if (menu.findItem(ViewIds.actionVideoCall).isVisible() != flags.isVideoCallEnabled()) {
            return true;
        }
        if (menu.findItem(ViewIds.actionCall).isVisible() != flags.isCallEnabled()) {
            return true;
        }
        if (menu.findItem(ViewIds.actionSendEmail).isVisible() != flags.isDefaultEnabled()) {
            return true;
        }
        // Screen sharing also depends on the container's selected tab being 0, matching
        // onPrepareOptionsMenu.
        if (menu.findItem(ViewIds.actionShareScreen).isVisible()
                != (flags.isDefaultEnabled() && containerListener.getSelectedTab() == 0)
        ) {
            return true;
        }
        shouldUpdate = menu.findItem(ViewIds.actionViewContact).isVisible() != flags.isViewProfileEnabled();
        return shouldUpdate;
    }

    /**
     * A timeout that is already running is reused, so repeated requests do not extend the
     * ten-second window.
     */
    private void startRefreshTimeout() {
        if (refreshTimeoutThread == null) {
            refreshTimeoutThread = new RefreshTimeoutThread();
            refreshTimeoutThread.start();
        }
    }

    private void cancelRefreshTimeout() {
        if (refreshTimeoutThread != null) {
            refreshTimeoutThread.cancel();
            refreshTimeoutThread = null;
        }
    }

    /**
     * Does nothing until the conversation, presence listener, list and adapter all exist.
     * One-to-one chats subscribe every contact whose id differs from the user's own; groups
     * subscribe the authors of the currently visible rows, each id once. The whole list replaces
     * the previous subscription.
     */
    private void updatePresenceSubscriptions() {
        if (conversation != null && presenceListener != null && messageList != null && messageAdapter != null) {
            List<String> list = new ArrayList<>();

            if (oneToOne) {
                for (Contact c : conversation.getConversation().getContactList()) {
                    if (!c.getContactId().equals(ChatManager.getInstance().getSelfContactId())) {
                        list.add(c.getContactId());
                    }
                }
            } else {
                LinearLayoutManager layoutManager = (LinearLayoutManager) messageList.getLayoutManager();
                int start = layoutManager.findFirstVisibleItemPosition();
                int end = layoutManager.findLastVisibleItemPosition();

                for (int i = start; i <= end; i++) {
                    Message message = messageAdapter.getMessage(i);
                    if (message != null) {
                        String contactId = message.getContact().getContactId();
                        if (!list.contains(contactId)) {
                            list.add(contactId);
                        }
                    }
                }
            }

            presenceListener.subscribeContacts(list);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 6 matches the startActivityForResult call for the GIF picker in onClick;
        // cancelled results and missing extras are ignored.
        if (requestCode == 6 && resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
            GiphyImageInfo giph = (GiphyImageInfo) data.getExtras().get("SELECTED_GIPHY_FILE");

            if (giph != null) {
                GiphyImageInfoList igif = giph.getImages();
                GiphyImage fullGiphy = igif.getOriginal();
                GiphyImage placeholderGiphy = igif.getOriginalStill();

                // The attachment uses the original image URL, the still frame as a placeholder, a
                // name made from the original URL plus the GIF extension, and the original's size
                // and dimensions; it is sent with empty text.
                SendFile sf = new SendFile(fullGiphy.getUrl(), placeholderGiphy.getUrl(),
                        giph.getOriginalUrl() + GifViews.getGifExtension(), fullGiphy.getByteSize(),
                        fullGiphy.getWidth(), fullGiphy.getHeight());
                ChatManager.getInstance().sendMessage(conversation.getConversation(), "", new SendFile[]{sf});
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == ViewIds.sendButton)  {
            sendText(inputField.getText().toString());
        } else if (id == ViewIds.scrollDownButton) {
            int itemPosition = messageAdapter.findLastSeenPosition();
            // The bounds check stops the scroll when the adapter has no last-seen position (-1) or
            // reports one past the end.
            if (itemPosition > -1 && itemPosition < messageAdapter.getItemCount()) {
                messageList.smoothScrollToPosition(itemPosition);
            }
        } else if (id == ViewIds.unreadMessagesView) {
            updateScrollDownVisibility();
        } else if (id == ViewIds.giphyButton) {
            Intent giphyIntent = new Intent(getContext(), GiphyActivity.class);
            startActivityForResult(giphyIntent, 6);
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The display height changes on rotation; without this refresh the keyboard check would
        // compare against the old height.
        screenHeight = getResources().getDisplayMetrics().heightPixels;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Menu callbacks are enabled here, but onPrepareOptionsMenu builds the items on the
        // container's toolbar instead of the menu it is given.
        setHasOptionsMenu(true);
        screenHeight = getResources().getDisplayMetrics().heightPixels;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutIds.fragmentConversation, container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Stops ChatManager from calling back into this fragment once it is destroyed.
        ChatManager.getInstance().setConversationUpdateListener(null);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Runs before the view goes away, while inputField still has a window token.
        hideKeyboard();
        super.onDestroyView();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The update listener is cleared before deleting so no callbacks reach this fragment
        // during the delete; the activity then leaves with a back press unless it is already
        // finishing.
        if (id == ViewIds.actionDelete) {
            ChatManager.getInstance().setConversationUpdateListener(null);
            ChatManager.getInstance().deleteConversation(conversationId);
            if (getActivity() != null && !getActivity().isFinishing()) {
                getActivity().onBackPressed();
            }
        } else if (id == ViewIds.actionToggle) {
            ChatManager.getInstance().stopTyping(conversationId);
        } else if (id == ViewIds.actionConversationInfo) {
            containerListener.setSubtitle(conversationId);
        } else if (
            id == ViewIds.actionCall
            || id == ViewIds.actionSendEmail
            || id == ViewIds.actionViewContact
            || id == ViewIds.actionShareScreen
            || id == ViewIds.actionCallMobile
            || id == ViewIds.actionCallWork
            || id == ViewIds.actionVideoCall
            ) {
            // Contact actions go to the container for the first contact whose email differs from
            // the user's own; if there is none, nothing happens. The method returns true for every
            // item, listed or not.
            for (Contact c : conversation.getConversation().getContactList()) {
                if (!c.getEmail().equals(ChatManager.getInstance().getSelfEmail())) {
                    containerListener.showMessage(id, c.getContactId(), c.getEmail());
                    break;
                }
            }
        } else if (id == ViewIds.actionGroupMembers) {
            containerListener.setItemChecked(conversationId, false);
        } else if (id == ViewIds.actionEditConversation) {
            containerListener.setTitle(conversationId);
        }
        return true;
    }

    @Override
    public void onPause() {
        // Presence subscriptions last only while resumed; onResume subscribes again through
        // updatePresenceSubscriptions.
        if (presenceListener != null) {
            presenceListener.unsubscribeContacts();
        }

        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Logger2.debug("scf_menu", "onPrepare");

        // containerListener must be set before this runs, since the toolbar comes from it. The
        // menu is cleared and inflated again on every call, so each visibility below starts from
        // the layout defaults.
        final Toolbar toolbar = containerListener.getToolbar();
        toolbar.getMenu().clear();
        toolbar.inflateMenu(LayoutIds2.conversationMenu);

        menu = toolbar.getMenu();

        SpannableString title;
        // One-to-one chats label the delete item as delete and show call, email, share and profile
        // items from the other contact's flags; groups label it as leave and show members, plus
        // edit only for users who can manage the conversation.
        if (oneToOne) {
            title = new SpannableString(getString(StringIds.deleteConversation));
            CallFeatureFlags flags = new CallFeatureFlags();
            for (Contact c : conversation.getConversation().getContactList()) {
                if (!c.getEmail().equals(ChatManager.getInstance().getSelfEmail())) {
                    flags = ChatManager.getInstance().getContactInfo(c);
                    break;
                }
            }
            menu.findItem(ViewIds.actionCallMobile).setVisible(flags.isDefaultEnabled());
            menu.findItem(ViewIds.actionCallWork).setVisible(flags.isDefaultEnabled());
            menu.findItem(ViewIds.actionVideoCall).setVisible(flags.isVideoCallEnabled());
            menu.findItem(ViewIds.actionCall).setVisible(flags.isCallEnabled());
            menu.findItem(ViewIds.actionCall).setIcon(ChatManager.getInstance().getAvatarCache().getCallIconRes());
            menu.findItem(ViewIds.actionSendEmail).setVisible(flags.isDefaultEnabled());
            menu.findItem(ViewIds.actionShareScreen).setVisible(flags.isDefaultEnabled() && containerListener.getSelectedTab() == 0);
            menu.findItem(ViewIds.actionViewContact).setVisible(flags.isViewProfileEnabled());
        } else {
            title = new SpannableString(getString(StringIds.leaveConversation));
            menu.findItem(ViewIds.actionGroupMembers).setVisible(true);
            menu.findItem(ViewIds.actionEditConversation).setVisible(canManageConversation());
        }
        MenuItem deleteItem = menu.findItem(ViewIds.actionDelete);
        int color = ContextCompat.getColor(getContext(), ColorIds.deleteActionText);
        // The span covers the whole title, so the entire delete or leave label uses the delete
        // color.
        title.setSpan(new ForegroundColorSpan(color), 0, title.length(), 0);

        deleteItem.setTitle(title);
        deleteItem.setVisible(true);

        menu.findItem(ViewIds.actionToggle).setVisible(true);
        if (ChatManager.getInstance().isConversationPresent(conversationId)) {
            menu.findItem(ViewIds.actionToggle).setTitle(StringIds.toggleActiveTitle);
        } else {
            menu.findItem(ViewIds.actionToggle).setTitle(StringIds.toggleInactiveTitle);
        }
        menu.findItem(ViewIds.actionConversationInfo).setVisible(true);
        Logger2.debug("scf_menu", " inflateMenu " + toolbar.getMenu().size());
        // Toolbar clicks go straight to onOptionsItemSelected.
        toolbar.setOnMenuItemClickListener(this::onOptionsItemSelected);
    }


    @Override
    public void onResume() {
        super.onResume();

        // The conversation is null when the arguments were missing or the lookup failed; the
        // refreshes are skipped then.
        if (conversation != null) {
            refreshOptionsMenu();
            updateHeader();
            updatePresenceSubscriptions();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Paired with the removal in onStop, so only one layout listener is attached while
        // started.
        registerLayoutListener();
    }

    @Override
    public void onStop() {
        // rootView comes from onCreateView and is set before onStart, so it is not null here.
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);

        super.onStop();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle bundle = getArguments();
        String searchQuery = null;

        if (bundle != null) {
            // The ids come from the arguments; with no arguments the conversation stays null and
            // the fragment leaves.
            conversationId = bundle.getString("conversation_id");
            targetMessageId = bundle.getString("target_message_id");

            conversation = ChatManager.getInstance().getChatBean(conversationId);
            searchQuery = bundle.getString("search_query");
        }

        if (conversation != null) {
            setUpView(view, searchQuery);
        } else if (getActivity() != null && !isDetached()) {
            getActivity().runOnUiThread(() -> goBack());
        }
    }

    /**
     * Safe before setup: the call is ignored until setUpView has found the input field.
     */
    public void setInputEnabled(boolean isEnabled) {
        if (inputField != null) {
            inputField.setEnabled(isEnabled);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Becoming visible marks an unread conversation read, the same way setUpView and
        // onMessagesUpdated do.
        if (isVisibleToUser) {
            if (conversation != null && conversation.isUnread()) {
                ChatManager.getInstance().markConversationRead(conversation.getConversation());
                Logger2.debug("ConversationUpdate", "setUserVisibleHint");
                ChatManager.getInstance().notifyChanged();
            }
        }
    }

    /**
     * The container must be set before the menu is prepared; updateHeader skips the header push
     * while it is null.
     */
    public void setContainerListener(ConversationView listener) {
        containerListener = listener;
    }
}
