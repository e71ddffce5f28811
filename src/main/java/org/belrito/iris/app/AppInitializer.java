/*
 * Runs application start-up and sign-in. It initializes Firebase, logging, preference and
 * analytics singletons and the platform security provider, picks the first screen to show, parses
 * deep links, and builds the RxJava chains that sign a user in. A sign-in flows from credentials
 * to a server version check, user profile, call settings and device list, then to a configuration
 * taken from an access device, from UCaaS or from storage, an upgrade check, applying that
 * configuration and post-login setup. Steps that touch the UI are moved to the Android main
 * thread; the rest run on a two-thread executor or the computation scheduler. Instance state
 * shared across calls includes cached credentials and password, parsed configuration beans, a flag
 * that stops overlapping configuration refreshes, and the container of the login subscription that
 * cancellation and mandatory upgrades dispose.
 */
package org.belrito.iris.app;

import app.analytics.AnalyticsTracker;
import app.call.impl.CallingModuleManager;
import rest.error.HttpStatusException;
import app.debug.LogManager;
import app.contacts.CallSettingsManager;
import app.contacts.HubManager;
import app.contacts.NetworkState;
import app.contacts.PresenceManager2;
import app.contacts.SystemNotificationManager;
import app.contacts.UpgradeManager;
import app.contacts.UserProfileManager;
import app.directory.DnsResolver;
import app.directory.HttpManager;
import app.directory.UcaasManager;
import app.chat.callback.ScfModuleManager;
import app.config.parser.ServiceSettings2;
import app.call.CallFeatureSync;
import app.call.session.LoginManager;
import app.log.Logger2;
import app.network.DigestAuthenticator;
import app.xsi.service.ServerCredentials;
import rest.error.AccountDisabledException;
import rest.error.ApiException;
import rest.error.ServerException;
import rest.error.UnauthorizedException;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DefaultObserver;
import io.reactivex.schedulers.Schedulers;
import org.reactivestreams.Publisher;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.xsilibrary.core.AccessDevice;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereData;
import com.belrito.android.xsilibrary.core.CallForwardSettings;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.core.MobilityData;
import com.belrito.android.xsilibrary.core.PresenceSettings;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.core.XsiVersion;
import com.belrito.ucaas.beta.R;
import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.gson.Gson;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.belrito.iris.activity.BaseIrisActivity;
import org.belrito.iris.activity.EulaActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.activity.IrisTourActivity;
import org.belrito.iris.activity.LoginActivity;
import org.belrito.iris.datamodel.Notification2;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.LoginHelper;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.RestoreInfoStore;
import org.belrito.iris.util.SyncDirectorySavedContacts;
import org.belrito.iris.util.Utils;
import org.simpleframework.xml.core.Persister;

public class AppInitializer {

   private static final String TAG = "AppInitializer";
   /**
    * Static, so one counter serves every instance: threads are named "AppInitializer #1",
    * "AppInitializer #2" and so on, in creation order across the whole process.
    */
   private static final ThreadFactory threadFactory = new ThreadFactory() {
      private final AtomicInteger counter = new AtomicInteger(1);

      @Override
      public Thread newThread(Runnable r) {
         return new Thread(r, "AppInitializer #" + counter.getAndIncrement());
      }
   };
   private Context context;
   /**
    * Cached login credentials. loadSavedCredentials sets them, getCredentialsObservable and
    * continueWithStoredConfig read them, resetXsiSession replaces them only when already set, and
    * clearSession drops them.
    */
   private ServerCredentials credentials;
   /**
    * Password copied from preferences by loadSavedCredentials and read by buildCredentials, so
    * buildCredentials yields a null password unless loadSavedCredentials ran first; it is reset to
    * null when stored credentials are incomplete.
    */
   private String password;
   /**
    * Two fixed threads. getExecutorScheduler, getBackgroundScheduler and the non-UCaaS branch of
    * performLogin each wrap this same pool, so all work scheduled through them shares these two
    * threads.
    */
   private ExecutorService executor;
   /**
    * trackSubscription creates a new container on every call, so onLoginCancelled and a mandatory
    * upgrade in handleAppUpdate dispose only the chain that was tracked last.
    */
   private CompositeDisposable loginSubscription;
   /**
    * Parsed from the stored raw configuration the first time loadStoredConfig finds it and reused
    * by later calls until clearSession sets it back to null.
    */
   private ConfigDetailsBean configDetails;
   /**
    * Re-parsed on every loadStoredConfig call in UCaaS mode when stored UCaaS data exists;
    * loadStoredConfig may merge the main configuration into this object.
    */
   private ConfigDetailsBean ucaasConfigDetails;
   /**
    * True while refreshConfigIfStale has a download in flight, which keeps a second refresh from
    * starting; the first result or an error sets it back to false.
    */
   private boolean configDownloading;

   /**
    * resetAppState casts this stored context straight to IrisApp, so the object passed here must
    * be the application itself rather than an activity.
    */
   public AppInitializer(Context context) {
      this.context = context;
      executor = Executors.newFixedThreadPool(2, threadFactory);
   }

   /**
    * Both managers receive the new configuration before the upgrade check, so they hold it even
    * when the check stops the login. autoLogin is forwarded as isMignute, and isMigration is
    * always false on this path.
    */
   private Publisher<Boolean> applyConfigAndLogin(final BaseIrisActivity context, final boolean autoLogin, ConfigDetailsBean configDetailsBean)
      throws
      Exception {
      CallingModuleManager.getInstance().setConfigDetails(configDetailsBean);
      HttpManager.getInstance().setConfigDetails(configDetailsBean);
      return checkAppUpgrade(context, autoLogin, false);
   }

   /**
    * An empty version optional turns into an error carrying the login_failed text; a present
    * version stores the credentials, starts a saved-contacts sync and asks for the user profile
    * without forcing a refresh.
    */
   private Publisher<? extends Utils.Optional> onBroadWorksVersion(final ServerCredentials credentials, final BaseIrisActivity context,
                                       Utils.Optional
      xsiVersionOptional) throws Exception {
      XsiVersion xsiVersion = (XsiVersion) xsiVersionOptional.get();
      if (xsiVersion != null) {
         UserProfileManager.getInstance().setLoginCredentials(credentials);
         // The cast requires the calling activity to be a HomeScreenActivity whenever a server
         // version is returned.
         SyncDirectorySavedContacts directorySavedContacts = new
         SyncDirectorySavedContacts((HomeScreenActivity) context);
         directorySavedContacts.startSync();
         return UserProfileManager.getInstance().observeUserProfile(false);
      } else {
         return Flowable.error(new Throwable(this.context.getString(R.string.login_failed)));
      }
   }

   /**
    * confirmed is the result of handleAppUpdate: true goes on to initConfiguration with the same
    * fast-login flag and login type, while false (an upgrade prompt or sign-out was shown) ends
    * the chain with false.
    */
   private Publisher<Boolean> continueIfConfirmed(final BaseIrisActivity context, boolean mignute,
                                       final int loginType,
                                       Boolean confirmed)
                                       throws Exception {

      if (confirmed) {
         return initConfiguration(context, mignute, loginType);
      } else {
         return Flowable.just(false);
      }
   }

   /**
    * Moves between threads on purpose: preference writes and the XSI manager rebuild run on the
    * main thread, the feature fetches in onHomeScreenReady on the computation scheduler, and
    * finishLoginSetup back on the main thread because it may start the login screen.
    */
   private Flowable<Boolean> startPostLogin(final BaseIrisActivity context) {
      return Flowable.just("loggedInSuccessfully")
         .observeOn(AndroidSchedulers.mainThread())
         .flatMap(s -> {
            PreferenceUtil.putBooleanPref("autoLogin", true);
            PreferenceUtil.getUserBoolean("specific_encryption", true);
            if (CallingModuleManager.isInitialized()) {
               CallingModuleManager.getInstance().rebuildXsiManagers(true);
            }
            return Flowable.just(true);
         })
         .observeOn(Schedulers.computation())
         .flatMap(aBoolean -> onHomeScreenReady(context, aBoolean))
         .observeOn(AndroidSchedulers.mainThread())
         .flatMap(aBoolean -> finishLoginSetup(context, aBoolean));
   }

   /**
    * Stores the profile before asking for call settings; an empty profile optional becomes an
    * error with the login_failed text instead of a null call-settings request.
    */
   private Publisher<CallSettingsData> onProfileDataFetched(Utils.Optional optionalUserProfileData) throws
      Exception {
      UserProfileData userProfileData = (UserProfileData) optionalUserProfileData.get();
      if (userProfileData != null) {
         UserProfileManager.getInstance().setUserProfile(userProfileData);
         return UserProfileManager.getInstance().observeCallSettingsData();
      } else {
         return Flowable.error(new Throwable(context.getString(R.string.login_failed)));
      }
   }

   /**
    * Decodes the URI first so encoded names such as "to%5B%5D" read as "to[]", then turns
    * HTML-escaped "&amp;" separators into "&" so each pair splits correctly. A decoding failure is
    * logged and the raw string is parsed as is.
    */
   private List<String> getQueryParameterValues(String paramsName, String strURI) {
      try {
         strURI = URLDecoder.decode(strURI, "UTF-8");
         strURI = strURI.replaceAll("&amp;", "&");
      } catch (Exception e) {
         Logger2.errorWithCause(TAG, e.getMessage(), e);
      }
      UrlQuerySanitizer urlQuerySanitizer = new UrlQuerySanitizer(strURI);
      List<UrlQuerySanitizer.ParameterValuePair> parameterList = urlQuerySanitizer
         .getParameterList();
      List<String> lstValues = new ArrayList<>();
      // Names match without regard to case and every matching pair is kept in order, so repeated
      // to[] entries all become recipients; no match yields an empty list, never null.
      for (UrlQuerySanitizer.ParameterValuePair pair : parameterList) {
         if (paramsName.equalsIgnoreCase(pair.mParameter)) {
            lstValues.add(pair.mValue);
         }
      }
      return lstValues;
   }

   /**
    * Features are cleared before any rebuild so none from a previous session remain when the new
    * settings are null. Outside ML mode the stored access device is passed on, otherwise a plain
    * Object, and loginWithDevice tells these apart with instanceof.
    */
   private Publisher<?> onCallSettingsLoaded(final BaseIrisActivity context,
                                        CallSettingsData callSettingsData) throws Exception {
      CallSettingsManager.getInstance().clearFeatures();
      if (callSettingsData != null) {
         CallSettingsManager.getInstance().initFeatures();
      }
      if (context instanceof HomeScreenActivity) {
         ((HomeScreenActivity) context).runDeferredRefresh();
      }
      if (!Utils.isMlMode()) {
         return Flowable.just(loadIhsDevice());
      }
      return Flowable.just(new Object());
   }

