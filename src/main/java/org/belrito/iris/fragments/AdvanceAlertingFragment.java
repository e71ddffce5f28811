/*
 * Presents the alert-mode choice for the parent PresenceAdvanceFragment as a selectable list,
 * holding the current choice in alertMode (0 no alert, 1 ring reminder, 2 alert me first). The
 * parent's fields seed alertMode and numberOfRings in loadState. buildAlertItems turns that state
 * into rows, and reloadItems binds the rows to the RecyclerView. Each click or number-of-rings
 * pick updates alertMode or numberOfRings, reports the change to the parent, and rebuilds the
 * list. Every call to getParentFragment is cast to PresenceAdvanceFragment, so this dialog only
 * works as that fragment's child.
 */
package org.belrito.iris.fragments;

import app.log.Logger2;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.common.activity.CallDialog;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.ViewConfig;
import com.belrito.android.umslibrary.request.AlertMeFirst;
import com.belrito.ucaas.beta.R;

import app.call.impl.CallingModuleManager;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.adapters.PreferenceAdapter;
import org.belrito.iris.customviews.WrapContentLinearLayoutManager;
import org.belrito.iris.customviews.ListDividerDecoration;
import org.belrito.iris.util.ItemClickSupport;
import org.belrito.iris.util.Utils;

public class AdvanceAlertingFragment extends BaseDialogFragment implements View.OnClickListener, ItemClickSupport.ItemClickListener {
    public static final String TAG = AdvanceAlertingFragment.class.getSimpleName();

    private View rootView;
    private RecyclerView recyclerView;
    private PreferenceAdapter adapter;
    private ArrayList<ViewConfig> items;
    private boolean ringReminderEnabled = false;
    private boolean alertMeFirstEnabled = false;
    private int numberOfRings;
    private int alertMode;

    /**
     * Rows are rebuilt from scratch. "No alert" is always first. The ring reminder row appears
     * only when the config bean allows silent alert, and when disabled it is followed by a note
     * row. The alert-me-first row depends on Utils, and its number-of-rings row appears only while
     * alertMode is 2. onItemClick identifies rows by label text, so each label must stay distinct.
     */
    private ArrayList<ViewConfig> buildAlertItems(boolean showDuration) {
        final ArrayList<ViewConfig> result = new ArrayList<>();
        ViewConfig tmp = new ViewConfig();
        tmp.setLabel(getResources().getString(R.string.no_alert));
        tmp.setType(64);
        tmp.setSelected(alertMode == 0);
        result.add(tmp);

        ConfigDetailsBean bean = Utils.getConfigBean();

        if(bean != null && bean.isSilentAlertEnabled() ){
            tmp = new ViewConfig();
            tmp.setLabel(getResources().getString(R.string.ring_reminder));
            // The ring reminder can be chosen only when VoIP mode is on and the outgoing call
            // option is 3. Otherwise it becomes a disabled status row.
            boolean isRingEnabled = (CallingModuleManager.getInstance().isVoipModeEnabled()
                    && CallSettings.getInstance().getOutgoingCallOption() == 3);
            Logger2.debug(TAG,"Outgoing Call Option :" + isRingEnabled);
            if (isRingEnabled) {
                tmp.setType(64);
                tmp.setSelected(alertMode == 1);
                tmp.setEnabled(true);
            } else {
                // Only the local flag is cleared. If alertMode is already 1, no row ends up
                // selected, because the disabled row never calls setSelected.
                ringReminderEnabled = false;
                tmp.setType(2);
                tmp.setStatus(getResources().getString(R.string.disabled));
                tmp.setEnabled(false);
            }
            result.add(tmp);
            if(!isRingEnabled){
                tmp = new ViewConfig();
                tmp.setLabel(getResources().getString(R.string.presence_nordic_silent_note));
                tmp.setType(1024);
                result.add(tmp);
            }
        }

        if (Utils.isAlertMeFirstEnabled()) {
            tmp = new ViewConfig();
            tmp.setLabel(getResources().getString(R.string.alert_me_first));
            tmp.setSelected(alertMode == 2);
            tmp.setType(64);
            result.add(tmp);

            if (alertMode == 2) {
                tmp = new ViewConfig();
                tmp.setLabel(getResources().getString(R.string.number_of_rings));
                tmp.setType(2);
                tmp.setStatus(String.valueOf(numberOfRings));
                result.add(tmp);
            }
        }
        return result;
    }

