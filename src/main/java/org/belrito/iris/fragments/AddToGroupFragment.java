/*
 * Lets the user pick directory contacts for an existing group and saves the picks as the group's
 * new member list. onViewCreated fills contactsByName and selectedContacts from the group's
 * current members, wires the views, and runs an empty search. Each row tap adds or removes a
 * contact in both structures. Company ContactNumbers entries are also tracked in
 * groupContactsByName. Done logs add/remove analytics, loads phone numbers for those company
 * entries on a background task when there are any, then passes the contactsByName values to
 * ContactsManager.replaceGroupMembers with this fragment as the IndexListener. onIndexChanged
 * closes the progress dialog and the fragment on status 200, 300 or 400.
 */
package org.belrito.iris.fragments;

import app.analytics.AnalyticsTracker;
import app.contacts.ContactLookup;
import app.contacts.ContactsManager;
import app.directory.IndexListener;
import app.ui2.ContactsListener;
import app.log.Logger2;
import app.xsi.contact.Contact2;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.ucaas.beta.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.belrito.iris.customviews.DirectorySearchRecyclerView;
import org.belrito.iris.datamodel.ContactNumbers;
import org.belrito.iris.datamodel.db.Group;
import org.belrito.iris.datamodel.db.GroupMember;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.ItemClickSupport;
import org.belrito.iris.util.Utils;

public class AddToGroupFragment extends BaseDialogFragment implements View.OnClickListener, ContactsListener, TextWatcher, ItemClickSupport.ItemClickListener, DialogInterface.OnDismissListener, IndexListener {
    public static final String TAG = AddToGroupFragment.class.getSimpleName();
    private ImageView closeImage, clearImage;
    private EditText searchBox;
    private TextView selectedContactsView, cancelView, doneView;
    private View rootView;
    private String groupId, searchQuery;
    private DirectorySearchRecyclerView contactAdapter;
    private RecyclerView directoryList;
    /**
     * Selected contacts keyed by IMP id, falling back to id or contact id (and to number for
     * tapped rows). Its values are exactly what updateGroup saves as members, and it is handed to
     * the adapter to mark selected rows.
     */
    private HashMap<String, org.belrito.iris.datamodel.db.Contact2> contactsByName = new HashMap<>();
    /**
     * Selected entries that were company ContactNumbers when tapped. They get phone numbers loaded
     * before saving, and their contactsByName entries are then replaced under the same key.
     */
    private HashMap<String, ContactNumbers> groupContactsByName = new HashMap<>();
    /**
     * Ordered selection used only to build the label. It is created in onViewCreated, so it is
     * null before then, and it is toggled separately from contactsByName.
     */
    private ArrayList<org.belrito.iris.datamodel.db.Contact2> selectedContacts;
    private DialogInterface.OnDismissListener dismissListener;
    /**
     * Must be set through setGroup before the view is created, because onViewCreated reads it
     * without a null check.
     */
    private Group group;

    public void setupViews(View view) {

        cancelView = view.findViewById(R.id.search_cancel);
        cancelView.setOnClickListener(this);
        doneView = view.findViewById(R.id.done);
        doneView.setOnClickListener(this);

        clearImage = view.findViewById(R.id.search_clear_img);
        Utils.tintImageView(clearImage, R.color.SymbolicGray);
        clearImage.setOnClickListener(this);

        searchBox = view.findViewById(R.id.search_box);
        DynamicBranding.applyEditTextCursorColor2(searchBox, R.color.PrimaryContentText);

        searchBox.addTextChangedListener(this);

        closeImage = view.findViewById(R.id.toolbar_close);
        closeImage.setOnClickListener(this);
        selectedContactsView = view.findViewById(R.id.selectedContacts);

        selectedContactsView.setTextColor(DynamicBranding.getBrandedColor(getContext(), R.color.PrimaryButton));

        directoryList = view.findViewById(R.id.directory_list);

        contactAdapter = new DirectorySearchRecyclerView(getAppContext(), directoryList, 1);

        // Row taps reach onItemClick through ItemClickSupport. The adapter's own item listener is
        // cleared.
        ItemClickSupport.get(directoryList).setItemClickListener(this);
        contactAdapter.setItemClickListener(null);
        contactAdapter.setSearchListener(this);
        contactAdapter.attachFragment(this);
        // setupViews runs after onViewCreated has filled contactsByName, so existing members show
        // as selected from the first search.
        if (!TextUtils.isEmpty(groupId)) {
            contactAdapter.setSelectedGroup(groupId, contactsByName);
        }
        if (Utils.isDarkMode(requireContext())) {
            searchBox.setCompoundDrawablesRelativeWithIntrinsicBounds(Utils.getTintedDrawable(R.drawable.symbolic_search_icon, R.color.symbolic_white), null, null, null);
        }
    }

    @Override
    public void onContactReceived(Contact2 contactInfo) {
        String key = contactInfo.getImpId();

        if (TextUtils.isEmpty(key)) {
            key = contactInfo.getId();
        }

        boolean containsKey = contactsByName.containsKey(key);
        if (containsKey) {
            contactInfo.setGroupId(groupId);
        }

    }

