/*
 * Lets the user enter the sign-in server address. The field is filled from LoginManager's stored
 * address. On continue, the text is trimmed and an empty entry is rejected with an error on the
 * field. Otherwise the value is stored through setXsiUrlValue and the hosting activity is told
 * whether it differs from the address stored before. Only an activity that implements
 * ServerChangeListener hears about it; onAttach picks it up.
 */
package com.belrito.android.common.login;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.belrito.ucaas.beta.R;

import app.call.session.LoginManager;
import app.log.Logger2;
import app.theme.BrandingStyler;

/**
 * The server screen of the sign-in: the address of the BroadWorks (XSI) server is typed here; on continue it is
 * stored and the activity ({@link ServerChangeListener}) goes on, told whether the server changed.
 */
public class LoginServerNumberFragment extends Fragment {

    private static final String TAG = Logger2.uiTagFor(LoginServerNumberFragment.class);

    /**
     * Implemented by the hosting activity; serverChange is true when the typed address differs
     * from the one stored before this continue.
     */
    public interface ServerChangeListener {
        void onServerChanged(boolean serverChange);
    }

    private ServerChangeListener listener;
    private EditText serverEdit;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host that does not implement the listener leaves listener null; continue then still
        // stores the server but reports to no one.
        if (context instanceof ServerChangeListener) {
            listener = (ServerChangeListener) context;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_server_fragment, container, false);
        serverEdit = view.findViewById(R.id.login_server_address);
        serverEdit.setText(LoginManager.getInstance().getServerAddress());
        BrandingStyler.applyEditTextBranding2(serverEdit);
        Button continueButton = view.findViewById(R.id.login_server_continue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onContinue();
            }
        });
        return view;
    }

    private void onContinue() {
        // Trimming first means an entry of only spaces counts as empty, and surrounding spaces
        // never reach the comparison or the stored value.
        String server = serverEdit.getText().toString().trim();
        if (TextUtils.isEmpty(server)) {
            serverEdit.setError(getString(R.string.login_server_hint));
            return;
        }
        // Compared with the stored address before the new value is stored below. equals is
        // case-sensitive, so "Host" typed against a stored "host" counts as a change.
        boolean serverChange = !server.equals(LoginManager.getInstance().getServerAddress());
        Logger2.debug(TAG, "server " + server + " changed " + serverChange);
        LoginManager.getInstance().setXsiUrlValue(server);
        if (listener != null) {
            listener.onServerChanged(serverChange);
        }
    }
}
