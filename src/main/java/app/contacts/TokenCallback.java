/*
 * Passes every HTTP response, whatever its status, to TokenResponseTask on the manager's executor,
 * and turns a transport failure into an error on the fetcher's emitter.
 */
package app.contacts;

import app.log.Logger2;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.belrito.iris.datamodel.HubLoginToken;

class TokenCallback implements Callback<HubLoginToken> {
  final HubTokenFetcher fetcher;

  TokenCallback(HubTokenFetcher f) {
    this.fetcher = f;
  }

  @Override public void onResponse(Call<HubLoginToken> call, Response<HubLoginToken> response) {
    fetcher.hubManager.executor.execute(new TokenResponseTask(this, response));
  }

  @Override public void onFailure(Call<HubLoginToken> call, Throwable t) {
    Logger2.errorWithCause("HubManager", "Hub::log " +
          "retrieveHubToken Failed ", t);
    // A transport failure is reported with the same message as an empty token, so authenticateUser
    // shows the authentication-failed text.
    fetcher.subscriber.onError(new Exception("HubToken is empty"));
  }
}
