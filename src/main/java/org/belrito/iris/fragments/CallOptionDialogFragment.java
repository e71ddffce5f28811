/*
 * Decides whether an outgoing call needs a cannot-call choice dialog, and builds that dialog.
 * Static helpers create the fragment and pass state flags through its arguments Bundle. They also
 * attach a wrapped click listener and show the dialog through the activity's dialog manager under
 * one tag. When the view is created, those flags and the stored last outgoing call option decide
 * the description text and whether the last-option button appears, and with which label. The
 * call-settings button routes through HomeScreenActivity, so that activity must host the dialog.
 */
package org.belrito.iris.fragments;

import app.config.parser.DualPersonaHelper;
import app.contacts.CallSettingsManager;
import app.contacts.NetworkState;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.belrito.ucaas.beta.R;

import org.belrito.iris.activity.BaseIrisActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

/**
 * Implements OnClickListener only for the call-settings button; the last-option button uses the
 * separately supplied listener instead.
 */
public class CallOptionDialogFragment extends DialogFragment implements View.OnClickListener {

    private TextView callSettingsView;
    private TextView lastCallOptionView;
    /**
     * Listener for the last-option button, read only in onViewCreated, so it must be set before
     * the view is created. The static helpers set a wrapper here that forwards the click and then
     * dismisses the dialog.
     */
    private View.OnClickListener clickListener;

