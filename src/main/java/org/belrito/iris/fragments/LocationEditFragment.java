/*
 * Shows one anywhere location as an editable settings list and sends an add, modify or delete
 * request for it, then updates the locally cached location list. setupContent looks up the
 * location named by the "telephonenumber" argument; a null originalLocation means the screen adds
 * a new location. Switch changes are written into the list's ViewConfig items by SwitchListener,
 * and onClick copies those items into a fresh newLocation before calling saveLocation.
 * saveLocation chains createLocationOperation and afterLocationOperation on an io thread and
 * handles the result on the main thread: onNext patches the cached data and pops the back stack,
 * and onError raises a system notification.
 */
package org.belrito.iris.fragments;

import app.log.Logger2;
import rest.error.ApiException;
import rest.error.ClientException;
import rest.error.ServerException;
import rest.error.UnauthorizedException;
import rest.error.XsiErrorException;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.ViewConfig;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereData;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereLocation;
import com.belrito.ucaas.beta.R;

import app.call.impl.CallingModuleManager;
import app.directory.HttpManager;
import app.contacts.CallSettingsManager;
import app.contacts.CallSettingsManager.FeatureData;
import app.contacts.SystemNotificationManager;
import app.contacts.UserProfileManager;

import java.util.ArrayList;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.PreferenceAdapter;
import org.belrito.iris.customviews.ListDividerDecoration;
import org.belrito.iris.customviews.WrapContentLinearLayoutManager;
import org.belrito.iris.datamodel.Notification2;
import org.belrito.iris.util.ItemClickSupport;
import org.belrito.iris.util.Utils;

/**
 * Registered both as the RecyclerView item click listener, which handles the delete row, and as
 * the click listener of the toolbar view that starts a save.
 */
public class LocationEditFragment extends BaseFragment implements ItemClickSupport.ItemClickListener, View.OnClickListener {
    public static final String TAG = LocationEditFragment.class.getSimpleName();
    private View rootView;
    private RecyclerView recyclerView;
    private PreferenceAdapter locationAdapter;
    private SwitchListener switchListener;
    /**
     * originalLocation is the cached object being edited and stays null in add mode; newLocation
     * is rebuilt from the list items on every save click.
     */
    private BroadWorksAnywhereLocation originalLocation, newLocation;
    private ConfigDetailsBean configDetails;
    /**
     * locationList is assigned inside needsAlertAllLocations from the cached feature data, and
     * alertAllLocations is built only after a successful add.
     */
    private BroadWorksAnywhereData alertAllLocations, locationList;
    /**
     * errorMessage and errorCode are overwritten in onError just before they go into the raised
     * notification.
     */
    private String errorMessage;
    private int errorCode;


    // Performs the location add, modify or delete operation
    private void performLocationOperation(String opCode, ObservableEmitter<Boolean> observableEmitter) throws Exception {
        // Add and modify keep result true because their calls return nothing here; only delete
        // uses the returned boolean. An unknown opCode emits false, which afterLocationOperation
        // turns into an error, and an exception thrown by a manager call reaches onError through
        // Observable.create.
        boolean result = true;
        if (opCode.equalsIgnoreCase("add")) {
            Logger2.debug(TAG, "Adding the new location");
            CallSettingsManager.getInstance().saveAnywhereLocation(newLocation);
        }
        else if (opCode.equalsIgnoreCase("modify")) {
            Logger2.debug(TAG, "Modifying the existing location");
            CallSettingsManager.getInstance().updateAnywhereLocation(originalLocation, newLocation);
        }
        else if (opCode.equalsIgnoreCase("delete")) {
            Logger2.debug(TAG, "Deleting the existing location");
            result = CallSettingsManager.getInstance().removeAnywhereLocation(originalLocation);
        }
        else {
            result = false;
        }
        // Exactly one value is emitted and then completion, so the downstream flatMap runs once
        // per save.
        observableEmitter.onNext(result);
        observableEmitter.onComplete();
    }

