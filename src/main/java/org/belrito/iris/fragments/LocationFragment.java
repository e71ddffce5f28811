/*
 * Shows the edit-profile dialog, whose list combines the avatar, an optional mood row, automatic
 * location, an add row, a suggested current location, saved locations and a clear row. Rows live
 * in locationItems, which buildLocationItems fills and the adapter shares. Selection is held in
 * selectedItem and selectedLocation and is re-derived whenever setSelectedItem rebuilds the list.
 * Taps start PresenceManager2 server calls whose callbacks, here or in the helper classes, return
 * through runOnUiThreadIfActive to dismiss progress and update rows. Location broadcasts,
 * registered in onCreate and unregistered in onDestroy, trigger rebuilds.
 */
package org.belrito.iris.fragments;

import app.log.Logger2;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.response.UMSResponse;
import com.belrito.ucaas.beta.R;
import com.google.android.gms.common.api.GoogleApiClient;

import app.analytics.AnalyticsTracker;
import app.directory.HttpManager;
import app.ui2.StringCallback;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;

import org.belrito.iris.activity.BaseIrisActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.LocationAdapter;
import org.belrito.iris.crop.ImageCropper;
import org.belrito.iris.customviews.WrapContentLinearLayoutManager;
import org.belrito.iris.customviews.ListDividerDecoration;
import org.belrito.iris.datamodel.db.Location2;
import org.belrito.iris.datamodel.ListRow;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

import app.contacts.ContactsManager;
import app.contacts.NetworkState;
import app.contacts.PermissionManager;
import app.contacts.PresenceManager2;
import app.contacts.FeatureFlags;

import app.client.core.avatar.AvatarCache;

