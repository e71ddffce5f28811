package org.belrito.iris.app;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.network.DigestAuthenticator;
import app.network.UmsGatewayApi;
import app.contacts.UserProfileManager;

import com.belrito.stubs.hub.HubServer;
import com.belrito.stubs.ucaas.UcaasServer;
import com.belrito.stubs.ums.UmsServer;
import com.belrito.stubs.voip.ShadowBSVoIPClient;
import com.belrito.stubs.xsi.XsiServer;
import com.belrito.ucaas.beta.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.fragments.IrisTourDialogFragment;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * A test rule: before each test it starts the app as a phone does (the launcher of the manifest) against the UCaaS,
 * XSI and UMS stand-ins and goes the user's way to the signed-in home: licence, privacy policy, tour, the access code
 * and the UCaaS server typed on the pre-login screen, then the sign-in the branding asks for (user name and password,
 * or the Webex activation portal), and the phone number.
 */
public final class SignedIn extends ExternalResource {
    /** Instrumented as well, so that the tests that sign in share a sandbox (and app singletons) of their own. */
    public static final String SANDBOX = "org.belrito.iris.app.SignedIn";
    /** Access codes of the UCaaS stand-in: user name and password, and the Webex activation portal. */
    public static final String ACCESS_CODE = "BELRITO", WEBEX_ACCESS_CODE = "BELRITO-WX";
    public XsiServer xsi;
    public UmsServer ums;
    public UcaasServer ucaas;
    public HubServer hub;
    public HomeScreenActivity home;
    /** The UCaaS server and access code typed ("" presses "I don't have an access code"), the user and password. */
    public String server, accessCode, user, password;
    /** Told each screen (an Activity) and each thing the user does on it (a String). */
    public Consumer<Object> watcher = shown -> { };
    private ActivityController<HomeScreenActivity> screen;

    public SignedIn() {
        this(ACCESS_CODE);
    }

    public SignedIn(String accessCode) {
        this.accessCode = accessCode;
    }

