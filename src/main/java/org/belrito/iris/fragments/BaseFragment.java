/*
 * Base for the app's screens that sets up a toolbar, fills its text views and styles its menu
 * items. A subclass calls initToolbar or initToolbarWithArgs first. That picks a toolbar (a split
 * view pane, a dialog, the host activity or a tablet dialog parent) and caches its title,
 * subtitle, unread count and cancel views, which setToolbarTexts and the listeners then use. Menu
 * clicks reach the subclass's handleMenuItem or onOptionsItemSelected, depending on which toolbar
 * was chosen. The lifecycle overrides hide the activity's unread badge and announce the title for
 * accessibility. A language change, or any configuration change while dark mode is active, reruns
 * onViewCreated.
 */
package org.belrito.iris.fragments;

import app.log.Logger2;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.IdRes;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.ucaas.beta.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.Utils;

public abstract class BaseFragment extends Fragment {
    /**
     * Toolbar chosen by the last initToolbarWithArgs or initContentToolbar call; the cached text
     * views and the overflow listener all work on it.
     */
    private Toolbar toolbar;
    /**
     * When set, initContentToolbar hands it to the tablet dialog parent before reading that
     * parent's toolbar.
     */
    public Toolbar hostToolbar;
    private TextView titleView;
    private TextView subtitleView;
    private TextView unreadCountView;
    private TextView cancelView;
    /**
     * Language seen at creation; onConfigurationChanged compares against it to spot a locale
     * switch.
     */
    private String language = Locale.getDefault().getLanguage();

