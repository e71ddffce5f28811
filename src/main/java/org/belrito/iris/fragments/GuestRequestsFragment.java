/*
 * Shows pending guest and join requests (MUCInfo entries from MUCManager) and lets the user accept
 * or decline each one. The entries live in one List that is given to the GuestParticipantsAdapter;
 * refreshRequests clears and refills that list and switches the empty view. A RequestObserver is
 * registered in onStart and removed in onStop. It reloads the list when join requests change and
 * only redraws rows when contacts change. Accept and reject clicks build an RxJava Observable and
 * show a progress dialog, and the success or error handlers close it and show a toast.
 */
package org.belrito.iris.fragments;

import android.content.DialogInterface;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.reactivex.Observable;

import com.belrito.ucaas.beta.R;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.GuestParticipantsAdapter;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.customviews.WrapContentLinearLayoutManager;
import org.belrito.iris.datamodel.db.MUCInfo;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.util.Utils;
import app.contacts.ContactsManager;
import app.contacts.MUCManager;
import app.contacts.SystemNotificationManager;

public class GuestRequestsFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener {

    public final static String TAG = GuestRequestsFragment.class.getSimpleName();
    private View contentView;
    /**
     * This list object is handed to the adapter in loadRequests. refreshRequests changes its
     * contents in place and never reassigns it.
     */
    private List<MUCInfo> requests;
    private GuestParticipantsAdapter requestAdapter;
    private RecyclerView recyclerView;
    /**
     * Created in onCreate, and registered only between onStart and onStop.
     */
    private ContentObserver requestObserver;
    private SwipeRefreshLayout refreshLayout;
    private View emptyView;
    /**
     * A no-argument Handler is bound to the looper of the thread that builds the fragment;
     * observer callbacks are delivered through it.
     */
    private Handler handler = new Handler();

    class RequestObserver extends ContentObserver {

        public RequestObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange,uri);

            // getString below needs an attached context, so a change that arrives after detach is
            // ignored.
            if (getActivity() == null)
                return;

            //Join requests changed - reload the whole list
            if(uri.toString().equalsIgnoreCase(getString(R.string.mucgcjoinupdate))){
                refreshRequests();
                return;
            }
            //Contacts changed - just redraw the current rows
            if(uri.toString().equals(getString(R.string.contactsupdate))){
                // The adapter is null until loadRequests has run.
                if(requestAdapter!=null)
                requestAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Name order: first the formatted first and last name if it is non-empty. Next, for type 2
     * entries or entries with no nick, the inviter JID, else "". Otherwise the name comes from the
     * contact looked up by nick, falling back to the nick itself. Example: no name, type 1, nick
     * "bob" and no matching contact gives "bob".
     */
    private String getDisplayName(MUCInfo mucInfo){
        if(mucInfo!=null){
            String displayName = Utils.formatFullName(mucInfo.getFirstName(),mucInfo.getLastName());

            if (!TextUtils.isEmpty(displayName))
                return displayName;

            if (mucInfo.getMucInfoType() == 2
                    || TextUtils.isEmpty(mucInfo.getParticipantNick())) {
                if (!TextUtils.isEmpty(mucInfo.getInviterJid())) {
                    return mucInfo.getInviterJid();
                } else {
                    return "";
                }
            } else {
                Contact2 contactInfo = ContactsManager.getInstance().getContact(mucInfo.getParticipantNick());
                if (contactInfo != null) {
                    return contactInfo.getDisplayName();
                } else {
                    return mucInfo.getParticipantNick();
                }
            }
        }

        return "";
    }

    private boolean isRequestExpired(MUCInfo mucInfo) {
        if (mucInfo != null) {
            // The timeout is in seconds and falls back to 60 when it is zero or negative; it is
            // turned into milliseconds and added to the creation timestamp. Example: timeout 30
            // and created at 1,000,000 ms means the request expires once the clock passes
            // 1,030,000.
            long timeOut = mucInfo.getTimeout() > 0 ? TimeUnit.SECONDS.toMillis(mucInfo.getTimeout()) : TimeUnit.SECONDS.toMillis(60L);
            if (System.currentTimeMillis() > (timeOut + mucInfo.getCreatedTs())) {
                // The confirm dialog's OK button reloads the list, and returning true tells
                // onClick to drop the accept.
                Utils.showConfirmDialog(getActivity(), "", getString(R.string.request_timeout), getString(R.string.ok), null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        refreshRequests();
                    }
                });

                return true;
            }
        }