   /**
    * Maps the failure to a code; the first matching type wins. Disabled accounts, unauthorized and
    * server errors also clear stored password data, HttpStatusException supplies its own status
    * code with no message, and any other error, ApiException included, becomes -3.
    */
   private void handleLoginError(Activity activity, Throwable throwable) {
      final int error;
      String message;
      if (throwable instanceof AccountDisabledException) {
         message = throwable.getMessage();
         error = -5;
         PreferenceUtil.getInstance().clearPasswordData();
      } else if (throwable instanceof UnauthorizedException) {
         message = throwable.getMessage();
         error = -2;
         PreferenceUtil.getInstance().clearPasswordData();
      } else if (throwable instanceof ServerException) {
         message = throwable.getMessage();
         error = -2;
         PreferenceUtil.getInstance().clearPasswordData();
      } else if (throwable instanceof HttpStatusException) {
         message = null;
         error = ((HttpStatusException) throwable).getStatusCode();
      } else if (throwable instanceof ApiException) {
         message = throwable.getMessage();
         error = -3;
      } else {
         message = throwable.getMessage();
         error = -3;
      }
      String errorMessage;
      // A zero code can come only from an HttpStatusException whose status code is 0; its message
      // is null here.
      if (error == 0) {
         errorMessage = message;
      } else if (error == -3) {
         // For -3 the raw message is logged and replaced with the generic login_failed text unless
         // it is exactly the license_not_available text, which is shown unchanged;
         // onAccessDeviceLoaded raises that text as a plain Throwable.
         errorMessage = message;
         if (message != null) {
            Logger2.error(TAG, message);
         }
         if (!TextUtils.equals(context.getString(R.string.license_not_available), message)) {
            errorMessage = context.getString(R.string.login_failed);
         }
      } else {
         // The remaining codes (-5, -2, and any HTTP status) are formatted by UserProfileManager
         // together with the message, which is null for HTTP status errors.
         errorMessage = UserProfileManager.formatErrorMessage(message, error);
      }
      // The session is torn down before the next screen appears, and the failing activity is
      // always finished at the end, whichever screen follows.
      resetLoginPage();
      if (Utils.isScfEnabled()) {
         LoginHelper.start(activity);
      } else {
         LoginManager.getInstance().showLoginFailed(errorMessage);
      }
      activity.finish();
   }

   /**
    * Used by refreshConfigIfStale: a stored access device with a URL starts a fresh device login
    * of type 1; without one, UCaaS mode reloads the UCaaS configuration, and any other mode just
    * reports true.
    */
   private Publisher<Boolean> loginWithAccessDevice(final BaseIrisActivity context, Boolean aBoolean)
      throws
      Exception {
      AccessDevice ihsAccessDevice = loadIhsDevice();
      if (ihsAccessDevice != null && !TextUtils.isEmpty(ihsAccessDevice.getUrl())) {
         return loginWithAccessDeviceFlow(1, ihsAccessDevice, context, true);
      } else {
         if (Utils.isUcaasMode()) {
            return loginWithUcaas(1, context, true);
         } else {
            return Flowable.just(true);
         }
      }
   }

   /**
    * A null download becomes a RuntimeException whose message is the config_file_error text
    * formatted with the application name, which stops the chain.
    */
   private Publisher<ConfigDetailsBean> parseConfigFile(Utils.Optional fileResults) throws Exception {
      String response = (String) fileResults.get();
      if (response == null) {
         response = context.getResources().getString(R.string.config_file_error);
         throw new RuntimeException(String.format(response, context.getResources().getString(com.karumi.dexter.R
            .string.app_name)));
      }
      // Raw text and download time are saved before parsing, so they are stored even when parsing
      // fails; refreshConfigIfStale measures its 24-hour age from this timestamp.
      PreferenceUtil.putUserString("RAW_CONFIG_DATA", response);
      PreferenceUtil.putUserLong("config_downloaded_timestamp", System
         .currentTimeMillis());
      // The last argument to Persister.read turns strict mode off, so XML elements or attributes
      // the bean does not declare are skipped rather than failing the parse.
      Persister persister = new Persister();
      ConfigDetailsBean configDetailsBean = persister.read(ConfigDetailsBean.class, new StringReader
         (response), false);
      return Flowable.just(configDetailsBean);
   }

   private void onConfigDownloadDone(Boolean aBoolean) throws Exception {
      configDownloading = false;
   }

   public void startInitAsync() {
      // Runs once on the computation scheduler without waiting; subscribe() has no error consumer,
      // so an exception from initAppServices goes to RxJava's global error handler.
      Completable.fromAction(() -> initAppServices()).subscribeOn(Schedulers.computation()).subscribe();
   }

   private void initAppServices() {
      // Firebase is initialized before logging and crash reporting are set up, and the two
      // singletons are created last.
      initFirebase();
      initLocalStore();
      // creates the preference and analytics singletons off the main thread
      PreferenceUtil.getInstance();
      AnalyticsTracker.getInstance();
   }

   /**
    * Brings the platform's security provider (TLS) up to date through Google Play services, off the main thread.
    */
   public void initSecurity() {
      // installIfNeededAsync must be called from the main thread and reports back through this
      // listener; a failure is only logged, with its error code and without using the recovery
      // intent.
      ProviderInstaller.installIfNeededAsync(context, new ProviderInstaller.ProviderInstallListener() {
         @Override
         public void onProviderInstalled() {
            Logger2.debug(TAG, "security provider up to date");
         }

         @Override
         public void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {
            Logger2.error(TAG, "security provider not updated, error " + errorCode);
         }
      });
   }

   public void initFirebase() {
      // The options come from string resources instead of automatic configuration; calling
      // initializeApp again for the default app in one process throws, so this runs once per
      // process.
      FirebaseOptions options = new FirebaseOptions.Builder().setProjectId(context.getString(R.string.project_id))
         .setApiKey(context.getString(R.string.google_api_key))
         .setGcmSenderId(context.getString(R.string.gcm_defaultSenderId))
         .setApplicationId(context.getString(R.string.google_app_id)).build();
      FirebaseApp.initializeApp(context, options);
   }

   private void initLocalStore() {
      LogManager logManager = LogManager.getOrCreate(context);
      logManager.initCrashReporting(context, false);
      logManager.configureLogging();
   }

   /**
    * Emits exactly one item and completes: the configuration to use, or an empty optional when
    * nothing is stored. The main raw configuration is parsed once and cached, then handed to the
    * calling module together with SIP set-up.
    */
   private void loadStoredConfig(FlowableEmitter emitter)
      throws
      Exception {
      UserProfileManager.getInstance().loadCallSettings();
      String configRawData = PreferenceUtil.getUserString("RAW_CONFIG_DATA", null);
      // configDetails is cached, so when the raw text has since been removed, an earlier parsed
      // bean is still emitted below even though the calling module is not reinitialized.
      if (!TextUtils.isEmpty(configRawData) && configDetails == null) {
         Persister persister = new Persister();
         configDetails = persister.read(ConfigDetailsBean.class, new StringReader(configRawData),
            false);
      }
      if (!TextUtils.isEmpty(configRawData)) {
         CallingModuleManager.getInstance().setConfigDetails(configDetails);
         CallingModuleManager.getInstance().initWithConfigAndSip(configRawData, true);
      }
      if (Utils.isUcaasMode()) {
         String configUcaasRawData = PreferenceUtil.getUserString("RAW_UCAAS_CONFIG_DATA", null);
         if (!TextUtils.isEmpty(configUcaasRawData)) {
            Persister persister = new Persister();
            ucaasConfigDetails = persister.read(ConfigDetailsBean.class, new StringReader
               (configUcaasRawData), false);
            // The UCaaS configuration drives the calling module only when there is no main raw
            // configuration, so the main one wins whenever both are stored.
            if (TextUtils.isEmpty(configRawData)) {
               CallingModuleManager.getInstance().setConfigDetails(ucaasConfigDetails);
               CallingModuleManager.getInstance().initWithConfigAndSip(configUcaasRawData, true);
            }
         }
      }
      ConfigDetailsBean configDetailsBeanTemp = configDetails;
      ConfigDetailsBean configUcaasDetailsBeanTemp = ucaasConfigDetails;
      // When both beans exist, the main one is merged into the UCaaS bean, which is changed in
      // place and becomes the result; with only one, that one is used. Example: main present and
      // UCaaS absent gives the main bean; both present gives the merged UCaaS bean.
      if (configUcaasDetailsBeanTemp != null && configDetailsBeanTemp != null) {
         configUcaasDetailsBeanTemp.mergeConfigDetailBeans(configDetailsBeanTemp);
         configDetailsBeanTemp = ucaasConfigDetails;
      } else if (configDetailsBeanTemp == null && configUcaasDetailsBeanTemp != null) {
         configDetailsBeanTemp = configUcaasDetailsBeanTemp;
      }
      if (configDetailsBeanTemp != null) {
         HttpManager.getInstance().setConfigDetails(configDetailsBeanTemp);
         HubManager.getInstance().setConfigDetails(configDetailsBeanTemp);
         HttpManager.getInstance().initializeForFastLogin();
         // App mode is set from the chosen configuration before it is emitted, so subscribers
         // already see FULL, SOFT_PHONE or ML mode.
         updateAppMode(configDetailsBeanTemp);
         emitter.onNext(Utils.Optional.of(configDetailsBeanTemp));
      } else {
         emitter.onNext(Utils.Optional.empty());
      }
      emitter.onComplete();
   }

   private void onConfigDownloadError(Throwable throwable) throws Exception {
      configDownloading = false;
   }

   /**
    * Switches to ML mode and drops the profile's configuration, so resolveLandingPage(null)
    * chooses the dial pad or recent calls; the URL-scheme handler is disabled at the end.
    */
   private void resetAppState() {
      ((IrisApp) context).setAppMode(IrisApp.AppMode.ML_MODE);
      UserProfileManager.getInstance().setConfigDetails(null);
      resolveLandingPage(null);
      CallingModuleManager.getInstance().loadConferenceAndUvsInfo();
      HttpManager.getInstance().fetchFcmToken();
      CallingModuleManager.getInstance().initializeMl();
      RestoreInfoStore.storeRestoreInfo(null, UserProfileManager.getInstance().getCallSettingsData());
      disableUrlScheme(context);
   }

   /**
    * Only the "message" action gets a computed thread id. Action, type and recipients are always
    * added, so HomeScreenActivity receives the full set whether it is started fresh or already
    * running.
    */
   private <T extends Activity> void launchDeepLink(T activity, String launchAction, String launchType, List<String> recipients) {
      Logger2.verbose(TAG, "Deep Link Parameters Action=" + launchAction + ", Type=" + launchType + ", " +
            "recipients=" + recipients);
      Intent deepLinkIntent = new Intent(activity, HomeScreenActivity.class);
      if ("message".equalsIgnoreCase(launchAction)) {
         String threadId = buildThreadId(launchType, recipients);
         if (!TextUtils.isEmpty(threadId)) {
            deepLinkIntent.putExtra("threadId", threadId);
         }
      }
      deepLinkIntent.putExtra("launch-action", launchAction);
      deepLinkIntent.putExtra("launch-type", launchType);
      deepLinkIntent.putStringArrayListExtra("recipients", new ArrayList<>(recipients));
      // Any other activity starts the home screen and is finished, clearing the FAC code first; a
      // running home screen is handed the intent directly and keeps its state.
      if(!(activity instanceof HomeScreenActivity)) {
         UserProfileManager.getInstance().clearFacCode();
         activity.startActivity(deepLinkIntent);
         activity.finish();
      } else {
         // home screen is already running, so just push the intent with the complete parameters
         ((HomeScreenActivity)activity).handleIntent(deepLinkIntent);
      }
   }

