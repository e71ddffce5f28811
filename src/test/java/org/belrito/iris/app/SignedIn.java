package org.belrito.iris.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.call.session.LoginManager;
import app.network.DigestAuthenticator;
import app.network.UmsGatewayApi;
import app.contacts.UserProfileManager;

import com.belrito.android.common.login.UserInfo;
import com.belrito.stubs.ums.UmsServer;
import com.belrito.stubs.voip.ShadowBSVoIPClient;
import com.belrito.stubs.xsi.XsiServer;
import com.belrito.ucaas.beta.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/**
 * A test rule: before each test it signs Alice in as the sign-in screen does (LoginManager stores the credentials and
 * starts LoginActivity DO_LOGIN) against the XSI and UMS stand-ins, and opens the home screen the app goes to.
 */
public final class SignedIn extends ExternalResource {
    /** Instrumented as well, so that the tests that sign in share a sandbox (and app singletons) of their own. */
    public static final String SANDBOX = "org.belrito.iris.app.SignedIn";
    public XsiServer xsi;
    public UmsServer ums;
    public HomeScreenActivity home;
    private ActivityController<HomeScreenActivity> screen;

    @Override
    protected void before() throws Exception {
        if (Boolean.getBoolean("launch.log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        UmsServer.trustJvm();
        ums = UmsServer.start(UmsServer.DEFAULT_DATA, true);
        xsi = XsiServer.start();
        xsi.setMessageGateway("127.0.0.1", ums.port());
        Context app = RuntimeEnvironment.getApplication();
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);

        // the app's singletons outlive a test: sign out what an earlier test in this JVM left signed in, and drop the
        // receivers its screens left registered (a new process starts with a new LocalBroadcastManager)
        ((IrisApp) app).cleanUpData();
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        LoginManager.getInstance().setXsiUrlValue(xsi.getBaseUrl());
        LoginManager.getInstance().loginWithUserInfo(new UserInfo(xsi.getUserId(), xsi.getPassword(), -1),
                Robolectric.buildActivity(Activity.class).create().get());
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
        Intent[] started = new Intent[1];
        await("HomeScreenActivity started", 60, () -> {
            started[0] = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return started[0] != null && started[0].getComponent().getClassName().equals(HomeScreenActivity.class.getName());
        });
        screen = Robolectric.buildActivity(HomeScreenActivity.class, started[0]).setup();
        home = screen.get();
        // the phone number the app asks for (Alice's mobile in the XSI stand-in's data)
        await("phone number asked", 30, () -> home.getSupportFragmentManager().findFragmentByTag("PhoneNumberFragment") != null);
        View phone = ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("PhoneNumberFragment")).getView();
        ((EditText) phone.findViewById(R.id.phone_number)).setText("+15550101002");
        phone.findViewById(R.id.continueBtn).performClick();
        // HomeScreenActivity.initAfterLogin marks the end of the sign-in
        await("signed in", 60, () -> (int) ReflectionHelpers.getField(UserProfileManager.getInstance(), "loginState") == 5);
    }

    /** The UMS gateway as another of its users sees it (the app's gateway API with its Digest sign-in). */
    public UmsGatewayApi gatewayAs(String user, String password) {
        return new Retrofit.Builder().baseUrl(ums.baseUrl())
                .client(new OkHttpClient.Builder().authenticator(new DigestAuthenticator(user, password)).build())
                .addConverterFactory(GsonConverterFactory.create()).build().create(UmsGatewayApi.class);
    }

    /** The user goes to another app (the phone's own call screen, say) and comes back to the home screen. */
    public void leaveAndReturn() {
        screen.pause().resume().postResume();
    }

    /** Runs the main looper (and the app's delayed work) until the condition holds. */
    public static void await(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
        boolean holds = condition.getAsBoolean();
        for (int i = 0; i < seconds * 10 && !holds; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            holds = condition.getAsBoolean();
        }
        assertTrue(what, holds);
    }

    /**
     * Closes the home screen (its receivers would outlive the test in the app's singletons), the servers and the VoIP
     * engine's network (its registration would take the next session's calls too).
     */
    @Override
    protected void after() {
        screen.pause().stop().destroy();
        xsi.stop();
        ums.stop();
        ShadowBSVoIPClient.reset();
    }
}
