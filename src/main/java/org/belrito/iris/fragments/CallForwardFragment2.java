/*
 * Shows one call-forward setting as an editable list, built from the cached settings that
 * CallSettingsManager holds for the id passed in the arguments, and sends the edits to the server
 * when the toolbar button is tapped. On view creation it builds the list and may start a feature
 * update; a ContentObserver, registered from onStart to onStop, rebuilds the list and dismisses
 * the progress dialog when the manager reports changes. Opening the number of rings screen first
 * stores the form values into the cache and keeps the server copy in serverSettings.
 * SaveCallForwardTask compares the form with that copy or the cache, skips unchanged saves,
 * reports failures in a dialog and resets the cache and leaves on success.
 */
package org.belrito.iris.fragments;

import app.analytics.AnalyticsTracker;
import app.contacts.CallSettingsManager;
import app.contacts.CallSettingsManager.FeatureData;
import app.res.styleable.AsyncActionTask;
import app.log.Logger2;
import rest.error.ApiException;
import rest.error.ClientException;
import rest.error.ServerException;
import rest.error.UnauthorizedException;
import rest.error.XsiErrorException;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.umslibrary.model.ViewConfig;
import com.belrito.android.xsilibrary.core.CallForwardSettings;
import com.belrito.android.xsilibrary.core.XsiError;
import com.belrito.ucaas.beta.R;

import java.util.ArrayList;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.PreferenceAdapter;
import org.belrito.iris.customviews.WrapContentLinearLayoutManager;
import org.belrito.iris.customviews.ListDividerDecoration;
import org.belrito.iris.util.ItemClickSupport;
import org.belrito.iris.util.Utils;

