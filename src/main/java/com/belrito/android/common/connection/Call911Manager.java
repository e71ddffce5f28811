/*
 * Runs the emergency location update flow around emergency dialing. updateEmergencyLocation reads
 * the service settings and either defers, cancels, or shows a basic or advanced prompt. The basic
 * prompt sends the user to a browser; the advanced prompt starts a Call911 location verification.
 * Call911 then reports back through the ICall911EventsListener methods, which post their dialog
 * work to the UI thread to show a waiting, retry or browser step, and outcomes reach the
 * EmergencyListener. A static last-dialed emergency number is shared by all instances:
 * prepopulateNativeDialer records it and checkEmergencyCalling either acts on it or clears it.
 */
package com.belrito.android.common.connection;

import app.config.parser.PushStore;
import app.config.parser.ServiceSettings2;
import app.log.Logger2;
import app.log.Toaster;
import app.ui.res.DimenRes;
import app.ui.res.MiscResourceIds;
import app.util.TextScriptUtils;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.activity.CallDialog;
import com.belrito.android.common.activity.CallDialog.Builder;
import com.belrito.android.common.activity.DialogActivity;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.call911.Call911;
import com.belrito.call911.Call911Configuration;
import com.belrito.call911.ICall911EventsListener;

/**
 * The Class Call911Manager. Manages the emergency location update dialogs and
 * flows
 */
public class Call911Manager implements ICall911EventsListener {

	/** The tag for logging */
	private static final String TAG = Logger2.ccTagFor(Call911Manager.class);
	/**
	 * Request code passed to startActivityForResult when opening the dialer, so the caller's
	 * onActivityResult can tell the dialer's return apart from other results.
	 */
	public static final int EMERGENCY_DIAL_REQUEST = 10112;

	/** The last emergency number dialed. */
	private static String lastEmergencyNumber;

	/** the current activity. */
	private Activity activity;

	/** The username. */
	private String username;

	/** The password. */
	private String password;

	/** The emergency call. */
	private Call911 emergencyCall;

	/** The emergency location progress dialog. */
	private CallDialog emergencyLocationProgressDialog;

	/** The emergency listener. */
	private EmergencyListener emergencyListener;

	/**
	 * Only stores its arguments. The activity hosts every dialog and intent; the credentials go
	 * into Call911 and are added to redirect URLs. Nothing runs until updateEmergencyLocation or a
	 * Call911 callback.
	 */
	public Call911Manager(Activity activity, EmergencyListener emergencyListener,
			String username, String password) {
		this.activity = activity;
		this.emergencyListener = emergencyListener;
		this.username = username;
		this.password = password;
	}

	private static String appendUsernameAndPasswordToURL(String url,
			String username, String password) {
		return String.format("%s&user=%s&pass=%s", url, Uri.encode(username), Uri.encode(password));
	}

	private static String prependUsernameAndPasswordToURL(String url,
			String username, String password) {
		String scheme = url.substring(0, url.indexOf("//") + 2);
		return String.format("%s%s:%s@%s", scheme, username, password,
				url.replace(scheme, ""));
	}

	/**
	 * If a number was recorded and SIP is connected, DialogActivity is started with the
	 * dialog-type extra and the show-alert action. Otherwise the stored number is cleared, so a
	 * later check won't raise the alert for an old dial.
	 */
	public static void checkEmergencyCalling(Activity activity) {
		if (!TextUtils.isEmpty(getLastEmergencyNumber())
				&& CallController.getInstance().isSipConnected()) {
			// an emergency number was dialed and SIP is connected: show the
			// wifi alert dialog
			Intent intent = new Intent(activity, DialogActivity.class);
			intent.putExtra("com.belrito.android.common.activity.EXTRA_DIALOG_TYPE",
					"WIFI_DIALOG");
			intent.setAction("com.belrito.android.common.activity.ACTION_SHOW_ALERT_DIALOG");
			activity.startActivity(intent);
		} else {
			setLastEmergencyNumber(null);
		}
	}

	/**
	 * Gets the last emergency number.
	 * 
	 * @return the last emergency number
	 */
	public static String getLastEmergencyNumber() {
		return lastEmergencyNumber;
	}

