/*
 * Dialog that creates a contact group or renames an existing one. onViewCreated reads the
 * arguments before the views are bound, and they choose create or rename mode and prefill the
 * name. Done is enabled only while the trimmed input is non-empty. Pressing Done shows a progress
 * dialog and hands the trimmed name to ContactsManager, with this fragment as the IndexListener. A
 * reply status of 200, 300 or 400 marks the group saved and dismisses the dialog, and onDismiss
 * then passes the name to the group-created listener and forwards the event to any external
 * dismiss listener.
 */
package org.belrito.iris.fragments;

import app.log.Logger2;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import app.contacts.ContactsManager;
import app.directory.IndexListener;

import com.belrito.ucaas.beta.R;

import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.Utils;

/**
 * <p>This is the fragment popup shown when add/edit group button is pressed</p>
 */
public class AddGroupFragment extends BaseDialogFragment implements View.OnClickListener, DialogInterface.OnDismissListener, IndexListener {
    public static final String TAG = AddGroupFragment.class.getSimpleName();

    private TextView cancelButton6;

    private TextView doneButton;

    private TextView titleView;
    // the group we are editing if we are editing.
    private String groupId;

    private EditText groupNameInput;

    /**
     * Defaults to true, so without arguments the dialog creates a group rather than renaming one.
     */
    private boolean isNewGroup = true;

    private String groupName;

    private View rootView;

    private DialogInterface.OnDismissListener dismissListener;

    private SelectGroupFragment.GroupNameListener groupCreatedListener;

    /**
     * Set only after a 200, 300 or 400 status in onIndexChanged, and onDismiss reports the name
     * only when it is true, so cancelling reports nothing.
     */
    private boolean groupSaved = false;


    /**
     * Uses groupNameInput's window token, so it works only after initViews has bound the input.
     */
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)
                getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        inputManager.hideSoftInputFromWindow(groupNameInput.getApplicationWindowToken(), 0);
    }

    /**
     * Relies on isNewGroup and groupName having been read from the arguments already, which
     * onViewCreated does before calling this.
     */
    public void initViews(View rootView) {
        rootView.findViewById(R.id.r1).setBackgroundColor(DynamicBranding.getBrandedColor(getContext(), R.color.ContentBackground));
        titleView = rootView.findViewById(R.id.title);
        titleView.setText(isNewGroup ? R.string.add_group : R.string.edit_group_name);
        cancelButton6 = rootView.findViewById(R.id.cancel);
        cancelButton6.setOnClickListener(this);
        doneButton = rootView.findViewById(R.id.done);
        doneButton.setTextColor(DynamicBranding.createReverseButtonColorStates(getContext()));
        doneButton.setText(isNewGroup ? R.string.create : R.string.done);
        doneButton.setOnClickListener(this);
        // Starts disabled and the watcher below turns it on. Because setText further down also
        // fires the watcher, a rename dialog with a prefilled name opens with Done enabled.
        doneButton.setEnabled(false);
        groupNameInput = rootView.findViewById(R.id.group_name);
        DynamicBranding.applyEditTextCursorColor2(groupNameInput, R.color.PrimaryContentText);
        groupNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Whitespace-only input such as "   " trims to an empty string and keeps Done
                // disabled.
                final String trimmed = editable.toString().trim();
                if (trimmed != null && trimmed.length() > 0) {
                    doneButton.setEnabled(true);
                } else {
                    doneButton.setEnabled(false);
                }
            }
        });
        // Runs after the watcher is attached so the prefill enables Done, and the cursor is placed
        // at the end of the prefilled name.
        if (!TextUtils.isEmpty(groupName)) {
            groupNameInput.setText(groupName);
            groupNameInput.setSelection(groupName.length());
        }
    }

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
    }

    public void setGroupCreatedListener(SelectGroupFragment.GroupNameListener listener) {
        this.groupCreatedListener = listener;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (dismissListener != null) {
            getDialog().setOnDismissListener(dismissListener);
        }
        rootView = inflater.inflate(R.layout.fragment_add_group, null, false);
        Toolbar toolbar = rootView.findViewById(R.id.content_tool_bar);
        setToolbar(toolbar);
        return rootView;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel: {
                dismiss();
                break;
            }
            case R.id.done: {
                // The name is trimmed again here, so surrounding spaces never reach
                // ContactsManager. The reply arrives later in onIndexChanged.
                hideKeyboard();
                Utils.showProgress(getActivity(), "");
                if (isNewGroup) {
                    Logger2.verbose(TAG, "Creating a new group - groupName.getText().toString()");
                    ContactsManager.getInstance().addGroup(
                            groupNameInput.getText().toString().trim(), AddGroupFragment.this);
                } else {
                    Logger2.verbose(TAG, "Updating a group - groupName.getText().toString()");
                    // Renaming passes groupId, which is null when the groupid argument was absent.
                    ContactsManager.getInstance().renameGroup(
                            groupNameInput.getText().toString().trim(), groupId, AddGroupFragment.this);
                }
                break;
            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppDialogTheme);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The name is read from the input at dismissal time and trimmed the same way it was when
        // it was sent.
        if (groupSaved && groupCreatedListener != null && groupNameInput != null) {
            String name = groupNameInput.getText().toString().trim();
            groupCreatedListener.onGroupNamed(name);
        }

        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getArguments() != null) {
            // Missing keys fall back to create mode, an empty name and a null group id.
            isNewGroup = getArguments().getBoolean("isNewgroupCreate", true);
            groupName = getArguments().getString("groupname", "");
            groupId = getArguments().getString("groupid", null);
        }
        initViews(view);
    }

    @Override
    public void onIndexChanged(final int status) {
        // Only these three statuses finish the flow. For any other status nothing in this method
        // runs.
        if (status == 200 ||
                status == 300 ||
                status == 400) {
            // UI work is posted through runOnUiThreadIfActive. groupSaved is set before dismiss()
            // so that the onDismiss that follows reports the name.
            runOnUiThreadIfActive(new Runnable() {
                @Override
                public void run() {
                    Logger2.verbose(TAG, "Created the group with status code as" + status);
                    Utils.dismissDialog();
                    groupSaved = true;
                    dismiss();
                }
            });
        }
    }
}
