/*
 * Turns a typed number, a contact or a conference room into a DialInfo and then places the call
 * from it, as a singleton shared by the app. Each public entry point builds the DialInfo with
 * createDialInfo, createDialInfoWithPin or parseDialInfo, usually strips a SIP prefix, and passes
 * it to placeCall. placeCall runs a fixed series of checks and dialogs before it starts a
 * CallTask. CallTask rewrites the dial string in the background and, on the main thread, starts a
 * VoIP call, a conference or the native dialer. placeCall stores the calling Activity in
 * activeContext, and every later CallTask reads it. The class also keeps one progress dialog and a
 * phone-state listener that dismisses that dialog when the cellular call rings.
 */
package app.contacts;

import app.xsi.conference.Conference;
import app.xsi.conference.ConferenceUri;
import app.xsi.contact.Contact2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import com.belrito.android.common.activity.CallDialog;
import com.belrito.android.common.activity.CallMenuAdapter;
import com.belrito.android.common.activity.CallMenuItem;
import com.belrito.android.common.activity.DialogActivity;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.connection.Call911Manager;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.VCardBean;
import com.belrito.android.umslibrary.response.MUCRoomConfigResponse;
import com.belrito.android.xsilibrary.core.CallForwardSettings;
import com.belrito.android.xsilibrary.core.MobilityData;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.core.CollaborateData;
import com.belrito.android.xsilibrary.core.RoomData;
import com.belrito.android.xsilibrary.core.XsiError;
import com.belrito.ucaas.beta.R;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import app.call.impl.CallingModuleManager;
import app.directory.HttpManager;
import app.analytics.AnalyticsTracker;
import app.log.Logger2;
import app.config.parser.DualPersonaHelper;
import app.xsi.service.XsiClient;

import rest.error.ApiException;
import rest.error.ClientException;
import rest.error.HttpStatusException;
import rest.error.ServerException;
import rest.error.UnauthorizedException;
import rest.error.XsiErrorException;

import java.util.ArrayList;
import java.util.Locale;

import org.belrito.iris.activity.BaseIrisActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.datamodel.Notification2;
import org.belrito.iris.dialogs.MessageProgressDialog;
import org.belrito.iris.fragments.CallOptionDialogFragment;
import org.belrito.iris.util.CallLogUtil;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.FeatureManager;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

/**
 * 
 * Builds the DialInfo data and places calls.
 * 
 */

public class DialManager {

	private static final String TAG = "DialManager";

	/**
	 * Carries one outgoing call from the builders through placeCall into CallTask. dialNumber is
	 * rewritten along the way by appendPause, handleEmergency, normalizeSipNumber and the callback
	 * branches of CallTask. callType picks the branch in CallTask. callFlags bit 1 selects audio,
	 * bit 2 selects video, and bit 0x1000 makes placeCall show the persona menu.
	 */
	public static class DialInfo {

		/**
		 * The input exactly as given. It is what the native dialer is filled with on the emergency
		 * and no-network paths.
		 */
		private String number;

		/**
		 * Separator-free copy of the input. Only the conference start calls in CallTask use it.
		 */
		private String displayNumber;

		/**
		 * The string that is actually dialed. It starts equal to displayNumber and is later
		 * extended with pauses, room id and pin, or replaced by the number a callback request
		 * returns.
		 */
		private String dialNumber;

		private String roomId;

		private String securityPin;

		/**
		 * Defaults to 0. The values the code tests are -1, 0, 1, 2, 3, 4 and 8.
		 */
		private int callType;

		/**
		 * 257 is 0x101. Bit 1 makes CallTask take the audio branch, and 0x100 is the bit the
		 * five-argument constructor adds.
		 */
		private int callFlags = 257;

		/**
		 * Set only by the constructor, and only when a call controller exists and its
		 * configuration lists the stripped dialNumber as an emergency number.
		 */
		private boolean emergency;

		/**
		 * Creates a dialinfo object.
		 */
		public DialInfo(String number) {
			// With an empty or null number, displayNumber and dialNumber stay null and emergency
			// stays false. Otherwise phone numbers lose their separators: "555-123 4567" becomes
			// "5551234567". Other input, such as SIP addresses, is kept as typed.
			this.number = number;
			if (!TextUtils.isEmpty(this.number)) {
				if (Utils.isPhoneNumber(number)) {
					// non-sip number are stored as digits only
					this.displayNumber = PhoneNumberUtils.stripSeparators(number);
					this.displayNumber = this.displayNumber.replaceAll("-", "");
					this.dialNumber = this.displayNumber;
				} else {
					this.displayNumber = this.number;
					this.dialNumber = this.number;
				}

				// The emergency lookup uses the stripped form, so "9-1-1" is checked as "911".
				CallController mCallController = (CallController) CallingModuleManager
					.getInstance().getCallController();
				if (mCallController != null) {
					if (mCallController.getUCConfiguration().isEmergencyNumber(this.dialNumber)) {
						emergency = true;
					}
				}
			}
		}

		/**
		 * Creates a dialinfo object with number and roomId string.
		 */
		public DialInfo(String number, String roomId) {
			this(number);
			this.roomId = roomId;
		}

		/**
		 * Creates a dialinfo object with number, roomId and call type.
		 */
		public DialInfo(String number, String roomId, int callFlag) {
			this(number, roomId);
			// The third int is stored as callType, not as flags.
			this.callType = callFlag;
		}

		/**
		 * Creates a dialinfo object with number, roomId and securitypin.
		 */
		public DialInfo(String number, String roomId, String securityPin, int callType) {
			// The fourth int is again stored as callType. The chain sets number, roomId, callType
			// and pin in that order.
			this(number, roomId, callType);
			this.securityPin = securityPin;
		}

		/**
		 * Creates a dialinfo object with call flags; flags without the 0x1000 bit get 0x100 added.
		 */
		public DialInfo(String number, String roomId, String securityPin, int outgoingCallOption,
			int flags) {
			// The given flags replace the default 257 entirely. Example: flags 2 becomes 0x102,
			// while 0x1001 stays 0x1001 because the persona bit blocks the 0x100 addition. Flags 0
			// becomes 0x100, which sets neither bit 1 nor bit 2, the bits CallTask tests.
			this(number, roomId, securityPin, outgoingCallOption);
			if ((flags & 0x1000) != 0x1000) {
				flags |= 0x100;
			}
			this.callFlags = flags;
		}

		/*
		 * Emergency call handling here
		 */
		public boolean handleEmergency(Activity activity) {
			boolean handled = false;
			CallController controller = (CallController) CallingModuleManager.getInstance()
				.getCallController();
			if ((this.callType != 3) && emergency) {
				// The checks are ordered. A VoIP-only configuration wins over everything after it,
				// even when the controller can place emergency calls natively.
				if (controller.getUCConfiguration().isEmergencyVoipOnly()) {
					this.callType = 3;
					if (!TextUtils.isEmpty(this.roomId)) {
						// CallTask returns before its appendPause step for emergency calls, so
						// this line builds the complete dial string. Example: number "911" with
						// room "12" becomes "911;12#".
						this.dialNumber = this.number + ";" + roomId + "#";
					} else {
						this.dialNumber = this.number;
					}
				} else if (controller.canCallEmergencyNumbers()) {
					Call911Manager.prepopulateNativeDialer(activity, this.number);
					handled = true;
				} else if (controller.getUCConfiguration().isCsFirstEmergencyCall()) {
					// Switches to callType 3 but keeps dialNumber as the constructor set it.
					this.callType = 3;
				} else if ("native-dialer".equals(controller.getUCConfiguration().getEmergencyDialMode())) {
					Call911Manager.prepopulateNativeDialer(activity, this.number);
					handled = true;
				} else {

					// show 911 emergency dialog
					Intent intent = new Intent(activity, DialogActivity.class);
					intent.putExtra("com.belrito.android.common.activity.EXTRA_DIALOG_TYPE", "EMERGENCY_DIALOG");
					intent.setAction("com.belrito.android.common.activity.ACTION_SHOW_ALERT_DIALOG");
					activity.startActivity(intent);
					handled = true;
				}
			}
			return handled;
		}
		/*
		 * Check whether the entered number is a PbxNumber
		 */
		public boolean isPbxNumber() {
			boolean isPbxNumber = false;
			ConferenceUri bridgeData = CallingModuleManager.getInstance().buildConferenceData(
				dialNumber, roomId, securityPin, null);

			if (bridgeData != null &&
				("UVS".equalsIgnoreCase(bridgeData.getType()) || "Other".equalsIgnoreCase(bridgeData
					.getType()))) {
				isPbxNumber = true;
			}
			return isPbxNumber;

		}

