/*
 * Dialog that lists availability choices and applies the one tapped. buildPresenceOptions builds
 * the list from feature flags: an SCF set when Utils.isPresenceActive(), otherwise automatic,
 * online, away and busy plus entries from the nordicPresence array, with type 2 header rows.
 * onClick maps the tapped position to one of three actions: clearing the presence through
 * deletePresence, sending an edited clone through sendPresence, or fetching personal-assistant
 * data and opening PresenceAdvanceFragment. Request type 2 is used when nordic presence is off;
 * otherwise it is 4 when alert-me-first is enabled and 3 when not. The network callbacks close the
 * progress dialog, then dismiss the fragment, show a compatibility dialog for status 1000013, or
 * offer a retry.
 */
package org.belrito.iris.fragments;

import app.log.Logger2;

import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import app.analytics.AnalyticsTracker;
import app.chat.callback.ScfModuleManager;
import app.contacts.FeatureFlags;
import app.contacts.PresenceManager2;

import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.request.AlertMeFirst;
import com.belrito.android.umslibrary.response.UMSResponse;
import com.belrito.ucaas.beta.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.activity.BaseIrisActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.PresenceAdapter;
import org.belrito.iris.customviews.WrapContentLinearLayoutManager;
import org.belrito.iris.util.Utils;

/** 
 * Base class for the Dialog fragment that will show the different Availability options in a Presence.
 */
