/*
 * Shows and edits the BroadWorks Anywhere settings for feature 207, as a list with an
 * alert-all-locations switch, one row per configured location and an add-location row, all built
 * from the feature data that CallSettingsManager caches. When the view is created the list is
 * filled from cached data and a refresh is requested behind a progress dialog. A registered
 * ContentObserver rebuilds the list when the manager signals a change, and closes the dialog.
 * Tapping a location or the add row opens the add-location screen through HomeScreenActivity. The
 * toolbar's cancel view, labelled Save, runs UpdateAnywhereTask, which compares edited and cached
 * settings, sends any difference to the server, refreshes the feature and leaves the screen.
 */
package org.belrito.iris.fragments;

import app.analytics.AnalyticsTracker;
import app.contacts.CallSettingsManager;
import app.contacts.CallSettingsManager.FeatureData;
import app.contacts.SystemNotificationManager;
import app.res.styleable.AsyncActionTask;
import app.log.Logger2;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.umslibrary.model.ViewConfig;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereData;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereLocation;
import com.belrito.ucaas.beta.R;

import java.util.ArrayList;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.PreferenceAdapter;
import org.belrito.iris.customviews.ListDividerDecoration;
import org.belrito.iris.customviews.WrapContentLinearLayoutManager;
import org.belrito.iris.datamodel.Notification2;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.ItemClickSupport;
import org.belrito.iris.util.Utils;
import rest.error.ApiException;
import rest.error.ClientException;
import rest.error.ServerException;
import rest.error.UnauthorizedException;
import rest.error.XsiErrorException;

public class BroadWorksAnywhereFragment extends BaseFragment implements ItemClickSupport.ItemClickListener, View.OnClickListener {
	public static final String TAG = BroadWorksAnywhereFragment.class.getSimpleName();

