/*
 * Hosts child screens inside a dialog that owns a replaceable toolbar. When the view is ready, a
 * posted task reads the arguments, passes them to dispatchFragmentAction, and that method asks
 * HomeScreenActivity to open the matching screen in this dialog's child fragment manager. With no
 * arguments on an ARC device, the activity restores child fragments instead. The shared fragmentId
 * field and a 500 ms reset task on one Handler make the dialog ignore a repeat of the same id that
 * arrives before the reset runs.
 */
package org.belrito.iris.fragments;

import app.log.Logger2;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.belrito.ucaas.beta.R;

import java.util.ArrayList;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.Utils;

public class CommonDialogFragment extends BaseDialogFragment {
    private View dialogView;
    private Toolbar toolbar;
    private RelativeLayout toolbarContainer;
    /**
     * Built with no Looper argument, so it posts to the looper of the thread that constructs the
     * fragment.
     */
    private Handler handler = new Handler();
    public int fragmentId = 0;
    /**
     * Resets fragmentId to 0 so the same id can be dispatched again. It is posted 500 ms after
     * each accepted dispatch and removed in onDestroy.
     */
    private Runnable clearFragmentIdTask = new Runnable() {
        @Override
        public void run() {
            Logger2.debug("CommonDialogFragment", "Processed fragmentId " + fragmentId);
            fragmentId = 0;
        }
    };

    public Toolbar getToolbar() {
        // Every call hides the toolbar_cancel child, so callers always get the toolbar without its
        // cancel text.
        TextView tv = (TextView) toolbar.findViewById(R.id.toolbar_cancel);

        if (tv != null) {
            tv.setVisibility(View.GONE);
        }

        return toolbar;
    }

    public void setToolbar2(Toolbar tb) {
        // Clears the container first so the new toolbar replaces the old one instead of stacking
        // beside it. The branded background and the setToolbar call are then applied to the new
        // one.
        toolbarContainer.removeAllViews();
        toolbarContainer.addView(tb);
        toolbar = tb;
        toolbar.setBackgroundColor(DynamicBranding.getBrandedColor(getContext(), R.color.PrimaryBackground));
        setToolbar(toolbar);
    }

    public void dispatchFragmentAction(Bundle mBundle) {
        // Bundle.getInt returns 0 when the key is missing. While fragmentId is also 0, such a
        // bundle matches and returns early, so nothing is dispatched.
        final int id = mBundle.getInt("fragmentId");
        final String TAG = "CommonDialogFragment";

        // Duplicate guard. If 2004 is dispatched and 2004 arrives again within 500 ms, the second
        // call returns here. After clearFragmentIdTask sets fragmentId to 0, 2004 is accepted
        // again.
        if (fragmentId == id) {
            Logger2.debug(TAG, "Processing fragmentId " + fragmentId);
            return;
        }
        else {
            fragmentId = id;
            Logger2.debug(TAG, "Process fragmentId " + fragmentId);
            // Removing the pending reset before reposting restarts the 500 ms window from this
            // dispatch.
            handler.removeCallbacks(clearFragmentIdTask);
            handler.postDelayed(clearFragmentIdTask, 500);
        }

        // Each case casts getActivity() to HomeScreenActivity, so the host activity must be that
        // type and still attached.
        switch (id) {
            case 2001:
                final ArrayList calleeNrs = (ArrayList) mBundle.getSerializable("participantList");
                ((HomeScreenActivity) getActivity()).showGroupMemberList(calleeNrs, getChildFragmentManager());
                break;
            case 2002:
                ((HomeScreenActivity) getActivity()).showDialpadFragment(mBundle, getChildFragmentManager());
                break;
            case 2003:
                ((HomeScreenActivity) getActivity()).launchNewCall(mBundle, getChildFragmentManager());
                break;
            case 2004:
                ((HomeScreenActivity) getActivity()).showCallsScreen(mBundle, getChildFragmentManager());
                break;
            case 2005:
                ((HomeScreenActivity) getActivity()).showAnywhereScreen(mBundle, getChildFragmentManager());
                break;
            case 2006:
                ((HomeScreenActivity) getActivity()).launchSettingsFragment(mBundle, getChildFragmentManager());
                break;
            case 2007:
                ((HomeScreenActivity) getActivity()).launchMainFragment(getChildFragmentManager());
                break;
            case 2010:
                ((HomeScreenActivity) getActivity()).launchContactProfile(mBundle, getChildFragmentManager());
                break;
            case 2011:
                ((HomeScreenActivity) getActivity()).showNativeContactDetails(mBundle, getChildFragmentManager());
                break;
            case 2012:
                ((HomeScreenActivity) getActivity()).launchConferenceParticipants(mBundle, getChildFragmentManager());
                break;
            case 2013:
                ((HomeScreenActivity) getActivity()).launchDialingService(getChildFragmentManager());
                break;
            default:
                // Ids with no case go to launchFragment along with the bundle's "position". It
                // defaults to -1 when absent.
                final int position = mBundle.getInt("position", -1);
                ((HomeScreenActivity) getActivity()).launchFragment(position, id, getChildFragmentManager(), null);
        }
    }

