/*
 * Lets the user choose how long a presence setting lasts and hands the result to the parent
 * PresenceAdvanceFragment. The list offers one option_1 row with no end date, six fixed minute
 * offsets, an option_8 row whose end date depends on priority, and an option_9 row for a custom
 * date and time. Tapping a row computes an end Date, formats it with TimeFormatter, and passes
 * label and date to applyDuration. applyDuration shows the label and forwards both values to the
 * parent. The custom row opens a date-time dialog whose pickers write into one Calendar, and the
 * date is checked on OK. setPriority and setCurrentValue are read later, at click time and in
 * onViewCreated.
 */
package org.belrito.iris.fragments;

import app.log.Logger2;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.common.activity.CallDialog;
import com.belrito.android.umslibrary.model.ViewConfig;
import com.belrito.ucaas.beta.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.PreferenceAdapter;
import org.belrito.iris.customviews.WrapContentLinearLayoutManager;
import org.belrito.iris.util.TimeFormatter;
import org.belrito.iris.util.ItemClickSupport;

public class AdvanceDurationFragment extends BaseDialogFragment implements View.OnClickListener, DialogInterface.OnDismissListener, ItemClickSupport.ItemClickListener {
    public static final String TAG = AdvanceDurationFragment.class.getSimpleName();

    private View rootView;
    private RecyclerView recyclerView;
    private PreferenceAdapter adapter;
    private ArrayList<ViewConfig> items;
    private TextView durationLabel;
    private int priority;
    private String currentValue;

