/*
 * Runs the change-password dialog. It binds three password fields and enables the submit button
 * only when all three are filled. It checks that the new and repeated entries match, then calls
 * UserProfileManager.changePassword on a worker thread and posts the outcome back to the main
 * thread through a Handler. On success it logs the user out, clears cached config and profile
 * data, stores the new password and, once the success dialog closes, routes the host activity to
 * login. Failures are mapped to numeric codes in shared fields and shown in the error label, and
 * closing an expired-password dialog without an update reports a cancelled login.
 */
package org.belrito.iris.fragments;

import app.analytics.AnalyticsTracker;
import app.call.impl.CallingModuleManager;
import app.contacts.NetworkState;
import app.contacts.SystemNotificationManager;
import app.contacts.UserProfileManager;
import app.directory.HttpManager;
import app.log.Logger2;
import rest.error.ApiException;
import rest.error.ClientException;
import rest.error.ServerException;
import rest.error.UnauthorizedException;
import rest.error.XsiErrorException;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.xsilibrary.core.XsiError;
import com.belrito.ucaas.beta.R;

import org.belrito.iris.activity.BaseIrisActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.activity.LoginActivity;
import org.belrito.iris.activity.SystemNotificationsActivity;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

public class UpdatePasswordFragment extends BaseDialogFragment implements TextWatcher, View.OnClickListener {
    public static final String TAG = UpdatePasswordFragment.class.getSimpleName();
    /**
     * Argument key; when true, setupViews shows the expired message and onDismiss treats closing
     * without an update as a cancelled login.
     */
    public static String PWD_EXPIRED_KEY = "isPWDExpired";
    TextView errorTV;
    TextView showPasswordsTV;
    TextView expiryTimeTV;
    ImageView passwdMatchCheckIV;
    Button updatePasswordBtn;
    String expiresDays;
    /**
     * Written by the worker thread in onClick and read by the runnable it posts to the main
     * thread; holds the server code for XSI errors, or -1, -2 or -3 for the other caught failure
     * types.
     */
    int errorCode = 0;
    String errorMessage = "";
    private View rootView;
    /**
     * Set on the main thread just before onPasswordUpdated runs; onDismiss reads it to tell a
     * completed update from a cancelled one.
     */
    private boolean passwordUpdated = false;
    private TextView currentPasswordTV;
    private TextView newPasswordTV;
    /**
     * Attached to all three fields in setupViews, so every edit re-evaluates whether the submit
     * button may be enabled.
     */
    TextWatcher passwordWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            updateSubmitState();
        }
    };

    /**
     * Uses the old-password field's window token, so it depends on that field being attached; any
     * failure is logged and otherwise ignored.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getAppContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(oldPasswordET.getApplicationWindowToken(), 0);
        } catch (Exception e) {
            Logger2.error(TAG, e.getMessage(), e);
        }
    }

    EditText oldPasswordET, newPasswordET, verifyPasswordET;

    /**
     * Checks only the new and repeated entries, while updateSubmitState covers the old password's
     * presence. Equal non-empty text clears the error and returns true. For example, "abc" and
     * "abd" return false with the mismatch message, and an empty new or repeat field shows the
     * old_password_incorrect string.
     */
    private boolean validatePasswords() {
        Logger2.verbose(TAG, "Validating the newly entered password");
        if (verifyPasswordET.getText().length() > 0 && newPasswordET.getText().length() > 0) {
            if (verifyPasswordET.getText().toString().equals(newPasswordET.getText().toString())) {
                errorTV.setText("");
                errorTV.setVisibility(View.GONE);
                return true;
            } else {
                errorTV.setText(getString(R.string.new_password_match));
                errorTV.setVisibility(View.VISIBLE);
                // Each error path in this class posts the same keyboard hide on the old-password
                // field's message queue, 200 ms later.
                oldPasswordET.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideKeyboard();
                    }
                }, 200);
                return false;
            }
        } else {
            errorTV.setText(getString(R.string.old_password_incorrect));
            errorTV.setVisibility(View.VISIBLE);
            oldPasswordET.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideKeyboard();
                }
            }, 200);
            return false;
        }
    }

    /**
     * Called on the main thread with the code as text. Code "4018" swaps the server message for
     * the old-password-incorrect string; any other message is shown trimmed, or as empty text when
     * null or blank. It also closes the progress dialog opened in onClick.
     */
    private void showError(String errorCode, String errorMessage) {
        String errorText = errorMessage;
        if ("4018".equalsIgnoreCase(errorCode)) {
            errorText = getString(R.string.old_password_incorrect);
        }
        Utils.dismissDialog();
        errorTV.setText(TextUtils.isEmpty(errorText) ? "" : errorText.trim());
        errorTV.setVisibility(View.VISIBLE);
        oldPasswordET.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideKeyboard();
            }
        }, 200);
    }

    /**
     * Runs on the main thread after changePassword returns. Order matters here: the new password
     * is read from its field for saving and for the success dialog before the fields are cleared
     * further down.
     */
    private void onPasswordUpdated() {
        UserProfileManager.getInstance().logout(true);
        PreferenceUtil.putUserString("RAW_CONFIG_DATA", null);
        PreferenceUtil.putUserString("CONFIG_DATA", null);
        PreferenceUtil.putUserString("PROFILE_DATA", null);
        Utils.dismissDialog();
        PreferenceUtil.getInstance().savePassword(newPasswordET.getText().toString());
        PreferenceUtil.getInstance().clearCachedPassword();
        PreferenceUtil.putBooleanPref("passwdUpdated", true);
        showSuccessDialog(newPasswordET.getText().toString());
        oldPasswordET.setText("");
        newPasswordET.setText("");
        verifyPasswordET.setText("");
        errorTV.setText("");
        passwdMatchCheckIV.setVisibility(View.INVISIBLE);
        errorTV.setVisibility(View.GONE);
        // Stores the current time against the id from getUserJid, then clears all system
        // notifications.
        PreferenceUtil.getInstance().setPasswordDialogTime(HttpManager.getInstance().getUserJid(), System.currentTimeMillis());
        SystemNotificationManager.getInstance().clearAll();
        // Rebuilding the XSI managers may throw; the error is only logged, so the fields and state
        // reset above stay in effect.
        try {
            CallingModuleManager.getInstance().rebuildXsiManagers(true);
        } catch (Exception e) {
            Logger2.error(TAG, e.getMessage(), e);
        }
    }

    /**
     * The host must be a BaseIrisActivity. Routing waits until the success dialog is dismissed.
     * LoginActivity receives the new password directly. HomeScreenActivity and
     * SystemNotificationsActivity start LoginActivity with the UPDATE_PASSWORD extra and then
     * finish. Any other host is left as it is.
     */
    private void showSuccessDialog(final String password) {
        BaseIrisActivity baseIrisActivity = ((BaseIrisActivity) getActivity());
        baseIrisActivity.showMessageDialog(getString(R.string.password_success_title), getString(R.string.password_success_message)).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Activity activity = getActivity();
                if (activity instanceof LoginActivity) {
                    ((LoginActivity) activity).handlePasswordUpdate(password);
                } else if (activity instanceof HomeScreenActivity || activity instanceof SystemNotificationsActivity) {
                    Intent loginIntent = new Intent(activity, LoginActivity.class);
                    loginIntent.putExtra("UPDATE_PASSWORD", true);
                    startActivity(loginIntent);
                    activity.finish();
                }
            }
        });
    }

    /**
     * Passing true applies the password transformation, masking all three fields; false applies
     * HideReturnsTransformationMethod, which shows their text in clear.
     */
    private void setPasswordVisibility(boolean passwordVisible) {
        if (passwordVisible) {
            oldPasswordET.setTransformationMethod(PasswordTransformationMethod.getInstance());
            newPasswordET.setTransformationMethod(PasswordTransformationMethod.getInstance());
            verifyPasswordET.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else {
            oldPasswordET.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            newPasswordET.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            verifyPasswordET.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }
    }

    /**
     * Enables the button at full opacity only when all three fields hold text; any empty field
     * disables it and dims it to half opacity.
     */
    public void updateSubmitState() {
        if (oldPasswordET.getText().toString().length() > 0 && newPasswordET.getText().toString().length() > 0 && verifyPasswordET.getText().toString().length() > 0) {
            updatePasswordBtn.setEnabled(true);
            updatePasswordBtn.setAlpha(1.0f);
        } else {
            updatePasswordBtn.setEnabled(false);
            updatePasswordBtn.setAlpha(0.5f);
        }
    }

    /**
     * The fragment registers itself as a watcher on the three fields, but these callbacks do
     * nothing; passwordWatcher drives the submit state instead.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Receives the inflated content root from onViewCreated. It looks up every view, applies
     * branding colors, fills the expiry label from the user profile and wires the listeners. If
     * there is no profile, expiresDays stays null and the expiry label keeps its layout text.
     */
    public void setupViews(View actionBarView) {
        Bundle arg = getArguments();
        expiresDays = null != UserProfileManager.getInstance().getUserProfile() ? UserProfileManager.getInstance().getUserProfile().getPasswordExpiresDays() : null;
        setTitleResource(R.string.update_password);
        setActionClickListener(2, this);
        setNavigationIconResource(2131230821);
        setActionVisibility(View.GONE);
        oldPasswordET = actionBarView.findViewById(R.id.oldPasswordET);
        newPasswordET = actionBarView.findViewById(R.id.newPasswordET);
        verifyPasswordET = actionBarView.findViewById(R.id.verifyPasswordET);
        DynamicBranding.applyEditTextCursorColor2(oldPasswordET, R.color.PrimaryContentText);
        DynamicBranding.applyEditTextCursorColor2(newPasswordET, R.color.PrimaryContentText);
        DynamicBranding.applyEditTextCursorColor2(verifyPasswordET, R.color.PrimaryContentText);
        errorTV = actionBarView.findViewById(R.id.errorTF);
        passwdMatchCheckIV = actionBarView.findViewById(R.id.passwdMatchCheck);
        Utils.tintImageView(passwdMatchCheckIV, R.color.PrimaryBackground);
        updatePasswordBtn = actionBarView.findViewById(R.id.updatePasswordBtn);
        updatePasswordBtn.setOnClickListener(this);
        DynamicBranding.applyReverseButtonBranding(getContext(), updatePasswordBtn);
        showPasswordsTV = actionBarView.findViewById(R.id.showPasswords);
        showPasswordsTV.setOnClickListener(this);
        showPasswordsTV.setTextColor(DynamicBranding.getBrandedColor(getContext(), R.color.PrimaryButton));
        expiryTimeTV = actionBarView.findViewById(R.id.expiryTime);
        currentPasswordTV = actionBarView.findViewById(R.id.currentPasswordTv);
        currentPasswordTV.setTextColor(DynamicBranding.getBrandedColor(getContext(), R.color.AccentText));
        newPasswordTV = actionBarView.findViewById(R.id.newPasswordTv);
        newPasswordTV.setTextColor(DynamicBranding.getBrandedColor(getContext(), R.color.AccentText));
        // Positive counts mean a future expiry, Integer.MAX_VALUE means no expiry, and zero or
        // negative counts mean the password has already expired. For example, 1 picks the singular
        // text, 5 the plural text with 5, and -3 the plural expired text with 3.
        if (!TextUtils.isEmpty(expiresDays)) {
            long days = Utils.parseTimeMillis(expiresDays);
            String expireTime = null;
            if (days > 0) {
                if (days == Integer.MAX_VALUE)
                    expireTime = getString(R.string.password_no_expiry);
                else
                    expireTime = String.format(getString((days == 1 ? R.string.password_expires_in_day : R.string.password_expires_in_days)), days);
            } else {
                // Expired strings go through Html.fromHtml and back to plain text, so markup in
                // the resource is removed before display. A count of zero also lands here and uses
                // the plural form with 0.
                expireTime = Html.fromHtml(String.format(getString((days == -1 ? R.string.error_password_expired_in_day : R.string.error_password_expired_in_days)),
                        (-1 * days))).toString();
            }
            expiryTimeTV.setText(expireTime);
        }
        // Leaving the old-password field empty shows the error and hides the keyboard; leaving it
        // with text clears the error label.
        oldPasswordET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (TextUtils.isEmpty(oldPasswordET.getText())) {
                        errorTV.setText(getString(R.string.old_password_incorrect));
                        errorTV.setVisibility(View.VISIBLE);
                        oldPasswordET.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                hideKeyboard();
                            }
                        }, 200);
                    } else {
                        errorTV.setText("");
                        errorTV.setVisibility(View.GONE);
                    }
                }
            }
        });
        oldPasswordET.setOnClickListener(this);
        oldPasswordET.addTextChangedListener(this);
        newPasswordET.setOnClickListener(this);
        newPasswordET.addTextChangedListener(this);
        verifyPasswordET.setOnClickListener(this);
        verifyPasswordET.addTextChangedListener(this);
        updatePasswordBtn.setOnClickListener(this);
        // Show the error and hide the expiry time when the password has already expired.
        if (null != arg && arg.getBoolean(PWD_EXPIRED_KEY, false)) {
            errorTV.setText(getString(R.string.password_expired_update_now));
            errorTV.setVisibility(View.VISIBLE);
            expiryTimeTV.setVisibility(View.GONE);
            oldPasswordET.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideKeyboard();
                }
            }, 200);
        }
        // setupViews never calls updateSubmitState itself, so the button keeps its layout state
        // until the first edit reaches this watcher.
        oldPasswordET.addTextChangedListener(passwordWatcher);
        newPasswordET.addTextChangedListener(passwordWatcher);
        verifyPasswordET.addTextChangedListener(passwordWatcher);
    }

    public void initListeners() {

    }

    public void initExtraViews() {

    }

    public void initData() {

    }

    /**
     * Inflates without a parent and records a screen view each time the content is created.
     */
    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.update_password, null, false);
        AnalyticsTracker.getInstance().trackScreen("Update Password");
        return rootView;
    }

    /**
     * Handles the submit button and the show/hide toggle; the three fields also register this
     * listener but have no matching case, so their clicks fall through the switch.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.updatePasswordBtn:
                if (!validatePasswords()) {
                    return;
                }
                // When there is no network, a toast is shown and no request is made. Otherwise a
                // progress dialog appears and the request runs on a new thread. The Handler is
                // created here on the calling thread so that results are posted back to it.
                if (NetworkState.getInstance().isNetworkConnected(getActivity())) {
                    Utils.showProgress(getActivity(), "");
                    final Handler handler = new Handler();
                    // Resolved before the thread starts, so the worker uses a ready string instead
                    // of reading resources.
                    final String noAuthErrorMessage = getString(R.string.xsi_no_auth_error);
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The field text is read on the worker thread when the call is
                                // made. On success, the posted runnable sets passwordUpdated
                                // before onPasswordUpdated runs, and the early return skips the
                                // error path.
                                UserProfileManager.getInstance().changePassword(oldPasswordET.getText().toString(), newPasswordET.getText().toString());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        passwordUpdated = true;
                                        onPasswordUpdated();
                                    }
                                });
                                return;
                            } catch (XsiErrorException e) {
                                XsiError error = e.getXsiError();
                                errorMessage = error.getErrorMessage();
                                errorCode = error.getErrorCode();
                            } catch (UnauthorizedException e) {
                                errorMessage = e.getMessage();
                                errorCode = -2;
                            } catch (ServerException e) {
                                errorMessage = e.getMessage();
                                errorCode = -2;
                            } catch (ClientException e) {
                                errorMessage = e.getMessage();
                                errorCode = -1;
                            } catch (ApiException e) {
                                errorMessage = e.getMessage();
                                errorCode = -3;
                            }
                            // Any -2 failure replaces the exception text with the generic no-auth
                            // message. For example, a server error is shown with that string
                            // instead of its own message.
                            if (errorCode == -2) {
                                errorCode = -2;
                                errorMessage = noAuthErrorMessage;
                            }
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showError(String.valueOf(errorCode), errorMessage);
                                }
                            });
                            return;
                        }
                    });
                    thread.start();
                    break;
                } else {
                    Toast.makeText(getActivity(), getString(R.string.network_unavailable), Toast.LENGTH_LONG).show();
                    break;
                }
            // The selected state records whether the passwords are shown in clear. A selected
            // toggle goes back to masked with the show label; an unselected one reveals the text
            // and shows the hide label.
            case R.id.showPasswords:
                if (showPasswordsTV.isSelected()) {
                    showPasswordsTV.setSelected(false);
                    showPasswordsTV.setText(R.string.show_passwords);
                    setPasswordVisibility(true);
                } else {
                    showPasswordsTV.setSelected(true);
                    showPasswordsTV.setText(R.string.hide_passwords);
                    setPasswordVisibility(false);
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Frameless style with the app dialog theme, set in onCreate so it is in place before the
        // dialog is built.
        setStyle(STYLE_NO_FRAME, R.style.AppDialogTheme);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Applies only to the expired-password flow: closing without a successful update tells the app
     * controller the login was cancelled, as long as an application context is still available.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if ((null != getArguments()) && getArguments().getBoolean(PWD_EXPIRED_KEY, false) && !passwordUpdated) {
            if (null != getAppContext()) {
                ((IrisApp) getAppContext()).getAppController().onLoginCancelled(getActivity());
            }
        }
        super.onDismiss(dialog);
    }

    /**
     * setupViews needs the inflated view, so it runs after the superclass call; the three init
     * hooks called after it have empty bodies.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews(view);
        initExtraViews();
        initListeners();
        initData();
    }
}
