package org.belrito.iris.fragments;

import app.log.Logger2;
import app.xsi.contact.Contact2;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.disposables.Disposable;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.JID;
import com.belrito.android.umslibrary.model.MUCParticipant;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.request.SendMessageRequest;
import com.belrito.ucaas.beta.R;

import app.analytics.AnalyticsTracker;
import app.contacts.MessageHistoryManager;
import app.ui.calldialog.CallDialogFragment;
import app.directory.HttpManager;
import app.listeners.DayViewTimer;
import app.viewmodel.ContactViewModel;
import app.viewmodel.MessageBeanViewModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.belrito.iris.activity.BaseIrisActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.ChatAdapter;
import org.belrito.iris.crop.ImageCropper;
import org.belrito.iris.customviews.WrapContentLinearLayoutManager;
import org.belrito.iris.customviews.ListDividerDecoration;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.datamodel.db.ConversationMember;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.FeatureManager;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

/**
 * Shows one conversation thread and its compose bar, toolbar and menu. What is shown depends on
 * chatType: chat, SMS, groupchat, groupchatad, groupalias, groupbroadcast or groupalert.
 */
public class ChatFragment extends BaseFragment implements View.OnClickListener, MenuItem.OnMenuItemClickListener {

    public static final String TAG = ChatFragment.class.getSimpleName();

    private View rootView;
    private RecyclerView chatListView;
    private LinearLayoutManager layoutManager;
    private ChatAdapter chatAdapter;
    private ArrayList<DayViewTimer> chatItemList;
    private EditText composeEditText;
    private TextView sendButton;
    private ImageView helpIcon;
    private View composeView;
    private View readOnlyView;
    private TextView readOnlyMessage;
    private String chatJid;
    private String windowId;
    /**
     * Set from a search query; the list scrolls to this message once and then clears it.
     */
    private String scrollToMsgId;
    private String displayName;
    private String contactDetail;
    private ContentObserver contentObserver = null;
    private Handler handler = new Handler();
    private MessageHistoryManager messageHistoryManager;
    private TextView toolbarTitle;
    private TextView toolbarSubtitle;
    private Toolbar toolbar;
    private String chatType;
    private PresenceBean presence;
    private String queryString;
    private String actionString;
    private View.OnClickListener navigationClickListener;
    private List<ConversationMember> memberList;
    private String domain;
    private MessageBean chatMessage;
    private boolean pagingEnabled = false;
    /**
     * Other members of an alias, broadcast or alert thread, filled by updateGroupSubtitle.
     */
    private ArrayList<org.belrito.iris.datamodel.db.Contact2> participants;
    private ImageView broadcastIcon;
    private ImageView sendMediaIcon;
    private TextView replyToView;
    private MessageBeanViewModel messageViewModel;
    private ContactViewModel contactViewModel;
    private Contact2 currentContactInfo;
    private TextView joinRoomButton;
    private Button webexJoinRoomButton;
    private RelativeLayout webexJoinRoomLayout;
    private View joinRoomParent;
    private boolean canSendMessages = true; // Whether the send button may be enabled
    private TextView webexMeetingText;
    /**
     * Screen height in pixels from display metrics, used as the base for keyboard detection.
     */
    private int screenHeight;
    private Disposable keyboardDisposable;

