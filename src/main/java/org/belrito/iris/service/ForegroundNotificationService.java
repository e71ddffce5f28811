/*
 * Runs as a sticky started service that keeps an ongoing notification with call move and call
 * transfer buttons, and mirrors its state to a home-screen widget by permission-restricted
 * broadcasts. Actions reach onStartCommand from notification buttons, widget buttons or sign-in
 * and sign-out events. They are routed to sendCallRequest, which shows a loading state and hands
 * the request to CallActionHandler with this service as its EventCallback, so results come back
 * through onEvent, which redraws the notification and updates the widget. Request types 10001
 * (move), 10002 (transfer) and 10003 (refresh) carry the same meaning throughout. The move-call
 * availability flag in preferences is written by updateFeatureAvailability and read by
 * setupActionButtons whenever the notification is drawn.
 */
package org.belrito.iris.service;

import app.log.Logger2;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import app.async.ResultObserver;

import com.belrito.android.xsilibrary.core.FeatureAccessCodes;
import com.belrito.ucaas.beta.R;

import app.analytics.AnalyticsTracker;
import app.contacts.CallActionHandler;
import app.contacts.NetworkState;
import app.contacts.UserProfileManager;
import app.ui2.EventCallback;

import java.util.ArrayList;
import java.util.Locale;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;
import org.belrito.iris.widget.CallFeatureWidgetProvider;

public class ForegroundNotificationService extends Service implements EventCallback {

	private static final String logTag = ForegroundNotificationService.class.getSimpleName();

	/**
	 * Created without a Looper argument, so it binds to the thread that runs onCreate; showToast
	 * posts to it.
	 */
	private Handler handler;

	/**
	 * Binding is refused; the service is driven only by start intents carrying an action.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler();
		// Puts the service in the foreground before any action is handled, but only on Oreo and
		// later, where showMinimalNotification does anything.
		showMinimalNotification();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, as delivered when a sticky service is recreated, or an empty action does
		// nothing. Connectivity is read once and reused by every branch that needs it.
		if(intent != null && !TextUtils.isEmpty(intent.getAction())) {
			Logger2.debug(logTag, "Action Called : " + intent.getAction());
			NetworkInfo networkInfo;
			networkInfo = NetworkState.getConnectedNetworkInfo(this);
			
			// Sign-in with a refresh: when connected, it sends request 10003 and re-evaluates
			// move-call availability. When offline, it only redraws the notification in its
			// signed-in form.
			if(intent.getAction().equalsIgnoreCase("notification_signin_call_from")) {
				broadcastWidgetUpdate("connect.widget.SIGNIN", -1,null);
				if(networkInfo != null && networkInfo.isConnected()) {
					sendCallRequest(10003, false);
					updateFeatureAvailability();
				}
				else {
					updateNotification(false, false);
				}
			}
			else if(intent.getAction().equalsIgnoreCase("notification_signin")) {
				updateNotification(false, false);
				broadcastWidgetUpdate("connect.widget.SIGNIN", -1,null);
			}
			else if(intent.getAction().equalsIgnoreCase("notification_signout")) {
				// Passing true makes updateNotification stop the service when the call control
				// notification is enabled, or fall back to the minimal notification when it is
				// not.
				updateNotification(true, false);
				broadcastWidgetUpdate("connect.widget.SIGNOUT", -1,null);
			}
			else if(intent.getAction().equalsIgnoreCase("notification_update_call_from")) {
				// Unlike the sign-in variant, nothing is redrawn when offline.
				if(networkInfo != null && networkInfo.isConnected()){
					sendCallRequest(10003, false);
					updateFeatureAvailability();
				}
			}
			else {
				// The remaining actions are button presses. The notification_ prefix marks a
				// notification press and widget_ a widget press, which selects the analytics label
				// and whether errors appear as a toast or as a widget message.
				boolean isClickedFromNotification = false;
				
				/**For Notification button click only. */
				if(intent.getAction().equalsIgnoreCase("notification_call_move") || intent.getAction().equalsIgnoreCase("notification_call_transfer")) {
					/**If clicked then close the notification pull down */
					sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
					isClickedFromNotification = true;
				}
				
