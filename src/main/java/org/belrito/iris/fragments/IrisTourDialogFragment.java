/*
 * Shows the app tutorial as a local HTML page inside a frameless dialog's WebView. The page gets
 * its localized titles, descriptions, button labels and branded colors through a JavaScript bridge
 * registered as "Android", and calls back when the tour ends. On completion, a dialog opened from
 * any other activity just dismisses. Inside IrisTourActivity it also updates the welcome-screen
 * preference, starts the login flow and finishes the activity. A dismiss listener supplied by the
 * caller is attached to the dialog and also forwarded from onDismiss.
 */
package org.belrito.iris.fragments;

import app.analytics.AnalyticsTracker;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.belrito.ucaas.beta.R;

import org.belrito.iris.activity.IrisTourActivity;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.ExternalLinkWebViewClient;
import org.belrito.iris.util.LoginHelper;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

public class IrisTourDialogFragment extends BaseDialogFragment {
    public final static String TAG = IrisTourDialogFragment.class.getSimpleName();

    private WebView tourWebView;
    private DialogInterface.OnDismissListener dismissListener;
    private View rootView;

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    class TourJsBridge {
        @JavascriptInterface
        public String getTourTitle(int position) {
            // Page positions are zero-based, while resource names are one-based: position 0 looks
            // up tutorial_page1_title.
            String resName = "tutorial_page" + (position + 1) + "_title";
            int resId = getResources().getIdentifier(resName, "string", getAppContext().getPackageName());
            return getResources().getString(resId);
        }

        @JavascriptInterface
        public String getTourDescription(int position) {
            String resName = "tutorial_page" + (position + 1) + "_description";
            int resId = getResources().getIdentifier(resName, "string", getAppContext().getPackageName());
            return getResources().getString(resId);
        }

        @JavascriptInterface
        public String getSkipText() {
            // The dismiss button reads Skip during the first-run tour and Close when the tour is
            // opened from elsewhere.
            return getResources().getString(isInTour() ? R.string.skip : R.string.close);
        }

        @JavascriptInterface
        public String getGetStartedText() {
            return getResources().getString(R.string.get_started);
        }

        @JavascriptInterface
        public void tourCompleted(int lastPageIdx) {
            onTourCompleted(lastPageIdx);
        }

        @JavascriptInterface
        public String getInActiveDotColor() {
            // Integer.toHexString gives the ARGB value with alpha first, so for example 0xFF3366CC
            // becomes "#ff3366cc".
            return "#" + Integer.toHexString(DynamicBranding.getBrandedColor(getAppContext(), R.color.inactivedotcolor));
        }

        @JavascriptInterface
        public String getPrimaryButtonColor() {
            return "#" + Integer.toHexString(DynamicBranding.getBrandedColor(getAppContext(), R.color.PrimaryButton));
        }

        @JavascriptInterface
        public String getPrimaryButtonReverseColor() {
            return "#" + Integer.toHexString(DynamicBranding.getBrandedColor(getAppContext(), R.color.PrimaryButtonReverse));
        }
    }

    private boolean isInTour() {
        return getActivity() != null && getActivity() instanceof IrisTourActivity;
    }

    public void onTourCompleted(int lastPageIdx) {
        if (isInTour() == false) {
            dismiss();
        }
        else {
            // Stored as false before login starts, so later launches can read that the welcome
            // tour has already been completed.
            PreferenceUtil.putBooleanPref("key_welcome_screen", false);
            // Access-code login is chosen only in UCaaS mode with self-activation enabled and the
            // SELF_ACTIVATION preference unset or false.
            if (Utils.isUcaasMode() && Utils.isSelfActivationEnabled() && !PreferenceUtil.getBooleanPref("SELF_ACTIVATION", false)) {
                LoginHelper.startWithAccessCode(getActivity());
            }
            else {
                LoginHelper.start(getActivity());
            }
            dismiss();
            // The tour activity is finished after login is started, so it does not stay behind the
            // login screen.
            getActivity().finish();
        }
    }

    @SuppressLint("JavascriptInterface")
    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_iris_tour, null, false);
        // The listener must be set before the content view is created, because this is the only
        // point where it is attached to the dialog.
        if (dismissListener != null) {
            getDialog().setOnDismissListener(dismissListener);
        }
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsTracker.getInstance().trackScreen("Tutorial");
        setStyle(STYLE_NO_FRAME, R.style.AppDialogTheme);
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialogInterface);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tourWebView = (WebView) view.findViewById(R.id.loadTour);
        // The page's scripts reach TourJsBridge under the name "Android". The bridge is added
        // before loadUrl so the loaded page can see it.
        tourWebView.addJavascriptInterface(new TourJsBridge(), "Android");
        tourWebView.getSettings().setUseWideViewPort(true);
        tourWebView.getSettings().setLoadWithOverviewMode(true);
        tourWebView.getSettings().setJavaScriptEnabled(true);
        tourWebView.getSettings().setBuiltInZoomControls(false);
        tourWebView.getSettings().setSupportZoom(false);
        tourWebView.setBackgroundColor(Color.TRANSPARENT);
        tourWebView.setWebViewClient(new ExternalLinkWebViewClient(getActivity()));
        tourWebView.loadUrl("file:///android_asset/tutorial.html");
        // The dialog's toolbar is hidden because the page draws its own Skip/Close and Get Started
        // buttons.
        setToolbarVisibility(View.GONE);
    }
}