        return false;
    }

    /**
     * The throws clause lets these handlers serve as RxJava Consumer lambdas. Each handler closes
     * the progress dialog shown in onClick and shows a toast only while the fragment is attached.
     */
    private void onAcceptSuccess(MUCInfo mucInfo,String guestJID) throws Exception {
        Utils.dismissDialog();

        if(getActivity() != null){
            String message = getString(R.string.request_accepted,getDisplayName(mucInfo));
            Toast.makeText(getActivity(),message,Toast.LENGTH_SHORT).show();
        }
    }

    private void onAcceptError(Throwable throwable) throws Exception {
        Utils.dismissDialog();

        if(getActivity() != null){
            String message = getString(R.string.error);
            Toast.makeText(getActivity(),message,Toast.LENGTH_SHORT).show();
        }
    }

    private void onDeclineSuccess(MUCInfo mucInfo,String guestJID) throws Exception {
        Utils.dismissDialog();

        if(getActivity() != null){
            String message = getString(R.string.request_declined,getDisplayName(mucInfo));
            Toast.makeText(getActivity(),message,Toast.LENGTH_SHORT).show();
        }
    }

    private void onDeclineError(Throwable throwable) throws Exception {
        Utils.dismissDialog();

        if(getActivity() != null){
            String message = getString(R.string.error);
            Toast.makeText(getActivity(),message,Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void setNavigation(boolean toBack, int icon, View.OnClickListener onClickListener){
        // Assumes the host activity is HomeScreenActivity; any other host fails this cast.
        HomeScreenActivity homeScreenActivity = ((HomeScreenActivity)getActivity());
        homeScreenActivity.setHomeButton(toBack, onClickListener ,icon);
    }

    @Override
    protected void inflateToolbarMenu(Toolbar toolbar, BaseDialogFragment baseDialogFragment, Toolbar.OnMenuItemClickListener listener) {
        // The dialpad menu is inflated through the dialog base class, and onPrepareOptionsMenu
        // adjusts it before the back icon is set.
        baseDialogFragment.inflateToolbarMenu(toolbar,R.menu.dialpad,listener);
        onPrepareOptionsMenu(toolbar.getMenu());

        baseDialogFragment.setNavigationIcon(toolbar,R.drawable.ic_sidemenu_nav_back,null);
    }

    @Override
    protected boolean handleMenuItem(MenuItem item) {
        return onOptionsItemSelected(item);
    }

    public void initViews(View root) {
        initToolbar();
        setToolbarTexts(getString(R.string.guest_requests), null, null, null, null);
        emptyView = root.findViewById(R.id.nothingView);
        recyclerView = (RecyclerView) root.findViewById(R.id.recycler_view);
        refreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipeContainer);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setRefreshing(false);
        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(getAppContext());
        recyclerView.setLayoutManager(layoutManager);
        // On first creation requestAdapter is still null here; loadRequests sets the real adapter
        // right after.
        recyclerView.setAdapter(requestAdapter);
    }

    public void loadRequests() {
        requests = MUCManager.getInstance().getMucInfoList();
        // The adapter sends accept and reject clicks back to onClick through setClickListener.
        requestAdapter = new GuestParticipantsAdapter(getContext(), requests);
        requestAdapter.setClickListener(this);
        recyclerView.setAdapter(requestAdapter);
    }

    public void onListReady() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.accept:
                // The clicked button's tag holds the MUCInfo of its row.
                MUCInfo requestJID = (MUCInfo) v.getTag();
                if (isRequestExpired(requestJID))
                    return;

                // Type 2 entries are accepted with their IQ id, room JID and participant nick.
                // Every other type goes through acceptJoinRequestRx with the whole entry.
                Observable<String> onAcceptObservable = requestJID.getMucInfoType() == 2 ?
                        MUCManager.getInstance().acceptGuestRoomRx(requestJID.getIqId(), requestJID.getRoomJid(), requestJID.getParticipantNick()) :
                        MUCManager.getInstance().acceptJoinRequestRx(requestJID);
                Utils.showProgress(getActivity(),"");
                // No scheduler is given, so both handlers run on whatever thread the Observable
                // emits on.
                onAcceptObservable.subscribe(c -> onAcceptSuccess(requestJID,c),
                        t -> {onAcceptError(t);});
                break;
            case R.id.reject:
                MUCInfo rejectJID = (MUCInfo) v.getTag();
                // Declining uses the matching reject calls for each type; the success toast uses
                // request_declined.
                Observable<String> onRejectObservable = rejectJID.getMucInfoType() == 2 ?
                        MUCManager.getInstance().rejectGuestRoomRx(rejectJID.getIqId(), rejectJID.getRoomJid(), rejectJID.getParticipantNick()) :
                        MUCManager.getInstance().rejectJoinRequestRx(rejectJID);
                Utils.showProgress(getActivity(),"");
                onRejectObservable.subscribe((c) -> onDeclineSuccess(rejectJID,c),
                        t -> {onDeclineError(t);});
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestObserver = new RequestObserver(handler);
        // The options menu is enabled only when the isTablet boolean resource is true.
        setHasOptionsMenu(getResources().getBoolean(R.bool.isTablet));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.common_superrecyclerview, null, false);
        return contentView;
    }

    @Override
    public void onRefresh() {
        refreshLayout.setEnabled(true);
        // The list is refreshed at once, and refreshRequests ends by calling setRefreshing(false),
        // which stops the spinner.
        refreshRequests();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The same observer is registered with MUCManager and, when the database exists, with
        // DatabaseManager under the class's simple name. onStop removes both registrations.
        MUCManager.getInstance().registerObserver(requestObserver);
        DatabaseManager dm = ((IrisApp) getAppContext()).getDatabase();

        if (dm != null) {
            dm.registerObserverByKey(GuestRequestsFragment.class.getSimpleName(), requestObserver);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        MUCManager.getInstance().unregisterObserver(requestObserver);
        DatabaseManager dm = ((IrisApp) getAppContext()).getDatabase();

        if (dm != null) {
            // The key must match the one used in onStart.
            dm.unregisterObserverByKey(GuestRequestsFragment.class.getSimpleName());
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: initViews finds the views, loadRequests creates the list and adapter, and
        // refreshRequests needs both.
        initViews(view);
        loadRequests();
        onListReady();
        refreshRequests();
    }

    public void refreshRequests(){
        // The fresh list is fetched before the old contents are cleared.
        List<MUCInfo> list = MUCManager.getInstance().getMucInfoList();
        requests.clear();

        if(list!=null && list.size()!=0){
            requests.addAll(list);
            emptyView.setVisibility(View.GONE);
        }else{
            // With no requests, the system notification with id 1012 is removed and the empty view
            // is shown.
            SystemNotificationManager.getInstance().remove(1012,true);
            emptyView.setVisibility(View.VISIBLE);
        }

        // The adapter is notified on both branches, so a list that was just cleared also redraws.
        requestAdapter.notifyDataSetChanged();
        refreshLayout.setRefreshing(false);
    }
}