    public void resetSearch() {
        setSearchQuery("");
    }

    /**
     * Stores the query and reruns the adapter search. resetSearch passes "" to list the directory
     * unfiltered.
     */
    public void setSearchQuery(String query) {
        searchQuery = query;
        contactAdapter.search(query, 7);
    }

    public void setGroup(Group group) {
        this.group = group;
    }

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    public void setupAdapter() {

    }

    public void setupListeners() {

    }

    @Override
    public void onItemClick(RecyclerView parent, int position, View view) {

        Contact2 item = contactAdapter.getResultAt(position);

        if (item != null) {

            String key = item.getImpId();

            if (TextUtils.isEmpty(key)) {
                key = item.getId();
                if (TextUtils.isEmpty(key)) {
                    key = item.getNumber();
                }
            }

            // Company directory entries get their name copied into the first name, so the entity
            // converted next carries a name.
            if (item.isCompanyContact() && item instanceof ContactNumbers) {
                item.setFirstName(item.getName());
            }

            org.belrito.iris.datamodel.db.Contact2 contact = ContactsManager.getInstance().toContactEntity(item);
            // The label list is toggled by equality of the converted entity, independently of the
            // key-based map toggle below.
            if (!selectedContacts.contains(contact)) {
                selectedContacts.add(contact);
            } else {
                selectedContacts.remove(contact);
            }
            // A key already in the map means the contact was selected, so it is untagged and
            // removed from both maps. Otherwise it is tagged with the group id and recorded, and
            // company entries are also queued for number loading.
            if (contactsByName.containsKey(key)) {
                item.setGroupId(null);
                contactsByName.remove(key);
                groupContactsByName.remove(key);
            } else {
                item.setGroupId(groupId);
                contactsByName.put(key, contact);
                if (item.isCompanyContact() && item instanceof ContactNumbers) {
                    groupContactsByName.put(key, (ContactNumbers) item);
                }
            }

            contactAdapter.notifyDataChanged();

            // Re-sends the updated map so the adapter's selection marks match the new state.
            if (!TextUtils.isEmpty(groupId)) {
                contactAdapter.setSelectedGroup(groupId, contactsByName);
            }
        }
        updateSelectedLabel();

    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The window resizes for the soft keyboard so the list stays visible above it. The dismiss
        // listener is attached here only if it was set before the view was built.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        if (null != dismissListener) {
            getDialog().setOnDismissListener(dismissListener);
        }
        rootView = inflater.inflate(R.layout.fragment_add_to_group, null, false);
        Toolbar toolbar = rootView.findViewById(R.id.content_tool_bar);
        setToolbar(toolbar);
        return rootView;
    }

    /**
     * Uses the search box's window token, so it needs setupViews to have run.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchBox.getApplicationWindowToken(), 0);
    }

    @Override
    public void onContactsUpdated(ArrayList<Contact2> information) {

        if (information != null) {

            for (Contact2 item : information) {

                String key = item.getImpId();

                if (TextUtils.isEmpty(key)) {
                    key = item.getId();
                }

                boolean containsKey = contactsByName.containsKey(key);
                if (containsKey) {
                    item.setGroupId(groupId);
                }
            }
        }
    }

    @Override
    public void onContactsEmpty() {

    }

    @Override
    public void onClick(View view) {
        // Cancel and close both dismiss without saving. Clearing the box fires onTextChanged,
        // which resets the search to "".
        switch (view.getId()) {
            case R.id.done:
                hideKeyboard();
                updateGroup();
                break;
            case R.id.search_cancel:
                dismiss();
                break;
            case R.id.search_clear_img:
                searchBox.setText("");
                break;
            case R.id.toolbar_close:
                dismiss();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppDialogTheme);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter is null if the view was never set up.
        if (contactAdapter != null) {
            contactAdapter.release();
        }
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        // Forwards the dismissal to the external listener before the base class handles it.
        if (null != dismissListener) {
            dismissListener.onDismiss(dialog);
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onContactsLoaded() {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every edit reruns the search with the full current text.
        setSearchQuery(s.toString());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        groupId = group.getGroupId();
        selectedContacts = new ArrayList<org.belrito.iris.datamodel.db.Contact2>();
        for (GroupMember item : group.getGroupMembers()) {
            org.belrito.iris.datamodel.db.Contact2 contact = item.getContact();
            if (contact != null) {
                if (!TextUtils.isEmpty(contact.getImpId())) {
                    contactsByName.put(contact.getImpId(), contact);
                } else {
                    contactsByName.put(contact.getContactId(), contact);
                }
                selectedContacts.add(contact);
            }
        }
        setupViews(view);
        resetSearch();
        setupAdapter();
        setupListeners();
    }

    /**
     * Shows a progress dialog that stays up until onIndexChanged dismisses it. Analytics: one
     * removal for each current member whose key is missing from the map, and one add for each
     * selected key that matches no member key case-insensitively. For example, members A and B
     * with selection B and C log a removal for A and an add for C, where notFoundCount reaches 2
     * of 2.
     */
    private void updateGroup() {
        Utils.showProgress(getActivity(), "");
        if (group != null) {
            List<GroupMember> currentContacts = group.getGroupMembers();
            if (currentContacts != null) {
                // Track members that are no longer selected
                for (GroupMember item : currentContacts) {
                    String key;
                    org.belrito.iris.datamodel.db.Contact2 contact = item.getContact();
                    if (contact != null) {
                        key = contact.getImpId();
                        if (TextUtils.isEmpty(key)) {
                            key = contact.getContactId();
                            if (TextUtils.isEmpty(key)) {
                                // Members with neither IMP id nor contact id are looked up by
                                // primary name.
                                key = Utils.getContactPrimaryName(contact);
                            }
                        }
                        if (contactsByName != null && contactsByName.get(key) == null) {
                            AnalyticsTracker.getInstance().trackRemoveContactGroup();
                        }
                    }
                }
                // Track selected contacts that are not yet members
                if (contactsByName != null) {
                    for (String key : contactsByName.keySet()) {

                        // With no current members, every selected key counts as an add.
                        if (currentContacts.size() == 0) {
                            AnalyticsTracker.getInstance().trackAddContactGroup();
                        } else {
                            int notFoundCount = 0;
                            for (GroupMember member : currentContacts) {
                                org.belrito.iris.datamodel.db.Contact2 contact = member.getContact();
                                if (contact != null) {
                                    String oldMemberKey = contact.getImpId();
                                    if (TextUtils.isEmpty(oldMemberKey)) {
                                        oldMemberKey = contact.getContactId();
                                    }
                                    if (oldMemberKey == null || !oldMemberKey.equalsIgnoreCase(key)) {
                                        notFoundCount++;
                                    }
                                }
                            }
                            if (notFoundCount == currentContacts.size()) {
                                AnalyticsTracker.getInstance().trackAddContactGroup();
                            }
                        }
                    }
                }
            }
        }

        Logger2.verbose(TAG, "Updating the group");

        // Company contacts need their phone numbers loaded before they are saved. Without any, the
        // save happens directly on the calling thread.
        if (groupContactsByName.size() > 0) {
            // Company contacts need their phone numbers loaded before they are saved to the group
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // Runs in the background. Each queued entry gets its first name set from its
                    // name, has numbers loaded, is converted, and has its bw user id removed. It
                    // then overwrites the contactsByName entry under the same key, so the saved
                    // member includes the numbers.
                    for (Map.Entry<String, ContactNumbers> entry : groupContactsByName.entrySet()) {
                        ContactNumbers contactNumbers = entry.getValue();
                        if (contactNumbers != null) {
                            contactNumbers.setFirstName(contactNumbers.getName());
                            ContactLookup.getInstance().loadPhoneNumbers(contactNumbers);
                            org.belrito.iris.datamodel.db.Contact2 contact = ContactsManager.getInstance().toContactEntity(contactNumbers);
                            ContactsManager.getInstance().removeBwUserId(contact);
                            contactsByName.put(entry.getKey(), contact);
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    // Runs on the main thread after loading and saves every selected contact, with
                    // this fragment receiving the index status.
                    ContactsManager.getInstance().replaceGroupMembers(groupId, contactsByName.values(), AddToGroupFragment.this);
                }
            }.execute();
        } else {
            ContactsManager.getInstance().replaceGroupMembers(groupId, contactsByName.values(), this);
        }
    }

    /**
     * Joins display names with " , " and trims the trailing separator; for example, Ann and Bob
     * give "Ann , Bob". An empty selection, or one with only null entries, hides the label.
     */
    private void updateSelectedLabel() {
        StringBuilder displayString = new StringBuilder();
        String selected = null;

        if (selectedContacts != null && selectedContacts.size() > 0) {
            for (org.belrito.iris.datamodel.db.Contact2 item : selectedContacts) {
                if (item != null) {
                    displayString.append(Utils.getContactDisplayNameSimple(item));
                    displayString.append(" , ");
                }
            }

            selected = displayString.toString();

            if (selected.endsWith(" , ")) {
                selected = selected.substring(0, selected.length() - 3);
            }
        }
        if (!TextUtils.isEmpty(selected)) {
            selectedContactsView.setText(selected);
            selectedContactsView.setVisibility(View.VISIBLE);
        } else {
            selectedContactsView.setVisibility(View.GONE);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onIndexChanged(int status) {

        // Only these statuses close the dialog. For any other status the progress dialog and this
        // fragment stay open. The close is posted through runOnUiThreadIfActive.
        if ((status == 200) || (status == 300) || (status == 400)) {
            runOnUiThreadIfActive(new Runnable() {
                @Override
                public void run() {
                    Logger2.verbose(TAG, "Updating the group with status code as " + status);
                    Utils.dismissDialog();
                    dismiss();
                }
            });
        }
    }
}
