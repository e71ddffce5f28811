/*
 * Reads one token response on an executor thread and completes the emitter created in
 * authenticateUser with exactly one outcome: onNext then onComplete, or onError.
 */
package app.contacts;

import android.net.Uri;
import android.text.TextUtils;

import app.log.Logger2;

import retrofit2.Response;

import org.belrito.iris.datamodel.HubLoginToken;

import java.net.UnknownHostException;

class TokenResponseTask implements Runnable {
  private final TokenCallback callback;
  private final Response<HubLoginToken> response;

  TokenResponseTask(TokenCallback callback, Response<HubLoginToken> response) {
    this.callback = callback;
    this.response = response;
  }

  @Override public void run() {

    if (response.code() >= 200 && response.code() < 300) {
      // The cookie is stored for the host of the login URL before the body is checked, so it is
      // synced even when the token is empty.
      callback.fetcher.hubManager.syncCookie(Uri.parse(callback.fetcher.hubUrl).getHost(),
            response.headers().get("set-cookie"));
      HubLoginToken token = response.body();
      // A 2xx response with a null body or an empty token string counts as a failure.
      if (token != null && !TextUtils.isEmpty(token.getHubLoginToken())) {
        Logger2.debug("HubManager",
              "Hub Login Token recevied successfully");
        callback.fetcher.subscriber.onNext(token);
        callback.fetcher.subscriber.onComplete();
      } else {
        Logger2.debug("HubManager",
              "Hub Login Token recevied is empty");

        callback.fetcher.subscriber.onError(new Exception("HubToken is empty"));
      }
    } else {
      Logger2.debug("HubManager",
            "Hub Login Token response error : " + response.code());
      // Any non-2xx status is reported as UnknownHostException, so authenticateUser shows the
      // hub-not-reachable message.
      callback.fetcher.subscriber.onError(new UnknownHostException("not reachable"));
    }
  }
}
