/*
 * Shows a list of numbers in a dialog and reports the user's choice back to the target fragment
 * through onActivityResult. The list and title come from the "numbers" and "title" argument
 * entries and are bound to a SelectNumberAdapter, which calls onNumberSelected with the chosen
 * item. Picking an item sends RESULT_OK with it under "number". The cancel button sends
 * RESULT_CANCELED with an empty Intent. Both paths then dismiss. Between onCreate and onDestroy
 * the dialog is registered as an end-call listener, and it dismisses itself when a call ends.
 */
package org.belrito.iris.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.call.impl.CallingModuleManager;

import com.belrito.android.common.calls.controller.EndCallListener;
import com.belrito.ucaas.beta.R;

import java.util.ArrayList;

import org.belrito.iris.adapters.SelectNumberAdapter;
import org.belrito.iris.customviews.ListDividerDecoration;
import org.belrito.iris.customviews.WrapContentLinearLayoutManager;
import org.belrito.iris.datamodel.SelectNumberListItem;

public class NumberPickerDialogFragment extends BaseDialogFragment implements View.OnClickListener, EndCallListener, SelectNumberAdapter.SelectNumberListener {

    private ArrayList<SelectNumberListItem> numbers;
    private View rootView;
    private ImageView closeButton;
    private RecyclerView recyclerView;
    private SelectNumberAdapter adapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.AppDialogTheme);

        // Registration here is paired with removal in onDestroy, so the calling module stops
        // calling back into this fragment once it is destroyed.
        CallingModuleManager.getInstance().addEndCallListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CallingModuleManager.getInstance().removeEndCallListener(this);
    }

    public void setupViews(View view) {
        closeButton = view.findViewById(R.id.cancel);

        TextView title = view.findViewById(R.id.title);

        setNavigationIconResource(2131230821);
        closeButton.setOnClickListener(this);

        recyclerView = view.findViewById(R.id.recycler_view);

        final SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.swipeContainer);
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.setEnabled(false);

        WrapContentLinearLayoutManager wrapContentLinearLayoutManager  = new WrapContentLinearLayoutManager(getAppContext());
        recyclerView.setLayoutManager(wrapContentLinearLayoutManager);

        // Without arguments, numbers stays null, the title keeps its layout text and the adapter
        // is built with a null list.
        if(getArguments() != null) {
            numbers = getArguments().getParcelableArrayList("numbers");
            title.setText(getArguments().getString("title"));
        }

        adapter = new SelectNumberAdapter(getActivity(), numbers, this);

        recyclerView.addItemDecoration(new ListDividerDecoration(getActivity(), R.drawable.list_divider, adapter));

        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // rootView is set by createContentView before onViewCreated runs. The external and
        // floating action button views of the shared participants layout are hidden here.
        rootView.findViewById(R.id.external).setVisibility(View.GONE);
        rootView.findViewById(R.id.fab_image_button).setVisibility(View.GONE);

        applyStatusBarColor(R.color.PrimaryBackground);
        callProgressContainer.setVisibility(View.GONE);
        setupViews(view);
    }

    @Override
    public View createContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_participants, null, false);
        Toolbar contentToolbar=(Toolbar)rootView.findViewById(R.id.content_tool_bar);
        setToolbar(contentToolbar);
        return rootView;
    }

    @Override
    public void onCallEnded() {
        // Closes the picker without delivering any result to the target fragment.
        dismiss();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.cancel:
                deliverResult(new Intent(), Activity.RESULT_CANCELED);
                dismiss();
                break;
        }
    }

    /**
     * Calls the target fragment's onActivityResult directly with the stored request code. With no
     * target fragment set, the result is dropped.
     */
    private void deliverResult(Intent intent, int result) {
        if (getTargetFragment () != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), result, intent);
        }
    }

    @Override
    public void onNumberSelected(SelectNumberListItem item) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("number", item);

        deliverResult(resultIntent, Activity.RESULT_OK);

        dismiss();
    }
}
