/*
 * Builds drawables and color state lists from the brand color provider returned by LoginManager
 * and applies them to standard Android widgets. Public apply methods read colors and dimensions,
 * pass them to private factories that assemble GradientDrawable shapes into StateListDrawable or
 * ColorStateList objects, and set the result on the view. The cursor color on older platforms and
 * the TextInputLayout focused label color are set through reflection on private fields, and
 * failures there are only logged.
 */
package app.theme;

import app.call.session.LoginManager;
import app.log.Logger2;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.StateSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.textfield.TextInputLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import branding.BrandColors;
import branding.BrandDimens;
import branding.BrandDrawables;
import branding.BrandIntegers;

public class BrandingStyler {

    /* ===================== EDITTEXT ===================== */
    public static void applyEditTextBranding2(EditText editText) {
        // The background radius is half the edit text height, giving rounded ends; for example a
        // 48 px height yields a 24 px radius.
        Context ctx = editText.getContext();
        editText.setBackground(
                createEditTextDrawable(
                        ctx,
                        ctx.getResources().getDimensionPixelSize(BrandDimens.editTextHeight) / 2
                )
        );
        // cursor
        ThemeColors brandingProvider = LoginManager.getInstance().getProvider();
        editText.setHintTextColor(brandingProvider.getHintColor(ctx));
        editText.setTextColor(brandingProvider.getTextColor(ctx));
        int cursorColor = brandingProvider.getTextColor(ctx);
        // API 29 and above offer setTextCursorDrawable, so the cursor drawable is tinted and set
        // directly.
        if (Build.VERSION.SDK_INT > 28) {
            Drawable drawable = ContextCompat.getDrawable(ctx, BrandDrawables.textCursor);
            if (drawable != null)
                drawable.setColorFilter(new PorterDuffColorFilter(cursorColor, PorterDuff.Mode.SRC_IN));
            editText.setTextCursorDrawable(drawable);
        } else {
            try  {
                // Below API 29 the cursor resource id is read from TextView and two tinted copies
                // are written into the private editor's cursor drawable field; a missing field or
                // null editor ends in the catch and the default cursor stays.
                Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
                f.setAccessible(true);
                int mCursorDrawableRes = f.getInt(editText);
                Field fEditor = TextView.class.getDeclaredField("mEditor");
                fEditor.setAccessible(true);
                Object editor = fEditor.get(editText);
                Field fCursorDrawable = editor.getClass().getDeclaredField("mCursorDrawable");
                fCursorDrawable.setAccessible(true);
                Drawable[] drawables = new Drawable[2];
                for(int i = 0; i < 2; i++) {
                    drawables[i] = ctx.getResources().getDrawable(mCursorDrawableRes);
                    drawables[i].setColorFilter(cursorColor, PorterDuff.Mode.SRC_IN);
                }
                fCursorDrawable.set(editor, drawables);
            } catch (Exception e) {
                Logger2.errorWithCause("DynamicBranding", "applyEditTextBranding() failed", e);
            }
        }
    }

    /**
     * Square-cornered fill used by createTintedStateDrawable.
     */
    private static GradientDrawable createSolidDrawable(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(color);
        return drawable;
    }

