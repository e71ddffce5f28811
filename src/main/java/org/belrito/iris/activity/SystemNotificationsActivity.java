/*
 * Shows system notifications by placing a NotificationsFragment in the content frame under a
 * branded toolbar. onCreate delegates to initWithLayout, which sets the layout and then calls
 * getUiControls to add the fragment, setupToolbar to color the toolbar and status bar, and the
 * empty onSetupComplete.
 */
package org.belrito.iris.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.belrito.ucaas.beta.R;

import org.belrito.iris.fragments.NotificationsFragment;
import org.belrito.iris.util.DynamicBranding;

public class SystemNotificationsActivity extends BaseIrisActivity {
    public static final String TAG = SystemNotificationsActivity.class.getSimpleName();

    @Override
    public void getUiControls(View view) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        // replace removes any fragment already in content_frame; commitAllowingStateLoss lets the
        // commit run even after state has been saved.
        fragmentTransaction.replace(R.id.content_frame, new NotificationsFragment(), NotificationsFragment.TAG);
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void setupToolbar() {
        Toolbar setupToolbar = findViewById(R.id.content_tool_bar);
        setupToolbar.setBackgroundColor(DynamicBranding.getBrandedColor(this, R.color.PrimaryBackground));
        applyStatusBarColor(R.color.PrimaryBackground);
        setSupportActionBar(setupToolbar);
        // getSupportActionBar is non-null right after setSupportActionBar; the default title is
        // hidden.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        initWithLayout(R.layout.activity_system_notifications, savedInstanceState);
    }

    @Override
    public void onSetupComplete() {

    }
}
