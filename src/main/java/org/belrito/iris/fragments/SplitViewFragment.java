/*
 * Runs as a full-screen dialog with two panes, a menu pane and a content pane, each with its own
 * toolbar, into which the host activity places child fragments. After the view is bound, the
 * arguments are read on a posted runnable, and fragmentId decides which screen opens and whether
 * the content pane shows. Back navigation pops the child back stack and dismisses the dialog once
 * only one entry is left. On tablets, a configuration change inflates the layout again and
 * reattaches the existing child fragments.
 */
package org.belrito.iris.fragments;

import app.log.Logger2;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrito.ucaas.beta.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.Utils;

public class SplitViewFragment extends BaseDialogFragment {
    private FrameLayout contentFrame;
    private FrameLayout menuFrame;
    private Toolbar menuToolbar;
    private Toolbar contentToolbar;
    private View splitView;
    private TextView noItemView;

    /**
     * Clears the content toolbar's menu and hides its title, subtitle, unread count and cancel
     * views so the next screen starts blank. The content pane stays visible only on a landscape
     * tablet.
     */
    private void resetToolbars() {
        contentToolbar.getMenu().clear();
        int [] views = new int[]{R.id.toolbar_title, R.id.toolbar_subtitle, R.id.unreadcount, R.id.toolbar_cancel};
        for(int i = 0; i < views.length; i ++) {
            View view = contentToolbar.findViewById(views[i]);
            if(view!=null) {
                view.setVisibility(View.GONE);
            }
        }
        setPanelsVisibility(!Utils.isLandscapeTablet() ? View.GONE : View.VISIBLE);
    }

    public Toolbar getContentToolbar() {
        return contentToolbar;
    }

    public Toolbar getMenuToolbar() {
        return menuToolbar;
    }

    // Views are looked up in the inflated split view, not in the given root
    public void bindViews(View root) {
        hideToolbarContents();

        // splitView must already be inflated, by createContentView or onConfigurationChanged,
        // before this runs.
        menuToolbar = (Toolbar) splitView.findViewById(R.id.menu_tool_bar);
        menuFrame = (FrameLayout) splitView.findViewById(R.id.menu_frame);
        contentToolbar = (Toolbar) splitView.findViewById(R.id.content_tool_bar);
        contentFrame = (FrameLayout) splitView.findViewById(R.id.content_frame);
        menuToolbar.setBackgroundColor(DynamicBranding.getBrandedColor(getContext(), R.color.PrimaryBackground));
        contentToolbar.setBackgroundColor(DynamicBranding.getBrandedColor(getContext(),R.color.PrimaryBackground));

        noItemView = (TextView) splitView.findViewById(R.id.no_item_view);
        noItemView.setTextColor(DynamicBranding.getBrandedColor(getContext(), R.color.DimmedText));
        noItemView.setBackgroundColor(DynamicBranding.getBrandedColor(getContext(), R.color.ControlBackground));
        noItemView.setText(R.string.no_message_selected);
    }

    public void setupMenuFragment() {

    }

    public void setupContentFragment() {

    }

    /**
     * Returns true when no child fragment has the tag, meaning the tag is still free.
     */
    public boolean isTagAvailable(String tag) {
        return getChildFragmentManager().findFragmentByTag(tag) == null;
    }

    public void openRequestedFragment(Bundle args) {
        // A missing key reads as 0, which matches no case, so nothing opens.
        int fragmentId = args.getInt("fragmentId");
        switch (fragmentId) {
            case 2008:
                // This case shows the content pane only on a landscape tablet; the other case
                // always shows it.
                setPanelsVisibility(!Utils.isLandscapeTablet() ? View.GONE : View.VISIBLE);
                ((HomeScreenActivity)getActivity()).showMessages(args, getChildFragmentManager());
                break;
            case 2009:
                setPanelsVisibility(View.VISIBLE);
                ((HomeScreenActivity)getActivity()).launchMessageScreen(args, getChildFragmentManager());
                break;
        }
    }

