/*
 * Shows the participants of the current conference call along with their presence. When the view
 * is created, initViews wires the toolbar, swipe-refresh and list to an adapter over two shared
 * lists, contacts and presences. loadParticipants then resolves each participant from the
 * "participantlist" argument to a contact on an IO thread and collects their jids. On completion
 * the list is refreshed, and where presence is supported, presence is requested for those jids
 * with this fragment as the Retrofit callback that replaces the presence list. The fragment
 * listens for the end of the call to remove itself, and leaveConference takes the user back out.
 */
package org.belrito.iris.fragments;

import android.content.Context;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import com.belrito.android.common.calls.controller.EndCallListener;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.ucaas.beta.R;

import app.call.impl.CallingModuleManager;
import app.log.Logger2;
import app.contacts.ContactsManager;
import app.contacts.PresenceManager2;
import app.contacts.UserProfileManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.ConferenceParticipantsRecyclerAdater;
import org.belrito.iris.customviews.WrapContentLinearLayoutManager;
import org.belrito.iris.customviews.ListDividerDecoration;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.util.Utils;

public class ConferenceParticipantsFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, Callback<PresenceInfoResponse>, EndCallListener {

    public final static String TAG = ConferenceParticipantsFragment.class.getSimpleName();
    @BindView(R.id.recycler_view)
    RecyclerView mConferenceParticipantsRecyclerView;
    @BindView(R.id.progressBar)
    ProgressBar progressBar;
    @BindView(R.id.swipeContainer)
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Shared with the adapter by reference; loadParticipants and onResponse clear and refill it
     * rather than replacing it, so the adapter keeps seeing the same list.
     */
    private List<PresenceBean> presences;
    /**
     * Also shared with the adapter; contacts are appended only on the main thread, from onNext.
     */
    private List<Contact2> contacts;
    // participants passed in the fragment arguments
    private Vector<app.xsi.contact.Contact2> participants;
    private Toolbar toolbar3;
    private ConferenceParticipantsRecyclerAdater adapter;
    /**
     * Kept so onDestroyView can dispose of a lookup that is still running.
     */
    private DisposableObserver loadSubscription;