    // Executes the AlertAllAnywhereLocations operation
    private void updateAlertAllLocations(ObservableEmitter<Boolean> observableEmitter) throws Exception {
        // needsAlertAllLocations also sets locationList and appends newLocation to the cached
        // list, so it must run before copyAnywhereSettings reads locationList.
        if (needsAlertAllLocations()) {
            Logger2.debug(TAG, "Updating the alert all locations");
            // The current settings are copied into a fresh data object, only the alert-all flag is
            // changed, and the result is sent back; true is emitted whether or not this update
            // ran.
            alertAllLocations = new BroadWorksAnywhereData();
            CallSettingsManager.getInstance().copyAnywhereSettings(alertAllLocations, locationList);
            alertAllLocations.setAlertAllLocations(true);
            CallSettingsManager.getInstance().updateAnywhereSettings(alertAllLocations, locationList);
        }
        observableEmitter.onNext(true);
        observableEmitter.onComplete();
    }

    // Performs the required operations after the location alteration command has been sent to the server
    private ObservableSource<Boolean> afterLocationOperation(final String opCode, Boolean result) throws Exception {
        // With add and true the alert-all stream follows; with modify or delete and true the value
        // passes through; any false becomes an "UnKnown Error" error, which onError maps to code
        // -3.
        if (result) {
            if (opCode.equalsIgnoreCase("add")) {
                return Observable.create(observableEmitter -> updateAlertAllLocations(observableEmitter));
            }
        }
        else {
            return Observable.error(new Throwable("UnKnown Error"));
        }
        return Observable.just(result);
    }

    // Subscribe for the add, modify or delete operation
    private ObservableSource<Boolean> createLocationOperation(String opCode) throws Exception {
        // Observable.create defers the server call until subscription, so it runs on the io
        // scheduler chosen in saveLocation.
        return Observable.create(observableEmitter -> performLocationOperation(opCode, observableEmitter));
    }

    private void saveLocation(String operationCode) {
        final String mOperationCode = operationCode;
        // onError dismisses this progress dialog with Utils.dismissDialog.
        Utils.showProgress(rootView.getContext(), "");
        // subscribeOn(io) runs the emitter bodies, including the network calls, off the main
        // thread. observeOn(mainThread) delivers onNext and onError on the UI thread, where
        // dialogs, notifications and the back stack can be touched.
        Observable.just(operationCode).flatMap(this::createLocationOperation).flatMap(result -> afterLocationOperation(mOperationCode, result)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Boolean>() {
            @Override
            public void onSubscribe(Disposable d) {

            }


            @Override
            public void onError(Throwable e) {
                Utils.dismissDialog();
                // The checks run in this order, so an exception matching several types takes the
                // first branch. XSI errors keep the server's code and message, unauthorized and
                // server errors get -2, client errors -1, and everything else -3.
                if (e instanceof XsiErrorException) {
                    final XsiErrorException ex = (XsiErrorException) e;
                    errorMessage = ex.getXsiError().getMessage();
                    errorCode = ex.getXsiError().getCode();
                }
                else if (e instanceof UnauthorizedException || e instanceof ServerException) {
                    errorMessage = e.getMessage();
                    errorCode = -2;
                }
                else if (e instanceof ClientException) {
                    errorMessage = e.getMessage();
                    errorCode = -1;
                }
                else if (e instanceof ApiException) {
                    errorMessage = e.getMessage();
                    errorCode = -3;
                }
                else {
                    errorMessage = e.getMessage();
                    errorCode = -3;
                }
                // The current time is stored as the notification's timestamp.
                Notification2 notification = new Notification2(errorCode, errorMessage, System.currentTimeMillis());
                SystemNotificationManager.getInstance().raise(notification);
                hideKeyboard();
            }


            @Override
            public void onComplete() {
            }


            @Override
            public void onNext(Boolean result) {
                System.out.println(result);
                Logger2.debug(TAG, "onNext");
                // This reads the same feature entry as findLocation and needsAlertAllLocations,
                // and the cache is patched only when it is supported and ready.
                FeatureData featureData = CallSettingsManager.getInstance().getFeatureInfo(207);
                if (featureData != null) {
                    if (featureData.isSupported()) {
                        if (featureData.isReady()) {
                            BroadWorksAnywhereData bwksData = (BroadWorksAnywhereData) featureData.getData();
                            // Reflect the change in the locally cached location list
                            if (mOperationCode.equalsIgnoreCase("delete")) {
                                // Delete removes the cached object whose number matches the
                                // original location's number; add has no branch here.
                                BroadWorksAnywhereLocation origLocation = findLocation(originalLocation.getTelephoneNumber());
                                ArrayList<BroadWorksAnywhereLocation> locations = bwksData.getLocations();
                                if (locations != null && origLocation != null) {
                                    locations.remove(origLocation);
                                }
                            }
                            else if (mOperationCode.equalsIgnoreCase("modify")) {
                                BroadWorksAnywhereLocation origLocation = findLocation(originalLocation.getTelephoneNumber());
                                ArrayList<BroadWorksAnywhereLocation> locations = bwksData.getLocations();
                                if (locations != null && origLocation != null) {
                                    // Modify inserts newLocation at the old index and then removes
                                    // the old object, so the order is kept. For example, [A,B,C]
                                    // with B edited becomes [A,B',B,C] and then [A,B',C].
                                    int pos = locations.indexOf(origLocation);
                                    if (pos != -1) {
                                        locations.add(pos, newLocation);
                                        locations.remove(origLocation);
                                    }
                                }
                            }
                        }
                    }
                }
                // The success notification runs even when the fragment is detached; the isAdded
                // check guards only the UI step, which needs getActivity and getResources.
                CallSettingsManager.getInstance().notifyAnywhereUpdateSuccess();
                if (!isAdded()) return;
                final HomeScreenActivity homeScreenActivity = (HomeScreenActivity) getActivity();
                homeScreenActivity.popBackStack2(getResources().getBoolean(R.bool.isTablet));
            }
        });
    }

