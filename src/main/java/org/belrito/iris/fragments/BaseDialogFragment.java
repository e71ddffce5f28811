/*
 * Wraps each subclass's content in a shared dialog frame that holds a toolbar, a call-in-progress
 * bar, a network error bar and a sliding notification layer. onCreateView inflates the frame and
 * binds the shared views to fields. Only then does it ask the subclass for content through
 * createContentView, so subclasses can use the toolbar setters while building it. onViewCreated
 * sets the window flags, the call bar and the notification layer, onResume sizes the window, and
 * onConfigurationChanged may replay onViewCreated. Phones and tablets differ in window size,
 * back-key handling, dialog style, call bar and notification listeners.
 */
package org.belrito.iris.fragments;

import app.log.Logger2;
import app.call.impl.CallingModuleManager;
import app.ui2.DataReceiver;
import app.contacts.NetworkState;
import app.contacts.SystemNotificationManager;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.belrito.ucaas.beta.R;

import org.belrito.iris.activity.BaseIrisActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.activity.SystemNotificationsActivity;
import org.belrito.iris.customviews.SlidingLayer;
import org.belrito.iris.datamodel.Notification2;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class BaseDialogFragment extends DialogFragment {
    private static final String TAG = "BaseDialogFragment";
    /**
     * Built at most once per instance and only on tablets; the null check in onCreateView stops a
     * recreated view from building another listener.
     */
    private DialogInterface.OnKeyListener keyListener;
    protected ViewGroup callProgressContainer;
    private ViewGroup toolbarRoot;
    private TextView toolbarTitle;
    private TextView toolbarActionButton;
    private ImageView toolbarCloseButton;
    private ViewGroup dialogContainer;
    private SlidingLayer slidingLayer;
    private ImageView cancelButton;
    private TextView notificationText;
    private TextView moreButton;
    private TextView notificationCount;
    private RelativeLayout networkErrorBar;
    private View notificationPanel;
    /**
     * The no-argument Handler binds to the looper of the thread that creates the fragment. It
     * carries only the delayed listener registration, and removeNetworkListener clears every
     * message pending on it.
     */
    private Handler handler = new Handler();
    /**
     * The language at construction time; onConfigurationChanged compares the current locale
     * against it to detect a switch, then stores the new value.
     */
    private String language = Locale.getDefault().getLanguage();

    /**
     * Click listener for the toolbar close button, the call progress bar
     * and the notification layer
     */
    private View.OnClickListener contentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Dispatches on the view id, so one listener serves the close button, the call bar and
            // the notification controls; any other id does nothing.
            switch (view.getId()) {
                case R.id.toolbar_close:
                    dismiss();
                    break;

                // Cancel only toggles the layer, while the panel and the more link also open the
                // full notification list.
                case R.id.cancel:
                    toggleNotificationPanel();
                    break;

                case R.id.notificationPanel:
                case R.id.more:
                    toggleNotificationPanel();
                    startActivity(new Intent(getActivity(), SystemNotificationsActivity.class));
                    break;

                case R.id.call_progress_bar:
                    // With no active call a tap on the bar does nothing; otherwise the dialogs are
                    // dismissed before the call screen is requested.
                    if (CallingModuleManager.getInstance().isCallInProgress()) {
                        if (getActivity() instanceof HomeScreenActivity)
                            ((HomeScreenActivity) getActivity()).dismissAllDialogs(getActivity().getSupportFragmentManager());
                        else
                            dismissAllowingStateLoss();
                        CallingModuleManager.getInstance().showCallScreen();
                    }
                    break;
            }
        }
    };

    /**
     * Default navigation click listener for toolbars
     */
    private View.OnClickListener navigationClickListener = new View.OnClickListener() {
        // Assumes the host is HomeScreenActivity; setNavigationIcon falls back to this listener
        // when it is given none.
        @Override
        public void onClick(View view) {
            ((HomeScreenActivity) getActivity()).popBackStack2(true);
        }
    };

    /**
     * On tablets, returns false once a second BaseDialogFragment is found
     */
    private boolean isOtherBaseDialogOpen() {
        // On phones the result is always true. On tablets BaseDialogFragments in the fragment list
        // are counted: for example [Home, DialogA] gives a count of 1 and returns true, while
        // [DialogA, DialogB] returns false on reaching the second. A null list counts as true.
        Logger2.debug(TAG, "allLandingPageUpdate");
        if (getActivity().getResources().getBoolean(R.bool.isTablet)) {
            List<Fragment> fragmentList = getActivity().getSupportFragmentManager().getFragments();
            if (fragmentList == null) {
                return true;
            }
            int count = 0;
            for (Fragment fragment : fragmentList) {
                if (fragment != null && fragment instanceof BaseDialogFragment) {
                    count++;
                    if (count == 2) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private void dismissAllAndRefreshLanding() {
        // A HomeScreenActivity host refreshes its landing fragments and dismisses every dialog in
        // its fragment manager; any other host closes only this dialog.
        if (getActivity() != null && getActivity() instanceof HomeScreenActivity) {
            Logger2.debug(TAG, "Dismiss all base dialog and update landing page");
            ((HomeScreenActivity) getActivity()).refreshFragmentsAfterDialog(true);
            ((HomeScreenActivity) getActivity()).dismissAllDialogs(getActivity().getSupportFragmentManager());
        } else {
            Logger2.debug(TAG, "dismissAllowingStateLoss");
            dismissAllowingStateLoss();
        }
    }

    private void toggleNotificationPanel() {
        // Routed through runOnUiThreadIfActive, so callers on any thread can use it, and nothing
        // happens once the fragment is detached.
        runOnUiThreadIfActive(() -> toggleSlidingLayer());
    }

    private void toggleSlidingLayer() {
        if (slidingLayer.isOpened()) {
            slidingLayer.closeLayer(true);
        } else {
            slidingLayer.openLayer(true);
        }
    }

    /**
     * A non-null notification opens the layer if it is closed and fills it in; null closes an open
     * layer, so passing null clears the panel.
     */
    private void showNotificationInSnackbar(final Notification2 bean) {
        Logger2.verbose(TAG, "Opening the Notification in the Snackbar");
        if (bean != null) {
            if (!slidingLayer.isOpened()) {
                toggleNotificationPanel();
            }
            bindNotification(bean);
        }
        else {
            if (slidingLayer.isOpened()) {
                toggleNotificationPanel();
            }
        }
    }

    private void updateWindowSize() {
        // Needs a non-null dialog, so it must only run while the dialog exists.
        Window window = getDialog().getWindow();
        if (window == null) return;

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        WindowManager.LayoutParams params = window.getAttributes();
        //Setting the params.width and params.height in Tablet
        if (getResources().getBoolean(R.bool.isTablet) && !(this instanceof SplitViewFragment)) {
            // Integer division truncates before scaling. A width of 1080 gives 1080/100 = 10,
            // times 70 = 700 px rather than 756, and a height of 1920 gives 19 * 80 = 1520.
            // SplitViewFragment keeps its own size.
            params.width = (metrics.widthPixels / 100) * 70;
            params.height = (metrics.heightPixels / 100) * 80;
        } else if(!getResources().getBoolean(R.bool.isTablet) && Utils.isArcDevice())  {
            params.width = metrics.widthPixels;
            params.height = metrics.heightPixels;
        }
        window.setAttributes(params);
    }

    /**
     * Setup Notification relative layer
     */
    private void setupNotificationViews() {
        // Sticks the sliding layer to bottom of view
        slidingLayer.setStickTo(-5);

        //Sets the sliding layer height
        RelativeLayout.LayoutParams notificationLayerParams = (RelativeLayout.LayoutParams) slidingLayer.getLayoutParams();
        // The layer spans the full width, and its fixed height comes from the layer_height
        // dimension.
        notificationLayerParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        notificationLayerParams.height = getResources().getDimensionPixelSize(R.dimen.layer_height);
        // Set to show from bottom of the parent layout
        notificationLayerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        slidingLayer.setLayoutParams(notificationLayerParams);

        Drawable drawable = cancelButton.getDrawable();
        if (drawable != null) {
            // mutate gives this ImageView its own drawable state, so the tint does not recolor
            // other views that share the same resource drawable.
            drawable = drawable.mutate();
            Utils.tintDrawableWith(drawable, R.color.TertiaryContentText);
        }
        cancelButton.setOnClickListener(contentClickListener);
        notificationPanel.setOnClickListener(contentClickListener);
        moreButton.setOnClickListener(contentClickListener);
        moreButton.getPaint().setUnderlineText(true);
    }

    /**
     * Update Notification UI
     */
    private void bindNotification(Notification2 systemNotificationBean) {
        notificationText.setText(systemNotificationBean.getMessage());
        // The badge count comes from SystemNotificationManager rather than the bean; a count of
        // zero hides the badge.
        if (SystemNotificationManager.getInstance().getCount() > 0) {
            notificationCount.setVisibility(View.VISIBLE);
            notificationCount.setText(String.format(getString(R.string.notification_count), SystemNotificationManager.getInstance().getCount()));
        } else {
            notificationCount.setVisibility(View.GONE);
        }
        // Only these two ids show the cancel button; every other id hides it, so for them the
        // layer can only be closed another way.
        if (systemNotificationBean.getId() == 1012 || systemNotificationBean.getId() == 1018) {
            cancelButton.setVisibility(View.VISIBLE);
        } else {
            cancelButton.setVisibility(View.GONE);
        }
    }

    /**
     * Registers System notification listener
     */
    void registerNetworkListener(final DataReceiver receiver) {
        // Tablets never register. On phones registration waits one second, and a
        // removeNetworkListener call within that second drops it, because it clears the handler
        // queue.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            handler.postDelayed(() -> SystemNotificationManager.getInstance().registerListener(receiver), 1000);
        }
    }

    /**
     * Called from onCreateView with the real inflater, container and state, and again from
     * inflateContentView with nulls. Implementations must therefore accept a null container and
     * bundle and may run more than once; a null return leaves the container empty.
     */
    public abstract View createContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState);

    public void applyStatusBarColor(int color) {
        // With no dialog, for example before it is created, nothing is applied.
        if (getDialog() == null) return;

        Window window = getDialog().getWindow();

        // The translucent flag is cleared and the system-bar background flag is added because
        // setStatusBarColor has no visible effect without them. The argument is a color resource
        // id resolved through DynamicBranding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(DynamicBranding.getBrandedColor(getContext(), color));
        }

        // FLAG_SECURE is only ever added, never cleared, so once set it stays on the window for
        // every later call.
        if (getResources().getBoolean(R.bool.disable_screenshot))
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * Hides the root and removes its children, including the default title and action views;
     * setToolbar has to add content back before it shows again.
     */
    public void hideToolbarContents() {
        setToolbarVisibility(View.GONE);
        //Clear title and menu items
        if (toolbarRoot.getChildCount() > 0)
            toolbarRoot.removeAllViews();
    }

    void sendTitleAccessibilityEvent() {
        if (toolbarTitle != null)
            toolbarTitle.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }

    protected Context getAppContext() {
        // Returns null while detached, so callers must check the result.
        return getActivity() != null ? getActivity().getApplicationContext() : null;
    }

    public BaseIrisActivity getBaseActivity() {
        return (BaseIrisActivity) getActivity();
    }

    public void inflateToolbarMenu(Toolbar toolbar, int res_id, Toolbar.OnMenuItemClickListener listener) {
        // Clearing first keeps repeated calls from stacking items from several menu resources.
        if (toolbar.getMenu() != null)
            toolbar.getMenu().clear();
        toolbar.inflateMenu(res_id);
        toolbar.setOnMenuItemClickListener(listener);
    }

    public void setNetworkErrorVisible(boolean online) {
        // The parameter means connectivity: true hides the bar, false shows it.
        networkErrorBar.setVisibility(online ? View.GONE : View.VISIBLE);
    }

    void removeNetworkListener(final DataReceiver receiver) {
        // isAdded is checked first because getResources throws on a detached fragment.
        // removeCallbacksAndMessages(null) also drops a registration still pending from
        // registerNetworkListener.
        if (isAdded() && !getResources().getBoolean(R.bool.isTablet)) {
            handler.removeCallbacksAndMessages(null);
            SystemNotificationManager.getInstance().unregisterListener(receiver);
        }
    }

    @Override
    public void dismiss() {
        // dismissAllowingStateLoss lets dismissal run after state is saved without throwing. The
        // landing refresh then happens only under a HomeScreenActivity when isOtherBaseDialogOpen
        // is true. After that, a NewCallFragment found under its tag refreshes its list.
        Logger2.debug(TAG,"Dismiss dialog");
        dismissAllowingStateLoss();

        if (getActivity() != null && getActivity() instanceof HomeScreenActivity && isOtherBaseDialogOpen())
            ((HomeScreenActivity) getActivity()).refreshFragmentsAfterDialog(true);

        Fragment newCallDialog = getActivity() != null ? getActivity().getSupportFragmentManager().findFragmentByTag(NewCallFragment.TAG) : null;
        if (newCallDialog != null && newCallDialog instanceof NewCallFragment) {
            ((NewCallFragment)newCallDialog).refreshList();
        }
    }

    public View inflateContentView() {
        // The container is cleared first so the new content replaces the old one instead of
        // stacking; content is built with a null container and null state.
        if (dialogContainer.getChildCount() > 0) {
            dialogContainer.removeAllViews();
        }

        View view = createContentView(LayoutInflater.from(getContext()), null, null);
        //Content view should consist the dialog container
        if (view != null)
            dialogContainer.addView(view);
        return view;
    }

    protected void runOnUiThreadIfActive(Runnable runnable) {
        // A null runnable or a detached fragment drops the work. runOnUiThread runs it at once
        // when already on the UI thread and posts it otherwise.
        if(getActivity() != null && runnable != null){
            getActivity().runOnUiThread(runnable);
        }
    }
    /**
     * Three dot options tint
     */
    public void tintOverflowMenuIcon() {

        final ViewGroup decorView = (ViewGroup) getDialog().getWindow().getDecorView();
        // The overflow button exists only after the toolbar is laid out, so the search runs in a
        // global layout callback; getDialog must be non-null here.
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ArrayList<View> outViews = new ArrayList<View>();
                // Matches views by content description against the "more" string, and only the
                // first match is styled.
                decorView.findViewsWithText(outViews, getResources().getString(R.string.more),
                        View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
                // Returns without removing the listener, so the search repeats on every layout
                // pass until a match appears.
                if (outViews.isEmpty()) {
                    return;
                }
                // Both image classes are handled because the overflow view may be either one; a
                // match of another type is skipped, but the listener is still removed.
                if (outViews.get(0) instanceof AppCompatImageView) {
                    AppCompatImageView overflowMenuImage = (AppCompatImageView) outViews.get(0);
                    //Setting the menu image padding
                    overflowMenuImage.setPadding((int) getResources().getDimension(R.dimen.overflow_menu_left_margin), 0,
                            (int) getResources().getDimension(R.dimen.overflow_menu_right_margin), 0);
                    overflowMenuImage.setColorFilter(DynamicBranding.getBrandedColor(getContext(), R.color.PrimaryText), PorterDuff.Mode.SRC_ATOP);
                } else if (outViews.get(0) instanceof AppCompatImageButton) {
                    AppCompatImageButton overflowMenuImage = (AppCompatImageButton) outViews.get(0);
                    //Setting the menu image padding
                    overflowMenuImage.setPadding((int) getResources().getDimension(R.dimen.overflow_menu_left_margin), 0,
                            (int) getResources().getDimension(R.dimen.overflow_menu_right_margin), 0);
                    overflowMenuImage.setColorFilter(DynamicBranding.getBrandedColor(getContext(), R.color.PrimaryText), PorterDuff.Mode.SRC_ATOP);
                }
                // Removed after the first match, so the styling runs once.
                decorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    public void setToolbarBackgroundColor(int resId) {
        toolbarRoot.setBackgroundColor(DynamicBranding.getBrandedColor(getContext(), resId));
    }

    /**
     * Set and adds the tool bar
     */
    public void setToolbar(Toolbar toolbar) {
        // Drops every child, including the default title and action views. The toolbar is then
        // detached from its current parent, which must be non-null, because addView throws for a
        // view that already has a parent.
        toolbarRoot.removeAllViews();
        ((ViewGroup) toolbar.getParent()).removeView(toolbar);
        toolbarRoot.addView(toolbar);
        setToolbarBackgroundColor(R.color.PrimaryBackground);
    }

    /**
     * Values other than 1 and 2 are ignored, and a null target is skipped.
     */
    public void setActionClickListener(int type, View.OnClickListener listener) {
        // 2 targets the action button, 1 the close icon
        if (type == 2) {
            if (toolbarActionButton != null)
                toolbarActionButton.setOnClickListener(listener);
        } else if (type == 1) {
            if (toolbarCloseButton != null)
                toolbarCloseButton.setOnClickListener(listener);
        }
    }

    public void setActionText(int resId) {
        if (toolbarActionButton != null)
            toolbarActionButton.setText(resId);
    }

    public void setActionTextAppearance(int style) {
        if (toolbarActionButton != null) {
            // setTextAppearance(int) exists only from API 23, so older devices use the Context
            // overload.
            if (Build.VERSION.SDK_INT < 23)
                toolbarActionButton.setTextAppearance(getContext(), style);
            else
                toolbarActionButton.setTextAppearance(style);
        }
    }

    public void setActionVisibility(int visibility) {
        if (toolbarActionButton != null)
            toolbarActionButton.setVisibility(visibility);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling, by back or outside touch, goes through dismiss, so the landing and
        // NewCallFragment refreshes still run.
        super.onCancel(dialog);
        dismiss();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        //Rebuild the view after a language change
        if (!(this instanceof CommonDialogFragment) && !Locale.getDefault().getLanguage().equalsIgnoreCase(language)
                || Utils.isDarkModeActive()) {
            // Stored before the replay so the next comparison uses the new language.
            language = Locale.getDefault().getLanguage();
            // Replaying onViewCreated on the existing view reapplies the call bar, window flags
            // and notification setup; no views are inflated again.
            onViewCreated(getView(), null);
        }

        // Runs on every configuration change; on rotation widthPixels and heightPixels swap, and
        // the tablet size follows them.
        updateWindowSize();
    }

    /**
     * Content view for ProgressBar and Network Bar
     */
    @Nullable
    @Override
    public final View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Marked final so every subclass gets this frame. With a null parent, the root's layout
        // params are not resolved against any container.
        View view = inflater.inflate(R.layout.fragment_common_dialog, null, false);
        callProgressContainer = (ViewGroup) view.findViewById(R.id.call_progress_bar);
        callProgressContainer.setOnClickListener(contentClickListener);
        toolbarRoot = (ViewGroup) view.findViewById(R.id.tool_bar_root);
        toolbarTitle = (TextView) view.findViewById(R.id.toolbar_title);
        toolbarActionButton = (TextView) view.findViewById(R.id.toolbar_action_btn);
        toolbarCloseButton = (ImageView) view.findViewById(R.id.toolbar_close);
        Utils.tintImageView(toolbarCloseButton, R.color.PrimaryText);
        networkErrorBar = (RelativeLayout) view.findViewById(R.id.network_error_bar);

        // The initial visibility reflects connectivity at creation; later changes arrive through
        // setNetworkErrorVisible.
        if (NetworkState.getInstance().isNetworkConnected(getActivity()))
            networkErrorBar.setVisibility(View.GONE);
        else
            networkErrorBar.setVisibility(View.VISIBLE);

        toolbarCloseButton.setOnClickListener(contentClickListener);
        // These setters rely on the fields assigned just above, so they must follow them.
        setActionTextAppearance(R.style.commonActionStyle);
        setToolbarBackgroundColor(R.color.PrimaryBackground);

        //Notification layout
        slidingLayer = (SlidingLayer) view.findViewById(R.id.slidingLayer);
        cancelButton = (ImageView) view.findViewById(R.id.cancel);
        notificationPanel = view.findViewById(R.id.notificationPanel);
        notificationText = (TextView) view.findViewById(R.id.notification);
        notificationCount = (TextView) view.findViewById(R.id.notificationCount);
        moreButton = (TextView) view.findViewById(R.id.more);
        dialogContainer = (ViewGroup) view.findViewById(R.id.dialogContainerId);
        // Content is built after all shared views are bound, so implementations may call setters
        // that touch them.
        View dialogContentView = createContentView(inflater, container, savedInstanceState);
        if (dialogContentView != null) {
            dialogContainer.addView(dialogContentView);
        }
        // The overflow tint applies only under a HomeScreenActivity host.
        if (getActivity() instanceof HomeScreenActivity)
            tintOverflowMenuIcon();

        if (getResources().getBoolean(R.bool.isTablet) && keyListener == null) {
            // On tablets outside touches do not cancel the dialog, and the window resizes for the
            // soft keyboard.
            getDialog().setCanceledOnTouchOutside(false);

            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            keyListener = new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                    // Only the ACTION_UP of back is handled and consumed, so the dialog's own back
                    // handling skips that event; the down event and all other keys return false to
                    // the default path.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event != null && event.getAction() == KeyEvent.ACTION_UP) {
                        if (BaseDialogFragment.this instanceof SplitViewFragment) {
                            // Let the split view handle back navigation
                            ((SplitViewFragment) BaseDialogFragment.this).navigateBack();
                        } else if(!(BaseDialogFragment.this instanceof WebLinkDialogFragment) || !((WebLinkDialogFragment) BaseDialogFragment.this).goBackIfPossible()) {
                            //Tablet back key navigation handling
                            dismissAllAndRefreshLanding();
                        }
                        return true;
                    }
                    return false;
                }
            };

            getDialog().setOnKeyListener(keyListener);
        }

        return view;
    }

    @Override
    public void onDestroy() {
        Logger2.debug(TAG,"[onDestroy]");
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title gets a focus event on every resume, so accessibility services report it each
        // time the dialog returns.
        sendTitleAccessibilityEvent();
        updateWindowSize();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateCallProgressBar();
        // SHOW_WHEN_LOCKED is added and then cleared on the next line, so TURN_SCREEN_ON and
        // IGNORE_CHEEK_PRESSES are the flags that remain.
        getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        // Runs on every onViewCreated, including replays from onConfigurationChanged, so the layer
        // params and listeners are set again each time.
        setupNotificationViews();
    }

    public void setNavigationIcon(Toolbar toolbar, int resId, View.OnClickListener clickListener) {
        toolbar.setNavigationIcon(Utils.getTintedDrawable(resId, R.color.PrimaryText));
        // A null listener falls back to navigationClickListener, which pops the HomeScreenActivity
        // back stack.
        toolbar.setNavigationOnClickListener(clickListener != null ? clickListener : navigationClickListener);
        // 2131230823 is the close icon
        toolbar.setNavigationContentDescription(resId == 2131230823 ? R.string.close : R.string.ctd_back);
    }

    public void setNavigationIconResource(int resId) {
        toolbarCloseButton.setImageResource(resId);
        Utils.tintImageView(toolbarCloseButton, R.color.PrimaryText);
        // The description follows the icon: the close text for that one id and the back text for
        // any other.
        toolbarCloseButton.setContentDescription(resId == 2131230823 ? getResources().getString(R.string.close) : getResources().getString(R.string.ctd_back));
    }

    public void setNavigationVisibility(int navigationVisibility) {
        if (toolbarCloseButton != null)
            toolbarCloseButton.setVisibility(navigationVisibility);
    }

    public void setTitleResource(int resId) {
        if (toolbarTitle != null)
            toolbarTitle.setText(resId);
    }

    @Override
    public void setStyle(int style, @StyleRes int theme) {
        // Phones and SplitViewFragment keep the requested style and theme.
        if (!getResources().getBoolean(R.bool.isTablet) || this instanceof SplitViewFragment) {
            super.setStyle(style, theme);
        } else {
            // Tablets are forced to STYLE_NO_TITLE, and the theme resets to 0, which leaves it to
            // DialogFragment, except for PresenceInputHelper.
            style = STYLE_NO_TITLE;
            if (!(this instanceof PresenceInputHelper))
                theme = 0;
            super.setStyle(style, theme);
        }
    }

    public void setTitleText(String res) {
        if (toolbarTitle != null)
            toolbarTitle.setText(res);
    }

    public void setToolbarVisibility(int visibility) {
        toolbarRoot.setVisibility(visibility);
    }

    public void updateCallProgressBar() {
        if (!getResources().getBoolean(R.bool.isTablet)) {
            // On phones an active call turns the status bar red and shows the bar. Otherwise the
            // status bar is reset and the text cleared, so a stale duration does not reappear next
            // time.
            if (CallingModuleManager.getInstance().isCallInProgress() && !getResources().getBoolean(R.bool.isTablet)) {
                applyStatusBarColor(R.color.SymbolicRed);
                callProgressContainer.setVisibility(View.VISIBLE);
            } else {
                applyStatusBarColor(R.color.PrimaryBackground);
                TextView textView = (TextView) callProgressContainer.findViewById(R.id.callProgressText);
                textView.setText("");
                callProgressContainer.setVisibility(View.GONE);
            }
        } else {
            // Tablets never show the call bar.
            callProgressContainer.setVisibility(View.GONE);
        }
    }

    public void setCallDuration(String callDuration) {
        // Ticks that arrive while the bar is hidden are ignored, so the text stays empty until
        // updateCallProgressBar shows the bar.
        if (callProgressContainer.getVisibility() == View.VISIBLE) {
            TextView textView = (TextView) callProgressContainer.findViewById(R.id.callProgressText);
            textView.setText(callDuration);
        }
    }

    /**
     * Showing the Notification in the Snackbar
     */
    void showNotification(final Notification2 bean) {
        // Can be called from any thread; the work is dropped when the fragment is detached.
        runOnUiThreadIfActive(() -> showNotificationInSnackbar(bean));
    }

}