    private void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    /**
     * Replaces the presence list only when the response carries at least one user; an empty or
     * missing body leaves the current presences in place. The adapter refresh goes through
     * postToActivity.
     */
    @Override
    public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {
        PresenceInfoResponse presenceInfoResponse = response.body();
        if (presenceInfoResponse != null
                && presenceInfoResponse.getUsers() != null
                && presenceInfoResponse.getUsers().size() > 0) {
            presences.clear();
            presences.addAll(presenceInfoResponse.getUsers());

            postToActivity(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onFailure(Call<PresenceInfoResponse> call, Throwable t) {

    }

    @Override
    public int[] getVisibleMenuIds() {
        // The add action is offered only while the call controller allows adding participants;
        // otherwise no menu ids are visible.
        if (CallingModuleManager.getInstance().getCallController().canAddParticipants())
            return new int[]{R.id.action_add};
        else
            return new int[]{};
    }

    /**
     * Whatever arguments are passed, the home button shows the back icon and leaves the conference
     * when tapped.
     */
    @Override
    protected void setNavigation(boolean showLeft, int icon, View.OnClickListener l) {
        ((HomeScreenActivity) getActivity()).setHomeButton(showLeft, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leaveConference();
            }
        }, R.drawable.ic_back);
    }

    @Override
    protected void inflateToolbarMenu(Toolbar toolbar, BaseDialogFragment dialogFragment, Toolbar.OnMenuItemClickListener menuItemClick) {
        dialogFragment.inflateToolbarMenu(toolbar, R.menu.main_menu, menuItemClick);
        // Runs onPrepareOptionsMenu on the newly inflated toolbar menu so it gets the same
        // adjustments as the options menu.
        onPrepareOptionsMenu(toolbar.getMenu());
        dialogFragment.setNavigationIcon(toolbar, R.drawable.ic_back, null);
    }

    @Override
    protected boolean handleMenuItem(MenuItem menuItem) {
        return onOptionsItemSelected(menuItem);
    }

    public void initViews(View view) {
        toolbar3 = initToolbar();
        setToolbarTexts(getString(R.string.conference), null, null, null, null);
        // Toolbar items go to onOptionsItemSelected, the same handler the options menu uses.
        toolbar3.setOnMenuItemClickListener(ConferenceParticipantsFragment.this::onOptionsItemSelected);

        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setRefreshing(false);
        Context ctx = getAppContext();
        WrapContentLinearLayoutManager llm = new WrapContentLinearLayoutManager(ctx);
        mConferenceParticipantsRecyclerView.setLayoutManager(llm);
        mConferenceParticipantsRecyclerView.addItemDecoration(new ListDividerDecoration(Objects.requireNonNull(getActivity()), R.color.transparent, R.dimen.left_right_margin));
        // The lists are created here and handed to the adapter; this must happen before
        // loadParticipants, which clears them.
        presences = new ArrayList<>();
        contacts = new ArrayList<>();
        if (getArguments() != null) {
            // Reads the participant vector serialized under "participantlist"; without arguments
            // the field stays unset.
            participants = (Vector<app.xsi.contact.Contact2>) getArguments().getSerializable("participantlist");
        }
        adapter = new ConferenceParticipantsRecyclerAdater(getActivity(), contacts, presences);
        mConferenceParticipantsRecyclerView.setAdapter(adapter);
    }

    @Override
    public void onCallEnded() {
        Logger2.debug(TAG, "onCallEnded");
        // Acts only for a HomeScreenActivity host. The check is repeated inside the runnable
        // because the fragment may have been detached by the time it runs.
        if (getActivity() != null && getActivity() instanceof HomeScreenActivity) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Logger2.debug(TAG, "on call ended remove conferenceparticipant fragment");
                    // Pops the back stack only when no resume refresh is pending and the content
                    // frame currently shows this fragment type, passing on the tablet flag.
                    if (getActivity() != null && !((HomeScreenActivity) getActivity()).isResumeRefreshPending() && getActivity().getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ConferenceParticipantsFragment) {
                        ((HomeScreenActivity) getActivity()).popBackStack2(getResources().getBoolean(R.bool.isTablet));
                    }
                }
            });
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The options menu is enabled only when isTablet is false.
        setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
        // Registered here and removed in onDestroyView.
        CallingModuleManager.getInstance().addEndCallListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; ButterKnife then fills the @BindView fields from this view.
        View view = inflater.inflate(R.layout.fragment_conferenceparticipant, null, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops a lookup that is still running so its observer doesn't touch views after they are
        // gone.
        if (loadSubscription != null && !loadSubscription.isDisposed()) {
            loadSubscription.dispose();
        }

        CallingModuleManager.getInstance().removeEndCallListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_add) {
            Bundle bundle = new Bundle();
            // The "type" entry is set to 3 and passed to launchNewCall together with this
            // fragment's manager.
            bundle.putInt("type", 3);
            ((HomeScreenActivity) Objects.requireNonNull(getActivity())).launchNewCall(bundle, getFragmentManager());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh() {
        // Shows the refresh spinner, which onComplete or onError hides again.
        swipeRefreshLayout.setRefreshing(true);
        loadParticipants();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        // The load runs right after initViews, which creates the lists it fills.
        loadParticipants();
    }

    /**
     * populates contact and presence list for participants conference in current call.
     */
    public void loadParticipants() {
        // Each call starts from empty contacts and presences and a fresh jid list. Participants
        // are resolved on an IO thread and delivered one at a time on the main thread. jids is
        // filled by the filter and read only in onComplete, after every contact has arrived.
        List<String> jids = new ArrayList<>();
        contacts.clear();
        presences.clear();
        setLoading(true);
        loadSubscription = Observable
                .fromIterable(participants)
                .flatMap(new Function<app.xsi.contact.Contact2, ObservableSource<Contact2>>() {
                    // Look the number up in the contacts manager first, then in the
                    // directory (caching a hit there), else create a placeholder contact.
                    @Override
                    public ObservableSource<Contact2> apply(app.xsi.contact.Contact2 contactInfo) throws Exception {

                        //first try to get it in contact manager
                        Contact2 contact2 = null;
                        // Lookups use the number with its separators stripped, so "555-0100" and
                        // "555 0100" both search for "5550100".
                        List<Contact2> contacts = ContactsManager.getInstance().getContactsById(PhoneNumberUtils.stripSeparators(contactInfo.getNumber()));
                        ArrayList<app.xsi.contact.Contact2> result = ContactsManager.getInstance().toContactInfoList(contacts);
                        app.xsi.contact.Contact2 matchingContactInfo = null;
                        // When the contacts manager has entries for the number,
                        // findSameGroupContact picks one and it is converted to a Contact2 entity.
                        if (result != null && result.size() > 0) {
                            matchingContactInfo = ContactsManager.getInstance().findSameGroupContact(result);
                            contact2 = ContactsManager.getInstance().toContactEntity(matchingContactInfo);
                        }

                        // The directory is queried only when the contacts manager gave no match; a
                        // directory hit is cached under the stripped number.
                        if (matchingContactInfo == null) {
                            // if not found, try the directory
                            ArrayList<app.xsi.contact.Contact2> bridgeContacts = UserProfileManager.getInstance().getDirectoryContacts(PhoneNumberUtils.stripSeparators(contactInfo.getNumber()));
                            if (bridgeContacts != null && bridgeContacts.size() > 0)
                                matchingContactInfo = ContactsManager.getInstance().findSameGroupContact(bridgeContacts);
                            if (matchingContactInfo != null) {
                                contact2 = ContactsManager.getInstance().toContactEntity(matchingContactInfo);
                                ContactsManager.getInstance().cacheContact(contact2, PhoneNumberUtils.stripSeparators(contactInfo.getNumber())); // cache result
                            }
                        }

                        // Example: a participant "555 0100" with no first name, found in neither
                        // source, becomes a placeholder whose display name is the participant's
                        // name and whose first name is "555 0100".
                        if (contact2 == null) {
                            // else create a placeholder
                            contact2 = ContactsManager.getInstance().createPlaceholderContact(contactInfo.getNumber());
                            contact2.setDisplayName(contactInfo.getName());
                            // use the number if the first name is empty
                            contact2.setFirstname(TextUtils.isEmpty(contactInfo.getFirstName()) ? contactInfo.getNumber() : contactInfo.getFirstName());
                            contact2.setLastname(contactInfo.getLastName());
                        }
                        // Emits exactly one contact per participant, so the flatMap maps
                        // participants to contacts one to one.
                        return Observable.just(contact2);

                    }
                })
                .filter(new Predicate<Contact2>() {
                    @Override
                    public boolean test(Contact2 contact) throws Exception {
                        // Records each contact's impId as a jid for the presence request before
                        // passing it on; null contacts are dropped.
                        if (contact != null) {
                            jids.add(contact.getImpId());
                            return true;
                        } else
                            return false;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<Contact2>() {
                    @Override
                    public void onError(Throwable e) {
                        // On error the spinners are hidden and any contacts received so far stay
                        // in the list.
                        Logger2.debug(TAG, e.getMessage());
                        setLoading(false);
                        if (swipeRefreshLayout != null)
                            swipeRefreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onNext(Contact2 contact2) {
                        contacts.add(contact2);
                    }

                    @Override
                    public void onComplete() {
                        setLoading(false);
                        // Presence is requested only when it is supported and at least one jid was
                        // collected. The returned list is added now, and onResponse may replace it
                        // when the callback arrives.
                        if (Utils.isPresenceSupported()) {
                            if (jids.size() > 0)
                                presences.addAll(PresenceManager2.getInstance().getPresenceForJids(jids, ConferenceParticipantsFragment.this));
                        }

                        if (swipeRefreshLayout != null)
                            swipeRefreshLayout.setRefreshing(false);
                        // A single adapter notification once all contacts and any returned
                        // presences are in place.
                        adapter.notifyDataSetChanged();

                    }
                });
    }

    /**
     * Returns to the call screen while a call is in progress, otherwise hands over to chooser
     * mode, then pops the back stack up to and including the entry named TAG.
     */
    public void leaveConference() {
        if (CallingModuleManager.getInstance().isCallInProgress()) {
            CallingModuleManager.getInstance().showCallScreen();
        } else {
            CallingModuleManager.getInstance().handleChooserMode();
        }
        Objects.requireNonNull(getFragmentManager()).popBackStack(ConferenceParticipantsFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

}
