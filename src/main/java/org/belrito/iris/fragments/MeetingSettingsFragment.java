/*
 * Lets the user choose where meetings start, either the my-room option or the personal-room option
 * with a URL, and saves that choice into the stored vCard. When the view is created,
 * readVCardSettings loads platform and meetingUrl from the database vCard, and buildItems turns
 * those fields plus the current room state into ViewConfig rows shown by PreferenceAdapter. Row
 * clicks and the switch listener change platform and rebuild the list. The toolbar cancel view,
 * given the save text, checks the choice, updates a freshly loaded vCard and sends it through
 * HttpManager. vCardCallback stores the sent vCard on success and, on every outcome, closes the
 * progress dialog and reloads from the database.
 */
package org.belrito.iris.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.umslibrary.model.VCardBean;
import com.belrito.android.umslibrary.model.ViewConfig;
import com.belrito.android.umslibrary.response.SetVCardResponse;
import com.belrito.ucaas.beta.R;

import app.directory.HttpManager;
import app.contacts.ContactsManager;
import app.contacts.MUCManager;
import app.contacts.NetworkState;
import app.contacts.RoomManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import app.log.Logger2;

import java.util.ArrayList;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.PreferenceAdapter;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.customviews.WrapContentLinearLayoutManager;
import org.belrito.iris.customviews.ListDividerDecoration;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.util.ItemClickSupport;
import org.belrito.iris.util.Utils;

public class MeetingSettingsFragment extends BaseFragment implements ItemClickSupport.ItemClickListener, View.OnClickListener {

    public static final String TAG = MeetingSettingsFragment.class.getSimpleName();
    private PreferenceAdapter adapter;
    /**
     * The URL row from the latest buildItems call; the editor listener, onClick and the switch
     * listener all read or change it, so each rebuild replaces what they see.
     */
    private ViewConfig urlItem;
    private RecyclerView recyclerView;
    private ListDividerDecoration divider;
    private View rootView;
    /**
     * The bean sent in the last save request; the callback writes this instance to the database,
     * so onClick must set it before calling updateVCard.
     */
    private VCardBean vCard;
    private Handler handler = new Handler();
    private String meetingUrl;
    /**
     * Holds "webex", "ucone" or null; null comes only from switching the enable row off, and
     * onClick then clears the stored selection.
     */
    private String platform;

    private Callback<SetVCardResponse> vCardCallback = new Callback<SetVCardResponse>() {
        @Override
        public void onResponse(Call<SetVCardResponse> call, Response<SetVCardResponse> response) {
            if (response != null) {
                if (response.isSuccessful()) {
                    Logger2.debug(TAG, "VCard updated successfully");
                    DatabaseManager databaseManager = ((IrisApp) Utils.getContext()).getDatabase();
                    if (databaseManager != null) {
                        // Saves the local copy only after the server accepts it, so a rejected
                        // update leaves the database unchanged.
                        databaseManager.saveVCard(vCard);
                    }
                } else {
                    Logger2.debug(TAG, "Error while updating VCard" + response.errorBody());
                }
            } else {
                Logger2.debug(TAG, "Error while updating VCard - response is null");
            }
            // Runs on success and on both error paths, so the progress dialog shown in onClick is
            // always dismissed and the list shows what the database now holds.
            refreshAfterUpdate();
        }

        @Override
        public void onFailure(Call<SetVCardResponse> call, Throwable t) {
            Logger2.debug(TAG, "Set vCardResponse : " + t);
            refreshAfterUpdate();
        }
    };

    /**
     * Returns without building anything when the fragment has no activity.
     */
    public void setupRecyclerView() {
        if (getActivity() == null) {
            return;
        }

        if (divider == null) {
            divider = new ListDividerDecoration(getContext(), R.drawable.list_divider);
        }

        // Must run before buildItems, which reads platform and meetingUrl to choose selections and
        // fill the URL field.
        readVCardSettings();

        adapter = new PreferenceAdapter(getActivity(), buildItems());
        adapter.setSwitchListener(new MeetingSwitchListener());
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        recyclerView.setScrollContainer(true);
        WrapContentLinearLayoutManager llm = new WrapContentLinearLayoutManager(getAppContext());
        recyclerView.setLayoutManager(llm);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Removing the shared divider before adding it keeps repeated setup calls from stacking
        // several dividers on the list.
        recyclerView.removeItemDecoration(divider);
        recyclerView.addItemDecoration(divider);
        recyclerView.setAdapter(adapter);
        ItemClickSupport.get(recyclerView).setItemClickListener(this);
    }