	/**
	 * Checks if is update once mode.
	 * 
	 * @return true, if is update once mode
	 */
	private boolean isRecurringOnce() {
		// The literal is the receiver of equals, so a null recurring setting simply yields false.
		// Only the exact value "one-time" enables the one-time pending-flag handling.
		return "one-time"
				.equals(CallController.getInstance().getUCConfiguration()
						.getUpdateEmergencyLocationRecurring());
	}

	/**
	 * Open in external browser.
	 * 
	 * @param redirectURL
	 *            the redirect URL
	 */
	private void openInExternalBrowser(String redirectURL) {
		// A null URL does nothing at all, and the listener is not notified.
		if (redirectURL != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(redirectURL));
			try {
				activity.startActivity(intent);
			} catch (Exception e) {
				// If no activity can open the URL, the prompt for the current mode is shown again
				// so the user can still choose update, continue or cancel.
				Toaster.show(activity, activity.getString(MiscResourceIds.errorOpeningBrowser));
				if (CallController.getInstance().getUCConfiguration()
						.isUpdateEmergencyLocationRequired()) {
					showAdvancedEmergencyLocationDialog();
				} else {
					showBasicEmergencyLocationDialog();
				}
			}
		}
	}

	/**
	 * Prepopulate native dialer.
	 * 
	 * @param activity
	 *            the activity
	 * @param number
	 *            the number
	 */
	public static void prepopulateNativeDialer(Activity activity, String number) {
		// broadcast number being dialed
		if (!TextUtils.isEmpty(number)) {
			// The controller is notified of every non-empty number. The number is only stored in
			// memory when CS-first emergency calling is configured, which is the state
			// checkEmergencyCalling later reads.
			CallController mCallController = CallController.getInstance();
			// save number with in memory
			if (mCallController.getUCConfiguration().isCsFirstEmergencyCall()) {
				setLastEmergencyNumber(number);
			}
			mCallController.notifyEmergencyNumberDial(number);
			// ACTION_DIAL only fills in the dialer; the user still places the call.
			Intent intent = new Intent(Intent.ACTION_DIAL);
			intent.setData(Uri.parse("tel:" + number));
			try {
				activity.startActivityForResult(intent, EMERGENCY_DIAL_REQUEST);
			} catch (ActivityNotFoundException e) {
				// With no dialer app, only a toast is shown, and any number already stored stays
				// set.
				Toaster.show(activity, activity.getString(MiscResourceIds.errorNoDialer));
			}
		}
	}

	/**
	 * Send emergency location config.
	 * 
	 * @param username
	 *            the username
	 * @param password
	 *            the password
	 * @param emergencyListener
	 *            the emergency listener
	 */
	private void sendEmergencyLocationConfig(String username, String password,
			EmergencyListener emergencyListener) {
		// Callers pass the field itself, so this reassignment keeps the same listener.
		this.emergencyListener = emergencyListener;
		ServiceSettings2 serviceSettings = CallController.getInstance()
				.getUCConfiguration();
		// A fresh configuration is built on every attempt from the current settings, so retries
		// pick up changed URL or timeout values.
		Call911Configuration config = new Call911Configuration();
		config.setIgnoreSslErrors(false);
		config.setUserAgent(serviceSettings.getSipUserAgent());
		config.setUsername(username);
		config.setPassword(password);
		config.setSessionRequestURL(serviceSettings
				.getUpdateEmergencyLocationUrl());
		config.setExpirationTimeout(serviceSettings
				.getUpdateEmergencyLocationVerificationTimeout());
		try {
			emergencyCall = new Call911(config);
			// Registering this object routes onRedirectUrl, onWaitingForStatus and the
			// verification results back into this class.
			emergencyCall.addEventsListener(this);
			// A false start and an exception both go to onVerificationFailed(0), so either way the
			// user ends up at the retry dialog.
			if (!emergencyCall.startVerifyLocation()) {
				onVerificationFailed(0);
			}
		} catch (Exception e) {
			Logger2.errorWithCause(TAG, "Call911 failed", e);
			onVerificationFailed(0);
		}
	}

	/**
	 * Sets the last emergency number.
	 * 
	 * @param lastEmergencyNumber
	 *            the new last emergency number
	 */
	public static void setLastEmergencyNumber(String lastEmergencyNumber) {
		Call911Manager.lastEmergencyNumber = lastEmergencyNumber;
	}

	/**
	 * True only when updating is enabled and the at-will flag is also set.
	 */
	public static boolean shouldShowEmergencyLocationUpdateAtWill() {
		ServiceSettings2 serviceSettings = CallController.getInstance()
				.getUCConfiguration();
		return serviceSettings.isUpdateEmergencyLocationEnabled()
				&& serviceSettings.isUpdateLocationAtWill();
	}

	/**
	 * Shows advanced emergency location dialog. provides options to 'Update' or
	 * 'Cancel' and call will be canceled
	 */
	private void showAdvancedEmergencyLocationDialog() {
		// Advanced (required) mode has no continue option: the user either verifies through
		// Call911 or cancels.
		Builder adb = new Builder(activity);
		adb.setTitle(MiscResourceIds.emergencyLocationDialogTitle);
		// provide option to update and continue dialing or cancel
		adb.setPositiveButton(MiscResourceIds.updateLocation,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						sendEmergencyLocationConfig(username, password,
								emergencyListener);
						dialog.dismiss();
					}
				});
		adb.setNegativeButton(MiscResourceIds.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// notify that update location is cancelled
						emergencyListener.onUpdateCancelled();
						dialog.dismiss();
					}
				});
		// With back-cancel and outside touch both disabled, the dialog closes only through a
		// button, each of which notifies the listener.
		adb.setCancelable(false);
		adb.setCanceledOnTouchOutside(false);
		Dialog ald = adb.create();
		// If the activity is finishing, no dialog appears and the listener hears nothing from this
		// path.
		if (!activity.isFinishing())
			ald.show();
	}

	/**
	 * Shows basic emergency location dialog. provides options to 'Update',
	 * 'Continue Dialing' or 'Cancel' and call will be canceled
	 */
	private void showBasicEmergencyLocationDialog() {
		Builder adb = new Builder(activity);
		adb.setTitle(MiscResourceIds.emergencyLocationDialogTitle);
		// update button
		adb.setNeutralButton(MiscResourceIds.updateLocation,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Basic mode updates through the browser using the configured URL, not
						// through Call911 verification.
						updateBasicEmergencyLocation();
						dialog.dismiss();
					}
				});
		// Continue Dialing
		adb.setPositiveButton(MiscResourceIds.continueDialing,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// clear pending update
						if (isRecurringOnce()) {
							// Clearing the flag stops updateEmergencyLocation from prompting again
							// in one-time mode, because it defers when no update is pending.
							PushStore.setOneTimeUpdatePending(false);
						}
						emergencyListener.onUpdateDeferred();
						dialog.dismiss();
					}
				});
		// Cancel
		adb.setNegativeButton(MiscResourceIds.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// notify that update location is cancelled
						emergencyListener.onUpdateCancelled();
						dialog.dismiss();
					}
				});
		adb.setCancelable(false);
		adb.setCanceledOnTouchOutside(false);
		Dialog ald = adb.create();
		if (!activity.isFinishing())
			ald.show();

	}

	/**
	 * Show emergency location status waiting dialog.
	 */
	private void showEmergencyLocationStatusWaitingDialog() {
		// The waiting dialog is built once and reused on later verifications. Later calls only
		// show it if it isn't already showing.
		if (emergencyLocationProgressDialog == null) {
			Builder adb = new Builder(activity);
			adb.setCustomTitle(null);
			LinearLayout llWaitingDialog = new LinearLayout(activity);
			llWaitingDialog.setOrientation(LinearLayout.VERTICAL);
			TextView tvWaitingLabel = new TextView(activity);
			tvWaitingLabel
					.setText(MiscResourceIds.waitingForLocationStatus);
			tvWaitingLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity
					.getResources()
					.getDimension(DimenRes.waitingTextSize));
			// Padding is in raw pixels, unlike the text size, which comes from a dimension
			// resource.
			tvWaitingLabel.setPadding(0, 100, 0, 100);
			tvWaitingLabel.setGravity(Gravity.CENTER_HORIZONTAL);
			llWaitingDialog.addView(tvWaitingLabel);
			ProgressBar pbWaitingBar = new ProgressBar(activity);
			pbWaitingBar.setIndeterminate(true);
			llWaitingDialog.addView(pbWaitingBar);

			adb.setView(llWaitingDialog);
			adb.setNegativeButton(MiscResourceIds.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// The cancel button and a back-press cancel do the same steps: stop
							// verification, drop the Call911 instance, then return to the advanced
							// prompt.
							stopVerifyLocation();
							releaseEmergencyCall();
							showAdvancedEmergencyLocationDialog();
							dialog.dismiss();
						}
					});
			adb.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					stopVerifyLocation();
					releaseEmergencyCall();
					showAdvancedEmergencyLocationDialog();
					dialog.dismiss();
				}
			});
			emergencyLocationProgressDialog = adb.create();
		}
		if (!activity.isFinishing())
			if (!emergencyLocationProgressDialog.isShowing())
				emergencyLocationProgressDialog.show();
	}

	/**
	 * Show emergency location update retry dialog.
	 */
	private void showEmergencyLocationUpdateRetryDialog() {
		// Shown after every verification failure, including a failure to start.
		Builder adb = new Builder(activity);
		adb.setTitle(MiscResourceIds.locationUpdateFailed);
		adb.setPositiveButton(MiscResourceIds.retry,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Retry builds a new configuration and a new Call911 through
						// sendEmergencyLocationConfig.
						sendEmergencyLocationConfig(username, password,
								emergencyListener);
						dialog.dismiss();
					}
				});
		adb.setNegativeButton(MiscResourceIds.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// notify that update location is cancelled
						emergencyListener.onUpdateCancelled();
						dialog.dismiss();
					}
				});
		adb.setCancelable(false);
		Dialog ald = adb.create();
		if (!activity.isFinishing())
			ald.show();
	}

	/**
	 * Stop verify location.
	 */
	private void stopVerifyLocation() {
		if (emergencyCall != null) {
			// Does nothing when no verification is active, for example after releaseEmergencyCall.
			emergencyCall.stopVerifyLocation(0);
		}
	}

	/**
	 * Clears the one-time flag first, tells the listener an update was requested, then opens the
	 * configured URL without credentials.
	 */
	private void updateBasicEmergencyLocation() {
		if (isRecurringOnce()) {
			PushStore.setOneTimeUpdatePending(false);
		}
		emergencyListener.onUpdateRequested();
		openInExternalBrowser(CallController.getInstance().getUCConfiguration()
				.getUpdateEmergencyLocationUrl());
	}

	/**
	 * Update emergency location on demand.
	 * 
	 * @param activity
	 *            the activity
	 * @param username
	 *            the username
	 * @param password
	 *            the password
	 * 
	 */
	public static void updateEmeregencyLocationOnDemand(Activity activity,
			String username, String password) {
		try {
			// Starts from the configured URL. In required mode it is replaced by the redirect URL
			// stored by onRedirectUrl, with credentials added in the form the basic-auth setting
			// selects.
			String location = CallController.getInstance()
					.getUCConfiguration().getUpdateEmergencyLocationUrl();
			if (CallController.getInstance().getUCConfiguration()
					.isUpdateEmergencyLocationRequired()) {
				if (CallController.getInstance().getUCConfiguration()
						.isBasicAuthEnabled()) {
					location = prependUsernameAndPasswordToURL(
							PushStore.getRedirectUrl(), username, password);
				} else {
					location = appendUsernameAndPasswordToURL(
							PushStore.getRedirectUrl(), username, password);
				}
			}
			// A null location opens nothing and shows no message.
			if (location != null) {
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(location));
				activity.startActivity(intent);
			}
		} catch (Exception e) {
			// Any exception, whether from building the URL or from starting the browser, ends in
			// the same toast.
			Toaster.show(activity, activity.getString(MiscResourceIds.errorOpeningBrowser));
		}
	}

	/**
	 * Called when an event with redirect URL occurs.
	 * 
	 * @param redirectUrl
	 *            the redirect url for emergency location verification
	 */
	@Override
	public void onRedirectUrl(final String redirectUrl) {
		Logger2.debug(TAG, "onRedirectUrl");
		// save redirect URL
		PushStore.saveRedirectUrl(redirectUrl);
		activity.runOnUiThread(new Runnable() {

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void run() {
				// Uses the same credential format choice as the on-demand path: userinfo when
				// basic auth is enabled, query parameters otherwise.
				String redirectURL = CallController.getInstance()
						.getUCConfiguration().isBasicAuthEnabled() ? prependUsernameAndPasswordToURL(
						redirectUrl, username, password)
						: appendUsernameAndPasswordToURL(redirectUrl, username,
								password);
				openInExternalBrowser(redirectURL);
			}
		});
	}

	/**
	 * Releases the emergency call instance.
	 */
	public void releaseEmergencyCall() {
		if (emergencyCall != null) {
			// Setting the field to null afterwards makes stopVerifyLocation and repeated releases
			// do nothing.
			emergencyCall.release();
			emergencyCall = null;
		}
	}

	/**
	 * Triggers update location.
	 */
	public void updateEmergencyLocation() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Cases are checked in order. If updating at login is off, the update is deferred.
				// In one-time mode with no pending update, it is also deferred. Otherwise the
				// outcome depends on URL and mode: for example, required mode with a blank URL
				// shows a toast and cancels, while basic mode with a blank URL defers.
				if (!CallController.getInstance().getUCConfiguration()
						.isUpdateEmergencyLocationAtLogin()) {
					emergencyListener.onUpdateDeferred();
				} else if (isRecurringOnce()
						&& !PushStore.isOneTimeUpdatePending()) {
					emergencyListener.onUpdateDeferred();
				} else {
					String url = CallController.getInstance()
							.getUCConfiguration()
							.getUpdateEmergencyLocationUrl();
					boolean isBasicMode = !CallController.getInstance()
							.getUCConfiguration()
							.isUpdateEmergencyLocationRequired();

					if (!TextScriptUtils.isBlank(url)) {
						if (isBasicMode) {
							showBasicEmergencyLocationDialog();
						} else {
							showAdvancedEmergencyLocationDialog();
						}
					} else {
						if (isBasicMode) {
							emergencyListener.onUpdateDeferred();
						} else {
							Toast.makeText(
									activity,
									activity.getString(MiscResourceIds.emergencyLocationUrlMissing),
									Toast.LENGTH_LONG).show();
							emergencyListener.onUpdateCancelled();
						}
					}
				}
			}
		});
	}

	/**
	 * Called when the verification was failed.
	 * 
	 * @param error
	 *            the error code
	 */
	@Override
	public void onVerificationFailed(int error) {
		Logger2.debug(TAG, "onVerificationFailed");
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The progress dialog is dismissed only while the activity is alive. The retry
				// dialog is requested anyway, and it checks isFinishing itself.
				if (activity != null && !activity.isFinishing()) {
					if (emergencyLocationProgressDialog != null
							&& emergencyLocationProgressDialog.isShowing()) {
						emergencyLocationProgressDialog.dismiss();
					}
				}
				showEmergencyLocationUpdateRetryDialog();
			}
		});
	}

	/**
	 * Called when the verification was successful.
	 */
	@Override
	public void onVerificationSuccessful() {
		Logger2.debug(TAG, "onVerificationSuccessful");
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// On success the waiting dialog closes and the one-time flag is cleared before the
				// listener resumes dialing.
				if (activity != null && !activity.isFinishing()) {
					if (emergencyLocationProgressDialog != null
							&& emergencyLocationProgressDialog.isShowing()) {
						emergencyLocationProgressDialog.dismiss();
					}
				}
				// clear one time pending update flag
				if (isRecurringOnce()) {
					PushStore.setOneTimeUpdatePending(false);
				}
				// trigger continue dialing
				emergencyListener.onVerificationSuccessful();
			}
		});
	}

	/**
	 * Called when about to wait for status.
	 */
	@Override
	public void onWaitingForStatus() {
		Logger2.debug(TAG, "onWaitingForStatus");
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Call911 may report this from another thread, so the dialog is created and shown
				// on the UI thread.
				showEmergencyLocationStatusWaitingDialog();
			}
		});
	}

}
