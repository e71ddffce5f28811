/*
 * Shows the tour as a dialog fragment over a plain layout and closes the activity once that dialog
 * is dismissed. getUiControls calls showTutorial, which adds the fragment with this activity as
 * its dismiss listener, so onDismiss is where the screen ends.
 */
package org.belrito.iris.activity;

import app.log.Logger2;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import com.belrito.ucaas.beta.R;

import org.belrito.iris.fragments.IrisTourDialogFragment;
import org.belrito.iris.util.Utils;

public class IrisTourActivity extends BaseIrisActivity implements DialogInterface.OnDismissListener {

    public static final String TAG = IrisTourActivity.class.getSimpleName();

    @Override
    public void getUiControls(View rootView) {
        showTutorial();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (Utils.toggleDarkModeIfNeeded()) {
            recreate();
        }
    }

    @Override
    public void setupToolbar() {
        // not being used for this activity
    }

    @Override
    public void onSetupComplete() {
        // not being used for this activity
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.initWithLayout(R.layout.webview, savedInstanceState);
    }

    private void showTutorial() {
        Logger2.verbose(TAG, "Launching the Tutorial Fragments");

        IrisTourDialogFragment dialog = new IrisTourDialogFragment();
        dialog.setDismissListener(this);
        // commitAllowingStateLoss lets the add go through even after state has been saved,
        // avoiding an IllegalStateException at the cost of the fragment possibly not being
        // restored.
        getSupportFragmentManager().beginTransaction().add(dialog, IrisTourDialogFragment.TAG)
                .commitAllowingStateLoss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Nothing is started here, so leaving the tour simply ends this activity.
        finish();
    }

}
