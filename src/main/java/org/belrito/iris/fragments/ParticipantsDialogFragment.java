/*
 * Shows the participants of one chat room in a dialog, with presence, swipe-to-refresh and an
 * action sheet for each participant. onViewCreated runs initViews (reads the arguments and creates
 * the lists), then loadParticipants (builds the sorted list and a new adapter), then
 * refreshParticipants (asks for fresh data). For regular rooms the list comes from MUCManager and
 * is reloaded when ParticipantObserver sees the participant-list URI. For SCF chats the list
 * starts empty and is filled one entry at a time through the ParticipantListener callbacks. The
 * presence request is built in updateParticipants, and its answer replaces presenceBeans in place
 * in onResponse.
 */
package org.belrito.iris.fragments;

import app.log.Logger2;

import android.content.DialogInterface;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belrito.android.umslibrary.model.MUCParticipant;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.ucaas.beta.R;

import app.directory.HttpManager;
import app.chat.callback.ParticipantListener;
import app.chat.callback.ScfModuleManager;
import app.contacts.MUCManager;
import app.contacts.PresenceManager2;
import app.contacts.RoomManager;

import retrofit2.Callback;
import retrofit2.Call;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.ParticipantsAdapter;
import org.belrito.iris.customviews.WrapContentLinearLayoutManager;
import org.belrito.iris.dialogs.BottomSheetMenuDialog;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.ItemClickSupport;
import org.belrito.iris.util.MucParticipantComparator;
import org.belrito.iris.util.Utils;

/**
 * Implements the refresh, click, presence Callback and participant listener interfaces itself, so
 * every callback below reads and changes the same fields.
 */