    /**
     * Returns the first cached location whose number equals telNr ignoring case, with no separator
     * stripping. It returns null when the feature is unsupported or not ready, or when there is no
     * data or the list is empty. telNr must be non-null because equalsIgnoreCase is called on it.
     */
    private BroadWorksAnywhereLocation findLocation(String telNr) {
        FeatureData featureData = CallSettingsManager.getInstance().getFeatureInfo(207);
        if (featureData != null) {
            if (featureData.isSupported()) {
                if (featureData.isReady()) {
                    BroadWorksAnywhereData bwksData = (BroadWorksAnywhereData) featureData.getData();
                    if (bwksData != null) {
                        ArrayList<BroadWorksAnywhereLocation> locations = bwksData.getLocations();
                        if (locations != null && locations.size() > 0) {
                            for (BroadWorksAnywhereLocation location : locations) {
                                if (telNr.equalsIgnoreCase(location.getTelephoneNumber())) {
                                    return location;
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    private void onConfirmDialogClick(final String finalOpCode, DialogInterface dialog, int id) {
        // Only the positive button saves; any other button leaves the edit unsaved.
        if (id == DialogInterface.BUTTON_POSITIVE) {
            saveLocation(finalOpCode);
        }
    }

    /**
     * Writes each switch state back into its ViewConfig item, so fillNewLocation later reads the
     * state from the model rather than from the views.
     */
    public class SwitchListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonview, boolean ischecked) {
            if (ischecked) {
                onSwitchOn(buttonview);
            }
            else {
                onSwitchOff(buttonview);
            }
        }


        public void onSwitchOn(View view) {
            // The adapter position is taken from the view's tag under the preference_slideswitch
            // key; the tag must hold an Integer for the unboxing cast to succeed.
            int index = (Integer) view.getTag(R.id.preference_slideswitch);
            ViewConfig item = (ViewConfig) locationAdapter.getItem(index);
            if (item != null) {
                item.setSelected(true);
            }
        }


        public void onSwitchOff(View view) {
            int index = (Integer) view.getTag(R.id.preference_slideswitch);
            ViewConfig item = (ViewConfig) locationAdapter.getItem(index);
            if (item != null) {
                item.setSelected(false);
            }
        }
    }

    private void fillNewLocation(BroadWorksAnywhereLocation brwLocation) {
        // Items are matched by their localized label, so the labels set in buildListItems must
        // match exactly. The number and description come from the item's status text, the switches
        // from isSelected, and rows with no matching label are skipped.
        int size = locationAdapter.getItemCount();
        for (int index = 0; index < size; ++index) {
            ViewConfig item = (ViewConfig) locationAdapter.getItem(index);
            if (item != null) {
                if (getString(R.string.telephone_no).equals(item.getLabel())) {
                    brwLocation.setTelephoneNumber(item.getStatus());
                }
                else if (getString(R.string.description).equals(item.getLabel())) {
                    brwLocation.setDescription(item.getStatus());
                }
                else if (getString(R.string.active).equals(item.getLabel())) {
                    brwLocation.setActive(item.isSelected());
                }
                else if (getString(R.string.call_control).equals(item.getLabel())) {
                    brwLocation.setCallControl(item.isSelected());
                }
                else if (getString(R.string.prevent_diverting_calls).equals(item.getLabel())) {
                    brwLocation.setDiversionInhibitor(item.isSelected());
                }
                else if (getString(R.string.answer_confirmation).equals(item.getLabel())) {
                    brwLocation.setAnswerConfirmation(item.isSelected());
                }
            }
        }
    }


    private void applyAdvancedOptions(final String operationCode) {
        // The config bean is loaded lazily when setupContent left it null.
        if (configDetails == null) {
            configDetails = Utils.getConfigBean();
        }
        if (configDetails != null) {
            // Only when advanced options are hidden and a location is being added do the three
            // hidden flags take the config defaults. With advanced options shown, fillNewLocation
            // has already set them from the switches, and for a hidden-options modify this method
            // sets nothing.
            if (!configDetails.isbroadWorksAnywhereAdvancedOptionsEnabled()) {
                if (operationCode.equalsIgnoreCase("add")) {
                    newLocation.setCallControl(configDetails.hasCallControl());
                    newLocation.setDiversionInhibitor(configDetails.useDiversionInhibitor());
                    newLocation.setAnswerConfirmation(configDetails.hasAnswerConfirmation());
                }
            }
        }
    }

    /**
     * The row order is a type-128 row, the number and description rows (type 4), the Active switch
     * (type 8), up to three advanced switches (type 8), and, for an existing location, another
     * type-128 row and the type-32 delete row. Positions in this list are the adapter indexes used
     * by the listeners.
     */
    private ArrayList<ViewConfig> buildListItems(BroadWorksAnywhereLocation aLocation) {
        ViewConfig item;
        ArrayList<ViewConfig> items = new ArrayList<ViewConfig>();
        item = new ViewConfig();
        item.setType(128);
        items.add(item);
        // Telephone number
        item = new ViewConfig();
        item.setType(4);
        item.setInputType(3);
        item.setLabel(getString(R.string.telephone_no));
        if (aLocation != null) {
            item.setStatus(aLocation.getTelephoneNumber());
        }
        items.add(item);
        // Description
        item = new ViewConfig();
        item.setType(4);
        item.setInputType(InputType.TYPE_CLASS_TEXT);
        item.setLabel(getString(R.string.description));
        if (aLocation != null) {
            item.setStatus(aLocation.getDescription());
        }
        items.add(item);
        // Active
        item = new ViewConfig();
        item.setType(8);
        item.setLabel(getString(R.string.active));
        if (aLocation != null) {
            item.setSelected(aLocation.isActive());
        }
        items.add(item);
        if (configDetails == null) {
            configDetails = Utils.getConfigBean();
        }
        if (configDetails != null) {
            if (configDetails.isbroadWorksAnywhereAdvancedOptionsEnabled()) {
                // Call Control
                item = new ViewConfig();
                item.setType(8);
                item.setLabel(getString(R.string.call_control));
                // A null originalLocation means add mode, so the switch takes the config default;
                // otherwise it shows the stored value of aLocation, which setupContent passes as
                // originalLocation.
                if (originalLocation == null) {
                    item.setSelected(configDetails.hasCallControl());
                }
                else {
                    item.setSelected(aLocation.isCallControl());
                }
                items.add(item);
                // Prevent Diverting calls
                item = new ViewConfig();
                item.setType(8);
                item.setLabel(getString(R.string.prevent_diverting_calls));
                if (originalLocation == null) {
                    item.setSelected(configDetails.useDiversionInhibitor());
                }
                else {
                    item.setSelected(aLocation.isDiversionInhibitor());
                }
                items.add(item);
                // Answer confirmation
                item = new ViewConfig();
                item.setType(8);
                item.setLabel(getString(R.string.answer_confirmation));
                if (originalLocation == null) {
                    item.setSelected(configDetails.hasAnswerConfirmation());
                }
                else {
                    item.setSelected(aLocation.isAnswerConfirmation());
                }
                items.add(item);
            }
        }
        // The delete row is added only when editing, and onItemClick recognises it by its label.
        if (aLocation != null) {
            // Delete Location
            item = new ViewConfig();
            item.setType(128);
            items.add(item);

            item = new ViewConfig();
            item.setType(32);
            item.setLabel(getString(R.string.delete_location));
            items.add(item);
        }
        return items;
    }


    /**
     * This uses the fragment view's window token and does nothing once getView returns null.
     */
    private void hideKeyboard() {
        View view = getView();
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
        }
    }


    /**
     * Side effect: newLocation is appended to the cached location list before counting. An empty
     * cache becomes size 1 and returns true; at size 2 or more it returns true only outside ml
     * mode when the config asks to alert all locations. This runs on the io thread from
     * updateAlertAllLocations.
     */
    private boolean needsAlertAllLocations() {
        boolean result = false;
        FeatureData featureData = CallSettingsManager.getInstance().getFeatureInfo(207);
        if (featureData != null) {
            if (featureData.isSupported()) {
                if (featureData.isReady()) {
                    locationList = (BroadWorksAnywhereData) featureData.getData();
                    if (locationList != null) {
                        ArrayList<BroadWorksAnywhereLocation> locations = locationList.getLocations();
                        if (locations != null) {
                            locations.add(newLocation);
                        }
                        if (locations != null && locations.size() == 1) {
                            result = true;
                        }
                        else if (locations != null && locations.size() > 1) {
                            if (!Utils.isMlMode()) {
                                if (configDetails != null) {
                                    if (configDetails.shouldAlertAllLocations()) {
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }
    @Override
    protected void setNavigation(boolean reverseAnimation, int backNavigationIcon, View.OnClickListener handler) {

        ((HomeScreenActivity) getActivity()).setHomeButton(reverseAnimation, handler, 2131230821);
    }

    @Override
    protected void inflateToolbarMenu(Toolbar toolbar, BaseDialogFragment root, Toolbar.OnMenuItemClickListener menuClickListener) {
        root.inflateToolbarMenu(toolbar, R.menu.main_menu, menuClickListener);
        // The menu is prepared right after inflation so its items reflect this fragment before
        // they are shown.
        onPrepareOptionsMenu(toolbar.getMenu());
        root.setNavigationIcon(toolbar, 2131230821, null);
    }

    @Override
    public void onItemClick(RecyclerView parent, int position, View v) {
        ViewConfig item = (ViewConfig) locationAdapter.getItem(position);
        if (item != null) {
            // Only the delete row reacts to a click, and it deletes originalLocation at once
            // without a confirmation dialog.
            if (getString(R.string.delete_location).equals(item.getLabel())) {
                Logger2.verbose(TAG, "Deleting the selected location");
                saveLocation("delete");
            }
        }
    }

    @Override
    protected boolean handleMenuItem(MenuItem item) {
        return onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // This is the toolbar view whose listener setupContent sets; the operation is chosen from
        // whether an original location exists.
        if (v.getId() == R.id.toolbar_cancel) {
            String opCode;
            if (originalLocation == null) {
                opCode = "add";
            }
            else {
                opCode = "modify";
            }

            // Create the new location
            newLocation = new BroadWorksAnywhereLocation();
            fillNewLocation(newLocation);
            applyAdvancedOptions(opCode);

            // Check if the server name is same as the telephone number specified for the location

            final boolean isVoipModeEnabled = CallingModuleManager.getInstance().isVoipModeEnabled() && CallSettings.getInstance().getOutgoingCallOption() == 3;
            // Separators are stripped from both numbers so that, for example, "12-34" and "1234"
            // compare equal.
            final String serverName = PhoneNumberUtils.stripSeparators(UserProfileManager.getInstance().getServerName());
            final String locationNr = PhoneNumberUtils.stripSeparators(newLocation.getTelephoneNumber());

            ConfigDetailsBean configBean = HttpManager.getInstance().getConfigDetails();
            // Single alert defaults to enabled when no config bean is available.
            boolean isSingleAlertEnabled = true;

            if (configBean != null) {
                isSingleAlertEnabled = configBean.isSingleAlertEnabled();
            }


            // The dialog appears only when five conditions all hold: the location is active, VoIP
            // mode is on with outgoing option 3, the server name is non-empty, it equals the
            // stripped location number, and single alert is enabled. Otherwise the save runs
            // directly.
            final boolean showSingleAlertDlg = newLocation.isActive() && isVoipModeEnabled && !TextUtils.isEmpty(serverName) && serverName.equals(locationNr) && isSingleAlertEnabled;
            final String finalOpCode = opCode;
            if (showSingleAlertDlg) {
                Utils.showConfirmDialog(getActivity(), getString(R.string.voip_mode), getString(R.string.bwks_voip_services_enabled), getString(R.string.ok), null,
                        (dialog, which) -> onConfirmDialogClick(finalOpCode, dialog, which));

            }
            else {
                saveLocation(opCode);
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The options menu is enabled only on non-tablet layouts.
        setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept for saveLocation's progress-dialog context and for setupContent's
        // findViewById.
        rootView = inflater.inflate(R.layout.common_recyclerview, null, false);
        return rootView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Restores resize mode, undoing the pan mode set in onViewCreated.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }


    @Override
    public void onStop() {
        super.onStop();
        hideKeyboard();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Pan mode holds only while this screen is shown.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // The toolbar must be initialised first because setupContent calls setToolbarTexts and
        // getCancelView; the two hooks run after the content is built.
        initViews(view);
        setupContent();
        onSetupComplete();
        onContentReady();
    }

    /**
     * Sets up the toolbar.
     *
     * @param rootView root view of the fragment
     */
    public void initViews(View rootView) {
        initToolbar();
    }

    /**
     * Reads the arguments and sets up the title and the location list.
     */
    public void setupContent() {
        Bundle args = getArguments();
        // Arguments must be present; a missing "telephonenumber" puts the screen in add mode.
        String telephonenumber = args.getString("telephonenumber");
        configDetails = Utils.getConfigBean();

        // In ml mode a fresh bean replaces the loaded config, so advanced rows and defaults follow
        // that bean's defaults.
        if (Utils.isMlMode()) {
            configDetails = new ConfigDetailsBean();
        }

        originalLocation = null;
        String title = getString(R.string.add_location);

        if (telephonenumber != null) {
            originalLocation = findLocation(telephonenumber);
        }

        // The title uses the description, then the formatted number if the description is empty,
        // and the add-location text when nothing was found.
        if (originalLocation != null) {
            title = originalLocation.getDescription();

            if (TextUtils.isEmpty(title)) {
                title = Utils.formatPhoneNumber(originalLocation.getTelephoneNumber());
            }
        }

        setToolbarTexts(title, null, null, null, getString(R.string.save));
        getCancelView().setOnClickListener(this);

        switchListener = new SwitchListener();
        locationAdapter = new PreferenceAdapter(getActivity(), buildListItems(originalLocation));
        locationAdapter.setSwitchListener(switchListener);

        recyclerView = rootView.findViewById(R.id.recycler_view);
        RecyclerView.LayoutManager mLayoutManager = new WrapContentLinearLayoutManager(getAppContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new ListDividerDecoration(getContext(), R.drawable.list_divider));
        recyclerView.setAdapter(locationAdapter);
        // Row clicks are routed to onItemClick, where only the delete row is handled.
        ItemClickSupport.get(recyclerView).setItemClickListener(this);
    }


    /**
     * Hook run last from onViewCreated; empty by default.
     */
    public void onContentReady() {
    }

    /**
     * Hook run from onViewCreated after the content is set up; empty by default.
     */
    public void onSetupComplete() {
    }
}
