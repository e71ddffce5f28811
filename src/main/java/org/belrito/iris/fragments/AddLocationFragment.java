/*
 * A dialog with a text field and a time zone picker turns the typed label and the chosen zone into
 * a Location2 and sends it with PresenceManager2.setTextLocation. onCreate sets a frameless style,
 * createContentView inflates the layout and toolbar, and onViewCreated calls initViews to wire the
 * views. The fields that buildLocation reads therefore exist only after that. A successful reply
 * records the location locally and dismisses the popup, and onDismiss passes the event to the
 * listener set with setDismissListener. A failed or empty reply leaves the popup open and shows an
 * error.
 */
package org.belrito.iris.fragments;

import app.analytics.AnalyticsTracker;
import app.contacts.PresenceManager2;
import app.log.Logger2;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.belrito.android.umslibrary.response.UMSResponse;
import com.belrito.ucaas.beta.R;

import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.belrito.iris.activity.BaseIrisActivity;
import org.belrito.iris.datamodel.db.Location2;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Popup of the location screen (LocationFragment) for typing a new manual location with its time zone.
 * Done sends it as the location text; once the gateway takes it, it becomes the newest entry of the
 * location history, which LocationFragment selects when this popup is dismissed.
 */
public class AddLocationFragment extends BaseDialogFragment implements View.OnClickListener {
    public static final String TAG = AddLocationFragment.class.getSimpleName();

    private View rootView;
    private EditText locationInput;
    private Spinner timezoneSpinner;
    private TextView doneButton;
    private List<String> timezoneIds;
    private DialogInterface.OnDismissListener dismissListener;

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
    }

    public void initViews(View rootView) {
        rootView.findViewById(R.id.r1).setBackgroundColor(DynamicBranding.getBrandedColor(getContext(), R.color.ContentBackground));
        rootView.findViewById(R.id.cancel).setOnClickListener(this);
        doneButton = rootView.findViewById(R.id.done);
        doneButton.setTextColor(DynamicBranding.createReverseButtonColorStates(getContext()));
        doneButton.setOnClickListener(this);
        // Done starts disabled, and the watcher below enables it only while the trimmed text is
        // non-empty, so text of only spaces keeps it off.
        doneButton.setEnabled(false);

        locationInput = rootView.findViewById(R.id.location_name);
        DynamicBranding.applyEditTextCursorColor2(locationInput, R.color.PrimaryContentText);
        locationInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                doneButton.setEnabled(editable.toString().trim().length() > 0);
            }
        });

        // The spinner shows every zone id the runtime knows, and each spinner position equals an
        // index into timezoneIds, which buildLocation relies on.
        timezoneIds = Arrays.asList(TimeZone.getAvailableIDs());
        timezoneSpinner = rootView.findViewById(R.id.timezone_spinner);
        ArrayAdapter<String> zones = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, timezoneIds);
        zones.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        timezoneSpinner.setAdapter(zones);
        // The device's zone is preselected; if its id is not in the list, indexOf gives -1 and the
        // spinner keeps its first entry.
        int current = timezoneIds.indexOf(TimeZone.getDefault().getID());
        if (current != -1) {
            timezoneSpinner.setSelection(current);
        }
    }

    private Location2 buildLocation() {
        TimeZone timeZone = TimeZone.getTimeZone(timezoneIds.get(timezoneSpinner.getSelectedItemPosition()));
        Location2 location = new Location2();
        location.setLabel(locationInput.getText().toString().trim());
        location.setTimezoneId(timeZone.getID());
        // The offset is taken at the current time, so it includes any daylight saving then in
        // force; a zone two hours ahead of UTC gives 7200000 milliseconds.
        location.setOffset(timeZone.getOffset(System.currentTimeMillis()));
        location.setLastUsedTs(System.currentTimeMillis());
        return location;
    }

    private void saveLocation() {
        final Location2 location = buildLocation();
        // buildLocation trims the label, so this check repeats the Done button rule and a blank
        // label sends nothing.
        if (TextUtils.isEmpty(location.getLabel())) {
            return;
        }
        Logger2.debug(TAG, "Location::log Adding the location " + location.getLabel());
        AnalyticsTracker.getInstance().trackLabeledEvent("Presence", "Location", "manual");
        Utils.showProgress(getActivity(), "");
        PresenceManager2.getInstance().setTextLocation(location, new Callback<UMSResponse>() {
            @Override
            public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                UMSResponse umsResponse = response.body();
                // A missing body or an error response is routed to onFailure with a null
                // throwable, so both show the same error and leave the popup open for another try.
                if (umsResponse == null || umsResponse.isErrorResponse()) {
                    onFailure(call, null);
                    return;
                }
                // The local update and the dismissal happen only after the gateway accepted the
                // label, so a rejected label is never stored locally.
                runOnUiThreadIfActive(() -> {
                    Utils.dismissDialog();
                    PresenceManager2.getInstance().setLocation(location);
                    dismiss();
                });
            }

            @Override
            public void onFailure(Call<UMSResponse> call, Throwable t) {
                runOnUiThreadIfActive(() -> {
                    Utils.dismissDialog();
                    // The error dialog appears only inside a BaseIrisActivity; in any other host
                    // the progress indicator is closed and nothing else is shown.
                    if (getActivity() instanceof BaseIrisActivity) {
                        ((BaseIrisActivity) getActivity()).showMessageDialog(getString(R.string.error), getString(R.string.unable_to_process));
                    }
                });
            }
        });
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.cancel) {
            dismiss();
        } else if (view.getId() == R.id.done) {
            saveLocation();
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_add_location, null, false);
        Toolbar toolbar = rootView.findViewById(R.id.content_tool_bar);
        setToolbar(toolbar);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppDialogTheme);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The registered listener, if any, learns of every dismissal, whether from Cancel or after
        // a successful save.
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }
}
