/*
 * Runs one call-related action, chosen by the request type given to the constructor, and reports
 * the outcome through the EventCallback as a message string, where null means no error was found.
 * performAction sends request types 10001 and 10002 to asynchronous UserProfileManager calls whose
 * callbacks build the message, and sends every other type to PersonaTask on the thread pool.
 * PersonaTask does work only for 10003: it checks portal access and mobility data, records in user
 * preferences which number to present, then returns an error text or null for onPostExecute to
 * deliver. The context, request type, notification flag and listener set in the constructor are
 * reused by every callback.
 */
package app.contacts;

import app.log.Logger2;
import app.ui2.EventCallback;

import rest.error.ApiException;
import rest.error.ClientException;
import rest.error.ServerException;
import rest.error.UnauthorizedException;
import rest.error.XsiErrorException;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.core.XsiError;
import com.belrito.rest.IResultCallback;
import com.belrito.rest.Variant;
import com.belrito.ucaas.beta.R;

import java.util.List;
import java.util.Map;

import org.belrito.iris.util.PreferenceUtil;

public class CallActionHandler {
    public final static String TAG = "f3";
    private EventCallback listener;
    private Context context;
    private String errorMessage;
    /**
     * Zero means no failure; PersonaTask sets it to the XsiError code or to -1, -2 or -3 by
     * exception type and treats any nonzero value as a failure.
     */
    private int resultCode;
    private int requestType;
    private boolean clickedFromNotification;

    public CallActionHandler(Context finalApplicationContext,
                             int requestType,
                             EventCallback eventCallback,
                             boolean clickedFromNotification) {
        this.context = finalApplicationContext;
        this.requestType = requestType;
        this.listener = eventCallback;
        this.clickedFromNotification = clickedFromNotification;
    }

    /**
     * Reads ErrorInfo then errorCode from the response, giving 0 when ErrorInfo is absent or when
     * any step throws, so 0 covers both success and an unreadable response.
     */
    private long parseErrorCode(Variant varData) {
        try {
            long errorCode = 0;
            Variant variant = varData.getSubValue("ErrorInfo");
            if (null != variant) {
                errorCode = variant.getSubValue("errorCode", 1).getInt();
            }

            return errorCode;
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }

        return 0;
    }

    /**
     * The exception is not inspected; any failure thrown while starting a request is reported with
     * the same generic API error text.
     */
    private void showApiError(Exception ex) {
        listener.onEvent(requestType, clickedFromNotification, context.getString(R.string.widget_call_api_error));
    }