public class SetAvailabilityFragment   extends BaseDialogFragment
        implements View.OnClickListener, DialogInterface.OnDismissListener {

    public static final String TAG = SetAvailabilityFragment.class.getSimpleName();

    /** The main view of the fragment.  Must be set during create content view. */
    private View rootView;
    /** A reference to an external dismiss listener that we optionally set before we appear. */
    private DialogInterface.OnDismissListener dismissListener;
    /** An instance of our recycler view that we populate with the options. */
    private RecyclerView recyclerView;    
    /** The adapter created in setupList. */
    private PresenceAdapter adapter;
    /** A list of presence items that will be populated. */
    private List<PresenceBean> presenceItems;    

    /**
     * Calls deletePresence with the given request type and tracks a clear event. onClick uses it
     * for the automatic row.
     */
    private void setPresence(int type) {
        Utils.showProgress(getActivity(), "");
        AnalyticsTracker.getInstance().trackLabeledEvent("Presence", "Availability", "clear");
        PresenceManager2.getInstance().deletePresence(type, new Callback() {

            // All UI work from this callback is posted through runOnUiThreadIfActive.
            private void onSetSucceeded() {
                runOnUiThreadIfActive(() -> dismissAfterSuccess());
            }

            // Refreshes the home screen first when hosted by HomeScreenActivity, then closes the
            // progress dialog and this fragment.
            private void dismissAfterSuccess() {
                if (getActivity() != null && getActivity() instanceof HomeScreenActivity)
                    ((HomeScreenActivity) getActivity()).refreshHome();
                Utils.dismissDialog();
                dismiss();
            }

            private void showCompatibilityError(Response response) {
                Utils.dismissDialog();
                Logger2.debug(TAG, "Error in set presence (V3 and V4 compatability error) : " + response.code() + "::" + response.message());
                if (getActivity() != null)
                    ((BaseIrisActivity)getActivity()).showConfirmDialog(getString(R.string.error),
                            getString(R.string.presence_v3_v4_compatability_issue),
                            getString(R.string.ok), null, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
            }

            // Retry calls setPresence again with the same type, which shows progress again and
            // registers a new callback.
            private void showRetryDialog(int requestType) {
                Utils.dismissDialog();
                if (getActivity() != null && getActivity() instanceof HomeScreenActivity)
                    ((HomeScreenActivity) getActivity()).showConfirmDialog(getString(R.string.error),
                            getString(R.string.nordic_set_presence_fails),
                            getString(R.string.retry), getString(R.string.cancel), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == android.content.DialogInterface.BUTTON_POSITIVE)
                                        setPresence(requestType);
                                    dialog.dismiss();
                                }
                            });
            }

            private void onSetFailed() {
                runOnUiThreadIfActive(() -> showRetryDialog(type));
            }

            @Override
            public void onResponse(Call call, Response response) {
                // A successful HTTP reply with no body counts as a failure here, unlike in
                // sendPresence.
                if (response.isSuccessful() && response.body() != null) {
                    // Starts as the HTTP code, e.g. "200", and is replaced by the body's status
                    // code. If the body is not a UMSResponse or has no status, the exception is
                    // logged and "200" is kept, which matches none of the checks below and so
                    // counts as success.
                    String errorCode = String.valueOf(response.code());
                    try {
                        UMSResponse body = (UMSResponse) response.body();
                        errorCode = body.getStatus().getCode();
                    } catch (Exception e) {
                        Logger2.errorWithCause(TAG, e.getMessage(), e);
                    }

                    // 1000013 shows the compatibility dialog without a retry. 1000005 and 1000004
                    // lead to the retry dialog, and any other code is success.
                    if ("1000013".equalsIgnoreCase(errorCode)) {
                        runOnUiThreadIfActive(() -> showCompatibilityError(response));
                    } else if (!"1000005".equalsIgnoreCase(errorCode) &&
                            !"1000004".equalsIgnoreCase(errorCode)) {
                        onSetSucceeded();
                    } else {
                        onSetFailed();
                    }
                } else {
                    onSetFailed();
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                // Network failures go to the same retry dialog as the error codes.
                onSetFailed();
            }
        });
    }

    /** 
     * Fetches the personal assistant settings and then shows the presence details.
     */
    final void fetchPersonalAssistant(PresenceBean presence) {
        // PersonalAssistantCallback closes this progress dialog in both onNext and onError.
        Utils.showProgress(getActivity(), "");
        PresenceManager2.getInstance().fetchPersonalAssistant(new PersonalAssistantCallback(this, presence));
    }

    /**
     * Rebuilds presenceItems from scratch on each call and also returns it. onClick receives
     * positions in this list, so the order of the adds decides what each position means.
     */
    private List<PresenceBean> buildPresenceOptions() {
        presenceItems = new ArrayList<>();

        // SCF mode returns early with one type 2 title row followed by seven type 1 time options,
        // and onClick handles this list separately.
        if (Utils.isPresenceActive()) {
            // Scf
            presenceItems.add(new PresenceBean(getString(R.string.scf_presence_title), 2));
            presenceItems.add(new PresenceBean(getString(R.string.scf_presence_time_off), 1));
            presenceItems.add(new PresenceBean(getString(R.string.scf_presence_time_half), 1));
            presenceItems.add(new PresenceBean(getString(R.string.scf_presence_time_one), 1));
            presenceItems.add(new PresenceBean(getString(R.string.scf_presence_time_two), 1));
            presenceItems.add(new PresenceBean(getString(R.string.scf_presence_time_four), 1));
            presenceItems.add(new PresenceBean(getString(R.string.scf_presence_time_eight), 1));
            presenceItems.add(new PresenceBean(getString(R.string.scf_presence_time_day), 1));
            return presenceItems;
        }

        // With this header present, automatic moves from position 0 to position 1. onClick tests
        // for that case with the same three conditions.
        if (isNordicPresenceEnabled() && isPersonalAssistantEnabled() && Utils.isPersonalAssistantEnabled()) {
            Logger2.debug(TAG, "Nordic Presence Supported and Personal Assistant enabled showing Standard Options Header");

            PresenceBean presenceHeader = new PresenceBean();
            presenceHeader.setShow(getString(R.string.status_default_presence_label));
            presenceHeader.setType(2);
            //adding Header
            presenceItems.add(presenceHeader);
        }

        //Adding "automatic" option for Presence
        PresenceBean automatic = new PresenceBean();
        // No priority is set for automatic, because onClick identifies it by position rather than
        // by content.
        automatic.setShow(getString(R.string.status_automatic));
        automatic.setType(1);
        presenceItems.add(automatic);

        PresenceBean onlineStatus = new PresenceBean();
        onlineStatus.setShow(getString(R.string.status_online));
        onlineStatus.setType(1);
        // Priorities are online -10, away -30 and busy 100. setPresenceByIndex copies the tapped
        // row's priority into the request.
        onlineStatus.setPriority(-10);
        presenceItems.add(onlineStatus);

        PresenceBean awayStatus = new PresenceBean();
        awayStatus.setShow(getString(R.string.status_away));
        awayStatus.setType(1);
        awayStatus.setPriority(-30);
        presenceItems.add(awayStatus);

        PresenceBean busyStatus = new PresenceBean();
        busyStatus.setShow(getString(R.string.status_busy));
        busyStatus.setType(1);
        busyStatus.setPriority(100);
        presenceItems.add(busyStatus);

        // The configurable entries are added whenever Utils.isPersonalAssistantEnabled() holds,
        // but their header only when nordic presence is on and the manager is operating as well.
        if (Utils.isPersonalAssistantEnabled()) {
            if (isNordicPresenceEnabled() && isPersonalAssistantEnabled()) {
                Logger2.debug(TAG, "Nordic Presence Supported and Personal Assistant enabled showing Configurable Options and Header");

                //Adding options header
                PresenceBean nordicHeader = new PresenceBean();
                nordicHeader.setShow(getString(R.string.status_nordic_presence_label));
                nordicHeader.setType(2);
                presenceItems.add(nordicHeader);
            }

            //Add nordic availabilities
            TypedArray nordicPresence = getResources().obtainTypedArray(R.array.nordicPresence);
            int length = nordicPresence.length();
            // The array holds label and priority pairs: the even index is the label and the next
            // index its priority, defaulting to -1 when it is not an integer. A six-entry array
            // therefore gives three options.
            for (int i = 0; i < length; i = i + 2) {
                PresenceBean presence = new PresenceBean();
                presence.setShow(nordicPresence.getString(i));
                presence.setPriority(nordicPresence.getInt(i + 1, -1));
                presence.setType(1);
                presenceItems.add(presence);
            }
            // The TypedArray is handed back to the framework here and must not be read afterwards.
            nordicPresence.recycle();
        }

        return presenceItems;
    }

    private boolean isNordicPresenceEnabled() {
        return FeatureFlags.getInstance().isPresenceAggregationV3Enabled();
    }

    /**
     * Reports whether PresenceManager2 is operating. Utils.isPersonalAssistantEnabled() is a
     * separate check that is often combined with this one.
     */
    private boolean isPersonalAssistantEnabled() {
        return PresenceManager2.getInstance().isOperating();
    }

    /**
     * Success closes the progress dialog and this fragment. Failure closes only the progress
     * dialog and leaves the list open for another choice.
     */
    private void onPresenceSetResult(boolean success) {
        if (success) {
            Utils.dismissDialog();
            dismiss();
        } else {
            Utils.dismissDialog();
        }
    }

    /**
     * Passed to ScfModuleManager.setPresence as the result callback, and posts the result through
     * runOnUiThreadIfActive.
     */
    private void onPresenceEditResult(boolean success) {
        runOnUiThreadIfActive(() -> onPresenceSetResult(success));
    }

    /**
     * Opens PresenceAdvanceFragment as a child dialog with the bean applied. Without a
     * BaseIrisActivity host nothing is shown, though the progress dialog opened by
     * fetchPersonalAssistant has already been closed by the callback.
     */
    final void showPresenceDetails(PresenceBean presence) {
        PresenceAdvanceFragment presenceFragment = new PresenceAdvanceFragment();
        presenceFragment.applyPresence(presence);
        BaseIrisActivity activity = getBaseActivity();

        if (activity != null) {
            activity.getDialogManager().showDialog(presenceFragment,
                    getChildFragmentManager(), PresenceAdvanceFragment.TAG);
        }
    }

    /**
     * Sends a copy of the current presence that takes only the tapped row's display value and
     * priority, and clears the expiry, the transfer number and the personal-assistant flag. With
     * isStandardPresence true, alert-me-first and ring splash are nulled. With false, ring splash
     * is set off and the current alert-me-first is kept.
     */
    private void setPresenceByIndex(int type, int index, boolean isStandardPresence) {
        Utils.showProgress(getActivity(), "");
        AnalyticsTracker.getInstance().trackLabeledEvent("Presence", "Availability", "set");
        PresenceBean nordicPresence = presenceItems.get(index);
        PresenceBean presenceV3V4 = PresenceManager2.getInstance().getPresence();
        PresenceBean newPresence = nordicPresence;
        try {
            // If cloning throws, the exception is swallowed and the bare list bean is sent
            // instead. This includes the case where no current presence is held and clone() is
            // called on null.
            PresenceBean updated = (PresenceBean) presenceV3V4.clone();
            updated.setPaEnabled(false);
            updated.setShow(PresenceManager2.getDisplayShow(nordicPresence));
            updated.setPriority(nordicPresence.getPriority());
            updated.setExpTime(null);
            updated.setAttendantNumber(null);
            if (isStandardPresence) {
                updated.setAlertMeFirst(null);
                updated.setRingSplash(null);
            } else
                updated.setRingSplash(false);
            newPresence = updated;
        } catch (Exception ignored) { }
        sendPresence(type, newPresence, false);
    }

    /**
     * Sends newPresence with the given request type, and isPresenceNordic is only carried through
     * to a retry. A reply that is not an error stores newPresence as the user's presence locally
     * before closing, so the stored value is what was sent.
     */
    private void sendPresence(int type, PresenceBean newPresence, boolean isPresenceNordic) {
        PresenceManager2.getInstance().setPresence(type, newPresence, new Callback() {

            private void onSetSucceeded() {
                runOnUiThreadIfActive(() -> dismissAfterSuccess());
            }

            private void dismissAfterSuccess() {
                if (getActivity() != null && getActivity() instanceof HomeScreenActivity)
                    ((HomeScreenActivity) getActivity()).refreshHome();
                Utils.dismissDialog();
                dismiss();
            }

            private void showCompatibilityError(Response response) {
                Utils.dismissDialog();
                Logger2.debug(TAG, "Error in set presence (V3 and V4 compatability error) : " + response.code() + "::" + response.message());
                ((BaseIrisActivity)getActivity()).showConfirmDialog(getString(R.string.error),
                        getString(R.string.presence_v3_v4_compatability_issue),
                        getString(R.string.ok), null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            }

            // Retry resends the same bean and type through a fresh sendPresence call.
            private void showRetryDialog(int requestType, PresenceBean presence, boolean isPresenceNordic) {
                Utils.dismissDialog();
                if (getActivity() != null && getActivity() instanceof HomeScreenActivity)
                ((HomeScreenActivity) getActivity()).showConfirmDialog(getString(R.string.error),
                        getString(R.string.nordic_set_presence_fails),
                        getString(R.string.retry), getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == android.content.DialogInterface.BUTTON_POSITIVE) {
                                    sendPresence(requestType, presence, isPresenceNordic);
                                }
                                dialog.dismiss();
                            }
                        });;
            }

            @Override
            public void onResponse(Call call, Response response) {
                // A successful HTTP reply with no body still reaches the code checks. getStatus
                // throws on the null body, the HTTP code such as "200" stays as errorCode, and the
                // reply counts as success.
                if (response.isSuccessful()) {
                    String errorCode = String.valueOf(response.code());
                    try {
                        UMSResponse body = (UMSResponse) response.body();
                        errorCode = body.getStatus().getCode();
                    } catch (Exception e) {
                        Logger2.errorWithCause(TAG, e.getMessage(), e);
                    }
                    // Same mapping as the clear request: 1000013 shows the compatibility dialog,
                    // 1000005 or 1000004 offers a retry, and anything else is success.
                    if ("1000013".equalsIgnoreCase(errorCode)) {
                        runOnUiThreadIfActive(() -> showCompatibilityError(response));
                    } else if ("1000005".equalsIgnoreCase(errorCode) ||
                            "1000004".equalsIgnoreCase(errorCode)) {
                        onSetFailed();
                    } else {
                        // Assume success.
                        PresenceManager2.getInstance().setUserPresence(newPresence);
                        onSetSucceeded();
                    }
                } else {
                    onSetFailed();
                }
            }

            private void onSetFailed() {
                runOnUiThreadIfActive(() -> showRetryDialog(type, newPresence, isPresenceNordic));
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                onSetFailed();
            }
        });
    }

    /** Called to get views ready or anything that needs to happen before we populate the list. */
    public void initViews(View rootView) {
        // The title, icon and action visibility go through BaseDialogFragment setters.
        // recyclerView must be bound here before setupList uses it.
        setTitleResource(R.string.availability_header);
        setNavigationIconResource(2131230823);
        setActionVisibility(View.GONE);
        recyclerView = rootView.findViewById(R.id.recycler_view);
    }

    /**
     * Called when we should populate/setup the list.
     * Setup the recyclerview with sensible defaults.
     * Subclasses can override {@link #onListReady()} or {@link #onSetupComplete()} to perform
     * any additional steps.
     */
    public void setupList() {

        presenceItems = buildPresenceOptions();
        adapter = new PresenceAdapter(getActivity(),presenceItems);
        // Row taps arrive in this fragment's onClick.
        adapter.setClickListener(this);

        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(getAppContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    /** For subclasses, allows you to perform any additional setup steps. */
    public void onListReady() {

    }

    /**
     * Sets the presence from the personal assistant values in the bundle.
     * @param bundle the personal assistant values to apply.
     */
    public void setPresenceFromArgs(Bundle bundle) {
        // Builds the request from bundle keys. Missing keys give priority 0, null strings and
        // false booleans.
        Utils.showProgress(getActivity(), "");
        PresenceBean nordicPresence = new PresenceBean();
        nordicPresence.setPriority(bundle.getInt("key_priority"));
        // getDisplayShow receives the bean after its priority has been set, so these two lines
        // must stay in this order.
        nordicPresence.setShow(PresenceManager2.getDisplayShow(nordicPresence));
        nordicPresence.setExpTime(bundle.getString("key_expiration_time"));
        nordicPresence.setAttendantNumber(bundle.getString("key_call_transfer_number"));
        nordicPresence.setRingSplash(bundle.getBoolean("key_ring_splash"));
        nordicPresence.setPaEnabled(true);
        PresenceBean presence = PresenceManager2.getInstance().getPresence();
        PresenceBean newPresence = nordicPresence;
        try {
            // The clone of the current presence is preferred. If cloning throws, the standalone
            // bean built above is sent, and that bean has no alert-me-first set here.
            PresenceBean updated = (PresenceBean) presence.clone();
            updated.setShow(nordicPresence.getShowValue());
            updated.setPriority(nordicPresence.getPriority());
            updated.setExpTime(bundle.getString("key_expiration_time"));
            updated.setAttendantNumber(bundle.getString("key_call_transfer_number"));
            updated.setRingSplash(bundle.getBoolean("key_ring_splash"));
            updated.setPaEnabled(true);
            // With advanced personal-assistant mode on, alert-me-first is sent only when the
            // bundle flags an explicit change and is nulled otherwise. Without advanced mode it is
            // always built from the bundle, defaulting to inactive and 0 rings.
            if (Utils.isAlertMeFirstEnabled()) {
                // Do this only if user has explicitly changed alert info.
                if (FeatureFlags.getInstance().isPersonalAssistantAdvanced() && !bundle.getBoolean("key_alert_me_first_changed", false)) {
                    Logger2.debug(TAG, "Alert me first not changed explicitly");
                    updated.setAlertMeFirst(null);
                } else {
                    AlertMeFirst alertMeFirst = new AlertMeFirst();
                    alertMeFirst.setActive(bundle.getBoolean("key_alert_me_first_is_active", false));
                    alertMeFirst.setNumberOfRings(bundle.getInt("key_alert_me_first_number_of_rings", 0));
                    updated.setAlertMeFirst(alertMeFirst);
                }
            }
            newPresence = updated;
        } catch (Exception ignored) { }
        // Uses request type 4 when alert-me-first is supported, otherwise 3. Type 2 is never used
        // on this path.
        if(Utils.isAlertMeFirstEnabled()){
            sendPresence(4, newPresence, true);
        } else {
            sendPresence(3, newPresence, true);
        }
    }

    /** For subclasses, called after the list has been set up. */
    public void onSetupComplete() {

    }

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent. The analytics screen is tracked each time the content view is
        // created.
        rootView = inflater.inflate(R.layout.fragment_set_my_availability, null, false);
        AnalyticsTracker.getInstance().trackScreen("Set My Availability");
        return rootView;
    }

    @Override
    public void onClick(View view) {
        // Only taps on a row parent are handled, and any other view id is ignored.
        if (R.id.presence_list_parent == view.getId()) {
            // Position is stored in the view so we are able to avoid actually asking the
            // recycler view for what the item position is.
            TextView valueView = view.findViewById(R.id.title);
            int position = (int) valueView.getTag();
            // In SCF mode only type 1 rows act, sent through ScfModuleManager with
            // onPresenceEditResult as the callback. Title rows do nothing, and the rest of this
            // method is skipped.
            if (Utils.isPresenceActive()) {
                PresenceBean clicked = presenceItems.get(position);
                if (clicked.getType() == 1) {
                    Utils.showProgress(getActivity(), "");
                    ScfModuleManager.getInstance().setPresence(clicked, this::onPresenceEditResult);
                }
                return;
            }
            // Position 0 clears the presence. It is the automatic row when no standard header was
            // added, and the header row itself when one was.
            if (position == 0) {
                if (isNordicPresenceEnabled()) {
                    if (Utils.isAlertMeFirstEnabled()) {
                        setPresence(4);
                    } else {
                        setPresence(3);
                    }
                } else {
                    setPresence(2);
                }
            } else if (isNordicPresenceEnabled() && isPersonalAssistantEnabled() && Utils.isPersonalAssistantEnabled() && position == 1) {
                // Automatic
                if (isNordicPresenceEnabled()) {
                    // Reached for position 1 when the standard header sits at position 0, so this
                    // is the automatic row, e.g. in [header, automatic, online, away, busy, ...].
                    // It clears the presence with the same type rule.
                    if(Utils.isAlertMeFirstEnabled()){
                        setPresence(4);
                    }else{
                        setPresence(3);
                    }
                } else {
                    setPresence(2);
                }
            } else {
                // Remaining positions are looked up in presenceItems, and isVisiblePriority
                // decides between the personal-assistant flow and a direct set.
                PresenceBean selectedPA = presenceItems.get(position);
                if (PresenceManager2.getInstance().isVisiblePriority(selectedPA)) {
                    if (isNordicPresenceEnabled() && isPersonalAssistantEnabled()) {
                        // With nordic presence on and the manager operating, the bean's
                        // personal-assistant data is fetched first and the change is finished in
                        // PresenceAdvanceFragment. When the current status cannot be displayed,
                        // the details open directly.
                        PresenceBean currentPresence = PresenceManager2.getInstance().getPresence();
                        String statusDisplay = currentPresence != null ? PresenceManager2.getStatusDisplay(currentPresence) : null;
                        if (TextUtils.isEmpty(statusDisplay)) {
                            //Presence may not have been fetched yet
                            showPresenceDetails(selectedPA);
                        } else if (currentPresence.getPriority() != 0 &&
                                selectedPA.getPriority() == currentPresence.getPriority()) {
                            //Try to set the same expires time
                            if (!TextUtils.isEmpty(currentPresence.getExpTime()))
                                selectedPA.setExpTime(currentPresence.getExpTime());
                            // Reselecting the current non-zero priority copies its expiry time
                            // onto the list bean itself, so the value stays in presenceItems.
                            fetchPersonalAssistant(selectedPA);
                        } else {
                            fetchPersonalAssistant(selectedPA);
                        }
                    } else if (isNordicPresenceEnabled()) {
                        // Without the manager operating, the visible status is sent directly with
                        // ring splash off.
                        if (Utils.isAlertMeFirstEnabled()) {
                            setPresenceByIndex(4, position, false);
                        } else {
                            setPresenceByIndex(3, position, false);
                        }
                    } else {
                        setPresenceByIndex(2, position, false);
                    }
                } else {
                    // Rows that isVisiblePriority rejects are sent as standard presence, with
                    // alert-me-first and ring splash removed.
                    if (isNordicPresenceEnabled()) {
                        if (Utils.isAlertMeFirstEnabled()) {
                            setPresenceByIndex(4, position, true);
                        } else {
                            setPresenceByIndex(3, position, true);
                        }
                    } else {
                        setPresenceByIndex(2, position, true);
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Same frameless style and app dialog theme as AddGroupFragment.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppDialogTheme);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The external listener runs before the base class handles the dismissal.
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: initViews binds the recyclerView that setupList fills, and the two hooks
        // run only after the adapter is attached.
        initViews(view);
        setupList();
        onListReady();
        onSetupComplete();
    }

}