   /**
    * Fails only in UCaaS mode with self activation on and no stored BAM URL; the SELF_ACTIVATION
    * flag is then cleared so that showLandingScreen routes to the access-code screen.
    */
   private boolean checkSelfActivation() {
      if (Utils.isUcaasMode() && Utils.isSelfActivationEnabled() &&
         TextUtils.isEmpty(PreferenceUtil.getStringPref("BAM_URL", null))) {
         Logger2.debug(TAG, "BAM url is empty");
         PreferenceUtil.putBooleanPref("SELF_ACTIVATION", false);
         return false;
      }
      return true;
   }

   /**
    * Requires a stored password and the autoLogin flag; loadSavedCredentials also needs a stored
    * user name.
    */
   private boolean canAutoLogin() {
      return (!TextUtils.isEmpty(PreferenceUtil.getPassword()) && PreferenceUtil.getBooleanPref
                 ("autoLogin", false));
   }

   /**
    * During a fast (mignute) login with a call in progress, the upgrade action is only stored as
    * pending and login goes on with true. Otherwise 1001 disposes the tracked login, signs out and
    * emits false; 1002 shows the optional upgrade and emits false; any other code emits true.
    */
   private Publisher<Boolean> handleAppUpdate(final boolean mignute, final BaseIrisActivity context,
                                   final boolean isMigration,
                                   Integer actionCode)
                                   throws Exception {
      boolean callInProgress = mignute && CallingModuleManager.getInstance().isCallInProgress();
      if (callInProgress) {
         UpgradeManager.getInstance().setPendingAction(actionCode);
      }
      if (!callInProgress && actionCode == 1001) {
         if (loginSubscription != null) {
            loginSubscription.dispose();
            loginSubscription.clear();
         }
         UpgradeManager.getInstance().signOutForMandatoryUpdate(context);
         return Flowable.just(false);
      } else if (!callInProgress && actionCode == 1002) {
         // Example: a full login (mignute false) that gets 1002 stores continue_login as true, so
         // the next showLandingScreen opens LoginActivity with the DO_LOGIN action; a fast login
         // stores false.
         PreferenceUtil.putUserBoolean("continue_login", !mignute);
         UpgradeManager.getInstance().showOptionalUpgrade(context, isMigration);
         return Flowable.just(false);
      } else {
         return Flowable.just(true);
      }
   }

   /**
    * Switches to the main thread only to show the login progress screen and then emits true; no
    * post-login steps follow on this path.
    */
   private Flowable<Boolean> showPasswordExpired(final BaseIrisActivity context) {
      return Flowable.just("onPasswordExpired")
         .observeOn(AndroidSchedulers.mainThread())
         .flatMap(s -> {
            LoginHelper.showProgress(context);
            return Flowable.just(true);
         });
   }

   /**
    * The configuration goes through applyConfigAndLogin, which runs the upgrade check, and then
    * through continueIfConfirmed; fastLogin is used both as the upgrade flag and as
    * initConfiguration's mignute, and configLoadType becomes its login type.
    */
   private Flowable<Boolean> processProfileMatch(ConfigDetailsBean configDetailsBean, int
      configLoadType, BaseIrisActivity activity, boolean fastLogin) {
      Logger2.debug(TAG, "Process profile match");
      return Flowable.just(configDetailsBean)
         .flatMap(configDetailsBean1 -> applyConfigAndLogin(activity, fastLogin, configDetailsBean1))
         .flatMap(aBoolean -> continueIfConfirmed(activity, fastLogin, configLoadType, aBoolean));
   }

   /**
    * Loads branding only when none is cached yet. A failure is logged and the chain still emits
    * true, so branding problems never stop a login.
    */
   private Publisher<Boolean> ensureUtilities(Boolean aBoolean) throws Exception {
      if (DynamicBranding.getBrandingResponse() == null) {
         try {
            Utils.loadDynamicBranding();
            DynamicBranding.applyBranding(context);
         } catch (Exception e) {
            Logger2.errorWithCause(TAG, e.getMessage(), e);
         }
      }
      return Flowable.just(true);
   }

   /**
    * Unlike ensureUtilities, reapplies branding every time without reloading it; failures are
    * logged and true is still emitted.
    */
   private Publisher<Boolean> initUtilities(Boolean aBoolean) throws Exception {
      try {
         DynamicBranding.applyBranding(context);
      } catch (Exception e) {
         Logger2.errorWithCause(TAG, e.getMessage(), e);
      }
      return Flowable.just(true);
   }

   /**
    * Nothing is written unless the URL is valid, so a bad URL leaves the previously saved device
    * untouched. The URL is trimmed and the other fields are stored as given, under the same keys
    * loadIhsDevice reads.
    */
   private void saveIhsDevice(AccessDevice ihsAccessDevice) {
      String url = ihsAccessDevice.getUrl();
      if (URLUtil.isValidUrl(url)) {
         PreferenceUtil.putUserString("IHS_DEVICE_URL", url.trim());
         PreferenceUtil.putUserString("IHS_DEVICE_USERNAME", ihsAccessDevice
            .getUsername());
         PreferenceUtil.putUserString("IHS_DEVICE_PASSWORD", ihsAccessDevice
            .getPassword());
         PreferenceUtil.putUserString("KEY_IHS_DEVICE_NAME", ihsAccessDevice.getName
            ());
         PreferenceUtil.putUserString("KEY_IHS_DEVICE_LEVEL", ihsAccessDevice.getLevel
            ());
      }
   }

   private void enableUrlScheme() {
      try {
         PackageManager pm = context.getPackageManager();
         final String pkgName = context.getPackageName();
         String isEnableBundle = context.getString(R.string.EnableBundleURLSchemeHandling);
         int enableBundle;
         // An empty resource or any case of "true" enables the URL-scheme activity; any other
         // text, for example "yes", disables it. DONT_KILL_APP keeps the process running while the
         // component state changes.
         if (TextUtils.isEmpty(isEnableBundle) || Boolean.parseBoolean(isEnableBundle)) {
            enableBundle = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
         } else {
            enableBundle = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
         }
         pm.setComponentEnabledSetting(new ComponentName(pkgName, "com.belrito.android.common" +
            ".activity.UrlSchemeActivity"), enableBundle, PackageManager.DONT_KILL_APP);
      } catch (Exception e) {
         Logger2.errorWithCause(TAG, e.getMessage(), e);
      }
   }

   private void onLoginFailure(final BaseIrisActivity context, Throwable throwable) throws
      Exception {
      // Login state 8 is set before error handling runs, so it is in place before the session
      // reset and the screen change.
      UserProfileManager.getInstance().setLoginState(8);
      handleLoginError(context, throwable);
   }

   /**
    * Emits credentials and completes only when password, autoLogin flag and user name are all
    * present; otherwise the password field is cleared and the observer gets an error instead of an
    * item.
    */
   private void loadSavedCredentials(ObservableEmitter emitter) throws Exception {
      String username = PreferenceUtil.getStringPref("uName", null);
      password = PreferenceUtil.getPassword();
      if (!TextUtils.isEmpty(password) && PreferenceUtil.getBooleanPref("autoLogin", false)
         && !TextUtils.isEmpty(username)) {
         // buildCredentials reads the password field set just above, so the order of these lines
         // matters.
         credentials = buildCredentials();
         emitter.onNext(credentials);
         emitter.onComplete();
      } else {
         password = null;
         emitter.onError(new Exception("credentials not available"));
      }
   }

