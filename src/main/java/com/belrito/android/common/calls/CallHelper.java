/*
 * Turns a dial request (a number string, optional conference data and a URL flag) into an outgoing
 * call by one of several routes, using the bound Activity for dialogs, toasts and strings. Public
 * entry points wrap their arguments in PhoneNumber and funnel into the private makeVoiceCall or
 * makeVideoCall. Those first divert feature access codes during a native call, may show a dual
 * persona choice, then gate through shouldMakeCall (empty or anonymous number, busy, emergency).
 * Only then do they dispatch on an integer option, whose meaning the ask menu's labels fix: 0
 * call-through, 1 callback, 2 native mobile dialer, 3 VoIP, 4 ask, 5 video. Network work runs in
 * AsyncTasks on the thread pool; these share the one progress dialog field, shown in onPreExecute
 * and dismissed in onPostExecute, while settings and state come from the CallController and
 * CallSettings singletons.
 */
package com.belrito.android.common.calls;

import app.config.parser.DualPersonaHelper;
import app.config.parser.TestNumber;
import app.permission.PermissionChecker;
import app.log.Logger2;
import app.log.Toaster;
import app.theme.IntentFactory;
import app.util.SipUtils;
import app.util.TextScriptUtils;
import app.xsi.service.XsiClient;
import app.xsi.conference.ConferenceUri;
import rest.error.ApiException;
import app.ui.res.ColorRes2;
import app.ui.res.DimenRes;
import app.ui.res.MiscResourceIds;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.LocaleList;
import android.telephony.PhoneNumberUtils;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.belrito.android.common.activity.CallDialog;
import com.belrito.android.common.activity.CallMenuAdapter;
import com.belrito.android.common.activity.CallMenuItem;
import com.belrito.android.common.activity.DialogActivity;
import com.belrito.android.common.activity.view.BrandableEditText;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.connection.Call911Manager;
import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.xsilibrary.core.CallForwardSettings;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.core.MobileAlertNumber;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class CallHelper {
	public static final String TAG = "CallHelper";
	/**
	 * Menu ids for the test call chooser only (1000 and 1012); they are far from the 0 to 5 call
	 * options, so the two sets cannot be confused in a switch.
	 */
	public static final int CONTACT_COMMAND_CALL = 1000;
	public static final int CONTACT_COMMAND_VIDEO_CALL = CONTACT_COMMAND_CALL + 12;
	
	/**
	 * Host for dialogs, toasts and string lookups; a null value is treated like a finishing
	 * activity by isActivityFinishing, so the dialog builders bail out instead of failing.
	 */
	private Activity activity;
	/**
	 * One progress dialog shared by every task; showProgressDialog replaces the reference, so
	 * dismissProgressDialog acts only on the most recently shown one.
	 */
	private ProgressDialog dialog;
	
	public CallHelper(Activity activity) {
		this.activity = activity;
	}
	
	/**
	 * Asks for the user's own number when none is stored, then starts a call-through to
	 * calledParty with it. calledParty has already been reduced to a dial string by
	 * handleCallThrough.
	 */
	private void createOwnNumberDialog(final String calledParty) {
		if (isActivityFinishing()) {
			return;
		}
		final BrandableEditText input = new BrandableEditText(activity);
		input.setInputType(InputType.TYPE_CLASS_PHONE);
		input.setHint(MiscResourceIds.ownNumberHint);
			
		LinearLayout layout = new LinearLayout(activity);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
			
		int padding = SipUtils.getDimensionPixelOffset2(activity, DimenRes.dialogPadding);
		layout.setPadding(0, padding, 0, padding);
		layout.addView(input, lp);
		
		CallDialog.Builder builder = new CallDialog.Builder(activity).setTitle(MiscResourceIds.ownNumberTitle)
                .setView(layout)
                .setCancelable(true).setPositiveButton(MiscResourceIds.ownNumberConfirm,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            	String callingParty = input.getText().toString();
                            	// Empty input places no call, but the keyboard is still hidden
                            	// below.
                            	if (!TextUtils.isEmpty(callingParty)) {
    		                		// A leading '1' is taken as a country code needing '+', e.g.
    		                		// "15551234567" becomes "+15551234567"; other input is used as
    		                		// typed.
    		                		if (callingParty.charAt(0) == '1') {
    		                			callingParty = "+" + callingParty;
    		                		}
    		                		
    		                		// The entered number is stored only when the configuration
    		                		// shows the user's number; otherwise it is used for this one
    		                		// call and the dialog appears again next time.
    		                		if (CallController.getInstance().getUCConfiguration().isMyTelephoneNumberShown()) {
		                				CallSettings cSettings = CallSettings.getInstance();
		                				cSettings.setOwnPhoneNumber(callingParty);
    		                		}
    		                		
		                			CallThroughTask task = new CallThroughTask(callingParty, calledParty);
		                			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		                		}
		                		SipUtils.hideKeyboard(activity, input);
                            }
                        });
		builder.create().show();
	}
	
	private void dismissProgressDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
	
	/**
	 * Builds the option codes with the same conditions and order as handleAsk, except that video
	 * is listed whenever video is available, whatever the number. makeUrlSchemeCall uses it to
	 * check a requested option before honouring it.
	 */
	private ArrayList<Integer> getAvalableCallOptions(final PhoneNumber phoneNumber) {
		ArrayList<Integer> items = new ArrayList<>();
		
		CallSettings callSettings = CallSettings.getInstance();
		
		if (isVoIPCallOptionAvailable()) {
			items.add(3);
			if (CallController.getInstance().isVideoAvailable()) {
				items.add(5);
			}
		}
		
		if (isCallBackCallOptionAvailable(callSettings)) {	
			items.add(1);
		}
		
		if (isCallThroughCallOptionAvailable(phoneNumber, callSettings)) {
			items.add(0);
		}
		
		if (isMobileCallOptionAvailable(phoneNumber)) {
			items.add(2);
		}

		return items;
	}
	
	/**
	 * Call pull and retrieve never go straight to the native dialer: a stored mobile option (2)
	 * becomes ask (4), and every other value passes through, e.g. 3 stays VoIP.
	 */
	private int getCallOptionForCallPullRetrieve() {
		CallSettings callSettings = CallSettings.getInstance();
		int outgoingCallOption = callSettings.getOutgoingCallOption();
		
		if (outgoingCallOption == 2) {
			// Ask the user instead of making a mobile call
			return 4;
		}
		
		return outgoingCallOption;
	}
	
	/**
	 * Picks the configured test number whose language matches the device. The first configured
	 * number is the fallback, and an empty string is returned when none is configured.
	 */
	private String getTestNumber() {
		String testNumber = null;
		List<TestNumber> testNumbers = CallController.getInstance().getUCConfiguration().getTestNumbers();
		// On API 24 and above every preferred locale is tried in order, and the first locale with
		// any match wins. With locales [fr, en] and test numbers [en: A, fr: B] the result is B,
		// because fr is checked first. Older versions check only the single configuration locale.
		if (Build.VERSION.SDK_INT >= 24) {
			LocaleList locales = CallController.getInstance().getContext().getResources().getConfiguration().getLocales();
			for (int i = 0; i < locales.size(); i++) {
				Locale locale = locales.get(i);
				for (TestNumber tn : testNumbers) {
					boolean match = isLocaleMatch(tn, locale);
					if (match) {
						return tn.getNumber();
					}
				}
			}
		}
		else {
			Locale locale = CallController.getInstance().getContext().getResources().getConfiguration().locale;
			for (TestNumber tn : testNumbers) {
				boolean match = isLocaleMatch(tn, locale);
				if (match) {
					testNumber = tn.getNumber();
					break;
				}
			}
		}
		
		// No language matched, including when the API 24 loop found nothing, so the first entry is
		// used.
		if (testNumber == null) {
			
			if (testNumbers.isEmpty()) {
				testNumber = "";
			}
			else {
				testNumber = testNumbers.get(0).getNumber();
			}
		}
		
		return testNumber;
	}
	
	/**
	 * Shows a menu of the options available right now and places the call with the one picked. The
	 * video flag adds the video item even when the number is not voicemail.
	 */
	private void handleAsk(final PhoneNumber phoneNumber, boolean video) {
		Logger2.debug(TAG, "handleAsk");
		
		if (isActivityFinishing()) {
			return;
		}
		
		ArrayList<CallMenuItem> items = new ArrayList<>();
		
		final CallSettings callSettings = CallSettings.getInstance();
		
		if (isVoIPCallOptionAvailable()) {
			items.add(new CallMenuItem(activity.getString(MiscResourceIds.callOptionVoip),
							3));
			// Add video call option into the menu if voice mail is the target number or video was requested
			if (CallController.getInstance().isVideoAvailable()) {
				String voiceMailTestNumber = CallController.getInstance().getUCConfiguration().getVoicemailCenterNumber();
				// && binds tighter than ||, so this reads (voicemail number set and equal to the
				// target) or video requested; either alone adds the video item.
				if (!TextUtils.isEmpty(voiceMailTestNumber) && voiceMailTestNumber.equals(phoneNumber.number) || video) {
					items.add(new CallMenuItem(activity.getString(MiscResourceIds.callOptionVideo),
                            5));
				}
			}
		}
		
		if (isCallBackCallOptionAvailable(callSettings)) {
			items.add(new CallMenuItem(activity.getString(MiscResourceIds.callOptionCallBack),
							1));
		}
		
		if (isCallThroughCallOptionAvailable(phoneNumber, callSettings)) {
			items.add(new CallMenuItem(activity.getString(MiscResourceIds.callOptionCallThrough),
							0));
		}
		
		if (isMobileCallOptionAvailable(phoneNumber)) {
			items.add(new CallMenuItem(activity.getString(MiscResourceIds.callOptionMobile),
							2));
		}
		
		// No route is usable (no permissions, no SIP, nothing shown in the configuration), so a
		// toast replaces the menu.
		if (items.isEmpty()) {
			Toaster.show(activity, activity.getString(MiscResourceIds.noCallOptionsAvailable));
			return;
		}
		
		final CallMenuAdapter adapter = new CallMenuAdapter(activity, items);
		
		ListView listView = new ListView(activity);
		listView.setDivider(ContextCompat.getDrawable(activity, ColorRes2.listDivider));
		listView.setDividerHeight(1);
		listView.setCacheColorHint(ContextCompat.getColor(activity, ColorRes2.listBackground));
		listView.setAdapter(adapter);
		
		CallDialog.Builder builder = new CallDialog.Builder(activity)
                .setTitle(MiscResourceIds.callOptionsTitle)
                .setView(listView)
                .setCancelable(true)
                .setCanceledOnTouchOutside(true);
		
		final CallDialog dialog = builder.create();
		// The pick goes back through makeVoiceCall rather than straight to a handler, so the FAC,
		// dual persona and shouldMakeCall checks run again for the chosen option.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Dismissal goes through the controller so it pairs with
				// showDialogWithProximityChange below.
				CallController.getInstance().dismissDialogWithProximityChange(dialog);
				int callOption = adapter.getItem(position).getCallOption();
				makeVoiceCall(phoneNumber, callOption, false);
			}
		});
		// Cancelling is routed the same way, so every show through the controller gets a matching
		// dismiss whether an item was picked or not.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogI) {
				CallController.getInstance().dismissDialogWithProximityChange(dialogI);
			}
		});

		CallController.getInstance().showDialogWithProximityChange(dialog);
	}
	
	private void handleCallBack(final PhoneNumber phoneNumber) {
		Logger2.debug(TAG, "handleCallBack");
		
		CallBackTask task = new CallBackTask(phoneNumber);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
    /**
     * Call-through: the server hands out a destination that the native dialer calls in place of
     * the real number; see CallThroughTask.
     */
    private void handleCallThrough(PhoneNumber phoneNumber) {
        Logger2.debug(TAG, "handleCallThrough");

		if (!hasMobileCapabilities()) {
			Logger2.debug(TAG, "Can't make a mobile call");
			return;
		}

		CallSettings callSettings = CallSettings.getInstance();
		String callingParty = callSettings.getOwnPhoneNumber();
		final String calledParty = phoneNumber.number;
		
		if (TextUtils.isEmpty(calledParty)) {
            Toaster.show(activity, activity.getString(MiscResourceIds.invalidNumber));
			return;
		}
		
		String sipAddress = calledParty;
		ConferenceUri cData = phoneNumber.conferenceData;
		// Conference data that matches the number supplies the full dial address. An empty address
		// is recomputed once through updateFullAddress.
		if (cData != null && cData.matches(sipAddress)) {
			sipAddress = cData.getFullAddress();
			if (TextUtils.isEmpty(sipAddress)) {
				cData.updateFullAddress();
				sipAddress = cData.getFullAddress();
			}
			
			// A '#' is appended only when the address contains none anywhere, terminating the
			// conference id for the dialer.
			if (!sipAddress.contains("#")) {
				sipAddress += "#";
			}
		}
		// Reduces a SIP style address to its user part and removes visual separators, leaving the
		// digits and dial characters passed to the task.
		String dialString = PhoneNumberUtils.stripSeparators(SipUtils.getUserPart(sipAddress));
		
		// With no stored own number the user is prompted first, and the call starts from that
		// dialog's confirm button.
		if (TextUtils.isEmpty(callingParty)) {
            createOwnNumberDialog(dialString);
		} else {
            callingParty = PhoneNumberUtils.stripSeparators(callingParty);
    		// Same '+' rule as the own number dialog, applied after separators are stripped, e.g.
    		// "1-555-123-4567" becomes "+15551234567".
    		if (callingParty.charAt(0) == '1') {
                callingParty = "+" + callingParty;
    		}
    		
    		CallThroughTask task = new CallThroughTask(callingParty, dialString);
    		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Sends a feature access code (leading '#' or '*') over VoIP while a native call is up, since
	 * the mobile route is busy. A true result tells the caller to stop even if handleVoIP then
	 * refuses for lack of permission or network. The video branch starts the task directly,
	 * skipping makeVideoCall's permission and network checks.
	 */
	private boolean handleFACWhileInMobileCall(PhoneNumber phoneNumber, boolean video) {
		CallController controller = CallController.getInstance();
		if (controller.isSipActive() && controller.isSipConnected() && controller.getUCConfiguration().isVoipShown()
			&&	controller.isNativeCallInProgress() && isFACNumber(phoneNumber.number)) {
			if (video) {
				VoIPCallStartTask task = new VoIPCallStartTask(true, phoneNumber, isFACNumber(phoneNumber.number));
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			else {
				handleVoIP(phoneNumber);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Hands the number to the system dialer through a call intent, after the same conference
	 * expansion and '#' termination as handleCallThrough.
	 */
	private void handleMobile(PhoneNumber phoneNumber) {
		Logger2.debug(TAG, "handleMobile");
		
		if (!hasMobileCapabilities()) {
			Logger2.debug(TAG, "Can't make a mobile call");
			return;
		}
		
		String realPhoneNumber = phoneNumber.number;
		
		ConferenceUri cData = phoneNumber.conferenceData;
		if (cData != null && cData.matches(realPhoneNumber)) {
			realPhoneNumber = cData.getFullAddress();
			
			if (TextUtils.isEmpty(realPhoneNumber)) {
				cData.updateFullAddress();
				realPhoneNumber = cData.getFullAddress();
			}
			
			if (!realPhoneNumber.contains("#")) {
				realPhoneNumber += "#";
			}
		}
		
		// In PhoneNumberUtils ';' is a wait and ',' is a pause, and stripSeparators keeps both.
		// The swap turns waits into timed pauses, e.g. "5551234;987#" becomes "5551234,987#", so
		// the conference digits follow automatically.
		realPhoneNumber = realPhoneNumber.replace(";", ",");
		realPhoneNumber = SipUtils.getUserPart(realPhoneNumber);
		realPhoneNumber = PhoneNumberUtils.stripSeparators(realPhoneNumber);
		// Devices with no app for the call intent get a toast instead of a crash.
		try {
			activity.startActivity(IntentFactory.createCallIntent(realPhoneNumber));
		}
		catch (ActivityNotFoundException e) {
			Toast.makeText(activity, MiscResourceIds.noDialerFound, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Starts a VoIP audio call after the permission and network checks. When VoIP has no usable
	 * network it falls back to the ask menu so the user can pick another route.
	 */
	private void handleVoIP(PhoneNumber phoneNumber) {
		Logger2.debug(TAG, "handleVoIP");
		
		if (!PermissionChecker.hasMicrophonePermission()) {
			// The message names both microphone and phone permissions, although only the
			// microphone permission is checked here.
			String permissions = activity.getString(MiscResourceIds.microphonePermissionName) + ", " +
					activity.getString(MiscResourceIds.phonePermissionName);
			Toaster.show(activity, String.format(activity.getString(MiscResourceIds.missingPermissionsFormat),
					permissions));
        	return;
		}
		
		if (!CallController.getInstance().isVoipOnCellularAndEnabledOrOnWiFI()) {
            Toaster.show(activity, activity.getString(MiscResourceIds.voipNetworkUnavailable));
			handleAsk(phoneNumber, false);
			return;
		}

		VoIPCallStartTask task = new VoIPCallStartTask(false, phoneNumber, isFACNumber(phoneNumber.number));
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Native calls need call permissions, telephony hardware and circuit switched calls enabled in
	 * the configuration; every mobile-based route checks this.
	 */
	private boolean hasMobileCapabilities() {
		CallController controller = CallController.getInstance();
		return PermissionChecker.hasCallPermissions() && SipUtils.hasTelephony(activity)
                && controller.getUCConfiguration().isCallsCircuitSwitchedEnabled();
	}
	
	private boolean isActivityFinishing() {
		return activity == null || activity.isFinishing();
	}

	private boolean isCallBackCallOptionAvailable(CallSettings callSettings) {
		CallController controller = CallController.getInstance();
		return callSettings.canCallBack() && controller.getUCConfiguration().isCallBackShown();
	}
	
	/**
	 * Call-through is never offered for URL numbers, since it needs a dialable destination for the
	 * server.
	 */
	private boolean isCallThroughCallOptionAvailable(final PhoneNumber phoneNumber, CallSettings callSettings) {
		CallController controller = CallController.getInstance();
		return PermissionChecker.hasCallPermissions() && callSettings.canCallThrough() && controller.getUCConfiguration().isCallThroughShown()
						&& !phoneNumber.isURL;
	}
	
	/**
	 * True for a non-empty number starting with '#' or '*', e.g. "*72" but not "72*".
	 */
	public static boolean isFACNumber(String number) {
		return !TextUtils.isEmpty(number) && (number.startsWith("#") || number.startsWith("*"));
	}
	
	/**
	 * Passes the stored language through the Locale constructor so its form matches
	 * Locale.getLanguage before comparing. Any exception, such as the NullPointerException that
	 * new Locale(null) throws, counts as no match.
	 */
	private boolean isLocaleMatch(TestNumber testNumber, Locale locale) {
		try {
			Locale saved = new Locale(testNumber.getLanguage());
			return saved.getLanguage().equals(locale.getLanguage());
		}
		catch (Exception e) {
			
		}
		return false;
	}

	/**
	 * Mobile is hidden for feature access codes, URL numbers and while controller.hasXsiCall() is
	 * true, as well as when mobile capabilities or the configuration rule it out.
	 */
	private boolean isMobileCallOptionAvailable(final PhoneNumber phoneNumber) {
		CallController controller = CallController.getInstance();
		return hasMobileCapabilities() && !controller.hasXsiCall() && !isFACNumber(phoneNumber.number) &&
						controller.getUCConfiguration().isMobileShown() && !phoneNumber.isURL;
	}
	
	/**
	 * VoIP is offered only while no native call is in progress; FAC codes during a native call go
	 * through handleFACWhileInMobileCall instead.
	 */
	private boolean isVoIPCallOptionAvailable() {
		CallController controller = CallController.getInstance();
		return PermissionChecker.hasMicrophonePermission() && controller.isSipActive() && !controller.isNativeCallInProgress()
						&& !controller.hasXsiCall() && controller.getUCConfiguration().isVoipShown();
	}
	
	/**
	 * Flags the next call on the VoIP manager as an echo test, then places it. The audio path goes
	 * straight to handleVoIP, skipping shouldMakeCall, while the video path runs it inside
	 * makeVideoCall. Any other option leaves the flag unset and places nothing.
	 */
	private void makeEchoCall(String calledParty, int callOption) {
		PhoneNumber phoneNumber = new PhoneNumber(calledParty, null, false);
		switch (callOption) {
		case 3:
			CallController.getInstance().getVoipManager().setNextCallIsEcho();
			handleVoIP(phoneNumber);
			break;
		case 5:
			CallController.getInstance().getVoipManager().setNextCallIsEcho();
			makeVideoCall(phoneNumber);
			break;
		}
	}
	
	/**
	 * Returns true only when the caller should go on to dispatch. Every false path has already
	 * shown feedback or rerouted the call itself. The checks form an else-if chain, so the
	 * emergency check is skipped whenever a native call is in progress.
	 */
	private boolean shouldMakeCall(PhoneNumber phoneNumber, boolean bypassEmergencyCheck) {
		CallController controller = CallController.getInstance();
		
		String calledParty = phoneNumber.number;

		// The anonymous label is localised, so the comparison uses the current string resource and
		// ignores case.
		if (TextUtils.isEmpty(calledParty) ||
                calledParty.equalsIgnoreCase(activity.getString(MiscResourceIds.anonymousNumberLabel))) {
            Toaster.show(activity, activity.getString(MiscResourceIds.cannotCallNumber));
			return false;
		}
		
    	// During a native call a new call is allowed only when the controller also has an Xsi
    	// call; otherwise more than one SIP call blocks it.
    	if (controller.isNativeCallInProgress()) {
    		if (!controller.hasXsiCall()) {
                Toaster.show(activity, activity.getString(MiscResourceIds.callInProgress));
    			return false;
    		}
        }
        else if (controller.getSipCallManager().hasMultipleCalls()) {
            Toaster.show(activity, activity.getString(MiscResourceIds.callInProgress));
            return false;
        }
        else if (controller.getUCConfiguration().isEmergencyNumber(calledParty) && !bypassEmergencyCheck) {
			if (controller.getUCConfiguration().isVoipOnly()) {
				// tryToMakeVoIPCall shows a toast instead of calling when SIP is not connected.
				tryToMakeVoIPCall(phoneNumber);
				return false;
			}
			else {
				if (controller.canCallEmergencyNumbers()) {
					Call911Manager.prepopulateNativeDialer(activity, calledParty);
					return false;
				}
				
				if (controller.getUCConfiguration().isCsFirstEmergencyCall()) {
					tryToMakeVoIPCall(phoneNumber);
					return false;
				}
				
				if ("native-dialer".equals(controller.getUCConfiguration().getEmergencyDialMode())) {
					Call911Manager.prepopulateNativeDialer(activity, calledParty);
				}
				else {
					// DialogActivity selects the emergency alert from this extra value and action.
					Intent intent = new Intent(activity, DialogActivity.class);
					intent.putExtra("com.belrito.android.common.activity.EXTRA_DIALOG_TYPE", "EMERGENCY_DIALOG");
					intent.setAction("com.belrito.android.common.activity.ACTION_SHOW_ALERT_DIALOG");
					activity.startActivity(intent);
					return false;
				}
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Lets the user pick which identity a mobile or call-through call presents: 0 business number,
	 * 1 own number, 2 blocked. The pick runs DualPersonaCallTask, which then places the call with
	 * the original callOption and without another shouldMakeCall check.
	 */
	private void showDualPersonaAskDialog(final PhoneNumber phoneNumber, final int callOption) {
		if (isActivityFinishing()) {
            return;
        }

		CallSettings callSettings = CallSettings.getInstance();
		ArrayList<CallMenuItem> items = new ArrayList<>();
		items.add(new CallMenuItem(String.format(activity.getString(MiscResourceIds.dualPersonaBusinessFormat),
				CallController.getInstance().getBusinessPhoneNumber()), 0));
		items.add(new CallMenuItem(String.format(
            activity.getString(MiscResourceIds.dualPersonaOwnFormat), callSettings.getOwnPhoneNumber()), 1));

		CallSettingsData settings = CallController.getInstance().getCachedCallSettingsData();
		// The blocked item appears only when cached settings support service 206, the same id that
		// setEnabledCallingIdBlocking updates, and persona management is enabled.
		if (settings != null && settings.isFeatureSupported(206)
			&& CallController.getInstance().getUCConfiguration().isBroadworksMobilityPersonaManagementEnabled()) {
			items.add(new CallMenuItem(activity.getString(MiscResourceIds.dualPersonaBlocked), 2));
		}
		
		final CallMenuAdapter adapter = new CallMenuAdapter(activity, items);
		
		ListView listView = new ListView(activity);
		listView.setDivider(ContextCompat.getDrawable(activity, ColorRes2.listDivider));
		listView.setDividerHeight(1);
		listView.setCacheColorHint(ContextCompat.getColor(activity, ColorRes2.listBackground));
		listView.setAdapter(adapter);
		
		CallDialog.Builder builder = new CallDialog.Builder(activity)
                .setTitle(MiscResourceIds.dualPersonaTitle)
                .setView(listView)
                .setCancelable(true)
                .setCanceledOnTouchOutside(true);
		
		final CallDialog dialog = builder.create();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				int dualPersonaCallOption = adapter.getItem(position).getCallOption();
				DualPersonaCallTask task = new DualPersonaCallTask(phoneNumber, callOption, dualPersonaCallOption);
				// execute() uses AsyncTask's serial executor, unlike the other tasks here, which
				// use the thread pool.
				task.execute();
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	/**
	 * When the activity is finishing nothing is shown and the field keeps its previous dialog.
	 */
	private void showProgressDialog(int msgId) {
		if (isActivityFinishing()) {
            return;
        }
		dialog = new ProgressDialog(activity);
		dialog.setMessage(activity.getString(msgId));
		dialog.show();
	}
	
    /**
     * Offers audio or video for the test call; it is shown only when video is available, otherwise
     * handleTestCall places an audio test directly.
     */
    private void showTestCallTypeChooser() {
		if (isActivityFinishing()) {
			return;
		}
		ArrayList<CallMenuItem> items = new ArrayList<>();
		items.add(new CallMenuItem(activity.getString(MiscResourceIds.callOptionAudio), CONTACT_COMMAND_CALL));
		items.add(new CallMenuItem(activity.getString(MiscResourceIds.callOptionVideo), CONTACT_COMMAND_VIDEO_CALL, true));
		
		final CallMenuAdapter adapter = new CallMenuAdapter(activity, items);
		
		ListView listView = new ListView(activity);
		listView.setDivider(ContextCompat.getDrawable(activity, ColorRes2.listDivider));
		listView.setDividerHeight(1);
		listView.setCacheColorHint(ContextCompat.getColor(activity, ColorRes2.listBackground));
		listView.setAdapter(adapter);
		
		CallDialog.Builder builder = new CallDialog.Builder(activity)
                .setView(listView)
                .setCancelable(true)
                .setCanceledOnTouchOutside(true);
		
		final CallDialog dialog = builder.create();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				int callingOption = adapter.getItem(position).getCallOption();
				switch(callingOption) {
				case CONTACT_COMMAND_CALL:
					handleTestCall(false);
					break;
				case CONTACT_COMMAND_VIDEO_CALL:
					handleTestCall(true);
					break;
				}
				dialog.dismiss();
			}
			
		});
		dialog.show();
	}
	
	/**
	 * Emergency VoIP attempts need a live SIP connection; without one the user gets a toast and no
	 * call.
	 */
	private void tryToMakeVoIPCall(PhoneNumber phoneNumber) {
		if (CallController.getInstance().isSipConnected()) {
			handleVoIP(phoneNumber);
		}
		else {
			Toast.makeText(activity, MiscResourceIds.sipNotConnected, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Call park dials the configured code always over VoIP (3); with no code configured nothing
	 * happens.
	 */
	public void handleCallPark() {
		String callPark = CallController.getInstance().getFacCallPark();
		if (!TextUtils.isEmpty(callPark)) {
			PhoneNumber phoneNumber = new PhoneNumber(callPark, null, false);
			int callOption = 3;
			makeVoiceCall(phoneNumber, callOption, false);
		}
	}
	
	public void handleCallParkRetrieve() {
		String callRetrieve = CallController.getInstance().getFacCallRetrieve();
		if (!TextUtils.isEmpty(callRetrieve)) {
			PhoneNumber phoneNumber = new PhoneNumber(callRetrieve, null, false);
			int callOption = getCallOptionForCallPullRetrieve();
			makeVoiceCall(phoneNumber, callOption, false);
		}
	}
	
	public void handleCallPull() {
		String callPull = CallController.getInstance().getFacCallPull();
		if (!TextUtils.isEmpty(callPull)) {
			PhoneNumber phoneNumber = new PhoneNumber(callPull, null, false);
			int callOption = getCallOptionForCallPullRetrieve();
			makeVoiceCall(phoneNumber, callOption, false);
		}
	}
	
	public void handleTestCall() {
		if (CallController.getInstance().isVideoAvailable()) {
			showTestCallTypeChooser();
		} else {
			handleTestCall(false);
		}
	}
	
	/**
	 * Goes straight to the ask menu with video offered, so the empty or busy and emergency checks
	 * run only after the user picks an option.
	 */
	public void makeAudioOrVideoCall(String calledParty, ConferenceUri cData) {
		PhoneNumber number = new PhoneNumber(calledParty, cData, false);
		handleAsk(number, true);
	}
	
	public void makeCallbackCall(String phoneNumber) {
		PhoneNumber number = new PhoneNumber(phoneNumber, null, false);
		int callOption = 1;
		makeVoiceCall(number, callOption, false);
	}
	
	/**
	 * Honours the requested option only if getAvalableCallOptions lists it right now, and falls
	 * back to ask (4) otherwise. Asking for 2 with "*72" ends in the menu, because mobile is never
	 * offered for FAC numbers. The int is boxed, so contains compares values.
	 */
	public void makeUrlSchemeCall(String phoneNumber, int callOption) {
		PhoneNumber number = new PhoneNumber(phoneNumber, null, false);
		if (getAvalableCallOptions(number).contains(callOption)) {
			// Video goes straight to makeVideoCall, which runs its own permission, network, FAC
			// and shouldMakeCall checks.
			if (callOption == 5) {
				makeVideoCall(number);
			}
			else {
				makeVoiceCall(number, callOption, false);
			}
		}
		else {
			callOption = 4;
			makeVoiceCall(number, callOption, false);
		}
	}
	
	public void makeVideoCall(String phoneNumber) {
		PhoneNumber number = new PhoneNumber(phoneNumber, null, false);
		makeVideoCall(number);
	}
	
	public void makeVoIPCall(String phoneNumber) {
		PhoneNumber number = new PhoneNumber(phoneNumber, null, false);
		makeVoiceCall(number, 3, false);
	}
	
	public void makeVoIPCallBypassEmergencyCheck(String phoneNumber) {
		PhoneNumber number = new PhoneNumber(phoneNumber, null, false);
		int callOption = 3;
		makeVoiceCall(number, callOption, true);
	}
	
	public void makeVoiceCall(String phoneNumber) {
		PhoneNumber number = new PhoneNumber(phoneNumber, null, false);
		makeVoiceCall(number, false);
	}
	
	public void makeVoiceCallAsk(String phoneNumber) {
		PhoneNumber number = new PhoneNumber(phoneNumber, null, false);
		int callOption = 4;
		makeVoiceCall(number, callOption, false);
	}
	
	/**
	 * Dials a URL-style target. The URL flag keeps call-through and mobile out of the ask menu.
	 * The dual persona step is not applied here.
	 */
	public void makeVoiceCallToURL(final String phoneNumber, final ConferenceUri cData) {
		PhoneNumber number = new PhoneNumber(phoneNumber, cData, true);
		// The FAC diversion uses video only when the stored outgoing option is video (5).
		if (handleFACWhileInMobileCall(number, 5 == CallSettings.getInstance()
			.getOutgoingCallOption())) {
			return;
		}
		if (shouldMakeCall(number, false)) {
			CallSettings callSettings = CallSettings.getInstance();
			int outgoingCallOption = callSettings.getOutgoingCallOption();
			switch (outgoingCallOption) {
			case 1:
				handleCallBack(number);
				break;
			case 3:
				handleVoIP(number);
				break;
			case 5:
				makeVideoCall(number);
				break;
			// default sits just before case 4 and falls through to it, so stored options 0 and 2,
			// which cannot serve URLs, end in the ask menu.
			default:
			case 4:
				handleAsk(number, false);
				break;
			}
		}
	}
	
	/**
	 * Dials the configured voicemail number with the stored outgoing option; nothing happens when
	 * none is configured.
	 */
	public void makeVoicemailCall() {
		CallController controller = CallController.getInstance();
		String voicemailNumber = controller.getUCConfiguration().getVoicemailCenterNumber();
		if (!TextUtils.isEmpty(voicemailNumber)) {
			makeVoiceCall(voicemailNumber);
		}
	}
	
	public void makeVideoCall(String calledParty, ConferenceUri cData) {
		PhoneNumber phoneNumber = new PhoneNumber(calledParty, cData, false);
		makeVideoCall(phoneNumber);
	}
	
	public void makeVoIPCall(String calledParty, ConferenceUri cData) {
		PhoneNumber number = new PhoneNumber(calledParty, cData, false);
		makeVoiceCall(number, 3, false);
	}
	
	public void makeVoiceCall(String calledParty, ConferenceUri cData) {
		PhoneNumber number = new PhoneNumber(calledParty, cData, false);
		makeVoiceCall(number, false);
	}
	
	/**
	 * Places a video call. Unlike handleVoIP, an unusable network shows a toast with no ask menu
	 * fallback. The FAC diversion runs before shouldMakeCall.
	 */
	private void makeVideoCall(PhoneNumber phoneNumber) {
		Logger2.debug(TAG, "makeVideoCall");
		
		if (!PermissionChecker.hasVideoPermissions()) {
			String permissions = activity.getString(MiscResourceIds.microphonePermissionName) + ", " +
					activity.getString(MiscResourceIds.phonePermissionName);
			Toaster.show(activity, String.format(activity.getString(MiscResourceIds.missingPermissionsFormat),
					permissions));
        	return;
		}
		
		if (!CallController.getInstance().isVoipOnCellularAndEnabledOrOnWiFI()) {
            Toaster.show(activity, activity.getString(MiscResourceIds.voipNetworkUnavailable));
			return;
		}
		
		if (handleFACWhileInMobileCall(phoneNumber, true)) {
			return;
		}

		if (shouldMakeCall(phoneNumber, false)) {
			VoIPCallStartTask task = new VoIPCallStartTask(true, phoneNumber, isFACNumber(phoneNumber.number));
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	/**
	 * Uses the user's stored outgoing option as the route.
	 */
	private void makeVoiceCall(PhoneNumber phoneNumber, boolean bypassEmergencyCheck) {
		makeVoiceCall(phoneNumber, CallSettings.getInstance().getOutgoingCallOption(), bypassEmergencyCheck);
	}
	
	/**
	 * The test call requires a live SIP connection before the test number is even looked up.
	 */
	private void handleTestCall(boolean video) {
		if (CallController.getInstance().isSipConnected()) {
			int callOption = video ? 5 :
											3;
			makeEchoCall(getTestNumber(), callOption);
		}
		else {
			Toast.makeText(activity, MiscResourceIds.sipNotConnected, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Main dispatcher. Order matters: the FAC diversion runs first, so codes during a native call
	 * skip persona and shouldMakeCall. Persona handling applies only to mobile (2) and
	 * call-through (0). A missing own number only warns and the call continues. Option values
	 * outside 0 to 5 pass the checks but place nothing.
	 */
	private void makeVoiceCall(PhoneNumber phoneNumber, int callOption, boolean bypassEmergencyCheck) {
		if (handleFACWhileInMobileCall(phoneNumber, 5 == callOption)) {
			return;
		}
		if (CallController.getInstance().getUCConfiguration().isBroadworksMobilityPersonaManagementEnabled()
            && (callOption == 2
            || callOption == 0)) {
            if (TextUtils.isEmpty(CallSettings.getInstance().getOwnPhoneNumber())) {
                Toast.makeText(activity, activity.getString(MiscResourceIds.ownNumberMissing),
                        Toast.LENGTH_LONG).show();
            }
            else {
                // Persona option 3 means ask each time; the dialog's task dispatches the call
                // later, so this path stops here.
                if (DualPersonaHelper.getDualPersonaOption() == 3) {
                    showDualPersonaAskDialog(phoneNumber, callOption);
                    return;
                }
            }
		}
		
		if (shouldMakeCall(phoneNumber, bypassEmergencyCheck)) {
			switch (callOption) {
			case 1:
				handleCallBack(phoneNumber);
				break;
			case 0:
				handleCallThrough(phoneNumber);
				break;
			case 2:
				handleMobile(phoneNumber);
				break;
			case 3:
				handleVoIP(phoneNumber);
				break;
			case 5:
				makeVideoCall(phoneNumber);
				break;
			case 4:
				handleAsk(phoneNumber, false);
				break;
			}
		}
	}
	
	/**
	 * Raw dial target. number may carry a conference id and PIN after ';' or ',' separators, as
	 * the tasks parse it. conferenceData is optional, and isURL marks URL targets.
	 */
	private static class PhoneNumber {
		private String number;
		private ConferenceUri conferenceData;
		private boolean isURL;
		
		public PhoneNumber(String number, ConferenceUri conferenceData, boolean isURL) {
			this.number = number;
			this.conferenceData = conferenceData;
			this.isURL = isURL;
		}
	}

	/**
	 * Requests a server callback to the destination, passing the conference id and PIN when the
	 * dial string or conference data carries them.
	 */
	private class CallBackTask extends AsyncTask<Void, Void, Void> {
		private PhoneNumber phoneNumber;
		public CallBackTask(PhoneNumber phoneNumber) {
			this.phoneNumber = phoneNumber;
		}
		
		@Override
		protected void onPreExecute() {
			showProgressDialog(MiscResourceIds.callBackProgress);
		}

		@Override
		protected Void doInBackground(Void... params) {
			CallController controller = CallController.getInstance();
			
			String calledParty;
			
			String callingParty = null;
			String conferenceId = null;
			String pin = null;
			
			ConferenceUri cData = phoneNumber.conferenceData;
			String number = phoneNumber.number;
			if (cData != null && cData.matches(number)) {
				// Matching conference data supplies the dial string; if that is empty the full
				// address is recomputed and used instead.
				calledParty = cData.buildDialString();
				
				if (TextUtils.isEmpty(calledParty)) {
					cData.updateFullAddress();
					calledParty = cData.getFullAddress();
				}
			}
			else {
				calledParty = number;
			}
			
			// Both separators are unified, so "5551234,987#,42#" splits into destination
			// "5551234", conference id "987" and PIN "42" once the trailing '#' is cut.
			calledParty = calledParty.replace(",", ";");

			String[] callbackData = calledParty.split(";");
			// split drops trailing empty strings, so a string of only separators such as ";;"
			// gives zero parts and is rejected here.
			if (callbackData.length < 1) {
                Toaster.show(activity, activity.getString(MiscResourceIds.invalidNumber));
				return null;
			}
			
			callingParty = callbackData[0];
			if (callbackData.length > 1) {
				conferenceId = callbackData[1];
				
				if (!TextUtils.isEmpty(conferenceId) && conferenceId.endsWith("#")) {
					conferenceId = conferenceId.substring(0, conferenceId.length() - 1);
				}
			}
			
			if (callbackData.length > 2) {
				pin = callbackData[2];
				
				if (!TextUtils.isEmpty(pin) && pin.endsWith("#")) {
					pin = pin.substring(0, pin.length() - 1);
				}
			}
			
			// Addresses containing '@' are kept whole; others are reduced to their user part and
			// digits.
			if (!callingParty.contains("@")) {
				callingParty = PhoneNumberUtils.stripSeparators(SipUtils.getUserPart(callingParty));
			}
			
			try {
				// With no conference data but an id in the dial string, the controller looks up
				// conference details from the destination, id and PIN.
				if (cData == null && !TextUtils.isEmpty(conferenceId)) {
					cData = CallController.getInstance().getConferenceData(callingParty, conferenceId,
							pin);
				}
				
				// Conferences whose type is unknown count as "Other".
				String conferenceType = "Other";
				if (cData != null && !TextUtils.isEmpty(cData.getType())) {
					conferenceType = cData.getType();
				}
				
				// No conference id gives a plain callback. A typed conference with a server
				// version above 20 uses the conference callback service, with the flag set for
				// type "UVS". Every other case falls back to a plain callback and tells the user
				// the conference was left out.
				if (TextUtils.isEmpty(conferenceId)) {
					controller.getXsiRequestManager().requestCallback(callingParty);
                    Toaster.show(activity,
                        activity.getString(MiscResourceIds.callBackRequested));
				}
				else if (!"Other".equalsIgnoreCase(conferenceType) &&
								CallSettings.getInstance().isBroadWorksVersionAbove20()) {
					controller.getXsiRequestManager().startCallbackService(callingParty,
							conferenceId, pin, "UVS".equalsIgnoreCase(conferenceType));
                    Toaster.show(activity,
                        activity.getString(MiscResourceIds.callBackRequested));
				}
				else {
					controller.getXsiRequestManager().requestCallback(callingParty);
                    Toaster.show(activity,
                        activity.getString(MiscResourceIds.callBackWithoutConference));
				}
			}
			catch (ApiException rme) {
                Toaster.show(activity, activity.getString(MiscResourceIds.callBackFailed));
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			dismissProgressDialog();
		}
	}
	
	/**
	 * Call-through: the server supplies a new destination for the original one, and the native
	 * dialer calls it with the rest of the dial string kept intact.
	 */
	private class CallThroughTask extends AsyncTask<Void, Void, Void> {
		private String callingParty;
		private String calledParty;
		
		public CallThroughTask(String callingParty, String calledParty) {
			this.callingParty = callingParty;
			this.calledParty = calledParty;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog(MiscResourceIds.callThroughProgress);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				CallController controller = CallController.getInstance();
				// With separators unified, "5551234;987#" becomes "5551234,987#", the original
				// destination is "5551234", and a server answer D yields "D,987#". The ',' pause
				// keeps the conference digits after the connect.
				calledParty = calledParty.replace(";", ",");
				
				String[] callbackData = calledParty.split(",");
				if (callbackData.length < 1) {
                    Toaster.show(activity, activity.getString(MiscResourceIds.invalidNumber));
					return null;
				}

				String originalDestination = callbackData[0];
				String newDestination = controller.getXsiRequestManager().startCallback(callingParty, originalDestination);
				// Constructing the new dialable string
				String newDialString = calledParty.replaceFirst(Pattern.quote(originalDestination), newDestination);
				
				try {
					activity.startActivity(IntentFactory.createCallIntent(newDialString));
				}
				catch (ActivityNotFoundException e) {
                    Toaster.show(activity, activity.getString(MiscResourceIds.callThroughDialerMissing));
				}
			}
			catch (ApiException rme) {
                Toaster.show(activity, activity.getString(MiscResourceIds.callThroughFailed));
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			dismissProgressDialog();
		}
	}
	
	/**
	 * Sets which identity the next call presents, then dispatches the original call option. A
	 * false result means the own number matched no mobile identity, which shows a toast but still
	 * places the call.
	 */
	private class DualPersonaCallTask extends AsyncTask<Void, Void, Boolean> {
		private XsiClient xsiRequestManager;
		private PhoneNumber phoneNumber;
		private int callOption;
		private int dualPersonaCallOption;
		
		private DualPersonaCallTask(PhoneNumber phoneNumber, int callOption, int dualPersonaCallOption) {
			this.phoneNumber = phoneNumber;
			this.callOption = callOption;
			this.dualPersonaCallOption = dualPersonaCallOption;
			// The request manager is fetched once on the creating thread and reused in the
			// background steps.
			xsiRequestManager = CallController.getInstance().getXsiRequestManager();
		}

		/**
		 * The first identity whose number matches the own number supplies the URL; an empty string
		 * means no match.
		 */
		private String getMobileIdentityUrl(String ownMobileNumber) throws ApiException {
			List<MobileAlertNumber> alertNumbers = xsiRequestManager.fetchMobileIdentities();
			for (MobileAlertNumber mobileAlertNumber : alertNumbers) {
				String number = mobileAlertNumber.getMobileNumber();
				if (TextScriptUtils.phoneNumbersMatch(number, ownMobileNumber)) {
					return mobileAlertNumber.getIdentityUri();
				}
			}
			return "";
		}

		private void setEnabledCallingIdBlocking(boolean block) throws ApiException {
			xsiRequestManager.updateServiceSettings(206,
					new CallForwardSettings(block, null, false, -1));
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog(MiscResourceIds.startingCall);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Option 2 only turns blocking on. Options 0 and 1 turn blocking off and set the
				// identity's calling line state, true for own number (1) and false for business
				// (0).
				if (2 == dualPersonaCallOption) {
					setEnabledCallingIdBlocking(true);
				}
				else {
					String ownPhoneNumber = CallSettings.getInstance().getOwnPhoneNumber();
					String serviceUrl = getMobileIdentityUrl(ownPhoneNumber);

					if (!TextUtils.isEmpty(serviceUrl)) {
						setEnabledCallingIdBlocking(false);
						xsiRequestManager.updateCallingLineIdState(serviceUrl,
								1 == dualPersonaCallOption);
					} else {
						return Boolean.FALSE;
					}
				}
                return Boolean.TRUE;
			}
			catch (ApiException e) {
				Logger2.error(TAG, "Error while trying to configure dual persona call options.");
			}
			return Boolean.TRUE;
		}
		
		@Override
		protected void onPostExecute(Boolean matched) {
			dismissProgressDialog();
			if (!matched) {
				Toast.makeText(activity, MiscResourceIds.mobileIdentityNotMatched,
								Toast.LENGTH_LONG).show();
			}
			// Only options 0 to 3 are dispatched, and none of them runs shouldMakeCall again; the
			// dialog is reached only for 0 and 2.
			switch (callOption) {
				case 1:
					handleCallBack(phoneNumber);
					break;
				case 0:
					handleCallThrough(phoneNumber);
					break;
				case 2:
					handleMobile(phoneNumber);
					break;
				case 3:
					handleVoIP(phoneNumber);
					break;
			}
		}
	}
	
	/**
	 * Starts a SIP call on a dedicated thread once SIP is connected or one-time VoIP is ready. The
	 * task itself only checks readiness, so the progress dialog can close before the call is set
	 * up.
	 */
	private class VoIPCallStartTask extends AsyncTask<Void, Void, Boolean> {
		private PhoneNumber phoneNumber;
		private boolean isVideo;
		private boolean isFAC;
		
		public VoIPCallStartTask(boolean isVideo, PhoneNumber phoneNumber, boolean isFAC) {
			this.phoneNumber = phoneNumber;
			this.isVideo = isVideo;
			this.isFAC = isFAC;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Logger2.debug(TAG, "VoIPCallStartTask::onPreExecute");
			showProgressDialog(MiscResourceIds.startingCall);
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			Logger2.debug(TAG, "VoIPCallStartTask::doInBackground");
			boolean isSipConnected = CallController.getInstance().isSipConnected();
			boolean isOneTimeVoipReady = CallController.getInstance().isOneTimeVoipReady();
			if (isSipConnected || isOneTimeVoipReady) {
				// The call set-up runs on its own thread and is not awaited; doInBackground
				// returns right after starting it.
				Thread t = new Thread("OnOutgoingCallThread") {
					@Override
					public void run() {
						Logger2.debug(TAG, "VoIPCallStartTask in OnOutgoingCallThread");
						SipCallManager sipCallManager = CallController.getInstance().getSipCallManager();
						String number = phoneNumber.number;
						boolean isUcConfiguredNumber = sipCallManager.isUcConfiguredNumber(number);
						ConferenceUri cData = phoneNumber.conferenceData;
						// Matching conference data means the number is dialled unchanged, with no
						// participants.
						if (cData != null && cData.matches(number)) {
							sipCallManager.startOutgoingCall(isVideo, number, isFAC, new ArrayList<String>(),
									isUcConfiguredNumber, number);	
							return;
						}
						else {
							// Same split as CallBackTask: destination, then an optional conference
							// id and PIN, each with a trailing '#' removed.
							String dialString = number.replace(",", ";");
							String[] parts = dialString.split(";");
							if (parts.length < 1) {
                                Toaster.show(activity, activity.getString(MiscResourceIds.invalidNumber));
								return;
							}
							
							String callingParty = parts[0];
							String conferenceId = null;
							if (parts.length > 1) {
								conferenceId = parts[1];
								
								if (!TextUtils.isEmpty(conferenceId) && conferenceId.endsWith("#")) {
									conferenceId = conferenceId.substring(0, conferenceId.length() - 1);
								}
							}
							
							String pin = null;
							if (parts.length > 2) {
								pin = parts[2];
								
								if (!TextUtils.isEmpty(pin) && pin.endsWith("#")) {
									pin = pin.substring(0, pin.length() - 1);
								}
							}
							
							// A looked-up conference of a known type is dialled at its own
							// address; type "Other" falls through to the participant handling
							// below.
							if (cData == null && !TextUtils.isEmpty(conferenceId)) {
								cData = CallController.getInstance().getConferenceData(callingParty,
										conferenceId, pin);
								
								if (!"Other".equalsIgnoreCase(cData.getType())) {
									sipCallManager.startOutgoingCall(isVideo, cData.getAddress(), isFAC, new ArrayList<String>(),
											isUcConfiguredNumber, cData.getAddress());
									return;
								}
							}
							
							// A room id link is dialled as the full address, without participants
							ArrayList<String> participants = new ArrayList<>();
							// A room id link is dialled as the whole original number. Otherwise
							// each part after the first gets a trailing '#' if missing and goes
							// into participants, e.g. "5551234;987;42#" gives participants
							// ["987#", "42#"] for a type "Other" conference.
							if (parts.length > 1 && parts[1].contains("roomid=")) {
								callingParty = number;
							}
							else {
								for (int i = 1; i < parts.length; i++) {
									String temp = parts[i];
									
									if (!temp.endsWith("#")) {
										temp += "#";
									}
									
									participants.add(temp);
								}
							}

							// An empty SIP URI from the destination is rejected as an invalid
							// number.
							String sipAddress = SipUtils.toSipUri(callingParty);
							if (TextUtils.isEmpty(sipAddress)) {
                                Toaster.show(activity, activity.getString(MiscResourceIds.invalidNumber));
								return;
							}
							
							sipCallManager.startOutgoingCall(isVideo, sipAddress, isFAC, participants,
									isUcConfiguredNumber, number);
						}
					}
				};
				t.start();
			}
			// Matches the condition that started the thread, so onPostExecute shows the
			// not-connected toast exactly when no call was attempted.
			return isSipConnected || isOneTimeVoipReady;
		}
		
		@Override
		protected void onPostExecute(Boolean connected) {
			Logger2.debug(TAG, "VoIPCallStartTask::onPostExecute");
			dismissProgressDialog();
			if (!connected) {
				Toast.makeText(activity, MiscResourceIds.sipNotConnected, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