    public void performAction() {
        switch (requestType) {
            case 10001: {
                try {
                    // The callback maps the response error code to the message: 111011 gives the
                    // move error text, any other nonzero code gives the generic API error, and 0
                    // leaves the message null.
                    UserProfileManager.getInstance().retrieveCall(new IResultCallback() {
                        @Override
                        public void onRequestFinished(int requestId, Variant data, int responseCode, Map <String, String> headers) {
                            if (listener != null) {
                                long errorCode = parseErrorCode(data);
                                String message = null;
                                if (errorCode == 111011) {
                                    message = context.getString(R.string.widget_call_move_error);
                                } else if (errorCode != 0) {
                                    message = context.getString(R.string.widget_call_api_error);
                                }
                                listener.onEvent(requestType, clickedFromNotification, message);
                            }
                        }
                    });
                } catch (Exception ex) {
                    showApiError(ex);
                }
            }
            break;
            case 10002: {
                try {
                    UserProfileManager.getInstance().getCalls(new IResultCallback() {
                        @Override
                        public void onRequestFinished(final int requestId, Variant data, int responseCode, Map <String, String> headers) {
                            if (listener != null) {
                                String message = null;

                                try {
                                    // If a lookup in this chain yields null, the chained call
                                    // throws, and the catch below turns that into the transfer
                                    // error text.
                                    Variant dataVariant = data.getSubValue("Calls").getSubValue("call*/", 4);
                                    List <Variant> list = dataVariant.getList();

                                    // Zero calls fail and one call only yields a note. Two or more
                                    // calls start a consult transfer between the first two calls
                                    // in list order, and any further calls are ignored.
                                    if (list == null || list.size() == 0) {
                                        message = context.getString(R.string.widget_call_transfer_error);
                                    } else if (list.size() == 1) {
                                        message = context.getString(R.string.widget_call_transfer_note);
                                    } else {
                                        final String callId1 = list.get(0).getSubValue("callId", 2).getString();
                                        final String callId2 = list.get(1).getSubValue("callId", 2).getString();

                                        // The transfer result is reported from this nested
                                        // callback, so the outer message stays null and the check
                                        // below sends nothing for this case; success is judged
                                        // only by HTTP status 200.
                                        UserProfileManager.getInstance().consultTransfer(callId1, callId2, new IResultCallback() {
                                            @Override
                                            public void onRequestFinished(final int requestId, Variant data, int responseCode, Map <String, String> headers) {
                                                String message = responseCode == 200 ? context.getString(R.string.widget_call_transfer_success) :
                                                        context.getString(R.string.widget_call_transfer_error);
                                                Logger2.debug(TAG, "onFinishedTransfer" + data);
                                                listener.onEvent(requestType, clickedFromNotification, message);
                                            }
                                        });
                                    }
                                } catch (Exception ex) {
                                    message = context.getString(R.string.widget_call_transfer_error);
                                    Log.e(TAG, ex.getMessage(), ex);
                                }

                                // Keeps the outer callback from sending a second event when the
                                // transfer callback does the reporting.
                                if (message != null) {
                                    listener.onEvent(requestType, clickedFromNotification, message);
                                }
                            }
                        }
                    });
                } catch (Exception ex) {
                    showApiError(ex);
                }
            }
            break;
            default: {
                // Every request type other than 10001 and 10002 runs PersonaTask; for types other
                // than 10003 it does nothing, and the listener receives a null message.
                new PersonaTask().executeOnExecutor(AsyncTask
                        .THREAD_POOL_EXECUTOR, null);
                break;
            }
        }
    }

    /**
     * Inner class so the background work can write the handler's errorMessage and resultCode
     * fields and read requestType and listener.
     */
    protected class PersonaTask extends AsyncTask <Void, Void, Object> {