    public void setNavigationIcon(Drawable navigationIcon, final View.OnClickListener clickListener) {
        View.OnClickListener actionListener = clickListener;

        // A null listener falls back to popping the activity back stack with popBackStack2(true).
        if (clickListener == null) {
            actionListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((HomeScreenActivity) getActivity()).popBackStack2(true);
                }
            };
        }

        // Uses the toolbar field, so createContentView or setToolbar2 must have set it first.
        toolbar.setNavigationIcon(navigationIcon);
        toolbar.setNavigationOnClickListener(actionListener);
    }


    @Nullable
    @Override
    public View createContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent; the returned view becomes the dialog content.
        dialogView = inflater.inflate(R.layout.fragment_main_dialog, null, false);
        toolbarContainer = (RelativeLayout) dialogView.findViewById(R.id.tool_bar_root);
        toolbar = (Toolbar) dialogView.findViewById(R.id.content_tool_bar);
        toolbar.setBackgroundColor(DynamicBranding.getBrandedColor(getContext(), R.color.PrimaryBackground));
        setToolbar(toolbar);
        // Touches outside the dialog do not dismiss it.
        getDialog().setCanceledOnTouchOutside(false);
        Drawable mToolBarBackIcon = Utils.getTintedDrawable(2131230823, R.color.PrimaryText);
        // Passing null installs the default back-stack listener from setNavigationIcon.
        setNavigationIcon(mToolBarBackIcon, null);
        return dialogView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger2.debug("CommonDialogFragment", "Launching CommonDialogFragment");
        // A theme of 0 lets DialogFragment choose the default theme for the no-title style.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public void onDestroy() {
        // Drops a pending reset so it cannot run after the fragment is destroyed.
        handler.removeCallbacks(clearFragmentIdTask);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The hooks run in this fixed order before any dispatch, because the dispatch below is
        // posted and runs later.
        onViewInitialized(view);
        onToolbarReady();
        onSetupContent();
        onDialogReady();
        // Starts a reset window even when no dispatch happens. An accepted dispatch removes and
        // reposts this task.
        handler.postDelayed(clearFragmentIdTask, 500);

        handler.post(new Runnable() {
            @Override
            public void run() {
                final Bundle mBundle = getArguments();

                if (mBundle != null) {
                    dispatchFragmentAction(mBundle);
                }
                else {
                    // Only when there are no arguments and the device is ARC does the activity
                    // restore child fragments. The activity null check guards against detachment
                    // before the post runs.
                    if (Utils.isArcDevice()) {
                        if (getActivity() != null) {
                            ((HomeScreenActivity) getActivity()).restoreFragments(getChildFragmentManager());
                        }
                    }
                }
            }
        });
    }

    /**
     * Hook run first from onViewCreated; empty by default.
     *
     * @param rootView root view of the dialog
     */
    public void onViewInitialized(View rootView) {
    }

    /**
     * Hook run from onViewCreated; empty by default.
     */
    public void onToolbarReady() {
    }

    /**
     * Hook run last from onViewCreated; empty by default.
     */
    public void onDialogReady() {
    }

    /**
     * Hook run from onViewCreated; empty by default.
     */
    public void onSetupContent() {
    }
}