   private void disableUrlScheme(Context context) {
      try {
         PackageManager pm = context.getApplicationContext().getPackageManager();
         final String pkgName = context.getPackageName();
         pm.setComponentEnabledSetting(new ComponentName(pkgName, "com.belrito.android.common" +
            ".activity.UrlSchemeActivity"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP);
      } catch (Exception e) {
         Logger2.errorWithCause(TAG, e.getMessage(), e);
      }
   }

   /**
    * The main raw configuration is preferred and the UCaaS one is used only when it is empty in
    * UCaaS mode, matching loadStoredConfig. The resolved bean is then pushed to every manager and
    * also saved as JSON under CONFIG_DATA.
    */
   private Publisher<Boolean> applyConfig(final boolean rebuildSip, ConfigDetailsBean resolvedConfig)
      throws
      Exception {
      String configData = PreferenceUtil.getUserString("RAW_CONFIG_DATA", "");
      if (TextUtils.isEmpty(configData) && Utils.isUcaasMode()) {
         configData = PreferenceUtil.getUserString("RAW_UCAAS_CONFIG_DATA", "");
      }
      CallingModuleManager.getInstance().initWithConfig(configData);
      UserProfileManager.getInstance().refreshProfileContact();
      updateAppMode(resolvedConfig);
      resolveLandingPage(resolvedConfig);
      String config = new Gson().toJson(resolvedConfig);
      PreferenceUtil.putUserString("CONFIG_DATA", config);
      UserProfileManager.getInstance().setConfigDetails(resolvedConfig);
      HubManager.getInstance().loadConfig(resolvedConfig);
      HttpManager.getInstance().setCredentials(resolvedConfig);
      DnsResolver.setConfig(resolvedConfig);
      // One branch at most: presence-limited mode only fetches the push token and closes the
      // dialog; with no current DNS URL or an invalid message-gateway value, a gateway-error
      // notification is raised and the token is fetched; otherwise the serializer and UMS are set
      // up only when rebuildSip is true.
      if (Utils.isPresenceLimitedMode()) {
         Logger2.debug(TAG, "Mobile Link Mode UMS Is Disabled");
         HttpManager.getInstance().fetchFcmToken();
         Utils.dismissDialog();
      } else if (DnsResolver.getCurrentUrl() == null || !resolvedConfig.validateMessageGatewayParam()) {
         SystemNotificationManager.getInstance().raise(new Notification2(1011, context.getResources()
            .getString(R.string.error_message_gateway), System.currentTimeMillis()));
         Logger2.debug(TAG, "Generating token for Voip push registration");
         HttpManager.getInstance().fetchFcmToken();
      } else if (rebuildSip) {
         HttpManager.getInstance().ensureSerializer();
         HttpManager.getInstance().initializeUmsIfNeeded();
      }
      // These two run whichever branch was taken, and the method always emits true when nothing
      // above throws.
      HttpManager.getInstance().clearLocalData();
      CallSettingsManager.getInstance().refreshFeatureSupport();
      return Flowable.just(true);
   }

   /**
    * Like onBroadWorksVersion but without storing credentials or syncing contacts;
    * loginWithBroadWorks sets the credentials before the version request.
    */
   private Publisher<? extends Utils.Optional> onVersionChecked(Utils.Optional xsiVersionOptional) throws Exception {
      XsiVersion xsiVersion = (XsiVersion) xsiVersionOptional.get();
      if (xsiVersion != null) {
         return UserProfileManager.getInstance().observeUserProfile(false);
      }
      return Flowable.error(new Throwable(context.getString(R.string.login_failed)));
   }

   private Publisher<Utils.Optional<PresenceSettings>> onLoginTypeChosen(final int loginTypeManual, Boolean aBoolean) throws
      Exception {
      // Login type 2 (continueLogin and the device and UCaaS logins started from
      // onAccessDeviceLoaded) checks for a change of user and may clear the VoIP mode flag.
      if (loginTypeManual == 2) {
         clearOnUserChange();
      }
      // initConfiguration turns any error from this request, or from applyConfig before it, into
      // an empty optional.
      return UserProfileManager.getInstance().observeUserDataErrors();
   }

   /**
    * Same handling as onProfileDataFetched: store the profile and request call settings, or fail
    * with the login_failed text on an empty optional.
    */
   private Publisher<CallSettingsData> loadPresenceAfterProfile(Utils.Optional optionalUserProfileData) throws
      Exception {
      UserProfileData userProfileData = (UserProfileData) optionalUserProfileData.get();
      if (userProfileData != null) {
         UserProfileManager.getInstance().setUserProfile(userProfileData);
         return UserProfileManager.getInstance().observeCallSettingsData();
      } else {
         return Flowable.error(new Throwable(context.getString(R.string.login_failed)));
      }
   }

   private void clearOnUserChange() {
      String username = PreferenceUtil.getStringPref("uName", null);
      // The last name defaults to the current one, so the first login on a device counts as the
      // same user. Example: last "user1", now "user2" removes key_voip_mode_active, and "user2" is
      // then stored as last.
      String lastUsername = PreferenceUtil.getStringPref("lastLoggedInUserName",
         username);
      if (!lastUsername.equalsIgnoreCase(username)) {
         PreferenceManager.getDefaultSharedPreferences(context).edit().remove("key_voip_mode_active").apply();
      }
      PreferenceUtil.putStringPref("lastLoggedInUserName", username);
   }

   /**
    * Starts from the configuration's target type, turning MESSAGING into RECENT_CALLS outside full
    * mode. ML mode then overrides any result with the dial pad or recent calls from a resource
    * flag, and a missing type falls back to recent calls or, in full mode, messaging.
    */
   public DeploymentModel.TargetType resolveLandingPage(ConfigDetailsBean configDetailsBean) {
      DeploymentModel.TargetType targetType = null;
      if (configDetailsBean != null) {
         if (configDetailsBean.getDeploymentModel() != null) {
            targetType = configDetailsBean.getDeploymentModel().getTargetType();
            if (targetType != null) {
               // messaging is only a landing page in full mode
               if (!Utils.isFullMode() && targetType == DeploymentModel.TargetType.MESSAGING) {
                  targetType = DeploymentModel.TargetType.RECENT_CALLS;
               }
            }
         }
      }

      if (Utils.isMlMode()) {
         if (context.getResources().getBoolean(R.bool.dialpadAsHomescreen)) {
            targetType = DeploymentModel.TargetType.DIAL_PAD;
         } else {
            targetType = DeploymentModel.TargetType.RECENT_CALLS;
         }
      } else if (targetType == null) {
         if (!Utils.isFullMode()) {
            targetType = DeploymentModel.TargetType.RECENT_CALLS;
         } else {
            targetType = DeploymentModel.TargetType.MESSAGING;
         }
      }
      // The enum ordinal is stored, so reordering DeploymentModel.TargetType would change the
      // meaning of values already saved.
      PreferenceUtil.putUserInt("landing_page", targetType.ordinal());
      Logger2.debug(TAG, "DeploymentModel Landing Page" + targetType.name());
      return targetType;
   }

   public void initUtilitiesAsync() {
      // The UCaaS flag is passed in but initUtilities ignores it; branding is reapplied on the
      // executor.
      Flowable.just(Utils.isUcaasMode())
         .flatMap(aBoolean -> initUtilities(aBoolean))
         .subscribeOn(getExecutorScheduler())
         .subscribe();
   }

   /**
    * Disposes the tracked login, tears down the session and turns off auto-login. UCaaS mode
    * reopens the login flow through LoginHelper, otherwise LoginManager shows a failure with an
    * empty message, and the activity is finished in both cases.
    */
   public <T extends Activity> void onLoginCancelled(T context) {
      if (loginSubscription != null) {
         loginSubscription.dispose();
         loginSubscription.clear();
      }
      Logger2.verbose(TAG, "LoginTask onCancelled");
      resetLoginPage();
      PreferenceUtil.putBooleanPref("autoLogin", false);
      if (Utils.isUcaasMode()) {
         LoginHelper.start(context);
      } else {
         LoginManager.getInstance().showLoginFailed("");
      }
      context.finish();
   }

   /**
    * The presence manager runs only when settings came back, so the empty optional from
    * initConfiguration's error fallback leaves it off. The emitted value is the password-expired
    * flag, not a success flag.
    */
   private Publisher<Boolean> onPersonalAssistantLoaded(Utils.Optional
                                             personalAssistantOptional)
      throws Exception {
      PresenceSettings personalAssistantData = (PresenceSettings)
                                                  personalAssistantOptional.get();
      PresenceManager2.getInstance().setOperating(personalAssistantData != null);
      if (isPasswordExpired()) {
         return Flowable.just(true);
      } else {
         return Flowable.just(false);
      }
   }

   /**
    * A tablet with a device profile saves it and logs in with that device's configuration (type 2,
    * not fresh). Otherwise UCaaS mode loads the UCaaS configuration; with feature 210 the app
    * falls back to ML mode; a tablet fails with HTTP status -4; any other case fails with the
    * license_not_available text.
    */
   private Publisher<Boolean> onAccessDeviceLoaded(final BaseIrisActivity context,
                                        Utils.Optional
      accessDeviceOptional) throws Exception {
      boolean tabletMode = UserProfileManager.getInstance().isTablet();
      AccessDevice accessDevice = (AccessDevice) accessDeviceOptional.get();
      if (tabletMode && accessDevice != null) {
         saveIhsDevice(accessDevice);
         return loginWithAccessDeviceFlow(2, accessDevice, context,
            false);
      } else {
         if (Utils.isUcaasMode()) {
            return loginWithUcaas(2, context, false);
         } else if (UserProfileManager.getInstance().isFeature210Enabled()) {
            Logger2.debug(TAG, tabletMode ? "Device profile not available, ML enabled" : "Communicator " +
                  "mobile license not assigned");
            // In the ML fallback, resetAppState switches to ML mode before post-login starts; an
            // expired password skips post-login and shows the progress screen.
            if (!isPasswordExpired()) {
               UserProfileManager.getInstance().refreshProfileContact();
               resetAppState();
               return startPostLogin(context);
            } else {
               return showPasswordExpired(context);
            }
         } else if (tabletMode) {
            return Flowable.error(new HttpStatusException(-4, null));
         } else {
            return Flowable.error(new Throwable(this.context.getString(R.string.license_not_available)));
         }
      }
   }

   /**
    * Returns "phone_number" when no user number is stored. In ML mode, or auto-configure with an
    * OTT deployment, a stored number that differs from the device number and has no matching
    * anywhere location while feature 207 data exists returns "auto_config_bwks_number" instead;
    * otherwise null.
    */
   public String getMissingFieldKey() {
      String devicePhoneNumber = Utils.getDevicePhoneNumber(context);
      String missingFiledKey = null;
      String userPhoneNumber = PreferenceUtil.getPhoneNumber(null);
      if (TextUtils.isEmpty(userPhoneNumber)) {
         missingFiledKey = "phone_number";
      }
      // && binds tighter than ||, so this reads as ML mode, or auto-configure together with OTT,
      // and then the number checks.
      if ((Utils.isMlMode() || Utils.isAutoConfigureEnabled() && Utils.isOttDeployment()) && !TextUtils.isEmpty
         (userPhoneNumber) && !userPhoneNumber.equals(devicePhoneNumber)) {
         try {
            BroadWorksAnywhereData broadWorksAnywhereData = (BroadWorksAnywhereData)
                                                               CallSettingsManager.getInstance()
                                                                  .getFeatureValue(207);
            if (broadWorksAnywhereData != null) {
               if (CallFeatureSync.findAnywhereLocation(userPhoneNumber) == null) {
                  missingFiledKey = "auto_config_bwks_number";
               }
            }
         } catch (ApiException e) {
            // An ApiException from the feature lookup is only printed, and the key found so far is
            // returned.
            e.printStackTrace();
         }
      }
      return missingFiledKey;
   }

   /**
    * Returns true if the password menu is enabled and the user's password expiry days have run out
    */
   public boolean isPasswordExpired() {
      if (Utils.isPasswordMenuEnabled()) {
         UserProfileData userProfileData = UserProfileManager.getInstance().getUserProfile();
         if (userProfileData != null) {
            String passwordExpiresDays = userProfileData.getPasswordExpiresDays();

            // An empty or missing expiry value never counts as expired; only a non-empty value
            // whose parsed time is zero or negative does.
            long time = !TextUtils.isEmpty(passwordExpiresDays) ?
               Utils.parseTimeMillis(passwordExpiresDays) : 0L;
            if (!TextUtils.isEmpty(passwordExpiresDays) && time <= 0L) {
               Logger2.info(TAG, "Login password was expired");
               return true;
            }
         }
      }
      return false;

   }

   public boolean isPhoneNumberNotEnabled() {
      // A tablet without a phone counts as not enabled whatever the configuration says; otherwise
      // the configuration's phone-number flag is inverted, and with no configuration the result is
      // false.
      boolean phoneNumberNotEnabled = Utils.isTabletWithoutPhone();
      if (!phoneNumberNotEnabled) {
         ConfigDetailsBean b = HttpManager.getInstance().getConfigDetails();
         if (b != null) {
            phoneNumberNotEnabled = !b.isPhoneNumberEnabled();
         }
      }
      return phoneNumberNotEnabled;
   }

   /**
    * value is ignored; only the runPostLogin flag, initConfiguration's mignute, decides whether
    * post-login runs.
    */
   private Publisher<Boolean> maybeRunPostLogin(boolean runPostLogin, BaseIrisActivity context, Boolean
      value) throws Exception {
      if (runPostLogin) {
         return startPostLogin(context);
      } else {
         return Flowable.just(true);
      }
   }

   /**
    * The calling module is told about the resume only when the home screen is showing; UMS set-up
    * and saving the UC config lists come before the feature checks, which give the chain's final
    * value.
    */
   private Publisher<Boolean> onHomeScreenReady(final BaseIrisActivity context, Boolean aBoolean)
      throws
      Exception {
      if (context instanceof HomeScreenActivity) {
         CallingModuleManager.getInstance().onActivityResumed(context);
      }
      HttpManager.getInstance().initializeUmsIfNeeded();
      CallingModuleManager.getInstance().saveUcConfigLists();
      return checkServiceAvailability();
   }

   /**
    * True tells the caller to go ahead with auto-login. Otherwise the landing screen is shown,
    * which finishes the activity, and the URL-scheme handler is enabled.
    */
   public <T extends Activity> boolean handleStartup(T activity, Intent intent) {
      if (canAutoLogin() && checkSelfActivation()) {
         return true;
      }
      showLandingScreen(activity);
      enableUrlScheme();
      return false;
   }

   /**
    * Clears only fields in memory: preferences, the tracked subscription and the manager
    * singletons are left as they are.
    */
   public void clearSession() {
      credentials = null;
      password = null;
      configDetails = null;
      ucaasConfigDetails = null;
   }

   /**
    * Runs after post-login feature fetches. For an activity other than the home screen, with a
    * stored password, persona settings are applied and the login helper is started, given the
    * missing-field key unless phone numbers are off.
    */
   private Publisher<Boolean> finishLoginSetup(final BaseIrisActivity context, Boolean aBoolean) throws
      Exception {
      CallSettingsManager.getInstance().refreshCallOptionsIfNeeded();
      CallSettingsManager.getInstance().notifyCallSettingsCompleted();
      CallingModuleManager.getInstance().refreshVoiceMails();
      logRoomSettings();
      if (!(context instanceof HomeScreenActivity) && !TextUtils.isEmpty(PreferenceUtil
         .getPassword())) {
         applyPersonaSettings();
         if (isPhoneNumberNotEnabled()) {
            LoginHelper.login(context, null);
         } else {
            LoginHelper.login(context, getMissingFieldKey());
         }
      }

      return Flowable.just(true);
   }

   /**
    * A stored configuration resumes with the cached credentials, which are null unless
    * getCredentialsObservable loaded them; otherwise the full configuration step runs as a fast
    * login of type 1 that ends with post-login.
    */
   public Flowable<Boolean> continueWithStoredConfig(final BaseIrisActivity context, boolean
      storedConfig) {
      if (storedConfig) {
         return continueFastLogin(context, credentials);
      } else {
         return initConfiguration(context, true, 1);
      }
   }

   private Publisher<ConfigDetailsBean> fetchConfigForDevice(AccessDevice ihsAccessDevice) throws Exception {
      return fetchConfigFromDevice(ihsAccessDevice);
   }

   public void continueLogin(final BaseIrisActivity context) {
      Logger2.debug(TAG, "Continue login");
      // Login type 2 with mignute false: post-login is skipped, and success sets login state 7
      // while failure goes through onLoginFailure.
      trackSubscription(initConfiguration(context, false, 2)
         .subscribeOn(getExecutorScheduler())
         .observeOn(AndroidSchedulers.mainThread())
         .subscribe(success -> UserProfileManager.getInstance().setLoginState(7),
            throwable -> onLoginFailure(context, throwable)));
   }

   /**
    * Returns null when no user name is stored. The XSI root and action path prefer the configured
    * keys and fall back to those from the login screen, and the token type is -1 when absent.
    */
   public ServerCredentials buildCredentials() {
      String username = PreferenceUtil.getStringPref("uName", null);
      if (!TextUtils.isEmpty(username)) {
         int tokenType = PreferenceUtil.getIntPref("uTokenType", -1);
         String xspRoot = PreferenceUtil.getStringPref("KEY_CONFIG_XSI_ROOT",
            PreferenceUtil.getStringPref("uServerAdd", null));
         String xspActionRoot = PreferenceUtil.getStringPref("KEY_CONFIG_XSI_ACTION_PATH",
            PreferenceUtil.getStringPref("uAction", null));
         return new ServerCredentials(username, password, tokenType, xspRoot, xspActionRoot, false);
      }
      return null;
   }

   private Publisher<ConfigDetailsBean> fetchMergedConfig(ConfigDetailsBean bwksConfigDetailBean) throws
      Exception {
      // Outside UCaaS mode the device configuration passes through unchanged; in UCaaS mode it is
      // merged into the UCaaS configuration and only the latest item is kept under backpressure.
      if (Utils.isUcaasMode()) {
         return mergeBwksConfig(bwksConfigDetailBean).toFlowable(BackpressureStrategy.LATEST);
      } else {
         return Flowable.just(bwksConfigDetailBean);
      }
   }

   /**
    * Writes the room, guest-link and directory-source settings of the current configuration to the
    * debug log; with no configuration nothing is logged.
    */
   private void logRoomSettings() {
      ConfigDetailsBean b = HttpManager.getInstance().getConfigDetails();
      if (b != null) {
         Logger2.debug(TAG, "Room Enabled:" + b.isRoomsEnabled());
         Logger2.debug(TAG, "MyRoom Enabled:" + b.isMyRoomEnabled());
         Logger2.debug(TAG, "MyRoom Show Enabled:" + b.isMyRoomShowEnabled());
         Logger2.debug(TAG, "GuestLink Supported:" + b.isGuestClientEnabled());
         Logger2.debug(TAG, "GuestLink URL:" + b.getGuestClientUrl());
         Logger2.debug(TAG, "Search Sources-->[EnterpriseSource:" + b.getEnterpriseSourceEnabled
            () + "],[EnterpriseCommonSource:" + b.getEnterpriseCommonSourceEnabled() +
            "],[PersonalSource:" + b.getPersonalSourceEnabled() + "]" + "[GroupCommonSource:" + b
            .getGroupCommonSourceEnabled() + "]");
      }

   }

   private Publisher<Boolean> onConfigLoadedForLogin(final int configLoadType, final BaseIrisActivity
      activity, final boolean freshLogin, ConfigDetailsBean configDetailsBean) throws Exception {
      return processProfileMatch(configDetailsBean, configLoadType, activity, freshLogin);
   }

   private Publisher<ServerCredentials> syncLoginInfo(final LoginActivity.LoginParams params, Boolean success) throws
      Exception {
      // Branding is reapplied in the background only when reseller details were fetched; with no
      // refresh, status is false.
      if (success) {
         initUtilitiesAsync();
      }
      // the branding server and action paths take precedence over the values from the login screen
      if (!params.getDomain().equalsIgnoreCase(DynamicBranding.getServerUrl())) {
         params.setDomain(DynamicBranding.getServerUrl());
      }
      if (!params.getXsiPath().equalsIgnoreCase(DynamicBranding.getActionsUrl())) {
         params.setXsiPath(DynamicBranding.getActionsUrl());
      }
      // The returned credentials carry the domain and XSI path just adjusted to the branding
      // values.
      return Flowable.just(params.toLoginConfig());
   }

   private Publisher<Boolean> onConfigLoadedForUcaas(final int configLoadType, final BaseIrisActivity
      activity, final boolean freshLogin, ConfigDetailsBean configDetailsBean1) throws Exception {
      return processProfileMatch(configDetailsBean1, configLoadType, activity, freshLogin);
   }

   /**
    * Behaves the same as loginDirect: ensure a request manager exists for these credentials, then
    * run the server login chain.
    */
   private Publisher<Boolean> loginWithCredentials(final BaseIrisActivity activity, ServerCredentials
      credential) throws Exception {
      UserProfileManager.getInstance().getOrCreateRequestManager(credential);
      return loginWithBroadWorks(credential, activity);
   }

   private Publisher<Boolean> loginDirect(final BaseIrisActivity activity, ServerCredentials
      credential) throws Exception {
      UserProfileManager.getInstance().getOrCreateRequestManager(credential);
      return loginWithBroadWorks(credential, activity);
   }

   /**
    * An empty BAM URL throws inside flatMap and reaches the observer's onError; otherwise the
    * reseller details for the SP code are fetched, and results are delivered on the main thread.
    */
   public void validateBamAndVersion(String spcode, String selectedUCaaSURL, boolean
      versionSupported, DefaultObserver<Boolean> observer) {
      UcaasManager.getInstance()
         .discoverBranding(spcode, selectedUCaaSURL)
         .flatMap(bamUrl -> {
            if (TextUtils.isEmpty(bamUrl)) {
               throw new RuntimeException("empty bamurl");
            }
            return UcaasManager.getInstance().getResellerDetailsForSpCode(spcode,
               versionSupported);
         })
         .subscribeOn(getExecutorScheduler())
         .observeOn(AndroidSchedulers.mainThread())
         .subscribe(observer);
   }

   /**
    * Sets login state 4, then forces fresh server version and profile requests, loads the stored
    * configuration, and goes on as a fast login, which asks for the version again without forcing
    * it.
    */
   public Flowable<Boolean> loginFull(final BaseIrisActivity context, final ServerCredentials credential) {
      Utils.resetStartTime();
      UserProfileManager.getInstance().setLoginState(4);
      AnalyticsTracker.getInstance().trackLoginAutomatic();
      return UserProfileManager.getInstance()
         .observeBroadWorksVersion(true)
         .subscribeOn(Schedulers.computation())
         .flatMap(optionalBroadworksVersion -> UserProfileManager.getInstance().observeUserProfile(true))
         .flatMap(profileData -> loadConfigAfterProfile(profileData))
         .flatMap(optionalConfigDetailsBean -> continueFastLoginWith(context, credential, optionalConfigDetailsBean));
   }

   public Flowable<Boolean> continueFastLogin(final BaseIrisActivity context, final ServerCredentials
      credential) {
      Logger2.debug(TAG, "continueFastLogin");
      return Flowable.just(true)
         .flatMap(aBoolean -> {
            // With call settings already cached, the home screen is refreshed at once from them,
            // and the phone number is checked only when none is stored, before the network
            // requests below.
            if (UserProfileManager.getInstance().getCallSettingsData() != null && context instanceof
               HomeScreenActivity) {
               HomeScreenActivity homeScreenActivity = (HomeScreenActivity) context;
               homeScreenActivity.resetActiveSelection();
               homeScreenActivity.scheduleRefresh2();
               homeScreenActivity.updateOnUiThread();
               homeScreenActivity.runDeferredRefresh();
               homeScreenActivity.postRefreshMainScreen();
               String phoneNumber = PreferenceUtil.getPhoneNumber(null);
               if (TextUtils.isEmpty(phoneNumber)) {
                  homeScreenActivity.checkPhoneNumber();
               }
               CallingModuleManager.getInstance().refreshVoiceMails();
            }
            return Flowable.just(true);
         })
         .flatMap(aBoolean -> {
            // A request manager for these credentials must exist before the version request, which
            // is why it is created in this step.
            UserProfileManager.getInstance().getOrCreateRequestManager(credential);
            return UserProfileManager.getInstance().observeBroadWorksVersion(false);
         })
         .flatMap(xsiVersion -> onBroadWorksVersion(credential, context, xsiVersion))
         .flatMap(profileData -> onProfileDataFetched(profileData))
         .flatMap(callSettingsData -> onCallSettingsLoaded(context, callSettingsData))
         .flatMap(deviceInfo -> loginWithDevice(context, deviceInfo));
   }

   public Flowable<ConfigDetailsBean> fetchConfigFromDevice(AccessDevice ihsAccessDevice) {
      // The access device's token is requested first and passed to the file download; the
      // downloaded text then goes through parseConfigFile, which saves and parses it.
      return UserProfileManager.getInstance().observeAccessDevice(ihsAccessDevice)
         .flatMap(deviceTokenOptional -> UserProfileManager.getInstance()
            .fetchDeviceToken(ihsAccessDevice, deviceTokenOptional.get()))
         .flatMap(fileResults -> parseConfigFile(fileResults));
   }

   private Publisher<? extends Utils.Optional> loadConfigAfterProfile(Utils.Optional optionalUserProfileData) throws
      Exception {
      // Stores the profile and then loads the stored configuration; an empty profile optional
      // becomes an error with the login_failed text.
      UserProfileData userProfileData = (UserProfileData) optionalUserProfileData.get();
      if (userProfileData != null) {
         UserProfileManager.getInstance().setUserProfile(userProfileData);
         return loadConfigData();
      } else {
         return Flowable.error(new Throwable(context.getString(R.string.login_failed)));
      }
   }

   // the loaded configuration is not needed here, login continues as a fast login
   private Publisher<Boolean> continueFastLoginWith(final BaseIrisActivity context, final ServerCredentials credential,
                                         Utils.Optional optionalConfigDetailsBean) throws Exception {
      return continueFastLogin(context, credential);
   }

   public Flowable<Utils.Optional<ConfigDetailsBean>> loadConfigData() {
      // loadStoredConfig runs again on every subscription, so each subscriber rereads preferences;
      // it emits a single item, so LATEST backpressure never drops anything.
      return Flowable.create(emitter -> loadStoredConfig(emitter), BackpressureStrategy.LATEST);
   }

   public Observable<ConfigDetailsBean> mergeBwksConfig(ConfigDetailsBean
                                                  bwksConfigDetailBean)
   {
      return UcaasManager.getInstance()
         .getUcaasConfig()
         .flatMap(ucaasConfigBean -> {
            // The UCaaS bean absorbs the device configuration in place and is emitted; with no
            // UCaaS bean the device configuration is emitted as it came.
            ConfigDetailsBean mergedConfig = bwksConfigDetailBean;
            if (ucaasConfigBean != null && mergedConfig != null) {
               ucaasConfigBean.mergeConfigDetailBeans(mergedConfig);
               mergedConfig = ucaasConfigBean;
            } else if (ucaasConfigBean != null && mergedConfig == null) {
               mergedConfig = ucaasConfigBean;
            }
            return Observable.just(mergedConfig);
         });
   }

   /**
    * "chat" with one recipient uses that recipient as the id. Otherwise the user's own JID is
    * added, the list is sorted, and an alias ("groupalias" for chat, "groupalert" for broadcast,
    * or the type itself) plus the recipients is lower-cased and MD5-hashed; broadcast ids get
    * "-groupalert" appended.
    */
   private String buildThreadId(String launchType, List<String> recipients) {
      boolean groupChat = false;
      String groupAlias = launchType;
      if ("chat".equalsIgnoreCase(launchType)) {
         if (recipients.size() == 1) {
            return recipients.get(0);
         }
         groupAlias = "groupalias";
      } else if ("broadcast".equalsIgnoreCase(launchType)) {
         groupAlias = "groupalert";
         groupChat = true;
      }
      String userJid = HttpManager.getInstance().getUserJid();

      // The list is changed in place, so callers must pass a mutable list; the JID is taken out
      // again below, but the list stays in sorted order.
      if (!TextUtils.isEmpty(userJid)) {
         recipients.add(userJid);
      }
      // Sorting happens before lower-casing, so the order is case-sensitive. Example: chat with
      // [b@x, a@x] and JID c@x hashes "groupaliasa@xb@xc@x".
      Collections.sort(recipients);
      StringBuilder builder = new StringBuilder();
      builder.append(groupAlias);
      for (String recipient : recipients) {
         builder.append(recipient);
      }
      String threadId = DigestAuthenticator.md5(builder.toString().toLowerCase());
      if (groupChat) {
         threadId = threadId + "-" + groupAlias;
      }
      if (!TextUtils.isEmpty(userJid)) {
         recipients.remove(userJid);
      }
      return threadId;
   }

   /**
    * Always returns a device object; its fields are null when nothing was saved, which is why
    * callers test the URL for emptiness instead of the device for null.
    */
   private AccessDevice loadIhsDevice() {
      AccessDevice device = new AccessDevice();
      String url = PreferenceUtil.getUserString("IHS_DEVICE_URL", null);
      String username = PreferenceUtil.getUserString("IHS_DEVICE_USERNAME", null);
      String password = PreferenceUtil.getUserString("IHS_DEVICE_PASSWORD", null);
      String name = PreferenceUtil.getUserString("KEY_IHS_DEVICE_NAME", null);
      String level = PreferenceUtil.getUserString("KEY_IHS_DEVICE_LEVEL", null);
      device.setUrl(url);
      device.setUsername(username);
      device.setPassword(password);
      device.setName(name);
      device.setLevel(level);
      return device;
   }

   /**
    * A device with a URL starts a fresh device login of type 1. Otherwise UCaaS mode loads the
    * UCaaS configuration, and any other mode does the ML set-up steps inline, without the mode
    * switch and URL-scheme change of resetAppState, before post-login.
    */
   private Publisher<Boolean> loginWithDevice(final BaseIrisActivity activity, Object deviceInfo)
      throws
      Exception {
      if (deviceInfo instanceof AccessDevice) {
         final AccessDevice ihsAccessDevice = (AccessDevice) deviceInfo;
         if (!TextUtils.isEmpty(ihsAccessDevice.getUrl())) {
            return loginWithAccessDeviceFlow(1, ihsAccessDevice,
               activity, true);
         }
      }
      if (Utils.isUcaasMode()) {
         return loginWithUcaas(1, activity, true);
      } else {
         UserProfileManager.getInstance().refreshProfileContact();
         CallingModuleManager.getInstance().loadConferenceAndUvsInfo();
         HttpManager.getInstance().fetchFcmToken();
         CallingModuleManager.getInstance().initializeMl();
         RestoreInfoStore.storeRestoreInfo(null, UserProfileManager.getInstance().getCallSettingsData());
         return startPostLogin(activity);
      }
   }

   /**
    * Same behaviour as onLoginError and onLoginFailure: login state 8 and then handleLoginError.
    */
   private void onUcaasLoginError(final BaseIrisActivity context, Throwable throwable) throws
      Exception {
      UserProfileManager.getInstance().setLoginState(8);
      handleLoginError(context, throwable);
   }

   private void onLoginError(final BaseIrisActivity context, Throwable throwable) throws
      Exception {
      UserProfileManager.getInstance().setLoginState(8);
      handleLoginError(context, throwable);
   }

   // features: 208 mobility, 207 BroadWorks Anywhere, 200 call forwarding
   private Flowable<Boolean> checkServiceAvailability() {
      // Call settings must already be loaded, because they are dereferenced here when the chain is
      // built. Each supported feature has its status set to 1 before its request and to 2 with the
      // result; a failed request stays at 1.
      final CallSettingsData callSettingsData = UserProfileManager.getInstance().getCallSettingsData();
      return Flowable.just(callSettingsData.isFeatureSupported(208))
         .flatMap(enabled -> {
            if (enabled) {
               CallSettingsManager.getInstance().setFeatureStatus(208, null, 1L);
               return UserProfileManager.getInstance().observeCallFeatures();
            }
            return Flowable.just(Utils.Optional.empty());
         })
         .onErrorResumeNext((Throwable throwable) -> Flowable.just(Utils.Optional.empty()))
         .flatMap(mobilityData -> {
            if (mobilityData instanceof MobilityData) {
               CallSettingsManager.getInstance().setFeatureStatus(208, mobilityData, 2L);
            }
            return Flowable.just(callSettingsData.isFeatureSupported(207));
         })
         .flatMap(enabled -> {
            if (enabled) {
               CallSettingsManager.getInstance().setFeatureStatus(207, null, 1L);
               return UserProfileManager.getInstance().observeAccountInfo();
            }
            return Flowable.just(Utils.Optional.empty());
         })
         .onErrorResumeNext((Throwable throwable) -> Flowable.just(Utils.Optional.empty()))
         .flatMap(broadworksAnywhereData -> {
            if (broadworksAnywhereData instanceof BroadWorksAnywhereData) {
               CallSettingsManager.getInstance().setFeatureStatus(207, broadworksAnywhereData, 2L);
            }
            return Flowable.just(callSettingsData.isFeatureSupported(200));
         })
         .flatMap(enabled -> {
            if (enabled) {
               CallSettingsManager.getInstance().setFeatureStatus(200, null, 1L);
               return UserProfileManager.getInstance().observeCallHistory();
            }
            return Flowable.just(Utils.Optional.empty());
         })
         .onErrorResumeNext((Throwable throwable) -> Flowable.just(Utils.Optional.empty()))
         .flatMap(callFwdVal -> {
            if (callFwdVal instanceof CallForwardSettings) {
               CallSettingsManager.getInstance().setFeatureStatus(200, callFwdVal, 2L);
            }
            // The chain always ends with true whatever each fetch returned.
            return Flowable.just(true);
         });
   }

   public <T extends Activity> void showLandingScreen(T context) {
      // Order of priority: first-run EULA, then the privacy policy, then the welcome tour, then
      // the login or access-code screen.
      boolean showEula = PreferenceUtil.getBooleanPref("EULA", true);
      boolean showPrivacy = context.getResources().getBoolean(R.bool.showPrivacyPolicy) &&
         PreferenceUtil.getBooleanPref("PRIVACY_POLICY", false);
      String disclaimerText = this.context.getString(R.string.login_footer_text);
      if (showEula) {
         // Showing the EULA also marks the privacy policy as due for a later launch. When a
         // disclaimer text exists, the EULA is marked accepted and the tour opens instead.
         PreferenceUtil.putBooleanPref("PRIVACY_POLICY", true);
         Intent intent;
         Class<?> clazz;
         if (TextUtils.isEmpty(disclaimerText)) {
            Logger2.verbose(TAG, "No Disclaimer text, Launching Eula screen");
            clazz = EulaActivity.class;
         } else {
            Logger2.verbose(TAG, "Since disclaimer text is there, directly showing welcome screens");
            PreferenceUtil.putBooleanPref("EULA", false);
            clazz = IrisTourActivity.class;
         }
         intent = new Intent(context, clazz);
         context.startActivity(intent);
      } else if (showPrivacy) {
         Intent privacyIntent = new Intent(context, EulaActivity.class);
         privacyIntent.putExtra("isLicense", false);
         context.startActivity(privacyIntent);
      } else if (PreferenceUtil.getBooleanPref("key_welcome_screen", true) &&
         !context.getResources().getBoolean(R.bool.disableWelcomeScreen)) {
         context.startActivity(new Intent(context, IrisTourActivity.class));
      } else {
         Logger2.verbose(TAG, "Launching Login screen");
         if (Utils.isUcaasMode() && Utils.isSelfActivationEnabled() && !PreferenceUtil
            .getBooleanPref("SELF_ACTIVATION", false)) {
            LoginHelper.startWithAccessCode(context);
         } else {
            // A login held back by an optional upgrade reopens LoginActivity with DO_LOGIN once,
            // clears the flag, and returns early without the fade transition.
            if (PreferenceUtil.getUserBoolean("continue_login",
               false)) {
               Intent loginIntent = new Intent(context, LoginActivity.class);
               loginIntent.setAction("DO_LOGIN");
               context.startActivity(loginIntent);
               PreferenceUtil.putUserBoolean("continue_login",
                  false);
               context.finish();
               return;
            } else {
               LoginHelper.start(context);
            }
         }
      }
      // Every other path fades out and finishes the calling activity.
      context.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
      context.finish();
   }

   public void performLogin(BaseIrisActivity activity, final LoginActivity.LoginParams
      loginParams) {
      // Any earlier calling session is signed out and login state 3 is set before either branch
      // starts.
      Utils.resetStartTime();
      if (CallingModuleManager.isInitialized()) {
         CallingModuleManager.getInstance().onSignOut(true);
      }
      UserProfileManager.getInstance().setLoginState(3);
      boolean ucaasMode = Utils.isUcaasMode();
      if (ucaasMode) {
         UcaasManager.getInstance().fetchApiVersion();
         // UCaaS logins default the app mode to full only when none has been set yet.
         if (((IrisApp) activity.getApplicationContext()).getAppMode() == null) {
            ((IrisApp) activity.getApplicationContext()).setAppMode(IrisApp.AppMode.FULL_MODE);
         }
         // Reseller details are refreshed only when the login parameters ask for new branding; the
         // result then decides in syncLoginInfo whether branding is reapplied.
         trackSubscription(Flowable.just(loginParams.shouldRefreshBranding())
            .flatMap(needUpdate -> {
               if (needUpdate) {
                  return UcaasManager.getInstance()
                     .getResellerDetailsForUser(PreferenceUtil.getStringPref("SP_CODE", null))
                     .toFlowable(BackpressureStrategy.LATEST);
               }
               return Flowable.just(false);
            })
            .flatMap(status -> syncLoginInfo(loginParams, status))
            .flatMap(credentials -> loginWithCredentials(activity, credentials))
            .subscribeOn(getExecutorScheduler())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(success -> UserProfileManager.getInstance().setLoginState(7),
               throwable -> onLoginError(activity, throwable)));
      } else {
         ServerCredentials credentials = loginParams.toLoginConfig();
         // Same two-thread pool as getExecutorScheduler.
         trackSubscription(Flowable.just(credentials)
            .flatMap(loginCredentials -> loginDirect(activity, loginCredentials))
            .subscribeOn(Schedulers.from(executor))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(success -> UserProfileManager.getInstance().setLoginState(7),
               throwable -> onUcaasLoginError(activity, throwable)));
      }

   }

   public void runPostLoginFlow(BaseIrisActivity context) {
      // Not tracked, so onLoginCancelled cannot dispose it; results and errors are only logged at
      // debug level.
      startPostLogin(context)
         .subscribeOn(getExecutorScheduler())
         .observeOn(AndroidSchedulers.mainThread())
         .subscribe(aBoolean -> Logger2.debug(TAG, "PostLoginFlow " + aBoolean.toString()),
            throwable -> Logger2.debug(TAG, throwable.getMessage()));
   }

   public void resetLoginPage() {
      Logger2.verbose(TAG, "resetLoginPage");
      // Auto-login is turned off and the stored password cleared first. A known server version
      // means a session was set up, so it is logged out; otherwise only the local session is
      // cleared.
      PreferenceUtil.putBooleanPref("autoLogin", false);
      PreferenceUtil.getInstance().clearPasswordData();
      if (UserProfileManager.getInstance().getBroadWorksVersion() != null) {
         UserProfileManager.getInstance().logout(true);
      } else {
         UserProfileManager.getInstance().clearSession(true);
      }
      if (CallingModuleManager.isInitialized()) {
         CallingModuleManager.getInstance().onSignOut(true);
      }
      if (Utils.isScfEnabled()) {
         ScfModuleManager.release();
      }
   }

   public void refreshConfigIfStale(final BaseIrisActivity context) {
      // Skipped in ML mode, when offline, or while a refresh is already running.
      if (!Utils.isMlMode() && NetworkState.getInstance().isNetworkConnected(Utils.getContext()) && !configDownloading) {
         long lastDownloadedTimeStamp = PreferenceUtil.getUserLong("config_downloaded_timestamp", 0L);
         // A zero timestamp means nothing was ever downloaded, so no refresh starts. Example:
         // downloaded 25 hours ago gives 90,000,000 ms, which is more than 86,400,000 ms (24
         // hours), so a new download starts.
         boolean lastDownloadedPastOneDay = (lastDownloadedTimeStamp != 0 && ((System
            .currentTimeMillis() - lastDownloadedTimeStamp) > 86400000L)) ? true : false;
         if (lastDownloadedPastOneDay) {
            Logger2.debug(TAG, "Last downloaded config time is more than 24hr, download new one");
            // Set before subscribing so a second call made before this one finishes does not start
            // another download.
            configDownloading = true;
            Flowable.just(true)
               .flatMap(aBoolean -> loginWithAccessDevice(context, aBoolean))
               .subscribeOn(Schedulers.computation())
               .observeOn(AndroidSchedulers.mainThread())
               .subscribe(aBoolean -> onConfigDownloadDone(aBoolean),
                  throwable -> onConfigDownloadError(throwable));
         }
      }
   }

   /**
    * For MNO deployments whose stored user number does not match the BroadWorks Mobility number, switches to
    * OTT deployment with persona management disabled; otherwise clears these overrides.
    */
   public void applyPersonaSettings() {
      ConfigDetailsBean configDetailsBean = HttpManager.getInstance().getConfigDetails();
      if (configDetailsBean != null) {
         String deploymentType = configDetailsBean.getDeploymentType();
         // The MNO check ignores case. Any path that does not reach the number mismatch below,
         // such as no configuration, no mobility data or matching numbers, ends by removing both
         // overrides.
         if (deploymentType != null && deploymentType.toLowerCase().startsWith("mno")) {
            CallSettingsManager.FeatureData mobilityData = CallSettingsManager.getInstance()
               .getFeatureInfo(208);
            if (mobilityData != null && mobilityData.isSupported()) {
               String userNumber = PreferenceUtil.getPhoneNumber(null);
               MobilityData data = (MobilityData) mobilityData.getData();
               if (data != null && !TextUtils.isEmpty(userNumber)) {
                  PhoneNumberUtil.MatchType matchType = PhoneNumberUtil.getInstance()
                     .isNumberMatch(userNumber, data.getMobilePhoneNumber());
                  // Exact or national-number matches keep the MNO settings; only NO_MATCH or
                  // NOT_A_NUMBER switches to OTT, both in preferences and in the live UC
                  // configuration.
                  if (PhoneNumberUtil.MatchType.NO_MATCH.equals(matchType) ||
                     PhoneNumberUtil.MatchType.NOT_A_NUMBER.equals(matchType)) {
                     ServiceSettings2 settings = CallController.getInstance().getUCConfiguration();
                     PreferenceUtil.putUserBoolean("config_persona_enabled", false);
                     PreferenceUtil.putUserString("config_deploymenttype", "ott");
                     settings.setExtendedCallControlDeploymentType("ott");
                     settings.setBroadworksMobilityPersonaManagementEnabled(false);
                     return;
                  }
               }
            }
         }
      }
      PreferenceUtil.removeUserPref("config_persona_enabled");
      PreferenceUtil.removeUserPref("config_deploymenttype");
   }

   public void resetXsiSession() {
      // Rebuilds credentials from the cached or current user name with the XSI paths, token type
      // and password now stored; the cached field is replaced only if it was already set.
      ServerCredentials credentials = this.credentials;
      if (credentials == null) {
         credentials = UserProfileManager.getInstance().getLoginCredentials();
      }
      if (credentials != null) {
         String xspRoot = PreferenceUtil.getStringPref("KEY_CONFIG_XSI_ROOT",
            PreferenceUtil.getStringPref("uServerAdd", null));
         String xspActionRoot = PreferenceUtil.getStringPref("KEY_CONFIG_XSI_ACTION_PATH",
            PreferenceUtil.getStringPref("uAction", null));
         int tokenType = PreferenceUtil.getIntPref("uTokenType", -1);
         String password = PreferenceUtil.getPassword();
         ServerCredentials credentials1 = new ServerCredentials(credentials.getUsername(), password,
            tokenType, xspRoot, xspActionRoot, false);
         UserProfileManager.getInstance().setLoginCredentials(credentials1);
         if (this.credentials != null) {
            this.credentials = credentials1;
         }
      }
   }

   public void trackSubscription(Disposable subscription) {
      // A new container is created on every call, holding only this subscription.
      loginSubscription = new CompositeDisposable();
      loginSubscription.add(subscription);
   }

   public void updateAppMode(ConfigDetailsBean configDetailsBean) {
      if (configDetailsBean != null) {
         // A missing deployment model counts as supporting messaging. Messaging support and an
         // enabled gateway give full mode, otherwise soft-phone mode; a null configuration gives
         // ML mode.
         boolean supported = configDetailsBean.getDeploymentModel() == null || configDetailsBean.getDeploymentModel().isComponentPresent(
            "messaging", true);
         if (!supported || !configDetailsBean.isMessageGatewayEnabled()) {
            ((IrisApp) context.getApplicationContext()).setAppMode(IrisApp.AppMode.SOFT_PHONE_MODE);
         } else {
            ((IrisApp) context.getApplicationContext()).setAppMode(IrisApp.AppMode.FULL_MODE);
         }
      } else {
         ((IrisApp) context.getApplicationContext()).setAppMode(IrisApp.AppMode.ML_MODE);
      }
   }

   public Flowable<Boolean> checkAppUpgrade(final BaseIrisActivity context, final boolean
      isMignute, final boolean isMigration) {
      Logger2.debug(TAG, "App upgrade check");
      // checkForUpdate runs at once on the calling thread when the Flowable is built, not when it
      // is subscribed.
      return Flowable.just(UpgradeManager.getInstance().checkForUpdate())
         .flatMap(integer -> handleAppUpdate(isMignute, context, isMigration, integer));
   }

   public void initUtilitiesAsyncCheck() {
      // Like initUtilitiesAsync, but ensureUtilities loads branding only if none is cached.
      Flowable.just(Utils.isUcaasMode())
         .flatMap(aBoolean -> ensureUtilities(aBoolean))
         .subscribeOn(getExecutorScheduler())
         .subscribe();
   }

   public Scheduler getExecutorScheduler() {
      return Schedulers.from(executor);
   }

   public Scheduler getBackgroundScheduler() {
      // Same pool as getExecutorScheduler, so background and executor work compete for the same
      // two threads.
      return Schedulers.from(executor);
   }

   public Observable<ServerCredentials> getCredentialsObservable() {
      Log.d("333333", "====== " + Thread.currentThread().getName());
      // Cached credentials are emitted right away; otherwise preferences are read when the
      // Observable is subscribed, and incomplete data ends in an error.
      ServerCredentials credentials = this.credentials;
      if (credentials != null) {
         return Observable.just(credentials);
      } else {
         return Observable.create(emitter -> loadSavedCredentials(emitter));
      }
   }

   public Flowable<Boolean> loginWithBroadWorks(ServerCredentials credentials, BaseIrisActivity activity) {
      // Credentials are stored before the version request, and the version check does not force a
      // refresh; processing moves to the computation scheduler.
      UserProfileManager.getInstance().setLoginCredentials(credentials);
      return UserProfileManager.getInstance()
         .observeBroadWorksVersion(false)
         .observeOn(Schedulers.computation())
         .flatMap(xsiVersionOptional -> onVersionChecked(xsiVersionOptional))
         .flatMap(optionalUserProfileData -> loadPresenceAfterProfile(optionalUserProfileData))
         .flatMap(callSettingsData -> {
            // Features are cleared before the device list is requested and rebuilt only when call
            // settings came back, as in onCallSettingsLoaded.
            CallSettingsManager.getInstance().clearFeatures();
            if (callSettingsData != null) {
               CallSettingsManager.getInstance().initFeatures();
            }
            return UserProfileManager.getInstance().observeDeviceList();
         })
         .flatMap(accessDeviceOptional -> onAccessDeviceLoaded(activity, accessDeviceOptional));
   }

   public <T extends Activity> boolean handleDeepLink(T activity, Intent intent) {
      // Only these view, dial and call actions are examined; any other action returns false so
      // that handleLaunchIntent opens the home screen.
      if ("org.chromium.arc.intent.action.VIEW".equalsIgnoreCase(intent.getAction())
         || "android.intent.action.VIEW".equalsIgnoreCase(intent.getAction())
         || "android.intent.action.DIAL".equalsIgnoreCase(intent.getAction())
         || "android.intent.action.CALL".equalsIgnoreCase(intent.getAction())) {
         Uri data = intent.getData();
         String scheme = null;
         if (data != null) {
            scheme = data.getScheme();
         }
         // With no data, scheme stays null and neither comparison matches, so data is never
         // dereferenced below.
         if (activity.getString(R.string.CFBundleURLSchemes).equalsIgnoreCase(scheme) || "tel".equalsIgnoreCase(scheme)) {
            String uriString = data.toString();
            Logger2.debug(TAG, "Before replace " + uriString);
            // normalizes "scheme:", "scheme:/" and "scheme://" to "scheme://"
            String normalizedUri = uriString.replaceFirst(scheme + ":[//]?[/]?", scheme + "://");
            Logger2.debug(TAG, "After replace " + normalizedUri);
            Uri uri = Uri.parse(normalizedUri);
            String host = uri.getHost();
            List<String> pathSegments = uri.getPathSegments();
            if (pathSegments.size() == 0) {
               String authority = uri.getAuthority();
               if (!TextUtils.isEmpty(authority)) {
                  List<String> recipients = new ArrayList<>();
                  recipients.add(authority);
                  launchDeepLink(activity, "call", "number", recipients);
                  return true;
               }
            }
            int size = pathSegments.size();
            if (size > 0) {
               String launchType = pathSegments.get(0);
               if (activity.getResources().getBoolean(R.bool.disableBroadcast) && "broadcast".equals(launchType)) {
                  return false;
               }
               List<String> recipients;
               if (size > 1) {
                  recipients = new ArrayList<>();
                  recipients.add(pathSegments.get(1));
               } else {
                  recipients = getQueryParameterValues("to[]", intent.getDataString());
               }
               if (recipients.size() > 0) {
                  String uriText = uri.toString();
                  // The analytics label drops the query string, so to[] recipients are not part of
                  // it; recipients in the path still are.
                  int queryStart = uriText.indexOf('?');
                  String uriWithoutQuery = queryStart != -1 ? uriText.substring(0, queryStart) : uriText;
                  AnalyticsTracker.getInstance().trackLabeledEvent("InterApp", "Handle", uriWithoutQuery);
                  launchDeepLink(activity, host, launchType, recipients);
                  return true;
               }
               // Reached when there are no recipients; the method then returns false and the
               // caller opens the home screen.
               Logger2.debug(TAG, "Deep Link Launch Failed. Action :" + host + ", Type :" + launchType
                  + ", Recipient :" + recipients);
            }
         }
      }
      return false;
   }

   public <T extends Activity> void launchHomeScreen(T activity, Intent intent) {
      Logger2.debug(TAG, "User is logged in, Profile Data : " + UserProfileManager.getInstance().getUserProfile());
      Intent homeIntent = new Intent(context, HomeScreenActivity.class);
      String launchType = intent.getStringExtra("launch-type");
      // MucInvite and GcJoin extras are checked in order accept, reject, then plain invite, and
      // only the first match is copied; other launch types copy msgId and threadId, and a threadId
      // also sets action "message".
      if (!TextUtils.isEmpty(launchType) && launchType.equalsIgnoreCase("MucInvite")
         && intent.hasExtra("mucAcceptInviteNotification")) {
         homeIntent.putExtra("mucAcceptInviteNotification", intent.getBundleExtra("mucAcceptInviteNotification"));
      } else if (!TextUtils.isEmpty(launchType) && launchType.equalsIgnoreCase("MucInvite")
         && intent.hasExtra("mucRejectInviteNotification")) {
         homeIntent.putExtra("mucRejectInviteNotification", intent.getBundleExtra("mucRejectInviteNotification"));
      } else if (!TextUtils.isEmpty(launchType) && launchType.equalsIgnoreCase("MucInvite")) {
         homeIntent.putExtra("mucinvite", intent.getBundleExtra("mucinvite"));
      } else if (!TextUtils.isEmpty(launchType) && launchType.equalsIgnoreCase("GcJoin")
         && intent.hasExtra("mucAcceptGcJoinInviteNotification")) {
         homeIntent.putExtra("mucAcceptGcJoinInviteNotification",
            intent.getBundleExtra("mucAcceptGcJoinInviteNotification"));
      } else if (!TextUtils.isEmpty(launchType) && launchType.equalsIgnoreCase("GcJoin")
         && intent.hasExtra("mucRejectGcJoinInviteNotification")) {
         homeIntent.putExtra("mucRejectGcJoinInviteNotification",
            intent.getBundleExtra("mucRejectGcJoinInviteNotification"));
      } else if (!TextUtils.isEmpty(launchType) && launchType.equalsIgnoreCase("GcJoin")) {
         homeIntent.putExtra("mucgcjoin", intent.getBundleExtra("mucgcjoin"));
      } else if (!TextUtils.isEmpty(launchType) && (launchType.equalsIgnoreCase("MUC_JOIN_REQUEST")
         || launchType.equalsIgnoreCase("MUC_JOIN_ACCEPTED")
         || launchType.equalsIgnoreCase("MUC_JOIN_REJECTED"))) {
         homeIntent.putExtra("mucAccessRequest", intent.getBundleExtra("mucAccessRequest"));
      } else {
         String msgId = intent.getStringExtra("msgId");
         if (!TextUtils.isEmpty(msgId)) {
            Logger2.verbose(TAG, "Launching Homescreen with msgId");
            homeIntent.putExtra("msgId", msgId);
         }
         String threadId = intent.getStringExtra("threadId");
         if (!TextUtils.isEmpty(threadId)) {
            Logger2.verbose(TAG, "Launching Homescreen with threadId");
            homeIntent.putExtra("threadId", threadId);
            homeIntent.putExtra("launch-action", "message");
         }
      }
      homeIntent.putExtra("launch-type", intent.getStringExtra("launch-type"));
      // REORDER_TO_FRONT brings a running home screen forward instead of stacking a new one.
      homeIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      Log.d(TAG, "=============== Starting Homescreen activity " + System.currentTimeMillis());
      // As in launchDeepLink, a running home screen handles the intent itself; any other activity
      // starts it, clearing the FAC code first, and is finished.
      if (!(activity instanceof HomeScreenActivity)) {
         UserProfileManager.getInstance().clearFacCode();
         context.startActivity(homeIntent);
         activity.finish();
      } else {
         ((HomeScreenActivity) activity).handleIntent(homeIntent);
      }
      Logger2.verbose(TAG, "Launching Homescreen since user is already logged in");
   }

   public <T extends Activity> void handleLaunchIntent(T activity, Intent intent) {
      if (!handleDeepLink(activity, intent)) {
         launchHomeScreen(activity, intent);
      }
   }

   public Flowable<Boolean> initConfiguration(BaseIrisActivity context, boolean mignute, int
      loginTypeManual) {
      Logger2.debug(TAG, "doConfigInitialization");
      // The current configuration is read when initConfiguration is called, not when the chain is
      // subscribed.
      return Flowable.just(HttpManager.getInstance().getConfigDetails())
         .flatMap(configDetailsBean -> applyConfig(mignute, configDetailsBean))
         .flatMap(aBoolean -> onLoginTypeChosen(loginTypeManual, aBoolean))
         .onErrorResumeNext((Throwable throwable) -> Flowable.just(Utils.Optional.empty()))
         .flatMap(personalAssistantOptional -> onPersonalAssistantLoaded(personalAssistantOptional))
         .observeOn(AndroidSchedulers.mainThread())
         .flatMap(passwordExpired -> {
            // An expired password shows the progress screen; otherwise a LoginActivity refreshes
            // its emergency location.
            if (passwordExpired) {
               LoginHelper.showProgress(context);
            } else if (context instanceof LoginActivity) {
               ((LoginActivity) context).refreshEmergencyLocation();
            }
            return Flowable.just(true);
         })
         .flatMap(aBoolean -> maybeRunPostLogin(mignute, context, aBoolean));
   }

   /**
    * Downloads the configuration of the given access device, merges it with the UCaaS configuration when
    * needed and continues the login with it.
    */
   public Flowable<Boolean> loginWithAccessDeviceFlow(final int configLoadType, final AccessDevice
      ihsAccessDevice, final BaseIrisActivity activity, final boolean freshLogin) {
      // The local-number result is not used; the request only has to finish before the device's
      // configuration is fetched. configLoadType and freshLogin become initConfiguration's login
      // type and mignute flag through processProfileMatch.
      return UserProfileManager.getInstance()
         .fetchLocalNumber()
         .flatMap(optPortalNumber -> Flowable.just(ihsAccessDevice))
         .flatMap(accessDevice -> fetchConfigForDevice(accessDevice))
         .flatMap(configDetailsBean -> fetchMergedConfig(configDetailsBean))
         .flatMap(configDetailsBean -> onConfigLoadedForLogin(configLoadType, activity, freshLogin,
            configDetailsBean));
   }

   public Flowable<Boolean> loginWithUcaas(final int configLoadType, final BaseIrisActivity activity, final boolean freshLogin) {
      // Only the latest UCaaS configuration is kept under backpressure and goes through the same
      // upgrade and configuration steps as a device login.
      return UcaasManager.getInstance()
         .getUcaasConfig()
         .toFlowable(BackpressureStrategy.LATEST)
         .flatMap(configDetailsBean -> onConfigLoadedForUcaas(configLoadType, activity, freshLogin, configDetailsBean));
   }
}