   private final Observer<List<DayViewTimer>> chatItemsObserver = this::onChatItemsChanged;
   /**
    * Null emissions are ignored. Each new bean rebuilds the chat state through loadMessage.
    */
   private final Observer<MessageBean> messageBeanObserver = new Observer<MessageBean>() {
        @Override
        public void onChanged(@Nullable MessageBean messageBean) {
            if (messageBean != null) {
                chatMessage = messageBean;

                loadMessage();
            }
        }
    };
   private final Observer<Contact2> contactInfoObserver = new Observer<Contact2>() {

        @Override
        public void onChanged(@Nullable Contact2 contactInfo) {
            currentContactInfo = contactInfo;

            // The contact is also published through Utils for code outside this fragment.
            Utils.setCurrentContactInfo(currentContactInfo);
        }
    };
    /**
     * The failed message bean is stored in the error icon's tag, and "try again" resends its body
     * under the same msgId.
     */
    private void showResendDialog(View view) {
        final MessageBean bean = (MessageBean) view.getTag();

        Utils.showAlertDialog(getActivity(), getActivity().getString(R.string.error),
                getActivity().getString(R.string.unable_to_deliver_message),
                getActivity().getString(R.string.try_again),
                getActivity().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (bean != null) {
                            sendMessage(bean.getBody(), bean.getMsgId());
                        }
                    }
                });
    }

    /**
     * Uses the application context so it still works while the fragment is detaching. Failures are
     * only logged.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getAppContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(composeEditText.getApplicationWindowToken(), 0);
        } catch (Exception e1) {
            Logger2.errorWithCause(TAG, e1.getMessage(), e1);
        }
    }
    private void refreshOptionsMenu() {
        if (getActivity() != null) {
            boolean isReplyMsg = ((HomeScreenActivity) getActivity()).getLandingPage() == DeploymentModel.TargetType.MESSAGING;
            boolean iSTablet = getResources().getBoolean(R.bool.isTablet);

            // Phones whose landing page is messaging use the activity menu. Tablets and other
            // landing pages prepare the toolbar menu directly.
            if (!isReplyMsg || iSTablet) {
                if (toolbar != null) {
                    onPrepareOptionsMenu(toolbar.getMenu());
                }
            } else {
                getActivity().invalidateOptionsMenu();
            }
        }
    }

    // Emits whether the soft keyboard is shown
    private void observeKeyboard(ObservableEmitter<Boolean> emitter) throws Exception {
        ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            private final Rect visibleFrame = new Rect();

            @Override
            public void onGlobalLayout() {
                rootView.getWindowVisibleDisplayFrame(visibleFrame);

                // The keyboard counts as open when the visible frame is more than 15% shorter than
                // the screen. With screenHeight 2000, a visible height of 1600 leaves 400, which
                // is over 300, so this emits true.
                if (screenHeight - visibleFrame.height() > screenHeight * 0.15) {
                    //Keyboard is opened
                    emitter.onNext(true);
                } else {
                    emitter.onNext(false);
                }
            }
        };

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        // Disposing the subscription removes the global layout listener, so the listener does not
        // outlive the subscription that onStop disposes.
        emitter.setCancellable(() -> removeLayoutListener(layoutListener));
    }

    private void onKeyboardVisibilityChanged(Boolean status) throws Exception {
        if (status) {
            if (chatAdapter != null && chatAdapter.getItemCount() > 0) {
                // Scrolls to the end so the newest message stays above the keyboard.
                layoutManager.smoothScrollToPosition(chatListView, null, chatAdapter.getItemCount());
            }
        }
    }


    private void openContactProfile(String jid) {
        if (TextUtils.isEmpty(jid) || getActivity() == null) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("contactId", jid);
        bundle.putString("msgType", chatMessage.getType());

        ((HomeScreenActivity) getActivity()).openContactFromBundle(bundle);
    }

    private void removeLayoutListener(ViewTreeObserver.OnGlobalLayoutListener layoutListener) throws Exception {
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    }

    private void onJoinRoomError(Object error) throws Exception {
        Utils.showToast(getActivity(), getString(R.string.unable_to_process), Toast.LENGTH_LONG);
        Utils.hideProgressDialog();

        // The Join UI is restored only if the room is still inactive, so a join that succeeded
        // despite the error keeps the compose bar.
        if (!app.contacts.MUCManager.getInstance().isRoomActive(chatJid)) {
            composeView.setVisibility(View.GONE);
            setJoinRoomVisibility(View.VISIBLE);
            joinRoomButton.setText(R.string.join_room);
        }
    }

    private void onMenuJoinRoomError(Object error) throws Exception {
        Utils.showToast(getActivity(), getString(R.string.unable_to_process), Toast.LENGTH_LONG);
        Utils.hideProgressDialog();

        if (!app.contacts.MUCManager.getInstance().isRoomActive(chatJid)) {
            composeView.setVisibility(View.GONE);
            setJoinRoomVisibility(View.VISIBLE);
            joinRoomButton.setText(R.string.join_room);
        }
    }

    /**
     * Saves an empty outgoing one-to-one bean so the conversation window exists before it is
     * opened.
     */
    private void startChat(String impId) {

       MessageBean bean = new MessageBean();
        bean.setBody("");
        bean.setFrom(HttpManager.getInstance().getUserJid());
        bean.setTo(impId);
        bean.setType("chat");
        bean.setLang(Utils.getLanguage());
        bean.setCreatedTs(System.currentTimeMillis());
        bean.setIsSender(true);

        if (app.contacts.MessageHistoryManager.getInstance() != null) {
            app.contacts.MessageHistoryManager.getInstance().saveMessage(bean);
        }

        ((HomeScreenActivity) getActivity()).openConversation(bean);
    }

    private void showParticipantsDialog() {
        Logger2.debug(TAG, "Launching Participants Fragment");
        ParticipantsDialogFragment dialog = new ParticipantsDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putString("roomId", chatJid);
        dialog.setArguments(bundle);

        dialog.setOnDismissListener2(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                Utils.hideProgressDialog();
            }
        });

        BaseIrisActivity activity = getIrisActivity();

        if (activity != null) {
            activity.getDialogManager().showDialog(dialog, getChildFragmentManager(), ParticipantsDialogFragment.TAG);
        }
    }

    /**
     * Alias, broadcast and alert threads show the participants that updateGroupSubtitle collected.
     * Rooms open the participants dialog for chatJid.
     */
    private void showParticipants() {
        if (chatType.equalsIgnoreCase("groupalias") ||
                chatType.equalsIgnoreCase("groupbroadcast") ||
                chatType.equalsIgnoreCase("groupalert")) {
            if (getResources().getBoolean(R.bool.isTablet)) {
                Bundle rbundle = new Bundle();
                rbundle.putInt("fragmentId", 2001);
                rbundle.putSerializable("participantList", participants);

                ((HomeScreenActivity) getActivity()).showCommonDialog(rbundle);
            } else {
                ((HomeScreenActivity) getActivity()).showGroupMemberList(participants, null);
            }
        } else {
            showParticipantsDialog();
        }
    }

    private void showProfile(String jid) {

        if (getContext() == null) {
            return;
        }

        // The profile is opened on the main looper, so this may be called from any thread.
        Handler mainHandler = new Handler(getContext().getMainLooper());

        mainHandler.post(() -> {
            openContactProfile(jid);
        });
    }

    private void openSenderProfile(MessageBean bean ) {
        String imId;

        String type = bean.getType();
        if (type.equalsIgnoreCase("groupchat") ||
                type.equalsIgnoreCase("groupchatad")) {
            // In rooms the participant nickname names the sender, and the bare from address is the
            // fallback.
            if (!TextUtils.isEmpty(bean.getParticipant())) {
                imId = bean.getParticipant();
            } else {
                imId = bean.getFrom();
            }
        } else {
            imId = bean.getFrom();
        }

        if (!TextUtils.isEmpty(imId)) {
            Bundle bundle = new Bundle();
            bundle.putString("msgType", chatMessage.getType());
            bundle.putString("contactId", imId);

            if (type.equalsIgnoreCase("groupchat") ||
                    type.equalsIgnoreCase("groupchatad")) {
                MUCParticipant participant = new MUCParticipant();
                participant.setNickname(bean.getParticipant());

                // Guests get a display name built from the guest first and last names on the
                // message.
                if (participant.isGuest()) {
                    String guestDisplayName = Utils.getGuestDisplayName(bean.getGuestFirst(), bean.getGuestLast());
                    bundle.putString("guestDisplayName", guestDisplayName);
                }
            }

            ((HomeScreenActivity) getIrisActivity()).openContactFromBundle(bundle);
        }
    }

    private void trackMessageSent(MessageBean bean) {
        String type = bean.getType();
        // Integer.MIN_VALUE marks a message without a member list, so analytics can tell it apart
        // from an empty list.
        int roomType = Integer.MIN_VALUE;

        if (bean.getMembers() != null) {
            roomType = bean.getMembers().size();
        }

        AnalyticsTracker.getInstance().trackSendMessage(type, roomType);
    }
    private void subscribeKeyboardEvents() {
        // The null check stops repeated onStart calls from attaching a second layout listener
        // while a subscription exists.
        if (keyboardDisposable == null) {
            // distinctUntilChanged drops repeated values from every layout pass, so the list
            // scrolls once per keyboard show and not on each relayout.
            keyboardDisposable = Observable.<Boolean>create(emitter -> observeKeyboard(emitter))
                    .distinctUntilChanged()
                    .subscribe( enabled -> onKeyboardVisibilityChanged(enabled));
        }
    }

    private void updateRoomViews() {
        if ("groupchat".equalsIgnoreCase(chatType)) {
            Utils.hideProgressDialog();

            // The room's owner id is the recipient for sent messages and the sender for received
            // ones. Non-groupchat beans use contactId.
            String to;
            if ("groupchat".equalsIgnoreCase(chatMessage.getType())) {
                if (chatMessage.isSender()) {
                    to = chatMessage.getTo();
                } else {
                    to = chatMessage.getFrom();
                }
            } else {
                to = chatMessage.getContactId();
            }

            int roomStatus = app.contacts.RoomManager.getInstance().getRoomStatusForImpId(to);
            String webexUrl = app.contacts.RoomManager.getInstance().getWebexMeetingsUrl(null, to);

            // Joining in place needs integrated IM. An inactive room gets the Join button instead
            // of the compose bar.
            if (roomStatus == 1 && FeatureManager.getInstance().hasIntegratedIm()) {
                webexJoinRoomLayout.setVisibility(View.GONE);
                if (app.contacts.MUCManager.getInstance().isRoomActive(chatJid)) {
                    setJoinRoomVisibility(View.GONE);
                    composeView.setVisibility(View.VISIBLE);
                    joinRoomButton.setText(R.string.join_room);

                    refreshActiveRoom();

                    readOnlyView.setVisibility(View.GONE);
                }
                else {
                    composeView.setVisibility(View.GONE);
                    setJoinRoomVisibility(View.VISIBLE);
                    joinRoomButton.setVisibility(View.VISIBLE);
                    joinRoomButton.setText(R.string.join_room);

                    readOnlyView.setVisibility(View.GONE);
                }
            } else if (roomStatus == 2)  {
                if (!TextUtils.isEmpty(webexUrl)) {
                    String guestMessage = "<a href='" + webexUrl + "'> " + getString(R.string.webex_my_personal_room) + "</a>";
                }

                composeView.setVisibility(View.GONE);
                setJoinRoomVisibility(View.VISIBLE);
                joinRoomButton.setVisibility(View.GONE);

                webexJoinRoomLayout.setVisibility(View.VISIBLE);
                webexJoinRoomButton.setVisibility(View.VISIBLE);
                webexMeetingText.setVisibility(View.VISIBLE);

                readOnlyView.setVisibility(View.GONE);

            } else {
                webexJoinRoomLayout.setVisibility(View.GONE);

                composeView.setVisibility(View.GONE);
                setJoinRoomVisibility(View.GONE);

                readOnlyView.setVisibility(View.VISIBLE);
                readOnlyMessage.setText(getString(R.string.read_only));
                readOnlyMessage.setTextColor(DynamicBranding.getBrandedColor(readOnlyMessage.getContext(), R.color.DimmedText));
                helpIcon.setVisibility(View.VISIBLE);
            }

            // A status of -1 also shows the read-only bar on top of whatever the branches above
            // chose.
            if (roomStatus == -1 ) {
                readOnlyView.setVisibility(View.VISIBLE);
            }

            refreshOptionsMenu();
        }
    }

    /**
     * Reloads chatMessage from history by msgId, falling back to a copy of the bean that was
     * passed in, then derives the chat identity and schedules view setup.
     */
    private void loadMessage() {
        MessageBean bean = messageHistoryManager.getMessage(chatMessage.getMsgId());

        if (bean != null) {
            if ("SMS".equalsIgnoreCase(chatMessage.getCustomType())) {
                // For SMS threads the custom type from the incoming bean overrides the stored
                // type, so the SMS branches below still apply.
                bean.setType(chatMessage.getCustomType());//So it wont replace the SMS message type with the stored one
            }
            chatMessage = bean;
        } else {
            chatMessage = new MessageBean(chatMessage);
        }

        windowId = chatMessage.getWindowId();
        domain = chatMessage.getDomain();
        chatType = chatMessage.getType();

        if (Utils.isSentByMe(chatMessage)) {
            chatJid = chatMessage.getTo();
        } else {
            chatJid = chatMessage.getFrom();
        }

        // For room chats the peer JID is replaced by the room chat id. If RoomManager has no room
        // id, the window id is used instead.
        if ("groupchat".equalsIgnoreCase(chatType)) {
            String roomChatId = app.contacts.RoomManager.getInstance().getRoomChatId(null, chatJid);
            if (roomChatId != null) {
                chatJid = roomChatId;
            } else {
                chatJid = chatMessage.getWindowId();
            }
        }

        // Precondition: the arguments must carry a "chatwindowBundle" bundle. The bundle is read
        // without a null check.
        Bundle bundle = getArguments().getBundle("chatwindowBundle");

        // If we get just the msgId then we have to extract the chat message of that.
        queryString = (String) bundle.get("queryString");
        // If we get just the action to join then we have to join the chat
        actionString = (String) bundle.get("actionString");

        // A query string means the thread was opened from a search, so the list scrolls to this
        // message once instead of to the end.
        if (!TextUtils.isEmpty(queryString)) {
            scrollToMsgId = chatMessage.getMsgId();
        }

        // Only alias, alert and broadcast threads carry a member list, and sendMessage addresses
        // those members.
        if (!TextUtils.isEmpty(chatType) && ("groupalias".equalsIgnoreCase(chatType) ||
                "groupalert".equalsIgnoreCase(chatType) ||
                "groupbroadcast".equalsIgnoreCase(chatType))) {
            memberList = chatMessage.getMemberList();
        }

        if (chatMessage != null) {
            String contactId;
            if ("groupchat".equalsIgnoreCase(chatType)) {
                contactId = chatMessage.isSender() ? chatMessage.getTo() : chatMessage.getFrom();
            } else {
                contactId = chatMessage.getContactId();
            }

            contactViewModel.getContact(contactId).observe(this, contactInfoObserver);
        }

        // initViews and the thread observer run 210 ms after loadMessage. onDestroyView removes
        // this callback, and the null checks skip it when the fragment has lost its arguments or
        // activity in the meantime.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (getArguments() != null && getActivity() != null) {
                    initViews(getView());
                    messageViewModel.getThread(windowId).observe(ChatFragment.this, chatItemsObserver);
                    if (!TextUtils.isEmpty(actionString)) {
                        if (actionString.equalsIgnoreCase("join")) {
                            joinRoomIfAvailable();
                        }
                    }

                }
            }
        }, 210L);

        // refreshActiveRoom fetches participants only when the MUC room is already active.
        prepareComposeView();

        refreshActiveRoom();
    }

    /**
     * Starts a one-to-one chat with the broadcast sender by saving an empty outgoing bean and
     * opening its conversation.
     */
    private void replyToSender() {
        MessageBean bean = new MessageBean();
        bean.setBody("");
        bean.setFrom(HttpManager.getInstance().getUserJid());
        bean.setTo(chatMessage.getFrom());
        bean.setType("chat");
        bean.setLang(Utils.getLanguage());
        bean.setCreatedTs(System.currentTimeMillis());
        bean.setIsSender(true);

        MessageHistoryManager.getInstance().saveMessage(bean);

        ((HomeScreenActivity) getActivity()).openConversation(bean);
    }

    private void refreshActiveRoom() {

        if (app.contacts.MUCManager.getInstance().isRoomActive(chatJid)) {
            app.contacts.MUCManager.getInstance().fetchParticipants(chatJid, null);
        }
    }

    private void sendMessage(final String composedText, final String msgId) {

        final MessageBean bean = new MessageBean();
        bean.setTo(chatJid);
        bean.setType(chatType);
        bean.setLang(Utils.getLanguage());
        bean.setBody(composedText);

        // On a resend the original msgId is reused so the retry matches the failed message. A
        // fresh send gets a random UUID.
        if (msgId != null) {
            bean.setMsgId(msgId);
        } else {
            bean.setMsgId(UUID.randomUUID().toString());
        }

        bean.setWindowId(windowId);

        // Members are turned into JIDs and duplicates are dropped through list.contains, so JID
        // equality decides what counts as the same member.
        if (memberList != null) {
            ArrayList<JID> list = new ArrayList<>();
            for (ConversationMember member : memberList) {
                JID jid = new JID(member.getNormalizedMemberId());
                if (!list.contains(jid)) {
                    list.add(jid);
                }
            }

            bean.setMembers(list);
        }

        bean.setDomain(domain);
        bean.setFrom(HttpManager.getInstance().getUserJid());
        bean.setContactId(chatJid);
        bean.setCreatedTs(System.currentTimeMillis());

        SendMessageRequest request = new SendMessageRequest();
        request.setMessage(bean);

        trackMessageSent(bean);
        HttpManager.getInstance().sendMessage(request);

        // Clearing the text fires the TextWatcher, which disables the send button again.
        composeEditText.setText("");
    }

    /**
     * The status string is built from presenceType, and the subtitle stays hidden while the
     * new-call screen is shown.
     */
    private void showPresence(PresenceBean.PresenceStatus presenceType) {
        if (app.contacts.NetworkState.getInstance().isNetworkConnected(getActivity())) {
            toolbarSubtitle.setVisibility(isNewCallShown() ? View.GONE : View.VISIBLE);

            presence = new PresenceBean(app.contacts.PresenceManager2.getStatusString(presenceType));
            app.contacts.PresenceManager2.getInstance().showPresence(toolbarSubtitle, presence, false);
        } else {
            toolbarSubtitle.setVisibility(View.GONE);
        }
    }

    private void setJoinRoomVisibility(int visibility) {
        joinRoomParent.setVisibility(visibility);
    }


    private void updateToolbar(MessageBean detail) {

        Activity activity = getActivity();
        //check if the activity is not null to avoid null pointer exception
        if (activity == null)
            return;

        if(isRemoving()){
            return;
        }

        if (!TextUtils.isEmpty(chatType)) {
            String imId = null;
            if ("groupchat".equalsIgnoreCase(chatType)) {
                imId = detail.getFrom();
            } else {
                imId = detail.getContactId();
            }

            org.belrito.iris.datamodel.db.Contact2 contact = null;
            if (!TextUtils.isEmpty(imId)) {
                contact = app.contacts.ContactsManager.getInstance().getContactByJid(imId);
            }

            // SMS peers are identified by phone number, so a failed JID lookup retries by number.
            if (contact == null) {
                if (chatType.equalsIgnoreCase("SMS")) {
                    contact = app.contacts.ContactsManager.getInstance().getContactByNumber(detail.getContactId());
                }
            } else {
                String name = null;
                if (contact.getContactDetail() != null) {
                    name = contact.getContactDetail().getTitle();
                }
                contactDetail = name;
            }

            if (contact != null) {
                displayName = Utils.getContactName(contact);
            }

            // When no contact name is found, the raw contact id is shown as the title.
            if (TextUtils.isEmpty(displayName)) {
                displayName = detail.getContactId();
            }

            // With paging enabled the title and subtitle are left as the parent set them, and only
            // the group subtitle below still applies.
            if (!pagingEnabled) {
                toolbarSubtitle.setVisibility(View.GONE);
                if (chatType.equalsIgnoreCase("groupalias")) {
                    toolbarTitle.setText(getString(R.string.group_messaging));

                    toolbarSubtitle.setVisibility(View.GONE);
                } else if (chatType.equalsIgnoreCase("groupbroadcast") || chatType.equalsIgnoreCase("groupalert")) {
                    if (Utils.isSentByMe(detail)) {
                        if (Utils.isCompanyBroadcast(detail.getTo())) {
                            toolbarTitle.setText(getString(R.string.company_broadcast));
                        } else {
                            // Sent broadcasts get a subtitle that depends on whether replies are
                            // allowed, and received ones show the sender's title.
                            toolbarTitle.setText(getString(R.string.broadcast));
                        }
                        toolbarSubtitle.setVisibility(View.VISIBLE);
                        if (detail.getType().equalsIgnoreCase("groupbroadcast"))
                            toolbarSubtitle.setText(R.string.broadcast_with_reply);
                        else {
                            toolbarSubtitle.setText(R.string.broadcast_one_way_message);
                        }
                    } else {
                        toolbarTitle.setText(displayName);
                        if (!TextUtils.isEmpty(contactDetail)) {
                            toolbarSubtitle.setText(contactDetail);
                            toolbarSubtitle.setVisibility(View.VISIBLE);
                        }
                    }
                } else if (detail.getType().equalsIgnoreCase("groupchatad")) {
                    toolbarTitle.setText(getString(R.string.group_chat));

                    toolbarSubtitle.setVisibility(View.GONE);
                } else if ("groupchat".equalsIgnoreCase(chatType)) {
                    // The user's own room is titled "My room"; any other room uses the owner's
                    // display name.
                    if (imId.equalsIgnoreCase(HttpManager.getInstance().getUserJid())) {
                        toolbarTitle.setText(getString(R.string.my_room));
                    } else {
                        toolbarTitle.setText(String.format(getString(R.string.others_room), displayName));
                    }
                } else {
                    toolbarTitle.setText(displayName);
                    // Until a presence update arrives, the subtitle shows a pending state.
                    if (presence == null) {
                        showPresence(PresenceBean.PresenceStatus.PRESENCE_PENDING);
                    } else {
                        updatePresence(presence);
                    }
                }
            }
        }

        updateGroupSubtitle(detail);
    }
    private void scrollToMessage(List<DayViewTimer> chatItems) {
        if (chatItems.size() > 0) {
            if (scrollToMsgId != null) {
                for (int chatCount = 0; chatCount < chatItems.size(); chatCount++) {
                    if ((chatItems.get(chatCount) instanceof MessageBean) &&
                            ((MessageBean) chatItems.get(chatCount)).getMsgId().equals(scrollToMsgId)) {
                        chatAdapter.notifyDataSetChanged();
                        chatListView.scrollToPosition(chatCount);
                        break;
                    }
                }

                // The scroll target is cleared even when no message matches, so later list updates
                // fall back to scrolling to the last item.
                scrollToMsgId = null;
            } else {
                chatListView.scrollToPosition(chatItems.size() - 1);
            }
        }
    }

    /**
     * Presence applies to one-to-one chats only. Offline hides the subtitle.
     */
    private void refreshPresence() {

        if (getActivity() == null || TextUtils.isEmpty(chatType)) {
            return;
        }

        if ("chat".equalsIgnoreCase(chatType)) {
            if (app.contacts.NetworkState.getInstance().isNetworkConnected(getActivity())) {
                updatePresence(presence);
            } else {
                toolbarSubtitle.setVisibility(View.GONE);
            }
        }
    }

    /*
        Presses the join room button when it is shown
     */
    public void joinRoomIfAvailable() {
        // Clicks Join only while the join row is visible, so the "join" action does nothing when
        // sending is already possible.
        if (joinRoomParent != null && joinRoomParent.getVisibility() == View.VISIBLE) {
           joinRoomButton.callOnClick();
        }
    }

    public void onChatItemsChanged(List<DayViewTimer> items) {

        if (chatAdapter == null) {
            return;
        }

        chatAdapter.getItemCount();
        // The adapter is emptied before every update. Each emission holds the whole thread, not a
        // delta.
        chatAdapter.clearItems();
        chatAdapter.notifyDataSetChanged();

        if (items != null && items.size() > 0) {
            beforeChatItemsUpdate();

            chatAdapter.addItems(items);
            chatAdapter.notifyDataSetChanged();

            // The scroll is posted so it runs after the RecyclerView has laid out the items just
            // added.
            chatListView.post(new Runnable() {
                public void run() {
                    scrollToMessage(items);
                }
            });


            CallDialogFragment fragment = (CallDialogFragment) getActivity()
                    .getSupportFragmentManager().findFragmentByTag("calldialogfragment");

            // When the call dialog is not showing and there are unread messages, mark the window as handled
            if (getActivity() != null && !getActivity().isFinishing() && (fragment == null
                    || fragment.getDialog() == null || !fragment.getDialog().isShowing())) {

                if(chatMessage != null) {
                    // The window is marked with state 2 only while it has unread messages. The
                    // contact list is updated with the same state so both views agree.
                    if (MessageHistoryManager.getInstance().getUnreadCount(chatMessage.getWindowId()) > 0) {
                        messageHistoryManager.updateWindowState(chatMessage.getWindowId(), 2);

                        ContactListFragment listFragment = (ContactListFragment) (getActivity().getSupportFragmentManager())
                                .findFragmentByTag(ContactListFragment.TAG);

                        if (listFragment != null) {
                            listFragment.updateWindowState(chatMessage.getWindowId(), 2);
                        }
                    }
                }
            }
        }
    }

    public void initViews(View view) {
        // Fragment id 2009 in the window bundle switches off the host's options menu and inflates
        // main_menu straight into the toolbar.
        boolean isMessageForCreateBroadcast = getArguments() != null && getArguments().
                getBundle("chatwindowBundle").
                getInt("fragmentId", -1) == 2009;

        // The toolbar belongs to the parent, so the parent must be a MessageDetailsFragment.
        toolbar = ((MessageDetailsFragment) getParentFragment()).getToolbar();

        if (isMessageForCreateBroadcast) {
            setHasOptionsMenu(false);
            toolbar.collapseActionView();

            if (toolbar.getMenu() != null) {
                toolbar.getMenu().clear();
            }
            toolbar.inflateMenu(R.menu.main_menu);
            onPrepareOptionsMenu(toolbar.getMenu());
        }

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                return onOptionsItemSelected(item);
            }
        });

        toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setOnClickListener(this);

        toolbarSubtitle = toolbar.findViewById(R.id.toolbar_subtitle);
        toolbarSubtitle.setOnClickListener(this);
        toolbarSubtitle.setEllipsize(TextUtils.TruncateAt.MIDDLE);

        sendButton = view.findViewById(R.id.sendMessage);
        sendButton.setOnClickListener(this);
        sendButton.setEnabled(false);

        composeView = view.findViewById(R.id.composeView);
        readOnlyView = view.findViewById(R.id.readOnlyView);
        readOnlyView.setOnClickListener(this);
        DynamicBranding.setViewBackgroundColor(getContext(), readOnlyView, R.color.IncomingChatBalloonBackground);

        helpIcon = view.findViewById(R.id.help);
        Utils.tintImage(helpIcon, R.color.PrimaryBackground);
        readOnlyMessage = view.findViewById(R.id.readOnlyMessage);

        composeEditText = view.findViewById(R.id.messageComposeEdtText);
        DynamicBranding.applyEditTextCursorColor2(composeEditText, R.color.PrimaryContentText);
        composeEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        joinRoomParent = view.findViewById(R.id.joinRoomParent);
        joinRoomButton = (TextView) view.findViewById(R.id.joinRoomButton);
        joinRoomButton.setTextColor(DynamicBranding.getBrandedColor(getContext(), R.color.TertiaryBackground));
        joinRoomButton.setText(R.string.join_room);
        joinRoomButton.setOnClickListener(this);

        webexJoinRoomLayout = view.findViewById(R.id.webexJoinRoomLayout);
        webexJoinRoomButton = (Button) view.findViewById(R.id.webexJoinRoomButton);
        webexJoinRoomButton.setTextColor(DynamicBranding.getBrandedColor(getContext(), R.color.PrimaryButtonReverse));
        webexJoinRoomButton.setOnClickListener(this);

        webexMeetingText = (TextView) view.findViewById(R.id.webex_meeting);
        DynamicBranding.applyPrimaryButtonColor(getActivity(), webexJoinRoomButton);

        // canSendMessages can only go from true to false here. Once integrated IM or chat
        // permission is missing it stays false for this fragment.
        if (canSendMessages) {
            canSendMessages = FeatureManager.getInstance().hasIntegratedIm() && Utils.isChatAllowed();
        }

        composeEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Send is enabled only for non-empty text while sending is allowed.
                // Whitespace-only text enables the button, but the send click rejects it.
                if (!TextUtils.isEmpty(s.toString()) && canSendMessages) {
                    sendButton.setEnabled(true);
                } else {
                    sendButton.setEnabled(false);
                }
            }
        });

        view.findViewById(R.id.list_content_view).setOnClickListener(this);

        chatListView = (RecyclerView) view.findViewById(R.id.chat_listView);
        chatListView.setBackgroundColor(DynamicBranding.getBrandedColor(getContext(), R.color.ChatBackground));
        // The broadcast icon is looked up in rootView rather than in the passed view.
        broadcastIcon = rootView.findViewById(R.id.broadcast);
        chatItemList = new ArrayList<DayViewTimer>();

        chatAdapter = new ChatAdapter(getActivity(), chatItemList, queryString, ChatFragment.this);
        layoutManager = new WrapContentLinearLayoutManager(getAppContext());
        layoutManager.setStackFromEnd(false);

        // Add the space after last chat item.
        chatListView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                                       @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                int position = parent.getChildAdapterPosition(view);
                RecyclerView.Adapter adapter = parent.getAdapter();
                Objects.requireNonNull(adapter);
                // Adds a bottom gap of 60 raw pixels under the last item only. The value is not
                // scaled for screen density.
                if (position == adapter.getItemCount() - 1) {
                    // Set the bottom margins
                    outRect.bottom = 60;
                }
            }
        });

        chatListView.setLayoutManager(layoutManager);
        chatListView.setItemAnimator(new DefaultItemAnimator());
        chatListView.addItemDecoration(new ListDividerDecoration(getContext(),
                R.drawable.chat_list_divider));
        chatListView.setAdapter(chatAdapter);

        // Change, move and cross-fade animations are turned off so that full reloads through
        // notifyDataSetChanged do not animate.
        RecyclerView.ItemAnimator animator = chatListView.getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            SimpleItemAnimator animator2 = ((SimpleItemAnimator) animator);
            animator2.setSupportsChangeAnimations(false);
            animator2.setChangeDuration(0);
            animator2.setMoveDuration(0);

        }

        replyToView = view.findViewById(R.id.replyTo);
        replyToView.setTextColor(DynamicBranding.getBrandedColor(getContext(), R.color.PrimaryButton));

        prepareComposeView();
        // updateToolbar reads the toolbar views found above, so it must run after they are
        // assigned.
        updateToolbar(chatMessage);
        Utils.tintImage(broadcastIcon, R.color.DimmedText);

        if (!TextUtils.isEmpty(chatType)) {
            Logger2.verbose(TAG, "Chat Type " + chatType);

            if ("SMS".equalsIgnoreCase(chatType)) {
                if (sendMediaIcon != null) {
                    sendMediaIcon.setVisibility(View.GONE);
                }
                composeEditText.setHint(R.string.new_sms_message_hint);
                toolbarTitle.setText(chatJid);
                toolbarSubtitle.setVisibility(View.VISIBLE);
                toolbarSubtitle.setText(getString(R.string.sms_message));
            } else if (chatType.equalsIgnoreCase("chat") ||
                    chatType.equalsIgnoreCase("groupalias")) {
                readOnlyView.setVisibility(View.GONE);
                composeView.setVisibility(View.VISIBLE);
                composeEditText.setHint(getString(R.string.chat_hint));
                broadcastIcon.setVisibility(View.GONE);
            }
            // For Broadcast view if user is the one who sends the
            // message then display message view with broadcast icon
            // else display Read only Icon.
            else if (chatType.equalsIgnoreCase("groupbroadcast") &&
                    !getResources().getBoolean(R.bool.disableBroadcast)) {
                if (Utils.isSentByMe(chatMessage)) {
                    readOnlyView.setVisibility(View.VISIBLE);
                    composeView.setVisibility(View.VISIBLE);
                    composeEditText.setHint(getString(R.string.broadcast_hint));
                    broadcastIcon.setVisibility(View.VISIBLE);
                } else {
                    composeView.setVisibility(View.GONE);
                    readOnlyView.setVisibility(View.VISIBLE);
                    readOnlyView.setOnClickListener(null);
                    readOnlyMessage.setText(getString(R.string.one_way));
                    readOnlyMessage.setTextColor(DynamicBranding.getBrandedColor(readOnlyMessage.getContext(), R.color.DimmedText));

                    helpIcon.setVisibility(View.GONE);
                    
                    if (chatMessage != null && !TextUtils.isEmpty(chatMessage.getFrom())) {
                        replyToView.setText(String.format(getString(R.string.reply_to), (!TextUtils.isEmpty(displayName) ? displayName : chatMessage.getFrom())));
                        replyToView.setVisibility(View.VISIBLE);
                        replyToView.setOnClickListener(this);
                    }
                }
            } else if (chatType.equalsIgnoreCase("groupchat")) {
                updateRoomViews();
            } else if (chatType.equalsIgnoreCase("groupalert") &&
                    !getResources().getBoolean(R.bool.disableBroadcast)) {
                if (Utils.isSentByMe(chatMessage)) {
                    readOnlyView.setVisibility(View.GONE);
                    composeView.setVisibility(View.VISIBLE);
                    composeEditText.setHint(getString(R.string.broadcast_hint));

                    broadcastIcon.setVisibility(View.VISIBLE);
                } else {
                    composeView.setVisibility(View.GONE);
                    readOnlyView.setVisibility(View.VISIBLE);
                    readOnlyMessage.setText(R.string.one_way);
                    readOnlyView.setOnClickListener(null);
                    readOnlyMessage.setTextColor(DynamicBranding.getBrandedColor(readOnlyMessage.getContext(), R.color.DimmedText));
                    helpIcon.setVisibility(View.GONE);
                }
            } else {
                composeView.setVisibility(View.GONE);
                readOnlyView.setVisibility(View.VISIBLE);
                readOnlyView.setOnClickListener("groupbroadcast".equalsIgnoreCase(chatType) ||
                        "groupalert".equalsIgnoreCase(chatType) ? null : this);
                readOnlyMessage.setText(getString(R.string.read_only));
                readOnlyMessage.setTextColor(DynamicBranding.getBrandedColor(readOnlyMessage.getContext(), R.color.DimmedText));
                helpIcon.setVisibility("groupbroadcast".equalsIgnoreCase(chatType) ||
                        "groupalert".equalsIgnoreCase(chatType) ? View.GONE : View.VISIBLE);
            }
        }
        if (Utils.isEnterKeySendEnabled()) {
            composeEditText.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only Enter with an enabled send button is consumed. The send clears the text
                    // and disables the button, so the matching key-up event falls through. Any
                    // other key returns false and is handled normally.
                    if (sendButton.isEnabled() && keyCode == KeyEvent.KEYCODE_ENTER) {
                        sendButton.performClick();
                        return true;
                    }
                    return false;
                }
            });

            composeEditText.setOnEditorActionListener(Utils.createEditorActionListener(composeEditText));
        }
    }

    /**
     * Always false on tablets. On phones it reports whether the new-call fragment is attached.
     */
    public boolean isNewCallShown() {
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        Fragment fragment;

        if (!isTablet && getActivity() != null && !getActivity().isFinishing()) {
            fragment = getActivity().getSupportFragmentManager().findFragmentByTag(NewCallFragment.TAG);
            return fragment != null && fragment.isAdded();
        }

        return false;
    }

    @Override
    protected void setNavigation(boolean handlingMenu, int imageResourceId, final View.OnClickListener onClickListener) {
        // The listener is built once and reused across calls. On tablets it also refreshes the
        // contact list selection before popping.
        if (navigationClickListener == null) {
            navigationClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getResources().getBoolean(R.bool.isTablet)) {
                        ContactListFragment listFragment = (ContactListFragment) (getActivity().getSupportFragmentManager()).findFragmentByTag(ContactListFragment.TAG);

                        if (listFragment != null) {
                            listFragment.refreshSelection(true);
                        }
                    }
                    ((HomeScreenActivity) getActivity()).popBackStack2(false);
                }
            };
        }
        if (Utils.isBackIconHidden()) {
            ((HomeScreenActivity) getActivity()).setToolbarNavigation(handlingMenu, navigationClickListener, -1);
        } else {
            ((HomeScreenActivity) getActivity()).setToolbarNavigation(handlingMenu, navigationClickListener, 2131230821);
        }
    }

    @Override
    public int[] getVisibleMenuIds() {
        return new int[] { R.id.action_call};
    }

    @Override
    protected void inflateToolbarMenu(final Toolbar toolbar, BaseDialogFragment holder,
                                      Toolbar.OnMenuItemClickListener listener) {
    }

    /**
     * Triggered when network state changes
     *
     * @param isOnline - returns the network state
     */
    @Override
    public void onConnectionChanged(boolean isOnline) {
        refreshPresence();
    }

    public void refreshChatList() {
        if (chatAdapter != null) {
            chatAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // also called for the FragmentManager
        if (requestCode > 65536) { // request code shifted from the FragmentManager
            // restore the request code to be matched between the fragment and fragment manager
            requestCode = requestCode % 65536;
        }

        if (requestCode == 1234) {
            if (resultCode == Activity.RESULT_OK) {
                ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                if (matches != null && matches.size() > 0) {
                    // The compose text is replaced, not appended to, by the last recognition
                    // match.
                    composeEditText.setText(matches.get(matches.size() - 1));
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.msgSendErrorImg:
                showResendDialog(v);
                break;

            case R.id.action_call:
                // Room calls offer the dialing options only when video calls are possible.
                // Otherwise they dial the room with type 1.
                if (chatType.equalsIgnoreCase("groupchat")) {
                    if (app.call.impl.CallingModuleManager.getInstance().canUseVideoCall()) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("dialRoom", true);

                        Utils.showDialingOptions(ChatFragment.this, v, bundle);
                    } else {
                        app.contacts.DialManager.getInstance().placeCallResolved(getActivity(), currentContactInfo, 1);
                    }
                } else {
                    app.contacts.DialManager.getInstance().placeCallToContact(getActivity(), currentContactInfo, 1);

                }
                break;
            case R.id.voiceCommandMsg:
                Logger2.debug(TAG, "Onclick of Voice Icon");

                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.speak_now));
                // Up to five recognition results are requested, and onActivityResult inserts the
                // last one in the list.
                intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, "free_form");
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");

                startActivityForResult(intent, 1234);
                break;
            case R.id.sendMediaLayout:
                Utils.showMediaOptions(ChatFragment.this, v.findViewById(R.id.sendMedia));
                break;
            case R.id.sendMessage:
                String composedText = composeEditText.getText().toString();
                // Whitespace-only input is not sent, although the send button may be enabled.
                if (composedText.trim().length() > 0) {
                    sendMessage(composedText, null);
                } else {
                    Logger2.debug(TAG, "Empty chat messages are ignored.");
                }
                break;
            case R.id.sendMedia:
                Logger2.debug(TAG, "Onclick of Camera Icon");
                Utils.showMediaOptions(ChatFragment.this, v);
                break;
            case R.id.toolbar_title:
                // The peer is the recipient for sent messages and the sender for received ones.
                showProfile( chatMessage.isSender() ? chatMessage.getTo() : chatMessage.getFrom());
                break;
            // Taps on the list background and message rows toggle timestamp visibility.
            case R.id.baloonRootItem:
            case R.id.incoming_root:
            case R.id.list_content_view:
            case R.id.roomInfoView:
            case R.id.timeGap:
                if (chatAdapter != null) {
                    chatAdapter.toggleTimeVisibility();
                }
                break;
            case R.id.toolbar_subtitle:
                Logger2.debug(TAG, "Onclick of toolbar Subtitle to show Participants");
                showParticipants();
                break;
            case R.id.joinRoomButton:
                String tag = TAG;

                Logger2.debug(tag, "Onclick of Join Room");

                String to = chatMessage.isSender() ? chatMessage.getTo() : chatMessage.getFrom();

                int roomStatus = app.contacts.RoomManager.getInstance().getRoomStatusForImpId(to);
                // Status 1 joins the room in-app. Any other status opens the meeting URL when one
                // exists.
                if ( roomStatus == 1) {
                    joinRoomButton.setVisibility(View.VISIBLE);
                    joinRoomButton.setText(R.string.joining_room);

                    Observable<String> joinRoomObservable = app.contacts.MUCManager.getInstance().joinRoomRx(getActivity(), to, chatJid, null);
                    Utils.showProgressDialog(getActivity(), "");

                    // The progress dialog is dismissed on success. Errors restore the Join button
                    // unless the room became active anyway.
                    joinRoomObservable.subscribe(status -> {
                                Utils.hideProgressDialog();
                            },
                            error -> {
                                onJoinRoomError(error);
                            });
                } else {
                    String webexUrl = app.contacts.RoomManager.getInstance().getWebexMeetingsUrl(null, to);
                    if (!TextUtils.isEmpty(webexUrl)) {
                        Utils.openUrl(webexUrl);
                    } else {
                        Logger2.debug(tag, "Webex url is empty");
                        Utils.showToast(getActivity(), getString(R.string.room_info_not_available), Toast.LENGTH_LONG);
                    }
                }

                break;
            case R.id.webexJoinRoomButton:

                String tag1 = TAG;

                Logger2.debug(tag1, "Onclick of Webex Metting Room");

                String uriString = chatMessage.isSender() ? chatMessage.getTo() : chatMessage.getFrom();

                String url = app.contacts.RoomManager.getInstance().getWebexMeetingsUrl(null, uriString);
                if (!TextUtils.isEmpty(url)) {
                    Utils.openUrl(url);
                } else {
                    Logger2.debug(tag1, "Webex url is empty");
                    Utils.showToast(getActivity(), getString(R.string.room_info_not_available), Toast.LENGTH_LONG);
                }
                break;
            // Explains why this chat is read-only. Broadcast and alert receivers have this
            // listener removed in initViews.
            case R.id.readOnlyView:
                ((BaseIrisActivity) getActivity()).showMessageDialog(getString(R.string.read_only_chat),
                        getString(R.string.read_only_message));
                break;
            case R.id.replyTo:
                replyToSender();
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        DisplayMetrics metrics2 = getResources().getDisplayMetrics();

        // The keyboard threshold in observeKeyboard depends on screenHeight, so it is recomputed
        // after rotation.
        screenHeight = metrics2.heightPixels;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment contributes options to the host menu. The broadcast-creation path in
        // initViews turns this off again.
        setHasOptionsMenu(true);

        DisplayMetrics metrics = this.getResources().getDisplayMetrics();

        screenHeight = metrics.heightPixels;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater menuInflater = getActivity().getMenuInflater();

        if (v.getId() == R.id.sendMedia) {
            menu.setHeaderTitle(getString(R.string.send_media));
            menuInflater.inflate(R.menu.user_profile_menu, menu);
            MenuItem clearMenu = menu.findItem(R.id.clear);
            clearMenu.setVisible(false);
        }

        Bundle bundle = null;
        // The dialing menu is inflated for the root view, passed by onOptionsItemSelected, and for
        // the call item view, passed by Utils.showDialingOptions.
        if (v == rootView || v.getId() == R.id.action_call) {
            menuInflater.inflate(R.menu.dialing_service_menu, menu);
            bundle = (Bundle) v.getTag(R.id.data);
        }

        int len = menu.size();

        // Each item gets an Intent carrying the bundle from the view's R.id.data tag.
        // onMenuItemClick reads "dialRoom" from that Intent to choose between room and contact
        // dialing.
        for (int i = 0; i < len; i++) {
            if (bundle != null) {
                Intent intent = new Intent();
                intent.putExtra("menuItemView", bundle);

                menu.getItem(i).setIntent(intent);
            }
            menu.getItem(i).setOnMenuItemClickListener(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.chat_layout, container, false);
        // The observer is built on the field Handler, so onChange and its delayed reloads run on
        // that handler's thread.
        contentObserver = new ChatContentObserver(handler);
        messageHistoryManager = app.contacts.MessageHistoryManager.getInstance();
        return rootView;
    }

    @Override
    public void onDestroy() {
        // The MUC observer is unregistered only when the activity is finishing or recreating. In
        // the other cases onStop has already removed it.
        if (getActivity() != null && (getActivity().isFinishing() || getActivity().isChangingConfigurations())) {
            app.contacts.MUCManager.getInstance().unregisterObserver(contentObserver);
        }
        // With the adapter nulled, any late onChatItemsChanged call returns early.
        chatAdapter = null;
        ((HomeScreenActivity) getActivity()).updateAccessibility();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (handler != null) {
            // Removes the delayed initViews from loadMessage and any pending content-observer
            // reloads.
            handler.removeCallbacksAndMessages(null);
        }
        // This can run before the delayed initViews has set composeEditText. hideKeyboard catches
        // and logs that failure.
        hideKeyboard();
        super.onDestroyView();
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {

        Intent intent = menuItem.getIntent();
        Bundle bundle;
        boolean isDialRoom = false;

        if (intent != null) {
            bundle = intent.getBundleExtra("menuItemView");

            if (bundle != null) {
                isDialRoom = bundle.getBoolean("dialRoom");
            }
        }

        if (isDialRoom) {
            if (menuItem.getItemId() == R.id.video_call || menuItem.getItemId() == R.id.voice_call) {
                Logger2.debug(TAG, "Establishing voice call");
                // A voice call item maps to call type 1 and anything else here to 2. The same
                // mapping is used in the non-room branch below.
                int call = (menuItem.getItemId() == R.id.voice_call) ? 1 : 2;

                app.contacts.DialManager.getInstance().placeCallResolved(getActivity(), currentContactInfo, call);
            }
        } else {
            if (menuItem.getItemId() == R.id.video_call || menuItem.getItemId() == R.id.voice_call) {
                Logger2.debug(TAG, "Launching voice or video call");
                int call = (menuItem.getItemId() == R.id.voice_call) ? 1 : 2;

                app.contacts.DialManager.getInstance().placeCallToContact(getActivity(), currentContactInfo, call);
            }
        }

        // Camera and gallery items are handled in addition to any call item above.
        switch (menuItem.getItemId()) {

            case R.id.camera:
                ImageCropper.takePhoto(ChatFragment.this);
                break;

            case R.id.gallery:
                ImageCropper.pickFromGallery(this);
                break;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        org.belrito.iris.datamodel.db.Contact2 contact;
        String to;

        switch (item.getItemId()) {
            case R.id.menu_chat:
                Logger2.debug(TAG, "Onclick of Chat");
                if (chatType.equalsIgnoreCase("groupchat")) {
                    if (chatMessage.isSender()) {
                        to = chatMessage.getTo();
                    } else {
                        to = chatMessage.getFrom();
                    }
                } else {
                    to = chatMessage.getContactId();
                }

                contact = null;
                if (to != null) {
                    contact = app.contacts.ContactsManager.getInstance().getContactByJid(to);
                    // Lookup falls back from JID to IMP id. A contact without an IMP id is chatted
                    // by display name.
                    if (contact == null) {
                        contact = app.contacts.ContactsManager.getInstance().getContactByImpId(to);
                    }
                }

                if (contact != null) {
                    if (TextUtils.isEmpty(contact.getImpId())) {
                        startChat(Utils.getContactName(contact));
                    } else {
                        startChat(contact.getImpId());
                    }
                }
                return true;

            case R.id.menu_call:
                Logger2.debug(TAG, "Onclick of Call");

                if (chatType.equalsIgnoreCase("groupchat")) {
                    if (chatMessage.isSender()) {
                        to = chatMessage.getTo();
                    } else {
                        to = chatMessage.getFrom();
                    }
                } else {
                    to = chatMessage.getContactId();
                }

                contact = null;
                if (to != null) {
                    contact = app.contacts.ContactsManager.getInstance().getContactByJid(to);
                    if (contact == null) {
                        contact = app.contacts.ContactsManager.getInstance().getContactByImpId(to);
                    }
                }

                if (contact != null) {
                    // With video enabled the user chooses voice or video through the
                    // dialing-service context menu, with dialRoom false. Otherwise a voice call is
                    // placed directly.
                    if (app.call.impl.CallingModuleManager.getInstance().isVideoEnabled()) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("dialRoom", false);

                        Utils.showDialingOptions(ChatFragment.this, rootView, bundle);
                    } else {

                        app.contacts.DialManager.getInstance().placeCallToStoredContact(getActivity(), contact, 1);
                    }
                }
                return true;
            case R.id.view_profile:
            case R.id.action_profile:
                showProfile( chatMessage.isSender() ? chatMessage.getTo() : chatMessage.getFrom());
                return true;
            case R.id.action_mark:
                if (app.call.impl.CallingModuleManager.getInstance().canUseVideoCall()) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("dialRoom", true);

                    Utils.showDialingOptions(ChatFragment.this, rootView, bundle);
                } else {
                    app.contacts.DialManager.getInstance().placeCallResolved(getActivity(), currentContactInfo, 1);

                }
                return true;
            case R.id.menu_sms_action_profile:
                Logger2.debug(TAG, "Onclick of menu SMS profile");
                showProfile(chatMessage.getContactId());
                return true;

            case R.id.action_video_call:
                app.contacts.DialManager.getInstance().placeCallToContact(getActivity(), currentContactInfo, 2);
                return true;
            case R.id.action_user:

                if (getResources().getBoolean(R.bool.isTablet)) {
                    Bundle rbundle = new Bundle();
                    rbundle.putInt("fragmentId", 2001);
                    rbundle.putSerializable("participantList", participants);

                    ((HomeScreenActivity) getActivity()).showCommonDialog(rbundle);
                } else {
                    ((HomeScreenActivity) getActivity()).showGroupMemberList(participants, null);
                }
                return true;
            case R.id.delete_chat:

                if (chatMessage != null) {
                    // The message count is read before the window is deleted so analytics gets the
                    // size of what was removed.
                    int chatCounts = messageHistoryManager.getMessageCount(chatMessage.getWindowId());
                    AnalyticsTracker.getInstance().trackChatDeleted(chatMessage.getType(), chatCounts);
                    boolean isDeleteSuccess = MessageHistoryManager.getInstance().deleteWindow(chatMessage.getWindowId());

                    // The contact list drops the window only after a successful delete. The screen
                    // is popped either way.
                    if (isDeleteSuccess) {

                        ContactListFragment listFragment = (ContactListFragment) (getActivity().getSupportFragmentManager()).findFragmentByTag(ContactListFragment.TAG);

                        if (listFragment != null) {
                            listFragment.removeWindow(chatMessage.getWindowId());
                        }
                    }
                }

                ((HomeScreenActivity) getActivity()).popBackStack2(false);
                return true;
            case R.id.get_new_msg:
                HttpManager.getInstance().syncChanges();
                return true;

            case R.id.action_new_broadcast:
                if (chatMessage.isSender()) {
                    to = chatMessage.getTo();
                } else {
                    to = chatMessage.getFrom();
                }

                int roomStatus = app.contacts.RoomManager.getInstance().getRoomStatusForImpId(to);
                // A status of 2 always goes to the meeting URL, and the join or leave path below
                // is never reached.
                if (roomStatus == 2) {
                    String roomUrl = app.contacts.RoomManager.getInstance().getWebexMeetingsUrl(null, to);
                    if (!TextUtils.isEmpty(roomUrl)) {
                        Utils.openUrl(roomUrl);
                    } else {
                        Logger2.debug(TAG, "Webex url is empty");
                        Utils.showToast(getActivity(), getString(R.string.room_info_not_available), Toast.LENGTH_LONG);
                    }
                    return true;
                }
                String roomId =  app.contacts.RoomManager.getInstance().getRoomChatId(null, to);

                if (app.contacts.MUCManager.getInstance().isRoomActive(roomId)) {
                    Logger2.debug(TAG, "Onclick of Leave Room from option menu");
                    Utils.showProgressDialog(getActivity(), "");
                    app.contacts.MUCManager.getInstance().leaveRoomAndNotify(roomId, false);
                } else if (roomId != null) {
                    Logger2.debug(TAG, "Onclick of Join Room from option menu");

                    Observable<String> joinRoomObservable = app.contacts.MUCManager.getInstance().joinRoomRx(getActivity(), to, roomId, null);
                    Utils.showProgressDialog(getActivity(), "");

                    joinRoomObservable.subscribe(status -> {
                                Utils.hideProgressDialog();
                            },
                            error -> {
                                onMenuJoinRoomError(error);
                            });
                } else {
                    Logger2.debug(TAG, "RoomId is null failed to Join Room");
                    Utils.showToast(getActivity(), getString(R.string.room_info_not_available), Toast.LENGTH_LONG);
                }
                return true;
            case R.id.action_view_participants:
                Logger2.debug(TAG, "Onclick of View Room Participants");
                showParticipants();

                return true;
            case R.id.action_copy_my_room_invitation: {
                Logger2.debug(TAG, "Onclick of copy my room invitation");
                String roomConfigLink = app.contacts.MUCManager.getInstance().buildInvitationText();
                if (!TextUtils.isEmpty(roomConfigLink)) {
                    Utils.copyToClipboard(getContext(), roomConfigLink);
                } else {
                    Toast.makeText(getContext(), getString(R.string.unable_to_process), Toast.LENGTH_SHORT).show();
                }
                return true;
            }
            case R.id.action_copy_guest_join_link: {
                Logger2.debug(TAG, "Onclick of copy guest join link");
                String roomConfigLink = app.contacts.MUCManager.getInstance().buildInvitationText();
                if (!TextUtils.isEmpty(roomConfigLink)) {
                    Utils.copyToClipboard(getContext(), roomConfigLink);
                } else {
                    Toast.makeText(getContext(), getString(R.string.unable_to_process), Toast.LENGTH_SHORT).show();
                }
                return true;
            }
            case R.id.action_email_my_room_invitation: {
                Logger2.debug(TAG, "Onclick of email my room invitation");
                String roomConfigLink = app.contacts.MUCManager.getInstance().buildInvitationText();
                if (!TextUtils.isEmpty(roomConfigLink)) {
                    String subject = String.format(getString(R.string.myroom_invitation_subject),
                            getString(R.string.app_full_name));
                    Utils.sendEmail(getContext(), subject, roomConfigLink, null, null);
                } else {
                    Toast.makeText(getContext(), getString(R.string.unable_to_process), Toast.LENGTH_SHORT).show();
                }
                return true;
            }
            case R.id.action_leave_room: {
                Logger2.debug(TAG, "Onclick of Leave Room");
                String jid = chatMessage.isSender() ? chatMessage.getTo() : chatMessage.getFrom();
                String roomJid = app.contacts.RoomManager.getInstance().getRoomChatId(null, jid);
                Utils.showProgressDialog(getActivity(), "");
                app.contacts.MUCManager.getInstance().leaveRoomAndNotify(roomJid, false);
                return true;
            }
            case R.id.shared_content:
                    if (getParentFragment() != null && getParentFragment() instanceof MessageDetailsFragment) {
                        ((MessageDetailsFragment) getParentFragment()).selectPage(1);
                    }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        String imId;
        String imId2;

        if ("groupchat".equalsIgnoreCase(chatMessage.getType())) {
            if (chatMessage.isSender()) {
                imId = chatMessage.getTo();
            } else {
                imId = chatMessage.getFrom();
            }
        } else {
            imId = chatMessage.getContactId();
        }

        int roomStatus = app.contacts.RoomManager.getInstance().getRoomStatusForImpId(imId);
        MenuItem item = menu.findItem(R.id.action_call);
        // The call item marks an inflated menu. Without it nothing here is prepared, and the later
        // findItem results are used without null checks.
        if (item == null) {
            return;
        }

        MenuItemCompat.setContentDescription(item, getString(R.string.call));
        if (!TextUtils.isEmpty(chatType) && chatType.equalsIgnoreCase("groupchat")) {
            item.setIcon(2131230822);
            MenuItemCompat.setContentDescription(item, getString(R.string.call_room));
        }

        // The base class prepares the menu after the call icon and description are set, and the
        // code below overrides visibility after it.
        super.onPrepareOptionsMenu(menu);

        MenuItem delete_chat = menu.findItem(R.id.delete_chat);

        // The delete title is tinted with the branded red through a span over the whole string.
        SpannableString s = new SpannableString(getString(R.string.delete));
        int color = DynamicBranding.getBrandedColor(getContext(), R.color.SymbolicRed);
        s.setSpan(new ForegroundColorSpan(color), 0, s.length(), 0);

        delete_chat.setTitle(s);
        delete_chat.setVisible(true);

        MenuItem viewParticipants = menu.findItem(R.id.action_view_participants);
        MenuItemCompat.setContentDescription(viewParticipants, getString(R.string.view_participants));

        MenuItem viewProfile = menu.findItem(R.id.action_profile);
        viewProfile.setVisible(false);

        MenuItemCompat.setContentDescription(viewProfile, getString(R.string.profile));
        String myJid = HttpManager.getInstance().getUserJid();

        if (!TextUtils.isEmpty(chatType)) {
            // Group chat ad where the current user is not the sender
            if (chatType.equalsIgnoreCase("groupchatad") && (chatMessage.getFrom() == null ||
                    (chatMessage.getFrom() != null && !chatMessage.getFrom().equalsIgnoreCase(myJid)))) {
                if (Utils.isMyRoomEnabled()) {
                    item.setVisible(app.contacts.RoomManager.getInstance().isMyRoomVisible(currentContactInfo) && roomStatus == 1);
                } else {
                    item.setVisible(app.contacts.RoomManager.getInstance().isMyRoomVisible(currentContactInfo) && app.contacts.RoomManager.getInstance().hasRoomForContact(currentContactInfo));
                }
            } else if ("chat".equalsIgnoreCase(chatType)) {
                MenuItem action_mark = menu.findItem(R.id.action_mark);
                // The title comes from Utils.isJoinableRoom. Visibility depends on roomStatus 1
                // when MyRoom is enabled, and on whether a room exists for the contact when it is
                // not.
                action_mark.setTitle(Utils.isJoinableRoom(imId) ? getString(R.string.join_room) : getString(R.string.call_room));
                if ((Utils.isMyRoomEnabled() && roomStatus == 1) || (!Utils.isMyRoomEnabled() && app.contacts.RoomManager.getInstance().hasRoomForContact(currentContactInfo))) {
                    action_mark.setVisible(true);
                } else {
                    action_mark.setVisible(false);
                }

                if (app.call.impl.CallingModuleManager.getInstance().isVideoEnabled()) {
                    menu.findItem(R.id.action_video_call).setVisible(true);
                } else {
                    menu.findItem(R.id.action_video_call).setVisible(false);
                }
                menu.findItem(R.id.view_profile).setVisible(true);
                menu.findItem(R.id.get_new_msg).setVisible(false);
                menu.findItem(R.id.cancel).setVisible(false);
                item.setVisible(true);

                if (Utils.isHubSupported() && app.contacts.HubManager.getInstance().isHubEnabled() && ((MessageDetailsFragment) getParentFragment()).getSelectedTab() == 0
                        && PreferenceUtil.getBoolean("HUB_ENABLED", true)) {
                    MenuItem shared_content = menu.findItem(R.id.shared_content);
                    shared_content.setVisible(true);
                }

                final MenuItem newBroadcastItem = menu.findItem(R.id.action_new_broadcast);

                newBroadcastItem.setVisible(true);

                // The title set here mirrors what action_new_broadcast does on click: status 2
                // opens the meeting URL, and status 1 joins or leaves depending on whether the
                // room is active.
                if (roomStatus == 2) {
                    newBroadcastItem.setTitle(getString(R.string.join_room));
                } else if (roomStatus == 1) {
                    Logger2.debug(TAG, "MyRoom is enabled showing Join Room option");
                    String roomId;

                    if (chatMessage.isSender()) {
                        imId2 = chatMessage.getTo();
                    } else {
                        imId2 = chatMessage.getFrom();
                    }

                    roomId = app.contacts.RoomManager.getInstance().getRoomChatId(null, imId2);
                    boolean isRoomActive = app.contacts.MUCManager.getInstance().isRoomActive(roomId);

                    if (isRoomActive) {
                        Logger2.debug(TAG, "Room is Active setting menu item name to - Leave Room");
                        newBroadcastItem.setTitle(getString(R.string.menu_leave_room));
                    } else {
                        Logger2.debug(TAG, "Room is not Active setting menu item name to - Join Room");
                        newBroadcastItem.setTitle(getString(R.string.join_room));
                    }
                } else {
                    Logger2.debug(TAG, "MyRoom is disabled hiding Join Room option");
                    newBroadcastItem.setVisible(false);
                }
            } else if (!(chatType.equalsIgnoreCase("groupbroadcast") ||
                    chatType.equalsIgnoreCase("groupalert"))) {
                if (chatType.equalsIgnoreCase("groupchat")) {
                    item.setVisible(app.contacts.RoomManager.getInstance().isMyRoomVisible(currentContactInfo) && roomStatus == 1);
                } else {
                    item.setVisible(true);
                }
            } else {
                // Viewing participants of a broadcast or alert is offered only to its sender, and
                // never for company broadcasts.
                if (!Utils.isCompanyBroadcast(chatJid) && Utils.isSentByMe(chatMessage)) {
                    viewParticipants.setVisible(true);
                }
                if (!Utils.isSentByMe(chatMessage)) {
                    menu.findItem(R.id.view_profile).setVisible(true);
                }
                item.setVisible(false);
            }

            if (chatType.equalsIgnoreCase("groupalias")) {
                viewParticipants.setVisible(true);
                item.setVisible(false);
            } else if (chatType.equalsIgnoreCase("groupchat")) {
                menu.findItem(R.id.get_new_msg).setVisible(false);

                // The guest join link is offered only for the user's own room, when rooms and the
                // guest client are enabled, a link exists and roomStatus is 1.
                if (!TextUtils.isEmpty(imId) && imId.equalsIgnoreCase(HttpManager.getInstance().getUserJid())) {
                    String roomConfigLink = app.contacts.MUCManager.getInstance().buildGuestLink();

                    MenuItem copyGuestInvitation = menu.findItem(R.id.action_copy_guest_join_link);
                    ConfigDetailsBean bean = Utils.getConfigDetails();

                    if (app.contacts.RoomManager.getInstance().isRoomsEnabled() && bean.isGuestClientEnabled() && !TextUtils.isEmpty(roomConfigLink) && 1 == roomStatus) {
                        Logger2.debug(TAG, "Rooms support is enabled");
                        copyGuestInvitation.setVisible(true);
                    } else {
                        copyGuestInvitation.setVisible(false);
                    }
                } else {
                    org.belrito.iris.datamodel.db.Contact2 contact;
                    if (imId != null) {
                        contact = app.contacts.ContactsManager.getInstance().getContactByJid(imId);
                        if (contact == null) {
                            contact = app.contacts.ContactsManager.getInstance().getContactByImpId(imId);
                        }
                    } else {
                        contact = null;
                    }

                    // Always show view profile for a room that is not mine
                    menu.findItem(R.id.view_profile).setVisible(true);

                    MenuItem menu_call = menu.findItem(R.id.menu_call);
                    if (contact != null &&
                            !TextUtils.isEmpty(contact.getFirstname()) &&
                            !TextUtils.isEmpty(contact.getLastname())) {
                        menu_call.setTitle(getString(R.string.menu_call) + " " + contact.getFirstname() + " " + contact.getLastname());
                    } else {
                        menu_call.setTitle(getString(R.string.menu_call));
                    }

                    menu_call.setVisible(true);

                    MenuItem menu_chat = menu.findItem(R.id.menu_chat);
                    if (contact != null &&
                            !TextUtils.isEmpty(contact.getFirstname()) &&
                            !TextUtils.isEmpty(contact.getLastname())) {
                        menu_chat.setTitle(getString(R.string.chat) + " " + contact.getFirstname() + " " + contact.getLastname());
                    } else {
                        menu_chat.setTitle(getString(R.string.chat));
                    }

                    menu_chat.setVisible(true);
                }

                // While the room is active, leaving replaces deleting the chat.
                if (app.contacts.MUCManager.getInstance().isRoomActive(chatJid) && roomStatus == 1) {
                    menu.findItem(R.id.action_view_participants).setVisible(true);
                    menu.findItem(R.id.action_leave_room).setVisible(true);

                    delete_chat.setVisible(false);
                }
            }

            if ("SMS".equalsIgnoreCase(chatType)) {
                MenuItem menuProfile = menu.findItem(R.id.menu_sms_action_profile);
                menuProfile.setVisible(true);
            }

            if (item.isVisible() && item.getIcon() != null) {
                ImageView view = new ImageView(getActivity());
                // The action view takes the menu item id so its clicks reach onClick under the
                // R.id.action_call case. A custom action view is needed here to receive
                // long-clicks.
                view.setId(item.getItemId());
                view.setImageDrawable(item.getIcon());
                view.setContentDescription(getString(R.string.call));
                if (!TextUtils.isEmpty(chatType) && chatType.equalsIgnoreCase("groupchat")) {
                    view.setContentDescription(getString(R.string.call_room));
                }

                item.setActionView(view);
                item.getActionView().setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Long-press dials a contact directly. In a room it dials only when MyRoom
                        // is disabled.
                        if (!chatType.equalsIgnoreCase("groupchat")) {
                            app.contacts.DialManager.getInstance().placeCallToContact(getActivity(), currentContactInfo, 4097);
                        } else if (!Utils.isMyRoomEnabled()) {
                            app.contacts.DialManager.getInstance().placeCallResolved(getActivity(), currentContactInfo, 4097);
                        }
                        return true;
                    }
                });
                item.getActionView().setOnClickListener(this);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        try {
            if (messageHistoryManager != null) {
                messageHistoryManager.registerObserver(ChatFragment.class.getSimpleName(), contentObserver);
            }
            app.contacts.MUCManager.getInstance().registerObserver(contentObserver);

            // Room views are refreshed only after initViews has run, and joinRoomButton is the
            // marker that it has.
            if (joinRoomButton != null) {
                updateRoomViews();
            }
        } catch (Exception e1) {

        }
        subscribeKeyboardEvents();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (messageHistoryManager != null) {
            messageHistoryManager.unregisterObserver(ChatFragment.class.getSimpleName());
        }

        // While the activity is changing configuration, the MUC observer is left registered here.
        // onDestroy unregisters it in that case.
        if (getActivity() != null && !getActivity().isFinishing() &&
                !((HomeScreenActivity) getActivity()).isChangingConfigurations()) {
            app.contacts.MUCManager.getInstance().unregisterObserver(contentObserver);
        }

        // Disposing removes the global layout listener through the emitter's cancellable.
        if (keyboardDisposable != null) {
            if (!keyboardDisposable.isDisposed()) {
                keyboardDisposable.dispose();
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        AnalyticsTracker.getInstance().trackScreen("Conversation Details");

        super.onViewCreated(view, savedInstanceState);

        // The view models must exist before loadMessage, because loadMessage observes
        // contactViewModel straight away.
        messageViewModel = ViewModelProviders.of(this).get(MessageBeanViewModel.class);
        contactViewModel = ViewModelProviders.of(this).get(ContactViewModel.class);

        if (getArguments() != null) {
            // pagingEnabled is read before loadMessage because updateToolbar, reached through
            // initViews, decides from it whether to set the title.
            pagingEnabled = getArguments().getBoolean("pagingEnabled", false);
            chatMessage = (MessageBean) getArguments().getSerializable("messageBean");

            loadMessage();
        }
    }

    @Override
    protected boolean handleMenuItem(MenuItem item) {
        return false;
    }

    public void beforeChatItemsUpdate() {}

    private void prepareComposeView() {

    }

    /**
     * @param detail2 - pass the msg details
     *                set the title for this particular message details object
     */
    public void updateGroupSubtitle(MessageBean detail2) {
        if (!TextUtils.isEmpty(chatType)) {
            String subTitle = "";
            boolean hasGroupTitle = chatType.equalsIgnoreCase("groupalias");
            if (!hasGroupTitle) {
                if (chatType.equalsIgnoreCase("groupbroadcast") ||
                        chatType.equalsIgnoreCase("groupalert")) {
                    hasGroupTitle = !Utils.isCompanyBroadcast(detail2.getTo());
                }
                // Broadcast and alert threads get a member subtitle only when they are not company
                // broadcasts and were sent by this user. Group alias threads always get one.
                if (hasGroupTitle && !Utils.isSentByMe(detail2)) {
                    hasGroupTitle = false;
                }
            }
            if (hasGroupTitle) {
                List<ConversationMember> members = detail2.getMemberList();

                // participants is rebuilt from scratch on each call so repeated toolbar updates do
                // not add members twice.
                if (participants == null) {
                    participants = new ArrayList<>();
                } else {
                    participants.clear();
                }
                if (members != null) {
                    String memberName;
                    int count = 0;
                    for (int i = 0; i < members.size(); i++) {
                        String memberId = members.get(i).getNormalizedMemberId();

                        // No need to add the current user to the group name.
                        if (memberId.equalsIgnoreCase(HttpManager.getInstance().getUserJid())) {
                            continue;
                        }

                        org.belrito.iris.datamodel.db.Contact2 contact = app.contacts.ContactsManager.getInstance().getContactByJid(memberId);

                        if (contact == null) {
                            contact = app.contacts.ContactsManager.getInstance().getContactByImpId(memberId);
                        }
                        // A member found by neither JID nor IMP id still gets a placeholder
                        // contact holding the raw id, so participants lists everyone but the user.
                        if (contact == null) {
                            contact = new org.belrito.iris.datamodel.db.Contact2();
                            contact.setContactId(memberId);
                            contact.setImpId(memberId);
                        }

                        memberName = contact.getFirstname();
                        memberName = Utils.getContactDisplayName(contact, true);

                        if (count < 2) {
                            if (count > 0) {
                                subTitle = subTitle + ", ";
                            }
                            if (!TextUtils.isEmpty(memberName)) {
                                subTitle = subTitle + memberName;
                            } else {
                                subTitle = subTitle + memberId;
                            }
                            ++count;
                        }
                        participants.add(contact);
                    }
                    // Only the first two other members are named in the subtitle, and the rest are
                    // counted. With members me, A, B, C and D the subtitle is "A, B" plus a count
                    // of 2.
                    if (participants.size() - 2 > 0) {
                        subTitle = String
                                .format(getString(R.string.group_name_more_user),
                                        subTitle,
                                        String.valueOf(participants.size() - 2));
                    }
                }
            }

            if (toolbarSubtitle != null && !TextUtils.isEmpty(subTitle)) {
                toolbarSubtitle.setVisibility(View.VISIBLE);
                toolbarSubtitle.setText(subTitle);

                ((HomeScreenActivity) getActivity()).updateTitleSize(toolbarSubtitle, toolbarTitle);
            }
        }
    }

    /**
     * A null presenceBean keeps the last stored presence but still shows offline. The UI work is
     * posted to the activity and skipped once detached.
     */
    public void updatePresence(final PresenceBean presenceBean) {
        if (presenceBean != null) {
            presence = presenceBean;
        }

        postToActivity(new Runnable() {
            public void run() {
                if (getActivity() == null || toolbarSubtitle == null) {
                    return;
                }

                // Presence is shown only when enabled and online. Otherwise the subtitle is
                // hidden.
                if (Utils.isPresenceEnabled() && app.contacts.NetworkState.getInstance().isNetworkConnected(getActivity())) {
                    if (presenceBean != null &&
                            !TextUtils.isEmpty(presenceBean.getShowValue())) {
                        getString(R.string.status_dnd);
                        toolbarSubtitle.setVisibility(isNewCallShown() ? View.GONE : View.VISIBLE);
                        app.contacts.PresenceManager2.getInstance().showPresence(toolbarSubtitle, presenceBean, true);
                    } else {
                        showPresence(PresenceBean.PresenceStatus.PRESENCE_OFFLINE);
                    }
                } else {
                    toolbarSubtitle.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Reacts to history, contact and MUC change notifications: it plays the receive sound,
     * refreshes details or the menu, and schedules a thread reload.
     */
    private class ChatContentObserver extends ContentObserver {
        public ChatContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, final Uri uri) {
            super.onChange(selfChange, uri);

            if (getActivity() == null) {
                return;
            }

            if (uri != null) {
                // Participant-list updates are ignored entirely, so they cause no sound and no
                // thread reload.
                if (uri.toString().equalsIgnoreCase(getString(R.string.mucparticipantlistupdate))) {
                    return;
                }

                // The sound plays only for message updates while the fragment is visible and the
                // flag is set.
                if (Utils.playReceiveSound && !isHidden() && uri.toString().startsWith(getString(R.string.messageupdate))) {
                    Utils.playSound(R.raw.receive_sound);
                }

                // A path starting with the contacts-update segment refreshes details only when the
                // contactId query parameter matches the peer of this chat.
                List<String> segments = uri.getPathSegments();
                if (segments != null && segments.size() > 0
                        && segments.get(0).equalsIgnoreCase(getString(R.string.contactsupdate))) {
                    String contactId = uri.getQueryParameter("contactId");

                    if (chatMessage != null && contactId != null && contactId.equalsIgnoreCase((Utils.isSentByMe(chatMessage) ? chatMessage.getTo() : chatMessage.getFrom()))) {
                        if (getParentFragment() != null && getParentFragment() instanceof MessageDetailsFragment) {
                            ((MessageDetailsFragment) getParentFragment()).showMessageDetails(chatMessage);
                        }
                    }
                } else if (uri.toString().startsWith(getString(R.string.contactsupdate))) {
                    if (chatMessage != null && getParentFragment() != null) {
                        ((MessageDetailsFragment) getParentFragment()).showMessageDetails(chatMessage);
                    }
                } else if (uri.toString().equals(getString(R.string.vcardupdate))) {
                    refreshOptionsMenu();
                } else if (uri.toString().equals(getString(R.string.canceljoinroomupdate))) {
                    joinRoomButton.setText(R.string.join_room);
                }
            }

            // The receive sound plays at most once per raised flag, because any content change
            // resets it.
            Utils.playReceiveSound = false;

            // The thread is reloaded 500 ms after a change. Because the reload is posted on this
            // handler, onDestroyView cancels it.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    messageViewModel.getThread(windowId);

                    if (uri != null && uri.toString().equalsIgnoreCase(getString(R.string.mucroomlistupdate))) {
                        updateRoomViews();
                    }
                }
            }, 500);
        }
    }
}