		/*
		 * append pause to the dialed number
		 */
		public void appendPause(String pauseChar) {
			StringBuilder str = new StringBuilder();
			str.append(this.dialNumber);
			boolean appliedPause = false;
			if (!TextUtils.isEmpty(roomId)) {
				str.append(pauseChar);
				str.append(roomId);
				if (!roomId.endsWith("#")) {
					appliedPause = true;
				}
			}
			if (!TextUtils.isEmpty(securityPin)) {
				str.append(pauseChar);
				str.append(securityPin);
				appliedPause = true;
			}
			if (appliedPause) {
				str.append("#");
			}
			this.dialNumber = str.toString();
		}

	}

	/**
	 * Runs one DialInfo. onPreExecute resets the error state and shows "please wait";
	 * doInBackground rewrites the dial string or sends a callback request; onPostExecute starts
	 * the actual call on the main thread. It reads activeContext as the Activity, so placeCall
	 * must set that field before any CallTask is executed.
	 */
	class CallTask extends AsyncTask<DialInfo, Void, Integer> {

		/**
		 * Message from the last failed request, shown in the notification that onPostExecute
		 * raises.
		 */
		public String mStrResult = null;

		/**
		 * 0 means no error. -1 is a client error, -2 is an unauthorized or server error, -3 is any
		 * other API error, and any other value is the XSI error code. The result depends only on
		 * this value, so an XSI error that reports code 0 counts as success.
		 */
		public int mErrorType = 0;

		DialInfo dialInfo = null;

		int RESULT_SUCCESS = 1;
		int RESULT_NOT_SUITABLE = 2;
		int RESULT_ERROR = 3;

		@Override
		protected Integer doInBackground(DialInfo... param) {
			// Only the first argument is used.
			dialInfo = param[0];

			// Emergency numbers are handled separately
			if (dialInfo.emergency) {
				if (dialInfo.handleEmergency((Activity) activeContext)) {
					return RESULT_NOT_SUITABLE;
				} else {
					return RESULT_SUCCESS;
				}
			}
			try {
				Logger2.verbose(TAG, "Initiating the call with arguments::" + "[type:"
					+ dialInfo.callType + "]," + "[number:" + dialInfo.dialNumber + "]," + "[roomId:"
					+ dialInfo.roomId + "]");
				// callType 1 only sends a callback request and leaves dialNumber as it is.
				// onPostExecute then waits for the incoming cellular call.
				if (dialInfo.callType == 1) {
					if (!TextUtils.isEmpty(dialInfo.roomId)) {
						UserProfileManager.getInstance().getOrCreateRequestManager(
							HttpManager.getInstance().getCredentials())
							.startCallbackService(dialInfo.dialNumber, dialInfo.roomId, dialInfo.securityPin,
								dialInfo.isPbxNumber());
					} else {
						UserProfileManager.getInstance().getOrCreateRequestManager(
							HttpManager.getInstance().getCredentials())
							.requestCallback(dialInfo.dialNumber);
					}
				} else if (dialInfo.callType == 0) {
					// The user's stored number goes out in E.164 form where formatForDialing can
					// add "+". The server's reply replaces dialNumber, and the room id and pin are
					// then appended with the device pause characters.
					String localNumber = formatForDialing(PreferenceUtil.getPhoneNumber(""));
					if (!TextUtils.isEmpty(dialInfo.roomId)) {
						dialInfo.dialNumber = UserProfileManager
							.getInstance()
							.getOrCreateRequestManager(HttpManager.getInstance().getCredentials())
							.startCallbackSession(localNumber, dialInfo.dialNumber,
								dialInfo.roomId, dialInfo.securityPin, dialInfo.isPbxNumber());

					} else {
						dialInfo.dialNumber = UserProfileManager
							.getInstance()
							.getOrCreateRequestManager(HttpManager.getInstance().getCredentials())
							.startCallback(localNumber, dialInfo.dialNumber);

					}
					dialInfo.appendPause(Utils.getPauseCharacters());
				} else if (dialInfo.callType == 3
					|| dialInfo.callType == 8) {
					// VoIP types use ";" as the separator. Example: "alice" with room "77" becomes
					// "alice;77#".
					dialInfo.appendPause(";");
				} else if (dialInfo.callType == 2) {
					// callType 2 dials the number as is through the native dialer, so the device
					// pause characters are used.
					dialInfo.appendPause(Utils.getPauseCharacters());
				}
			} catch (XsiErrorException xee) {
				// The XSI error supplies both the message and the code, so mErrorType takes the
				// server's code.
				XsiError xsie = xee.getXsiError();
				mStrResult = xsie.getErrorMessage();
				mErrorType = xsie.getErrorCode();
			} catch (UnauthorizedException ue) {
				mStrResult = ue.getMessage();
				mErrorType = -2;
			} catch (ServerException se) {
				mStrResult = se.getMessage();
				mErrorType = -2;
			} catch (ClientException ce) {
				mStrResult = ce.getMessage();
				mErrorType = -1;
			} catch (ApiException ae) {
				mStrResult = ae.getMessage();
				mErrorType = -3;
			}
			if (mErrorType != 0) {
				return RESULT_ERROR;
			} else {
				return RESULT_SUCCESS;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The progress dialog from onPreExecute is dismissed first on every outcome, including
			// RESULT_NOT_SUITABLE.
			dismissProgress();
			Logger2.verbose(TAG, "Initiating Call Results +" + result + "\t Error code" + mErrorType
				+ "\t Error Message " + mStrResult);
			if (result.intValue() == RESULT_ERROR) {
				// A failed request is reported as a system notification stamped with the current
				// time. No call is started.
				Notification2 notification = new Notification2(mErrorType, mStrResult, System
					.currentTimeMillis());
				SystemNotificationManager.getInstance().raise(notification);

				if (mErrorType == -2) {
					return;
				}
			} else if (result.intValue() == RESULT_SUCCESS) {
				// callType 8 uses the VoIP start calls. Bit 1 is tested before bit 2, so flags
				// that carry both, such as 257 | 2, give an audio call. Flags with neither bit
				// start nothing.
				if (dialInfo.callType == 8) {
					if (!TextUtils.isEmpty(dialInfo.roomId)) {
						if ((dialInfo.callFlags & 1) == 1) {
							CallingModuleManager.getInstance().startVoipConference(dialInfo.displayNumber,
								dialInfo.roomId, dialInfo.securityPin);
						} else if ((dialInfo.callFlags & 2) == 2) {
							CallingModuleManager.getInstance().startVideoConference(
								dialInfo.displayNumber, dialInfo.roomId, dialInfo.securityPin);
						}
					} else {
						if ((dialInfo.callFlags & 1) == 1) {
							CallingModuleManager.getInstance().startVoipCall(dialInfo.dialNumber);
						} else if ((dialInfo.callFlags & 2) == 2) {
							CallingModuleManager.getInstance().startVideoCall(dialInfo.dialNumber);
						}
					}
				} else if (dialInfo.callType == 1) {
					// Callback path: shows the waiting message and registers the listener, so the
					// progress dialog closes when the callback call rings. On a BaseIrisActivity,
					// a delayed task also closes it after 25000 ms if the activity is still
					// running.
					String str = appContext.getString(R.string.waiting_callback);
					final Activity currentActivity = (Activity) activeContext;
					if (currentActivity instanceof BaseIrisActivity) {
						((BaseIrisActivity) currentActivity).run(new Runnable() {
							@Override
							public void run() {
								if (currentActivity != null && !currentActivity.isFinishing()) {
									dismissProgress();
								}
							}
						}, 25000L);
					}
					appContext.getString(R.string.callback_on_primarynumber);
					showProgressMessage(currentActivity, str);
					telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
				} else if (dialInfo.callType == 0) {
					// When the number is in the contact cache, the call log entry gets the
					// contact's name and photo before the native dialer opens with the dial string
					// the server returned.
					if (dialInfo.dialNumber != null) {
						ContactLookup.CachedContact cached = ContactLookup.getInstance().lookupContact(
							dialInfo.dialNumber);
						if (cached != null) {
							CallLogUtil.logOutgoingCall(UserProfileManager.getInstance(), cached.getDisplayName(),
								dialInfo.dialNumber, cached.getPhoto());
						}
					}
					dialWhenReady(activeContext, dialInfo.dialNumber);
				} else if (dialInfo.callType == 2) {
					dialWhenReady(activeContext, dialInfo.dialNumber);
				} else if (dialInfo.callType == 3) {
					CallController controller = (CallController) CallingModuleManager.getInstance()
						.getCallController();
					// An emergency call whose configuration allows VoIP only, made while SIP is
					// not connected, shows a dialog instead. Its button fills the native dialer
					// with the number, and no VoIP call is started.
					if (dialInfo.emergency && !controller.isSipConnected()
						&& controller.getUCConfiguration().isEmergencyVoipOnly()) {
						View.OnClickListener voipListener = new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Call911Manager.prepopulateNativeDialer((Activity) activeContext,
									dialInfo.dialNumber);

							}
						};
						CallOptionDialogFragment.showEmergencyVoipOnly(activeContext,
							(BaseIrisActivity) activeContext, voipListener);
						return;
					}
					// Same audio-over-video precedence as callType 8, but through the voice and
					// audio start calls.
					if (!TextUtils.isEmpty(dialInfo.roomId)) {
						if ((dialInfo.callFlags & 1) == 1) {
							CallingModuleManager.getInstance().startVoiceConference(dialInfo.displayNumber,
								dialInfo.roomId, dialInfo.securityPin);
						} else if ((dialInfo.callFlags & 2) == 2) {
							CallingModuleManager.getInstance().startVideoConference(
								dialInfo.displayNumber, dialInfo.roomId, dialInfo.securityPin);
						}
					} else {
						if ((dialInfo.callFlags & 1) == 1) {
							CallingModuleManager.getInstance().startAudioCall(dialInfo.dialNumber);
						} else if ((dialInfo.callFlags & 2) == 2) {
							CallingModuleManager.getInstance().startVideoCall(dialInfo.dialNumber);
						}
					}
				}
			}
		}

