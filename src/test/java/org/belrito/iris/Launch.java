package org.belrito.iris;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belrito.stubs.ums.UmsServer;
import com.belrito.stubs.xsi.XsiServer;
import com.belrito.ucaas.beta.R;

import org.belrito.iris.activity.HomeScreenActivity;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The start: runs the app as a phone runs it (IrisApp, then the launcher activity of the manifest) against the
 * stand-in servers, and prints each screen it comes to.
 * mvn -q test -Dtest=Launch -DfailIfNoTests=false [-Dserver=URL -Duser=NAME -Dpassword=PASSWORD] [-Dlaunch.log=true]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    /** The number of this phone (Alice's mobile in the XSI stand-in's data). */
    static final String PHONE = "+15550101002";
    static boolean signedIn;
    static boolean reachedHome;

    @Test
    public void start() throws Exception {
        if (Boolean.getBoolean("launch.log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        // the stand-in servers: BroadWorks XSI (with the device configuration) and the UMS messaging gateway it names
        UmsServer.trustJvm();
        UmsServer ums = UmsServer.start(UmsServer.DEFAULT_DATA, true);
        XsiServer xsi = XsiServer.start();
        xsi.setMessageGateway("127.0.0.1", ums.port());
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // the phone is on Wi-Fi
        android.net.NetworkInfo wifi = org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED);
        org.robolectric.util.ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        Shadows.shadowOf((android.net.ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        // the user allows what the app asks for
        android.content.pm.PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(
                RuntimeEnvironment.getApplication().getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(info.requestedPermissions);
        Intent next = launcher;
        for (int screen = 0; screen < 12 && next != null; screen++) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, next).setup().get();
            settle();
            print(activity);
            act(activity, xsi);
            if (signedIn && activity instanceof HomeScreenActivity) {
                reachedHome = true;
                break;
            }
            settle();
            next = null;
            for (int wait = 0; wait < 30 && next == null; wait++) {
                next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                settle();
            }
            System.out.println("-> " + next);
        }
        xsi.stop();
        ums.stop();
        assertTrue("signed in and on the home screen", reachedHome);
    }

    /** What the user does on each screen. */
    static void act(Activity activity, XsiServer xsi) throws InterruptedException {
        switch (activity.getClass().getName().replaceAll(".*\\.(\\w+\\.\\w+)$", "$1")) {
            case "activity.EulaActivity":
                // reads to the end, accepts, and confirms
                activity.findViewById(R.id.eulaWebView).scrollTo(0, 1);
                settle();
                click(activity, R.id.eula_accept_button);
                answer(android.content.DialogInterface.BUTTON_POSITIVE);
                break;
            case "activity.IrisTourActivity":
                // the tour's pages (its web page reads them from these strings), then "Skip"
                for (int page = 1; page <= 3; page++) {
                    System.out.println("  [tour] " + string(activity, "tutorial_page" + page + "_title") + ": "
                            + string(activity, "tutorial_page" + page + "_description"));
                }
                System.out.println("  press " + string(activity, "skip"));
                ((org.belrito.iris.fragments.IrisTourDialogFragment) ((androidx.fragment.app.FragmentActivity) activity)
                        .getSupportFragmentManager().findFragmentByTag(org.belrito.iris.fragments.IrisTourDialogFragment.TAG))
                        .onTourCompleted(2);
                break;
            case "login.LoginActivity":
                type(activity, R.id.login_server_address, System.getProperty("server", xsi.getBaseUrl()));
                click(activity, R.id.login_server_continue);
                settle();
                print(activity);
                type(activity, R.id.login_username, System.getProperty("user", xsi.getUserId()));
                type(activity, R.id.login_password, System.getProperty("password", xsi.getPassword()));
                click(activity, R.id.login_button);
                signedIn = true;
                break;
            case "activity.HomeScreenActivity":
                if (!signedIn) {
                    break;
                }
                // the phone number the app asks for, the call history, then the voice mails
                HomeScreenActivity home = (HomeScreenActivity) activity;
                androidx.fragment.app.DialogFragment phone = (androidx.fragment.app.DialogFragment)
                        home.getSupportFragmentManager().findFragmentByTag("PhoneNumberFragment");
                if (phone != null && phone.getView() != null) {
                    System.out.println("  type phone_number: " + PHONE);
                    ((EditText) phone.getView().findViewById(R.id.phone_number)).setText(PHONE);
                    System.out.println("  click continueBtn");
                    phone.getView().findViewById(R.id.continueBtn).performClick();
                    settle();
                }
                System.out.println("  open call history");
                home.onShowCallLog();
                settle();
                settle();
                print(home);
                System.out.println("  open voice mail");
                home.showVoiceMail();
                settle();
                print(home);
                break;
            default:
        }
    }

    /** Prints the dialog on the screen and presses one of its buttons. */
    static void answer(int button) throws InterruptedException {
        settle();
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            org.robolectric.shadows.ShadowAlertDialog shadow = Shadows.shadowOf(dialog);
            System.out.println("  [dialog] " + shadow.getTitle() + " " + shadow.getMessage());
            Button pressed = dialog.getButton(button);
            System.out.println("  press " + pressed.getText());
            pressed.performClick();
        }
    }

    static String string(Activity activity, String name) {
        return activity.getString(activity.getResources().getIdentifier(name, "string", activity.getPackageName()));
    }

    static void type(Activity activity, int id, String text) {
        System.out.println("  type " + activity.getResources().getResourceEntryName(id) + ": " + text);
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        System.out.println("  click " + activity.getResources().getResourceEntryName(id));
        view.performClick();
    }

    static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        print(activity.getWindow().getDecorView(), "  ");
        if (activity instanceof androidx.fragment.app.FragmentActivity) {
            for (androidx.fragment.app.Fragment fragment
                    : ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (fragment instanceof androidx.fragment.app.DialogFragment
                        && ((androidx.fragment.app.DialogFragment) fragment).getDialog() != null
                        && ((androidx.fragment.app.DialogFragment) fragment).getDialog().isShowing()) {
                    System.out.println("  [" + fragment.getClass().getSimpleName() + "]");
                    print(((androidx.fragment.app.DialogFragment) fragment).getDialog().getWindow().getDecorView(), "    ");
                }
            }
        }
    }

    static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof android.webkit.WebView) {
            org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL page =
                    Shadows.shadowOf((android.webkit.WebView) view).getLastLoadDataWithBaseURL();
            if (page != null) {
                String text = android.text.Html.fromHtml(page.data, 0).toString().trim().replaceAll("\\s+", " ");
                System.out.println(indent + "[page] " + (text.length() > 160 ? text.substring(0, 160) + "..." : text));
            }
        }
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString();
            String hint = ((TextView) view).getHint() == null ? "" : ((TextView) view).getHint().toString();
            if (!text.isEmpty() || !hint.isEmpty()) {
                String kind = view instanceof Button ? "[button] " : view instanceof EditText ? "[field] " : "";
                System.out.println(indent + kind + text + (hint.isEmpty() ? "" : " (" + hint + ")"));
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
