/*
 * Edits advanced presence options (duration, call transfer and alerting) in a dialog, shown as
 * rows of a RecyclerView built from this fragment's fields. applyPresence seeds those fields from
 * a PresenceBean. The public setters then change single options and rebuild the rows through the
 * adapter. Tapping a row opens a child dialog chosen by the row's label. Save packs every field
 * into a Bundle and hands it to a parent SetAvailabilityFragment. bindViews reads showValue only
 * once, so a presence applied after the view is bound updates the rows but not the presence text.
 */
package org.belrito.iris.fragments;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.model.ViewConfig;
import com.belrito.android.umslibrary.request.AlertMeFirst;
import com.belrito.ucaas.beta.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import app.contacts.PresenceManager2;

import org.belrito.iris.activity.BaseIrisActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.PreferenceAdapter;
import org.belrito.iris.customviews.WrapContentLinearLayoutManager;
import org.belrito.iris.datamodel.CallUser;
import org.belrito.iris.util.ItemClickSupport;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.TimeFormatter;
import org.belrito.iris.util.Utils;

/**
 * A simple {@link BaseDialogFragment} subclass.
 */
public class PresenceAdvanceFragment extends BaseDialogFragment
                              implements View.OnClickListener, DialogInterface.OnDismissListener, ItemClickSupport.ItemClickListener {

	public static final String TAG = PresenceAdvanceFragment.class.getSimpleName();

    /**
     * Together with expirationTime, this is set whenever a non-default duration is resolved or
     * set, and both are sent on Save.
     */
    private boolean		expirationEnabled      = false;
    public  boolean		ringSplash             = false;
    public  int			numberOfRings; 
    public  boolean		alertMeFirstActive     = false;

    /**
     * The duration text cached for the first row. While it is empty, buildOptionItems works it out
     * again from the priority each time it runs.
     */
    private String 		nordicValue			 = "";
    private String                  expirationTime;
    private String transferCallNumber;
    private boolean     transferCallEnabled     = false;
    private CallUser   transferCallBean;
    private String showValue;
    private int    priority;
    private TextView presenceTextView;
    private PreferenceAdapter adapter;
    private RecyclerView      recyclerView;
    private ArrayList<ViewConfig> rows;
    private TextView            doneButton;
    private TextView            cancelButton3;
    Bundle resultBundle;
    private View                  rootView;
    /**
     * Set only through markAlertMeFirstChanged and sent on Save, so the parent can tell whether
     * the alerting choice was touched.
     */
    private boolean               alertMeFirstChanged;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
	    setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppDialogTheme);
	}

	@Override
	public void onResume() {

		super.onResume();
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);
		// bindViews must run before the list setup, and createContentView must already have stored
		// rootView, because the recycler view is looked up from it.
		bindViews(view);
		setupListeners();
		setupExtras();
		setupData();
        rows = buildOptionItems();
        adapter = new PreferenceAdapter(getActivity(), rows);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(getActivity()));
        // Rows can only be clicked after ItemClickSupport is attached. onItemClick then reads the
        // same rows list that was given to the adapter.
        recyclerView.addItemDecoration(new PresenceAdvanceFragment.ListDividerDecoration(getResources()));
        recyclerView.setAdapter(adapter);
        ItemClickSupport.get(recyclerView).setItemClickListener(this);
	}

	/**
	 * Draws a divider under each visible row, spanning the list's width minus its left and right
	 * padding.
	 */
	public class ListDividerDecoration extends RecyclerView.ItemDecoration {

        private Drawable divider;

		/**
		 * Default divider will be used
		 */
		public ListDividerDecoration(Resources resources) {

            divider = resources.getDrawable(R.drawable.list_divider);
		}

		@Override
		public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {

            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                // Each divider starts just below its row's bottom margin and is as tall as the
                // drawable's intrinsic height.
                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + divider.getIntrinsicHeight();

                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
		}
	}

    /**
     * Returns null when the priority is 0. If the priority matches the current presence, it
     * returns the first duration option. Otherwise it asks PresenceManager2 for the duration text
     * of that priority. Any non-empty text other than that first option is stored as
     * expirationTime, with expiration turned on, and is returned in display form.
     */
    private String getNordicDurationText() {

        if (priority != 0) {
            PresenceBean bean = PresenceManager2.getInstance().getPresence();
            String duration;
            if (bean != null) {
                int curPriority = bean.getPriority();
                if (priority == curPriority) {
                    duration = getString(R.string.presence_nordic_duration_option_1);
                } else {
                    duration = PresenceManager2.getInstance().getDurationText(priority);
                }
            } else {
                duration = PresenceManager2.getInstance().getDurationText(priority);
            }
            if (!TextUtils.isEmpty(duration)
                && !duration.equalsIgnoreCase(getString(R.string.presence_nordic_duration_option_1))) {
                expirationEnabled = true;
                expirationTime = duration;
                duration = TimeFormatter.getDisplayTime(getActivity(), expirationTime);
            }
            return duration;
        }
        return null;
    }

    /**
     * Builds two or three rows. The duration row and the transfer row are always present. The
     * alerting row is added only when the config bean enables silent alert or alert-me-first is
     * enabled.
     */
    private ArrayList<ViewConfig> buildOptionItems() {

        boolean showAlertPref = false;

        ArrayList<ViewConfig> rows = new ArrayList<ViewConfig>();
        ViewConfig item;
        item = new ViewConfig();

        item.setLabel(getResources().getString(R.string.presence_nordic_duration));
        if (!TextUtils.isEmpty(nordicValue)) {
            item.setStatus(nordicValue);
        } else {
            nordicValue = getNordicDurationText();
            item.setStatus(nordicValue);
        }
        item.setType(2);
        rows.add(item);

        item = new ViewConfig();
        item.setLabel(getResources().getString(R.string.presence_nordic_transfer_call));

        // The status prefers the saved contact's display name plus call type, such as "Reception,
        // Mobile". It falls back to the bare number, and then to the presence_nordic_dnt text when
        // transfer is off or nothing is known.
        if (transferCallEnabled && transferCallBean != null && !TextUtils.isEmpty(transferCallBean.getDisplayName())) {
            if (!TextUtils.isEmpty(transferCallBean.getCallType())) {
                item.setStatus(transferCallBean.getDisplayName() + ", " + transferCallBean.getCallType());
            } else {
                item.setStatus(transferCallBean.getDisplayName());
            }
        } else {
            if (transferCallEnabled && !TextUtils.isEmpty(transferCallNumber)) {
                item.setStatus(transferCallNumber);
            } else {
                item.setStatus(getResources().getString(R.string.presence_nordic_dnt));
            }
        }

        item.setType(1792);
        rows.add(item);

        ConfigDetailsBean bean = Utils.getConfigBean();

        if (bean != null && bean.isSilentAlertEnabled()) {
            showAlertPref = true;
        } else if (Utils.isAlertMeFirstEnabled()) {
            showAlertPref = true;
        }

        if (showAlertPref) {
            item = new ViewConfig();
            item.setLabel(getResources().getString(R.string.alerting));
            item.setType(2);
            item.setStatus(getAlertText());
            rows.add(item);
        }

        return rows;
    }

    /**
     * Scans the stored recent transfer calls and returns the first one whose number contains the
     * given number. The match is by substring, so searching for "1234" also matches "+441234".
     * Returns null when nothing matches or the list is empty.
     */
    private CallUser findRecentTransferCall(String transferCallNumber) {

        ArrayList<CallUser> recentTransferCallsList = PreferenceUtil.getPresenceList("NoRecentTransferCall");
        if (recentTransferCallsList != null && recentTransferCallsList.size() > 0) {
            for (int i = 0; i < recentTransferCallsList.size(); i++) {
                if (recentTransferCallsList.get(i).getNumber().contains(transferCallNumber)) {
                    return recentTransferCallsList.get(i);
                }
            }
        }
        return null;
    }

    /**
     * Does nothing before onViewCreated has created the adapter. Values set earlier are picked up
     * when the first rows are built.
     */
    private void refreshList() {

        if(adapter != null){
            adapter.setCallTypes(buildOptionItems());
            adapter.notifyDataSetChanged();
        }
    }

    public void markAlertMeFirstChanged() {

        alertMeFirstChanged = true;
    }

    public String getAlertText() {

        // ringSplash takes precedence over alertMeFirstActive, so the row shows the ring reminder
        // even when both flags are true.
        int ringText;
        if (ringSplash) {
            ringText = 1;
        } else if (alertMeFirstActive) {
            ringText = 2;
        } else {
            ringText = 0;
        }

        switch (ringText) {
            case 0:
                return getString(R.string.no_alert);
            case 1:
                return getString(R.string.ring_reminder);
            case 2:
                return getString(R.string.alert_me_first);

        }
        return getString(R.string.no_alert);
    }

	public void bindViews(View viewRoot) {

		// Both buttons are handled by onClick, which tells them apart by view id.
		cancelButton3 = (TextView) viewRoot.findViewById(R.id.cancel);
		cancelButton3.setOnClickListener(this);
		doneButton = (TextView) viewRoot.findViewById(R.id.done);
		doneButton.setText(R.string.save);
		doneButton.setOnClickListener(this);
		presenceTextView = (TextView) viewRoot.findViewById(R.id.presence);
        presenceTextView.setText(Utils.capitalize(showValue));
	}

    public void onAlertMeFirstUpdated(AlertMeFirst alertMeFirst) {

        // Taking an alert-me-first result clears ringSplash, so the alerting row shows the new
        // choice and not the ring reminder.
        alertMeFirstActive = alertMeFirst.isActive();
        numberOfRings = alertMeFirst.getNumberOfRings();
        ringSplash = false;
        if(adapter != null) {
            adapter.setCallTypes(buildOptionItems());
            adapter.notifyDataSetChanged();
        }
    }

    public void resetAlertSettings() {

        ringSplash = false;
        alertMeFirstActive = false;
        if (adapter != null) {
            adapter.setCallTypes(buildOptionItems());
            adapter.notifyDataSetChanged();
        }
    }

    public void setRingSplash(boolean active) {

        ringSplash = active;
        // Setting ring splash clears the alert-me-first flag, so these two setters leave at most
        // one alerting mode active.
        alertMeFirstActive = false;
        if (adapter != null) {
            adapter.setCallTypes(buildOptionItems());
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Copies a presence into the fields. Duration, transfer number and alert-me-first settings are
     * applied only when the bean carries them. The alert-me-first flag is only ever switched on
     * here, never off.
     */
    public void applyPresence(PresenceBean mBean) {

        showValue = mBean.getShowValue();
        priority = mBean.getPriority();
        if (mBean.isRingSplash() != null) {
            ringSplash = mBean.isRingSplash();
        }
        if (!TextUtils.isEmpty(mBean.getExpTime())) {
            Date expTime = null;
            try {
                // If parsing fails, expTime stays null. setNordicDuration then turns expiration
                // off but still shows the display text.
                expTime = TimeFormatter.parseTime(mBean.getExpTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            setNordicDuration(TimeFormatter.getDisplayTime(Utils.getContext(), mBean.getExpTime()), expTime);
        }

        if (!TextUtils.isEmpty(mBean.getAttendantNumber())) {
            // A number not found among the recent transfer calls is saved there as a new selected
            // entry. The transfer row then shows the number alone, because no contact bean is
            // passed.
            CallUser transferBean = findRecentTransferCall(mBean.getAttendantNumber());
            if (transferBean != null) {
                setTransferCall(transferBean, true, transferBean.getNumber());
            } else {
                transferBean = new CallUser();
                transferBean.setNumber(mBean.getAttendantNumber());
                transferBean.setSelected(true);
                AdvanceTransferCallFragment.saveRecentTransferCall(transferBean);
                setTransferCall(null, true, mBean.getAttendantNumber());
            }
        }
        if (mBean.getAlertMeFirst() != null) {
            numberOfRings = mBean.getAlertMeFirst().getNumberOfRings();
            if (mBean.getAlertMeFirst().isActive()) {
                alertMeFirstActive = true;
            }
        }
    }

    public void setTransferCall(CallUser rcBean, boolean enabled, String number) {

        transferCallBean = rcBean;
        transferCallEnabled = enabled;
        transferCallNumber = number;
        refreshList();
    }

    public void setNordicDuration(String value ,Date expTime){

        // A non-null date turns expiration on and stores it as formatted time. A null date clears
        // both fields, whatever display text is passed in.
        if(expTime != null){
        	expirationTime= TimeFormatter.formatTime(expTime);
        	expirationEnabled = true;
        }else{
        	expirationTime = null;
        	expirationEnabled = false;
        }
        nordicValue = value;
        if (adapter != null) {
            adapter.setCallTypes(buildOptionItems());
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, int position, View v) {

        // Rows are matched by their label text, not by type, because the duration row and the
        // alerting row share type 2. If the base activity is null, no dialog opens.
        if (rows.get(position).getLabel().equalsIgnoreCase(getString(R.string.presence_nordic_duration))) {
            // The duration dialog starts from the current display value and priority.
            AdvanceDurationFragment fragment = new AdvanceDurationFragment();
            fragment.setCurrentValue(nordicValue);
            fragment.setPriority(priority);
            
		        BaseIrisActivity baseActivity = getBaseActivity();
		        
		        if (baseActivity != null) {
		            baseActivity.getDialogManager()
		            	.showDialog(fragment, getChildFragmentManager(), AdvanceDurationFragment.TAG);
		        }

        } else if (rows.get(position).getLabel().equalsIgnoreCase(getString(R.string.presence_nordic_transfer_call))) {

            AdvanceTransferCallFragment fragment = new AdvanceTransferCallFragment();

            // The transfer dialog receives the current enabled flag, contact and number, so it can
            // show the existing choice.
            fragment.setTransferCallEnabled(transferCallEnabled);
            fragment.setTransferCallUser(transferCallBean);
            fragment.setTransferCallNumber(transferCallNumber);
                                  
            	BaseIrisActivity baseActivity = getBaseActivity();
		        
		        if (baseActivity != null) {
		            baseActivity.getDialogManager()
		            	.showDialog(fragment, getChildFragmentManager(), AdvanceTransferCallFragment.TAG);
		        }
        } else if(rows.get(position).getLabel().equalsIgnoreCase(getString(R.string.alerting))){
           
            AdvanceAlertingFragment fragment = new AdvanceAlertingFragment();
            
            BaseIrisActivity baseActivity = getBaseActivity();
	        
	        if (baseActivity != null) {
	            baseActivity.getDialogManager()
	            	.showDialog(fragment, getChildFragmentManager(), AdvanceAlertingFragment.TAG);
	        }
        }
    }

    public void setupListeners() {

    }

    public void setupExtras(){

    }

    public void setupData() {

    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        // rootView is kept in a field because onViewCreated looks the recycler view up from it.
        rootView = inflater.inflate(R.layout.fragment_presence_advance, null, false);

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.content_tool_bar);

		setToolbar(toolbar);

        return this.rootView;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.cancel:
		    
		    // When this dialog sits inside SetAvailabilityFragment, cancelling also pops the home
		    // screen's back stack. This assumes the host activity is a HomeScreenActivity.
		    if (getParentFragment() != null && getParentFragment() instanceof SetAvailabilityFragment) {
		        ((HomeScreenActivity)getActivity()).popBackStack2(false);
		    }
		    dismiss();
			break;
		case R.id.done:
		    
		    // Each key here is read by the parent's setPresenceFromArgs. Any other parent gets
		    // nothing, and the dialog simply closes.
		    resultBundle = new Bundle();
            resultBundle.putString("key_presence", showValue);
            resultBundle.putInt("key_priority", priority);
            resultBundle.putBoolean("key_call_transfer_enabled", transferCallEnabled);
            resultBundle.putBoolean("key_expiration_enabled", expirationEnabled);
            resultBundle.putBoolean("key_ring_splash", ringSplash);
            resultBundle.putString("key_call_transfer_number", transferCallNumber);
            resultBundle.putString("key_expiration_time", expirationTime);
            resultBundle.putBoolean("key_alert_me_first_is_active", alertMeFirstActive);
            resultBundle.putInt("key_alert_me_first_number_of_rings", numberOfRings);
            resultBundle.putBoolean("key_alert_me_first_changed", alertMeFirstChanged);
            if (getParentFragment() != null && getParentFragment() instanceof SetAvailabilityFragment) {
                ((SetAvailabilityFragment) getParentFragment()).setPresenceFromArgs(resultBundle);
            }
            
			dismiss();
			break;
		}
	}

}
