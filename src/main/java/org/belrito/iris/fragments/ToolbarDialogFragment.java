/*
 * A frameless dialog with a branded toolbar whose back arrow closes it, and which hosts a contact
 * profile fragment in its content frame. createContentView inflates the layout and sets up the
 * toolbar. onViewCreated runs the overridable hooks and registers this dialog as a network
 * listener, and posts showContactDetail so the profile is added after the current message. The
 * listener is removed in onDestroyView, and each notification it receives is shown through
 * showNotification.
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
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.belrito.ucaas.beta.R;

import app.ui2.DataReceiver;

import org.belrito.iris.datamodel.Notification2;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.Utils;

/**
 * Subclasses can override the empty hooks onInitViews, onViewsReady and onDataReady, which
 * onViewCreated calls in that order.
 */
public class ToolbarDialogFragment extends BaseDialogFragment implements DataReceiver {
    private Toolbar toolbar;
    private View rootView;
    private RelativeLayout toolBarRoot;
    private Handler handler5 = new Handler();
    /**
     * The "nativeContact" argument selects ContactProfileFragment; otherwise
     * ContactProfileFragment2 is used. The arguments are set before commit, and
     * executePendingTransactions attaches the child at once. Nothing happens once the dialog is no
     * longer added.
     */
    private void showContactDetail(Bundle bundle) {
        Fragment contactFragment;
        boolean nativeContact = bundle.getBoolean("nativeContact", false);
        if (nativeContact) {
            contactFragment = new ContactProfileFragment();
        } else {
            contactFragment = new ContactProfileFragment2();
        }

        if (isAdded()) {
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.content_frame, contactFragment, "ContactDetailDialogFragment");
            contactFragment.setArguments(bundle);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commitAllowingStateLoss();
            getChildFragmentManager().executePendingTransactions();
        }
    }


    /**
     * Hides the toolbar's cancel view each time it is called, before returning the toolbar.
     */
    public Toolbar getToolbar() {
        TextView toolbarCancel = toolbar.findViewById(R.id.toolbar_cancel);
        if (toolbarCancel != null) {
            toolbarCancel.setVisibility(View.GONE);
        }
        return toolbar;
    }

    /**
     * A null listener is replaced by one that dismisses the dialog.
     */
    public void setNavigationIcon(Drawable icon, View.OnClickListener onClick) {
        if (onClick == null) {
            onClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            };
        }
        toolbar.setNavigationIcon(icon);
        toolbar.setNavigationOnClickListener(onClick);
    }

    public void onDataReady() {
    }

    public void onViewsReady() {
    }

    public void onInitViews(View rootView) {
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_main_dialog, null, false);
        toolBarRoot = rootView.findViewById(R.id.tool_bar_root);
        toolbar = rootView.findViewById(R.id.content_tool_bar);
        toolbar.setBackgroundColor(DynamicBranding.getBrandedColor(getContext(), R.color.PrimaryBackground));
        setToolbar(toolbar);
        toolbar.setNavigationContentDescription(getString(R.string.close));
        // Outside taps don't close the dialog; only the navigation icon or code does.
        getDialog().setCanceledOnTouchOutside(false);
        setNavigationIcon(Utils.getTintedDrawable(R.drawable.ic_arrow_back,
                R.color.PrimaryText), null);
        return rootView;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger2.debug("ContactDetailDialogFragment", "Launching ContactDetailDialogFragment");

        setStyle(STYLE_NO_FRAME, R.style.AppDialogTheme);
    }

    @Override
    public void onDestroyView() {
        // Removes the listener that attachToolbar registered.
        removeNetworkListener(this);
        super.onDestroyView();
    }

    public void attachToolbar() {
        registerNetworkListener(this);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Posting delays the profile until after onViewCreated returns, so the hooks and listener
        // registration run first. Without arguments no profile is added.
        handler5.post(new Runnable() {
            @Override
            public void run() {
                Bundle args = getArguments();
                if (args != null) {
                    showContactDetail(args);
                }
            }
        });

        onInitViews(view);
        attachToolbar();
        onViewsReady();
        onDataReady();
    }

    /**
     * Each notification from the network listener is shown directly through showNotification.
     */
    @Override
    public void onDataReceived(Notification2 info) {
        showNotification(info);
    }
}