    private static GradientDrawable createRoundedDrawable(int color, float radius) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.RECTANGLE);
        d.setColor(color);
        d.setCornerRadius(radius);
        return d;
    }

    /**
     * StateListDrawable returns the first entry whose states match, so the disabled entry must
     * precede pressed for a disabled button to always show disabledColor, and the empty set goes
     * last as the catch-all.
     */
    private static StateListDrawable createButtonStateDrawable(Resources resources, int baseColor, int disabledColor, int radius) {
        StateListDrawable d = new StateListDrawable();
        int pressedColor = darkenColor(baseColor, 0.85f); // 15% darker
        d.addState(new int[]{ - android.R.attr.state_enabled }, createRoundedDrawable(disabledColor, radius));
        d.addState(new int[]{ android.R.attr.state_pressed }, createRoundedDrawable(pressedColor, radius));
        d.addState(new int[]{}, createRoundedDrawable(baseColor, radius));
        return d;
    }

    /**
     * Scales each RGB channel by factor and keeps alpha; for example red 200 with factor 0.85
     * gives 170. The cap at 255 only matters for factors above 1.
     */
    private static int darkenColor(int color, float factor) {
        int a = Color.alpha(color);
        int r = Math.round(Color.red(color) * factor);
        int g = Math.round(Color.green(color) * factor);
        int b = Math.round(Color.blue(color) * factor);
        return Color.argb(a, Math.min(r, 255), Math.min(g, 255), Math.min(b, 255));
    }

    /**
     * Turns an integer resource holding a percentage into an alpha byte over baseColor's RGB;
     * values above 100 are capped, and for example 40 gives (int)(40 * 2.55) = 102.
     */
    private static int withPercentAlpha(Context ctx, int resId, int baseColor) {
        int pctBegin = Math.min(ctx.getResources().getInteger(resId), 100);
        int alphaBegin = (int) (pctBegin * 2.55F);
        return Color.argb(alphaBegin, Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor));
    }

    /**
     * Both drawables use the focus color at fieldBackgroundAlpha, so the field looks the same in
     * every state; entries are checked in insertion order and the first match wins.
     */
    private static StateListDrawable createEditTextDrawable(Context ctx, int radius) {

        ThemeColors brandingProvider = LoginManager.getInstance().getProvider();

        StateListDrawable states = new StateListDrawable();

        int focusColor1 = brandingProvider.getFocusColor(ctx);
        int focusColor2 = withPercentAlpha(ctx, BrandIntegers.fieldBackgroundAlpha, focusColor1);
        LayerDrawable focused = createLayeredDrawable(focusColor2, radius);
        LayerDrawable unfocused = createLayeredDrawable(focusColor2, radius);

        states.addState(new int[]{android.R.attr.state_focused}, focused);

        states.addState(new int[]{-android.R.attr.state_focused}, unfocused);

        states.addState(new int[]{android.R.attr.state_pressed}, focused);
        states.addState(new int[]{android.R.attr.enabled}, unfocused);
        states.addState(new int[]{-android.R.attr.enabled}, unfocused);

        states.addState(StateSet.WILD_CARD, unfocused);

        return states;
    }

    private static LayerDrawable createLayeredDrawable(int color, float radius) {
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(radius);
        bg.setColor(color);
        LayerDrawable layers = new LayerDrawable(new Drawable[]{bg});
        return layers;
    }
    
    /**
     * Same rounded, translucent focus-color background as the edit text drawable, but with only
     * focused, pressed and catch-all entries.
     */
    public static Drawable createFocusDrawable(Context ctx) {

        ThemeColors brandingProvider = LoginManager.getInstance().getProvider();

        StateListDrawable states = new StateListDrawable();

        int radius = ctx.getResources().getDimensionPixelSize(BrandDimens.editTextHeight) / 2;
        
        int focusColor1 = brandingProvider.getFocusColor(ctx);
        int focusColor2 = withPercentAlpha(ctx, BrandIntegers.fieldBackgroundAlpha, focusColor1);
        LayerDrawable focused = createLayeredDrawable(focusColor2, radius);
        LayerDrawable unfocused = createLayeredDrawable(focusColor2, radius);

        states.addState(new int[]{android.R.attr.state_focused}, focused);

        states.addState(new int[]{android.R.attr.state_pressed}, focused);

        states.addState(StateSet.WILD_CARD, unfocused);

        return states;
    }

    /* ===================== BUTTON ===================== */
    public static StateListDrawable createButtonDrawable(Context ctx) {

        ThemeColors brandingProvider = LoginManager.getInstance().getProvider();

        StateListDrawable states = new StateListDrawable();

        // getDimensionPixelOffset truncates each dimension to whole pixels.
        int focusWidth = ctx.getResources().getDimensionPixelOffset(BrandDimens.focusStrokeWidth);
        int strokeWidth = ctx.getResources().getDimensionPixelOffset(BrandDimens.strokeWidth);

        // Both drawables are filled with the provider's stroke color; the default outline uses the
        // text color at strokeWidth.
        Drawable focused = createStrokeDrawable(brandingProvider.getStrokeColor(ctx), brandingProvider.getAccentColor(ctx), focusWidth);
        Drawable unfocused = createStrokeDrawable(brandingProvider.getStrokeColor(ctx), brandingProvider.getTextColor(ctx), strokeWidth);

        // focused and pressed states use the wider accent stroke
        states.addState(new int[]{android.R.attr.state_focused}, focused);

        states.addState(new int[]{android.R.attr.state_pressed}, focused);

        states.addState(StateSet.WILD_CARD, unfocused);

        return states;
    }

    /**
     * Order sets priority: focused wins over pressed and selected, which share pressedColor, and
     * any other state gets defaultColor.
     */
    private static StateListDrawable createTintedStateDrawable(int focusedColor, int pressedColor, int defaultColor) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_focused}, createSolidDrawable(focusedColor));
        states.addState(new int[]{android.R.attr.state_pressed}, createSolidDrawable(pressedColor));
        states.addState(new int[]{android.R.attr.state_selected}, createSolidDrawable(pressedColor));
        states.addState(StateSet.WILD_CARD, createSolidDrawable(defaultColor));
        return states;
    }

    /**
     * Square-cornered rectangle filled with backgroundColor and outlined by strokeColor at
     * strokeWidth pixels.
     */
    private static Drawable createStrokeDrawable(int backgroundColor, int strokeColor, int strokeWidth) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.RECTANGLE);
        d.setColor(backgroundColor);    // tło przycisku
        d.setStroke(strokeWidth, strokeColor); // kolor border/outline
        return d;
    }

    /**
     * The disabled row must come before the empty row, since an empty state set matches every
     * state and would hide it.
     */
    private static ColorStateList createTextColorStateList(int disabledColor, int normalColor) {
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_enabled}, // disabled
                new int[]{} // enabled/default
        };
        int[] colors = new int[]{
                disabledColor,
                normalColor
        };
        return new ColorStateList(states, colors);
    }

    /**
     * Enabled text uses the provider's disabled color and disabled text its hint color at
     * buttonDisabledTextAlpha; the background is the tint color, 15% darker when pressed and the
     * focus color at buttonDisabledAlpha when disabled, with a radius of half the button height.
     */
    public static void applyBrandingButtonView(Context ctx, Button view) {
        int radius = ctx.getResources().getDimensionPixelSize(BrandDimens.buttonHeight) / 2;
        int surfaceColor = LoginManager.getInstance().getProvider().getTintColor(ctx);
        int hintColor = LoginManager.getInstance().getProvider().getFocusColor(ctx);
        int textColor = LoginManager.getInstance().getProvider().getHintColor(ctx);
        int disabledColor = LoginManager.getInstance().getProvider().getDisabledColor(ctx);

        int textColor1 = withPercentAlpha(ctx, BrandIntegers.buttonDisabledTextAlpha, textColor);
        view.setTextColor(createTextColorStateList(textColor1, disabledColor));
        int hintColor1 = withPercentAlpha(ctx, BrandIntegers.buttonDisabledAlpha, hintColor);
        StateListDrawable bg = createButtonStateDrawable(ctx.getResources(), surfaceColor, hintColor1, radius);

        view.setBackground(bg);
    }

    /**
     * Unchecked boxes use the focus color at checkBoxUncheckedAlpha and checked boxes the tint
     * color.
     */
    public static void applyCheckBoxBranding(Context ctx, CheckBox control) {
        ThemeColors brandingProvider = LoginManager.getInstance().getProvider();
        int uncheckColor1 = brandingProvider.getFocusColor(ctx);
        int uncheckColor2 = withPercentAlpha(ctx, BrandIntegers.checkBoxUncheckedAlpha, uncheckColor1);
        int checkedColor = brandingProvider.getTintColor(ctx);
        ColorStateList csl = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_checked},
                        new int[]{android.R.attr.state_checked},
                },
                new int[]{
                        uncheckColor2,
                        checkedColor
                }
        );
        // CompoundButton.setButtonTintList exists from API 21, so older versions go through
        // CompoundButtonCompat.
        if (Build.VERSION.SDK_INT < 21) {
            CompoundButtonCompat.setButtonTintList(control, csl);
        } else {
            control.setButtonTintList(csl);
        }
    }

    /**
     * Focused, pressed and selected states fill with the surface color; every other state uses the
     * stroke color resource read directly rather than through the provider.
     */
    public static void applyViewBackgroundBranding(Context ctx, View refView) {
        int fillColor = LoginManager.getInstance().getProvider().getSurfaceColor(ctx);
        refView.setBackground(createTintedStateDrawable(fillColor, fillColor, ContextCompat.getColor(ctx, BrandColors.stroke)));
    }

    /**
     * Applies the same text colors and background as applyBrandingButtonView.
     */
    public static void applyAltButtonBranding(Context ctx, Button refView) {
        int radius = ctx.getResources().getDimensionPixelSize(BrandDimens.buttonHeight) / 2;
        int surfaceColor = LoginManager.getInstance().getProvider().getTintColor(ctx);
        int hintColor = LoginManager.getInstance().getProvider().getFocusColor(ctx);
        int textColor = LoginManager.getInstance().getProvider().getHintColor(ctx);
        int disabledColor = LoginManager.getInstance().getProvider().getDisabledColor(ctx);

        int textColor1 = withPercentAlpha(ctx, BrandIntegers.buttonDisabledTextAlpha, textColor);
        refView.setTextColor(createTextColorStateList(textColor1, disabledColor));
        int hintColor1 = withPercentAlpha(ctx, BrandIntegers.buttonDisabledAlpha, hintColor);
        StateListDrawable bg = createButtonStateDrawable(ctx.getResources(), surfaceColor, hintColor1, radius);

        refView.setBackground(bg);
    }

    public static void applyProgressBarBranding(Context ctx, ProgressBar progressBar) {
        ThemeColors brandingProvider = LoginManager.getInstance().getProvider();
        // mutate gives this progress bar its own drawable state, so the color filter does not
        // spread to other views sharing the same loaded drawable.
        Drawable drawable = progressBar.getIndeterminateDrawable().mutate();
        // MULTIPLY scales the drawable's own colors by the tint rather than replacing them.
        drawable.setColorFilter(brandingProvider.getTintColor(ctx), PorterDuff.Mode.MULTIPLY);
        progressBar.setIndeterminateDrawable(drawable);
    }

    public static void applyTextInputLayoutBranding(Context ctx, TextInputLayout textInputLayout) {
        ThemeColors brandingProvider = LoginManager.getInstance().getProvider();
        int color = brandingProvider.getAccentColor(ctx);

        try {
            // Sets the library's private focused label color to a one-entry ColorStateList whose
            // empty state set matches every state, then calls updateLabelState(true) so the label
            // redraws with it; if either member is absent the exception is logged and the label
            // keeps its previous color.
            Field focusedTextColorField = textInputLayout.getClass().getDeclaredField("mFocusedTextColor");
            focusedTextColorField.setAccessible(true);
            focusedTextColorField.set(textInputLayout, new ColorStateList(new int[][]{new int[0]}, new int[]{color}));

            Method updateLabelStateMethod = textInputLayout.getClass().getDeclaredMethod("updateLabelState", boolean.class);
            updateLabelStateMethod.setAccessible(true);
            updateLabelStateMethod.invoke(textInputLayout, true);
        } catch (Exception e) {
            Logger2.errorWithCause("DynamicBranding", "setTextInputLayoutHintColor() failed", e);
        }
    }
}