	private View rootView;
	private RecyclerView recyclerView;
	private PreferenceAdapter adapter;
	private RecyclerView.ItemDecoration itemDecoration;
	/**
	 * Kept so UpdateAnywhereTask can read the switch state at save time; buildItemList replaces it
	 * on every rebuild, so it always points at the row currently shown.
	 */
	private ViewConfig allLocationsItem;
	/**
	 * Created on the thread that constructs the fragment; the observer's onChange calls are
	 * delivered through it, so list rebuilds run on that thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Null means no observer is registered; the lifecycle methods below use this to avoid
	 * registering twice.
	 */
	private AnywhereObserver anywhereObserver;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The options menu is only used on phones; on tablets the toolbar menu goes through
		// inflateToolbarMenu instead.
		setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
	}
	
	@Override
	protected void setNavigation(boolean handlingMenu, int icon, View.OnClickListener listener) {
		((HomeScreenActivity)getActivity()).setHomeButton(handlingMenu, listener, R.drawable.ic_back_arrow_white);
	}

	@Override
	protected void inflateToolbarMenu(Toolbar toolbar, BaseDialogFragment baseDialogFragment,
			Toolbar.OnMenuItemClickListener listener) {
		baseDialogFragment.inflateToolbarMenu(toolbar, R.menu.main_menu, listener);
		// Runs the fragment's menu preparation on the newly inflated toolbar menu so its items get
		// the same state as the options menu.
		onPrepareOptionsMenu(toolbar.getMenu());
		baseDialogFragment.setNavigationIcon(toolbar, R.drawable.ic_back_arrow_white, null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.common_recyclerview, null, false);
		AnalyticsTracker.getInstance().trackScreen("BroadWorks Anywhere");
		return rootView;
	}
	
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: setupRecyclerView reads rootView from onCreateView, and
        // requestAnywhereData comes last so cached data shows first and the observer rebuilds the
        // list once fresh data arrives.
        setupView(view);
        setupRecyclerView();
        initData();
        requestAnywhereData();
    }

	public void setupView(View root) {
		initToolbar();
		setToolbarTexts(DynamicBranding.getBrandedString(getContext(), R.string.broadworks_anywhere), null, null, null, getString(R.string.save));
		// The view returned by getCancelView carries the Save label; onClick matches it by the id
		// toolbar_cancel.
		getCancelView().setOnClickListener(this);
		anywhereObserver = new AnywhereObserver(handler);
		// Registered here, before onStart runs, so onStart finds the field set and does not
		// register a second observer.
		CallSettingsManager.getInstance().registerObserver(anywhereObserver);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The observer may already be gone, because onStop unregisters it and clears the field.
		if (anywhereObserver != null) {
			CallSettingsManager.getInstance().unregisterObserver(anywhereObserver);
			anywhereObserver = null;
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Re-registers after a stop/start cycle, since onStop cleared the field.
		if (anywhereObserver == null) {
			anywhereObserver = new AnywhereObserver(handler);
			CallSettingsManager.getInstance().registerObserver(anywhereObserver);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (anywhereObserver != null) {
			CallSettingsManager.getInstance().unregisterObserver(anywhereObserver);
			anywhereObserver = null;
		}
	}
	
	class AnywhereObserver extends ContentObserver
    {
        public AnywhereObserver(Handler handler)
        {
            super(handler);
        }

        @Override
        public  void onChange(boolean selfChange, Uri uri)
        {
           try
           {
        	   super.onChange(selfChange, uri);        	   
            	
        	   // A dismiss notification only closes the progress; anything else rebuilds the list first
        	   if(uri.toString().equalsIgnoreCase("observer:dismissprogress")) {
        		   Utils.dismissDialog();
        	   }else {	            
        	   // Rebuilds only while attached, because setupRecyclerView needs the activity and
        	   // string resources.
        	   if(BroadWorksAnywhereFragment.this.getActivity() !=null)
        	       setupRecyclerView();
	           // Closes the progress dialog opened by requestAnywhereData or UpdateAnywhereTask
	           // once the rebuilt list is in place.
	           Utils.dismissDialog();	          
        	   }
           }
           catch (Exception e)
           {
        	   // Any failure is logged and kept inside the callback so it does not escape to the
        	   // manager that sent the notification.
        	   Logger2.errorWithCause(TAG, e.getMessage(), e);
           	
           }
        }
    }
	
	/**
	 * Returns the alert-all-locations flag, not the enabled flag; it is false whenever the feature
	 * is missing, unsupported, not ready or has no data.
	 */
	private boolean isAnywhereEnabled() {
		boolean isOn = false;
		FeatureData featureData =  CallSettingsManager.getInstance().getFeatureInfo(207);
		if (featureData != null && featureData.isSupported() && featureData.isReady()) {
			BroadWorksAnywhereData anywhereData = (BroadWorksAnywhereData)featureData.getData();
			if (anywhereData != null) {
				isOn = anywhereData.isAlertAllLocations();
			}
		}
		return isOn;
	}
	
	/**
	 * Produces, in order: a type-128 row, the switch, a type-128 row, the location rows, a closing
	 * type-128 row only if locations were added, and the add-location row. Two locations give 7
	 * items, and no locations give 4.
	 */
	private ArrayList<ViewConfig> buildItemList() {
		ArrayList<ViewConfig> items = new ArrayList<ViewConfig>();
		ViewConfig viewConfig = new ViewConfig();
		viewConfig.setType(128);
		items.add(viewConfig);

		allLocationsItem = new ViewConfig();
		allLocationsItem.setType(8);
		allLocationsItem.setLabel(getString(R.string.alert_all_locations));
		allLocationsItem.setSelected(isAnywhereEnabled());
		items.add(allLocationsItem);
		
		viewConfig = new ViewConfig();
		viewConfig.setType(128);
		items.add(viewConfig);
		
		// Comparing sizes detects whether any locations were appended, so no extra separator row
		// follows an empty location section.
		int oldSize = items.size();
		appendAnywhereLocations(items);
		if (oldSize != items.size()) {
			viewConfig = new ViewConfig();
			viewConfig.setType(128);
			items.add(viewConfig);
		}
		
		viewConfig = new ViewConfig();
		viewConfig.setType(16);
		viewConfig.setLabel(getString(R.string.add_location));
		items.add(viewConfig);
		return items;
	}
	
	/**
	 * Appends to the given list and returns that same list. Each location becomes a type-2 row
	 * labelled with its phone number, with an empty sub-label when there is no description, an
	 * On/Off status and group 7, which onItemClick uses to recognise location rows.
	 */
	private ArrayList<ViewConfig> appendAnywhereLocations(ArrayList<ViewConfig> items) {
		Logger2.verbose(TAG, "Populating the BWKS Anywhere data");
		FeatureData featureData =  CallSettingsManager.getInstance().getFeatureInfo(207);
		if (featureData != null && featureData.isSupported() && featureData.isReady()) {
			BroadWorksAnywhereData anywhereData = (BroadWorksAnywhereData)featureData.getData();
			if (anywhereData != null) {
				ArrayList<BroadWorksAnywhereLocation> locations = anywhereData.getLocations();
				if (locations != null && locations.size() > 0) {
					for (BroadWorksAnywhereLocation location : locations) {
						ViewConfig summaryItem = new ViewConfig();
						summaryItem.setType(2);
						summaryItem.setLabel(location.getTelephoneNumber());
						summaryItem.setSubLabel(location.getDescription() != null? location.getDescription() : "");
						summaryItem.setStatus(getString(location.isActive() ? R.string.on : R.string.off));
						summaryItem.setGroupId(7);
						items.add(summaryItem);
					}
				}
			}
		}
		return items;
	}

	/**
	 * Copies switch changes into the adapter's ViewConfig only in memory; nothing is sent until
	 * Save, when UpdateAnywhereTask reads allLocationsItem.isSelected().
	 */
	public class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked)
				selectItem(buttonView);
			else
				deselectItem(buttonView);
		}

		public void deselectItem(View buttonView) {
			// The adapter position is read from the tag stored under preference_slideswitch on the
			// switch view.
			int position = (Integer) buttonView.getTag(R.id.preference_slideswitch);
			ViewConfig item = (ViewConfig) adapter.getItem(position);
			if (item != null) {
				item.setSelected(false);
			}
		}

		public void selectItem(View buttonView) {
			int position = (Integer) buttonView.getTag(R.id.preference_slideswitch);
			ViewConfig item = (ViewConfig) adapter.getItem(position);
			if (item != null) {
				item.setSelected(true);
			}
		}
	}

	/**
	 * Each call builds a new adapter from the current cached feature data, so it serves both the
	 * first display and the observer-driven refreshes.
	 */
	public void setupRecyclerView() {
		// The divider decoration is created once and reused across rebuilds.
		if (null == this.itemDecoration) {
			this.itemDecoration = new ListDividerDecoration(getContext(), R.drawable.list_divider);
		}

		CheckedChangeListener switchListener = new CheckedChangeListener();
		this.adapter = new PreferenceAdapter(getActivity(), buildItemList());
		this.adapter.setSwitchListener(switchListener);
		this.recyclerView = this.rootView.findViewById(R.id.recycler_view);
		WrapContentLinearLayoutManager recyclerViewLayoutManager = new WrapContentLinearLayoutManager(getAppContext());
		this.recyclerView.setLayoutManager(recyclerViewLayoutManager);
		this.recyclerView.setItemAnimator(new DefaultItemAnimator());
		// Removing before adding keeps repeated calls from stacking duplicate dividers on the same
		// RecyclerView.
		this.recyclerView.removeItemDecoration(this.itemDecoration);
		this.recyclerView.addItemDecoration(this.itemDecoration);
		this.recyclerView.setAdapter(this.adapter);
		ItemClickSupport.get(this.recyclerView).setItemClickListener(this);
	}

	public void initData()
	{

	}

	@Override
	public void onItemClick(RecyclerView recyclerView, int position, View v) {
		ViewConfig item = (ViewConfig) this.adapter.getItem(position);
		if (item != null) {
			// The add row is recognised by comparing its label with the add_location string, not
			// by its type.
			if (getString(R.string.add_location).equals(item.getLabel())) {
				((HomeScreenActivity)getActivity()).launchAddLocation(null, getFragmentManager());
			}
			
			// Location rows open the same screen with their phone number label, rather than null
			// as for the add row.
			if (item.getGroupId() == 7) {
				((HomeScreenActivity)getActivity()).launchAddLocation(item.getLabel(), getFragmentManager());
			}
		}
	}
	

	@Override
	protected boolean handleMenuItem(MenuItem item) {
		return onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.toolbar_cancel) {
			// A new task is created per click, because an AsyncTask-style task can run only once.
			new UpdateAnywhereTask().execute();
		}
	}

	/**
	 * Uses the same feature 207 data as the list. onPreExecute decides whether anything needs
	 * sending, doInBackground sends it, and onPostExecute reports the result and leaves the
	 * screen.
	 */
	class UpdateAnywhereTask extends AsyncActionTask<Void, Void, Boolean> {
		private BroadWorksAnywhereData currentSettings;
		private BroadWorksAnywhereData updatedSettings;
		private int errorCode;
		private String errorMessage;

		@Override
		protected void onPreExecute() {
			Logger2.verbose(TAG, "Updating the Anywhere data in the server");
			FeatureData featureData =  CallSettingsManager.getInstance().getFeatureInfo(207);
			if (featureData != null && featureData.isSupported() && featureData.isReady()) {
				try {
					// A failed cast is logged and leaves currentSettings null.
					currentSettings = (BroadWorksAnywhereData)featureData.getData();
				}
				catch(Exception e) {
					Logger2.errorWithCause(TAG, e.getMessage(), e);
				}
				if (null != currentSettings) {
					updatedSettings = new BroadWorksAnywhereData();
					// The edits go into a copy so the cached settings stay unchanged for the
					// equality check and the update call.
					CallSettingsManager.getInstance().copyAnywhereSettings(updatedSettings, currentSettings);
					// Enabled is derived as true if at least one location is active: locations
					// [off, on] give true, and an empty list gives false.
					boolean enabled = false;
					ArrayList<BroadWorksAnywhereLocation> locations = updatedSettings.getLocations();
					for (BroadWorksAnywhereLocation location : locations) {
						if (location.isActive()) {
							enabled = true;
							break;
						}
					}
					updatedSettings.setEnabled(enabled);
					updatedSettings.setAlertAllLocations(allLocationsItem.isSelected());
					// Nothing changed: skip the server update and close the screen
					if (CallSettingsManager.getInstance().isAnywhereSettingsEqual(currentSettings, updatedSettings)) {
						// When the settings are equal the task is cancelled before any server call
						// and the screen closes without showing progress.
						cancel(true);
						((HomeScreenActivity)getActivity()).popBackStack2(getResources().getBoolean(R.bool.isTablet));
					}
					else {
						Utils.showProgress(rootView.getContext(), "");
					}
				}
				else {
					Utils.showProgress(rootView.getContext(), "");
				}
			}
			else {
				// Without supported, ready feature data there is nothing to save, so the task is
				// cancelled and the screen closes.
				cancel(true);
				((HomeScreenActivity)getActivity()).popBackStack2(getResources().getBoolean(R.bool.isTablet));
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// errorCode starts at 0 and every catch below sets it: the XSI error's own code,
				// -2 for unauthorized or server errors, -1 for client errors and -3 for other API
				// errors. Success is reported only when it is still 0.
				CallSettingsManager.getInstance().updateAnywhereSettings(updatedSettings, currentSettings);
			}
			catch(XsiErrorException xee) {
				com.belrito.android.xsilibrary.core.XsiError error = xee.getXsiError();
				errorMessage = error.getErrorMessage();
				errorCode = error.getErrorCode();
			}
			catch(UnauthorizedException unauthorizedException) {
				errorMessage = unauthorizedException.getMessage();
				errorCode = -2;
			} 
			catch (ServerException serverException) {
				errorMessage = serverException.getMessage();
				errorCode = -2;
			} 
			catch (ClientException clientException) {
				errorMessage = clientException.getMessage();
				errorCode = -1;
			} 
			catch (ApiException apiException) {
				errorMessage = apiException.getMessage();
				errorCode = -3;
			}
			return 0 == errorCode;
		}

		@Override
		protected void onPostExecute(Boolean val) {
			Logger2.verbose(TAG, "Updating the Anywhere data in the server- status :"+val);
			if (!val) {
				// A failed save is reported as a system notification carrying the error code and
				// message.
				Notification2 n = new Notification2(errorCode, errorMessage, System.currentTimeMillis());
				SystemNotificationManager.getInstance().raise(n);
				Utils.dismissDialog();
			} else {
				FeatureData featureData =  CallSettingsManager.getInstance().getFeatureInfo(207);
				if (featureData != null && featureData.isSupported() && featureData.isReady()) {
					// Resetting and re-requesting the feature replaces the cached data with the
					// saved state; the observer then refreshes any list still shown.
					featureData.reset();
					CallSettingsManager.getInstance().requestFeatureUpdate(featureData);
				}
				Utils.dismissDialog();
			}
			((HomeScreenActivity)getActivity()).popBackStack2(getResources().getBoolean(R.bool.isTablet));
		} 

	}
	
	/**
	 * Only needs the feature to be supported, not ready. The progress shown here is closed by the
	 * observer when the update notification arrives.
	 */
	public void requestAnywhereData() {
		FeatureData anywhereData =  CallSettingsManager.getInstance().getFeatureInfo(207);
		if (anywhereData != null && anywhereData.isSupported()) {
			Utils.showProgress(getActivity(), "");
			Logger2.verbose(TAG, "Requesting for any where data");
			CallSettingsManager.getInstance().executeFeatureUpdate(anywhereData);
		}
	}
}
