/*
 * Shows the caller's name in a repeating toast while the phone rings, if the user is logged in and
 * has enabled enterprise call identification. On a broadcast, the receiver registers one
 * CallIdentifyListener with TelephonyManager. When the phone rings, the listener starts a
 * CallerLookupTask. The task fetches the server's call ids, checks each call's details until one
 * number matches, and resolves a display name. onPostExecute then starts a toast loop that runs
 * until the call state leaves ringing.
 */
package org.belrito.iris.app;

import app.log.Logger2;
import rest.error.ServerException;
import rest.error.UnauthorizedException;
import rest.error.ApiException;
import rest.error.XsiErrorException;
import rest.error.ClientException;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.xsilibrary.core.CallDetails;
import com.belrito.android.xsilibrary.core.CallIdList;
import com.belrito.android.xsilibrary.core.XsiError;
import com.belrito.ucaas.beta.R;

import app.contacts.ContactLookup;
import app.contacts.UserProfileManager;

public class PhoneStateBroadcastReceiver extends BroadcastReceiver
{
    private final String logTag = "PhoneStateBroadcastReceiver";

    /**
     * Created on the first broadcast this receiver instance gets; later broadcasts reuse it, so
     * the listener is registered once per instance.
     */
    private CallIdentifyListener listener = null;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Logger2.debug(logTag, "onReceive...");
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Registration needs the telephony service. If it is unavailable, nothing is registered
        // and a later broadcast tries again.
        if (listener == null && telephonyManager != null)
        {
            listener = new CallIdentifyListener(context);
            telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
        }

    }

    /**
     * Listen for changes in the phone state in order to detect incoming calls.
     */
    public static class CallIdentifyListener extends PhoneStateListener
    {

        final String logTag = "CustomPhoneStateListener";
        final Handler handler = new Handler();
        /**
         * Shared by all listener instances and checked under the class lock, so only one lookup
         * starts per ringing call. It is cleared when the state leaves ringing.
         */
        static boolean callInProgress;
        private UserProfileManager settings;
        /**
         * Static, so the view inflated by the most recently constructed listener is the one every
         * instance shows.
         */
        static View toastView;
        private CallerLookupTask lookupTask = null;
        /**
         * Flag to determine if toast is active or not.
         */
        boolean toastActive;
        Toast toast = null;

        Context context;

        CallIdentifyListener(Context context1)
        {
            toastActive = false;
            context = context1;
            // A task exists from the start so onCallStateChanged can always cancel the previous
            // one before starting another.
            lookupTask = new CallerLookupTask();
            settings = UserProfileManager.getInstance();
            inflateToastView(context1);

        }

        private static void inflateToastView(Context context)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            toastView = inflater.inflate(R.layout.alerttoast, null);
        }

        /**
         * Displays toast notification with the caller name on incoming call.
         *
         * @param callerMessage Caller Name to be displayed.
         */
        private void showToast(final String callerMessage)
        {

            // A null or empty name shows nothing and starts no thread.
            if(callerMessage != null && callerMessage.length() > 0)
            {
                final TextView text = toastView.findViewById(R.id.alerttext);
                text.setText(callerMessage);

                // Configuring the parameters for the toast.
                toast = new Toast(context);
                toast.setDuration(Toast.LENGTH_LONG);
                toast.setView(toastView);
                toast.setGravity(Gravity.CENTER, 0, 0);
                // The thread re-shows the toast after each sleep of the configured timeout for as
                // long as toastActive stays true, keeping the name on screen through the ring.
                Thread toastThread = new Thread()
                {
                    public void run()
                    {
                        while (toastActive)
                        {

                            toast.show();

                            try
                            {

                                Thread.sleep(context.getResources().getInteger
                                        (R.integer.IDENTIFY_ENTERPRISECALLS_TIMEOUT));
                            }
                            catch (InterruptedException e)
                            {
                                Logger2.debug(logTag, e.getLocalizedMessage());
                            }
                        }
                    }
                };

                toastThread.start();

            }
            else
            {
                Logger2.debug(logTag, "Null for toast, no toast displayed.");
            }
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber)
        {
            super.onCallStateChanged(state, incomingNumber);

            if (state == TelephonyManager.CALL_STATE_RINGING)
            {
                Logger2.debug(logTag, "Incoming number:" + incomingNumber);
                if (settings.hasUserId() && settings.isEnterpriseIdentifyEnabled())   //checking whether the user has opted for identifying the calls.
                {
                    Logger2.verbose(logTag, "User Logged and opted for identify enterprise call");
                    // The check and set of callInProgress happen under the class lock, so
                    // concurrent ringing callbacks start only one lookup.
                    synchronized (CallIdentifyListener.class)
                    {
                        if (!callInProgress)
                        {
                            toastActive = true;
                            // The request type travels as a string because the task's parameters
                            // are strings; 6 is the only value doInBackground acts on.
                            String requestType = String.valueOf(6);
                            // Cancelling the earlier task means its onPostExecute does not run, so
                            // an older lookup cannot show its toast.
                            lookupTask.cancel(true);
                            lookupTask = new CallerLookupTask();
                            lookupTask.execute(requestType, incomingNumber);
                            callInProgress = true;
                        }
                    }
                }
            }
            else
            {
                // Any state other than ringing stops the toast loop and lets the next ring start a
                // new lookup.
                toastActive = false;
                callInProgress = false;
            }

        }//end of public void onCallStateChanged(int state, String incomingNumber)

        protected class CallerLookupTask extends AsyncTask<String, Void, Boolean>
        {
            /**
             * Error message describing errors returned by the server.
             */
            public String errorMessage = null;
            /**
             * Error code describing errors returned by the server.
             */
            public int errorCode = 0;
            int requestType = 0;
            String incomingNumber = null;
            String callerName = null;

            @Override
            protected Boolean doInBackground(String... arg)
            {
                boolean result = false;

                // arg[0] is the request type and arg[1] the incoming number, in the order
                // onCallStateChanged passes them.
                int requestType = Integer.parseInt(arg[0]);
                this.requestType = requestType;
                this.incomingNumber = arg[1];

                if (requestType == 6) //Request the call details data for all the calls from the server.
                {
                    try
                    {
                        {
                            Logger2.verbose(logTag, "Requesting for list of all calls");
                            if (!TextUtils.isEmpty(incomingNumber))
                            {
                                // Each call id is fetched one by one until a detail's number
                                // matches the incoming one by PhoneNumberUtils.compare, which
                                // tolerates formatting differences. Only the first match is used.
                                CallIdList idList = settings.getOrCreateRequestManager(settings.getLoginCredentials()).getCallIdList();
                                for (int k = 0; k < idList.getCallIds().size(); k++)
                                {
                                    Logger2.debug(logTag, "Getting the call details from the server");
                                    CallDetails callDetail = settings.getOrCreateRequestManager(settings.getLoginCredentials()).getCallDetail((String) idList.getCallIds().get(k));

                                    if (callDetail != null && !TextUtils.isEmpty(callDetail.getNumber()))
                                    {
                                        Logger2.debug(logTag, String.format("Checking whether incoming call number %s matching with the callDetail number %s",
                                                incomingNumber, callDetail.getNumber()));
                                        if (PhoneNumberUtils.compare(incomingNumber, callDetail.getNumber()))
                                        {
                                            Logger2.debug(logTag, "Matching!");
                                            // Name precedence is the locally cached contact name,
                                            // then the call detail's name, then the raw number
                                            // when the name is empty, Unavailable or Unknown.
                                            // Example: with no cached contact and a detail name of
                                            // Unknown, the incoming number is shown.
                                            ContactLookup.CachedContact cc = ContactLookup.getInstance().lookupContact(incomingNumber); //matching with number to get the contact name
                                            if (cc != null && cc.getDisplayName() != null)
                                            {
                                                callerName = cc.getDisplayName();
                                            }
                                            else
                                                callerName = callDetail.getName();

                                            if (TextUtils.isEmpty(callerName) || "Unavailable".equalsIgnoreCase(callerName)
                                                    || "Unknown".equalsIgnoreCase(callerName))
                                            {
                                                Logger2.debug(logTag, "Matched with name unavailable");
                                                callerName = incomingNumber; //Displaying the number if the name unavailable
                                            }
                                            break;
                                        }
                                        else
                                            Logger2.debug(logTag, "Not matching!");
                                    }
                                }
                            }
                        }
                    }
                    catch (XsiErrorException ex)
                    {
                        // Each error type maps to a code. XSI errors keep the server's code,
                        // authorization and server failures both become -2, client errors -1, and
                        // other API errors -3.
                        XsiError error = ex.getXsiError();
                        errorMessage = error.getErrorMessage();
                        errorCode = error.getErrorCode();
                    }
                    catch (UnauthorizedException ue)
                    {
                        errorMessage = ue.getMessage();
                        errorCode = -2;
                    }
                    catch (ServerException se)
                    {
                        errorMessage = se.getMessage();
                        errorCode = -2;
                    }
                    catch (ClientException ce)
                    {
                        errorMessage = ce.getMessage();
                        errorCode = -1;
                    }
                    catch (ApiException ae)
                    {
                        errorMessage = ae.getMessage();
                        errorCode = -3;
                    }
                }

                // Success just means no error code was set. A run that finds no match still
                // returns true with callerName null, and showToast then shows nothing.
                if (errorCode == 0)//Error code 0 implies that the operation completed successfully.
                {
                    result = true;
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result)
            {
                if (!result)
                {
                    // Only -2 failures are reported to the user, as a toast with the formatted
                    // message; other failures show nothing.
                    if (errorCode == -2)
                    {
                        Logger2.verbose(logTag, "Error with No Auth");
                        Toast.makeText(context, UserProfileManager.formatErrorMessage(errorMessage, errorCode), Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Logger2.verbose(logTag, "Updating the UI with Toast message");
                    showToast(callerName);
                }
            }

            @Override
            protected void onPreExecute()
            {
                // The error fields start cleared before the background work, which treats
                // errorCode 0 as success.
                errorMessage = null;
                errorCode = 0;
            }
        }
    }
}