    @Override
    public void before() throws Exception {
        if (Boolean.getBoolean("launch.log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        // Retrofit hands its answers to the main thread as on a phone, which it knows by the VM's name
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        // Class.forName initializes the class, so the platform is chosen while the VM name reads
        // Dalvik. The real name is put back at once. Later tests in this JVM find the class
        // already initialized.
        Class.forName("retrofit2.Platform");
        System.setProperty("java.vm.name", vm);
        UmsServer.trustJvm();
        // Order matters: XSI needs the UMS port and the hub URL, and UCaaS needs the XSI URL and
        // the UMS values below.
        ums = UmsServer.start(UmsServer.DEFAULT_DATA, true);
        xsi = XsiServer.start();
        xsi.setMessageGateway("127.0.0.1", ums.port());
        hub = HubServer.start();
        xsi.setHub(hub.baseUrl());
        Map<String, String> values = new HashMap<>();
        values.put("xsi.url", xsi.getBaseUrl());
        values.put("ums.host", "127.0.0.1");
        values.put("ums.port", String.valueOf(ums.port()));
        values.put("ums.username", "alice@belrito.test");
        values.put("ums.password", "Dms#2024");
        ucaas = UcaasServer.start(UcaasServer.DEFAULT_DATA, values, xsi);
        // Values set before before() (as Launch does) are kept; only null ones take the servers'
        // defaults.
        server = server != null ? server : ucaas.baseUrl();
        user = user != null ? user : xsi.getUserId();
        password = password != null ? password : xsi.getPassword();
        Context app = RuntimeEnvironment.getApplication();
        // A connected Wi-Fi network, so that the app sees itself as online.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The type name is set as well as the type, so that code reading either sees Wi-Fi.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);

        // the app's singletons outlive a test: sign out what an earlier test in this JVM left signed in, and drop the
        // receivers its screens left registered (a new process starts with a new LocalBroadcastManager)
        ((IrisApp) app).cleanUpData();
        // Dropping the singleton makes the next getInstance build a new one with no receivers.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // and with the preferences of this test's phone (the app's singleton kept the earlier test's)
        ReflectionHelpers.setStaticField(org.belrito.iris.util.PreferenceUtil.class, "instance", null);
        ReflectionHelpers.setStaticField(org.belrito.iris.util.PreferenceUtil.class, "cashePassword", null);
        // Only when an earlier test in this JVM created the controller; otherwise there is nothing
        // left over to reset.
        if (com.belrito.android.common.calls.controller.CallController.getInstance() != null) { // and the call type chosen
            com.belrito.android.common.calls.controller.CallController.getInstance().getPreferenceManager().getPreferences().edit().clear().commit();
            // and it hears this test's phone: its call state handler listens to the phone of the test that made it
            android.content.BroadcastReceiver calls = ReflectionHelpers.getField(
                    com.belrito.android.common.calls.controller.CallController.getInstance(), "phoneCallStateHandler");
            ((android.telephony.TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).listen(
                    ReflectionHelpers.getField(calls, "phoenStateListener"), android.telephony.PhoneStateListener.LISTEN_CALL_STATE);
            // The receiver is registered again with this test's application, so that phone state
            // broadcasts reach it.
            app.registerReceiver(calls, new android.content.IntentFilter(android.telephony.TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        }
        com.belrito.android.common.calls.CallSettings.clear();
        // Starts where a phone starts, with the manifest's launcher activity.
        signIn(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // HomeScreenActivity.initAfterLogin marks the end of the sign-in
        await("signed in", 60, () -> (int) ReflectionHelpers.getField(UserProfileManager.getInstance(), "loginState") == 5);
    }

    /** Goes through the screens from this one to the signed-in home. */
    public void signIn(Intent next) throws Exception {
        // Cleared so that the loop runs at least until this sign-in's home screen is captured;
        // signInAgain relies on this.
        home = null;
        while (!next.getComponent().getClassName().equals(HomeScreenActivity.class.getName()) || home == null) {
            // Each screen is built from the intent the previous one started, so its extras and
            // action carry over.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, next).setup();
            // Only the home screen started with launch_login is kept. A home started without it is
            // handled like any other screen, and the loop waits for what it starts next.
            if (controller.get() instanceof HomeScreenActivity && next.getBooleanExtra("launch_login", false)) {
                screen = (ActivityController<HomeScreenActivity>) controller;
                home = screen.get();
            } else {
                act(controller.get());
                next = nextStarted(controller.get());
            }
        }
        // Either the phone number dialog comes up or a number is already stored; in the second
        // case nothing is typed.
        await("phone number asked", 30, () -> home.getSupportFragmentManager().findFragmentByTag("PhoneNumberFragment") != null
                || org.belrito.iris.util.PreferenceUtil.getPhoneNumber(null) != null);
        watcher.accept(home);
        if (home.getSupportFragmentManager().findFragmentByTag("PhoneNumberFragment") != null) {
            View phone = ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("PhoneNumberFragment")).getView();
            type(phone.findViewById(R.id.phone_number), "+15550101002"); // Alice's mobile in the XSI stand-in's data
            click(phone.findViewById(R.id.continueBtn));
        }
    }

    /** Signs out of the home screen and back in the user's way: the app opens the user's stored database anew, as a new process does. */
    public void signInAgain() throws Exception {
        home.logout(false);
        Intent next;
        // The loop body is empty: every started activity before the access code screen is skipped.
        // Each wait fails after 60 s if none comes.
        while (!(next = nextStarted(home)).getComponent().getClassName().endsWith(".PreLoginActivity")) {
            // past what the sign-out starts before the sign-in screen
        }
        // The old home screen is destroyed before the new sign-in, so that its receivers do not
        // stay in the app's singletons.
        screen.pause().stop().destroy();
        signIn(next);
    }

    /** What the user does on each screen before the home screen. */
    private void act(Activity activity) throws Exception {
        // Lets the screen's start-up work run before it is reported and used.
        settle();
        watcher.accept(activity);
        switch (activity.getClass().getName()) {
            case "org.belrito.iris.activity.EulaActivity":
                // reads to the end, accepts, and confirms
                activity.findViewById(R.id.eulaWebView).scrollTo(0, 1);
                await("accept shown", 5, () -> activity.findViewById(R.id.eula_accept_button).isShown());
                click(activity.findViewById(R.id.eula_accept_button));
                watcher.accept("[dialog] " + Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
                click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
                break;
            case "org.belrito.iris.activity.IrisTourActivity":
                // "Skip" on the tour's page (its Android bridge)
                watcher.accept("skip the tour");
                ((IrisTourDialogFragment) ((FragmentActivity) activity).getSupportFragmentManager()
                        .findFragmentByTag(IrisTourDialogFragment.TAG)).onTourCompleted(2);
                break;
            case "org.belrito.iris.activity.PreLoginActivity":
                // Opened with action_skip_code, the screen is left alone; nothing is typed and
                // nothing clicked.
                if (!"action_skip_code".equals(activity.getIntent().getAction())) {
                    type(activity.findViewById(R.id.serverAddress), server);
                    type(activity.findViewById(R.id.userInput), accessCode);
                    click(activity.findViewById(accessCode.isEmpty() ? R.id.no_access_code : R.id.continueBtn));
                }
                break;
            case "com.belrito.android.common.login.LoginActivity":
                // the user name and password, or the Webex activation portal, once shown; none for the sign-in's result
                if (activity.getIntent().getAction().endsWith("ACTION_SSO_LOGIN")) {
                    // Nothing to do here; the loop in signIn waits for the activity it starts
                    // next.
                    break;
                }
                await("the sign-in form", 30, () -> activity.findViewById(R.id.login_button).isShown()
                        || activity.findViewById(R.id.login_server).isShown());
                if (activity.findViewById(R.id.login_server).isShown()) {
                    // the server screen, filled in with the branding's server
                    watcher.accept(activity);
                    click(activity.findViewById(R.id.login_server_continue));
                    await("the sign-in form", 30, () -> activity.findViewById(R.id.login_button).isShown());
                }
                watcher.accept(activity);
                // When the user name and password form is hidden, only the sign-in button is
                // clicked.
                if (activity.findViewById(R.id.login_container).isShown()) {
                    type(activity.findViewById(R.id.login_username), user);
                    type(activity.findViewById(R.id.login_password), password);
                }
                click(activity.findViewById(R.id.login_button));
                break;
            case "com.belrito.android.common.login.WebViewLoginActivity":
                // With the "wxteams" scheme the page's user field is named "email"; otherwise
                // "user".
                signInOnPage(webView(activity), "wxteams".equals(activity.getIntent().getStringExtra("extra_login_scheme"))
                        ? "email" : "user", user);
                break;
            default:
        }
    }

    static WebView webView(Activity activity) {
        // Takes the sign-in's WebView to be the first child of the content view; any other view
        // fails the cast.
        return (WebView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Signs in on the web page the sign-in activity shows (the activation portal or the identity provider): the page
     * is read, its form sent with the user and password, and the redirect it answers goes to the page's client as the
     * WebView hands it on.
     */
    void signInOnPage(WebView page, String userField, String userValue) throws Exception {
        String url = Shadows.shadowOf(page).getLastLoadedUrl();
        watcher.accept("[page] " + url);
        String html = read(url, null);
        // The greedy (?s).* takes the action of the last <form action="..."> on the page.
        String action = html.replaceAll("(?s).*<form action=\"([^\"]*)\".*", "$1");
        StringBuilder form = new StringBuilder(new URL(new URL(url), action).toString()).append('?');
        // Every name="x" value="y" pair on the page is sent again, in page order and URL-encoded.
        // The form goes out as a GET query string.
        java.util.regex.Matcher hidden = java.util.regex.Pattern.compile("name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(html);
        while (hidden.find()) {
            form.append(hidden.group(1)).append('=').append(java.net.URLEncoder.encode(hidden.group(2), "UTF-8")).append('&');
        }
        form.append(userField).append('=').append(java.net.URLEncoder.encode(userValue, "UTF-8"))
                .append("&password=").append(java.net.URLEncoder.encode(password, "UTF-8"));
        watcher.accept("sign in on the page as " + userValue);
        String[] location = new String[1];
        // The redirect is not followed; its Location header is the URL the app is meant to
        // receive.
        read(form.toString(), location);
        assertNotNull("the page redirects to the app", location[0]);
        // Hands the redirect to the page's client as the WebView would, which lets the sign-in
        // activity finish.
        Shadows.shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, location[0]);
    }

    private static String read(String url, String[] location) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Without this, the connection would follow the redirect and the Location header would be
        // lost.
        connection.setInstanceFollowRedirects(false);
        if (location != null) {
            // Asking for a header sends the request; the body is not read.
            location[0] = connection.getHeaderField("Location");
            return null;
        }
        try (java.io.InputStream in = connection.getInputStream()) {
            // The delimiter \A makes the whole body one token; an empty body fails with
            // NoSuchElementException.
            return new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** The activity the app starts next, once the screen's work (at the stand-ins) is done. */
    private static Intent nextStarted(Activity from) throws InterruptedException {
        Intent[] started = new Intent[1];
        // Waits up to 60 s. Each started intent is handed out only once, so the caller gets it and
        // no one else does.
        await("the screen after " + from.getClass().getSimpleName(), 60,
                () -> (started[0] = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    void type(View field, String text) {
        // The field must have a resource id; its entry name is what is reported.
        watcher.accept("type " + field.getResources().getResourceEntryName(field.getId()) + ": " + text);
        ((EditText) field).setText(text);
    }

    /** Clicks the view as a user can: it must be shown and enabled. */
    void click(View view) {
        // A view without an id is reported by its text, so it must be a TextView.
        watcher.accept("click " + (view.getId() == View.NO_ID ? String.valueOf(((android.widget.TextView) view).getText())
                : view.getResources().getResourceEntryName(view.getId())));
        assertTrue("shown and enabled", view.isShown() && view.isEnabled());
        view.performClick();
    }

    /** The UMS gateway as another of its users sees it (the app's gateway API with its Digest sign-in). */
    public UmsGatewayApi gatewayAs(String user, String password) {
        // A new client for every call, signed in with Digest as the given user rather than as the
        // app's user.
        return new Retrofit.Builder().baseUrl(ums.baseUrl())
                .client(new OkHttpClient.Builder().authenticator(new DigestAuthenticator(user, password)).build())
                .addConverterFactory(GsonConverterFactory.create()).build().create(UmsGatewayApi.class);
    }

    /** The user goes to another app (the phone's own call screen, say) and comes back to the home screen. */
    public void leaveAndReturn() {
        // Paused and resumed without a stop, so onStop and onStart do not run.
        screen.pause().resume().postResume();
    }

    /** Lets the screen's work run for a second. */
    public static void settle() throws InterruptedException {
        // Wall-clock time: await checks every 100 ms, and its 2 s (20 rounds of 100 ms of sleep)
        // always outlast the 1 s target.
        long until = System.currentTimeMillis() + 1000;
        await("settled", 2, () -> System.currentTimeMillis() >= until);
    }

    /** Runs the main looper (and the app's delayed work) until the condition holds. */
    public static void await(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
        // Checked once before any idling, so a condition that already holds returns at once.
        boolean holds = condition.getAsBoolean();
        // seconds × 10 rounds. For example, 30 s gives 300 rounds, each advancing the looper's
        // clock by 100 ms and sleeping 100 ms so that server threads can answer.
        for (int i = 0; i < seconds * 10 && !holds; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            holds = condition.getAsBoolean();
        }
        // Fails with the given description when the time runs out.
        assertTrue(what, holds);
    }

    /**
     * Closes the home screen (its receivers would outlive the test in the app's singletons), the servers and the VoIP
     * engine's network (its registration would take the next session's calls too).
     */
    @Override
    public void after() {
        screen.pause().stop().destroy();
        xsi.stop();
        ums.stop();
        ucaas.stop();
        hub.stop();
        ShadowBSVoIPClient.reset();
    }
}