        @Override
        protected Object doInBackground(Void... params) {
            if (requestType == 10003) {
                boolean isEnabled = false;
                try {
                    // A null user id skips the check, leaving isEnabled false and resultCode
                    // unchanged, so the mobility path below runs.
                    if (UserProfileManager.getInstance().getUserId() != null) {
                        isEnabled = UserProfileManager.getInstance().checkPortalAccess(UserProfileManager.getInstance().getLoginCredentials());
                    }
                } catch (XsiErrorException ex) {
                    // Each exception type maps to a resultCode: the XsiError code itself, -2 for
                    // unauthorized or server failures, -1 for client failures and -3 for other API
                    // failures.
                    XsiError xsiError = ex.getXsiError();
                    errorMessage = xsiError.getErrorMessage();
                    resultCode = xsiError.getErrorCode();
                } catch (UnauthorizedException ex) {
                    errorMessage = ex.getMessage();
                    resultCode = -2;
                } catch (ServerException ex) {
                    errorMessage = ex.getMessage();
                    resultCode = -2;
                } catch (ClientException ex) {
                    errorMessage = ex.getMessage();
                    resultCode = -1;
                } catch (ApiException ex) {
                    errorMessage = ex.getMessage();
                    resultCode = -3;
                }

                // Any failure ends the task with the error text, which onPostExecute passes to the
                // listener in place of null.
                if (resultCode != 0) {
                    return errorMessage;
                }

                // Without portal access the persona number comes from mobility data for the stored
                // phone number; with access, 1001 is stored and any saved persona number is
                // removed.
                if (!isEnabled) {
                    final String mNumber = PreferenceUtil.getPhoneNumber(null);
                    // With no stored phone number nothing is written and the task returns null.
                    if (!TextUtils.isEmpty(mNumber)) {
                        com.belrito.android.xsilibrary.core.MobilityLocation mobilityStatus = null;
                        try {
                            if (UserProfileManager.getInstance().getUserId() != null) {
                                mobilityStatus = UserProfileManager.getInstance().fetchNumberInfo(UserProfileManager.getInstance().getLoginCredentials(), mNumber);
                            }
                        } catch (XsiErrorException ex) {
                            XsiError xsiError = ex.getXsiError();
                            errorMessage = xsiError.getErrorMessage();
                            resultCode = xsiError.getErrorCode();
                        } catch (UnauthorizedException ex) {
                            errorMessage = ex.getMessage();
                            resultCode = -2;
                        } catch (ServerException ex) {
                            errorMessage = ex.getMessage();
                            resultCode = -2;
                        } catch (ClientException ex) {
                            errorMessage = ex.getMessage();
                            resultCode = -1;
                        } catch (ApiException ex) {
                            errorMessage = ex.getMessage();
                            resultCode = -3;
                        }
                        if (resultCode != 0) {
                            // these error codes fall back to the user's own number instead of failing
                            if (resultCode == 18818 ||
                                    resultCode == 18825 ||
                                    resultCode == 18826 ||
                                    resultCode == 4410 ||
                                    resultCode == 4804) {
                                // Prefers the own phone number, then the extension, and stores it
                                // with 1002, or stores -1 when both are empty. mobilityStatus
                                // stays null on this path, so the block below does not overwrite
                                // this choice.
                                UserProfileData myProfile = UserProfileManager.getInstance().getUserProfile();
                                String mToStore = "";
                                if (!TextUtils.isEmpty(myProfile.getOwnPhoneNumber())) {
                                    mToStore = myProfile.getOwnPhoneNumber();
                                } else {
                                    mToStore = myProfile.getExtension();
                                }
                                if (!TextUtils.isEmpty(mToStore)) {
                                    PreferenceUtil.putUserInt("KEY_PERSONA_INFORMATION", 1002);
                                    PreferenceUtil.putUserString("KEY_PERSONA_NUMBER", mToStore);
                                } else {
                                    PreferenceUtil.putUserInt("KEY_PERSONA_INFORMATION", -1);
                                }
                            } else {
                                return errorMessage;
                            }
                        }
                        // A set mobility calling line id stores the device number with 1003;
                        // otherwise the same fallback as above applies, so an empty own number and
                        // an extension of 1234 store 1002 and 1234.
                        if (mobilityStatus != null) {
                            if (mobilityStatus.isMobilityCallingLineId()) {
                                PreferenceUtil.putUserInt("KEY_PERSONA_INFORMATION", 1003);
                                PreferenceUtil.putUserString("KEY_PERSONA_NUMBER", mNumber);
                            } else {
                                UserProfileData myProfile = UserProfileManager.getInstance().getUserProfile();
                                String mToStore = "";
                                if (!TextUtils.isEmpty(myProfile.getOwnPhoneNumber())) {
                                    mToStore = myProfile.getOwnPhoneNumber();
                                } else {
                                    mToStore = myProfile.getExtension();
                                }
                                if (!TextUtils.isEmpty(mToStore)) {
                                    PreferenceUtil.putUserInt("KEY_PERSONA_INFORMATION", 1002);
                                    PreferenceUtil.putUserString("KEY_PERSONA_NUMBER", mToStore);
                                } else {
                                    PreferenceUtil.putUserInt("KEY_PERSONA_INFORMATION", -1);
                                }
                            }
                        }
                    }
                } else {
                    PreferenceUtil.putUserInt("KEY_PERSONA_INFORMATION", 1001);
                    PreferenceUtil.removeUserPref("KEY_PERSONA_NUMBER");
                }
            }
            // null tells the listener the task succeeded, and it is also what request types other
            // than 10003 produce.
            return null;
        }

        @Override
        protected void onPostExecute(Object message) {
            super.onPostExecute(message);
            // Runs on the main thread; message is the String returned from doInBackground, or
            // null.
            Logger2.debug(TAG, "OnPostExecute : " + message);
            if (listener != null) {
                listener.onEvent(requestType, clickedFromNotification, message);
            }
        }

    }
}