		@Override
		protected void onPreExecute() {

			// Reset the results
			mStrResult = null;
			mErrorType = 0;
			// showProgress ignores this request when a progress dialog is already showing, so that
			// dialog's text stays as it was.
			showProgressMessage((Activity) activeContext, appContext
				.getString(R.string.pleasewait));
		}

	}

	/**
	 * Created lazily by getInstance and cleared by reset.
	 */
	private static DialManager instance;

	private static final Object instanceLock = new Object();

	/**
	 * Context given at creation, taken from Utils.getContext(). It is used for strings and for
	 * building the menu views.
	 */
	private final Context appContext;

	/**
	 * At most one progress dialog at a time. showProgress leaves an existing visible dialog in
	 * place, and dismissProgress sets this field back to null.
	 */
	private MessageProgressDialog progressDialog;

	/**
	 * Set by placeCall and read by every CallTask that runs afterwards, including those started
	 * later from dialog callbacks. It is cast to Activity, and on some paths to BaseIrisActivity.
	 */
	private Context activeContext;

	/**
	 * A number that placeCall refuses to dial with callType 2 unless isOwnNumberMatched returns
	 * true.
	 */
	private String pullCallNumber;

	private TelephonyManager telephonyManager;

	/**
	 * Registered on the callback path and before each native-dialer launch. The listener
	 * unregisters itself once a call goes off-hook and then back to idle.
	 */
	PhoneStateListener phoneStateListener;

	/**
	 * Default constructor.
	 * 
	 * @param context
	 *            initialization context
	 */
	private DialManager(Context context) {

		appContext = context;

		// Created once per instance. reset() followed by getInstance() builds a new listener.
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		phoneStateListener = new CallStateListener();
	}

	/**
	 * The fallback that onErrorResumeNext uses when the room-config lookup fails; the error itself
	 * is ignored. A non-empty confCall is read as "number;conferenceId;pin", so "5551000;777;42"
	 * dials 5551000, room 777, pin 42. Otherwise the contact's bridge id is used, and a bridge id
	 * equal to the contact id (any case) counts as no bridge. Anything thrown here reaches the
	 * subscriber's error handler.
	 */
	private ObservableSource<DialInfo> resolveVCardDial(VCardBean vcardContact, 
		final Context context, 
		final int callType, 
		Contact2 resolvedContact,
		Throwable e) throws Exception {
		String dialInNumber = null;
		String conferenceId = null;
		String securityPin = null;
		if (!TextUtils.isEmpty(vcardContact.getConfCall())) {
			// split drops trailing empty parts, so a confCall of ";;" yields zero tokens and a
			// DialInfo with a null number.
			String[] tokens = vcardContact.getConfCall().split(";");
			if (tokens.length > 0) {
				dialInNumber = tokens[0];
				if (tokens.length > 1) {
					conferenceId = tokens[1];
				}
				if (tokens.length > 2) {
					securityPin = tokens[2];
				}
			}

			DialInfo chatConfInfo = createDialInfoWithPin(context, dialInNumber,
				conferenceId, securityPin, callType);
			return Observable.just(chatConfInfo);

		} else {
			String bridgeId = UserProfileManager.getBridgeIdFor(resolvedContact.getId());
			if (bridgeId.equalsIgnoreCase(resolvedContact.getId())) {
				bridgeId = UserProfileManager.getBridgeIdFor(resolvedContact.getId());
			}
			if (bridgeId != null && !bridgeId.equalsIgnoreCase(resolvedContact.getId())) {
				DialInfo callRoomDialInfo = createDialInfo(context, bridgeId,
					resolvedContact.getRoomId(), callType);
				return Observable.just(callRoomDialInfo);

			} else {
				return Observable.error(new Exception(
					"vcard chatid/info not availble"));
			}
		}
	}

	/**
	 * Turns a room config into a DialInfo. A config with neither a dial-in number nor a conference
	 * id is returned as an error, which sends the chain to the vCard fallback.
	 */
	private ObservableSource<DialInfo> resolveRoomConfigDial(final VCardBean vcardContact, final Context context,
		final int callType, MUCRoomConfigResponse config) throws Exception {
		if (TextUtils.isEmpty(config.getDialInNumber()) && TextUtils.isEmpty(config.getConferenceId())) {
			return Observable.error(new Exception("dialinfo not availble in config"));
		}
		DialInfo dialInfo;
		if (!TextUtils.isEmpty(vcardContact.getConfCall())) {
			String dialInNumber = null;
			String conferenceId = null;
			String securityPin = null;
			String[] tokens = vcardContact.getConfCall().split(";");
			if (tokens.length > 0) {
				dialInNumber = tokens[0];
				if (tokens.length > 1) {
					conferenceId = tokens[1];
				}
				if (tokens.length > 2) {
					securityPin = tokens[2];
				}
			}
			// Use the room config when it describes the same bridge as the vCard
			if (!TextUtils.isEmpty(dialInNumber) && dialInNumber.equalsIgnoreCase(config.getDialInNumber())
				&& !TextUtils.isEmpty(conferenceId) && conferenceId.equalsIgnoreCase(config.getConferenceId())) {
				dialInfo = createDialInfoWithPin(context, config.getDialInNumber(), config.getConferenceId(),
					config.getSecurityPin(), callType);
			} else {
				dialInfo = createDialInfoWithPin(context, dialInNumber, conferenceId, securityPin, callType);
			}
		} else {
			dialInfo = createDialInfoWithPin(context, config.getDialInNumber(), config.getConferenceId(),
				config.getSecurityPin(), callType);
		}
		return Observable.just(dialInfo);
	}

	/**
	 * Success end of the asynchronous room lookup in placeCallResolved. It runs on the main
	 * thread.
	 */
	private void dialAfterRequest(final Context context, DialInfo callRoomDialInfo) throws Exception {
		dialOrShowError(context, callRoomDialInfo);
	}

	/**
	 * Any failure of the chain ends in the "number not available" toast. The throwable is not
	 * inspected.
	 */
	private void onDialError(Context context, Throwable e) throws Exception {
		dialOrShowError(context, null);
	}

	/**
	 * Shows two items that carry the same callType. onCallTypeSelected tells them apart only by
	 * comparing labels, so the two label strings must differ.
	 */
	private void showCallTypeMenu(final Context context, final DialInfo dialInfo, final int callType) {
		// show callType menu for voice or video call type selection
		ArrayList<CallMenuItem> menuList = new ArrayList<CallMenuItem>();
		menuList.add(new CallMenuItem(context.getString(R.string.contextmenu_voicecall), callType));
		menuList.add(new CallMenuItem(context.getString(R.string.contextmenu_videocall), callType));
		final CallMenuAdapter adapter = new CallMenuAdapter(appContext, menuList);
		ListView menuListView = new ListView(appContext);
		menuListView.setDivider(ContextCompat.getDrawable(appContext, R.color.Separators));
		menuListView.setDividerHeight(1);
		menuListView.setCacheColorHint(DynamicBranding.getBrandedColor(appContext,
			R.color.PrimaryBackground));
		menuListView.setAdapter(adapter);

		final CallDialog dialog;
		CallDialog.Builder builder = new CallDialog.Builder(new ContextThemeWrapper(context,
			R.style.AppThemedAlertDialogTheme));

		builder.setView(menuListView).setCancelable(true)
			.setCanceledOnTouchOutside(true);

		dialog = builder.create();

		// The chosen item sets callFlags and then runs DualPersonaTask with callType as the
		// persona option.
		menuListView.setOnItemClickListener((parent, view, position, id) -> 
			onCallTypeSelected(adapter, context, dialInfo, callType, dialog, parent, view, position, 
			id));
		dialog.show();
	}
	
	/**
	 * Used by placeCall when the device has no network. Without cellular-only connectivity, a
	 * "cannot call" notice is shown. Otherwise an OTT deployment that has a portal number offers
	 * to dial that number; every other case offers to dial the original number. Both offers go
	 * through the native dialer.
	 */
	private void showCellularDialDialog(Activity context, String number) {
		if (!NetworkState.isCellularOnly(context)) {
			Utils.showConfirmDialog(context, context.getString(R.string.cannot_call),
				context.getString(R.string.call_no_network), context.getString(R.string.ok), null,
				null);
		} else if (Utils.isOttDeployment() && !TextUtils.isEmpty(PreferenceUtil.getUserString("BroadworksPortalNumber", null))) {
			Logger2.debug(TAG, "OTT Deployment");
			Utils
				.showConfirmDialog(
					context,
					context.getString(R.string.cellular_call),
					context.getString(R.string.ott_with_broadworks),
					context.getString(R.string.call),
					context.getString(R.string.cancel),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								Logger2.debug(TAG, "OTT - Onclick of Call");
								// The portal number is read again at click time, so a value
								// cleared after the dialog opened is not dialed.
								String portalNumber =  PreferenceUtil.getUserString("BroadworksPortalNumber", null);
								if (!TextUtils.isEmpty(portalNumber)) {
									/*
									 * Call the Broadworks portal number using the native dialer
									 */
									getInstance().dialWhenReady(context, portalNumber);
								}

							} else {
								Logger2.debug(TAG, "OTT - Onclick of Cancel");
								dialog.dismiss();
							}
						}
					});
		} else {

			Logger2.debug(TAG, "MNO Deployment");
			Utils
				.showConfirmDialog(
					context,
					context.getString(R.string.personal_cellular_call),
					context.getString(R.string.ott_with_out_broadworks),
					context.getString(R.string.call),
					context.getString(R.string.cancel),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								Logger2.debug(TAG, "MNO-Onclick of Call");
								/*
								 * Call the user number using native dialer
								 */
								if (!TextUtils.isEmpty(number)) {
									getInstance().dialWhenReady(context, number);
								}

							} else {
								Logger2.debug(TAG, "MNO-Onclick of Cancel");
								dialog.dismiss();
							}
						}
					});
		}
	}

	/**
	 * The ordered checks before a call. A callType 3 phone number that matches the active call is
	 * dropped silently. With no network, the cellular dialog opens, except for callType 2. The
	 * pull-call number is refused for callType 2. SIP targets are blocked while VoIP is off. Then
	 * come the emergency, call-option and persona dialogs, and finally CallTask. Each step that
	 * shows a dialog returns, and the dialog's own callback continues the flow.
	 */
	private void placeCall(Context context, DialInfo dialInfo) {

		if (dialInfo != null && dialInfo.callType == 3 && 
			Utils.isPhoneNumber(dialInfo.dialNumber)) {
			// Check if current active call
			if (CallingModuleManager.getInstance().isNumberMatchingActiveCall(dialInfo.dialNumber)) {
				Logger2.debug(TAG, "Already in call");
				return;
			}
		}


		if (!NetworkState.getInstance().isNetworkConnected(context) && dialInfo != null &&
			dialInfo.callType != 2) {
			// The context must be a HomeScreenActivity here, and the dialog is filled with the raw
			// number rather than the dial string.
			showCellularDialDialog((HomeScreenActivity) context, dialInfo.number);
			return;
		}

		// The call goes ahead unless the dial string equals pullCallNumber (any case), callType is
		// 2 and isOwnNumberMatched is false. Example: pull number "100", dialing "100" with type 2
		// on a non-matching MNO number shows the dialing-unavailable toast.
		if (dialInfo.dialNumber != null && (!dialInfo.dialNumber.equalsIgnoreCase(pullCallNumber) ||
			dialInfo == null || dialInfo.callType != 2 ||
			isOwnNumberMatched())) {

			// Applies only to non-phone targets such as SIP addresses that differ from the
			// pull-call number.
			if (!Utils.isPhoneNumber(dialInfo.dialNumber) && !dialInfo.dialNumber.equalsIgnoreCase(pullCallNumber) &&
				Utils.isVoipOptionEnabled() && !CallingModuleManager.getInstance().isVoipModeEnabled()) {

				((HomeScreenActivity) context).showMessageDialog(
					context.getString(R.string.voip_is_off),
					context.getString(R.string.voip_off_make_call));
				return;
			}

			// This reads as: callType -1, or callType 4 while the VoIP option is hidden. In those
			// cases showEmergencyDialog, on a HomeScreenActivity for a non-emergency call, shows
			// the dialing-unavailable dialog and stops here.
			if (!(dialInfo.callType != -1 && 
				(dialInfo.callType != 4 || Utils.isVoipCallOptionShown())) && 
				showEmergencyDialog(context, dialInfo)) {
				return;
			}
			// Must be set before any path below that starts a CallTask, including the dialog
			// callbacks.
			activeContext = context;

			if (!dialInfo.emergency && !Utils.isMlMode() &&
				(dialInfo.callType == 3 || dialInfo.callType == 8)) {
				// Non-emergency VoIP calls outside Ml mode check whether a call-option prompt is
				// needed. A false result stops here. The prompt's click handler then replaces
				// callType with the last saved outgoing option, or the default option, and either
				// shows the persona menu or runs CallTask.
				if (!CallOptionDialogFragment.showIfCallOptionNeeded(appContext, 
					(BaseIrisActivity) context, new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							int callCallType = PreferenceUtil.getUserInt("lastOutgoingCallOption", 
								CallSettingsManager.getInstance().getDefaultCallingOption());
							dialInfo.callType = callCallType;
							if (Utils.isDualPersonaEnabled() && (dialInfo.callFlags & 0x1000) == 0x1000
								&& (dialInfo.callType != 2)) {
								showDualPersonaDialog(context, dialInfo);
							} else {
								CallTask dst = new CallTask();
								dst.execute(dialInfo);
							}
						}
					})) {
					return;
				}
			}
			// With dual persona enabled, the 0x1000 flag opens the persona menu for every type
			// except 2.
			if (Utils.isDualPersonaEnabled() && !dialInfo.emergency && (dialInfo.callFlags & 0x1000) == 0x1000 &&
				(dialInfo.callType != 2)) {
				showDualPersonaDialog(context, dialInfo);
				return;
			}

			// Any non-emergency call still carrying 0x1000 opens the persona menu, whether or not
			// dual persona is enabled.
			if (!dialInfo.emergency && (dialInfo.callFlags & 0x1000) == 0x1000) {
				showDualPersonaDialog(context, dialInfo);
				return;
			}

			if (dialInfo.callType == -1 || dialInfo.callType == 4) {
				if (showEmergencyDialog(context, dialInfo)) {
					return;
				}
			}
			CallTask dst = new CallTask();
			dst.execute(dialInfo);
		} else {
			Toast.makeText(context, R.string.dialing_unavailable, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Shows a new progress dialog unless one is already visible; in that case this request is
	 * ignored. showLoading decides whether Back can cancel it. Nothing is shown for a null
	 * activity. The window attributes are copied before show() and applied again after it.
	 */
	private void showProgress(final Activity activity, boolean showLoading, boolean delayShow,
		String progressContent) {
		if (progressDialog != null && progressDialog.isShowing()) {
			return;
		}
		dismissProgress();
		if (progressContent == null) {
			progressContent = "";
		}
		if (activity != null) {
			progressDialog = new MessageProgressDialog(activity);
			progressDialog.setTitle(null);
			WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			params.copyFrom(progressDialog.getWindow().getAttributes());

			progressDialog.getWindow().setBackgroundDrawableResource(R.color.ContentBackground);
			progressDialog.setMessage(progressContent);
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(showLoading);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialogInterface) {
				}
			});
			progressDialog.show();
			// The message view exists only after show(), so the branded text color is set
			// afterwards.
			TextView tv = (TextView) progressDialog.findViewById(R.id.progressMessage);
			tv.setTextColor(DynamicBranding.getBrandedColor(activity,
				R.color.PrimaryContentText));
			progressDialog.getWindow().setAttributes(params);
		}
	}

	/**
	 * Hide the progress dialog if one had been shown.
	 */
	private void dismissProgress() {
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		} catch (Exception e) {
			Logger2.errorWithCause(TAG, e.getMessage(), e);
		}
	}

	/**
	 * When dialNumber is empty or the raw number is not a phone number, dialNumber is reset to the
	 * raw number. A leading "sip:" in any case is removed from both, and the room id is cleared.
	 * Example: "SIP:alice@host" becomes "alice@host" with room "". Phone numbers that already have
	 * a dial string are returned untouched.
	 */
	private DialInfo normalizeSipNumber(DialInfo dialInfo) {
		String number  = dialInfo.number;
		if (TextUtils.isEmpty(dialInfo.dialNumber) || !Utils.isPhoneNumber(number)) {
			dialInfo.dialNumber = number;
			if (dialInfo.dialNumber.toLowerCase().startsWith("sip:")) {
				dialInfo.number = dialInfo.number.replaceFirst("(?i)sip:", "");
				dialInfo.dialNumber = dialInfo.dialNumber.replaceFirst("(?i)sip:", "");
				dialInfo.roomId = "";
			}
		}
		return dialInfo;
	}
	
	/**
	 * The next getInstance() builds a new instance with a new context, a new listener and no
	 * progress dialog.
	 */
	public static void reset() {
		DialManager.instance = null;
	}

	/**
	 * The caller's callType argument becomes the DialInfo's flags, so 0x100 is added unless 0x1000
	 * is set. The current outgoing call option becomes callType. Example: callType argument 2 with
	 * option 3 gives callType 3 and flags 0x102. In Ml mode, option 3 makes the call configuration
	 * apply again and the option be read again, which may give another type.
	 */
	private DialInfo createDialInfo(Context context, String number, String roomId, int callType) {
		int outgoingCallOption = CallSettings.getInstance().getOutgoingCallOption();

		DialInfo dialInfo = new DialInfo(number, roomId, null, outgoingCallOption, 
			callType);
		if (outgoingCallOption == 3) {
			if (Utils.isNotMlMode()) {
				dialInfo.callType = outgoingCallOption;
			} else {
				UserProfileManager.getInstance().applyCallConfig(true);
				dialInfo.callType = CallSettings.getInstance().getOutgoingCallOption();
			}
		}
		return dialInfo;
	}

	/**
	 * Same as createDialInfo, but the pin is carried as well.
	 */
	private DialInfo createDialInfoWithPin(Context context, String number, String roomId,
		String securityPin, int callType) {
		int outgoingCallOption = CallSettings.getInstance().getOutgoingCallOption();

		DialInfo dialInfo = new DialInfo(number, roomId, securityPin, outgoingCallOption,
			callType);
		if (outgoingCallOption == 3) {
			if (Utils.isNotMlMode()) {
				dialInfo.callType = outgoingCallOption;
			} else {
				UserProfileManager.getInstance().applyCallConfig(true);
				dialInfo.callType = CallSettings.getInstance().getOutgoingCallOption();
			}
		}
		return dialInfo;
	}

	/**
	 * Closes the dialog that Utils.showProgress opened on the room paths, then places the call or
	 * shows the "number not available" toast for null.
	 */
	private void dialOrShowError(Context context, DialInfo callRoomDialInfo) {

		Utils.dismissDialog();
		if (callRoomDialInfo != null) {
			AnalyticsTracker.getInstance().trackCallMyRoom(null);
			placeCall(context, callRoomDialInfo);
		} else {
			Toast.makeText(context, context.getString(R.string.number_not_available),
				Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Returns null for null and returns "+" numbers unchanged. Other numbers are parsed with the
	 * US region, and a "+" is added only when the input starts with "1" and the parse gives a
	 * positive country code. Example: "15551234567" becomes "+15551234567", while "5551234567"
	 * stays as it is. A parse failure is logged and the input is returned unchanged.
	 */
	static String formatForDialing(String in) {
		if (in != null) {
			if (!in.startsWith("+")) {
				/*
				 * Attempt to get the phone number in E164 format
				 */
				PhoneNumberUtil pu = PhoneNumberUtil.getInstance();
				try {
					Phonenumber.PhoneNumber pn = pu.parse(in, Locale.US.getCountry());
					if (in.startsWith("1")) {
						if (pn.getCountryCode() > 0) {
							in = "+" + in;
						}
					}
				} catch (NumberParseException e) {
					Logger2.errorWithCause(TAG, e.getMessage(), e);
				}

			}
		}
		return in;
	}
	/**
	 * Double-checked lazy creation: the lock is taken only while no instance exists.
	 */
	public static DialManager getInstance() {
		if (instance == null) {
			synchronized (instanceLock) {
				if (instance == null) {
					instance = new DialManager(Utils.getContext());
				}
			}
		}
		return instance;
	}

	/**
	 * Launches the native dialer for the number.
	 */
	private void launchNativeDialer(final String number, final Context context) {
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		Intent intent = new Intent(Intent.ACTION_CALL);
		intent.setData(Uri.parse("tel:" + Uri.encode(number)));
		context.startActivity(intent);
		Logger2.verbose(TAG, "Launching Native Dialer with Intent option" + intent.toString());
	}


	/**
	 * Updates the caller-identity settings over XSI and then runs the pending CallTask, if there
	 * is one. doInBackground returns null on success or an error message. Options 0 and 1 set the
	 * calling-line-id state for the persona found for the user's own number. Option 1 fails when
	 * no such persona exists. Option 2 sends only the service-settings update. Any other option
	 * changes nothing and still counts as success.
	 */
	class DualPersonaTask extends AsyncTask<Boolean, Boolean, String> {

		private DialInfo dialInfo;

		private int dualPersonaOption;

		private Context context;

		public DualPersonaTask(Context context, DialInfo dialInfo, int option) {
			this.dialInfo = dialInfo;
			this.dualPersonaOption = option;
			this.context = context;
		}

		@Override
		protected String doInBackground(Boolean... params) {
			String exceptionMsg = null;

			try {
				XsiClient xsiRequestManager = CallController.getInstance().getXsiRequestManager();
				// Without an XSI client, the task ends with the generic "unable to process"
				// message, and no call follows.
				if (xsiRequestManager == null) {
					Logger2.debug(TAG, "xsiRequestManager is null");
					exceptionMsg = context.getResources().getString(R.string.unable_to_process);
					return exceptionMsg;
				}

				switch (dualPersonaOption) {
				case 0:
				case 1:

					String mobilityPersonaId = CallingModuleManager.getInstance().getPersonaNameForNumber(
						CallSettings.getInstance().getOwnPhoneNumber());

					if (!TextUtils.isEmpty(mobilityPersonaId)) {
						xsiRequestManager.updateCallingLineIdState(mobilityPersonaId,
							dualPersonaOption == 1);
					} else if (dualPersonaOption == 1) {
						exceptionMsg = context.getResources().getString(
							R.string.incorrect_my_telephone_number);
						return exceptionMsg;
					}
					// Options 0 and 1 both reach this update, including option 0 when no persona
					// id was found.
					xsiRequestManager.updateServiceSettings(206,
						new CallForwardSettings(false, null, false, -1));
					Logger2.debug(TAG, "Enable MobilityCallingId");
					break;

				case 2:
					xsiRequestManager.updateServiceSettings(206,
						new CallForwardSettings(true, null, false, -1));
					Logger2.debug(TAG, "Enable CallingBlockingId");
					break;
				}
			} catch (ApiException e) {
				Logger2.error(TAG, "Error while trying to configure dual persona call options.");
				// The message shown is the exception's own text, then the HTTP reason phrase, then
				// the generic network error text.
				if (TextUtils.isEmpty(e.getMessage())) {
					if (e instanceof HttpStatusException &&
						!TextUtils.isEmpty(((HttpStatusException) e).getReasonPhrase())) {
						exceptionMsg = ((HttpStatusException) e).getReasonPhrase();
					} else {
						exceptionMsg = context.getResources().getString(R.string.networkerror);
					}
				} else {
					exceptionMsg = e.getMessage();
				}
			}
			return exceptionMsg;
		}

		@Override
		protected void onPostExecute(String resultCode) {

			// A non-empty result means the settings could not be applied. The toast shows it and
			// no call is placed.
			if (!TextUtils.isEmpty(resultCode)) {
				Logger2.error(TAG, "error message :: " + resultCode);
				Toast.makeText(context, resultCode, Toast.LENGTH_LONG).show();
			} else {
				if (dialInfo != null) {
					// The CallTask takes its Activity from activeContext, which placeCall set
					// earlier, not from this task's context.
					CallTask dst = new CallTask();
					dst.execute(dialInfo);
				}
			}
			// Runs after success and after failure, so the shown persona option follows whatever
			// the server now holds.
			CallingModuleManager.getInstance().fetchDualPersonaOption();
		}
	
		@Override
		protected void onPreExecute() {
		}
	}

	/**
	 * With no DialInfo, only the settings change and no call is placed.
	 */
	public void configureDualPersona(Context context, int option) {
		new DualPersonaTask(context, null, option).execute();
	}

	public void setPullCallNumber(String pullCallNumber) {
		this.pullCallNumber = pullCallNumber;
	}

	/**
	 * Watches the cellular call that starts after a callback request or a native-dialer launch.
	 * Ringing dismisses the progress dialog. An idle state closes the watch only after an off-hook
	 * was seen, so the idle state reported right after registering is ignored. Example: RINGING
	 * dismisses the dialog, OFFHOOK sets the flag, and IDLE unregisters.
	 */
	class CallStateListener extends PhoneStateListener {

		boolean ofHook = false;

		@Override
		public void onCallStateChanged(int state, final String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
				Logger2.debug(TAG, "TelephonyManager.CALL_STATE_OFFHOOK Now");
				ofHook = true;
			}
			if (state == TelephonyManager.CALL_STATE_RINGING) {
				Logger2.debug(TAG, "TelephonyManager.CALL_STATE_RINGING Now");
				clearProgressDialog();
			}

			if (ofHook && state == TelephonyManager.CALL_STATE_IDLE) {
				/* A call just ended */
				Logger2.debug(TAG, "TelephonyManager.CALL_STATE_OFFHOOK Idle");
				ofHook = false;
				// Unregistering is what lets the next launch register again from a clean state.
				telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
			}
		}

	}

	/**
	 * Returns TRUE, and shows the dialing-unavailable dialog, only when the context is a
	 * HomeScreenActivity and the call is not an emergency. Callers unbox the result directly.
	 */
	public Boolean showEmergencyDialog(Context context, DialInfo dialInfo) {
		Boolean rc = Boolean.FALSE;
		if ((context instanceof HomeScreenActivity) && !dialInfo.emergency) {
			rc = Boolean.TRUE;

			CallOptionDialogFragment.showDialingUnavailable(context,
				(BaseIrisActivity) context, null);
		}
		return rc;

	}

	/**
	 * Displays the popup to select VoIP call options or the business, personal or hidden
	 * number.
	 * 
	 * @param context
	 *            Context
	 * @param dialInfo
	 *            DialInfo
	 */
	public void showDualPersonaDialog(final Context context, final DialInfo dialInfo) {
		Logger2.debug(TAG, "showDualPersonaAskDialog called : " + dialInfo.number);

		ArrayList<CallMenuItem> menuList = new ArrayList<CallMenuItem>();

		if(Utils.isVoipCallOptionShown()) {
			if (Utils.isVideoCallSupported()) {
				menuList.add(new CallMenuItem(context.getString(R.string.voip_video_call),
					1001));
			}
			menuList.add(new CallMenuItem(context.getString(R.string.voip_audio_call),
				1000));
			if(!Utils.isDualPersonaEnabled() && Utils.getOutgoingCallOptionLabel() != null) {
				menuList.add(new CallMenuItem(Utils.getOutgoingCallOptionLabel(),
					0));
			}
		}
		if (Utils.isDualPersonaEnabled()) {
			if (!FeatureManager.getInstance().isCallingLineIdDeliveryBlocking()) {
				return;
			}

			CallSettings callSettings = CallSettings.getInstance();
			UserProfileData userProfile = CallingModuleManager.getInstance().getUserProfile();
			String mobilePhoneNum = null;
			if (userProfile != null) {
				mobilePhoneNum = !TextUtils.isEmpty(userProfile.getOwnPhoneNumber()) ?
					userProfile.getOwnPhoneNumber() : userProfile.getExtension();
			}
			// Business is offered when the profile has its own number or, failing that, an
			// extension.
			if (!TextUtils.isEmpty(mobilePhoneNum)) {
				menuList.add(new CallMenuItem(context.getString(R.string.dual_persona_business_label),
					0));
			}

			String mobilityPersonaId = callSettings.getOwnPhoneNumber();
			// Personal needs the user's own number, mobility, and a persona name for that number.
			if (!TextUtils.isEmpty(mobilityPersonaId) && callSettings.hasMobility()
				&& !TextUtils.isEmpty(CallingModuleManager.getInstance().getPersonaNameForNumber(
				mobilityPersonaId))) {
				menuList.add(new CallMenuItem(context.getString(R.string.dual_persona_personal_label),
					1));
			}

			menuList.add(new CallMenuItem(appContext.getString(R.string.dual_persona_hidden_number),
				2));
		}
		if (menuList.size() <= 0) {
			return;
		}
		final CallMenuAdapter adapter = new CallMenuAdapter(appContext, menuList);
		ListView menuListView = new ListView(appContext);
		menuListView.setDivider(ContextCompat.getDrawable(appContext, R.color.Separators));
		menuListView.setDividerHeight(1);
		menuListView.setCacheColorHint(DynamicBranding.getBrandedColor(appContext,
			R.color.PrimaryBackground));
		menuListView.setAdapter(adapter);
		final CallDialog dialog;
		CallDialog.Builder builder = new CallDialog.Builder(new ContextThemeWrapper(
			context, R.style.AppThemedAlertDialogTheme));
		builder.setView(menuListView).setCancelable(true).setCanceledOnTouchOutside(true);
		dialog = builder.create();
		menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final CallMenuItem menuItem = adapter.getItem(position);
				int callOption = menuItem.getCallOption();

				// VoIP items first check whether a call-option prompt is needed. A false result
				// closes this menu and drops the call.
				if (callOption == 1000 ||
					callOption == 1001) {
					if (!CallOptionDialogFragment.showIfCallOptionNeeded(
						appContext, (BaseIrisActivity) context, null)) {
						dialog.dismiss();
						return;
					}
				}
				// Choosing VoIP replaces the flags with 1 or 2, which clears 0x1000, and sets
				// callType 8. The persona option becomes 0, so DualPersonaTask runs its option-0
				// branch.
				if (callOption == 1000) {
					dialInfo.callType = 8;
					dialInfo.callFlags = 1;
					callOption = 0;
				} else if (callOption == 1001) {
					dialInfo.callType = 8;
					dialInfo.callFlags = 2;
					callOption = 0;
				}
				if (dialInfo.callType == -1 || dialInfo.callType == 4) {
					if (showEmergencyDialog(context, dialInfo)) {
						dialog.dismiss();
						return;
					}
				}
				// This check ignores Wi-Fi and VoIP-over-cellular. Calls without a room then get
				// the voice or video menu, which sets the flags before DualPersonaTask runs.
				if (isMobilityAvailable(false) && TextUtils.isEmpty(dialInfo.roomId)) {
					showCallTypeMenu(context, dialInfo, callOption);
				} else {
					new DualPersonaTask(context, dialInfo, callOption).execute();
				}
				dialog.dismiss();
			}

		});
		dialog.show();
	}

	/**
	 * The choice is made by label: the video label sets flags 2, and any other item sets 1, which
	 * clears 0x1000. The selected persona option travels as callType into DualPersonaTask.
	 */
	private void onCallTypeSelected(final CallMenuAdapter adapter, final Context context,
		final DialInfo dialInfo, final int callType, final CallDialog dialog, AdapterView parent,
		View view, int position, long id) {
		final CharSequence selectedItem = adapter.getItem(position).getLabel();
		if (context.getString(R.string.contextmenu_videocall).equals(selectedItem)) {
			dialInfo.callFlags = 2;
		} else {
			dialInfo.callFlags = 1;
		}

		new DualPersonaTask(context, dialInfo, callType).execute();
		dialog.dismiss();
	}

	/**
	 * Dials the number with the native dialer.
	 */
	public void dialWhenReady(Context context, final String number) {
		if (context instanceof Activity) {
			PermissionManager.requestCallPermission((Activity) context, () -> 
				launchNativeDialer(number, context));
		}
	}
	
	/**
	 * The dialog can be cancelled with Back.
	 */
	public void showProgressMessage(Activity activity, String progressContent) {
		showProgress(activity, true, false, progressContent);
	}
	
	/**
	 * The contact's handle is preferred over its plain number. Without either, a toast is shown.
	 * The callType argument ends up as flags, as createDialInfo describes.
	 */
	public void placeCallToContact(final Context context, Contact2 contact, final int callType) {
		if (contact == null) {
			Toast.makeText(context, context.getString(R.string.number_not_available),
				Toast.LENGTH_LONG).show();
			return;
		}
		DialInfo dialInfo = null;

		if (!TextUtils.isEmpty(Utils.getContactHandle(contact))) {
			dialInfo = createDialInfo(context, Utils.getContactHandle(contact), null, callType);
		}  else if (!TextUtils.isEmpty(contact.getNumber())) {
			dialInfo = createDialInfo(context, contact.getNumber(), null, callType);
		}

		if (dialInfo != null) {
			AnalyticsTracker.getInstance().trackCallContactNumber(null);
			placeCall(context, normalizeSipNumber(dialInfo));
		} else {
			Toast.makeText(context, context.getString(R.string.number_not_available),
				Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Comma-separated input is split into bridge, room and pin by parseDialInfo.
	 */
	public void placeCallToNumber(final Context context, String number, final int callType) {
		if(TextUtils.isEmpty(number)) {
			Toast.makeText(context, context.getString(R.string.number_not_available),
				Toast.LENGTH_LONG).show();
			return;
		} else {
			DialInfo dialInfo = parseDialInfo(context, number, callType);
			if (dialInfo != null) {
				AnalyticsTracker.getInstance().trackCallContactNumber(null);
				placeCall(context, normalizeSipNumber(dialInfo));
			}
		}
	}

	public void placeCallWithOption(final Context context, String number, final int callType, 
		final int option) {
		if(TextUtils.isEmpty(number)) {
			Toast.makeText(context, context.getString(R.string.number_not_available),
				Toast.LENGTH_LONG).show();
			return;
		} else {
			DialInfo dialInfo = parseDialInfo(context, number, callType);
			if (dialInfo != null) {
				AnalyticsTracker.getInstance().trackCallContactNumber(null);
				dialInfo = normalizeSipNumber(dialInfo);
				// The option replaces the callType derived from the outgoing setting, after SIP
				// normalization and before placeCall's checks.
				dialInfo.callType = option;
				placeCall(context, dialInfo);
			}
		}
	}

	public void placeCallToStoredContact(final Context context,
		org.belrito.iris.datamodel.db.Contact2 resolvedContact, final int callType) {
		if (resolvedContact == null) {
			Toast.makeText(context, context.getString(R.string.number_not_available),
				Toast.LENGTH_LONG).show();
			return;
		}
		Contact2 contact = ContactsManager
			.getInstance().toContactInfo(resolvedContact);
		placeCallToContact(context, contact, callType);
	}
	
	/**
	 * Finds the room to dial for a contact. In UCaaS mode, the server is asked to call the room
	 * through the HomeScreenActivity callback. Otherwise the meet-me path uses the user's own
	 * bridge, the other-room bridge, or an asynchronous room-config lookup. The UVS and Ml path
	 * uses the vCard's confCall, then a bridge id, then the user's own first room. Every path ends
	 * in dialOrShowError.
	 */
	public void placeCallResolved(Context context, Contact2 resolvedContact, int callType) {
		DialInfo dialInfo = null;

		if (Utils.isUcaasMode()) {
			Contact2 clickEvent = 
				ContactsManager.getInstance().resolveContactInfo(resolvedContact);
			AnalyticsTracker.getInstance().trackCallMyRoom(null);
			Utils.showProgress(context, "");
			// The context must be a HomeScreenActivity, because the room callback comes from it.
			HttpManager.getInstance().callRoom(clickEvent,
				((HomeScreenActivity) context).createRoomCallback(true, clickEvent));
		} else {
			// The meet-me branch is taken outside UVS and Ml, or for a null contact. The else
			// branch therefore always has a non-null contact.
			if (!(RoomManager.getInstance().isUvsPlatform() || Utils.isMlMode()) || 
				resolvedContact == null) {
				if (RoomManager.getInstance().isMeetMeConfigured() ||
					Utils.isMlMode() ||
					RoomManager.getInstance().isOtherRoomMode()) {
					if (ContactsManager.getInstance().isOwnContact(resolvedContact)) {
						Conference conferenceInfo = CallingModuleManager
							.getInstance().getBridgeInfo();
						if (conferenceInfo != null && conferenceInfo.getBridge() != null) {
							// Inside this block the contact is the user's own, so the ternary
							// passes the moderator pin in the room-id slot.
							dialInfo = createDialInfoWithPin(context,
								conferenceInfo.getBridge().getNumberOrExtension(),
								ContactsManager.getInstance().isOwnContact(resolvedContact) ? 
								(conferenceInfo.getModeratorPin())
								: (conferenceInfo.getConferenceId()),
								conferenceInfo.getSecurityPin(), callType);
						}
						// In other-room mode, the stored call bridge replaces the DialInfo built
						// just above.
						if (RoomManager.getInstance().isOtherRoomMode() &&
							 RoomManager.getInstance().getCallBridgeInfo() != null) {
							ConferenceUri bridgeInfo = RoomManager.getInstance().getCallBridgeInfo();
							dialInfo = createDialInfoWithPin(context, bridgeInfo.getNumber(), 
								bridgeInfo.getBridgeId(), bridgeInfo.getPin(), callType);
						}
					}
					if (dialInfo == null) {
						Utils.showProgress(context, "");
						final VCardBean vCard = ContactsManager.getInstance().getVCardBean(
							resolvedContact != null ? resolvedContact.getImpId() : null);
						// The room config is fetched only when the vCard names a chat. A failure
						// at any step falls back to resolveVCardDial. Work runs on the computation
						// scheduler, and the result arrives on the main thread.
						if (vCard != null) {
							// Resolve the room dial info from the chat room config, falling back to the vCard
							Observable.just(resolvedContact).flatMap(info -> {
								if (!TextUtils.isEmpty(vCard.getChat())) {
									return RoomManager.getInstance().getRoomConfig(info.getImpId(),
										vCard.getChat());
								}
								return Observable.error(new Exception("vcard chatid/info not availble"));
							}).flatMap(response -> resolveRoomConfigDial(vCard, context, callType, response))
								.onErrorResumeNext((Throwable error) -> resolveVCardDial(vCard, context, callType, resolvedContact, error))
								.subscribeOn(Schedulers.computation())
								.observeOn(AndroidSchedulers.mainThread())
								.subscribe(result -> dialAfterRequest(context, result),
									error -> onDialError(context, error));
						} else {
							dialOrShowError(context, null);
						}
						// The result arrives later through dialAfterRequest or onDialError, so
						// this path must not fall through to the dialOrShowError call below.
						return;
					}
				}
			} else {
				VCardBean vCard = ContactsManager.getInstance().getVCardBean(resolvedContact.getImpId());
				if (vCard != null && !TextUtils.isEmpty(vCard.getConfCall())) {
					String[] tokens = vCard.getConfCall().split(";");
					String dialInNumber = null;
					String conferenceId = null;
					String securityPin = null;
					if (tokens.length > 0) {
						dialInNumber = tokens[0];
						if (tokens.length > 1) {
							conferenceId = tokens[1];
						}
						if (tokens.length > 2) {
							securityPin = tokens[2];
						}
					}
					// A confCall whose first token is empty is skipped, and the bridge lookup
					// below is tried instead.
					if (!TextUtils.isEmpty(dialInNumber)) {
						dialInfo = createDialInfoWithPin(context, dialInNumber, conferenceId,
							securityPin, callType);
					}
				}
				if (dialInfo == null) {
					if (!TextUtils.isEmpty(UserProfileManager.getBridgeIdFor(resolvedContact.getId()))) {
						dialInfo = createDialInfo(context,
							UserProfileManager.getBridgeIdFor(resolvedContact.getId()),
							resolvedContact.getRoomId(), callType);
					} else if (resolvedContact.getId().equalsIgnoreCase(
						ContactsManager.getInstance().getOwnContactInfo().getId())) {
						CollaborateData ownUvsData = CallingModuleManager.getInstance().getUvsInfo();
						if (ownUvsData != null) {
							String bridgeId = UserProfileManager.getBridgeIdFor(ownUvsData.getId());
							try {
								// A bridge id different from the UVS id is dialed. Otherwise the
								// UVS number is dialed. Both use the first room. An empty room
								// list or a null bridge id throws here; the exception is logged
								// and dialInfo stays null, which leads to the toast.
								if (!bridgeId.equalsIgnoreCase(ownUvsData.getId())) {
									dialInfo = createDialInfo(context,
										UserProfileManager.getBridgeIdFor(ownUvsData.getId()),
										((RoomData) ownUvsData.getRooms().get(0)).getRoomId(), callType);
								} else if (!TextUtils.isEmpty(ownUvsData.getNumber())) {
									dialInfo = createDialInfo(context, ownUvsData.getNumber(),
										((RoomData) ownUvsData.getRooms().get(0)).getRoomId(), callType);
								}
							} catch (Exception e) {
								Logger2.errorWithCause(TAG, e.getMessage(), e);
								Logger2.error(TAG, "Error in ownUvsData");
							}
						}
					}
				}
			}
			// Reached with dialInfo null when meet-me is not configured or nothing was found. The
			// result is the "number not available" toast.
			dialOrShowError(context, dialInfo);
		}
	}

	public void placeCallResolvedForStoredContact(Context context,
		org.belrito.iris.datamodel.db.Contact2 resocntact, int option) {
		if (resocntact == null) {
			Toast.makeText(context, context.getString(R.string.number_not_available),
				Toast.LENGTH_LONG).show();
			return;
		}

		ContactsManager contactManager = ContactsManager.getInstance();
		Contact2 contact = contactManager.toContactInfo(resocntact);
		if (Utils.isUcaasMode()) {
			// UCaaS resolution works with the user id rather than the id the conversion assigned.
			contact.setId(resocntact.getUserId());
		}
		// Copies the vCard's call data into the contact before placeCallResolved reads it.
		Utils.fillVCardCallInfo(contact);

		placeCallResolved(context, contact, option);
	}

	public void placeCallWithOutgoingOption(Context context, String number, int callOption, 
		int outgoingCallOption) {
		if(TextUtils.isEmpty(number)) {
			Toast.makeText(context, context.getString(R.string.number_not_available),
				Toast.LENGTH_LONG).show();
		} else {
			AnalyticsTracker.getInstance().trackCallContactNumber(null);
			// Skips createDialInfo and SIP normalization. outgoingCallOption becomes callType, and
			// callOption becomes flags with the 0x100 rule applied.
			placeCall(context, new DialInfo(number, null, null, outgoingCallOption, callOption));
		}
	}

	public boolean canPlaceCall() {
		// True over Wi-Fi, or anywhere when VoIP over cellular is enabled.
		return (DualPersonaHelper.isVoipOverCellularEnabled() || NetworkState.getInstance().isOnWifi(Utils.getContext()));
	}

	public boolean canCallContact(Contact2 contact2) {
		if((contact2 != null) && canCallImpId(contact2.getImpId())) {
			return true;
		}
		return false;
	}

	/**
	 * Requires a network, VoIP mode, outgoing option 3, video enabled and, last, room permission
	 * for the IMP id. Each check runs only when the one before it passed.
	 */
	public boolean canCallImpId(String impId) {
		boolean bRet = false;
		if (NetworkState.getInstance().isNetworkConnected(appContext)) {
			bRet = CallingModuleManager.getInstance().isVoipModeEnabled() &&
				CallSettings.getInstance().getOutgoingCallOption() == 3;
			if(bRet) {
				bRet = CallingModuleManager.getInstance().isVideoEnabled();
			}
			if(bRet) {
				bRet = RoomManager.getInstance().isRoomAllowed(impId);
			}
		}
		return bRet;
	}

	public boolean canCallNow() {
		return isMobilityAvailable(true);
	}

	/**
	 * The same VoIP, option-3 and video checks as canCallImpId, without the room check. A true
	 * argument also requires canPlaceCall. Without any network, the result is always false.
	 */
	public boolean isMobilityAvailable(boolean checkNetwork) {
		boolean bRet = false;
		if (NetworkState.getInstance().isNetworkConnected(appContext)) {
			bRet = CallingModuleManager.getInstance().isVoipModeEnabled() &&
				CallSettings.getInstance().getOutgoingCallOption() == 3;
			if(checkNetwork) {
				if(bRet) {
					bRet = CallingModuleManager.getInstance().isVideoEnabled() && canPlaceCall();
				}
			} else {
				if(bRet) {
					bRet = CallingModuleManager.getInstance().isVideoEnabled();
				}
			}
		}
		return bRet;
	}

	public void clearProgressDialog() {
		dismissProgress();
	}

	/**
	 * Splits "bridge,room[,pin]" with one trailing "#" removed. Example: "5551000,1234,99#" gives
	 * bridge "5551000", room "1234" and pin "99"; "5551000,1234#" gives room "1234" and no pin.
	 * Input without a comma, or starting with "sip" in any case, is not split.
	 */
	public DialInfo parseDialInfo(Context context, String number, int callType) {
		int index = number.indexOf(',');
		DialInfo dialInfo = null;
		if (index == -1 || number.toLowerCase().startsWith("sip")) {
			dialInfo = createDialInfo(context, number, null, callType);
		} else {
			String pinPortion = number.substring(index + 1);
			if (pinPortion.endsWith("#")) {
				pinPortion = pinPortion.substring(0, pinPortion.length() - 1);
			}
			String cnx = number.substring(0, index);
			int pinIndex = pinPortion.indexOf(',');
			String pin = null;
			if (pinIndex != -1) {
				pin = pinPortion.substring(pinIndex + 1);
				pinPortion = pinPortion.substring(0, pinIndex);
			}
			dialInfo = createDialInfoWithPin(context, cnx, pinPortion, pin, callType);
		}
		return dialInfo;
	}

	/**
	 * Returns false unless the deployment type starts with "mno" (any case) and feature 208 is
	 * supported. With phone numbers disabled in the config, it returns true. Otherwise the stored
	 * phone number is compared with the mobility number, and any libphonenumber match other than
	 * NO_MATCH or NOT_A_NUMBER counts. A missing stored number or missing mobility data gives
	 * false.
	 */
	public boolean isOwnNumberMatched() {
		boolean numberMatch = false;
		
		ConfigDetailsBean config = HttpManager.getInstance().getConfigDetails();
		if (config != null) {
			String deploymentType = config.getDeploymentType();
			if (deploymentType != null) {
				if (deploymentType.toLowerCase().startsWith("mno")) {
					CallSettingsManager.FeatureData data = CallSettingsManager.getInstance().getFeatureInfo(208);
					if (data != null && data.isSupported()) {
						if (!config.isPhoneNumberEnabled()) {
							return true;
						}

						String phnNum = PreferenceUtil.getPhoneNumber(null);
						MobilityData mdata = (MobilityData) data.getData();
						if (mdata != null && !TextUtils.isEmpty(phnNum)) {
							PhoneNumberUtil.MatchType matchType = PhoneNumberUtil.getInstance().isNumberMatch(
								phnNum, mdata.getMobilePhoneNumber());
							numberMatch = !PhoneNumberUtil.MatchType.NO_MATCH.equals(matchType)
								&& !PhoneNumberUtil.MatchType.NOT_A_NUMBER.equals(matchType);
						}
					}
				}
			}
		}
		return numberMatch;
	}
}
