/*
 * Collects chat recipients and opens or extends a conversation with them. onCreate reads the chat
 * type, the target conversation id, the shared text and any preset members into the recipients
 * map, and taps on directory results add more. Done runs startConversation, which does one of
 * three things: adds participants, creates a space through ScfModuleManager on a separate thread,
 * or builds a MessageBean for a one-to-one, group or broadcast chat. The static activeHelper
 * points at the open screen from onViewCreated to onDestroyView, so processInput can reach its
 * directory adapter.
 */
package org.belrito.iris.fragments;

import app.analytics.AnalyticsTracker;
import app.chat.callback.ScfModuleManager;
import app.contacts.MessageHistoryManager;
import app.directory.HttpManager;
import app.directory.UcaasManager;
import app.log.Logger2;
import app.log.Toaster;
import app.network.DigestAuthenticator;
import app.ui2.ContactsListener;
import app.xsi.contact.Contact2;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.umslibrary.model.JID;
import com.cisco.uc.Conversation;
import com.cisco.uc.ConversationManager;
import com.belrito.ucaas.beta.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.customviews.DirectorySearchRecyclerView;
import org.belrito.iris.datamodel.db.ContactInfo;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.ItemClickSupport;
import org.belrito.iris.util.Utils;

/**
 * New conversation (HomeScreenActivity.launchChatWindow / launchChat): the recipients come with the
 * arguments ("members") or are picked from a directory search; Done opens the conversation with them,
 * a 1:1 chat for one recipient, else a group chat ("chat_type" 2) or a broadcast ("chat_type" 4) whose
 * thread id is md5(type + sorted member JIDs), or adds them to the given conversation ("chat_type" 64,
 * "conversation_id").
 */