public class CallForwardFragment2 extends BaseFragment
	implements View.OnClickListener, ItemClickSupport.ItemClickListener {

	public static final String TAG = CallForwardFragment2.class.getSimpleName();
	
	/**
	 * Handler with a UI thread <p>
	 * Used for handling callbacks from other threads
	 */
	private Handler handler = new Handler();
	private RecyclerView recyclerView;
	/**
	 * List / recycler view adapter
	 */
	private PreferenceAdapter adapter;
	/**
	 * Content observer to get changes pushed from API layer on data change
	 */
	private ContentObserver observer;
	/**
	 * Parent view (fragment)
	 */
	private View rootView;
	/**
	 * Divider to separate list items
	 */
	private ListDividerDecoration divider;
	/**
	 * Call forward Id / type. Decides which auto-forward is selected
	 */
	private int callForwardId;
	/**
	 * View configuration for managing active item of the view
	 */
	private ViewConfig activeItem;
	/**
	 * The settings as the server has them, kept while the number of rings is chosen: the screen made again on the
	 * return keeps the edits, and Save compares with these
	 */
	private CallForwardSettings serverSettings;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The options menu is used only on phones; on tablets the flag is false.
		setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        // Inflated without a parent; the view is kept in rootView because setupRecycler looks up
        // the recycler in it, also when the observer calls setupRecycler again.
        rootView = inflater.inflate(R.layout.common_recyclerview, null, false);
		AnalyticsTracker.getInstance().trackScreen("Call Forwarding");
        return rootView;
    }
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)  
	{
		super.onViewCreated(view, savedInstanceState);
		
		setupViews(view);
		setupRecycler();
		
		onSetupComplete();
		clearPendingNotice();
	}

	/**
	 * Sets up the toolbar and reads the call forward id from the arguments
	 * @param rootView - the fragment's view
	 */
	public void setupViews(View rootView) {
		initToolbar();
		// The id picks which feature is loaded and which extra rows buildItems adds; Bundle.getInt
		// gives 0 when the key is absent.
		callForwardId = getArguments().getInt("call_fwd_id");
		setToolbarTexts(getString(R.string.call_forward), null, null, null, getString(R.string.save));
		// The toolbar's cancel view carries the save text, and onClick starts the save when this
		// view is tapped.
		getCancelView().setOnClickListener(this);
	}

	public void setupRecycler() {
		
		// Set divider
		if(divider == null)
			divider = new ListDividerDecoration(getContext(), R.drawable.list_divider);
		
		// Called again on every observer refresh, so a new adapter is built from the current cache
		// and the form shows the latest data.
		SwitchChangeListener switchChangeListener = new SwitchChangeListener();
		
		// Get adapter
        adapter = new PreferenceAdapter(getActivity(), buildItems());
        adapter.setSwitchListener(switchChangeListener);
        
        // Create recycler view
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
 
        // Configure recycler view layout
        RecyclerView.LayoutManager layoutManager = new WrapContentLinearLayoutManager(getAppContext());
        recyclerView.setLayoutManager(layoutManager);
 
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Removing before adding keeps repeated calls from stacking the same divider decoration on
        // the recycler.
        recyclerView.removeItemDecoration(divider);
        recyclerView.addItemDecoration(divider);
        recyclerView.setAdapter(adapter);
        
        ItemClickSupport.get(recyclerView).setItemClickListener(this);
	}
	
	public void clearPendingNotice() {
		boolean isLocalProcessing = false;
		// Process the pending feature update of the selected call forward
		{
			FeatureData item = 
					CallSettingsManager.getInstance().getFeatureInfo(callForwardId);
			// The update is started only when no server copy is kept, so coming back from the
			// number of rings screen does not reload and discard the stored edits.
			if(item != null && item.isSupported() && serverSettings == null) {
			
				CallSettingsManager.getInstance().executeFeatureUpdate(item);
				isLocalProcessing = true;
			}
		}
		
		// The progress shown here is dismissed by the observer once the manager reports the
		// change.
		if(isLocalProcessing)
			Utils.showProgress(getActivity(), "");
	}
	
	public void onSetupComplete () {
		
	}

	@Override
	protected void setNavigation(boolean isRootItem, int resId,
			View.OnClickListener l) {
		((HomeScreenActivity) getActivity()).setHomeButton(isRootItem, l, resId);
	}

	@Override
	protected void inflateToolbarMenu(Toolbar toolbar, BaseDialogFragment parentDialog,
			Toolbar.OnMenuItemClickListener listener) {
		
		parentDialog.inflateToolbarMenu(toolbar, R.menu.main_menu, listener);
		onPrepareOptionsMenu(toolbar.getMenu());
		parentDialog.setNavigationIcon(toolbar, 2131230823, null);
	}

    // Opens the number of rings setting after storing the current form values
	@Override
	public void onItemClick(RecyclerView parent, int position, View view) {
		ViewConfig viewConfig =	(ViewConfig) adapter.getItem(position);
		if(viewConfig != null) {
			// Rows are matched by label, so this relies on the same string resource used in
			// buildItems.
			if(TextUtils.equals(viewConfig.getLabel(), getString(R.string.number_of_rings))) {
				// The server copy is taken only on the first visit, before the cache is
				// overwritten with form values below, so later saves still compare against what
				// the server has.
				if (serverSettings == null)
					serverSettings = loadCallForward(callForwardId);
				// Writes into the cache only when that feature is supported and ready; the rebuilt
				// list then shows the edits when this screen returns.
				saveCallForward(202, collectFormValues());
				((HomeScreenActivity)getActivity()).launchCallForwardRing(callForwardId, getFragmentManager());
			}
		}
	}
	
	@Override
	protected boolean handleMenuItem(MenuItem item) {
		return onOptionsItemSelected(item);
	}

    // Builds the list items for the selected call forward
	public ArrayList<ViewConfig> buildItems() {
		// Add category header
        ArrayList<ViewConfig> items = new ArrayList<ViewConfig>();

		// Null when the feature is unsupported or not ready, in which case each row keeps its
		// empty default state.
		CallForwardSettings callForward = loadCallForward(callForwardId);
		
		ViewConfig headerConfig = new ViewConfig();
		headerConfig.setType(128);
		items.add(headerConfig);
		
		
		// Add active config
		activeItem = new ViewConfig();
		activeItem.setType(8);
		activeItem.setLabel(getString(R.string.active));
		
        if(callForward != null) {
        	activeItem.setSelected(callForward.isActive());
        }
		
		items.add(activeItem);
		
		// Add forward to config
		ViewConfig forwardToConfig = new ViewConfig();
		forwardToConfig.setType(4);
		forwardToConfig.setInputType(InputType.TYPE_CLASS_PHONE);
		forwardToConfig.setLabel(getString(R.string.forward_to));
		
        if(callForward != null) {
        	forwardToConfig.setStatus(callForward.getForwardNumber());
        }
		
		items.add(forwardToConfig);
		
		// For this id the activeItem field is pointed at the ring splash row, so afterwards it no
		// longer refers to the Active row.
		if(callForwardId == 201) {
			
			activeItem = new ViewConfig();
			activeItem.setType(8);
			activeItem.setLabel(getString(R.string.ring_splash));
			
	        if(callForward != null) {
	        	activeItem.setSelected(callForward.isRingSplashEnabled());
	        }
			
			items.add(activeItem);
		}
		
		if(callForwardId == 202) {
			// Add number of rings
			ViewConfig number_of_rings_config = new ViewConfig();
			number_of_rings_config.setType(2);
			number_of_rings_config.setLabel(getString(R.string.number_of_rings));
			
	        if(callForward != null) {
	        	// Concatenation turns the ring count into text, for example 3 becomes "3", which
	        	// collectFormValues parses back.
	        	number_of_rings_config.setStatus(callForward.getNumberOfRings() + "");
	        }

			items.add(number_of_rings_config);
		}
			
		return items;
	}
	
	/**
	 * Saves the call forward settings when the toolbar button is clicked
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.toolbar_cancel) {
			new SaveCallForwardTask().execute();
		}
	}
	
    /**
     * Event listener for handling status changes of the switches
     */
    public class SwitchChangeListener implements
            CompoundButton.OnCheckedChangeListener{
    	

        @Override
		public void onCheckedChanged(CompoundButton alarmSwitch,
				boolean isChecked) {
        	// Only the selected flag of the matching row changes; nothing is sent until the save
        	// button is tapped.
        	if(isChecked)
        		enableForward(alarmSwitch);
        	else
        		disableForward(alarmSwitch);
        }

        /**
         * Marks the item of the switch as not selected
         * @param alarmSwitch
         */
        public void disableForward(View alarmSwitch) {
        	
        	// Update setting
    		int index = (Integer) alarmSwitch.getTag(R.id.preference_slideswitch);
    		ViewConfig vc = (ViewConfig) adapter.getItem(index);
    		if(vc != null)
    			vc.setSelected(false);
        }

        /**
         * Marks the item of the switch as selected
         * @param alarmSwitch
         */
        public void enableForward(View alarmSwitch) {
        	
    		int index = (Integer) alarmSwitch.getTag(R.id.preference_slideswitch);
    		
    		ViewConfig vc = (ViewConfig) adapter.getItem(index);
    		if(vc != null)
    			vc.setSelected(true);
        }
    }
	
	@Override
	public void onStart() {
        
		super.onStart();
		
		// A new observer is made on each start and unregistered in onStop, so changes are received
		// only while the fragment is visible.
		this.observer    = new CallForwardObserver(handler);
		CallSettingsManager.getInstance().registerObserver(observer);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// Closes any soft keyboard left open by the Forward to field before the fragment stops.
		hideKeyboard();
		if(this.observer != null)
			CallSettingsManager.getInstance().unregisterObserver(this.observer);
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		
		((HomeScreenActivity)(getActivity())).updateAccessibility();
	}
	
    private void hideKeyboard() {
		View view = getView();
    	if(view != null) {
	    	InputMethodManager imm = (InputMethodManager) getAppContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
	    	imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
    	}
	}
	
	class CallForwardObserver extends ContentObserver {

		public CallForwardObserver(Handler hndlr) {
			super(hndlr);
		}
		
		@Override
		public void onChange(boolean selfChange, Uri uri) {
			
			try {
				
				super.onChange(selfChange, uri);
				
				// This special URI only closes the progress dialog; any other change rebuilds the
				// list first.
				if(uri.toString().equalsIgnoreCase("observer:dismissprogress")) {
					Utils.dismissDialog();
				}
				else {
					// Skipped when the fragment is detached, since building items needs its
					// resources and context.
					if(getActivity() != null)
						setupRecycler();
					
					Utils.dismissDialog();
				}
				
			}
			catch(Exception e) {
				// Any failure during the refresh is logged and not rethrown.
				Logger2.errorWithCause(TAG, e.getMessage(), e);
			}
		}
	}
	
	private CallForwardSettings collectFormValues() {

		boolean active = false;
		String forwardNumber = "";
		boolean ringSplashEnable = false;
		int numberOfRings = 0;
		ViewConfig vconfig; 

		// Reads the rows back by label; a label that is not in the list keeps its default, so
		// without a ring splash row it stays false and without a rings row the count stays 0.
		int itemCount = adapter.getItemCount();
		for(int i = 0; i < itemCount; i++) {
			vconfig = (ViewConfig) adapter.getItem(i);
			if (vconfig != null) {
				if (TextUtils.equals(vconfig.getLabel(), getString(R.string.active)))
					active = vconfig.isSelected();
				else if (TextUtils.equals(vconfig.getLabel(), getString(R.string.forward_to)))
					forwardNumber = vconfig.getStatus();
				else if (TextUtils.equals(vconfig.getLabel(), getString(R.string.number_of_rings)))
					numberOfRings = Utils.parseIntOrDefault(vconfig.getStatus(), 0);
				else if(TextUtils.equals(vconfig.getLabel(), getString(R.string.ring_splash)))
					ringSplashEnable = vconfig.isSelected();
			}
		}

		return new CallForwardSettings(active, forwardNumber, ringSplashEnable, numberOfRings);
	}
	
	private CallForwardSettings loadCallForward(int key) 
	{
		CallForwardSettings result = null;
		CallSettingsManager instance = CallSettingsManager.getInstance();
		FeatureData item = instance.getFeatureInfo(key);
		// Cached data is returned only when the feature is supported and ready; otherwise the
		// result is null.
		if(item != null && item.isSupported() && item.isReady()) {
			result = (CallForwardSettings) item.getData();
		}
		return result;
	}
	
	private void saveCallForward(int id, CallForwardSettings value)
	{
		CallSettingsManager instance = CallSettingsManager.getInstance();
		FeatureData featureInfo = instance.getFeatureInfo(id);
		// When the feature is not ready the value is dropped without any notice.
		if(featureInfo != null && featureInfo.isSupported() && featureInfo.isReady()) {
			featureInfo.setData(value);
		}
	}
	
	class SaveCallForwardTask extends AsyncActionTask<Void, Void, Boolean>
	{
		private CallForwardSettings newData;
		private CallForwardSettings oldData;
		private int errorCode;
		private String errorMessage;

		@Override
		protected void onPreExecute() 
		{
			
			Logger2.debug(TAG, "Updating the call forward ");
			
			boolean showProgress = true;
			
			CallSettingsManager instance = CallSettingsManager.getInstance();
			FeatureData featureInfo = instance.getFeatureInfo(callForwardId);
			if(featureInfo != null && featureInfo.isSupported() && featureInfo.isReady()) {
				
				// The kept server copy is preferred because the cache may already hold form values
				// written before opening the number of rings screen.
				oldData = serverSettings != null ? serverSettings : (CallForwardSettings) featureInfo.getData();
				if(oldData != null) {
					newData = collectFormValues();

					// An unchanged form cancels the task, and no progress is shown.
					if (instance.isCallForwardEqual(oldData, newData)) {
						cancel(true);
						showProgress = false;
					}
				}
			}
			
			if(showProgress)
				Utils.showProgress(getActivity(), "");
		}

		@Override
		protected Boolean doInBackground(Void... params) 
		{
			boolean result = false;
			CallSettingsManager instance = CallSettingsManager.getInstance();
			try {
				// Both the new and the old settings are passed to the manager.
				instance.updateRemoteOffice(callForwardId, newData, oldData);
			} catch (XsiErrorException e) {
				XsiError xsiError = e.getXsiError();
				errorCode = xsiError.getErrorCode();
				// For this code the message is built from the rejected forward number; other XSI
				// errors keep the server's message.
				if(errorCode==4624)
					errorMessage = String.format(
							getString(R.string.international_number_rejected),
							newData.getForwardNumber());
				else
					errorMessage = xsiError.getErrorMessage();

			} catch (UnauthorizedException e) {
				errorMessage = e.getMessage();
				// A negative code marks the kind of failure, and any nonzero code makes the result
				// false.
				errorCode = -2;
			} catch (ServerException e) {
				errorMessage = e.getMessage();
				errorCode = -2;
			} catch (ClientException e) {
				errorMessage = e.getMessage();
				errorCode = -1;
			} catch(ApiException e) {
				errorMessage = e.getMessage();
				errorCode = -3;
			}

			// errorCode stays 0 only when no exception was caught.
			if(errorCode == 0)
				result = true;
			return result;
		}

		@Override
		protected void onPostExecute(Boolean isUpdateSuccess) 
		{
			Utils.dismissDialog();
			
			if(!isUpdateSuccess) {
				// A failure without a message closes the progress dialog and shows nothing else.
				if(TextUtils.isEmpty(errorMessage))
					return;

				Utils.showConfirmDialog(getActivity(), getString(R.string.error),
						errorMessage, getString(R.string.ctd_close),
						"", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (which == DialogInterface.BUTTON_POSITIVE)
									dialog.dismiss();
							}
						});
			}
			else {
				CallSettingsManager instance = CallSettingsManager.getInstance();
				FeatureData featureInfo = instance.getFeatureInfo(callForwardId);
				if(featureInfo != null && featureInfo.isSupported() && featureInfo.isReady()) {
					// The cached entry is reset after a successful save, and then this screen is
					// popped from the back stack.
					featureInfo.reset();
					
				}
				((HomeScreenActivity)getActivity()).popBackStack2(getResources().getBoolean(R.bool.isTablet));
			}
		}
	}
}
