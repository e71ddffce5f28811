/*
 * Holds DialogFragments requested while the owning activity is paused and shows them when it
 * resumes. BaseIrisActivity drives it: markPaused from onPause, flushPending from onResume and
 * storeConfiguration from onConfigurationChanged. A configuration that arrives while paused is
 * cached and re-delivered to the activity on flush. The activity is held through a WeakReference,
 * and requests are dropped when it is gone or is not a FragmentActivity.
 */
package org.belrito.iris.activity;

import android.app.Activity;
import android.content.res.Configuration;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DeferredDialogManager {

    /**
     * Filled only while paused and emptied at the end of flushPending.
     */
    private List<PendingDialog> pendingDialogs = new ArrayList<>();
    /**
     * Starts false, so a new manager treats its activity as resumed until markPaused.
     */
    private boolean paused;
    private boolean landingPageUpdated;
    private Configuration pendingConfig;
    private WeakReference<Activity> activityRef;

    // Wrapper for caching a pending dialog
    public static class PendingDialog {

        private Fragment fragment;
        private String tag;
        /**
         * Null when queued through showDialogWithTag; flushPending then uses the activity's
         * support fragment manager.
         */
        private FragmentManager manager;

        private PendingDialog(Fragment dialog, String tag) {
            fragment = dialog;
            this.tag = tag;
        }

        static PendingDialog create(Fragment dialog, FragmentManager manager, String tag) {
            return new PendingDialog(dialog, manager, tag);
        }

        static PendingDialog create(Fragment dialog, String tag) {
            return new PendingDialog(dialog, tag);
        }


        public FragmentManager getFragmentManager() {
            return manager;
        }

        Fragment getFragment() {
            return fragment;
        }

        public String getTag() {
            return tag;
        }

        private PendingDialog(Fragment dialog, FragmentManager manager, String tag) {
            this(dialog, tag);
            this.manager = manager;
        }
    }


    private DeferredDialogManager(Activity activity) {
        activityRef = new WeakReference<Activity>(activity);
    }


    public static DeferredDialogManager forActivity(Activity activity) {
        return new DeferredDialogManager(activity);
    }

    boolean isResumed() {
        return !paused;
    }


    boolean isLandingPageUpdated() {
        return landingPageUpdated;
    }


    /**
     * A change during a pause replaces any earlier cached one, so only the latest is re-applied.
     */
    public void storeConfiguration(Configuration newConfig) {

        Activity activity = activityRef.get();
        if (activity instanceof FragmentActivity) {
            if (!isResumed()) {
                // Cache this configuration change for re-applying on resume.
                pendingConfig = newConfig;
            } else {
                // Clear any previously cached configuration.
                pendingConfig = null;
            }
        }
    }


    public void markPaused() {
        paused = true;
    }


    public void flushPending() {

        // A flush without an earlier markPaused returns at once; the queue is empty then, because
        // requests made while not paused are shown immediately.
        if (!paused) {
            return;
        } else {
            // Cleared before re-showing so the configuration re-delivered below is not cached
            // again.
            paused = false;
        }

        Activity activity = activityRef.get();
        if (activity != null) {

            for (PendingDialog dialog : pendingDialogs) {
                Fragment fragment = dialog.getFragment();
                // A dialog with no stored manager requires the activity to be a BaseIrisActivity
                // for this cast.
                FragmentManager fragmentManager = dialog.getFragmentManager() == null ? ((BaseIrisActivity) activity).getSupportFragmentManager() : dialog.getFragmentManager();

                // Only DialogFragment entries are shown; any other Fragment is discarded by the
                // clear below.
                if (fragment instanceof DialogFragment) {
                    ((DialogFragment) fragment).show(fragmentManager, dialog.getTag());
                }
            }

            // Re-apply any cached configuration.
            if (pendingConfig != null) {
                // For a BaseIrisActivity this goes back through storeConfiguration, which, with
                // paused already false, sets pendingConfig to null.
                activity.onConfigurationChanged(pendingConfig);
            }
        }

        // Runs even when the activity has been collected, so dialogs queued for it are dropped.
        pendingDialogs.clear();
    }


    void setLandingPageUpdated(boolean updateLandingPage) {
        landingPageUpdated = updateLandingPage;
    }


    /**
     * Shows now when resumed, otherwise queues the dialog with this manager and tag for
     * flushPending.
     */
    public void showDialog(DialogFragment dialog, FragmentManager fragmentManager, String tag) {

        Activity activity = activityRef.get();
        if (activity instanceof FragmentActivity) {

            if (isResumed()) {
                dialog.show(fragmentManager, tag);
            } else {
                pendingDialogs.add(PendingDialog.create(dialog, fragmentManager, tag));
            }
        }
    }


    public void showDialogWithTag(DialogFragment dialog, String tag) {

        Activity activity = activityRef.get();
        if (activity instanceof FragmentActivity) {

            if (isResumed()) {
                dialog.show(((FragmentActivity) activity).getSupportFragmentManager(), tag);
            } else {
                pendingDialogs.add(PendingDialog.create(dialog, tag));
            }
        }
    }

}