    /**
     * Shows the Call Option screen (Choose your call option, no WiFi) only if needed
     * in order to place a call. Otherwise, if WiFi is on, the call operation is
     * continued.
     *
     * @param context  The app's context used to check if device is connected via WIFI.
     * @param activity The current activity
     * @return A boolean indicating if call will proceed (if false then the call operation will halt).
     */
    public static boolean showIfCallOptionNeeded(Context context, BaseIrisActivity activity, View.OnClickListener clickListener) {

        // Skip the call option if Dual Persona is enabled or the device is on WiFi
        if (DualPersonaHelper.isDualPersonaEnabled() || NetworkState.getInstance().isOnWifi(context)) {
            // Returning true tells the caller to go ahead with the call without showing any
            // dialog.
            return true;
        }

        CallOptionDialogFragment dialog = new CallOptionDialogFragment();
        // The wrapper forwards only clicks whose view id is lastCallOption and then dismisses the
        // dialog, so the caller's action runs once and the dialog closes.
        dialog.setLastCallOptionListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v.getId() == R.id.lastCallOption) {
                    clickListener.onClick(v);
                    dialog.dismiss();
                }
            }
        });
        // With a null activity nothing is shown, yet false is still returned, so the call halts
        // with no dialog.
        if (activity != null) {
            activity.getDialogManager().showDialogWithTag(dialog, "calloptiondialog");
        }

        return false;
    }

    /**
     * Shows the emergency-VoIP-only form. The flag in the arguments makes onViewCreated show the
     * emergency description and label the button with the this_phone string, whatever option is
     * stored.
     */
    public static void showEmergencyVoipOnly(Context context, BaseIrisActivity activity, View.OnClickListener clickListener) {
        CallOptionDialogFragment dialog = new CallOptionDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("emergencyVoipOnly", true);
        dialog.setArguments(bundle);
        dialog.setLastCallOptionListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v.getId() == R.id.lastCallOption) {
                    clickListener.onClick(v);
                    dialog.dismiss();
                }
            }
        });
        if (activity != null) {
            activity.getDialogManager().showDialogWithTag(dialog, "calloptiondialog");
        }
    }

    /**
     * Shows the dialing-unavailable form. No last-option listener is set, and onViewCreated clears
     * the label for this flag, so the last-option button is hidden and only call settings remains.
     */
    public static void showDialingUnavailable(Context context, BaseIrisActivity activity, View.OnClickListener clickListener) {
        CallOptionDialogFragment dialog = new CallOptionDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("dialingUnavailable", true);
        dialog.setArguments(bundle);

        if (activity != null) {
            activity.getDialogManager().showDialogWithTag(dialog, "calloptiondialog");
        }
    }

    public void setLastCallOptionListener(View.OnClickListener onClickListener) {
        this.clickListener = onClickListener;
    }

    @Override
    public void onClick(View v) {
        // Tablets open call settings as a common dialog chosen by the fragmentId argument, while
        // phones launch the dialing service with this fragment manager. Both branches cast the
        // host to HomeScreenActivity, so any other host activity throws ClassCastException.
        if (getResources().getBoolean(R.bool.isTablet)) {
            Bundle args = new Bundle();
            args.putInt("fragmentId", 2013);
            ((HomeScreenActivity) getActivity()).showCommonDialog(args);
        } else {
            ((HomeScreenActivity) getActivity()).launchDialingService(getFragmentManager());
        }

        // The option dialog closes first and then any open contact detail dialog, so neither stays
        // on screen over call settings.
        dismiss();

        // The lookup by tag returns null when no contact detail dialog is showing, which the null
        // check below allows for.
        BaseDialogFragment contactDetailDialog = (ToolbarDialogFragment) getFragmentManager().findFragmentByTag("ContactDetailDialogFragment");

        if (contactDetailDialog != null)
            contactDetailDialog.dismiss();

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with no parent, so its root layout params are not resolved
        // against a container.
        return inflater.inflate(R.layout.call_option_dialog, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((TextView) view.findViewById(R.id.call_option_title)).setText(R.string.cannot_call);
        ((TextView) view.findViewById(R.id.call_option_description)).setText(R.string.call_wifi_unavailable);

        boolean emergencyVoipOnly = false;
        if (getArguments() != null) {
            // Check for the emergency VOIP only state
            emergencyVoipOnly = getArguments().getBoolean("emergencyVoipOnly");
        }

        String lastCallOptionString = null;
        if (!emergencyVoipOnly) {
            // Without a saved value the CallSettingsManager default is used. Values 0 to 3 map to
            // labels below; for example a stored 3 shows Utils.getVoipLabel(), while any other
            // value leaves the label null and hides the button.
            int lastCallOption = PreferenceUtil.getUserInt("lastOutgoingCallOption", CallSettingsManager.getInstance().getDefaultCallingOption());

            // Label for the last outgoing call option
            if (lastCallOption == 1) {
                lastCallOptionString = getString(R.string.call_back);
            } else if (lastCallOption == 0) {
                lastCallOptionString = getString(R.string.call_through);
            } else if (lastCallOption == 2) {
                lastCallOptionString = getString(R.string.this_phone);
            } else if (lastCallOption == 3) {
               lastCallOptionString = Utils.getVoipLabel();
            }

            // Check for the dialing unavailable state
            if (getArguments() != null) {
                // This flag is checked only outside the emergency branch, so when both flags are
                // set the emergency form wins.
                boolean dialingUnavailable = getArguments().getBoolean("dialingUnavailable");
                if (dialingUnavailable) {
                    ((TextView) view.findViewById(R.id.call_option_description)).setText(R.string.voip_unavailable_emergency_number);
                    lastCallOptionString = null;
                }
            }
        } else {
            ((TextView) view.findViewById(R.id.call_option_description)).setText(R.string.voip_unavailable_emergency_number);
            // In emergency-only mode the button takes the this_phone label and ignores the stored
            // option.
            lastCallOptionString = getString(R.string.this_phone);
        }


        lastCallOptionView = view.findViewById(R.id.lastCallOption);
        callSettingsView = view.findViewById(R.id.callSettings);

        // This attaches null when no listener was supplied, as with showDialingUnavailable; in
        // that case the label is also null, so the button is hidden.
        lastCallOptionView.setOnClickListener(clickListener);
        callSettingsView.setOnClickListener(this);
        lastCallOptionView.setTextColor(DynamicBranding.getBrandedColor(getContext(), R.color.PrimaryButton));
        callSettingsView.setTextColor(DynamicBranding.getBrandedColor(getContext(), R.color.PrimaryButton));

        // TextUtils.isEmpty treats null and "" alike, so an empty VoIP label also hides the
        // button.
        if (TextUtils.isEmpty(lastCallOptionString)) {
            view.findViewById(R.id.lastCallOption).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.lastCallOption).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.lastCallOption)).setText(lastCallOptionString);
        }
    }
}