public class LocationFragment extends BaseDialogFragment implements
        View.OnClickListener,
        DialogInterface.OnDismissListener,
        CompoundButton.OnCheckedChangeListener, MenuItem.OnMenuItemClickListener {

    public static final String TAG = LocationFragment.class.getSimpleName();
    private LocationAdapter adapter;
    private View rootView;
    private DialogInterface.OnDismissListener dismissListener;
    private StringCallback textChangedListener;
    private RecyclerView recyclerView;
    private Paint paint = new Paint();
    /**
     * The row marked selected. Null means nothing is chosen, which refreshSelection shows by
     * selecting the clear row unless automatic location is on.
     */
    private ListRow selectedItem;
    /**
     * The location behind the selection. createLocationItem compares saved locations to it by
     * reference to decide which rebuilt row becomes selected.
     */
    private Location2 selectedLocation;
    /**
     * The current-location row of type -1, kept so enableAutomaticLocation can unmark it.
     */
    private ListRow suggestedItem;
    /**
     * The clear-location row, recreated on every build; refreshSelection sets its selected state.
     */
    private ListRow clearItem;
    /**
     * Rows shown by the adapter. The field is package-private so the helper runnables can insert
     * and remove rows. After the first build, the same instance is cleared and refilled.
     */
    List<ListRow> locationItems;
    /**
     * Mood text from the "mood" argument, shown in a type 8 row only when presence aggregation is
     * on.
     */
    private String mood;

    /**
     * Opens AddLocationFragment. When it closes, this selects the first location PresenceManager2
     * lists, unless the selected row already holds that same object.
     */
    private void showLocationPicker() {
        AddLocationFragment dialogFragment = new AddLocationFragment();
        dialogFragment.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                List<Location2> locations = PresenceManager2.getInstance().getLocations();
                // A null or empty list means nothing was added, so the selection stays as it is.
                if (locations == null || locations.size() == 0) {
                    return;
                }
                Location2 location = locations.get(0);
                if (selectedItem != null && selectedItem.getLocation() == location) {
                    return;
                }
                selectedLocation = location;
                setSelectedItem(createLocationItem(location));
            }
        });
        BaseIrisActivity activity = getBaseActivity();
        // Without a base activity the picker is not shown.
        if (activity != null) {
            activity.getDialogManager().
                    showDialog(dialogFragment, getChildFragmentManager(), AddLocationFragment.TAG);
        }
    }

    /**
     * Appends one type 6 row per saved location, in PresenceManager2's order; a null list adds
     * nothing.
     */
    private void addRecentLocations(List<ListRow> locationInfoList) {
        List<Location2> locations =
                PresenceManager2.getInstance().getLocations();
        if (locations != null) {
            for (Location2 location : locations) {
                locationInfoList.add(createLocationItem(location));
            }
        }
    }

    /**
     * Adds the type -1 row for the device's current location.
     */
    private void addSuggestedLocation(
            List<ListRow> locationInfoList, boolean updateExisting) {
        Location2 currentLocation =
                PresenceManager2.getInstance().getCurrentLocation();
        // With no current location there is no suggested row at all.
        if (currentLocation == null) {
            return;
        }
        ArrayList<Location2> matches = new ArrayList<>();
        for (Location2 locationBean :
                PresenceManager2.getInstance().getLocations()) {
            if (locationBean.isSameLocation(currentLocation)) {
                Logger2.debug(
                        TAG,
                        "Current Location is already available in recent "
                                + "list. Not adding suggested.");
                // Every matching saved location is collected, not just the first.
                matches.add(locationBean);
            }
        }
        if (matches.size() > 0) {
            for (Location2 locationBean : matches) {
                // Matches are removed from PresenceManager2 here so the later addRecentLocations
                // call does not list the same place twice.
                PresenceManager2.getInstance().removeLocation(locationBean);
            }
        }
        suggestedItem = new ListRow(
                -1, currentLocation.getLabel());
        suggestedItem.setSortKey(-1L);
        suggestedItem.setSubTitle(currentLocation.formatCurrentTime());
        // The row shows the "suggested" status only when no saved copy existed; it is selected
        // when it matches selectedLocation. A row that replaced saved copies is shown selected
        // with no status.
        if (matches.size() == 0) {
            suggestedItem.setStatus(getString(R.string.suggested));
            boolean selected = currentLocation.isSameLocation(selectedLocation);
            suggestedItem.setSelected(selected);
            if (selected) {
                selectedItem = suggestedItem;
                selectedItem.setStatus(null);
            }
        } else {
            suggestedItem.setSelected(true);
        }
        suggestedItem.setLocation(currentLocation);
        // Inserted into an existing list, it goes after the add row: with rows 9, 7, 0, 4, 0, 2
        // the add row is at index 5, so this lands at 6. In a fresh build, appending already
        // reaches that position.
        if (updateExisting) {
            // Place it right after the "add" row
            locationInfoList.add(indexOfItemType(2) + 1,
                    suggestedItem);
        } else {
            locationInfoList.add(suggestedItem);
        }
    }

    /**
     * Asks the hosting HomeScreenActivity to request location. The flag tells
     * LocationEnableCallback whether to enable automatic location once the fetch completes. The
     * cast requires that host.
     */
    private void ensureLocationEnabled(boolean updateLocation) {
        ((HomeScreenActivity) getActivity()).requestLocation(new LocationEnableCallback(this, updateLocation));
    }

    /**
     * Clears the location on the server. item is the row to drop, or null when the clear row was
     * tapped, in which case no saved location is removed. Nothing happens when no row is selected.
     */
    private void deleteLocation(final ListRow item) {
        if (selectedItem == null) {
            return;
        }
        Utils.showProgress(getActivity(), "");
        AnalyticsTracker.getInstance().trackLabeledEvent("Presence", "Location", "clear");
        PresenceManager2.getInstance().deleteLocation(
                new Callback<UMSResponse>() {
                    @Override
                    public void onResponse(Call<UMSResponse> call,
                                           final Response<UMSResponse> response) {
                        runOnUiThreadIfActive(new Runnable() {
                            @Override
                            public void run() {
                                Utils.dismissDialog();
                                // A null or unsuccessful HTTP response is handled like a network
                                // failure.
                                if (response == null || !response.isSuccessful()) {
                                    showDeleteError();
                                } else {
                                    if (item != null) {
                                        PresenceManager2.getInstance().removeLocation(item.getLocation());
                                        // This removes selectedItem rather than item; the swipe
                                        // path passes item only when the two are the same row.
                                        locationItems.remove(selectedItem);
                                    }

                                    PresenceManager2.getInstance().setLocationStatus(
                                            PresenceManager2.LocationStatus.NO_LOCATION);
                                    PresenceManager2.getInstance().getPresence().setLocation(null);
                                    // setSelectedItem(null) rebuilds the list. refreshSelection
                                    // then selects the clear row because no row is selected.
                                    setSelectedItem(null);
                                    selectedLocation = null;
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(Call<UMSResponse> call, Throwable t) {
                        // Network failures share the error path, which is posted to the UI thread.
                        showDeleteError();
                    }

                    private void showDeleteError() {
                        runOnUiThreadIfActive(new Runnable() {
                            @Override
                            public void run() {
                                Utils.dismissDialog();
                                ((BaseIrisActivity) getActivity())
                                        .showMessageDialog(getString(R.string.error),
                                                getString(R.string.error_deleting_location));
                            }
                        });
                    }
                });
    }

    /**
     * Removes the first suggested row (type -1), if any, before a confirmed location is applied.
     */
    final void removePlaceholderItem() {
        int index = indexOfItemType(-1);
        if (index != -1) {
            locationItems.remove(index);
        }
    }

    /**
     * Builds a type 6 row for a saved location. As a side effect, it makes this row selectedItem
     * when the location is the very object in selectedLocation, which is how the selection
     * survives a rebuild.
     */
    final ListRow createLocationItem(Location2 locationBean) {
        ListRow item = new ListRow(
                6,
                locationBean.getLabel(),
                locationBean.formatCurrentTime());
        item.setLocation(locationBean);
        boolean selected = locationBean == selectedLocation;
        item.setSelected(selected);
        if (selected) {
            selectedItem = item;
        }
        // The sort key is the location id narrowed to int.
        item.setSortKey(locationBean.getId().intValue());
        return item;
    }

    /**
     * Returns the index of the first row of the given type, or -1 when none exists. Callers adding
     * one to the result therefore insert at index 0 when the add row is missing.
     */
    final int indexOfItemType(int type) {
        int index = 0;
        for (ListRow item : locationItems) {
            if (item.getType() == type) {
                return index;
            }
            index++;
        }
        return -1;
    }

    // Row types: 9 profile image, 7 avatar note, 8 mood text, 0 header, 4 automatic location,
    // 2 add, -1 suggested, 6 saved location, 3 clear
    private List<ListRow> buildLocationItems() {
        // Appends to locationItems and creates the list only on first use, so callers must clear
        // it first or rows repeat; refreshList does so.
        if (locationItems == null) {
            locationItems = new ArrayList<>();
        }
        Location2 location =
                PresenceManager2.getInstance().getCurrentLocation();
        // The automatic row shows the current location's label, or "unavailable" when there is
        // none.
        String str;
        if (location != null) {
            str = location.getLabel();
        } else {
            str = getString(R.string.unavailable);
        }

        // Missing both location permissions, or a disabled location service, asks the activity for
        // location without turning on automatic mode. Both checks can fire in the same build.
        if (!PermissionManager.isPermissionGranted(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) &&
                !PermissionManager.isPermissionGranted(getContext(), Manifest.permission.ACCESS_FINE_LOCATION))
            ensureLocationEnabled(false);
        boolean enabled =
                PresenceManager2.getInstance().isLocationServiceEnabled();
        if (!enabled) {
            ensureLocationEnabled(false);
        }
        locationItems.add(new ListRow(9));
        locationItems.add(new ListRow(7,getString(R.string.avatar_note)));
        if (FeatureFlags.getInstance() != null && FeatureFlags.getInstance().isPresenceAggregation())
            locationItems.add(new ListRow(8,mood));
        // The automatic header and type 4 row are left out when the disableGeoLocation resource is
        // true. The row is disabled while the location service is off.
        if (!getContext().getResources().getBoolean(R.bool.disableGeoLocation)) {
            locationItems.add(
                    new ListRow(0,
                            getString(R.string.location_set_automatically)));
            ListRow item = new ListRow(4, str, "");
            item.setLocation(location);
            item.setEnabled(enabled);
            locationItems.add(item);
        }
        locationItems.add(
                new ListRow(0,
                        getString(R.string.location_set_manually)));
        locationItems.add(
                new ListRow(2,
                        getString(R.string.add_label),
                        R.color.PrimaryContentText));
        // Suggested comes before saved rows so copies of the current location are already removed
        // when saved rows are built.
        addSuggestedLocation(locationItems, false);
        addRecentLocations(locationItems);
        // A new clear row is made on each build, so refreshSelection must run after every rebuild.
        clearItem =
                new ListRow(3,
                        getString(R.string.clear_location));
        locationItems.add(clearItem);
        return locationItems;
    }

    /**
     * Connects the HomeScreenActivity's Google API client if it exists and is not yet connected;
     * other hosts are ignored.
     */
    private void connectLocationClient() {
        GoogleApiClient client = null;
        if (getActivity() != null && getActivity() instanceof HomeScreenActivity) {
            client = ((HomeScreenActivity) getActivity()).getGoogleApiClient();
        } else {
            return;
        }
        if (client != null && !client.isConnected()) {
            client.connect();
        }
    }

    /**
     * Sends a saved location to the server as the text location; LocationSaveCallback handles the
     * result.
     */
    private void setManualLocation(final ListRow locationInfo) {
        Utils.showProgress(getActivity(), "");
        Location2 location = locationInfo.getLocation();
        AnalyticsTracker.getInstance().trackLabeledEvent("Presence", "Location", "manual");
        PresenceManager2.getInstance().setTextLocation(
                location,
                new LocationSaveCallback(this, location, locationInfo));
    }

    /**
     * Does the same for the suggested row, but on success SuggestedLocationCallback swaps it for a
     * saved row.
     */
    private void setSuggestedLocation(final ListRow locationInfo) {
        Utils.showProgress(getActivity(), "");
        Location2 location = locationInfo.getLocation();
        Logger2.debug(TAG, "Location::log Setting the suggested Location.");
        AnalyticsTracker.getInstance().trackLabeledEvent("Presence", "Location", "manual");
        PresenceManager2.getInstance().setTextLocation(
                location,
                new SuggestedLocationCallback(this, location));
    }

    final void enableAutomaticLocation() {
        // Automatic location needs a known address; without one this only logs.
        if (PresenceManager2.getInstance().getLastAddress() == null) {
            Logger2.debug(TAG, "current location is null");
            return;
        }
        PresenceManager2.getInstance().updateAutomaticLocation(
                new Callback<UMSResponse>() {
                    @Override
                    public void onResponse(Call<UMSResponse> call,
                                           Response<UMSResponse> response) {
                        UMSResponse umsResponse = response.body();
                        // An empty body or error response goes to onFailure with a null cause.
                        if (umsResponse == null || umsResponse.isErrorResponse()) {
                            onFailure(call, null);
                        } else {
                            runOnUiThreadIfActive(new Runnable() {
                                @Override
                                public void run() {
                                    Utils.dismissDialog();
                                    PresenceManager2.getInstance().restoreLocation();
                                    PresenceManager2.getInstance().setLocationStatus(
                                            PresenceManager2.LocationStatus.AUTOMATIC_LOCATION);
                                    // Clearing the selection rebuilds the list. With the status
                                    // now automatic, refreshSelection leaves the clear row
                                    // unselected.
                                    setSelectedItem(null);
                                    if (suggestedItem != null) {
                                        suggestedItem.setSelected(false);
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(Call<UMSResponse> call, Throwable t) {
                        runOnUiThreadIfActive(new Runnable() {
                            @Override
                            public void run() {
                                Utils.dismissDialog();
                                FragmentActivity activity = getActivity();
                                // Throws NullPointerException if the fragment has no activity by
                                // the time this runs.
                                Objects.requireNonNull(activity);
                                ((BaseIrisActivity) activity)
                                        .showMessageDialog(getString(R.string.error),
                                                getString(R.string.unable_to_process));
                            }
                        });
                    }
                });
    }

    /**
     * Derives the clear row's state. In automatic mode it is unselected and selectedItem is
     * dropped; otherwise it is selected exactly when no row is. It needs clearItem and adapter, so
     * it runs only after the first build.
     */
    private void refreshSelection() {
        if (PresenceManager2.getInstance().getLocationStatus() ==
                PresenceManager2.LocationStatus.AUTOMATIC_LOCATION) {
            selectedItem = null;
            clearItem.setSelected(false);
        } else {
            if (selectedItem != null) {
                clearItem.setSelected(false);
            } else {
                clearItem.setSelected(true);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Stores the selection and its location, then rebuilds. The location is set first so that
     * createLocationItem or addSuggestedLocation can select the matching rebuilt row.
     */
    final void setSelectedItem(ListRow item) {
        selectedItem = item;
        if (item != null) {
            selectedLocation = item.getLocation();
        } else {
            selectedLocation = null;
        }
        refreshList();
        refreshSelection();
    }

    /**
     * Recovers the selection from the server presence. It looks up the label and timezone among
     * saved locations, then as the current location, and otherwise builds an unsaved Location2 in
     * a bare row so the clear row is not shown selected.
     */
    final void restoreSelectedLocation() {
        PresenceBean bean = PresenceManager2.getInstance().getPresence();
        String label = null;
        String timezone = null;
        if (bean != null && bean.getLocation() != null) {
            label = bean.getLocation().getLocText();
            timezone = bean.getLocation().getTimezone();
        }
        // An empty label means the presence has no location, and the selection is left as it is.
        if (TextUtils.isEmpty(label)) {
            return;
        }
        Location2 location =
                PresenceManager2.getInstance().findLocation(label, timezone);
        if (location == null) {
            location = PresenceManager2.getInstance().findCurrentLocation(label, timezone);
        }
        if (location != null) {
            selectedLocation = location;
        }
        // An unsaved location is built only when neither lookup matched and no earlier selection
        // exists.
        if (selectedLocation == null) {
            location = new Location2();
            location.setLabel(label);
            // The timezone is appended to "GMT": "+05:30" gives GMT+05:30 with an offset of
            // 19800000 ms. Any ID TimeZone cannot parse, including "GMTnull", falls back to GMT.
            TimeZone tz = TimeZone.getTimeZone("GMT" + timezone);
            location.setTimezoneId(tz.getID());
            location.setOffset(tz.getOffset(System.currentTimeMillis()));
            selectedLocation = location;
            selectedItem = new ListRow();
            selectedItem.setLocation(location);
        }
    }

    /**
     * Brands the background, configures the toolbar with a back icon and a Done action, and finds
     * the recycler view that onViewCreated fills.
     */
    public void setupViews(View view) {
        View root=view.findViewById(R.id.r1);
        root.setBackgroundColor(DynamicBranding.getBrandedColor(getContext(), R.color.ContentBackground));
        setTitleResource(R.string.edit_my_profile);
        setNavigationIconResource(R.drawable.ic_back);
        setActionText(R.string.done);
        setActionVisibility(View.VISIBLE);
        setActionClickListener(2, this);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
    }


    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_location, null, false);
        AnalyticsTracker.getInstance().trackScreen("Set My Location");
        return rootView;
    }

    public void onSetupData() {
    }

    public void onSetupActions() {
    }

    public void onSetupListeners() {
    }

    public void setDismissListener(DialogInterface.OnDismissListener mDismissListener) {
        this.dismissListener = mDismissListener;
    }

    /**
     * Receives the adapter's mood text when Done is tapped.
     */
    public void setTextChangedListener(StringCallback textChangedListener) {
        this.textChangedListener = textChangedListener;
    }

    /**
     * Rebuilds the location rows and refreshes the list.
     */
    public void refreshList() {
        // The list is cleared and refilled in place, so the adapter keeps the instance it was
        // created with.
        locationItems.clear();
        locationItems = buildLocationItems();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, final boolean isChecked) {
        if (!compoundButton.isEnabled()) {
            // Ignore changes on a disabled switch
            return;
        }
        // Progress stays up until the server or location callbacks dismiss it.
        Utils.showProgress(getActivity(), "");
        if (isChecked) {
            Logger2.debug(TAG, "Location::log selected Automatic Location changes");
            AnalyticsTracker.getInstance().trackLabeledEvent("Presence", "Location", "automatic");
            // With no last address, location is fetched first, and LocationFetchObserver then
            // calls enableAutomaticLocation.
            if (PresenceManager2.getInstance().getLastAddress() == null) {
                ensureLocationEnabled(true);
                return;
            }
            enableAutomaticLocation();
        } else {
            Logger2.debug(TAG, "Location::log cleared Automatic Location changes");
            AnalyticsTracker.getInstance().trackLabeledEvent("Presence", "Location", "clear");
            // Turning automatic location off deletes the server location.
            PresenceManager2.getInstance().deleteLocation(
                    new Callback<UMSResponse>() {
                        @Override
                        public void onResponse(Call<UMSResponse> call,
                                               Response<UMSResponse> response) {
                            UMSResponse umsResponse = response.body();
                            if (umsResponse == null || umsResponse.isErrorResponse()) {
                                onFailure(call, null);
                            } else {
                                runOnUiThreadIfActive(new Runnable() {
                                    @Override
                                    public void run() {
                                        Utils.dismissDialog();
                                        PresenceManager2.getInstance().clearLocation();
                                        // isChecked is false in this branch, so the status set is
                                        // NO_LOCATION.
                                        PresenceManager2.getInstance().setLocationStatus(
                                                isChecked ?
                                                        PresenceManager2.LocationStatus.AUTOMATIC_LOCATION :
                                                        PresenceManager2.LocationStatus.NO_LOCATION);
                                        refreshSelection();
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        }

                        @Override
                        public void onFailure(Call<UMSResponse> call, Throwable t) {
                            runOnUiThreadIfActive(new Runnable() {
                                @Override
                                public void run() {
                                    Utils.dismissDialog();
                                    FragmentActivity activity = getActivity();
                                    Objects.requireNonNull(activity);
                                    ((BaseIrisActivity) activity)
                                            .showMessageDialog(getString(R.string.error),
                                                    getString(R.string.unable_to_process));
                                }
                            });
                        }
                    });
        }
    }

    @Override
    public void onClick(View view) {
        // Row clicks dispatch on the ListRow stored in the view's tag.
        switch (view.getId()) {
            case R.id.location_layout:
                // Rows cannot be chosen while automatic location is on.
                if (PresenceManager2.getInstance().isLocationStatus(
                        PresenceManager2.LocationStatus.AUTOMATIC_LOCATION)) {
                    return;
                }
                ListRow locationInfo = (ListRow) view.getTag();
                switch (locationInfo.getType()) {
                    case 6:
                        setManualLocation(locationInfo);
                        break;
                    case -1:
                        setSuggestedLocation(locationInfo);
                        break;
                    case 2:
                        showLocationPicker();
                        break;
                    case 3:
                        Logger2.debug(TAG, "Location::log Clearing the Location by selecting No Location.");
                        // The clear row passes null, so no saved location is removed.
                        deleteLocation(null);
                        break;
                }
                break;
            case R.id.swipeDelete:
                locationInfo = (ListRow) view.getTag();
                // Swiping the selected row must clear it on the server; other rows are only
                // removed locally from PresenceManager2 and the list.
                if (locationInfo == selectedItem) {
                    Logger2.debug(TAG, "Location::log Deleting the selected Location.");
                    deleteLocation(locationInfo);
                } else {
                    Logger2.debug(TAG, "Location::log Deleting the unselected Location.");
                    PresenceManager2.getInstance().removeLocation(
                            locationInfo.getLocation());
                    locationItems.remove(locationInfo);
                    adapter.notifyDataSetChanged();
                }
                break;


            case R.id.photoId:
                Logger2.debug(TAG, "Onclick of avatar layout view");
                // The photo menu opens only with a network connection.
                if (NetworkState.getInstance().isNetworkConnected(getActivity())) {
                    Utils.openContextMenu2(this, view);
                }
                break;

            case R.id.toolbar_action_btn:
                Logger2.debug(TAG, "Onclick of Done button in Edit My Profile Screen");
                // Hands the adapter's mood text to the listener before closing.
                if (textChangedListener != null) {
                    textChangedListener.onResult(adapter.getMoodText());
                }
                dismiss();
                break;

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppDialogTheme);
        // One receiver listens for system provider and mode changes and for the in-app
        // "iris_location_updated" broadcast. onDestroy unregisters it from both.
        IntentFilter filter = new IntentFilter();
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        filter.addAction(LocationManager.MODE_CHANGED_ACTION);
        getContext().registerReceiver(locationReceiver, filter);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(locationReceiver,
                new IntentFilter("iris_location_updated"));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater inflater = getActivity().getMenuInflater();
        // Only the photo view gets the profile menu; its clear entry is removed when Scf is
        // enabled.
        if (v.getId() == R.id.photoId) {
            menu.setHeaderTitle(getString(R.string.change_photo));
            inflater.inflate(R.menu.user_profile_menu, menu);
            if (Utils.isScfEnabled())
                menu.removeItem(R.id.clear);
        }
        // Every item, whichever view opened the menu, is routed to onMenuItemClick.
        int size = menu.size();
        for (int i = 0; i < size; i++) {
            menu.getItem(i).setOnMenuItemClickListener(this);
        }
    }

    @Override
    public void onDestroy() {
        // Both registrations made in onCreate are undone here.
        getContext().unregisterReceiver(locationReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(locationReceiver);
        super.onDestroy();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The external listener is notified before the base class finishes dismissing.
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
        super.onDismiss(dialog);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.camera:
                ImageCropper.openCamera(getActivity());
                break;
            case R.id.gallery:
                ImageCropper.openGallery(getActivity());
                break;
            case R.id.clear:
                // If the own avatar file VCARD_LOC/<jid>.png exists, it is deleted, the own photo
                // is reset and the room vCard is updated. The avatar cache entry is evicted either
                // way.
                String path = PreferenceUtil.getUserString("VCARD_LOC",null);
                String userJid = HttpManager.getInstance().getUserJid();
                File f = new File(path,userJid + ".png");
                if (f.exists())
                {
                    f.delete();
                    AnalyticsTracker.getInstance().trackEditProfileAvatar();
                    ContactsManager.getInstance().setOwnPhoto(null);
                    HttpManager.getInstance().updateMyRoomVCard();
                }
                AvatarCache.forContext(getAppContext()).evict(userJid,true);
                adapter.notifyDataSetChanged();

                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A non-empty "mood" argument seeds the mood row.
        Bundle bundle = getArguments();
        if (bundle != null && !TextUtils.isEmpty(bundle.getString("mood")))
            mood = bundle.getString("mood");
        setupViews(view);
        onSetupActions();
        onSetupData();
        onSetupListeners();
        // The selection is restored before the first build so rows can be marked. refreshSelection
        // needs the adapter and the clear row, so it runs after both exist.
        restoreSelectedLocation();
        locationItems = buildLocationItems();
        adapter = new LocationAdapter(getActivity(), locationItems, this, this);
        WrapContentLinearLayoutManager mLayoutManager = new WrapContentLinearLayoutManager(getAppContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new ListDividerDecoration(getContext(), R.drawable.list_divider, adapter));
        recyclerView.setAdapter(adapter);
        refreshSelection();
        connectLocationClient();
    }


    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts that arrive before onViewCreated creates the adapter are ignored.
            if (TextUtils.isEmpty(action) || adapter == null) {
                return;
            }
            // System provider or mode changes also reconnect the location client; every handled
            // broadcast rebuilds the list.
            if (!"iris_location_updated".equalsIgnoreCase(action)) {
                connectLocationClient();
            }
            refreshList();
        }
    };
}