				// When connected, an action that is neither move nor transfer does nothing. When
				// offline, any action reaching this branch, recognised or not, produces the
				// network error.
				if(networkInfo != null && networkInfo.isConnected()) {
					if(intent.getAction().equalsIgnoreCase("notification_call_move") || intent.getAction().equalsIgnoreCase("widget_call_move")){
						// Before a move, a contact holding the callback number is created if the
						// contacts lookup finds none.
						boolean isCallbackContactAvailable = hasCallbackContact();
						if(!isCallbackContactAvailable)
				            createCallbackContact();
						sendCallRequest(10001,isClickedFromNotification);
					}
					else if(intent.getAction().equalsIgnoreCase("notification_call_transfer") || intent.getAction().equalsIgnoreCase("widget_call_transfer")) {
						sendCallRequest(10002,isClickedFromNotification);
					}
				}
				else {
					// Offline errors go to a toast for notification presses and to a widget
					// UPDATE_MESSAGE broadcast for widget presses.
					String errorMessage = getString(R.string.widget_network_unavailable);
					if(isClickedFromNotification)
						showToast(errorMessage);
					else
						broadcastWidgetUpdate("connect.widget.UPDATE_MESSAGE",-1, errorMessage);
				}
			}
		}
		
		// START_STICKY asks the system to recreate the service after it is killed, calling
		// onStartCommand again with a null intent.
		return START_STICKY;
	}
	
	/**
	 * Records analytics only for 10001 and 10002, labelled by source, then shows the loading state
	 * and starts CallActionHandler, passing the type and source flag back to onEvent.
	 */
	private void sendCallRequest(int transitionIndex, boolean isClickedFromNotification) {
		if(transitionIndex == 10001) {
			if(isClickedFromNotification) {
				AnalyticsTracker.getInstance().trackCallAction("Move Call - Notification", 
						"xsi-callretrieve");
			}
			else {
				AnalyticsTracker.getInstance().trackCallAction("Move Call - Widget", 
						"xsi-callretrieve");
			}
		}
		else if(transitionIndex == 10002) {
			if(isClickedFromNotification) {
				AnalyticsTracker.getInstance().trackCallAction("Transfer Call - Notification", 
						"xsi-consulttransfer");
			}
			else {
				AnalyticsTracker.getInstance().trackCallAction("Transfer Call - Widget", 
						"xsi-consulttransfer");
			}
		}
		
		// Request 10003 also passes through here, so a refresh briefly disables the notification
		// buttons and sends the widget a loading broadcast.
		showLoadingState(transitionIndex, isClickedFromNotification);
		new CallActionHandler(this, transitionIndex, this, isClickedFromNotification).performAction();
	}
	
	/**
	 * Sets the stored move-call flag in one of three ways, checked in order: disabled outright by
	 * a boolean resource, taken from feature access codes fetched asynchronously, or enabled by
	 * default. Each way then redraws the signed-in notification if the user is logged in or has
	 * both stored credentials, and asks the widget to refresh.
	 */
	private void updateFeatureAvailability() {
		boolean isCallMoveFeautureAvailable = true;
		/**Move call disabled by configuration */
		if(getResources().getBoolean(R.bool.widget_callmovedisabled))
		{
			isCallMoveFeautureAvailable = false;
			PreferenceUtil.putUserBoolean("KEY_MOVE_CALL_FEATURE_AVAILABILITY", isCallMoveFeautureAvailable);
			boolean isUserLoggedIn = ((IrisApp) getApplicationContext()).isUserLoggedIn();
    		String userName = PreferenceUtil.getStringPref("uName", null);
    		String password = PreferenceUtil.getPassword();
			
            /**Refresh the notification only when the user is signed in or has stored credentials */
            if(isUserLoggedIn || (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password))) {
            	updateNotification(false, false);
            }
            broadcastWidgetUpdate("connect.widget.REFRESH_VIEW",-1,null);
		}
		/**Move call availability depends on the feature access codes */
		else if(getResources().getBoolean(R.bool.widget_ischeckfacavailable)) 
		{
			// The flag is written only inside this callback; until it runs, setupActionButtons
			// sees the previous value, or true if none was ever stored. A null result leaves the
			// flag unchanged but still redraws. onFailure is empty, so a failed fetch neither
			// redraws nor refreshes the widget.
			UserProfileManager.getInstance().getFacCode().subscribe(new ResultObserver<FeatureAccessCodes>() {
		        @Override
		        public void onResult(FeatureAccessCodes featureAccessCodes) {
		        	if(featureAccessCodes != null) {
		        		// An exception from hasCallRetrieveCode is treated as the retrieve code
		        		// being absent.
		        		try {
		        			PreferenceUtil.putUserBoolean("KEY_MOVE_CALL_FEATURE_AVAILABILITY", featureAccessCodes.hasCallRetrieveCode());
						}catch (Exception e) {
							PreferenceUtil.putUserBoolean("KEY_MOVE_CALL_FEATURE_AVAILABILITY", false);
						}
		        	}
		        	String userName = PreferenceUtil.getStringPref("uName", null);
		    		String password = PreferenceUtil.getPassword();
		    		
		    		/**Refresh the notification only when the user is signed in or has stored credentials */
		            if(((IrisApp) getApplicationContext()).isUserLoggedIn() || (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password))) {
		            	updateNotification(false, false);
		            }
		            broadcastWidgetUpdate("connect.widget.REFRESH_VIEW",-1,null);
		        }
		        @Override
		        public void onFailure(Throwable e) {
		        }
		        @Override
		        public void onComplete() {
		        }
		    });
		}
		/**Otherwise enable the move call function */
		else 
		{
			PreferenceUtil.putUserBoolean("KEY_MOVE_CALL_FEATURE_AVAILABILITY", isCallMoveFeautureAvailable);
			String userName = PreferenceUtil.getStringPref("uName", null);
    		String password = PreferenceUtil.getPassword();
			
            /**Refresh the notification only when the user is signed in or has stored credentials */
            if(((IrisApp) getApplicationContext()).isUserLoggedIn() || (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password))) {
            	updateNotification(false, false);
            }
			
			broadcastWidgetUpdate("connect.widget.REFRESH_VIEW",-1,null);
		}
	}

	@Override
	public void onEvent(int requestType, boolean isClickedFromNotification, Object response) {
		Logger2.debug(logTag,"onResponseCallback Called : " + response);
		if(requestType == 10003){
			refreshAfterResponse(response);
		}
		else if(requestType == 10001) {
			if(response != null) {
				String errorMessage = (String) response;
				handleRequestFailure(isClickedFromNotification, errorMessage);
			}
			else {
				updateNotification(false, false);
				broadcastWidgetUpdate("connect.widget.UPDATE_MESSAGE",-1, null);
			}
		}
		else if(requestType == 10002) {
			String errorMessage = (String) response;
			updateNotification(false, false);
			// Example: a response equal to the success string, ignoring case, is sent to the
			// widget as a message followed by a view refresh. Any other text takes the error path.
			if(!TextUtils.isEmpty(errorMessage) && errorMessage.equalsIgnoreCase(getString(R.string.widget_call_transfer_success))) {
				broadcastWidgetUpdate("connect.widget.UPDATE_MESSAGE",-1, errorMessage);
				broadcastWidgetUpdate("connect.widget.REFRESH_VIEW",-1, null);
			}
			else {
				// Notification presses get a fixed transfer-error toast and a cleared widget
				// message. Widget presses receive the handler's own text.
				if(isClickedFromNotification) {
					showToast(getString(R.string.widget_call_transfer_error));
					broadcastWidgetUpdate("connect.widget.UPDATE_MESSAGE",-1, null);
				}
				else {
					broadcastWidgetUpdate("connect.widget.UPDATE_MESSAGE",-1, errorMessage);
				}
			}
		}
	}
	
	/**
	 * A String response skips both the redraw and the widget refresh. Any other response, null
	 * included, redraws when the user is logged in or has both stored credentials, then refreshes
	 * the widget.
	 */
	private void refreshAfterResponse(Object response) {
		if(response instanceof String) 
			return;
		
		boolean isUserLoggedIn = ((IrisApp) getApplicationContext()).isUserLoggedIn();
		String userName = PreferenceUtil.getStringPref("uName", null);
		String password = PreferenceUtil.getPassword();
		
        /**Refresh the notification only when the user is signed in or has stored credentials */
        if(isUserLoggedIn || (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password))) {
        	updateNotification(false, false);
        }
		
		broadcastWidgetUpdate("connect.widget.REFRESH_VIEW",-1, null);
	}
	
	/**
	 * Redraws first so the buttons are enabled again, then reports the move failure. Notification
	 * presses get a fixed toast, and widget presses get the handler's text.
	 */
	private void handleRequestFailure(boolean isClickedFromNotification, String errorMessage ) {
    	updateNotification(false, false);
		if(isClickedFromNotification) {
			showToast(getString(R.string.widget_call_move_error));
			broadcastWidgetUpdate("connect.widget.UPDATE_MESSAGE",-1, null);
		}
		else {
			broadcastWidgetUpdate("connect.widget.UPDATE_MESSAGE",-1, errorMessage);
		}
    }
	
	/** Shows a minimal ongoing notification without action buttons that opens the home screen. */
	private void showMinimalNotification(){
		/*Create only on Oreo+ */
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			// Reached only on Oreo and later; earlier releases get no notification from this
			// method.
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this,"WIDGET_NOTIFICATIONS_ONGOING");
			mBuilder.setSmallIcon(R.drawable.foreground_small_icon);
			Bitmap icon = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher);
			
			// BitmapFactory returns null when the launcher icon is not a bitmap resource, so the
			// drawable is rendered to a bitmap instead.
			if(icon == null) {
				icon = Utils.drawableToBitmap(getApplicationContext(), R.mipmap.ic_launcher);
			}
			mBuilder.setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false));
			mBuilder.setContentIntent(null);
			mBuilder.setOngoing(true);
			mBuilder.setShowWhen(false);
			// Tapping opens the home screen through index 100, which replaces the null set above.
			// Id 1001 is shared with updateNotification, so each startForeground call replaces the
			// same notification.
			mBuilder.setContentIntent(buildPendingIntent(100));
			/*Creating the notification*/
			startForeground(1001, mBuilder.build());
		}
	}

	/**
	 * Rebuilds the ongoing notification and reposts it under id 1001. When the call control
	 * notification is disabled, the minimal notification is shown instead. When it is enabled and
	 * isUserSignout is true, the service stops. Nougat and later use a big content view with tv_
	 * text buttons, while older releases use the normal content view with iv_ image buttons.
	 * isButtonDisabled disables move and transfer during a request.
	 */
	private void updateNotification(boolean isUserSignout, boolean isButtonDisabled) {

		boolean isCallControlEnabled = Utils.isCallControlNotificationEnabled();
		/*Update the call control notification only when its needed to be show */
		if(!isCallControlEnabled){
			showMinimalNotification();
			return;
		}
		else if(isUserSignout && isCallControlEnabled) {
			stopSelf();
			return;
		}

		NotificationCompat.Builder mBuilder;

		Bitmap icon = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher);
		if(icon == null) {
			icon = Utils.drawableToBitmap(getApplicationContext(), R.mipmap.ic_launcher);
		}

		((IrisApp) getApplication()).getNotificationManager();

		mBuilder = new NotificationCompat.Builder(this,"WIDGET_NOTIFICATIONS_ONGOING");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mBuilder.setSmallIcon(R.drawable.foreground_small_icon);
		} else {
			mBuilder.setSmallIcon(R.mipmap.ic_launcher);
		}
		// This priority applies below Oreo; from Oreo on, the channel's importance takes its
		// place.
		mBuilder.setPriority(Notification.PRIORITY_HIGH);
		mBuilder.setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false));
		mBuilder.setContentIntent(null);
		mBuilder.setOngoing(true);
		mBuilder.setShowWhen(false);
		mBuilder.setContentIntent(buildPendingIntent(100));

		RemoteViews views;
		// A format string with two arguments, the persona label and a number, as the String.format
		// calls below show; Nougat uses its own variant.
		String personaText = getString(R.string.persona_default_text);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			views = new RemoteViews(getPackageName(), R.layout.custom_notification_nougat_view);
			personaText = getString(R.string.persona_default_text_nougat);
		}
		else
			views = new RemoteViews(getPackageName(), R.layout.custom_notification_view);


		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			mBuilder.setCustomBigContentView(views);
		else
			mBuilder.setCustomContentView(views);


		/** Applying the branded colors */
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
			// Nougat layouts colour their text buttons with the branded accent colour. Older
			// layouts tint only their icons, using the branded primary background colour.
			views.setTextColor(R.id.tv_signin, DynamicBranding.getBrandedColor(this, R.color.AccentText));
			views.setTextColor(R.id.tv_call_transfer, DynamicBranding.getBrandedColor(this, R.color.AccentText));
			views.setTextColor(R.id.tv_call_pull, DynamicBranding.getBrandedColor(this, R.color.AccentText));
			views.setTextColor(R.id.iv_setting_menu, DynamicBranding.getBrandedColor(this, R.color.AccentText));
			views.setTextColor( R.id.tv_app_name, DynamicBranding.getBrandedColor(this, R.color.AccentText));
			views.setInt(R.id.iv_small_icon, "setColorFilter", DynamicBranding.getBrandedColor(this, R.color.PrimaryBackground));
		}
		else {
			views.setInt(R.id.iv_small_icon, "setColorFilter", DynamicBranding.getBrandedColor(this, R.color.PrimaryBackground));
			views.setInt(R.id.iv_call_transfer, "setColorFilter", DynamicBranding.getBrandedColor(this, R.color.PrimaryBackground));
			views.setInt(R.id.iv_call_pull, "setColorFilter", DynamicBranding.getBrandedColor(this, R.color.PrimaryBackground));
			views.setInt(R.id.iv_setting_menu, "setColorFilter", DynamicBranding.getBrandedColor(this, R.color.PrimaryBackground));
		}

		if(isUserSignout) {
			views.setViewVisibility(R.id.action_button_container, View.GONE);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				views.setViewVisibility(R.id.tv_persona, View.INVISIBLE);
				views.setViewVisibility(R.id.action_button_singin_container, View.VISIBLE);
				views.setOnClickPendingIntent(R.id.sigin_in_container, buildPendingIntent(100));
			}
			else {
				views.setViewVisibility(R.id.action_button_container_move_disable, View.GONE);
				mBuilder.setContentIntent(buildPendingIntent(100));
				views.setViewVisibility(R.id.tv_persona, View.VISIBLE);
				views.setTextViewText(R.id.tv_persona, getString(R.string.foreground_notification_signin));
			}
		}
		else {
			// Settings opens the home screen with the notification_settings action. Move and
			// transfer restart this service with their own actions.
			views.setOnClickPendingIntent(R.id.iv_setting_menu, buildPendingIntent(103));
			// Null for an unset or unknown persona code, which hides the persona line.
			String persona = getPersonaText();
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				views.setOnClickPendingIntent(R.id.tv_call_pull, buildPendingIntent(101));
				views.setOnClickPendingIntent(R.id.tv_call_transfer, buildPendingIntent(102));
			}
			else {
				views.setOnClickPendingIntent(R.id.iv_call_pull, buildPendingIntent(101));
				views.setOnClickPendingIntent(R.id.iv_call_transfer, buildPendingIntent(102));
			}
			if(!TextUtils.isEmpty(persona)) {
				views.setViewVisibility(R.id.tv_persona, View.VISIBLE);
				// Example: on Nougat, with is_display_number_on_widget true and a stored number,
				// the second format argument is that number formatted for the device country;
				// otherwise an empty string is passed.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && getResources().getBoolean(R.bool.is_display_number_on_widget)) {
					String personaNumber = PreferenceUtil.getUserString("KEY_PERSONA_NUMBER", null);
					if(!TextUtils.isEmpty(personaNumber))
						views.setTextViewText(R.id.tv_persona, String.format(personaText, persona, formatPersonaNumber(personaNumber)));
					else
						views.setTextViewText(R.id.tv_persona, String.format(personaText, persona, ""));
				}
				else
					views.setTextViewText(R.id.tv_persona, String.format(personaText, persona, ""));
			}
			else {
				views.setViewVisibility(R.id.tv_persona, View.INVISIBLE);
			}
			views.setViewVisibility(R.id.action_button_container, View.VISIBLE);
			views.setViewVisibility(R.id.action_button_singin_container, View.GONE);
			// setupActionButtons may hide the move button or swap containers, overriding the
			// visibility set just above, so it must run after these lines.
			setupActionButtons(views);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				views.setBoolean(R.id.tv_call_pull, "setEnabled", !isButtonDisabled);
				views.setBoolean(R.id.tv_call_transfer, "setEnabled", !isButtonDisabled);
			}
			else {
				views.setBoolean(R.id.iv_call_pull, "setEnabled", !isButtonDisabled);
				views.setBoolean(R.id.iv_call_transfer, "setEnabled", !isButtonDisabled);
				views.setBoolean(R.id.iv_call_transfer_move_disable, "setEnabled", !isButtonDisabled);
			}
		}

		Notification notification = mBuilder.build();
		startForeground(1001, notification);
	}

	/**
	 * Redraws with buttons disabled and tells the widget which request is loading through the
	 * REQUEST_TYPE extra.
	 */
	private void showLoadingState(int transitionIndex, boolean isClickedFromNotification) {
		updateNotification(false, true);
		broadcastWidgetUpdate("connect.widget.UPDATE_LOADING",transitionIndex, null);
	}

	private void showToast(String message) {
		// Posted to the handler so the toast is built on the thread that created the service. The
		// message is centred only when the toast still exposes a view and that view contains the
		// message TextView.
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
				if(toast.getView() != null) {
					TextView messageTextView = ((TextView)toast.getView().findViewById(android.R.id.message));
					if(messageTextView != null) {
						messageTextView.setGravity(Gravity.CENTER);
					}
				}
				toast.show();
			}
		});

	}

	/**
	 * Index 100 opens the home screen, 101 and 102 restart this service with the move or transfer
	 * action, and 103 opens the home screen with the settings action; any other index yields null.
	 * Every PendingIntent uses request code 0, but they stay distinct because their target or
	 * action differs.
	 */
	private PendingIntent buildPendingIntent(int actionIndex){
		Intent intent;
		PendingIntent pendingIntent = null;

		switch (actionIndex){
			case 100:
				intent = new Intent(this, HomeScreenActivity.class);
				// NEW_TASK is required to start an activity from a service context, and CLEAR_TASK
				// replaces any existing task so the home screen starts fresh.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
				break;
			case 101:
				intent = new Intent(this, ForegroundNotificationService.class);
				intent.setAction("notification_call_move");
				pendingIntent = PendingIntent.getService(this,0,intent,0);
				break;
			case 102:
				intent = new Intent(this, ForegroundNotificationService.class);
				intent.setAction("notification_call_transfer");
				pendingIntent = PendingIntent.getService(this,0,intent,0);
				break;
			case 103:
				intent = new Intent(this, HomeScreenActivity.class);
				intent.setAction("notification_settings");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
				break;
		}

		return pendingIntent;
	}

	/**
	 * Stored codes 1001, 1002 and 1003 map to the hidden, business and personal labels; -1 (unset)
	 * or any other code yields null.
	 */
	private String getPersonaText() {
		int personaFlag = PreferenceUtil.getUserInt("KEY_PERSONA_INFORMATION", -1);
		String personaText = null;
		if(personaFlag != -1) {
			switch(personaFlag) {
				case 1001:
					personaText = getString(R.string.persona_hidden_text);
					break;
				case 1002:
					personaText = getString(R.string.persona_business_text);
					break;
				case 1003 :
					personaText = getString(R.string.persona_personal_text);
					break;
				default:
					break;
			}
		}
		return personaText;
	}

	private void setupActionButtons(RemoteViews mView) {
		// The flag defaults to true when never stored. When enabled, Nougat shows and wires the
		// move button, and older releases show the full container and wire its move, transfer and
		// settings buttons. When disabled, Nougat hides and unwires the move button, and older
		// releases show an alternate container without a move button, wiring its own settings and
		// transfer buttons.
		if(PreferenceUtil.getUserBoolean("KEY_MOVE_CALL_FEATURE_AVAILABILITY",true)) {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				mView.setViewVisibility(R.id.tv_call_pull,View.VISIBLE);
				mView.setOnClickPendingIntent(R.id.tv_call_pull,buildPendingIntent(101));
			}
			else {
				mView.setOnClickPendingIntent(R.id.iv_call_pull,buildPendingIntent(101));
				mView.setViewVisibility(R.id.action_button_container, View.VISIBLE);
				mView.setViewVisibility(R.id.action_button_container_move_disable, View.GONE);
				mView.setOnClickPendingIntent(R.id.iv_setting_menu, buildPendingIntent(103));
				mView.setOnClickPendingIntent(R.id.iv_call_transfer, buildPendingIntent(102));
			}
		}
		else {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				mView.setViewVisibility(R.id.tv_call_pull, View.GONE);
				mView.setOnClickPendingIntent(R.id.tv_call_pull,null);
			}
			else {
				mView.setViewVisibility(R.id.action_button_container, View.GONE);
				mView.setViewVisibility(R.id.action_button_container_move_disable, View.VISIBLE);
				mView.setOnClickPendingIntent(R.id.iv_setting_menu_move_disable, buildPendingIntent(103));
				mView.setOnClickPendingIntent(R.id.iv_call_transfer_move_disable, buildPendingIntent(102));
			}
		}
	}

	/**
	 * Formats the phone number according to the current locale.
	 * @param phonenumber to be formatted
	 * @return formatted phone number according to the locale of the device
	 */
	private String formatPersonaNumber(String phonenumber) {
		String personaNumber;
		// Lollipop and later format the number for the device locale's country code; the older
		// overload takes no country.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			personaNumber = PhoneNumberUtils.formatNumber(phonenumber, Locale.getDefault().getCountry());
		}
		else {
			personaNumber = PhoneNumberUtils.formatNumber(phonenumber);
		}
		return personaNumber;
	}

	/**
	 * The broadcast's action is statusText. It carries the package name and the request type, -1
	 * when none, and adds the message only when it is non-empty. Separately from the widget check,
	 * the service stops whenever the call control notification is disabled, so any widget update
	 * can end it.
	 */
	private void broadcastWidgetUpdate(String statusText,int transitionIndex, String message) {

		/**Update the widget only when widget is enabled.*/
		if(Utils.isCallControlWidgetEnabled()) {
			Intent intent = new Intent(this, CallFeatureWidgetProvider.class);
			intent.setAction(statusText);
			intent.putExtra("connect.app_id", getPackageName());
			intent.putExtra("connect.widget.REQUEST_TYPE",transitionIndex);
			if(!TextUtils.isEmpty(message)) {
				// The extra key equals the action; for example, UPDATE_MESSAGE carries its text
				// under connect.widget.UPDATE_MESSAGE.
				intent.putExtra(statusText, message);
			}
			sendBroadcast(intent, Utils.XMAS_SERVER_UPDATE_PERMISSION);
		}
		if(!Utils.isCallControlNotificationEnabled()) {
			stopSelf();
		}
	}

	/**
	 * Looks up the callback number through the PhoneLookup filter URI and returns true when at
	 * least one row matches; a null cursor counts as not found. The finally block closes the
	 * cursor even if moveToFirst throws.
	 */
	public boolean hasCallbackContact(){
        int contactFound = 0;
        Uri lookupUri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(getString(R.string.callback_number_string)));
        String[] mPhoneNumberProjection = { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.DISPLAY_NAME };
        Cursor cur = getApplicationContext().getContentResolver().query(lookupUri, mPhoneNumberProjection, null, null, null);

        try {
            if (cur != null && cur.moveToFirst())
            {
                contactFound = 1;
            }
        } finally {
            if (cur != null)
                cur.close();
        }

        if(contactFound==0)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Builds one batch: a raw contact with no account, then a name row and a mobile phone row. cs
     * is the list size before the first insert, 0, so both data rows back-reference the raw
     * contact id produced by that first operation.
     */
    public void createCallbackContact(){
        ArrayList<ContentProviderOperation> cnts = new ArrayList<>();
        int cs = cnts.size();

        cnts.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());

        cnts.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, cs)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, getString(R.string.app_name))
                .build());

        cnts.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, cs)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, getString(R.string.callback_number_string))
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                .build());

        // Exceptions from applyBatch are caught and ignored, so the caller gets no result either
        // way.
        try {
            getApplicationContext().getContentResolver().applyBatch(ContactsContract.AUTHORITY, cnts);
        } catch (Exception ex) {

        }
    }
}