    /**
     * Draws the list_divider drawable under each visible child in onDrawOver, so it paints over
     * the items. The divider spans from the parent's left padding to its width minus right
     * padding. For example, a child bottom of 120, a bottom margin of 0 and an intrinsic height of
     * 1 give bounds from 120 to 121.
     */
    public class DrawableDividerDecoration extends RecyclerView.ItemDecoration {
        private Drawable divider;
        public DrawableDividerDecoration(Resources resources) {
            divider = resources.getDrawable(R.drawable.list_divider);
        }
        @Override
        public void onDrawOver(Canvas canvas, RecyclerView parent,
                               RecyclerView.State state) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();
            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                        .getLayoutParams();
                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + divider.getIntrinsicHeight();
                divider.setBounds(left, top, right, bottom);
                divider.draw(canvas);
            }
        }
    }

    /**
     * Finds the framework's day, month and year spinners by their android resource names. Where a
     * picker has no such view, findViewById gives null and setPickerDividerColor ignores it.
     */
    public static void hideDatePickerDividers(DatePicker datePicker) {
        Resources system = Resources.getSystem();
        int day_id = system.getIdentifier("day", "id", "android");
        int month_id = system.getIdentifier("month", "id", "android");
        int year_id = system.getIdentifier("year", "id", "android");

        NumberPicker day_picker = (NumberPicker) datePicker.findViewById(day_id);
        NumberPicker month_picker = (NumberPicker) datePicker.findViewById(month_id);
        NumberPicker year_picker = (NumberPicker) datePicker.findViewById(year_id);
        setPickerDividerColor(day_picker);
        setPickerDividerColor(month_picker);
        setPickerDividerColor(year_picker);
    }

    /**
     * Here day_picker, month_picker and year_picker hold the hour, minute and amPm pickers.
     */
    private void hideTimePickerDividers(TimePicker datePicker) {
        Resources system = Resources.getSystem();
        int day_id = system.getIdentifier("hour", "id", "android");
        int month_id = system.getIdentifier("minute", "id", "android");
        int year_id = system.getIdentifier("amPm", "id", "android");

        NumberPicker day_picker = (NumberPicker) datePicker.findViewById(day_id);
        NumberPicker month_picker = (NumberPicker) datePicker.findViewById(month_id);
        NumberPicker year_picker = (NumberPicker) datePicker.findViewById(year_id);
        setPickerDividerColor(day_picker);
        setPickerDividerColor(month_picker);
        setPickerDividerColor(year_picker);
    }

    /**
     * The tag holds the minute offset for timed rows and -1 for the rest. onItemClick reads it
     * back to compute the end time.
     */
    private ViewConfig createItem(String label, int tag) {
        ViewConfig config = new ViewConfig();
        config.setLabel(label);
        config.setTag(tag);
        config.setType(64);
        return config;
    }

    /**
     * The hour count uses integer division. For example, 30 gives the minutes string with 30, 60
     * the singular hour string with 1, 120 the hours string with 2, and 1440 the hours string with
     * 24.
     */
    private String formatMinutes(int minutes) {
        String result;
        if (minutes == 1) {
            result = getResources().getString(R.string.nordic_presence_one_minute);
        } else if (minutes < 60) {
            result = getResources().getString(R.string.nordic_presence_minutes, minutes);
        } else if (minutes == 60) {
            int hours = minutes / 60;
            result = getResources().getString(R.string.nordic_presence_hour, hours);
        } else {
            int hours = minutes / 60;
            result = getResources().getString(R.string.nordic_presence_hours, hours);
        }
        return result;
    }

    /**
     * Builds nine rows: option_1, the six timed rows, option_8 and option_9. When the flag is
     * true, option_9 comes preselected and is followed by a disabled tenth row showing
     * formattedDate, so formattedDate must be set first.
     */
    private ArrayList<ViewConfig> buildDurationItems(boolean hideOverridePercent) {
        // Offsets are in minutes and become the row tags, for example 1440 for one day.
        int[] insertedValues = new int[]{30, 45, 60, 120, 240, 1440};
        final ArrayList<ViewConfig> result = new ArrayList<ViewConfig>();
        final Resources resources = getResources();
        result.add(createItem(resources.getString(R.string.presence_nordic_duration_option_1), -1));
        for (int minutes : insertedValues) {
            final String constructedLabel = formatMinutes(minutes);
            result.add(createItem(constructedLabel, minutes));
        }
        result.add(createItem(resources.getString(R.string.presence_nordic_duration_option_8), -1));

        // OVERRIDE TIME
        if(hideOverridePercent){
            ViewConfig tmp = new ViewConfig();
            tmp.setLabel(getResources().getString(R.string.presence_nordic_duration_option_9));
            tmp.setType(64);
            tmp.setSelected(true);
            result.add(tmp);

            tmp = new ViewConfig();
            tmp.setLabel(getResources().getString(R.string.presence_nordic_duration_option_10));
            tmp.setType(2);
            tmp.setStatus(formattedDate);
            tmp.setEnabled(false);
            result.add(tmp);
        }else{
            ViewConfig tmp = new ViewConfig();
            tmp.setLabel(getResources().getString(R.string.presence_nordic_duration_option_9));
            tmp.setType(64);
            result.add(tmp);
        }
        return result;
    }

    /**
     * Replaces the private mSelectionDivider field of NumberPicker with a PrimaryBackground colour
     * drawable through reflection. getDeclaredField looks only at the runtime class, so a subclass
     * raises NoSuchFieldException, which is logged and not rethrown.
     */
    private static void setPickerDividerColor(NumberPicker picker) {
        if (picker == null) {
            return;
        }
        final int count = picker.getChildCount();
        for (int i = 0; i < count; i++) {
            try {
                Field dividerField = picker.getClass().getDeclaredField("mSelectionDivider");
                dividerField.setAccessible(true);
                ColorDrawable colorDrawable;
                // The two-argument getColor needs API 23. Older versions use the one-argument
                // form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    colorDrawable = new ColorDrawable(picker.getResources().getColor(R.color.PrimaryBackground, null));
                } else {
                    colorDrawable = new ColorDrawable(picker.getResources().getColor(R.color.PrimaryBackground));
                }
                dividerField.set(picker, colorDrawable);
                picker.invalidate();
            } catch (NoSuchFieldException e) {
                Logger2.errorWithCause(TAG, "Exception in setDividerColor", e);
            } catch (IllegalAccessException e) {
                Logger2.errorWithCause(TAG, "Exception in setDividerColor", e);
            }
        }
    }

    /**
     * State shared by the date dialog's OK handler, the toolbar close handler and
     * buildDurationItems. All three stay null until a valid custom date is confirmed.
     */
    Calendar selectedCalendar;
    String formattedDate;
    Date selectedDateTime;
    /**
     * The picker listeners edit myCalendar as the user scrolls. OK checks it with
     * TimeFormatter.isValidDate. A valid date is stored, the list is rebuilt with the custom row
     * and its status, and the date is applied. An invalid one shows an error through
     * HomeScreenActivity, so this dialog assumes that host activity.
     */
    private void showDateTimePicker() {
        final Calendar myCalendar = Calendar.getInstance();
        // The initial value is one minute after now.
        myCalendar.add(Calendar.MINUTE, 1);
        CallDialog.Builder builder = new CallDialog.Builder(getActivity());
        if(null == getActivity() || isDetached()){
            return;
        }
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.datepicker_dialog_layout, null);
        builder.setView(dialogView);
        builder.setTitle(getString(R.string.presence_nordic_choose_date));

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(TimeFormatter.isValidDate(myCalendar.getTime())){
                    // This assigns a reference, not a copy, so selectedCalendar is the same object
                    // that the picker listeners write to.
                    selectedCalendar = myCalendar;
                    selectedDateTime = new Date(selectedCalendar.getTimeInMillis());
                    formattedDate = TimeFormatter.formatDate(selectedCalendar.getTime());
                    formattedDate = TimeFormatter.formatForDisplay(getActivity(),formattedDate);
                    // The same adapter receives the new list through updateCallTypes, and items is
                    // replaced, so later clicks index the rebuilt rows.
                    items = buildDurationItems(true);
                    adapter.updateCallTypes(items);
                    // The duration is applied only when the display text is not empty.
                    if(!TextUtils.isEmpty(formattedDate)){
                        applyDuration(formattedDate, selectedDateTime);
                    }
                    dialog.dismiss();
                }else{
                    ((HomeScreenActivity) AdvanceDurationFragment.this.getActivity()).showMessageDialog(getString(R.string.presence_wrong_date_title), getString(R.string.presence_wrong_date_message));
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        // Time
        TimePicker.OnTimeChangedListener onTimeChangedListener = new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {
                // Only hour and minute are set. Seconds and milliseconds keep their values from
                // Calendar.getInstance.
                myCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                myCalendar.set(Calendar.MINUTE, minute);
            }
        };
        TimePicker timePicker = (TimePicker) dialogView.findViewById(R.id.timePicker);
        timePicker.setOnTimeChangedListener(onTimeChangedListener);
        // Follows the device's 12- or 24-hour setting.
        if (DateFormat.is24HourFormat(getAppContext())) {
            timePicker.setIs24HourView(Boolean.TRUE);
        } else {
            timePicker.setIs24HourView(Boolean.FALSE);
        }
        // setHour and setMinute need API 23. Older versions use the deprecated setters.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            timePicker.setHour(myCalendar.get(Calendar.HOUR_OF_DAY));
            timePicker.setMinute(myCalendar.get(Calendar.MINUTE));
        } else {
            timePicker.setCurrentHour(myCalendar.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(myCalendar.get(Calendar.MINUTE));
        }
        // Failures while recolouring the dividers are ignored so the dialog still opens.
        try{
            hideTimePickerDividers(timePicker);
        }catch (Exception e){}
        // Date
        DatePicker.OnDateChangedListener onDateChangedListener = new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                // Changes only the date fields and keeps the picked time. monthOfYear is
                // zero-based, like Calendar.MONTH.
                myCalendar.set(year, monthOfYear, dayOfMonth);
            }
        };
        DatePicker datePicker = (DatePicker) dialogView.findViewById(R.id.datePicker);
        // The selectable dates run from now to one year ahead.
        Calendar maxCal = Calendar.getInstance();
        maxCal.add(Calendar.YEAR, 1);
        long minDate = Calendar.getInstance().getTimeInMillis();
        // Below API 23 the minimum date gets a 10 second margin
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            minDate -= 10000;
        }
        datePicker.setMaxDate(maxCal.getTimeInMillis());
        datePicker.setMinDate(minDate);
        // init sets the starting date from myCalendar and attaches the date listener in a single
        // call.
        datePicker.init(
                myCalendar.get(Calendar.YEAR),
                myCalendar.get(Calendar.MONTH),
                myCalendar.get(Calendar.DAY_OF_MONTH),
                onDateChangedListener);
        try{
            hideDatePickerDividers(datePicker);
        }catch (Exception e){}
        builder.create().show();
    }

    /**
     * Null or empty text hides the label instead of showing an empty line.
     */
    private void setLabel(String text) {
        if (!TextUtils.isEmpty(text)) {
            durationLabel.setText(text);
            durationLabel.setVisibility(View.VISIBLE);
        } else {
            durationLabel.setVisibility(View.GONE);
        }
    }

    public void loadState(View view) {
        setTitleText(getString(R.string.presence_nordic_duration));
        setActionVisibility(View.GONE);
        setActionClickListener(1, this);
        setNavigationIconResource(R.drawable.ic_ic_os_cross_normal);
        setNavigationVisibility(View.VISIBLE);
    }

    public void onPreInit() {
    }

    public void onSettingsChanged() {
    }

    public void onListReady() {
    }

    /**
     * The date is null for option_1. The label always updates, but the parent is told only when it
     * is a PresenceAdvanceFragment.
     */
    public void applyDuration(String label, Date date) {
        setLabel(label);
        if (null != getParentFragment()) {
            if(getParentFragment() instanceof PresenceAdvanceFragment){
                ((PresenceAdvanceFragment) getParentFragment()).setNordicDuration(label, date);
            }
        }
    }


    public void setPriority(int priority) {
        this.priority = priority;
    }


    /**
     * Must be set before onViewCreated to be shown, because setLabel(currentValue) runs only
     * there.
     */
    public void setCurrentValue(String currentValue) {
        this.currentValue = currentValue;
    }

    /**
     * A position of -1, RecyclerView's NO_POSITION, is ignored. Selection is exclusive, and it
     * moves to option_9 before its dialog confirms anything. option_8 ends at the priority end
     * date for priorities 101, 102 and 107, and at the default end date otherwise. Timed rows add
     * their tag to now, so tapping 45 at 10:00 gives 10:45.
     */
    @Override
    public void onItemClick(RecyclerView recyclerView, int position, View v) {
        if(position == -1){
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            if (position == i) {
                items.get(i).setSelected(true);
            } else {
                items.get(i).setSelected(false);
            }
        }

        if (items.get(position).getLabel().equalsIgnoreCase(getString(R.string.presence_nordic_duration_option_9))) {
            showDateTimePicker();
        } else {
            Date date = new Date();
            if (items.get(position).getLabel().equalsIgnoreCase(getString(R.string.presence_nordic_duration_option_1))) {
                applyDuration(items.get(position).getLabel(), null);
            }else {
                if (items.get(position).getLabel().equalsIgnoreCase(getString(R.string.presence_nordic_duration_option_8))){
                    if (priority == 101 || priority == 102 || priority == 107){
                        date = TimeFormatter.getPriorityEndDate();
                    }else{
                        date = TimeFormatter.getDefaultEndDate();
                    }
                }else{
                     date = TimeFormatter.addMinutes(items.get(position).getTag(), date);
                }
                String formattedDate = TimeFormatter.formatDate(date);
                formattedDate = TimeFormatter.formatForDisplay(getActivity(), formattedDate);
                applyDuration(formattedDate, date);
            }
        }
        // Redraws the rows to show the moved selection.
        adapter.notifyDataSetChanged();
    }


    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_presence_advance_duration, null, false);
        return rootView;
    }

    /**
     * Only the first selected row is checked. If it is option_9 with a confirmed date, that date
     * is applied again before closing. Other choices were already applied when they were tapped.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.toolbar_close:
                    for (int i = 0; i < items.size(); i++){
                        if(items.get(i).isSelected()){
                            if(items.get(i).getLabel().equalsIgnoreCase(getString(R.string.presence_nordic_duration_option_9))){
                                if(!TextUtils.isEmpty(formattedDate)){
                                    applyDuration(formattedDate, selectedDateTime);
                                }
                            }
                            break;
                        }
                    }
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
     * The first list has no row selected. durationLabel must be looked up before setLabel, and
     * rootView comes from createContentView.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadState(view);
        onPreInit();
        onSettingsChanged();
        onListReady();
        items = buildDurationItems(false);
        adapter = new PreferenceAdapter(getActivity(), items);
        durationLabel = (TextView) rootView.findViewById(R.id.duration_label);
        setLabel(currentValue);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DrawableDividerDecoration(getResources()));
        recyclerView.setAdapter(adapter);
        ItemClickSupport.get(recyclerView).setItemClickListener(this);
    }
}
