/*
 * Provides the shared base for the app's screens. It forces the chosen night mode into the base
 * context before the activity attaches, tints the status bar with branded colors, and gives
 * subclasses a Handler for posting runnables. Its two init methods run window setup, onCreate and
 * the content layout in the order Android requires, and initWithLayout then calls the
 * getUiControls, setupToolbar and onSetupComplete hooks in that order. A lazily created
 * DeferredDialogManager is told of every pause, resume and configuration change, so dialogs
 * requested while paused wait until onResume.
 */
package org.belrito.iris.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.belrito.ucaas.beta.R;

import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

public abstract class BaseIrisActivity extends AppCompatActivity {

    /**
     * Created only by initWithLayout or initWithLayoutNoControls; run, runOnHandler and
     * cancelPending dereference it, so one of those must have run first.
     */
    private Handler handler;
    /**
     * Built on the first getDialogManager call and then reused, so every lifecycle callback and
     * caller shares one pause flag and one pending queue.
     */
    private DeferredDialogManager dialogManager;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the incoming context before attaching it, so resources loaded by this activity
        // already resolve against the chosen night mode.
        Context context = applyAppearanceMode(newBase);
        super.attachBaseContext(context);
    }


    /**
     * Clears translucent status mode and has the window draw the system bar background itself,
     * without which setStatusBarColor shows nothing. The color goes through DynamicBranding, so a
     * branded override can replace the resource color. Below API 21 nothing happens.
     */
    public void applyStatusBarColor(int colorId) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();

            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(DynamicBranding.getBrandedColor(this, colorId));
        }
    }


    /**
     * Raises the floor to API 23, so on API 21 and 22 no color is applied even though
     * applyStatusBarColor would work there.
     */
    public void applyStatusBarColorIfSupported(int colorId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            applyStatusBarColor(colorId);
        }
    }


    /**
     * Because the manager starts unpaused, a dialog requested before the first onPause is shown at
     * once.
     */
    public DeferredDialogManager getDialogManager() {

        if (dialogManager == null) {
            dialogManager = DeferredDialogManager.forActivity(this);
        }


        return dialogManager;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        // Lets the manager cache a configuration that arrives while paused; flushPending later
        // re-delivers it through this same method.
        getDialogManager().storeConfiguration(newConfig);

    }


    @Override
    protected void onPause() {
        super.onPause();
        // From here on, dialogs passed to the manager are queued rather than shown.
        getDialogManager().markPaused();
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Runs after super.onResume so queued DialogFragments are shown on a resumed activity.
        getDialogManager().flushPending();
    }


    /**
     * Subclasses call this from onCreate in place of super.onCreate; the hooks run after
     * setContentView, so findViewById inside them sees the layout.
     */
    protected void initWithLayout(int layout, Bundle arg0) {
        // Window features must be requested before content is added, so this precedes
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(arg0);
        setContentView(layout);

        // Create a handler that can be used to process runnables
        handler = new Handler();
        // getUiControls receives null here, not a root view.
        getUiControls(null);
        setupToolbar();
        onSetupComplete();
        // When the disable_screenshot resource is true, FLAG_SECURE blocks screenshots of this
        // window.
        if (this.getResources().getBoolean(R.bool.disable_screenshot)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
    }


    protected void initWithLayoutNoControls(int layout, Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(layout);

        // Create a handler that can be used to process runnables
        handler = new Handler();
        if (this.getResources().getBoolean(R.bool.disable_screenshot)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
    }


    public void run(Runnable runnable, long delayMillis) {
        if (runnable != null) {
            handler.postDelayed(runnable, delayMillis);
        }
    }


    public void runOnHandler(Runnable runnable) {
        if (runnable != null) {
            handler.post(runnable);
        }
    }


    /**
     * Removes only pending posts of this same Runnable instance, so callers must keep the
     * reference they passed to run or runOnHandler.
     */
    public void cancelPending(Runnable runnable) {
        if (runnable != null) {
            handler.removeCallbacks(runnable);
        }
    }


    public void getUiControls(View view) {

    }


    public void onSetupComplete() {

    }


    public void setupToolbar() {

    }


    /**
     * Picks dark or light, sets it as the AppCompat default night mode, and returns a context
     * whose configuration carries that mode.
     */
    public Context applyAppearanceMode(Context context) {

        Resources resources = context.getResources();
        int nightMode = Configuration.UI_MODE_NIGHT_NO;
        // Mode 0 follows the system value; any other value uses the stored key_dark_mode flag,
        // which defaults to light.
        int appearanceModeInt = PreferenceUtil.getIntPref("key_appearance_mode", 0);

        boolean isDarkMode;
        if (appearanceModeInt == 0) {
            int nightModeValue = Utils.getNightModeValue(context);

            // Example: mode 0 with getNightModeValue returning 2 gives dark; any other returned
            // value gives light.
            if (2 == nightModeValue) {
                isDarkMode = true;
            } else {
                isDarkMode = false;
            }
        } else {
            isDarkMode = PreferenceUtil.getBooleanPref("key_dark_mode", false);
        }

        if (isDarkMode) {
            nightMode = Configuration.UI_MODE_NIGHT_YES;
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            nightMode = Configuration.UI_MODE_NIGHT_NO;
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }

        // Copies the current configuration so only uiMode differs; assigning the whole field
        // leaves just the night bits set.
        final Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.uiMode = nightMode; // we do not care the UI mode but the night mode only.
        return context.createConfigurationContext(configuration);
    }

    public Dialog showMessageDialog(final String title, final String message) {
        return Utils.showConfirmDialog(this, title, message, getString(R.string.ok), null, null);
    }

    public Dialog showConfirmDialog(final String title, final String message,
                                    final String positiveText, final String negativeText, DialogInterface.OnClickListener listener) {
        return Utils.showConfirmDialog(this, title, message, positiveText, negativeText, listener);
    }
}
