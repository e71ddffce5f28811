/*
 * Inflates a twelve-key keypad and turns taps and long presses on its keys into listener
 * callbacks. A static table maps each key view id to a key index and an Android key code.
 * onFinishInflate uses the table to wire listeners and branding, and the dispatch methods use it
 * to look up what to report. Long presses are enabled only for 0, 1, star and pound, and the 1 key
 * loses its long press and voicemail icon when voicemail is unavailable.
 */
package org.belrito.iris.customviews;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belrito.ucaas.beta.R;

import java.util.HashMap;
import java.util.Map;

import app.call.impl.CallingModuleManager;

import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.FeatureManager;
import org.belrito.iris.util.Utils;

public class Dialpad extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Each value is {index, key code}: digits use their own value as index, star uses 10 and pound
     * 11. Both dispatch methods pass the pair reversed, key code first.
     */
    private static final Map<Integer, int[]> buttonKeyMap;

    static {
        buttonKeyMap = new HashMap<Integer, int[]>() {{
            put(R.id.button0, new int[]{0, KeyEvent.KEYCODE_0});
            put(R.id.button1, new int[]{1, KeyEvent.KEYCODE_1});
            put(R.id.button2, new int[]{2, KeyEvent.KEYCODE_2});
            put(R.id.button3, new int[]{3, KeyEvent.KEYCODE_3});
            put(R.id.button4, new int[]{4, KeyEvent.KEYCODE_4});
            put(R.id.button5, new int[]{5, KeyEvent.KEYCODE_5});
            put(R.id.button6, new int[]{6, KeyEvent.KEYCODE_6});
            put(R.id.button7, new int[]{7, KeyEvent.KEYCODE_7});
            put(R.id.button8, new int[]{8, KeyEvent.KEYCODE_8});
            put(R.id.button9, new int[]{9, KeyEvent.KEYCODE_9});
            put(R.id.buttonpound, new int[]{11, KeyEvent.KEYCODE_POUND});
            put(R.id.buttonstar, new int[]{10, KeyEvent.KEYCODE_STAR});
        }};
    }

    DialKeyListener dialKeyListener;
    DialKeyLongListener dialKeyLongListener;

    public Dialpad(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.dialpad, this, true);
    }

    /**
     * Ignores ids not in the table and clicks arriving while no listener is set.
     */
    private void dispatchKeyPress(int buttonID) {
        if (dialKeyListener != null && buttonKeyMap.containsKey(buttonID)) {
            int[] res = buttonKeyMap.get(buttonID);
            dialKeyListener.onDialKey(res[1], res[0]);
        }
    }

    private void dispatchLongKeyPress(int buttonID) {
        if (dialKeyLongListener != null && buttonKeyMap.containsKey(buttonID)) {
            int[] res = buttonKeyMap.get(buttonID);
            dialKeyLongListener.onDialKeyLong(res[1], res[0]);
        }
    }

    @Override
    public void onClick(View v) {
        dispatchKeyPress(v.getId());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ImageView button1Img = findViewById(R.id.button1Img);
        // Every id in the table must exist in the inflated layout, or setOnClickListener throws
        // NullPointerException. HashMap order is unspecified, but each key is handled on its own,
        // so the order has no effect.
        for (int buttonID : buttonKeyMap.keySet()) {
            View button = findViewById(buttonID);
            button.setOnClickListener(this);

            DynamicBranding.applyViewBranding(getContext(), button);

            if (buttonID == R.id.button0 || buttonID == R.id.buttonstar || buttonID == R.id.button1 || buttonID == R.id.buttonpound) {
                button.setOnLongClickListener(this);
            }

            boolean voicemailDisabled = getResources().getBoolean(R.bool.callvoicemaildisabled);

            // Any one of these conditions hides the voicemail icon and removes the long press set
            // just above; an empty or null voicemail number counts as unavailable.
            if (buttonID == R.id.button1) {
                if (voicemailDisabled
                    || TextUtils.isEmpty(CallingModuleManager.getInstance().getVoiceMailCenterNumber())
                    || Utils.isMlMode()
                    || !FeatureManager.getInstance().hasVoiceMessaging()) {

                    button1Img.setVisibility(View.GONE);
                    button.setOnLongClickListener(null);
                }
            }
        }
        // Runs once after the loop, whether or not the icon was hidden.
        Utils.tintImageView(button1Img, R.color.SecondaryContentText);
    }

    @Override
    public boolean onLongClick(View v) {
        int buttonID = v.getId();
        if (buttonID == R.id.button0 || buttonID == R.id.buttonstar || buttonID == R.id.button1 || buttonID == R.id.buttonpound) {
            dispatchLongKeyPress(buttonID);
            return true;
        }
        return false;
    }

    /**
     * Passes the size to each key that is a DialPadButtonLayout; other key views keep their size.
     */
    public void setDialPadButtonDimension(int value) {
        for (int buttonID : buttonKeyMap.keySet()) {
            View view = findViewById(buttonID);
            if (view instanceof DialPadButtonLayout) {
                ((DialPadButtonLayout) view).setButtonDimension(value);
            }
        }
    }

    public void setOnDialKeyListener(DialKeyListener listener) {
        dialKeyListener = listener;
    }

    public void setOnDialKeyLongListener(DialKeyLongListener dialKeyLongListener) {
        this.dialKeyLongListener = dialKeyLongListener;
    }

    public interface DialKeyListener {
        /**
         * The second argument receives the table's index value, so star arrives as (KEYCODE_STAR,
         * 10).
         */
        void onDialKey(int keyCode, int resId);
    }

    public interface DialKeyLongListener {
        void onDialKeyLong(int keyCode, int resId);
    }
}
