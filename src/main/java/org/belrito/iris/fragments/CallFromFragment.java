/*
 * Shows the caller-identity choices for outgoing calls (a business number, a personal number and a
 * hidden number), marks the option that is currently stored, and sends a tapped choice to
 * DialManager. After onCreateView inflates the layout, onViewCreated sets up the toolbar and calls
 * createAdapter, which builds the rows from getCallFromOptions. A tap shows a progress dialog and
 * asks DialManager to apply the option. When the local broadcast "dual_persona_call_option_update"
 * arrives, the receiver dismisses the dialog and rebuilds the list so the new selection shows. The
 * receiver is registered in onCreate and unregistered in onDestroy.
 */
package org.belrito.iris.fragments;

import app.call.impl.CallingModuleManager;
import app.config.parser.DualPersonaHelper;
import app.contacts.DialManager;
import app.log.Logger2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.umslibrary.model.ViewConfig;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.ucaas.beta.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.PreferenceAdapter;
import org.belrito.iris.customviews.ListDividerDecoration;
import org.belrito.iris.customviews.WrapContentLinearLayoutManager;
import org.belrito.iris.util.ItemClickSupport;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

import java.util.ArrayList;

public class CallFromFragment extends BaseFragment implements ItemClickSupport.ItemClickListener{
    private static final String TAG = "CallFromFragment";
    /**
     * Set by onCreateView and read by createAdapter to find the list, so createAdapter must not
     * run before the view is inflated.
     */
    private View rootView;
    private PreferenceAdapter adapter;
    private RecyclerView callFromList;

    /**
     * Created once and then reused, so the remove-then-add in createAdapter never stacks a second
     * divider when the list is rebuilt.
     */
    private ListDividerDecoration divider;

    /**
     * Passes a fixed drawable id to the activity instead of resId, so the navigation icon is the
     * same whatever the caller asks for.
     */
    @Override
    protected void setNavigation(boolean isMenuVisible, int resId, View.OnClickListener activityListener) {
        ((HomeScreenActivity)getActivity()).setHomeButton(isMenuVisible, activityListener, 2131230821);
    }

    @Override
    protected void inflateToolbarMenu(Toolbar toolbar,
                                      BaseDialogFragment fragmentDual,
                                      Toolbar.OnMenuItemClickListener menuClick) {
        // The toolbar gets the main menu, and then onPrepareOptionsMenu adjusts it as it would the
        // options menu.
        fragmentDual.inflateToolbarMenu(toolbar, R.menu.main_menu, menuClick);
        onPrepareOptionsMenu(toolbar.getMenu());
        fragmentDual.setNavigationIcon(toolbar, 2131230821, null);
    }




    /**
     * Gets the call from options
     * @return the list containing call from options
     */
    private ArrayList<ViewConfig> getCallFromOptions(){
        ArrayList<ViewConfig> optionList = new ArrayList<ViewConfig>();
        CallSettings settings = CallSettings.getInstance();
        // The stored option is compared below with 0, 1 and 2 to select the business, personal and
        // hidden rows; any other value leaves every row unselected.
        int callFromOption = DualPersonaHelper.getDualPersonaOption();
        Logger2.debug(TAG, "Dual persona call option " + callFromOption);

        //check business number
        UserProfileData userProfile= CallingModuleManager.getInstance().getUserProfile();
        // Business number priority: the profile's own number, else the profile extension; with no
        // profile, the stored preference. If all are empty, no business row is added.
        String ownPhoneNumber = null;
        if(userProfile != null){
            if(!TextUtils.isEmpty(userProfile.getOwnPhoneNumber())){
                ownPhoneNumber =  userProfile.getOwnPhoneNumber();
            } else {
                ownPhoneNumber = userProfile.getExtension();
            }
        } else {
            ownPhoneNumber = PreferenceUtil.getUserString("KEY_CALL_FROM_BUSINESS_NUMBER", null);
        }

        if (!TextUtils.isEmpty(ownPhoneNumber)) {
            ViewConfig config = new ViewConfig();
            config.setType(64);
            config.setLabel(getString(R.string.dual_persona_business_label));
            config.setSubLabel(ownPhoneNumber);
            config.setGroupId(4);
            config.setSelected(callFromOption == 0);
            optionList.add(config);
        }

        //check personal number


        String personalNumber = settings.getOwnPhoneNumber();
        // The personal row needs all three: a number, the mobility setting, and a non-empty
        // persona name for that number.
        if (!TextUtils.isEmpty(personalNumber) && settings.hasMobility() &&
                !TextUtils.isEmpty(CallingModuleManager.getInstance().getPersonaNameForNumber(personalNumber))) {
            ViewConfig config = new ViewConfig();
            config.setType(64);
            config.setLabel(getString(R.string.dual_persona_personal_label));
            config.setSubLabel(personalNumber);
            config.setGroupId(4);
            config.setSelected(callFromOption == 1);
            optionList.add(config);
        }

        // The hidden row is added every time and has no sub-label, so the list holds one to three
        // rows; for example, a profile with only an extension and no mobility gives business plus
        // hidden.
        ViewConfig config = new ViewConfig();
        config.setType(64);
        config.setLabel(getString(R.string.dual_persona_hidden_number));
        config.setGroupId(4);
        config.setSelected(callFromOption == 2);
        optionList.add(config);

        return optionList;
    }