    @Override
    protected void setNavigation(boolean isClose, int resId, View.OnClickListener listener) {
        ((HomeScreenActivity) getActivity()).setHomeButton(isClose, listener, R.drawable.ic_back);
    }

    @Override
    protected void inflateToolbarMenu(Toolbar toolbarView, BaseDialogFragment baseDialogFragment,
                                      Toolbar.OnMenuItemClickListener menuItemClickListener) {
        baseDialogFragment.inflateToolbarMenu(toolbarView, R.menu.main_menu, menuItemClickListener);
        onPrepareOptionsMenu(toolbarView.getMenu());
        baseDialogFragment.setNavigationIcon(toolbarView, R.drawable.ic_back, null);
    }

    /*
     * Builds the preference items shown in the list
     */
    private ArrayList<ViewConfig> buildItems() {
        // When the user's room is active, the save view is disabled and dimmed to half alpha, and
        // the room and URL rows are disabled, so the choice cannot be changed while it is in use.
        boolean roomActive = MUCManager.getInstance().isMyRoomActive();
        if (getCancelView() != null) {
            getCancelView().setEnabled(!roomActive);
            getCancelView().setAlpha((!roomActive) ? 1f : 0.5f);
        }
        ArrayList<ViewConfig> prefsList = new ArrayList<>();

        VCardBean vCard = loadVCard();

        boolean webexCrossLaunch = false;
        // Cross launch applies only when my room is disabled; it adds a type-8 enable row whose
        // state comes from whether the stored vCard has a meetings URL.
        if (!RoomManager.getInstance().isMyRoomEnabled() && RoomManager.getInstance().isWebexCrossLaunch()) {
            webexCrossLaunch = true;
        }

        // WEBEX MEETING URL
        if (webexCrossLaunch) {
            ViewConfig enableUrlItem = new ViewConfig();
            enableUrlItem.setType(8);
            enableUrlItem.setLabel(getString(R.string.enable_meeting));
            enableUrlItem.setSelected(RoomManager.getInstance().hasWebexMeetingsUrl(vCard));
            prefsList.add(enableUrlItem);
        }

        // TITLE
        ViewConfig titleItem = new ViewConfig();
        titleItem.setType(1);
        titleItem.setLabel(getString(R.string.start_meeting_in));
        prefsList.add(titleItem);

        // MY ROOM
        if (RoomManager.getInstance().isMyRoomEnabled()) {
            ViewConfig myRoomItem = new ViewConfig();
            myRoomItem.setType(64);
            myRoomItem.setLabel(getString(R.string.my_room));
            myRoomItem.setGroupId(3);
            myRoomItem.setSelected("ucone".equalsIgnoreCase(platform));
            myRoomItem.setEnabled(!roomActive);
            prefsList.add(myRoomItem);
        }

        // MY PERSONAL ROOM
        ViewConfig myPeRoomItem = new ViewConfig();
        myPeRoomItem.setType(64);
        myPeRoomItem.setLabel(getString(R.string.webex_my_personal_room));
        myPeRoomItem.setGroupId(3);
        // In cross-launch mode the personal-room row is never preselected, because the enable row
        // carries that state.
        if (!webexCrossLaunch) {
            myPeRoomItem.setSelected("webex".equalsIgnoreCase(platform));
        } else {
            myPeRoomItem.setSelected(false);
        }
        myPeRoomItem.setEnabled(!roomActive);
        prefsList.add(myPeRoomItem);

        // WEBEX URL
        ViewConfig meetingUrlItem = new ViewConfig();
        meetingUrlItem.setType(4);
        meetingUrlItem.setLabel(getString(R.string.webex_url_pre_text));
        // The URL field is editable only when the room is inactive and platform is "webex"; for
        // example, platform "ucone" gives a read-only field.
        meetingUrlItem.setEnabled((!roomActive && "webex".equalsIgnoreCase(platform)) ? true : false);
        urlItem = meetingUrlItem;
        meetingUrlItem.setInputType(1);
        meetingUrlItem.setStatus(meetingUrl);
        meetingUrl = meetingUrlItem.getStatus();
        meetingUrlItem.setEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // On Done, meetingUrl takes the edited text only when both values are non-null and
                // differ ignoring case; returning true consumes the action, and any other action
                // passes through.
                if (EditorInfo.IME_ACTION_DONE == actionId) {
                    String url = urlItem.getStatus();
                    if (url != null && meetingUrl != null && !url.equalsIgnoreCase(meetingUrl)) {
                        meetingUrl = url;
                    }
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });
        prefsList.add(meetingUrlItem);