    public void navigateBack() {
        FragmentManager childFragmentManager = getChildFragmentManager();
        // With no back stack entries, this does nothing. With exactly one, it dismisses the dialog
        // instead of popping to an empty pane. With more, it pops at once so that findFragmentById
        // sees the new menu fragment before the toolbars are reset and a ContactListFragment
        // restores its own toolbar.
        if (childFragmentManager != null && childFragmentManager.getBackStackEntryCount() > 0) {
            if(childFragmentManager.getBackStackEntryCount() == 1) {
                this.dismiss();
                return;
            } else {
                getChildFragmentManager().popBackStackImmediate();
                Fragment frag = getChildFragmentManager().findFragmentById(R.id.menu_frame);
                if(frag!=null) {
                    resetToolbars();
                    if(frag instanceof ContactListFragment) {
                        ((ContactListFragment)frag).restoreToolbar(true);
                    }
                }
            }
        }
    }

    /**
     * Only the content pane is toggled; the menu pane and its toolbar are always visible.
     */
    public void setPanelsVisibility(int visibility) {
        this.contentToolbar.setVisibility(visibility);
        this.contentFrame.setVisibility(visibility);
    }

    public void setNavigation(Drawable drawable, View.OnClickListener onClickListener, boolean isContent) {
        Toolbar toolbar;
        // A null listener falls back to the defaults: the content toolbar goes back one step and
        // the menu toolbar closes the dialog. Both use the close content description.
        if (onClickListener == null) {
            if(isContent) {
                onClickListener = contentBackListener;
            } else {
                onClickListener = closeListener;
            }
        }
        if(isContent) {
            toolbar = contentToolbar;
        } else {
            toolbar = menuToolbar;
        }
        toolbar.setNavigationIcon(drawable);
        toolbar.setNavigationOnClickListener(onClickListener);
        toolbar.setNavigationContentDescription(getString(R.string.ctd_close));
    }

    public void setupListeners() {

    }

    /**
     * Used only to defer openRequestedFragment until after onViewCreated returns.
     */
    private Handler handler = new Handler();

    View.OnClickListener contentBackListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            navigateBack();
        }
    };

    View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            SplitViewFragment.this.dismiss();
        }
    };

    @Override
    public View createContentView(LayoutInflater inflater, @Nullable ViewGroup viewGroup, @Nullable Bundle bundle) {
        splitView = inflater.inflate(R.layout.fragment_split_view, null, false);
        return splitView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only tablets rebuild. Children are detached and the transaction is executed at once so
        // their views are removed before the layout is inflated again. After rebinding, they are
        // reattached. A content fragment forces the pane visible, overriding the setting made for
        // the menu fragment. State loss is allowed so this also works after state has been saved.
        if(getResources().getBoolean(R.bool.isTablet)) {
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            Fragment frag = getChildFragmentManager().findFragmentById(R.id.menu_frame);
            Fragment content = getChildFragmentManager().findFragmentById(R.id.content_frame);
            if(frag!=null) {
                fragmentTransaction.detach(frag);
            }
            if(content!=null) {
                fragmentTransaction.detach(content);
            }
            fragmentTransaction.commitAllowingStateLoss();
            getChildFragmentManager().executePendingTransactions();
            splitView = inflateContentView();
            bindViews(splitView);
            fragmentTransaction = getChildFragmentManager().beginTransaction();
            if(frag!=null) {
                setPanelsVisibility(Utils.isLandscapeTablet() ?View.VISIBLE : View.GONE);
                fragmentTransaction.attach(frag);}
            if(content!=null) {
                setPanelsVisibility(View.VISIBLE);
                fragmentTransaction.attach(content);}
                    fragmentTransaction.commitAllowingStateLoss();
                    getChildFragmentManager().executePendingTransactions();
                }}
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger2.debug("SplitViewFragment", "Launching SplitViewFragment");
        // Shows the dialog without a frame, using the app dialog theme.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppDialogTheme);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Pops every child back stack entry by name, inclusively, before dismissing. Any exception
        // is logged so that the dismissal still goes through.
        try {
            for (int i = 0; i < getChildFragmentManager().getBackStackEntryCount(); i ++) {
                FragmentManager.BackStackEntry entry = getChildFragmentManager().getBackStackEntryAt(i);
                getChildFragmentManager().popBackStack(entry.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        } catch (Exception e) {
            Logger2.errorWithCause("SplitViewFragment", "onDismiss --", e);
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger2.debug("SplitViewFragment", "onViewCreated");
        bindViews(view);
        setupMenuFragment();
        setupListeners();
        setupContentFragment();
        // Posted so the requested screen opens after view setup has finished; with no arguments,
        // nothing opens.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                Bundle arguments = SplitViewFragment.this.getArguments();
                if (arguments != null) {
                    SplitViewFragment.this.openRequestedFragment(arguments);
                }
            }
        });
    }
}
