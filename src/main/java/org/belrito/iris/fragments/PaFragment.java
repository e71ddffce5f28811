/*
 * Hosts the screen titled with the pa string. It sets up the toolbar with a hamburger icon and the
 * main menu, and adds an options menu only on phones. onViewCreated runs initViews and then the
 * content, listener and observer hooks in that order; all three hooks are empty. onDestroy resets
 * the host activity's home button.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import com.belrito.ucaas.beta.R;

import org.belrito.iris.activity.HomeScreenActivity;

public class PaFragment extends BaseFragment {

    public static final String TAG = CallForwardFragment.class.getSimpleName();
    private View rootView;

    @Override
    protected void setNavigation(boolean isSettings, int resId, View.OnClickListener listener) {
        ((HomeScreenActivity) getActivity()).setHomeButton(isSettings, listener, resId);
    }

    @Override
    protected void inflateToolbarMenu(Toolbar toolbar, BaseDialogFragment dialogFragment, Toolbar.OnMenuItemClickListener onMenuItemClickListener) {
        dialogFragment.inflateToolbarMenu(toolbar, R.menu.main_menu, onMenuItemClickListener);
        // onPrepareOptionsMenu runs right after inflation, so the new toolbar menu gets the same
        // preparation as the options menu.
        onPrepareOptionsMenu(toolbar.getMenu());
        dialogFragment.setNavigationIcon(toolbar, R.drawable.ic_toolbar_hamburger, null);
    }

    @Override
    protected boolean handleMenuItem(MenuItem menuItem) {
        return onOptionsItemSelected(menuItem);
    }

    public void initViews(View rootView) {
        initToolbar();
        setToolbarTexts(getString(R.string.pa), null, null, null, null);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isTablet = getResources().getBoolean((R.bool.isTablet));
        // On tablets the fragment does not add an options menu.
        setHasOptionsMenu(!isTablet);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return rootView = inflater.inflate(R.layout.fragment_pa, null, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((HomeScreenActivity) getActivity()).setHomeButton(false, null, -1);
    }



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        setupContent();
        setupListeners();
        setupObservers();
    }

    public void setupContent() {

    }

    public void setupListeners() {


    }

    public void setupObservers() {

    }
}
