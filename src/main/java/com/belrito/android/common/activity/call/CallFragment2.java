/*
 * Shows the screen for an XSI call in progress. It registers itself as the call manager's UI
 * listener when created and inflates a view binding. Each updateUI reads the current, background
 * and waiting calls to fill in caller details and to choose which of the hold, swap, merge,
 * conference, transfer and new-call controls are visible. Button clicks go to the CallController
 * or its XSI call manager and then collapse the "more" popup. Each listener callback that changes
 * views posts its work through the activity's runOnUiThread and does nothing when no activity is
 * attached. One waiting-call dialog is kept in a field, so each refresh closes the previous one
 * before another can open.
 */
package com.belrito.android.common.activity.call;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.log.Logger2;
import app.ui.res.common.ColorRes;
import app.ui.res.common.DrawableRes;
import app.ui.res.MiscResourceIds;
import app.ui.res.callscreen.CallScreenBinding;

import com.belrito.android.common.activity.CallDialog;
import com.belrito.android.common.activity.CallMenuAdapter;
import com.belrito.android.common.activity.CallMenuItem;
import com.belrito.android.common.activity.DialogHelper;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.xsi.XsiCall;
import com.belrito.android.common.calls.xsi.XsiCallEventsListener;

import java.util.ArrayList;
import java.util.Objects;

/**
 * The call manager pushes changes into this fragment through the XsiCallEventsListener callbacks
 * updateUI, onHoldStateChanged, onTimeChanged and onWaitingCallTerminated.
 */
public final class CallFragment2 extends Fragment implements XsiCallEventsListener {

    // --- Fields ---------------------------------------------------------------------------------

    private static final String LOG_TAG = Logger2.uiTagFor(CallFragment.class);

