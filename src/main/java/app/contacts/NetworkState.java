/*
 * Static helpers report connectivity, airplane mode and SIM presence from Android system services.
 * A lazily created singleton adds instance methods that check the active network. resetInstance
 * discards the singleton, so the next getInstance builds it again from the application context.
 * isCellularOnly combines the airplane-mode and SIM checks.
 */
package app.contacts;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import org.belrito.iris.util.Utils;

public class NetworkState {
	public static void resetInstance() {
		instance = null;
	}
	
    /**
     * Returns the first entry in the system's list that is Wi-Fi or mobile and is both connected
     * and available. Entries are taken in list order, so neither type is preferred. Other types
     * are skipped, and null means none qualified.
     */
    public static NetworkInfo getConnectedNetworkInfo(Context context) {
	
    	ConnectivityManager connMan= (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);    	
    	NetworkInfo[] cn = connMan.getAllNetworkInfo();

    	NetworkInfo cni = null;

    	if ((cn!=null)) {
    		for(int i=0;i<cn.length;i++) {
    			// Check both wifi and cellular.
    			if (cn[i].getType() == ConnectivityManager.TYPE_WIFI) {
    				// connected to wifi
    				if (cn[i].isConnected()&& cn[i].isAvailable()) {
    					cni= cn[i];
    					break;
    				}
    			} else if (cn[i].getType() == ConnectivityManager.TYPE_MOBILE) {
    				// connected to mobile
    				if (cn[i].isConnected() && cn[i].isAvailable()) {
    					cni= cn[i] ;
    					break;
    				}
    			}
    		}
    	}
    	return cni;
    }
    
	private final Context context;
	private static NetworkState instance;
	
	private NetworkState(Context mContext) {
		context = mContext;
	}

	public static NetworkState getInstance() {
		if (instance == null) {
			instance = new NetworkState(Utils.getContext());
		}
		return instance;
	}
	
	public static boolean isAirplaneModeOn(Context context) {
		// Before API 17 the setting is read from the System table using the Global key name; from
		// API 17 on it is read from Global. A missing setting reads as 0, meaning off.
		if(Build.VERSION.SDK_INT < 17){
			return 0 != Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
		}else{
			return 0 != Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
		}
	}

	public static boolean hasSimCard(Context context) {
		int state = 0;

		// check if we even have permission
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			return false;
		}

		// From API 22 a SIM counts as present if slot 0 or slot 1 has an active subscription.
		// Older versions count a non-null SIM serial number as present.
		if (Build.VERSION.SDK_INT >= 22) {
			SubscriptionManager sm = (SubscriptionManager)context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
			SubscriptionInfo si0 = sm.getActiveSubscriptionInfoForSimSlotIndex(0);
			SubscriptionInfo si1 = sm.getActiveSubscriptionInfoForSimSlotIndex(1);

			if (null == si0 && null == si1) {
				state = TelephonyManager.SIM_STATE_ABSENT;
			} else {
				state = TelephonyManager.SIM_STATE_READY;
			}
		} else {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

			if (tm.getSimSerialNumber() == null) {
				state = TelephonyManager.SIM_STATE_ABSENT;
			} else {
				state = TelephonyManager.SIM_STATE_READY;
			}
		}

		// Only ABSENT or READY can reach this switch, so the result is true exactly when a SIM was
		// found.
		switch (state) {
			case TelephonyManager.SIM_STATE_UNKNOWN:
				return false;
			case TelephonyManager.SIM_STATE_ABSENT:
				return false;
			case TelephonyManager.SIM_STATE_PIN_REQUIRED:
				return true;
			case TelephonyManager.SIM_STATE_PUK_REQUIRED:
				return true;
			case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
				return true;
			case TelephonyManager.SIM_STATE_READY:
				return true;
		}

		return false;
	}

	/**
	 * True whenever airplane mode is off and a SIM is present; Wi-Fi state is not checked.
	 */
	public static boolean isCellularOnly(Context context) {
		if  (!isAirplaneModeOn(context) && hasSimCard(context)) {
			return true;
		}

		return false;
	}
	
	/**
	 * Requires the active network to be connected and of type Wi-Fi. A network that is still
	 * connecting returns false.
	 */
	public boolean isOnWifi(Context context) {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

		if (activeNetwork != null) {
			if (activeNetwork.isConnected()) {
				if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
					return true;
				}
			}
		}

		return false;
	}

	public boolean isNetworkConnected(Context context) {
		// A null argument falls back to the application context.
		context = (context == null ? Utils.getContext() : context);
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = (connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null);
		// Unlike isOnWifi, this counts a network that is still connecting as connected, and any
		// network type qualifies.
		boolean isConnected = (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
		return isConnected;
	}
}
