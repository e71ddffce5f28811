/*
 * Shows an in-call dial pad as a dialog whose digit field changes only through key presses. Each
 * key from the Dialpad view reaches onDialKey, which inserts that key's symbol into the field and
 * passes the field's final character to the calling module as DTMF. On tablets the dialog window
 * is resized to a share of the screen whenever the fragment resumes or the configuration changes.
 * On other devices a frameless themed style is used and no resizing happens.
 */
package org.belrito.iris.fragments;

import app.log.Logger2;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.belrito.ucaas.beta.R;

import app.call.impl.CallingModuleManager;

import org.belrito.iris.customviews.DialPadLayout;
import org.belrito.iris.customviews.Dialpad;
import org.belrito.iris.util.Utils;

public class DialpadDialogFragment extends DialogFragment implements Dialpad.DialKeyListener {

    private EditText     digitsText;
    private ImageButton  deleteButton;
    private DialPadLayout dialPadLayout;
    private Dialpad       dialpad;
    private Toolbar       toolbar;

	    /**
	     * Only tablets are resized. Width and height are first cut to whole hundreds by integer
	     * division, so a 1080-pixel-wide screen gives 1080 / 100 = 10, times 70 = 700 pixels
	     * rather than 756.
	     */
	    private void updateDialogSize(){
        if (!getResources().getBoolean(R.bool.isTablet)) {
            return;
        }
        Window window = getDialog()
                        .getWindow();
        // The dialog may not have a window yet. In that case sizing is skipped until the next
        // resume or configuration change calls this method again.
        if (window == null) {
            return;
        }
        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        WindowManager.LayoutParams params = window.getAttributes();

        int currentScreenWidth = displaymetrics.widthPixels;
        int currentScreenHeight = displaymetrics.heightPixels;
        params.width = (currentScreenWidth / 100) * 70;
        params.height = (currentScreenHeight / 100) * 80;
        window.setAttributes(params);
    }
 



	/*-- DIAL KEY LISTENER --*/

	@Override
	public void onDialKey(int keyCode, int dialTone) {

		Logger2.debug("DialPadDialogFragment", "onTrigger : " + dialTone);

        if (digitsText != null) {

            // Text is inserted at the selection start. The field is neither focusable nor
            // clickable, so the user cannot move that position by touch.
            int start = digitsText.getSelectionStart();

            // Tone codes 10 and 11 insert the star and pound symbols. Any other code is written as
            // its decimal text, so code 5 inserts "5".
            if (dialTone == 10) {

                digitsText.getText()
                       .insert(start, "*");

            } else if (dialTone == 11) {

                digitsText.getText()
                       .insert(start, "#");

            } else {

                digitsText.getText()
                       .insert(start, String.valueOf(dialTone));
            }
            String dtmfString = digitsText.getText()
                                       .toString();
            // The text holds at least the character just inserted, so it is never empty here and
            // charAt cannot go out of range.
            char lastChar = dtmfString.charAt(dtmfString.length() - 1);

            CallingModuleManager.getInstance()
                             .sendDtmf(lastChar);

        }
	}



    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Display metrics change on rotation, so the tablet dialog size is computed again from the
        // new width and height.
        updateDialogSize();
    }

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Logger2.debug("DialPadDialogFragment", "Launching DialPadDialogFragment");

        // Tablets get a dialog with no title and the default theme, which updateDialogSize then
        // resizes. Phones get a frameless dialog styled by AppDialogTheme.
        if (getResources().getBoolean(R.bool.isTablet)) {
            super.setStyle(STYLE_NO_TITLE, 0);
        }
        else {
            setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppDialogTheme);
        }
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The layout is inflated without a parent. The DialogFragment then places the returned
        // view inside its dialog.
        return inflater.inflate(R.layout.dialpad_incall_screen, null, false);
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {

		super.onDismiss(dialog);
	}

	@Override
	public void onResume() {

        super.onResume();
        // Sizing runs on resume, after the dialog and its window have been created.
        updateDialogSize();
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
	
		Utils.styleDialPadButtons(getActivity(), view);
		
        this.dialPadLayout = (DialPadLayout) view.findViewById(R.id.dialpadLayout);
        this.dialpad = (Dialpad) view.findViewById(R.id.dialPad);
        this.dialPadLayout.setDialPadType(2);
		this.deleteButton = (ImageButton) view.findViewById(R.id.deleteButton);
		this.digitsText = (EditText) view.findViewById(R.id.digitsText);

        // Parts of the shared dial-pad layout that this dialog does not use are hidden, here and
        // in the next few statements.
        view.findViewById(R.id.dual_persona)
                .setVisibility(View.GONE);

        view.findViewById(R.id.call_button_layout)
                .setVisibility(View.GONE);

        this.digitsText.setHint(R.string.dialpad_hint);
        // setFreezesText keeps the digits across view recreation. Because the field cannot take
        // focus or clicks, onDialKey is the only thing that writes to it.
        this.digitsText.setFreezesText(true);
        this.digitsText.setCursorVisible(false);
        this.digitsText.setSingleLine(true);
        this.digitsText.setHorizontallyScrolling(true);
        this.digitsText.setFocusable(false);
        this.digitsText.setFocusableInTouchMode(false);
        this.digitsText.setClickable(false);
        this.deleteButton.setVisibility(View.GONE);
        this.dialpad.setOnDialKeyListener(this);
        this.dialpad.findViewById(R.id.button1Img)
                .setVisibility(View.GONE);
        
        view.findViewById(R.id.dialPadDisplayName)
                .setVisibility(View.GONE);

        this.toolbar = (Toolbar) view.findViewById(R.id.content_tool_bar);

        // The toolbar's navigation button closes this dialog instead of navigating the activity
        // back.
        this.toolbar.setNavigationIcon(Utils.getTintedDrawable(2131230843, R.color.CallPrimaryText));
        this.toolbar.setNavigationContentDescription(getResources().getString(R.string.ctd_back));
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {

                dismiss();
            }
        });
    }
}