    /**
     * ringsHolder is a one-element array so the anonymous listeners can update the picked count
     * from inside their callbacks.
     */
    private void showNumberOfRingsPicker() {
        final int[] ringsHolder = new int[1];
        ringsHolder[0] = numberOfRings;
        CallDialog.Builder builder = new CallDialog.Builder(getActivity());
        // Without an attached activity there is nothing to inflate the dialog into, so the picker
        // is silently skipped.
        if(null == getActivity() || isDetached()){
            return;
        }
        View content = getActivity().getLayoutInflater().inflate(R.layout.numberpicker_dialog_layout, null);
        builder.setView(content);
        builder.setTitle(getString(R.string.select_number_of_rings));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirming sends an active AlertMeFirst with the picked count to the parent. It
                // also stores the count locally and rebuilds the list, so the number-of-rings row
                // shows the new status.
                AlertMeFirst alertMeFirstObj = new AlertMeFirst();
                alertMeFirstObj.setActive(true);
                alertMeFirstObj.setNumberOfRings(ringsHolder[0]);
                setNumberOfRings(ringsHolder[0]);
                ((PresenceAdvanceFragment)getParentFragment()).onAlertMeFirstUpdated(alertMeFirstObj);
                Logger2.debug(TAG, "");
                dialog.dismiss();
                adapter.notifyDataSetChanged();
                reloadItems();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        NumberPicker numberPicker = (NumberPicker) content.findViewById(R.id.numberPicker);
        // These defaults give a range of 0 to 20 when there is no config bean.
        int minRings = 0;
        int maxRings = 20;
        List<String> labels = new ArrayList<String>();
        ConfigDetailsBean bean = Utils.getConfigBean();
        if(bean != null){
            minRings = ConfigDetailsBean.parseIntegerValue(bean.getMinimumNumberOfRings(), 0);
            int tmpVal = ConfigDetailsBean.parseIntegerValue(bean.getMaximumNumberOfRings(), 20);
            // A configured minimum of 1 or below 0 is widened to 0.
            if (minRings == 1 || minRings < 0) {
                minRings = 0;
            }
            // A configured maximum is used only if it is not 1 and is at most 20. Otherwise the
            // range stays capped at 20.
            if (tmpVal != 1 && tmpVal <= 20) {
                maxRings = tmpVal;
            }
            // An empty or inverted range collapses to the single value maxRings and forces the
            // current count to it. For example, min 5 and max 3 give a picker with only "3", and
            // numberOfRings becomes 3.
            if (minRings >= maxRings) {
                numberOfRings = maxRings;
                ringsHolder[0] = numberOfRings;
                minRings = maxRings;
            } else if (maxRings <= minRings) {
                numberOfRings = minRings;
                ringsHolder[0] = numberOfRings;
                maxRings = minRings;
            }
        }
        // One ring is never listed. For example, min 0 and max 4 give the labels "0","2","3","4".
        for(int i = minRings; i <= maxRings; i++){
            if(i == 1){ // 1 ring is not offered
                continue;
            }
            labels.add(String.valueOf(i));
        }
        String[] s = new String[labels.size()];
        labels.toArray(s);
        // Picker values are indexes into labels, not ring counts. With four labels the picker runs
        // from 0 to 3.
        numberPicker.setMinValue(0);
        numberPicker.setDisplayedValues(s);
        numberPicker.setMaxValue(s.length - 1);
        // When the count is out of range, the picker keeps its default index while ringsHolder
        // still holds the old count. In that case OK without scrolling commits the old count.
        if(numberOfRings >= minRings && numberOfRings <= maxRings) { //Set value if its available in the list
            numberPicker.setValue(labels.indexOf(String.valueOf(numberOfRings)));
        }
        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Maps the picked index back to a count. For example, index 1 in "0","2","3" gives
                // 2.
                ringsHolder[0] = Integer.valueOf(labels.get(newVal));
            }
        });
        builder.create().show();
    }

    /**
     * Ring reminder wins when both parent flags are set. For example, ringSplash true and
     * alertMeFirstActive true give alertMode 1.
     */
    public void loadState(View view) {
        setTitleText(getString(R.string.presence_nordic_duration));
        setActionVisibility(View.GONE);
        setActionClickListener(1, this);
        setNavigationIconResource(R.drawable.ic_ic_os_cross_normal);
        setNavigationVisibility(View.VISIBLE);

        ringReminderEnabled = ((PresenceAdvanceFragment)getParentFragment()).ringSplash;
        alertMeFirstEnabled = ((PresenceAdvanceFragment)getParentFragment()).alertMeFirstActive;
        numberOfRings = ((PresenceAdvanceFragment)getParentFragment()).numberOfRings;
        alertMode =0;
        if (ringReminderEnabled) {
            alertMode = 1;
        } else if (alertMeFirstEnabled) {
            alertMode = 2;
        }
    }

    public void onPreInit() {
    }

    public void onSettingsChanged() {
    }

    /**
     * rootView is kept because reloadItems looks up the RecyclerView in it.
     */
    @Override
    public View createContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_presence_advance_alerting, null, false);
        return rootView;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.toolbar_close:
                dismiss();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.AppDialogTheme);
    }

    /**
     * loadState must run before reloadItems, since buildAlertItems reads alertMode and
     * numberOfRings.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadState(view);
        onPreInit();
        onSettingsChanged();
        reloadItems();
    }

    /**
     * Each call builds a new item list and a new adapter, so items always matches the rows that
     * onItemClick indexes.
     */
    public void reloadItems() {
        items = buildAlertItems(false);
        adapter = new PreferenceAdapter(getActivity(), items);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new ListDividerDecoration(getContext(), R.drawable.list_divider));
        recyclerView.setAdapter(adapter);
        ItemClickSupport.get(recyclerView).setItemClickListener(this);
    }

    public void setNumberOfRings(int numberOfRings){
        this.numberOfRings = numberOfRings;
    }

    /**
     * Rows are matched by comparing their label with the string resources, ignoring case. The
     * number-of-rings row opens the picker without changing alertMode. The parent is marked as
     * changed after every click, whatever row was tapped.
     */
    @Override
    public void onItemClick(RecyclerView recyclerView, int position, View v) {
        if (items.get(position).getLabel().equalsIgnoreCase(getString(R.string.no_alert))) {
            alertMode = 0;
            ((PresenceAdvanceFragment)getParentFragment()).resetAlertSettings();
        } else if (items.get(position).getLabel().equalsIgnoreCase(getString(R.string.ring_reminder))) {
            alertMode = 1;
            ((PresenceAdvanceFragment)getParentFragment()).setRingSplash(true);
        } else if (items.get(position).getLabel().equalsIgnoreCase(getString(R.string.alert_me_first))) {
            alertMode = 2;
            AlertMeFirst alertMeFirstObj = new AlertMeFirst();
            alertMeFirstObj.setActive(true);
            // Uses the currently held count. A later pick from the picker sends a second update to
            // the parent.
            alertMeFirstObj.setNumberOfRings(numberOfRings);
            ((PresenceAdvanceFragment)getParentFragment()).onAlertMeFirstUpdated(alertMeFirstObj);
        }else if (items.get(position).getLabel().equalsIgnoreCase(getString(R.string.number_of_rings))) {
            showNumberOfRingsPicker();
        }
        // Notifies the old adapter just before reloadItems replaces it.
        if(adapter != null){
            adapter.notifyDataSetChanged();
        }
        reloadItems();
        ((PresenceAdvanceFragment)getParentFragment()).markAlertMeFirstChanged();
    }

}
