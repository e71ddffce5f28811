/*
 * Shows a contact's profile as a list of rows built from a ContactNumbers passed in the fragment
 * arguments, and turns taps on those rows into phone calls, SMS intents, chat messages, favorite
 * changes and group selection. onViewCreated reads the arguments, sets up the RecyclerView and
 * adapter, then calls loadContactInfo. That method builds the rows at once and, for available
 * contacts, runs ContactLookup.loadPhoneNumbers on a background task and rebuilds them when it
 * finishes. The adapter is given profileItems itself, and buildProfileItems clears and refills
 * that same list before callers notify the adapter. Favorite changes go to ContactsManager with
 * this fragment as the IndexListener, whose onIndexChanged rebuilds the rows on the activity and
 * dismisses the progress shown by setFavoriteState.
 */
package org.belrito.iris.fragments;

import app.log.Logger2;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.ucaas.beta.R;

import app.analytics.AnalyticsTracker;
import app.contacts.ContactLookup;
import app.contacts.ContactsManager;
import app.contacts.DialManager;
import app.contacts.MessageHistoryManager;
import app.directory.HttpManager;
import app.directory.IndexListener;
import app.ui2.Refreshable;
import app.res.styleable.AsyncActionTask;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.activity.BaseIrisActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.ContactProfileAdapter;
import org.belrito.iris.customviews.WrapContentLinearLayoutManager;
import org.belrito.iris.customviews.ListDividerDecoration;
import org.belrito.iris.datamodel.ContactNumbers;
import org.belrito.iris.datamodel.MenuItem2;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.Group;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.util.FeatureManager;
import org.belrito.iris.util.ItemClickSupport;
import org.belrito.iris.util.Utils;

/**
 * The fragment is its own click, long-click, refresh, item-click and index listener;
 * setupRecyclerView hands it to the adapter and to ItemClickSupport, and setFavoriteState hands it
 * to ContactsManager.
 */