public class ParticipantsDialogFragment  extends BaseDialogFragment implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener, Callback<PresenceInfoResponse>,
        ItemClickSupport.ItemClickListener, ParticipantListener {
    public static final String TAG = ParticipantsDialogFragment.class.getSimpleName();
    /**
     * These three flags come from the arguments in initViews and stay false when no arguments were
     * given.
     */
    private boolean isScfChat = false;
    private boolean isModerator = false;
    private boolean showSticky = false;
    /**
     * Compared against the conversation id of every incoming callback; also used to fetch, notify
     * and find the room owner.
     */
    private String roomId;
    private RecyclerView recyclerView;
    /**
     * Stays null until loadParticipants finds a list, and updateParticipants returns early while
     * it is null; each load replaces it with a new adapter.
     */
    private ParticipantsAdapter adapter;
    private ImageButton fab;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View rootView;
    private BottomSheetMenuDialog actionMenu;
    private DialogInterface.OnDismissListener dismissListener;
    private ImageView cancelButton2;
    /**
     * Created in createContentView, registered in onStart and unregistered in onStop.
     */
    private ContentObserver contentObserver;
    /**
     * Built with no Looper argument, so it is bound to the looper of the thread that constructs
     * the fragment, and ParticipantObserver.onChange runs there.
     */
    private Handler handler4 = new Handler();
    private List<MUCParticipant> participants;
    /**
     * Created in initViews; it must exist before updateParticipants or onResponse clear and refill
     * it.
     */
    private List<PresenceBean> presenceBeans;


    /**
     * Collects the nicknames of participants that have a nickname and are not guests, e.g. member
     * "alice", a guest and a member with an empty nickname give ["alice"]. That list is passed to
     * PresenceManager2, and whatever it returns at once replaces presenceBeans.
     */
    private void updateParticipants(final List finalMucParticipantList) {
        if (adapter == null) {
            return;
        }

        if (finalMucParticipantList != null ) {
            List<String> jids = new ArrayList<>();
            for (MUCParticipant mp : (List<MUCParticipant>) finalMucParticipantList) {
                String nickname = mp.getNickname();
                if (!TextUtils.isEmpty(nickname) && !mp.isGuest()) {
                    jids.add(nickname);
                }
            }
            // With presence unsupported or no eligible nickname, no request is made and
            // presenceBeans keeps its old entries.
            if (Utils.isPresenceSupported() && jids.size() > 0) {
                List presence = PresenceManager2.getInstance().getPresenceForJids(jids, this);
                // Clearing and refilling the list, instead of assigning a new one, keeps the same
                // object that loadParticipants handed to the adapter.
                presenceBeans.clear();
                presenceBeans.addAll(presence);
            }
            if (finalMucParticipantList.size() > 0) {
                Logger2.debug(TAG, "Number of Participants: " + finalMucParticipantList.size());
            } else {
                Logger2.debug(TAG, "Participants list is empty");
            }
        } else {
            Logger2.debug(TAG, "Participants list is empty");
        }
    }

    /**
     * Replaces presenceBeans only when the body has at least one user; a null or empty body leaves
     * the earlier presence as it is. The adapter redraw goes through runOnUiThreadIfActive.
     */
    @Override
    public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {
        PresenceInfoResponse bean = response.body();
        if (bean != null && bean.getUsers() != null && bean.getUsers().size() > 0) {
            presenceBeans.clear();
            presenceBeans.addAll(bean.getUsers());
            runOnUiThreadIfActive(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Only logs the failure; the presence already shown is left unchanged.
     */
    @Override
    public void onFailure(Call<PresenceInfoResponse> call, Throwable t) {
        runOnUiThreadIfActive(new Runnable() {
            @Override
            public void run() {
                Logger2.debug(TAG, "Failed to update Presence");
            }
        });
    }

    /**
     * Must run before loadParticipants because it creates participants and presenceBeans and sets
     * roomId. The adapter attached here is still null on first creation; loadParticipants attaches
     * the real one.
     */
    public void initViews(View rootView) {
        cancelButton2 = rootView.findViewById(R.id.cancel);
        TextView title = rootView.findViewById(R.id.title);
        setNavigationIconResource(R.drawable.ic_back_arrow);
        cancelButton2.setOnClickListener(this);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        swipeRefreshLayout = rootView.findViewById(R.id.swipeContainer);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setRefreshing(false);
        RecyclerView.LayoutManager layoutManager = new WrapContentLinearLayoutManager(getAppContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        participants = new ArrayList<MUCParticipant>();
        presenceBeans = new ArrayList<>();
        fab = rootView.findViewById(R.id.fab_image_button);
        Bundle args = getArguments();

        // Without arguments roomId stays null and the fab stays visible but has no click listener.
        if (args != null) {
            roomId = args.getString("roomId");
            isScfChat = args.getBoolean("isScfChat", false);
            isModerator = args.getBoolean("isModerator", false);
            showSticky = args.getBoolean("ShowSticky", false);
            // The toolbar title falls back to the participants string when "toolbartitle" is
            // missing.
            String title1 = args.getString("toolbartitle", getResources().getString(R.string.participants));
            title.setText(title1);
            // Only moderators can use the fab; for everyone else it is removed from the layout.
            if (isModerator) {
                fab.setOnClickListener(this);
            } else {
                fab.setVisibility(View.GONE);
            }
        }
        ItemClickSupport.get(recyclerView).setItemClickListener(this);
    }


    /**
     * Called through ScfModuleManager once loadParticipants has registered this fragment for an
     * SCF chat; callbacks for other conversations are ignored. The entry with the same phone id is
     * removed and the new one is added, so a participant appears once: [Bob(p2)] plus Ann(p2)
     * gives [Ann(p2)].
     */
    @Override
    public void onParticipantChanged(String conversationId, final MUCParticipant c) {
        if (conversationId.equals(roomId)) {
            runOnUiThreadIfActive(new Runnable() {
                @Override
                public void run() {
                    MUCParticipant toRemove = null;
                    for (MUCParticipant mpp : participants) {
                        if (c.getPhoneId().equals(mpp.getPhoneId())) {
                            toRemove = mpp;
                            break;
                        }
                    }
                    if (toRemove != null) {
                        participants.remove(toRemove);
                    }
                    participants.add(c);

                    // Sorts by first name only; this path does not use MucParticipantComparator or
                    // moveRoomOwnerToTop as loadParticipants does.
                    Collections.sort(participants,
                            new Comparator<MUCParticipant>() {
                                @Override
                                public int compare(MUCParticipant lhs, MUCParticipant rhs) {
                                    return lhs.getFirstName().compareTo(rhs.getFirstName());
                                }
                            });

                    adapter.setParticipants(participants);
                }
            });
        }
    }

    /**
     * For SCF chats it keeps the current list or starts an empty one. For other rooms it takes
     * MUCManager's list and rebuilds only when that list object differs from the one held. When it
     * is the same object, the method returns early and Utils.dismissDialog is not reached.
     */
    public void loadParticipants() {
        if (isScfChat) {
            if (participants == null) {
                participants = new ArrayList<MUCParticipant>();
            }
        } else if (participants != MUCManager.getInstance().getParticipants2(roomId)) {
            participants = MUCManager.getInstance().getParticipants2(roomId);
        } else {
            return;
        }

        if (participants != null) {
            Collections.sort(participants, new MucParticipantComparator());
            moveRoomOwnerToTop();
            // A new adapter is built on every load; the posted updateParticipants call and the
            // setAdapter call below both use this one.
            adapter = new ParticipantsAdapter(getActivity(), participants, presenceBeans, roomId, showSticky);
            final List processMucParticipantList = participants;
            runOnUiThreadIfActive(() -> updateParticipants(processMucParticipantList));
            recyclerView.setAdapter(adapter);
            if (isScfChat) {
                // The listener is set before the background notifyParticipants starts, so the
                // participant callbacks it triggers reach this fragment; onDestroy clears it
                // again.
                ScfModuleManager.getInstance().setParticipantsListener(this);
                new Thread() {
                    public void run() {
                        ScfModuleManager.getInstance().notifyParticipants(roomId);
                    }
                }.start();
                // When the conversation is focused, the external banner is shown and its text and
                // icon are tinted with the branded SymbolicOrange color; otherwise it is hidden.
                if (ScfModuleManager.getInstance().isConversationFocused(roomId)) {
                    getView().findViewById(R.id.external).setVisibility(View.VISIBLE);
                    ((TextView) getView().findViewById(R.id.external_message))
                            .setTextColor(DynamicBranding.getBrandedColor(getContext(), R.color.SymbolicOrange));
                    ImageView externalImage = getView().findViewById(R.id.external_image);
                    DrawableCompat.setTint(externalImage.getDrawable(),
                            DynamicBranding.getBrandedColor(getContext(), R.color.SymbolicOrange));
                } else {
                    getView().findViewById(R.id.external).setVisibility(View.GONE);
                }
            }
        } else {
            Logger2.debug(TAG, "Participants list is empty");
        }

        Utils.dismissDialog();
    }

    /**
     * SCF chats ask ScfModuleManager on a new thread, and results come back through
     * onParticipantChanged. Listed rooms ask MUCManager to fetch, and the result comes back
     * through ParticipantObserver, which stops the spinner and reloads. An empty roomId or an
     * unlisted room stops the spinner and closes the dialog.
     */
    public void refreshParticipants() {
        if (isScfChat) {
            new Thread() {
                public void run() {
                    ScfModuleManager.getInstance().notifyParticipants(roomId);
                }
            }.start();
        } else {
            if (!TextUtils.isEmpty(roomId) && MUCManager.getInstance().isRoomListed(roomId)) {
                MUCManager.getInstance().fetchParticipants(roomId, null);
            } else {
                swipeRefreshLayout.setRefreshing(false);
                this.dismiss();

            }
        }
    }

    /**
     * Reacts only to a URI whose text matches the mucparticipantlistupdate string, ignoring case;
     * any other URI is ignored.
     */
    class ParticipantObserver extends ContentObserver {

        public ParticipantObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            // Returns when the fragment is detached, before getString and the view fields are
            // used.
            if (getActivity() == null) {
                return;
            }

            boolean isOuruRI = uri.toString().equalsIgnoreCase(getString(R.string.mucparticipantlistupdate));
            if (isOuruRI) {
                swipeRefreshLayout.setRefreshing(false);
                loadParticipants();
            }
        }
    }


    /**
     * Empty hook called from onViewCreated after the first load and before the refresh.
     */
    public void onViewReady() {

    }

    /**
     * Set before createContentView so it can be attached to the dialog there; onDismiss also
     * forwards to it.
     */
    public void setOnDismissListener2(DialogInterface.OnDismissListener l) {
        dismissListener = l;
    }

    /**
     * For lists of two or more, finds the first participant whose nickname RoomManager maps to
     * roomId, ignoring case, and moves it to index 0, e.g. [A, B, C] with C matching gives [C, A,
     * B]. It relies on roomId being non-null.
     */
    public void moveRoomOwnerToTop() {
        MUCParticipant rm = null;
        if (participants.size() > 1) {
            for (MUCParticipant m : participants) {
                String newRoomId = RoomManager.getInstance().getRoomChatId(null, m.getNickname());
                if (roomId.equalsIgnoreCase(newRoomId)) {
                    rm = m;
                    break;
                }
            }
        }

        if (rm != null) {
            participants.remove(rm);
            participants.add(0, rm);
        }
    }

    /**
     * Ignores rows with no participant or an empty nickname. The menu is inflated into a PopupMenu
     * that is never shown, only to get a Menu that BottomSheetMenuDialog then renders.
     * Non-moderators lose the remove entry.
     */
    @Override
    public void onItemClick(RecyclerView recyclerView, int position, View v) {
        final MUCParticipant participant = adapter.getParticipant(position);
        if (participant == null) {
            return;
        }
        String chatRoomId = participant.getNickname();
        if (TextUtils.isEmpty(chatRoomId)) {
            return;
        }
        LayoutInflater inflater = (LayoutInflater) getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.bottom_sheet_layout, null);
        ListView sheetListView = view.findViewById(R.id.sheetListView);
        PopupMenu popupMenu = new PopupMenu(getActivity(), null);
        Menu menu = popupMenu.getMenu();
        getActivity().getMenuInflater().inflate(R.menu.participants_menu, menu);
        if (!isModerator && menu.findItem(R.id.remove_participant) != null) {
            menu.removeItem(R.id.remove_participant);
        }
        BottomSheetMenuDialog.BottomSheetMenuListener bottomSheetMenuListener =
                new BottomSheetMenuDialog.BottomSheetMenuListener() {
                    @Override
                    public void onMenuItemClick(MenuItem item) {
                        int id = item.getItemId();
                        // Guest participants also carry their first and last names in the bundle.
                        // An owner whose jid matches the signed-in user opens the user's own
                        // profile instead of a contact page.
                        if (id == R.id.view_profile) {
                            Bundle bundle = new Bundle();
                            bundle.putString("contactId", participant.getNickname());
                            if (participant.isGuest()) {
                                bundle.putBoolean("isGuestParticipant", true);
                                bundle.putString("guestFirstName", participant.getFirstName());
                                bundle.putString("guestLastName", participant.getLastName());
                            }
                            String affiliation = participant.getAffiliation();
                            if (!TextUtils.isEmpty(affiliation) && affiliation.equals("owner") &&
                                    HttpManager.getInstance().getUserJid().equalsIgnoreCase(bundle.getString("contactId"))) {
                                ((HomeScreenActivity)getBaseActivity()).launchUserProfile();
                            } else {
                                ((HomeScreenActivity)getBaseActivity()).openContactFromBundle(bundle);
                            }
                        } else if (id == R.id.remove_participant) {
                            ScfModuleManager.getInstance().addParticipant(roomId, participant.getPhoneId());
                        }
                    }

                    @Override
                    public void onDismiss() {
                        // actionMenu is assigned before show, so it is set by the time the sheet
                        // reports a dismiss.
                        actionMenu.dismiss();
                    }
                };

        actionMenu = new BottomSheetMenuDialog(getActivity(), menu, false, bottomSheetMenuListener);
        actionMenu.show();
    }

    /**
     * A dismiss listener given earlier is attached to the dialog here. The observer is created
     * here so that onStart has one to register.
     */
    @Override
    public View createContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (dismissListener != null) getDialog().setOnDismissListener(dismissListener);
        contentObserver = new ParticipantObserver(handler4);
        rootView = inflater.inflate(R.layout.fragment_participants, null, false);
        Toolbar toolBar = rootView.findViewById(R.id.content_tool_bar);
        setToolbar(toolBar);
        return rootView;
    }
    /**
     * Removes the entry the adapter returns for c from the adapter, then removes that same object
     * from participants.
     */
    @Override
    public void onSubjectChanged(String conversationId, final String c) {
        if (conversationId.equals(roomId)) {
            runOnUiThreadIfActive(new Runnable() {
                @Override
                public void run() {
                    MUCParticipant participant = adapter.removeParticipant(c);
                    participants.remove(participant);
                }
            });

        }
    }

    /**
     * Cancel closes the dialog; the fab, wired only for moderators, opens a chat for roomId
     * through HomeScreenActivity.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.cancel) {
            dismiss();
        } else if (id == R.id.fab_image_button) {
            ((HomeScreenActivity)getBaseActivity()).launchChat(true, 64, roomId);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.AppDialogTheme);
    }

    /**
     * Clears the participant listener even when this fragment never registered one.
     */
    @Override
    public void onDestroy() {
        ScfModuleManager.getInstance().clearParticipantsListener();
        super.onDestroy();

    }

    /**
     * The outside dismiss listener runs before the base class handles the dismissal.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (dismissListener != null)
            dismissListener.onDismiss(dialog);
        super.onDismiss(dialog);
    }

    /**
     * The spinner is stopped by ParticipantObserver, or directly when the room can't be refreshed.
     */
    @Override
    public void onRefresh() {
        swipeRefreshLayout.setRefreshing(true);
        refreshParticipants();
    }

    /**
     * The observer is only registered between onStart and onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        MUCManager.getInstance().registerObserver(contentObserver);
    }

    @Override
    public void onStop() {
        super.onStop();
        MUCManager.getInstance().unregisterObserver(contentObserver);

    }

    /**
     * Order matters: initViews creates the lists and reads roomId, loadParticipants needs both,
     * and refreshParticipants then asks for data that arrives through the observer or the
     * listener.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        loadParticipants();
        onViewReady();
        refreshParticipants();
    }
}