public class PresenceInputHelper extends BaseDialogFragment implements View.OnClickListener,
        ItemClickSupport.ItemClickListener, ContactsListener {

    public static final String TAG = PresenceInputHelper.class.getSimpleName();

    /**
     * Held weakly so a closed screen can still be collected. onDestroyView clears it only if it
     * still points at that instance, so a newer screen's registration survives an older one
     * closing.
     */
    private static WeakReference<PresenceInputHelper> activeHelper = new WeakReference<>(null);

    private View rootView;
    private TextView recipientsView;
    private TextView doneButton;
    private EditText searchBox;
    private RecyclerView directoryList;
    private DirectorySearchRecyclerView directoryAdapter;
    private Disposable searchSubscription;
    private int chatType;
    private String conversationId;
    private String sharedText;
    // JID -> display name of the chosen recipients
    private LinkedHashMap<String, String> recipients = new LinkedHashMap<>();

    /**
     * Runs the directory search of the open new-conversation screen for the typed text.
     */
    public static void processInput(String text) {
        PresenceInputHelper helper = activeHelper.get();
        // Does nothing when no screen is open or when the open screen's views are not built yet.
        if (helper != null && helper.directoryAdapter != null) {
            helper.directoryAdapter.search(text, 7);
        }
    }

    private void addRecipient(String jid, String name) {
        if (!TextUtils.isEmpty(jid)) {
            // Keys are lowercased, so the same JID picked twice in different case counts once.
            // Putting an existing key keeps its first position in the LinkedHashMap and only
            // updates the name. An empty JID is dropped and an empty name falls back to the JID,
            // e.g. ("Bob@x", null) stores bob@x -> Bob@x.
            recipients.put(jid.toLowerCase(), TextUtils.isEmpty(name) ? jid : name);
        }
    }

    private void readMembers(List<?> members) {
        // Accepts both Contact2 types and plain JID strings; any other element is skipped. For the
        // directory contact the IM id is preferred, falling back to its plain id.
        for (Object member : members) {
            if (member instanceof Contact2) {
                Contact2 contact = (Contact2) member;
                addRecipient(TextUtils.isEmpty(contact.getImpId()) ? contact.getId() : contact.getImpId(), contact.getName());
            } else if (member instanceof org.belrito.iris.datamodel.db.Contact2) {
                org.belrito.iris.datamodel.db.Contact2 contact = (org.belrito.iris.datamodel.db.Contact2) member;
                addRecipient(contact.getImpId(), contact.getDisplayName());
            } else if (member instanceof String) {
                addRecipient((String) member, null);
            }
        }
    }

    private void refreshRecipients() {
        // Done stays disabled while no recipient is chosen, so the button cannot reach
        // startConversation with an empty map.
        recipientsView.setText(TextUtils.join(", ", recipients.values()));
        recipientsView.setVisibility(recipients.isEmpty() ? View.GONE : View.VISIBLE);
        doneButton.setEnabled(!recipients.isEmpty());
    }

    private String buildThreadId(String groupAlias, List<String> jids) {
        String userJid = HttpManager.getInstance().getUserJid();
        // The list is copied before the user's own JID is added, so the recipients are untouched.
        // Sorting makes the id depend only on the set of members, not on the order they were
        // picked: for groupalias with b@x and a@x and user c@x, the hashed text is
        // groupaliasa@xb@xc@x.
        ArrayList<String> members = new ArrayList<>(jids);
        if (!TextUtils.isEmpty(userJid)) {
            members.add(userJid);
        }
        Collections.sort(members);
        StringBuilder builder = new StringBuilder(groupAlias);
        for (String member : members) {
            builder.append(member);
        }
        String threadId = DigestAuthenticator.md5(builder.toString().toLowerCase());
        // A broadcast gets -groupalert appended to its hash, so its id never equals that of a
        // group chat with the same members.
        return "groupalert".equals(groupAlias) ? threadId + "-" + groupAlias : threadId;
    }

    private void startConversation() {
        ArrayList<String> jids = new ArrayList<>(recipients.keySet());
        if (jids.isEmpty() || getActivity() == null) {
            return;
        }
        // Adding participants needs both type 64 and a conversation id; type 64 without an id
        // falls through to the paths below.
        if (chatType == 64 && !TextUtils.isEmpty(conversationId)) {
            Logger2.debug(TAG, "Adding participants to " + conversationId);
            ScfModuleManager.getInstance().subscribeParticipants(conversationId, jids);
            dismiss();
            return;
        }

        // When Utils.isScfEnabled() holds, more than one recipient goes to createSpace unless the
        // chat is a broadcast (type 4), which still takes the message path below.
        if (Utils.isScfEnabled() && jids.size() > 1 && chatType != 4) {
            createSpace(jids);
            return;
        }

        MessageBean bean;
        // A broadcast always takes the group branch, even with one recipient; otherwise a single
        // recipient's JID is the conversation key. The type defaults to 2 from the arguments, or
        // stays 0 with no arguments, and both build a group chat for two or more recipients.
        if (jids.size() == 1 && chatType != 4) {
            bean = Utils.createMessageBean(jids.get(0), sharedText);
        } else {
            String groupAlias = chatType == 4 ? "groupalert" : "groupalias";
            String threadId = buildThreadId(groupAlias, jids);
            bean = Utils.createMessageBean(threadId, sharedText);
            bean.setType(groupAlias);
            bean.setWindowId(threadId);
            ArrayList<JID> members = new ArrayList<>();
            for (String jid : jids) {
                members.add(new JID(jid));
            }
            bean.setMembers(members);
            bean = new MessageBean(bean); // builds the member list (from the JIDs) that saveMessage stores
        }
        // Stamped on the bean that is stored and opened, whichever branch built it.
        bean.setCreatedTs(System.currentTimeMillis());
        AnalyticsTracker.getInstance().trackScreen("New Conversation");
        MessageHistoryManager.getInstance().updateConversation(bean);
        ((HomeScreenActivity) getActivity()).openConversation(bean);
        dismiss();
    }

    /**
     * With Webex messaging on: a Webex space with the recipients, by their Webex ids in the enterprise directory (read
     * there for those not yet stored), opened once it is made; the screen stays with its recipients if it can't be made.
     */
    private void createSpace(List<String> jids) {
        ConversationManager.ConversationCreate callback = new ConversationManager.ConversationCreate() {
            @Override
            public void onSuccess(Conversation conversation) {
                MessageBean bean = ScfModuleManager.getInstance().toMessageBean(
                        ScfModuleManager.getInstance().getChat(conversation.getConversationId()));
                // The MessageBean is built in the callback itself; only opening the conversation
                // and dismissing go through runOnUiThreadIfActive.
                runOnUiThreadIfActive(() -> {
                    AnalyticsTracker.getInstance().trackScreen("New Conversation");
                    ((HomeScreenActivity) getActivity()).openConversation(bean);
                    dismiss();
                });
            }

            @Override
            public void onError(int statusCode) {
                Logger2.debug(TAG, "Webex space not made: " + statusCode);
                Toaster.show(getAppContext(), getAppContext().getString(R.string.chat_error));
            }
        };
        // Contact lookups and the directory search run on a thread started fresh for each call, so
        // the click handler returns without waiting for them.
        new Thread(() -> {
            ArrayList<String> ids = new ArrayList<>();
            for (String jid : jids) {
                ContactInfo info = Utils.findContactByIds(null, jid);
                // A contact that is not stored, or has no id, triggers one directory search by the
                // JID and a second lookup. A JID still without an id is left out, so the space may
                // have fewer members than recipients, e.g. three picked and one unknown gives two
                // ids.
                if (info == null || TextUtils.isEmpty(info.getCiId())) {
                    UcaasManager.getInstance().searchEnterpriseByName(jid);
                    info = Utils.findContactByIds(null, jid);
                }
                if (info != null && !TextUtils.isEmpty(info.getCiId())) {
                    ids.add(info.getCiId());
                } else {
                    Logger2.debug(TAG, "No Webex id for " + jid);
                }
            }
            ScfModuleManager.getInstance().createConversation(null, ids.toArray(new String[0]), sharedText, callback);
        }, "NewWebexSpace").start();
    }

    private void subscribeSearch() {
        // Every text change is emitted, and debounce passes on only text that stays unchanged for
        // 300 ms, e.g. typing "ann" quickly yields one "ann". debounce emits on RxJava's
        // computation scheduler, so observeOn brings the results back to the main thread.
        // Disposing the subscription removes the watcher through setCancellable.
        searchSubscription = Observable.<String>create(emitter -> {
            TextWatcher watcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // This also fires when onItemClick clears the box, so an empty string enters
                    // the stream as well.
                    emitter.onNext(editable.toString());
                }
            };
            searchBox.addTextChangedListener(watcher);
            emitter.setCancellable(() -> searchBox.removeTextChangedListener(watcher));
        })
                .debounce(300, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .map(StringPassThroughFunction.INSTANCE)
                .subscribe(text -> Logger2.debug(TAG, "Recipient search for " + text),
                        error -> Logger2.errorWithCause(TAG, "Recipient search failed", (Throwable) error));
    }

    public void initViews(View root) {
        root.findViewById(R.id.r1).setBackgroundColor(DynamicBranding.getBrandedColor(getContext(), R.color.ContentBackground));
        root.findViewById(R.id.cancel).setOnClickListener(this);
        doneButton = root.findViewById(R.id.done);
        doneButton.setTextColor(DynamicBranding.createReverseButtonColorStates(getContext()));
        doneButton.setOnClickListener(this);
        recipientsView = root.findViewById(R.id.recipients);
        searchBox = root.findViewById(R.id.search_box);
        DynamicBranding.applyEditTextCursorColor2(searchBox, R.color.PrimaryContentText);
        directoryList = root.findViewById(R.id.directory_list);
        directoryAdapter = new DirectorySearchRecyclerView(getAppContext(), directoryList, 4);
        directoryAdapter.setSearchListener(this);
        directoryAdapter.attachFragment(this);
        ItemClickSupport.get(directoryList).setItemClickListener(this);
        // Runs before any tap, so members passed in the arguments and read in onCreate are shown
        // and Done is enabled for them.
        refreshRecipients();
        // Subscribed only after searchBox has been found, because the watcher is attached to it.
        subscribeSearch();
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, int position, View v) {
        Contact2 contact = directoryAdapter.getResultAt(position);
        if (contact != null) {
            addRecipient(TextUtils.isEmpty(contact.getImpId()) ? contact.getId() : contact.getImpId(), contact.getName());
            // Clearing the box readies it for the next search after each pick.
            searchBox.setText("");
            refreshRecipients();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.cancel) {
            dismiss();
        } else if (view.getId() == R.id.done) {
            startConversation();
        }
    }

    @Override
    public void onContactReceived(Contact2 item) {
    }

    @Override
    public void onContactsLoaded() {
    }

    @Override
    public void onContactsEmpty() {
    }

    @Override
    public void onContactsUpdated(ArrayList<Contact2> items) {
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_presence_input, null, false);
        Toolbar toolbar = rootView.findViewById(R.id.content_tool_bar);
        setToolbar(toolbar);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppDialogTheme);
        Bundle args = getArguments();
        if (args != null) {
            // chat_type defaults to 2 when the arguments exist but lack it; with no arguments at
            // all, chatType stays 0. members is read only when it was stored as a serializable
            // List.
            chatType = args.getInt("chat_type", 2);
            conversationId = args.getString("conversation_id");
            sharedText = args.getString("shared_text");
            Object members = args.getSerializable("members");
            if (members instanceof List) {
                readMembers((List<?>) members);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered before initViews creates the adapter; until then processInput sees a null
        // adapter and skips the search.
        activeHelper = new WeakReference<>(this);
        initViews(view);
    }

    @Override
    public void onDestroyView() {
        // Disposing first removes the TextWatcher from searchBox before the view goes away; the
        // activeHelper check after it keeps a newer screen registered.
        if (searchSubscription != null && !searchSubscription.isDisposed()) {
            searchSubscription.dispose();
        }
        if (directoryAdapter != null) {
            directoryAdapter.release();
        }
        if (activeHelper.get() == this) {
            activeHelper = new WeakReference<>(null);
        }
        super.onDestroyView();
    }
}
