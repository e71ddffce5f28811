/*
 * Shows a frameless dialog where the user edits a display name and a personal phone number.
 * Initial values come from the "displayName" and "personalPhoneNumber" arguments. The caller reads
 * the results through getDisplayName, getPhoneNumber and wasCancelled, for instance from the
 * dismiss listener it registered. Both buttons dismiss the dialog; only Cancel marks it as
 * cancelled.
 */
package org.belrito.iris.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.belrito.ucaas.beta.R;

import org.belrito.iris.util.DynamicBranding;

public class ProfileEditDialog extends BaseDialogFragment implements View.OnClickListener, DialogInterface.OnDismissListener {
    public static final String TAG = AddGroupFragment.class.getSimpleName();

    private EditText phoneEditText;

    private View contentView;

    private TextView cancelButton;

    private TextView doneButton;
    private EditText displayNameEditText;
    /**
     * True only after the Cancel button is tapped. Dismissing any other way leaves it false.
     */
    private boolean cancelledByUser;
    /**
     * Installed on the dialog in createContentView if already set, and also called from onDismiss.
     */
    private DialogInterface.OnDismissListener dismissListener;
    private TextView displayNameLabel;
    private TextView phoneNameLabel;

    public void initViews(View v) {
        cancelButton = (TextView) v.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(this);
        doneButton = (TextView) v.findViewById(R.id.done);
        doneButton.setOnClickListener(this);
        displayNameEditText = (EditText) v.findViewById(R.id.DisplayNameET);
        phoneEditText = (EditText) v.findViewById(R.id.personalPhoneET);
        DynamicBranding.applyEditTextCursorColor2(displayNameEditText, R.color.PrimaryContentText);
        DynamicBranding.applyEditTextCursorColor2(phoneEditText, R.color.PrimaryContentText);

        displayNameLabel = (TextView)v.findViewById(R.id.displayName);
        displayNameLabel.setTextColor(DynamicBranding.getBrandedColor(getContext(), R.color.AccentText));

        phoneNameLabel = (TextView)v.findViewById(R.id.personalPhoneName);
        phoneNameLabel.setTextColor(DynamicBranding.getBrandedColor(getContext(), R.color.AccentText));

        Bundle b = getArguments();
        if (b != null) {
            // Missing keys fall back to empty strings, so the fields start blank rather than
            // unset.
            displayNameEditText.setText(b.getString("displayName", ""));
            phoneEditText.setText(b.getString("personalPhoneNumber", ""));
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(dismissListener != null) {
            // getDialog must return a dialog at this point for the listener to be installed.
            getDialog().setOnDismissListener(dismissListener);
        }

        contentView = inflater.inflate(R.layout.profile_edit_field, null, false);
        setToolbar((Toolbar) contentView.findViewById(R.id.content_tool_bar));


        return contentView;
    }

    public void setDismissListener(DialogInterface.OnDismissListener listener){
        dismissListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppDialogTheme);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    @Override
    public void onClick(View v) {

        // Cancel records the cancellation. Done hides the keyboard and continues into default.
        // Every path then ends in dismiss.
        switch (v.getId()) {
            case R.id.cancel:
                cancelledByUser = true;
                break;
            case R.id.done:
                hideKeyboard();
            default:
                break;

        }
        dismiss();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the display-name field's window token, so initViews must have run first.
        imm.hideSoftInputFromWindow(displayNameEditText.getApplicationWindowToken(), 0);
    }

    @Override
    public void onDestroyView() {
        // Hides the keyboard before super, while the field still has its window token.
        hideKeyboard();
        super.onDestroyView();
    }

    public String getDisplayName() {
        return displayNameEditText.getText().toString();
    }

    public String getPhoneNumber() {
        return phoneEditText.getText().toString();
    }

    /**
     * Lets the caller tell a Cancel tap apart from other ways of dismissing.
     */
    public boolean wasCancelled() {
        return cancelledByUser;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The caller's listener runs before super, while the edited fields can still be read.
        if(dismissListener != null){
            dismissListener.onDismiss(dialog);
        }
        super.onDismiss(dialog);
    }
}