    /**
     * Holds the waiting-call dialog now on screen, or null. showWaitingCallDialog sets it and
     * dismissDialog closes and clears it.
     */
    private Dialog dialog;
    /**
     * Set in onCreateView and cleared by a posted task after onDestroyView. Outside that window
     * requireBinding throws a NullPointerException.
     */
    private CallScreenBinding binding;
    private final CallController callController = CallController.getInstance();
    /**
     * Main-looper handler used only to put off clearing the binding until a later pass of the main
     * loop.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // --- Fragment life cycle --------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // After this registration the manager may call any listener method. Methods that reach the
        // binding through requireBinding then need the view to exist.
        super.onCreate(savedInstanceState);
        // Register us for the call UI events
        callController.getXsiCallManager().setUIListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        binding = CallScreenBinding.inflate(inflater, container, false);
        return requireBinding().getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Keeps the binding being destroyed. The posted task clears the field only if onCreateView
        // has not replaced it in the meantime, so a view recreated before the task runs keeps its
        // new binding.
        final CallScreenBinding destroyedBinding = binding;
        mainHandler.post(() -> {
            if (binding == destroyedBinding) {
                binding = null;
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        CallScreenBinding binding = requireBinding();
        // Mute and audio-route buttons are always hidden on this screen, while the quality icon is
        // always shown with a fixed drawable.
        binding.muteButton.setVisibility(View.GONE);
        binding.audioButton.setVisibility(View.GONE);
        binding.voiceViews.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        binding.qualityIcon.setVisibility(View.VISIBLE);
        binding.qualityIcon.setImageResource(DrawableRes.callQualityIcon);

        // Order matters here: styles first, then click listeners, then updateUI fills in content
        // and visibility. All three depend on the binding set in onCreateView.
        applyOptionStyles();
        bindMainButtons();
        updateUI();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes on every resume, so the screen matches the manager's calls as they are now.
        updateUI();
    }

    private CallScreenBinding requireBinding() {
        return Objects.requireNonNull(binding);
    }

    private void applyOptionStyles() {
        // Gives each audio-source and option control the same tint colour through CallFragment's
        // shared TintHelper.
        CallFragment.TintHelper tintHelper = CallFragment.TintHelper;
        int tintColor = ColorRes.tintColorRes;
        CallScreenBinding binding = requireBinding();
        tintHelper.tint(binding.speakerSource, tintColor);
        tintHelper.tint(binding.handsetSource, tintColor);
        tintHelper.tint(binding.bluetoothSource, tintColor);
        tintHelper.tint(binding.pauseResumeRecordingOption, tintColor);
        tintHelper.tint(binding.startStopRecordingOption, tintColor);
        tintHelper.tint(binding.dialpadOption, tintColor);
        tintHelper.tint(binding.transferOption, tintColor);
        tintHelper.tint(binding.conferenceOption, tintColor);
        tintHelper.tint(binding.newCallOption, tintColor);
        tintHelper.tint(binding.swapCameraOption, tintColor);
        tintHelper.tint(binding.videoCallAudioOption, tintColor);
        tintHelper.tint(binding.participantsOption, tintColor);
        tintHelper.tint(binding.moveToCellularOption, tintColor);
        tintHelper.tint(binding.parkOption, tintColor);
        tintHelper.tint(binding.swapOption, tintColor);
        tintHelper.tint(binding.mergeOption, tintColor);
        tintHelper.tint(binding.videoOption, tintColor);
    }

    @Override
    public void updateUI() {
        Activity activity = getActivity();
        // With no attached activity the whole refresh is dropped, and nothing is queued for later.
        if (activity != null) {
            activity.runOnUiThread(() -> {
                // Get the current call
                XsiCall call = callController.getXsiCallManager().getCurrentCall();
                // With no current call there is nothing to show, so the manager is asked to end
                // the call and the method returns before touching the binding.
                if (call == null) {
                    callController.getXsiCallManager().endCall(getActivity());
                    return;
                }
                XsiCall backgroundCall = callController.getXsiCallManager().getBackgroundCall();

                XsiCall incomingCall = callController.getXsiCallManager().getWaitingCall();
                bindCallInfo(call);
                rebuildBackgroundCall(backgroundCall);

                // All six controls are first set to GONE so each branch below only turns on what
                // applies. Without this, controls left from an earlier call state would stay
                // visible.
                CallScreenBinding binding = requireBinding();

                // Initially hide the elements
                binding.holdButton.setVisibility(View.GONE);
                binding.swapOption.setVisibility(View.GONE);
                binding.mergeOption.setVisibility(View.GONE);
                binding.conferenceOption.setVisibility(View.GONE);
                binding.transferOption.setVisibility(View.GONE);
                binding.newCallOption.setVisibility(View.GONE);

                // There are three cases: a conference, a background call without a conference, and
                // a single call. For example, one plain call with conference and transfer enabled
                // in the configuration shows hold, conference and transfer.
                if (callController.getXsiCallManager().hasConference()) {
                    // Here there is a conference going on
                    if (callController.getXsiCallManager().isCallControlEnabled()) {
                        binding.holdButton.setVisibility(View.VISIBLE);
                    }
                    if (callController.getXsiCallManager().hasBackgroundCall()) {
                        // Here there is a background call: transfer / merge enabled
                        if (callController.getUCConfiguration().isXsiTransferCallEnabled()) {
                            binding.transferOption.setVisibility(View.VISIBLE);
                        }
                        // Merge is shown whatever the configuration says. Its click handler checks
                        // hasConference at click time and so calls addParticipant here.
                        binding.mergeOption.setVisibility(View.VISIBLE);
                    } else {
                        // Here there is only a conference: allow to create a new call
                        binding.newCallOption.setVisibility(View.VISIBLE);
                        // With only a conference, the new-call option is relabelled as add
                        // participant. Its click still goes to requestXsiConference.
                        binding.newCallOption.setText(MiscResourceIds.addParticipant);
                        binding.mergeOption.setVisibility(View.GONE);
                    }
                } else if (callController.getXsiCallManager().hasBackgroundCall()) {
                    // Here there is a background call but not a conference
                    // Since the user has control on his calls he can swap calls
                    if (callController.getXsiCallManager().isCallControlEnabled()) {
                        binding.holdButton.setVisibility(View.VISIBLE);
                        binding.swapOption.setVisibility(View.VISIBLE);
                    }
                    if (callController.getUCConfiguration().isXsiTransferCallEnabled()) {
                        binding.mergeOption.setVisibility(View.VISIBLE);
                    }
                    if (callController.getUCConfiguration().isXsiTransferCallEnabled()) {
                        binding.transferOption.setVisibility(View.VISIBLE);
                    }
                } else {
                    // For a single call, hold is shown whatever isCallControlEnabled returns.
                    binding.holdButton.setVisibility(View.VISIBLE);
                    if (callController.getUCConfiguration().isXsiConferenceCallEnabled()) {
                        binding.conferenceOption.setVisibility(View.VISIBLE);
                    }
                    if (callController.getUCConfiguration().isXsiTransferCallEnabled()) {
                        binding.transferOption.setVisibility(View.VISIBLE);
                    }
                }

                // Syncs the hold button's state. onHoldStateChanged posts again through
                // runOnUiThread, which runs at once because this code is already on the UI thread.
                onHoldStateChanged(call);
                // Any earlier waiting-call dialog is closed before a new one may be shown, so
                // repeated refreshes leave at most one open.
                dismissDialog();
                if (incomingCall != null) {
                    showWaitingCallDialog(incomingCall);
                }
            });
        }
    }

    private void rebuildBackgroundCall(XsiCall call) {
        Logger2.debug(LOG_TAG, "[call-fragment] rebuildBackgroundCall()");
        CallScreenBinding binding = requireBinding();
        if (call == null) {
            binding.backgroundCallView.setVisibility(View.GONE);
        } else {
            // The view's tag holds the background call's id and its text holds the display name.
            binding.backgroundCallView.setTag(call.getCallId());
            binding.backgroundCallView.setVisibility(View.VISIBLE);
            binding.backgroundCallText.setText(call.getDisplayName());
        }
    }

    private void bindCallInfo(XsiCall call) {
        CallScreenBinding binding = requireBinding();
        binding.displayName.setText(call.getDisplayName());
        binding.phoneNumber.setText(call.getDisplayNumber());
        // A conference gets the default avatar. Any other call has its image looked up from its
        // display name and number.
        if (call.isConference()) {
            callController.displayDefaultImage(binding.avatar);
        } else {
            callController.displayImage(call.getDisplayName(), call.getDisplayNumber(), null, binding.avatar);
        }
        // While the call is alerting, the timer field shows a status string until onTimeChanged
        // writes a clock value over it.
        if (call.isAlerting()) {
            binding.timer.setText(MiscResourceIds.alertingStatus);
        }
    }

    @Override
    public void onHoldStateChanged(XsiCall call) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                CallScreenBinding binding = requireBinding();
                // Remote hold is checked first. Held remotely shows the button selected but
                // disabled, held locally shows it selected and enabled, and otherwise it is
                // unselected and enabled.
                if (call.isRemotelyHeld()) {
                    binding.holdButton.setEnabled(false);
                    binding.holdButton.setSelected(true);
                } else if (call.isHeld()) {
                    binding.holdButton.setEnabled(true);
                    binding.holdButton.setSelected(true);
                } else {
                    binding.holdButton.setEnabled(true);
                    binding.holdButton.setSelected(false);
                }
            });
        }
    }

    private void showTransferOptions() {
        // With no background call there is no choice to offer, so the transfer request goes
        // straight to the controller.
        if (!callController.getXsiCallManager().hasBackgroundCall()) {
            callController.requestXsiTransfer();
            return;
        }

        ArrayList<CallMenuItem> items = new ArrayList<>();
        FragmentActivity activity = getActivity();
        // The menu is built only while an activity is attached and the fragment is not detached.
        if (activity == null || isDetached()) {
            return;
        }
        XsiCall backgroundCall = callController.getXsiCallManager().getBackgroundCall();
        String format;
        try {
            // If formatting the string with the background caller's name throws, the unformatted
            // string is used instead.
            format = getString(MiscResourceIds.transferToUser, backgroundCall.getDisplayName());
        } catch (Exception e) {
            format = getString(MiscResourceIds.transferToUser);
        }
        // Action ids: 0 = transfer to the background call, 1 = transfer through the controller
        if (!backgroundCall.isConference()) {
            // A background conference is not offered as a direct transfer target, so only the
            // transfer-to-number item is listed.
            items.add(new CallMenuItem(format, 0));
        }
        items.add(new CallMenuItem(getString(MiscResourceIds.transferToNumber), 1));
        CallMenuAdapter adapter = new CallMenuAdapter(activity, items);
        ListView listView = new ListView(activity);
        listView.setDivider(ContextCompat.getDrawable(Objects.requireNonNull(getContext()), ColorRes.dividerRes));
        // The list uses a one-pixel divider drawn with the divider resource.
        listView.setDividerHeight(1);
        listView.setCacheColorHint(ContextCompat.getColor(Objects.requireNonNull(getContext()), ColorRes.cacheColorHintRes));
        listView.setAdapter(adapter);
        CallDialog.Builder builder = new CallDialog.Builder(activity);
        builder.setTitle(MiscResourceIds.transferOptionsTitle)
                .setView(listView)
                .setCancelable(true)
                .setCanceledOnTouchOutside(true);
        CallDialog optionsDialog = builder.create();
        // Looks up the tapped item's action id, starts the matching transfer, and then closes the
        // options dialog for either choice.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            CallMenuItem item = Objects.requireNonNull(adapter.getItem(position));
            int actionId = item.getCallOption();
            if (actionId == 0) {
                callController.getXsiCallManager().startTransferToBackgroundCall(getActivity());
            } else if (actionId == 1) {
                callController.requestXsiTransfer();
            }
            optionsDialog.dismiss();
        });
        optionsDialog.show();
    }

    private void bindMainButtons() {
        CallScreenBinding binding = requireBinding();
        // Tapping the popup backdrop closes the popup.
        binding.popUpContainer.setOnClickListener(view -> hideControls());
        binding.holdButton.setOnClickListener(view -> {
            callController.getXsiCallManager().toggleHold();
            hideControls();
        });
        bindTransferButtons();
        binding.endCallButton.setOnClickListener(view -> {
            hideControls();
            // Controls are hidden before the end-call request goes to the manager.
            callController.getXsiCallManager().endCall(getActivity());
        });
    }

    private void bindTransferButtons() {
        CallScreenBinding binding = requireBinding();
        binding.moreButton.setOnClickListener(view -> {
            // The more button toggles the popup. It closes it when visible and otherwise shows
            // both the backdrop container and the popup.
            if (requireBinding().morePopUp.getVisibility() == View.VISIBLE) {
                hideControls();
            } else {
                requireBinding().popUpContainer.setVisibility(View.VISIBLE);
                requireBinding().morePopUp.setVisibility(View.VISIBLE);
            }
        });

        binding.transferOption.setOnClickListener(view -> {
            showTransferOptions();
            // Shows the transfer options, or asks for a transfer directly, and then collapses the
            // popup.
            hideControls();
        });
        binding.conferenceOption.setOnClickListener(view -> {
            callController.requestXsiConference();
            hideControls();
        });
        binding.newCallOption.setOnClickListener(view -> {
            // Uses the same conference request as the conference option. The two differ only in
            // when updateUI shows them.
            callController.requestXsiConference();
            hideControls();
        });
        binding.swapOption.setOnClickListener(view -> {
            callController.getXsiCallManager().swap(getActivity());
            hideControls();
        });

        binding.mergeOption.setOnClickListener(view -> {
            // Checks at click time whether a conference exists. If so the background call is added
            // as a participant, and if not the two calls are merged.
            if (callController.getXsiCallManager().hasConference()) {
                callController.getXsiCallManager().addParticipant(getActivity());
            } else {
                callController.getXsiCallManager().merge(getActivity());
            }
            hideControls();
        });
    }

    private void hideControls() {
        // Checks the field directly rather than calling requireBinding, so a late call after the
        // view is gone does nothing instead of throwing.
        if (binding != null) {
            ScrollView morePopUp = requireBinding().morePopUp;
            if (morePopUp != null) {
                morePopUp.setVisibility(View.GONE);
            }
            LinearLayout popUpContainer = requireBinding().popUpContainer;
            if (popUpContainer != null) {
                popUpContainer.setVisibility(View.GONE);
            }
        }
    }

    private void dismissDialog() {
        // Reads the field into a local before dismissing. The field is set to null whether or not
        // a dialog existed.
        Dialog current = dialog;
        if (current != null) {
            current.dismiss();
        }
        dialog = null;
    }

    private void showWaitingCallDialog(XsiCall call) {
        // Throws if the fragment has no activity. updateUI only reaches this through runOnUiThread
        // on an existing activity.
        FragmentActivity activity = Objects.requireNonNull(getActivity());
        View callView = DialogHelper.inflateCallView(activity);
        CallDialog waitingDialog = DialogHelper.buildCallDialog(getActivity(), callView);
        View.OnClickListener acceptListener = v -> {
            // Each button closes the dialog first and then accepts or declines the waiting call by
            // its id. The listener passed between them is null.
            waitingDialog.dismiss();
            CallController.getInstance()
                    .getXsiCallManager()
                    .acceptWaitingCall(getActivity(), call.getCallId());
        };
        View.OnClickListener declineListener = v -> {
            waitingDialog.dismiss();
            CallController.getInstance()
                    .getXsiCallManager()
                    .declineIncomingCall(call.getCallId());
        };
        DialogHelper.configureCallDialog(false,
                call.getDisplayName(),
                call.getDisplayNumber(),
                callView,
                acceptListener,
                null,
                declineListener);
        // Kept so a later dismissDialog, from a refresh or from onWaitingCallTerminated, can close
        // it.
        dialog = waitingDialog;
        waitingDialog.show();
    }

    @Override
    public void onTimeChanged(String clockTime) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                // The binding field is read with a null check instead of through requireBinding,
                // so clock ticks that arrive after the view is destroyed are ignored.
                TextView timer = binding != null ? binding.timer : null;
                if (timer != null) {
                    timer.setText(clockTime);
                }
            });
        }
    }

    @Override
    public void onWaitingCallTerminated() {
        // Closes the tracked waiting-call dialog, if any, and clears the field.
        dismissDialog();
    }
}