        // SELECT MEETING APP INFO
        ViewConfig navigationInfoAtoMeeting = new ViewConfig();
        navigationInfoAtoMeeting.setType(1024);
        navigationInfoAtoMeeting.setEnabled(!roomActive);
        // An active room shows the disabled-room message; otherwise the general message is shown.
        if (roomActive) {
            navigationInfoAtoMeeting.setLabel(getString(R.string.webex_room_disabled));
        } else {
            navigationInfoAtoMeeting.setLabel(getString(R.string.room_not_active_general_messgae));
        }
        prefsList.add(navigationInfoAtoMeeting);

        return prefsList;
    }

    /**
     * Returns null when the app has no database; otherwise looks up the vCard stored for the
     * current user's jid.
     */
    private VCardBean loadVCard() {
        VCardBean vCardBean = null;
        DatabaseManager databaseManager = ((IrisApp) getAppContext()).getDatabase();
        if (databaseManager != null) {
            vCardBean = databaseManager.getVCard(HttpManager.getInstance().getUserJid());
        }
        return vCardBean;
    }

    private void hideKeyboard() {
        View view = getView();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
        }
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, int position, View v) {
        ViewConfig item = (ViewConfig) adapter.getItem(position);
        if (item != null) {
            // Group 3 holds the two room rows; a label matching the personal-room string selects
            // "webex", and any other group-3 row selects "ucone".
            if (item.getGroupId() == 3) {
                if (item.getLabel().equalsIgnoreCase(v.getResources().getString(R.string.webex_my_personal_room))) {
                    platform = "webex";
                } else {
                    platform = "ucone";
                }
                refreshList();
            }
        }
    }

    /**
     * Rebuilds every row from the current fields, which also replaces urlItem; it does nothing
     * before setupRecyclerView has created the adapter.
     */
    public void refreshList() {
        if (adapter != null) {
            adapter.setCallTypes(buildItems());
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected boolean handleMenuItem(MenuItem item) {
        return onOptionsItemSelected(item);
    }

    /*
     * Refresh the list views and reset any changes in the UI
     */
    private void refreshAfterUpdate() {
        // The dialog is dismissed before the isAdded check, so it is closed even when the response
        // arrives after the fragment is detached.
        Utils.dismissDialog();
        if (!isAdded()) {
            return;
        }
        readVCardSettings();
        refreshList();
    }

    private void readVCardSettings() {
        // load the current settings from the stored vCard

        VCardBean vCard = loadVCard();
        if (vCard != null) {
            // An empty or missing selection falls back to "ucone" and an empty URL to ""; with no
            // vCard, meetingUrl keeps its earlier value.
            platform = (!TextUtils.isEmpty(vCard.getPlatformSelection())) ? vCard.getPlatformSelection() : "ucone";
            meetingUrl = (!TextUtils.isEmpty(vCard.getWebexMeetingsUrl())) ? vCard.getWebexMeetingsUrl() : "";
        } else {
            platform = "ucone";
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.toolbar_cancel) {
            // The network check comes first, so offline taps show a toast and never load the vCard
            // or show progress.
            if (!NetworkState.getInstance().isNetworkConnected(getActivity())) {
                Logger2.debug(TAG, "No internet connection");
                Toast.makeText(getActivity(), getString(R.string.network_unavailable), Toast.LENGTH_LONG).show();
                return;
            }

            VCardBean vCardBean = loadVCard();
            if (vCardBean != null) {

                if ("webex".equalsIgnoreCase(platform)) {
                    if (urlItem != null) {
                        // Reads the row's current text, since the editor listener copies it into
                        // meetingUrl only on Done.
                        meetingUrl = urlItem.getStatus();
                    }
                    // An empty URL for the webex choice shows the URL prompt and sends nothing.
                    if (TextUtils.isEmpty(meetingUrl)) {
                        Toast.makeText(getActivity(), getString(R.string.webex_url_pre_text), Toast.LENGTH_LONG).show();
                        return;
                    }
                    vCardBean.setPlatformSelection("webex");
                    vCardBean.setWebexMeetingsUrl(meetingUrl);
                    Logger2.debug(TAG, "selected Webex url: " + meetingUrl);

                } else if ("ucone".equalsIgnoreCase(platform)) {
                    Logger2.debug(TAG, "selected bwks myRoom");
                    vCardBean.setPlatformSelection("ucone");
                } else {
                    vCardBean.setPlatformSelection(null);
                }

                // A missing jid falls back to the contact id, and then to the current user's jid
                // when that is empty too.
                if (TextUtils.isEmpty(vCardBean.getJid())) {
                    vCardBean.setJid(TextUtils.isEmpty(vCardBean.getContactId()) ? HttpManager.getInstance().getUserJid() : vCardBean.getContactId());
                }
                vCard = vCardBean;

                // The progress dialog opened here is closed by refreshAfterUpdate from either
                // callback method.
                Utils.showProgress(getActivity(), "");
                HttpManager.getInstance().updateVCard(null, ContactsManager.getInstance().buildVCardXml(vCard), vCardCallback);

            } else {
                Logger2.debug(TAG, "unable to fetch VCard information");
                Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_LONG).show();
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The options menu is used only when the device is not a tablet.
        setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.common_recyclerview, null, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((HomeScreenActivity) getActivity()).updateAccessibility();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides any soft keyboard opened by the URL field when the fragment stops.
        hideKeyboard();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The toolbar must be set up before setupTitleAndSave and buildItems, which both use the
        // cancel view.
        onInitViews(view);
        setupTitleAndSave();
        onSetupComplete();
        setupRecyclerView();
    }

    public void onInitViews(View view) {
        initToolbar();
    }

    public void setupTitleAndSave() {
        setToolbarTexts(getString(R.string.meeting), null, null, null, getString(R.string.save));
        getCancelView().setOnClickListener(this);
    }

    public void onSetupComplete() {
    }

    @Override
    public void onConnectionChanged(boolean connected) {
    }

    /**
     * Finds the row through the position stored in the switch's preference_slideswitch tag; only
     * the enable-meeting row also changes platform and the URL row.
     */
    class MeetingSwitchListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton view, boolean isChecked) {
            if (isChecked) {
                enableMeeting(view);
            } else {
                disableMeeting(view);
            }
        }

        private void enableMeeting(CompoundButton view) {
            int position = (Integer) view.getTag(R.id.preference_slideswitch);
            ViewConfig item = (ViewConfig) adapter.getItem(position);
            if (item != null) {
                item.setSelected(true);
                if (getString(R.string.enable_meeting).equals(item.getLabel())) {
                    platform = "webex";
                    // Enabling makes the URL row editable and gives it focus, so the user can
                    // enter the address next.
                    urlItem.setEnabled(true);
                    adapter.setFocusedTag(urlItem.getKey());
                    adapter.notifyDataSetChanged();
                }
            }
        }

        private void disableMeeting(CompoundButton view) {
            int position = (Integer) view.getTag(R.id.preference_slideswitch);
            ViewConfig item = (ViewConfig) adapter.getItem(position);
            if (item != null) {
                item.setSelected(false);
                if (getString(R.string.enable_meeting).equals(item.getLabel())) {
                    // A null platform makes the next save clear the stored selection instead of
                    // writing "webex" or "ucone".
                    platform = null;
                    urlItem.setEnabled(false);
                    adapter.setFocusedTag(null);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
