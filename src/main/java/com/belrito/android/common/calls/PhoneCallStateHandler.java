/*
 * Tracks the device's telephony call state and service state, and passes each call-state change on
 * to registered listeners. The constructor registers the inner PhoneStateListener for call-state
 * and service-state events. onReceive re-reads the current call state and feeds it into that same
 * listener, so both paths share one filter against repeated states. The ringing and in-progress
 * flags are updated before listeners are told, so a listener that queries them sees the new state.
 */
package com.belrito.android.common.calls;

import app.log.Logger2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PhoneCallStateHandler extends BroadcastReceiver {
  private static final String TAG = "TelephoneCallStateHandler";

    /* Whether the service state allows emergency calls. */
    private boolean canCallEmergencyNumbers;

    /** Is phone call in progess.*/
    private boolean isPhoneCallInProgress;

    /** Is phone call ringing. */
    private boolean isPhoneCallRinging;

    /** Listener list.*/
    private List<TelephonyStateListener> listeners =
            new CopyOnWriteArrayList<TelephonyStateListener>();

    /**
     * Last state.
     */
    private volatile int callState = TelephonyManager.CALL_STATE_IDLE;
    
    /**
     * One listener instance serves the telephony callbacks and onReceive, so both paths compare
     * against the same last state in callState.
     */
    private DefaultPhoneStateListener phoenStateListener = new DefaultPhoneStateListener();
    
    public PhoneCallStateHandler(Context ctx) {
    	TelephonyManager telephonyManager =
                (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
    	
    	// Both event kinds are requested together in one bitmask, so call state and emergency
    	// availability come from the same listener.
    	telephonyManager.listen(phoenStateListener, 
    			PhoneStateListener.LISTEN_CALL_STATE | 
    			PhoneStateListener.LISTEN_SERVICE_STATE);
    }

    public void addListener(TelephonyStateListener listener) {
        // The contains check keeps each listener once; the copy-on-write list lets notification
        // loop over it while other threads add or remove listeners.
        if (listeners.contains(listener) == false) {
            listeners.add(listener);
        }
    }

    public boolean canCallEmergencyNumbers() {
        return canCallEmergencyNumbers;
    }

    public boolean isPhoneCallInProgress() {
        return isPhoneCallInProgress;
    }

    public boolean isPhoneCallRinging() {
        return isPhoneCallRinging;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    	Logger2.debug(TAG, "CALL_STATE Broadcast receive");
    	TelephonyManager telephonyManager =(TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    	// On this path listeners receive an empty string in place of the incoming number.
    	phoenStateListener.onCallStateChanged(telephonyManager.getCallState(), "");
    }

    public void removeListener(TelephonyStateListener listener) {
        listeners.remove(listener);
    }

    private class DefaultPhoneStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
        	super.onCallStateChanged(state, incomingNumber);
        	// Repeats are dropped: if the broadcast and the telephony callback both report
        	// OFFHOOK, listeners are told once. Because callState starts at IDLE, a first IDLE
        	// report is never passed on.
        	if (state == callState) {
        		return;
            }
        	callState = state;
        	
            switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
            	Logger2.debug(TAG, "CALL_STATE_IDLE");
                isPhoneCallInProgress = false;
                isPhoneCallRinging = false;
                break;
            // Only the ringing flag is set, so a ring that arrives during a call leaves
            // isPhoneCallInProgress true as well.
            case TelephonyManager.CALL_STATE_RINGING:
            	Logger2.debug(TAG, "CALL_STATE_RINGING");
                isPhoneCallRinging = true;
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
            	Logger2.debug(TAG, "CALL_STATE_OFFHOOK");
                isPhoneCallInProgress = true;
                isPhoneCallRinging = false;
                break;
            }
            
            // Listeners run on whichever thread delivered the callback, after the flags above are
            // set.
            for (TelephonyStateListener listener : listeners) {
                listener.onCallStateChanged(state, incomingNumber);
            }
        }


        @Override
        public void onServiceStateChanged(final ServiceState serviceState) {
            final int stateString = serviceState.getState();
            // True for emergency-only or in-service; any other state, such as out of service or
            // power off, gives false.
            canCallEmergencyNumbers = (ServiceState.STATE_EMERGENCY_ONLY == stateString ||
                                       ServiceState.STATE_IN_SERVICE == stateString);
        }
    };
}
