/*
 * A search dialog that lets the user pick a directory contact and mark it as a favorite. Each text
 * change in the search box is passed to the DirectorySearchRecyclerView adapter as a query.
 * Tapping a result row, or a view tagged with a contact, leads to addContactToFavorites. That
 * method either loads a company contact's phone numbers on a background task first or asks
 * ContactsManager directly, with a progress dialog shown meanwhile. The outcome arrives through
 * onIndexChanged, which closes both the progress dialog and this dialog; dismissal is also
 * forwarded to any listener set with setDismissListener.
 */
package org.belrito.iris.fragments;

import app.log.Logger2;
import app.xsi.contact.Contact2;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.ucaas.beta.R;

import app.directory.IndexListener;
import app.ui2.ContactsListener;
import app.contacts.ContactLookup;
import app.contacts.ContactsManager;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.belrito.iris.customviews.DirectorySearchRecyclerView;
import org.belrito.iris.datamodel.ContactNumbers;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.ItemClickSupport;
import org.belrito.iris.util.Utils;

public class AddToFavoriteFragment extends BaseDialogFragment implements View.OnClickListener, ContactsListener, TextWatcher,
        ItemClickSupport.ItemClickListener, DialogInterface.OnDismissListener, IndexListener {

    public final static String TAG = AddToFavoriteFragment.class.getSimpleName();

    private View rootView;
    private TextView cancelButton7;
    private DirectorySearchRecyclerView directoryAdapter;
    /**
     * Holds the last query sent to the adapter; onViewCreated sets it to the empty string through
     * resetSearch.
     */
    private String searchQuery;
    private EditText searchBox;
    private ImageView clearButton;
    private RecyclerView directoryList;
    /**
     * Optional external listener, called from onDismiss before the base class handles the
     * dismissal.
     */
    private DialogInterface.OnDismissListener dismissListener;

    /**
     * Adds a contact to favorites.
     * Company contacts of type ContactNumbers get their phone numbers loaded asynchronously first.
     */
    private void addContactToFavorites(final Contact2 info) {

        if (info != null) {
            // Company contacts of type ContactNumbers get their phone numbers loaded before the
            // favorite update, and their first name is first copied from the full name. A null
            // info does nothing at all.
            if (info.isCompanyContact() && info instanceof ContactNumbers) {
                info.setFirstName(info.getName());

                Utils.showProgress(getActivity(), "");
                // doInBackground fills in the numbers on a worker thread, and onPostExecute then
                // runs on the UI thread and hands the same object to updateFavoriteAsync with this
                // fragment as listener.
                new AsyncTask<ContactNumbers, Void, ContactNumbers>() {

                    @Override
                    protected ContactNumbers doInBackground(ContactNumbers... params) {
                        ContactLookup.getInstance().loadPhoneNumbers(params[0]);
                        return params[0];
                    }

                    @Override
                    protected void onPostExecute(ContactNumbers contactInfo) {
                        ContactsManager.getInstance().updateFavoriteAsync(contactInfo, true, AddToFavoriteFragment.this);
                    }
                }.execute((ContactNumbers) info);
            } else if (!ContactsManager.getInstance().isFavoriteContact(info.getId())) {
                ContactsManager.getInstance().updateFavoriteAsync(info, true, this);
                Utils.showProgress(getActivity(), "");
            } else {
                dismiss();
            }
        }
    }

    public void initViews(View root) {
        setTitleResource(R.string.add_to_favorite);
        setActionTextAppearance(R.style.addToFavoriteActionStyle);
        setNavigationVisibility(View.VISIBLE);
        setActionVisibility(View.GONE);
        cancelButton7 = root.findViewById(R.id.search_cancel);
        cancelButton7.setOnClickListener(this);

        clearButton = root.findViewById(R.id.search_clear_img);
        Utils.tintImageView(clearButton, R.color.SymbolicGray);
        clearButton.setOnClickListener(this);

        searchBox = root.findViewById(R.id.search_box);
        DynamicBranding.applyEditTextCursorColor2(searchBox, R.color.PrimaryContentText);
        searchBox.addTextChangedListener(this);
        directoryList = root.findViewById(R.id.directory_list);
        // The adapter drives the list view and gets this fragment as its item-click and search
        // listener. Clicks are also wired through ItemClickSupport on the list itself.
        directoryAdapter = new DirectorySearchRecyclerView(getAppContext(),directoryList, 4);
        directoryAdapter.setItemClickListener(this);
        directoryAdapter.setSearchListener(this);
        directoryAdapter.attachFragment(this);
        ItemClickSupport.get(directoryList).setItemClickListener(this);
        // In dark mode the search box's start drawable is replaced by the search icon tinted with
        // symbolic_white.
        if (Utils.isDarkMode(requireContext()))
            searchBox.setCompoundDrawablesRelativeWithIntrinsicBounds(Utils.getTintedDrawable(R.drawable.ic_search, R.color.symbolic_white), null, null, null);
    }

    public void onViewsReady() {

    }

    public void onDataReady() {

    }

    /**
     * Sends an empty query; onViewCreated calls this once, after initViews has created the
     * adapter.
     */
    public void resetSearch() {
        search("");
    }

    @Override
    public void onContactReceived(Contact2 contactInfo) {

    }

    @Override
    public void onContactsEmpty() {

    }

    @Override
    public void onContactsLoaded() {

    }

    public void search(String query) {

        searchQuery = query;
        // Needs initViews to have run first, because directoryAdapter is null until then.
        directoryAdapter.search(searchQuery, 7);
    }

    @Override
    public void onContactsUpdated(ArrayList<Contact2> searchResult) {

    }

    public void setDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        dismissListener = onDismissListener;
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, int position, View itemView) {
        // The position is resolved through the adapter. Contacts for which containsResult returns
        // true are skipped, so clicking them adds nothing.
        if (directoryAdapter != null) {
            Contact2 contact = directoryAdapter.getResultAt(position);
            if (contact != null) {
                if (!directoryAdapter.containsResult(contact)) {
                    addContactToFavorites(contact);
                }
            }
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Resize mode lets the dialog window shrink when the soft keyboard opens. Registering this
        // fragment as the dialog's dismiss listener is what makes onDismiss below run.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getDialog().setOnDismissListener(this);
        rootView = inflater.inflate(R.layout.fragment_add_to_favorite, null, false);
        return rootView;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.contact_favorite:
                // Views with the contact_favorite id carry their Contact2 in the tag; a null tag
                // is ignored by addContactToFavorites.
                addContactToFavorites((Contact2) v.getTag());
                break;

            case R.id.search_cancel:
                dismiss();
                break;

            case R.id.search_clear_img:
                // Clearing the text fires onTextChanged, which then runs an empty search.
                searchBox.setText("");
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle takes effect only when called before the dialog is created, which is why it
        // sits in onCreate.
        setStyle(STYLE_NO_FRAME, R.style.AppDialogTheme);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The null check covers a view that is destroyed before initViews ever ran.
        if (directoryAdapter != null)
            directoryAdapter.release();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (dismissListener != null)
            dismissListener.onDismiss(dialog);
        super.onDismiss(dialog);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every text change, including ones made in code, starts a new search with the full
        // current text.
        search(s.toString());
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: initViews creates the adapter that resetSearch uses.
        initViews(view);
        resetSearch();
        onViewsReady();
        onDataReady();
    }

    @Override
    public void onIndexChanged(int statusCode) {
        // Codes 200 (HTTP_OK), 300 and 400 each end the flow: the update is logged, and both this
        // dialog and the progress dialog are closed. Any other code does nothing here.
        if (statusCode == HttpURLConnection.HTTP_OK || statusCode == 300 || statusCode == 400) {
            runOnUiThreadIfActive(new Runnable() {
                @Override
                public void run() {
                    Logger2.verbose(TAG, "Updating the favorites with status code as " + statusCode);
                    dismiss();
                    Utils.dismissDialog();
                }
            });
        }
    }
}