    @Override
    public void onItemClick(RecyclerView recyclerView, int position, View content) {
        // The progress dialog stays up until the update broadcast reaches the receiver, which
        // dismisses it.
        Utils.showProgress(getActivity(), "");
        ViewConfig viewConfig = (ViewConfig) adapter.getItem(position);
        int dualPersonaOption =  3;
        // The choice is found by comparing the row label with the same string resources used in
        // getCallFromOptions, so the two must stay in step; if no label matches, the value stays
        // 3.
        if(viewConfig.getLabel().equalsIgnoreCase(content.getResources().getString(R.string.dual_persona_business_label))) {
            dualPersonaOption =  0;
        } else if(viewConfig.getLabel().equalsIgnoreCase(content.getResources().getString(R.string.dual_persona_personal_label))) {
            dualPersonaOption =  1;
        } else if(viewConfig.getLabel().equalsIgnoreCase(content.getResources().getString(R.string.dual_persona_hidden_number))) {
            dualPersonaOption =  2;
        }
        Logger2.debug(TAG, "Dual persona call option selected : " + dualPersonaOption);
        DialManager.getInstance().configureDualPersona(getActivity(),dualPersonaOption);

    }

    @Override
    protected boolean handleMenuItem(MenuItem item) {
        return onOptionsItemSelected(item);
    }


    @SuppressWarnings("WrongConstant")
    public void setupViews(View view) {
        initToolbar();
        setToolbarTexts(getString(R.string.call_from), null, null, null, null);

    }

    public void createAdapter() {
        Logger2.debug(TAG, "create preference adapter");
        // Only the first call creates the divider; later rebuilds reuse it.
        if (divider == null) {
            divider = new ListDividerDecoration(getContext(), R.drawable.list_divider);
        }

        // A fresh option list on each call, so a rebuild after the broadcast shows the newly
        // stored selection.
        adapter = new PreferenceAdapter(getActivity(), getCallFromOptions());
        callFromList = (RecyclerView) rootView.findViewById(R.id.callFromRecyclerView);

        WrapContentLinearLayoutManager mRecyclerViewLayoutManager = new WrapContentLinearLayoutManager(getAppContext());
        callFromList.setLayoutManager(mRecyclerViewLayoutManager);
        callFromList.setItemAnimator(new DefaultItemAnimator());
        // Removing before adding keeps a single divider when a broadcast triggers createAdapter
        // again.
        callFromList.removeItemDecoration(divider);
        callFromList.addItemDecoration(divider);
        callFromList.setAdapter(adapter);
        ItemClickSupport.get(callFromList).setItemClickListener(this);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger2.debug(TAG, "launched CallFromFragment");
        // An options menu only on phones; on tablets the menu comes from inflateToolbarMenu.
        setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
        // Paired with the unregister in onDestroy so the receiver does not outlive the fragment.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(dualPersonaReceiver, new IntentFilter("dual_persona_call_option_update"));
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without a parent; the fragment framework attaches the returned view.
        rootView = inflater.inflate(R.layout.fragment_call_from, null, false);

        return rootView;

    }


    private BroadcastReceiver dualPersonaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("dual_persona_call_option_update".equals(intent.getAction())) {
                Logger2.debug(TAG, "update dual persona call option");
                // A broadcast can arrive after the fragment detaches; without this check,
                // createAdapter would run with no activity.
                if (getActivity() == null) return;
                Utils.dismissDialog();
                createAdapter();
            }
        }
    };

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(dualPersonaReceiver);
        ((HomeScreenActivity)getActivity()).updateAccessibility();
        super.onDestroy();
    }


    /**
     * The toolbar must be set up before createAdapter; onListReady and onDataReady are empty hooks
     * here.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        setupViews(view);
        onListReady();
        onDataReady();
        createAdapter();

    }


    /**
     * Empty hook called from onViewCreated before the adapter is built.
     */
    public void onListReady(){

    }

    public void onDataReady() {

    }
}