    /**
     * Close/back action for host-owned toolbars; does nothing once the fragment is detached, and
     * assumes the activity is a HomeScreenActivity.
     */
    private View.OnClickListener navigationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getActivity() != null) {
                ((HomeScreenActivity) getActivity()).popBackStack2(false);
            }
        }
    };

    /**
     * Used for toolbars owned by a split view, a dialog or the host's left pane, so their clicks
     * go to the subclass's handleMenuItem.
     */
    private Toolbar.OnMenuItemClickListener menuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            return handleMenuItem(item);
        }
    };

    // Common toolbar initialization: picks the toolbar to use and looks up
    // its title, subtitle, unread count and cancel views.

    public Toolbar initToolbar() {
        return initToolbarWithArgs(null);
    }

    /**
     * With no arguments, or arguments matching none of the flags, falls back to initContentToolbar
     * and routes clicks to onOptionsItemSelected. The flags are checked in a fixed order: "split"
     * wins over "profileDialog", which wins over the host checks.
     */
    public Toolbar initToolbarWithArgs(Bundle arguments) {
        if (arguments != null) {
            boolean isHost = false;

            // The fragment counts as the host only when the "target" in its arguments equals the
            // activity's landing page; without that key, isHost stays false.
            if (arguments.containsKey("target")) {
                DeploymentModel.TargetType targetType = (DeploymentModel.TargetType) arguments.getSerializable("target");
                isHost = ((HomeScreenActivity) getActivity()).getLandingPage() == targetType;
            }

            boolean isLeft = arguments.getBoolean("leftMenu", false);
            boolean isSplit = arguments.getBoolean("split", false);
            boolean isProfileDialog = arguments.getBoolean("profileDialog", false);

            // The split and dialog branches cast the parent fragment directly, so the matching
            // flag must only be set when the fragment sits inside that parent type.
            if (isSplit) {
                SplitViewFragment splitFragment = (SplitViewFragment) getParentFragment();
                toolbar = isLeft ? splitFragment.getMenuToolbar() : splitFragment.getContentToolbar();
                inflateToolbarMenu(toolbar, splitFragment, menuItemClickListener);

            } else if (isProfileDialog) {
                ToolbarDialogFragment dialog = (ToolbarDialogFragment) getParentFragment();
                toolbar = dialog.getToolbar();
                inflateToolbarMenu(toolbar, dialog, menuItemClickListener);

            } else if (isHost && isLeft) {
                toolbar = (Toolbar) getActivity().findViewById(R.id.menu_tool_bar);
                inflateToolbarMenu(toolbar, null, menuItemClickListener);

            } else if (isHost && !isLeft) {
                // The host's right-hand toolbar gets a cross navigation icon that pops the back
                // stack instead of a menu listener.
                toolbar = (Toolbar) getActivity().findViewById(R.id.content_tool_bar);
                setNavigation(true, R.drawable.ic_cross, navigationClickListener);

            } else {
                toolbar = initContentToolbar();
                if (toolbar != null) {
                    toolbar.setOnMenuItemClickListener(optionsMenuListener);
                }
            }

        } else {
            toolbar = initContentToolbar();
            if (toolbar != null) {
                toolbar.setOnMenuItemClickListener(optionsMenuListener);
            }
        }

        // Returning early leaves the previously cached text views untouched.
        if (toolbar == null) {
            return null;
        }

        // Any of these lookups can be null if the chosen toolbar lacks that view; setTextOrHide
        // skips null views.
        titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);
        subtitleView = (TextView) toolbar.findViewById(R.id.toolbar_subtitle);
        unreadCountView = (TextView) toolbar.findViewById(R.id.unreadcount);
        cancelView = (TextView) toolbar.findViewById(R.id.toolbar_cancel);

        return toolbar;
    }

    /**
     * Called for clicks on toolbars set up through menuItemClickListener.
     */
    protected abstract boolean handleMenuItem(MenuItem item);

    /**
     * The fragment argument is the owning dialog or split parent; the host-left branch passes
     * null.
     */
    protected abstract void inflateToolbarMenu(Toolbar toolbar, BaseDialogFragment fragment, Toolbar.OnMenuItemClickListener listener);

    protected abstract void setNavigation(boolean showCross, @DrawableRes int drawableId, View.OnClickListener clickListener);

    protected org.belrito.iris.activity.BaseIrisActivity getIrisActivity() {
        return (org.belrito.iris.activity.BaseIrisActivity) getActivity();
    }

    /**
     * Null while the fragment is not attached.
     */
    protected Context getAppContext() {
        if (getActivity() != null) {
            return getActivity().getApplicationContext();
        }
        return null;
    }

    public TextView getCancelView() {
        return cancelView;
    }

    /**
     * On tablets it takes the parent dialog's toolbar and menu. On phones it takes the activity's
     * content toolbar with a cross and a "close" description. On a tablet with no parent fragment,
     * it returns the field unchanged, which may be null.
     */
    public Toolbar initContentToolbar() {
        if (getResources().getBoolean(R.bool.isTablet)) {
            CommonDialogFragment fragment = (CommonDialogFragment) getParentFragment();
            if (fragment != null) {
                if (hostToolbar != null) {
                    fragment.setToolbar2(hostToolbar);
                }
                toolbar = fragment.getToolbar();
                inflateToolbarMenu(toolbar, fragment, menuItemClickListener);
            }

        } else {
            toolbar = (Toolbar) getActivity().findViewById(R.id.content_tool_bar);
            setNavigation(true, R.drawable.ic_cross, navigationClickListener);
            toolbar.setNavigationContentDescription(getString(R.string.close));
        }
        return toolbar;
    }

    public TextView getSubtitleView() {
        return subtitleView;
    }

    public TextView getTitleView() {
        return titleView;
    }

    public TextView getUnreadCountView() {
        return unreadCountView;
    }

    /**
     * Each text that is null or empty hides its view rather than showing a blank one.
     */
    public void setToolbarTexts(String title, String subtitle, String numberOfUnReadMessages, String presence, String cancel) {
        setTextOrHide(titleView, title);
        setTextOrHide(subtitleView, subtitle);
        setTextOrHide(unreadCountView, numberOfUnReadMessages);
        setTextOrHide(cancelView, cancel);
    }

    /**
     * The runnable is dropped when the fragment is detached.
     */
    protected void postToActivity(Runnable runnable) {
        if (getActivity() != null)
            ((org.belrito.iris.activity.BaseIrisActivity) getActivity()).runOnHandler(runnable);
    }

    public void setHostToolbar(Toolbar toolbar) {
        hostToolbar = toolbar;
    }

    /**
     * A null view is ignored.
     */
    public void setTextOrHide(TextView view, String text) {
        if (view != null) {
            if (!TextUtils.isEmpty(text)) {
                view.setText(text);
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * No-op hooks called from keyboardListener for subclasses to override.
     */
    protected void onKeyboardHidden() {
    }

    protected void onKeyboardShown() {
    }

    /**
     * Not registered here; whoever attaches it gets visibility callbacks on every layout pass.
     * Example: root height 2000 and a visible frame 1200 tall gives 800, which is above 300 (15%),
     * so onKeyboardShown runs.
     */
    public ViewTreeObserver.OnGlobalLayoutListener keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            View view = getView();
            if (view == null)
                return;

            Rect r = new Rect();
            view.getWindowVisibleDisplayFrame(r);
            int screenHeight = view.getRootView().getHeight();
            int keypadHeight = screenHeight - (r.bottom - r.top);
            //if more than 15% screen occupied then it means keyboard is on screen
            if (keypadHeight > screenHeight * 0.15) {
                onKeyboardShown();
            } else {
                onKeyboardHidden();
            }
        }
    };

    /**
     * Used for the fallback content toolbar, so its clicks go through the standard
     * onOptionsItemSelected path.
     */
    private final Toolbar.OnMenuItemClickListener optionsMenuListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            return onOptionsItemSelected(item);
        }
    };

    // Pads and tints the overflow menu icon once the toolbar has been laid out
    private ViewTreeObserver.OnGlobalLayoutListener overflowIconListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            ImageView overflowIcon;
            ImageButton overflowButton;
            ArrayList<View> outViews = new ArrayList<>();
            toolbar.findViewsWithText(outViews, getResources().getString(R.string.more),
                    View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);

            if (outViews.isEmpty())
                return;

            // The overflow view may be an image view or an image button depending on the toolbar
            // implementation, so both casts are handled the same way.
            if (outViews.get(0) instanceof AppCompatImageView) {
                overflowIcon = (AppCompatImageView) outViews.get(0);
                overflowIcon.setPadding(
                        (int) (getResources().getDimension(R.dimen.overflow_menu_left_margin)),
                        0,
                        (int) (getResources().getDimension(R.dimen.overflow_menu_right_margin)),
                        0
                );
                overflowIcon.setColorFilter(DynamicBranding
                        .getBrandedColor(getContext(), R.color.ContentBackground), PorterDuff.Mode.SRC_ATOP);

            } else if (outViews.get(0) instanceof AppCompatImageButton) {
                overflowButton = (AppCompatImageButton) outViews.get(0);
                overflowButton.setPadding(
                        (int) (getResources().getDimension(R.dimen.overflow_menu_left_margin)),
                        0,
                        (int) (getResources().getDimension(R.dimen.overflow_menu_right_margin)),
                        0
                );
                overflowButton.setColorFilter(DynamicBranding
                        .getBrandedColor(getContext(), R.color.ContentBackground), PorterDuff.Mode.SRC_ATOP);
            }

            toolbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    };

    /**
     * Does nothing before a toolbar has been initialised; pair with unregisterOverflowListener to
     * drop it early.
     */
    public void registerOverflowListener() {
        if (toolbar == null) {
            return;
        }

        toolbar.getViewTreeObserver().addOnGlobalLayoutListener(overflowIconListener);
    }

    public void unregisterOverflowListener() {
        if (toolbar == null) {
            return;
        }

        toolbar.getViewTreeObserver().removeOnGlobalLayoutListener(overflowIconListener);
    }

    /**
     * While dark mode is active, every configuration change reruns onViewCreated, not just
     * language changes. It passes a null saved state, so subclasses must not rely on it there.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (!Locale.getDefault().getLanguage().equalsIgnoreCase(language) || Utils.isDarkModeActive()) {
            language = Locale.getDefault().getLanguage();
            onViewCreated(getView(), null);
        }
    }

    public void onConnectionChanged(boolean hasConnection) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Tints every item, styles the search view, then shows only items whose ids are in
     * getVisibleMenuIds. An empty or null list hides all items.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (menu != null) {
            int size = menu.size();
            int[] visibleIds = getVisibleMenuIds();
            // Sorting is required for the binarySearch below. Example: {5, 2} becomes {2, 5}, so
            // id 5 is found at index 1 and stays visible, while id 3 gives a negative index and is
            // hidden.
            Arrays.sort(visibleIds);
            // Loop through every icon and apply custom color tint.
            for (int position = 0; position < size; position++) {
                MenuItem menuItem = menu.getItem(position);
                if (menuItem.getItemId() == R.id.action_search) {
                    SearchView searchView = (SearchView) menuItem.getActionView();
                    if (searchView != null) {
                        ImageView searchViewIcon = (ImageView) searchView.findViewById(androidx.appcompat.R.id.search_mag_icon);
                        searchViewIcon.setImageDrawable(Utils.getTintedDrawable(R.drawable.ic_search, R.color.PrimaryText));

                        ImageView closeBtnIcon = (ImageView) searchView.findViewById(androidx.appcompat.R.id.search_close_btn);
                        closeBtnIcon.setImageDrawable(Utils.getTintedDrawable(R.drawable.ic_cross, R.color.PrimaryText));

                        //color the hint text:
                        @IdRes
                        int id = searchView.getContext()
                                .getResources()
                                .getIdentifier("search_src_text", "id", getContext().getPackageName());
                        TextView textView = (TextView) searchView.findViewById(id);
                        if (textView != null) {
                            textView.setHintTextColor(DynamicBranding.getBrandedColor(searchView.getContext(), R.color.DimmedText));
                        }
                        styleSearchView(searchView);
                    }
                }

                // The branded colour filter is set first, then the icon is swapped for its mutated
                // copy; Utils.tintDrawableWith then tints the result again.
                Drawable wrapDrawable = menuItem.getIcon();
                if (wrapDrawable != null) {
                    wrapDrawable.setColorFilter(DynamicBranding.getBrandedColor(getContext(), R.color.PrimaryText),
                            PorterDuff.Mode.SRC_ATOP);
                    menuItem.setIcon(wrapDrawable.mutate());
                }

                Utils.tintDrawableWith(menuItem.getIcon(), R.color.PrimaryText);

                if (visibleIds != null && visibleIds.length > 0) {
                    int index = Arrays.binarySearch(visibleIds, menuItem.getItemId());
                    if (index >= 0) {
                        menuItem.setVisible(true);
                    } else {
                        menuItem.setVisible(false);
                    }
                } else {
                    menuItem.setVisible(false);
                }
            }
        }
    }

    /**
     * Platform levels above 28 have a public cursor drawable setter; older ones set the private
     * TextView field by reflection. A failure there is only logged, and the default cursor stays.
     */
    private void styleSearchView(SearchView searchView) {
        // Style the search text
        final SearchView.SearchAutoComplete searchAutoComplete =
                (SearchView.SearchAutoComplete) searchView.findViewById(androidx.appcompat.R.id.search_src_text);

        // Apply the custom cursor drawable; older platforms need reflection
        if (Build.VERSION.SDK_INT > 28) {
            searchAutoComplete.setTextCursorDrawable(R.drawable.cursor_searchdrawable);
        } else {
            try {
                final Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
                mCursorDrawableRes.setAccessible(true);
                mCursorDrawableRes.set(searchAutoComplete, R.drawable.cursor_searchdrawable);
            } catch (Exception e) {
                Logger2.debug("BaseFragment", "SearchView TextCursor Drawable Exception");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sends a focus event on the title each time the fragment resumes, so accessibility
        // services read it.
        announceTitle();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This reads the activity's content toolbar, not the field, and hides its unread badge on
        // every view creation.
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.content_tool_bar);
        View unreadCount = (toolbar != null) ? toolbar.findViewById(R.id.unreadcount) : null;
        if (unreadCount != null) {
            unreadCount.setVisibility(View.GONE);
        }

        if (getActivity() instanceof HomeScreenActivity) {
            ((HomeScreenActivity) getActivity()).updateAccessibility();
        }

        // The dial pad hides the activity toolbar only in landscape on a phone; every other case
        // clears the show-when-locked window flag. The screen is matched by simple class name.
        if (!getResources().getBoolean(R.bool.isTablet) && this.getClass().getSimpleName().equalsIgnoreCase(DialPadFragment.class.getSimpleName()) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (toolbar != null) {
                toolbar.setVisibility(View.GONE);
            }
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
    }


    /**
     * Default of no ids makes onPrepareOptionsMenu hide every menu item; subclasses list the ids
     * to keep.
     */
    public int[] getVisibleMenuIds() {
        return new int[]{};
    }

    void announceTitle() {
        if (titleView != null) {
            titleView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        }
    }
}