public class ContactProfileFragment extends BaseFragment implements View.OnClickListener, View.OnLongClickListener, SwipeRefreshLayout.OnRefreshListener, ItemClickSupport.ItemClickListener,
                                                                    ItemClickSupport.ItemLongClickListener, IndexListener {

    public static final String TAG = ContactProfileFragment.class.getSimpleName();

    private View rootView;
    /**
     * Created once, on the first setNavigation call, and reused on later calls.
     */
    private View.OnClickListener navigationClickListener2;
    private RecyclerView profileRecyclerView;
    private ContactProfileAdapter profileAdapter;
    private RelativeLayout roomsLayoutRoot;
    /**
     * Only the value 1 enables the live favorite and groups rows in buildProfileItems and their
     * tap handling in onItemClick; any other value gives the two "unavailable" placeholder rows.
     */
    private int contactMode = 1;
    /**
     * Built once per fragment instance; setupRecyclerView removes it before adding it so the
     * RecyclerView never holds it twice.
     */
    private ListDividerDecoration listDivider;
    /**
     * The info that actions use (dialing, the contacts URI, favorites, groups); onViewCreated
     * points it at the same object as originalContactInfo.
     */
    private ContactNumbers contactInfo;
    /**
     * Gates loadContactInfo (null means nothing is loaded) and is the object passed to the
     * background lookup.
     */
    private ContactNumbers originalContactInfo;
    ArrayList<MenuItem2> profileItems;
    /**
     * Replaced by a new task on every loadContactInfo call for an available contact.
     */
    private AsyncActionTask<ContactNumbers, Void, ContactNumbers> contactInfoLoadTask;

    /**
     * Read from the arguments. When true it removes the phone-contact rows, skips the progress
     * dialog and the background lookup, and sets adapter display mode 3.
     */
    private boolean unavailableContact;


    /**
     * Closes the hosting ToolbarDialogFragment when there is one, otherwise pops the
     * HomeScreenActivity back stack; the cast assumes that activity type.
     */
    private void dismissParent() {
        if (getParentFragment() instanceof ToolbarDialogFragment) {
            ((ToolbarDialogFragment)getParentFragment()).dismiss();
        } else {
            ((HomeScreenActivity)getActivity()).popBackStack2(false);
        }
    }

    /**
     * Entity form of contactInfo; buildProfileItems reads its IMP id, contact id and private id,
     * so it must be set before the first build, which onViewCreated does.
     */
    private Contact2 contactRecord;


    /**
     * Returns null and leaves the list untouched for null info. Otherwise it refills profileItems
     * in a fixed order: header, type 4 row, names, phone-contact actions, numbers, contacts link,
     * then favorite and groups.
     */
    private ArrayList<MenuItem2> buildProfileItems(ContactNumbers info) {
        final ContactsManager cm = ContactsManager.getInstance();
        if (info == null) {
            return null;
        }

        if (profileItems != null) {
            profileItems.clear();
        } else {
            profileItems = new ArrayList<>();
        }
        // The header row carries the whole ContactNumbers object rather than a title and value.
        profileItems.add(new MenuItem2(0, info, null));

        profileItems.add(new MenuItem2(4));

        if (!TextUtils.isEmpty(info.getName())) {
            profileItems.add(new MenuItem2(3, R.string.profile_display_name, info.getName()));
        }
        // First and last names are skipped when they equal the display name. For example, name
        // "Ana" with first name "Ana" and last name "Lee" gives display and last-name rows only.
        if (!TextUtils.isEmpty(info.getFirstName()) && !info.getFirstName().equals(info.getName())) {
            profileItems.add(new MenuItem2(3, R.string.profile_first_name, info.getFirstName()));
        }
        if (!TextUtils.isEmpty(info.getLastName()) && !info.getLastName().equals(info.getName())) {
            profileItems.add(new MenuItem2(3, R.string.profile_last_name, info.getLastName()));
        }

        // These two rows have no value and are offered only when SMS is enabled and the contact is
        // available.
        if (Utils.isSmsEnabled() && !unavailableContact) {
            profileItems.add(new MenuItem2(3, R.string.add_to_phone_contacts, null));
            profileItems.add(new MenuItem2(3, R.string.add_to_existing_contact, null));
        }

        if(!TextUtils.isEmpty(info.getWork())) {
            profileItems.add(new MenuItem2(3, R.string.profile_work_phone, info.getWork()));
        }

        if(!TextUtils.isEmpty(info.getExtension())) {
            profileItems.add(new MenuItem2(3, R.string.profile_extension, info.getExtension()));
        }

        if(!TextUtils.isEmpty(info.getMobile())) {
            profileItems.add(new MenuItem2(3, R.string.profile_mobile, info.getMobile()));
        }

        if(!TextUtils.isEmpty(info.getHome())) {
            profileItems.add(new MenuItem2(3, R.string.profile_personal_phone, info.getHome()));
        }

        if (!unavailableContact) {
            profileItems.add(new MenuItem2(3, R.string.view_in_android_contacts, null));
        }

        // Favorite and groups rows appear only outside presence-limited mode and when integrated
        // IM is on.
        if (!Utils.isPresenceLimitedMode() && FeatureManager.getInstance().hasIntegratedIm()) {
            if (contactMode == 1) {

                // Favorite state is looked up by IMP id when present, else by contact id. If both
                // are empty, no favorite row is added. The boolean becomes the row's selected
                // flag, which the favorite_item click toggles.
                if (TextUtils.isEmpty(contactRecord.getImpId())) {
                    if (!TextUtils.isEmpty(contactRecord.getContactId())) {
                        if (cm.isFavoriteById(contactRecord.getContactId())) {
                            profileItems.add(new MenuItem2(3, R.string.add_to_favorite, true));
                        } else {
                            profileItems.add(new MenuItem2(3, R.string.remove_favorite, false));
                        }
                    }
                } else {
                    if (cm.isFavoriteContact(contactRecord.getImpId())) {
                        profileItems.add(new MenuItem2(3, R.string.add_to_favorite, true));
                    } else {
                        profileItems.add(new MenuItem2(3, R.string.remove_favorite, false));
                    }
                }

                // Group names are joined with ", ". For example, groups Sales and Support give
                // "Sales, Support". The groups row is still added with an empty value when there
                // is no private id or no group.
                String groupsStr = "";
                if (!TextUtils.isEmpty(contactRecord.getPrivateId())) {
                    List<Group> groups = ContactsManager.getInstance().getGroupsByPrivateId(contactRecord.getPrivateId());
                    if (groups != null && groups.size() > 0) {
                        for (Group g : groups) {
                            if (groupsStr.length() != 0) {
                                groupsStr += ", ";
                            }
                            groupsStr = groupsStr + g.getGroupName();
                        }
                    }
                }
                profileItems.add(new MenuItem2(3, R.string.groups, groupsStr));
            } else {
                // Placeholder rows whose value is the "unavailable" string.
                profileItems.add(new MenuItem2(3, R.string.groups, getString(R.string.unavailable)));
                profileItems.add(new MenuItem2(3, R.string.add_to_favorite, getString(R.string.unavailable)));
            }
        }

        return profileItems;
    }

    /**
     * The toolbar arguments carry the RECENT_CALLS target and whether the fragment is shown as a
     * dialog, before the title is set to the profile string.
     */
    private void setupToolbarTitle() {
        Bundle args = new Bundle();
        args.putSerializable("target", DeploymentModel.TargetType.RECENT_CALLS);
        args.putBoolean("profileDialog", isProfileDialog());
        initToolbarWithArgs(args);
        setToolbarTexts(getString(R.string.profile), null, null, null, null);
    }

    /**
     * Builds an outgoing chat message with an empty body, the current user's JID as sender and
     * actionStr as custom type. It is prepared through MessageHistoryManager, the profile is
     * closed, and then the activity opens the conversation for that message.
     */
    private void sendChatMessage(String jidString, String actionStr) {
        MessageBean message = new MessageBean();
        message.setBody("");
        message.setFrom(HttpManager.getInstance().getUserJid());
        message.setTo(jidString);
        message.setType("chat");
        message.setCustomType(actionStr);
        message.setLang(Utils.getLanguage2());
        message.setCreatedTs(System.currentTimeMillis());
        message.setIsSender(true);

        MessageHistoryManager.getInstance().prepareMessage(message);
        // dialog
        dismissParent();
        ((HomeScreenActivity)getActivity()).openConversation(message);
    }

    /**
     * True unless the arguments set "contentView" to true; missing arguments also count as dialog
     * mode.
     */
    private boolean isProfileDialog() {
        boolean contentMode = false;
        Bundle args = getArguments();
        if (null != args) {
            contentMode = args.getBoolean("contentView",false);
        }
        return !contentMode;
    }

    /**
     * Shows progress, records the add or remove in analytics, then starts the async update with
     * this fragment as listener; onIndexChanged is the method here that dismisses that progress.
     */
    private void setFavoriteState(boolean selected) {
        Utils.showProgress(getActivity(), "");
        if (selected) {
            AnalyticsTracker.getInstance().trackAddContactFavorite();
        } else {
            AnalyticsTracker.getInstance().trackRemoveContactFavorite();
        }
        ContactsManager.getInstance().updateFavoriteAsync(contactInfo, selected, this);
    }

    @Override
    protected void setNavigation(boolean menu, int homeIconWithMenu, View.OnClickListener homeListnerWithMenu) {
        // On click it clears the selection in a CallsFragment found by tag, if any, then pops the
        // back stack.
        if (navigationClickListener2 == null){
            navigationClickListener2 = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CallsFragment j1 = (CallsFragment)getActivity().getSupportFragmentManager().findFragmentByTag(CallsFragment.TAG);
                    if (j1 != null) {
                        j1.clearSelection();
                        j1.clearSelectedPosition(true);
                    }
                    ((HomeScreenActivity)getActivity()).popBackStack2(false);
                }
            };
        }
        // In content mode on a landscape tablet, the home button is forced into menu mode with -1
        // as the icon; otherwise the caller's values are used.
        if (!isProfileDialog() && Utils.isLandscapeTablet()) {
            ((HomeScreenActivity)getActivity()).setHomeButton(true, navigationClickListener2, -1);
        } else {
            ((HomeScreenActivity)getActivity()).setHomeButton(menu, navigationClickListener2, homeIconWithMenu);
        }
    }

    @Override
    protected void inflateToolbarMenu(Toolbar toolbar, BaseDialogFragment dialog, Toolbar.OnMenuItemClickListener menuItemClickListener) {
        dialog.inflateToolbarMenu(toolbar, R.menu.main_menu, menuItemClickListener);
        // The freshly inflated toolbar menu goes through onPrepareOptionsMenu so its items are
        // prepared as for the options menu.
        onPrepareOptionsMenu(toolbar.getMenu());
        // A ToolbarDialogFragment gets a drawable tinted with the primary text color; other
        // dialogs get the raw resource id.
        if (dialog instanceof ToolbarDialogFragment) {
            ((ToolbarDialogFragment)dialog).setNavigationIcon(Utils.getTintedDrawable(2131230823, R.color.PrimaryText), null);
        } else {
            dialog.setNavigationIcon(toolbar, 2131230823, null);
        }
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, int position, View v) {
        // Positions with no item do nothing.
        MenuItem2 profileItem = (MenuItem2) profileAdapter.getItem(position);
        if (profileItem == null) {
            return;
        }

        // Opens the system contact using contactInfo's id appended to the Contacts content URI;
        // Utils.startActivityOrToast handles the launch.
        if (profileItem.getType() == 3 && profileItem.getTitle() == R.string.view_in_android_contacts) {
            final Intent contactIntent = new Intent(Intent.ACTION_VIEW);
            contactIntent.setData(
                    Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contactInfo.getId())));
            Utils.startActivityOrToast(contactIntent, getActivity());
        } else if (profileItem.getType() == 3 && profileItem.getTitle() == R.string.profile_send_sms) {
            // Only non-null values that Utils.isPhoneNumber accepts are sent. If the configured
            // SMS package has no launch intent, an ACTION_SENDTO "smsto:" intent is used with the
            // number encoded, so "+1 555" becomes "smsto:%2B1%20555".
            if (profileItem.getValue() != null && Utils.isPhoneNumber(profileItem.getValue())) {
                Intent sendIntent = v.getContext().getPackageManager().getLaunchIntentForPackage(getString(R.string.packagename_sms));
                if (sendIntent == null) {
                    sendIntent = new Intent(android.content.Intent.ACTION_SENDTO);
                    sendIntent.setData(Uri.parse("smsto:" + Uri.encode(profileItem.getValue())));
                } else {
                    sendIntent.putExtra("address", profileItem.getValue());
                    sendIntent.setType("vnd.android-dir/mms-sms");
                }

                // A missing handler for the intent is logged instead of crashing.
                try {
                    startActivity(sendIntent);
                } catch (ActivityNotFoundException e) {
                    Logger2.errorWithCause(TAG, e.getMessage(), e);
                }
            }
        } else if (profileItem.getType() == 3 && profileItem.getTitle() == R.string.profile_work_phone) {
            // Each number row hands its profile_call child to onClick. That child must exist and
            // be tagged with a MenuItem2 holding the number, since onClick casts the tag.
            onClick(v.findViewById(R.id.profile_call));
        } else if (profileItem.getType() == 3 && profileItem.getTitle() == R.string.profile_mobile) {
            onClick(v.findViewById(R.id.profile_call));
        } else if (profileItem.getType() == 3 && profileItem.getTitle() == R.string.profile_personal_phone) {
            onClick(v.findViewById(R.id.profile_call));
        } else if (profileItem.getType() == 3 && profileItem.getTitle() == R.string.profile_extension) {
            onClick(v.findViewById(R.id.profile_call));
        } else if (profileItem.getType() == 3 && profileItem.getTitle() == R.string.add_to_phone_contacts) {
            Logger2.debug(TAG, "Onclick of Add to Phone Contacts.");
        } else if (profileItem.getType() == 3 && profileItem.getTitle() == R.string.add_to_existing_contact) {
            Logger2.debug(TAG, "Onclick of Add to Existing Contact.");
        } else if (profileItem.getType() == 3 && (profileItem.getTitle() == R.string.remove_favorite ||
                profileItem.getTitle() == R.string.add_to_favorite)) {
            // Favorite and group taps act only in contact mode 1 and when
            // Utils.isMessageGatewayValid passes; the row's favorite_item or groups_item child is
            // routed through onClick.
            if (contactMode == 1 && Utils.isMessageGatewayValid()) {
                onClick(v.findViewById(R.id.favorite_item));
            }
        } else if (profileItem.getType() == 3 && profileItem.getTitle() == R.string.groups) {
            if (contactMode == 1 && Utils.isMessageGatewayValid()) {
                onClick(v.findViewById(R.id.groups_item));
            }
        }
    }

    @Override
    public boolean onItemLongClick(RecyclerView recyclerView, int position, View v) {
        // A long press on any type 3 row copies its value to the clipboard as plain text and
        // consumes the event. Other row types return false so the press is not consumed.
        MenuItem2 profileItem = (MenuItem2) profileAdapter.getItem(position);
        if (profileItem != null && profileItem.getType() == 3) {
            Context mContext = v.getContext();
            if (mContext != null) {
                ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = new ClipData("ProfileData", new String[]{"text/plain"}, new ClipData.Item(profileItem.getValue()));
                clipboard.setPrimaryClip(clip);
            }
            return true;
        }
        return false;
    }

    @Override
    protected boolean handleMenuItem(MenuItem item) {
        // Toolbar menu items are routed through the standard options-menu handler.
        return onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.profile_call:
                String phoneNumber = ((MenuItem2)v.getTag()).getValue();
                // A tap dials the number with flag 1; the long-press path in onLongClick uses 4097
                // for the same views.
                DialManager.getInstance().placeCallToNumber(getActivity(), phoneNumber, 1);
                break;
            case R.id.shortcut_call_layout:
                AnalyticsTracker.getInstance().trackCallContactNumber(null);
                // The shortcut dials the contact as a whole rather than one chosen number.
                DialManager.getInstance().placeCallToContact(getActivity(), contactInfo, 1);
                break;
            case R.id.shortcut_sms_root_layout:
                // Send Message
                String jidString = ((MenuItem2)v.getTag()).getValue();
                if (!TextUtils.isEmpty(jidString)) {
                    sendChatMessage(jidString, getString(R.string.sms));
                }
                break;
            case R.id.favorite_item:
                // Flips the tagged row's selected flag and sends the new state. The adapter is
                // redrawn right away, before the async favorite update reports back.
                if (v.getTag() != null && v.getTag() instanceof MenuItem2) {
                    MenuItem2 changeFavoriteItem = (MenuItem2)v.getTag();
    
                    if (changeFavoriteItem.isSelected()) {
                        changeFavoriteItem.setSelected(false);
                    } else {
                        changeFavoriteItem.setSelected(true);
                    }
                    setFavoriteState(changeFavoriteItem.isSelected());
                    profileAdapter.notifyDataSetChanged();
                }
                break;
            case R.id.groups_item:
                // Opens group selection for contactInfo. Its dismiss listener calls
                // loadContactInfo so the groups row is rebuilt after changes. Nothing is shown
                // when there is no Iris activity.
                final SelectGroupFragment sgf = new SelectGroupFragment();
                Bundle args = new Bundle();
                args.putSerializable("contact", contactInfo);
                sgf.setArguments(args);
                sgf.setDismissListener(new Refreshable(){
                    @Override
                    public void refresh() {
                        loadContactInfo();
                    }});
                final BaseIrisActivity activity2 = getIrisActivity();
                if (activity2 != null) {
                    activity2.getDialogManager().showDialog(sgf, getFragmentManager(), SelectGroupFragment.TAG);
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsTracker.getInstance().trackScreen("Contact Profile");
        // The options menu is used only in content mode; in dialog mode the toolbar menu comes
        // from inflateToolbarMenu.
        setHasOptionsMenu(!isProfileDialog());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent and attachToRoot false means the root's layout_* attributes
        // are not resolved against the container.
        rootView = inflater.inflate(R.layout.fragment_contact_profile, null, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onLongClick(View v) {
        // Only the two call views are handled, with flag 4097; returning false for null and other
        // views leaves the long press unconsumed.
        if (v == null) {
            return false;
        }

        switch (v.getId()) {
            case R.id.profile_call:
                String phoneNumber = ((MenuItem2)v.getTag()).getValue();
                DialManager.getInstance().placeCallToNumber(getActivity(), phoneNumber, 4097);
                break;
            case R.id.shortcut_call_layout:
                DialManager.getInstance().placeCallToContact(getActivity(), contactInfo, 4097);
                break;
            default:
                return false;
        }

        return true;
    }

    @Override
    public void onRefresh() {
        loadContactInfo();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle bundle = getArguments();
        // The arguments must be present here, since no null check is made.
        unavailableContact = bundle.getBoolean("unavailableContact");
        originalContactInfo = (ContactNumbers) bundle.getSerializable("contactInfo");
        // Both fields start as the same object.
        contactInfo = originalContactInfo;
        contactRecord = ContactsManager.getInstance().toContactEntity(contactInfo);

        // setupRecyclerView must run before loadContactInfo, because the build fills the list the
        // adapter was given and the task's result notifies that adapter.
        setupRecyclerView(view);
        initData();
        initViews();
        // Progress is shown only for available contacts, because only they start the background
        // task whose onPostExecute dismisses it.
        if(!unavailableContact) {
            Utils.showProgress(getActivity(), "");
        }
        loadContactInfo();
    }


    /**
     * Sets the toolbar, then creates the adapter over a fresh profileItems list, the layout
     * manager, the decorations and the item click listeners.
     */
    public void setupRecyclerView(View view) {
        // TOOLBAR
        setupToolbarTitle();

        if (listDivider == null) {
            listDivider = new ListDividerDecoration(getContext(), R.drawable.list_divider);
        }


        profileRecyclerView = (RecyclerView) view.findViewById(R.id.profile_list);
        // A fresh list is handed to the adapter; later builds find it non-null and clear and
        // refill it instead of replacing it.
        profileItems = new ArrayList<>();
        profileAdapter = new ContactProfileAdapter(getActivity(), profileItems, this, this);
        profileAdapter.setHasStableIds(true);
        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(this.getAppContext());
        profileRecyclerView.setLayoutManager(layoutManager);
        // This transparent margin divider is a new instance on each call, unlike listDivider,
        // which is reused.
        profileRecyclerView.addItemDecoration(new ListDividerDecoration(getActivity(), R.color.transparent,R.dimen.left_right_margin));
        // Unavailable contacts use display mode 3, others mode 1.
        profileAdapter.setDisplayMode(unavailableContact ? 3 : 1);

        profileRecyclerView.setAdapter(profileAdapter);
        // Removing before adding keeps one copy of listDivider if this method runs again on the
        // same view.
        profileRecyclerView.removeItemDecoration(listDivider);
        profileRecyclerView.addItemDecoration(listDivider);

        roomsLayoutRoot = (RelativeLayout) view.findViewById(R.id.rooms_layout_root);
        roomsLayoutRoot.setVisibility(View.GONE);

        // LISTENERS
        ItemClickSupport itemClickSupport = ItemClickSupport.get(profileRecyclerView);
        // Row taps and long presses arrive through ItemClickSupport rather than through listeners
        // set on each row view.
        itemClickSupport.setItemClickListener(this);
        itemClickSupport.setItemLongClickListener(this);
    }


    @Override
    public void onIndexChanged(final int c) {
        // Only codes 200, 300 and 400 are handled; other codes are ignored.
        if (c == 200
                || c == 300
                || c == 400) {
            // The view work is posted to the activity rather than run in the callback.
            postToActivity(new Runnable() {
                @Override
                public void run() {
                    // On tablets, code 200 also reloads the contact list and message details
                    // fragments when they are found by tag.
                    if (getResources().getBoolean(R.bool.isTablet) && c == 200) {
                        ContactListFragment d2 = (ContactListFragment)getActivity().getSupportFragmentManager().findFragmentByTag(ContactListFragment.TAG);
                        if (d2 != null) {
                            d2.reloadPage();
                        }
                        MessageDetailsFragment c1 = (MessageDetailsFragment)getActivity().getSupportFragmentManager().findFragmentByTag(MessageDetailsFragment.TAG);
                        if (c1 != null) {
                            c1.reloadDetails();
                        }
                    }
                    // Rows are rebuilt from contactInfo, the progress dialog is dismissed, then
                    // the adapter is told to redraw.
                    buildProfileItems(contactInfo);
                    Utils.dismissDialog();
                    profileAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    public void loadContactInfo() {

        // Does nothing without original info. Otherwise rows are built at once from contactInfo so
        // the list fills before the lookup finishes, and only available contacts start the
        // background lookup.
        if (originalContactInfo != null){
            buildProfileItems(contactInfo);
            if (!unavailableContact) {
                contactInfoLoadTask = new AsyncActionTask<ContactNumbers, Void, ContactNumbers>() {
                    @Override
                    protected ContactNumbers doInBackground(ContactNumbers... params) {
                        // Runs the phone-number lookup on the passed object off the main thread
                        // and returns that same object.
                        ContactLookup.getInstance().loadPhoneNumbers(params[0]);
                        return params[0];
                    }
    
                    @Override
                    protected void onPostExecute(ContactNumbers contactInfo) {
                        // The progress dialog is dismissed before the checks, so it closes even
                        // when the fragment is detached or the result is null.
                        Utils.dismissDialog();
                        if (getActivity() == null) {
                            // fragment doesn't exist anymore
                            return;
                        }
    
                        if (contactInfo == null) {
                            // no data
                            return;
                        }
                        
                        // The parameter hides the field of the same name, so the field is reached
                        // as ContactProfileFragment.this.contactInfo. contactRecord is rebuilt
                        // from the field, while the rows come from the result.
                        contactRecord = ContactsManager.getInstance().toContactEntity(ContactProfileFragment.this.contactInfo);
                        buildProfileItems(contactInfo);
                        profileAdapter.notifyDataSetChanged();
                    }
                };
                contactInfoLoadTask.execute(originalContactInfo);
            }
        }

    }

    /**
     * Both hooks are called by onViewCreated between setupRecyclerView and loadContactInfo, and do
     * nothing here.
     */
    public void initViews() { }
    public void initData() { }
}
