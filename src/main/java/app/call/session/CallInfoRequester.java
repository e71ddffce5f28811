/*
 * Contract for requesting chosen fields of a call's details, with the answer delivered through an
 * update listener.
 */
package app.call.session;

import com.belrito.android.common.calls.CallInfoUpdateListener;

public interface CallInfoRequester {
  void requestCallInfo(
      String callId, String sessionEmail, String[] fields, CallInfoUpdateListener callInfoUpdateListener);
}
