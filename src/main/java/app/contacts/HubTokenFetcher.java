/*
 * Builds the login session for one hub token request and sends it through the manager's current
 * hubService. The session carries the domain and username of the current login, the XSP token, any
 * existing hub token and the branding from buildTheme; TokenCallback handles the reply.
 */
package app.contacts;

import android.text.TextUtils;

import io.reactivex.Emitter;

import org.belrito.iris.datamodel.HubLoginToken;
import org.belrito.iris.datamodel.LoginSession;
import org.belrito.iris.util.PreferenceUtil;

class HubTokenFetcher implements Runnable {
  final HubManager hubManager;
  final String hubUrl;
  final Emitter<? super HubLoginToken> subscriber;
  final String xspLoginToken;

  HubTokenFetcher(final HubManager hubManager, final String hubUrl,
      final Emitter<? super HubLoginToken> subscriber, final String xspLoginToken) {
    this.hubManager = hubManager;
    this.hubUrl = hubUrl;
    this.subscriber = subscriber;
    this.xspLoginToken = xspLoginToken;
  }

  public void run() {
    TokenCallback cb = new TokenCallback(this);

    LoginSession session = new LoginSession();
    session.setXsp(UserProfileManager.getInstance().getLoginCredentials().getDomain());
    session.setUserId(UserProfileManager.getInstance().getLoginCredentials().getUsername());
    session.setXspLoginToken(this.xspLoginToken);
    // The previous token is reloaded into the manager's field from preferences, so the server
    // receives it when one is persisted.
    if (TextUtils.isEmpty(hubManager.hubToken)) {
      hubManager.hubToken = PreferenceUtil.getUserString(HubManager.HUB_TOKEN, null);
    }

    if (!TextUtils.isEmpty(hubManager.hubToken)) {
      session.setHubLoginToken(hubManager.hubToken);
    }

    session.setBranding(hubManager.buildTheme());
    // hubService is read when run executes, so it targets whichever endpoint the last
    // createHubService call set.
    hubManager.hubService.searchDirectory(session).enqueue(cb);
  }
}
