/*
 * Holds app-wide branding state in static fields and turns it into colors, drawables, strings and
 * logos. The state is a server branding response, a map from color resource ids to ARGB overrides,
 * a map from text keys to per-language strings, and a logo base URL. applyBranding reads the
 * response, which setBrandingResponse must store first. It fills both maps and then calls
 * updateBrandingUrl, which starts loading the logo. Most drawable and color-state builders get
 * every color through getBrandedColor, so a branded value replaces the resource color. Logos are
 * read from a file cache under cacheDir plus imagesFolder; on a miss they are downloaded with
 * Glide and written back to that cache on a background thread.
 */
package org.belrito.iris.util;

import app.log.Logger2;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.StateSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.belrito.ucaas.beta.R;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class DynamicBranding {

   private static final String LOG_TAG = "org.belrito.iris.util.l";

   /**
    * Stays null until setBrandingResponse runs. While it is null, the URL getters fall back to
    * stored preferences and applyBranding does nothing.
    */
   private static DynamicBrandingResponse brandingResponse;
   /**
    * Keys are R.color resource ids and values are ARGB ints. It starts empty, so getBrandedColor
    * returns plain resource colors until applyBranding swaps in a filled map. clearBranding
    * empties it.
    */
   private static Map<Integer, Integer> colorMap = new HashMap<Integer, Integer>();
   /**
    * Outer key is the branding text name, inner key is a language code, and the value is the
    * translated string. clearBranding leaves it untouched.
    */
   private static Map<String, Map<String, String>> textMap = new HashMap<String, Map<String, String>>();
   /**
    * Prefix for logo download URLs. When it is null or empty, showLogo and loadInfoPage use the
    * bundled resources instead. updateBrandingUrl sets it and clearBranding nulls it.
    */
   public static String brandingUrl;
   /**
    * Set lazily to Utils.getLogsDirectory() by showLogo and clearCachedLogos. deleteCachedImage,
    * showCachedLogo and the download writer read it without setting it, so one of those two
    * methods must run first.
    */
   public static String cacheDir;
   /**
    * Subfolder under cacheDir that holds the cached logo files. showLogo creates it through
    * Utils.ensureDirectory.
    */
   public static String imagesFolder = "/Images/";

   /**
    * Prefers the loaded branding response. Otherwise it returns the persisted "uAction"
    * preference, or null when that was never stored.
    */
   public static String getActionsUrl() {
      if (brandingResponse == null) {
         return PreferenceUtil.getStringPref("uAction", null);
      }
      else {
         return brandingResponse.getXsiActionsPath();
      }
   }

   /**
    * Same fallback as getActionsUrl, but it reads the endpoint URL from the response or the
    * "uServerAdd" preference.
    */
   public static String getServerUrl() {
      if (brandingResponse == null) {
         return PreferenceUtil.getStringPref("uServerAdd", null);
      }
      else {
         return brandingResponse.getXsiEndpointUrl();
      }
   }

   /**
    * Focused, pressed and selected states get the cell-selected color, and every other state gets
    * MenuBackground, both with square corners. A StateListDrawable picks the first entry whose
    * state spec matches, so the empty default spec must be added last or it would hide the others.
    */
   public static StateListDrawable createMenuBackground(Context context) {
      LayerDrawable normal = createRoundedLayer(getBrandedColor(context, R.color.MenuBackground), 0);
      LayerDrawable selected = createRoundedLayer(getCellSelectedColor(context), 0);

      StateListDrawable drawable = new StateListDrawable();
      drawable.addState(new int[]{android.R.attr.state_focused}, selected);
      drawable.addState(new int[]{android.R.attr.state_pressed}, selected);
      drawable.addState(new int[]{android.R.attr.state_selected}, selected);
      drawable.addState(new int[]{}, normal);

      return drawable;
   }

   /**
    * Only R.string.broadworks_anywhere can be overridden, through the "BroadWorks Anywhere" text
    * key. Lookup order is the current language from Utils.getLanguage2(), then "en", then the
    * string resource. An empty branded string counts as missing and moves on to the next fallback.
    */
   public static String getBrandedString(Context context, int brandResInt){
      if (brandResInt ==  R.string.broadworks_anywhere && textMap.containsKey("BroadWorks Anywhere")){
         String brandedValue = (String)textMap.get("BroadWorks Anywhere").get(Utils.getLanguage2());
         if (!TextUtils.isEmpty(brandedValue)){
            return brandedValue;
         }

         brandedValue = (String)textMap.get("BroadWorks Anywhere").get("en");

         if (!TextUtils.isEmpty(brandedValue)){
            return brandedValue;
         }
      }

      return context.getResources().getString(brandResInt);
   }

   /**
    * Looks up any branding text key: the current language first, then "en". Unlike
    * getBrandedString it has no resource fallback. It returns null when the key is absent, and
    * returns an empty branded string as it is.
    */
   public static String getBrandedText(Context context, String brandResInt){
      Map<String, String> mmap = (Map<String, String>)textMap.get(brandResInt);

      if (mmap != null){
         String brandedValue = (String)mmap.get(Utils.getLanguage2());

         if (brandedValue == null){
            brandedValue = (String)mmap.get("en");
         }

         return brandedValue;
      }

      return null;
   }

   /**
    * Keeps the RGB of CellSelectedBackground and replaces its alpha with the percentage from
    * R.integer.vm_normal (see getPercentageColor).
    */
   public static int getVoicemailNormalColor(Context context)
   {
      return getPercentageColor(context, R.integer.vm_normal, getBrandedColor(context, R.color.CellSelectedBackground));
   }

   /**
    * A rounded rectangle filled with CellSelectedBackground at the vm_selected percentage alpha
    * and stroked with SecondaryBackground. Radius and stroke width are read in pixels from
    * dimension resources.
    */
   public static LayerDrawable createVoicemailSelectedBackground(Context context){

      GradientDrawable selected = new GradientDrawable();
      selected.setShape(GradientDrawable.RECTANGLE);
      selected.setCornerRadius(context.getResources().getDimensionPixelSize(R.dimen.vm_selected_corner_radius));
      selected.setColor(getPercentageColor(context, R.integer.vm_selected, getBrandedColor(context, R.color.CellSelectedBackground)));
      selected.setStroke(context.getResources().getDimensionPixelSize(R.dimen.vm_selected_stroke_width), getBrandedColor(context, R.color.SecondaryBackground));

      return new LayerDrawable(new Drawable[]{ selected });
   }

   /**
    * Blends each RGB channel toward white: the formula reduces to c*(1-value) + 255*value, and
    * alpha is kept. Example: red 100 with value 0.7 gives (100*0.3/255 + 0.7)*255 = 208.5,
    * truncated to 208. A value of 0 leaves the color unchanged and 1 gives white.
    */
   public static int lighten(int color, float value) {
      return Color.argb(Color.alpha(color),
              (int) ((Color.red(color) * (1.0F - value) / 255.0F + value) * 255),
              (int) ((Color.green(color) * (1.0F - value) / 255.0F + value) * 255),
              (int) ((Color.blue(color) * (1.0F - value) / 255.0F + value) * 255)
      );
  }

   /**
    * Every state gets the same fill: PrimaryContentText at alpha 20 of 255, about 8% opacity. The
    * cornerRadius is in pixels; applyEditTextBranding3 passes half the measured height.
    */
   private static StateListDrawable createEditTextBackground(Context context, int cornerRadius) {
      StateListDrawable background = new StateListDrawable();
      int color = getBrandedColor(context, R.color.PrimaryContentText);
      // Although named disabledColor, this is the fill used for both the focused and unfocused
      // layers below.
      int disabledColor = Color.argb(20, Color.red(color), Color.green(color), Color.blue(color));

      LayerDrawable focusedDrawable = createRoundedLayer(disabledColor, cornerRadius);
      LayerDrawable unfocusedDrawable = createRoundedLayer(disabledColor, cornerRadius);

      background.addState(new int[]{android.R.attr.state_focused}, focusedDrawable);
      background.addState(new int[]{-android.R.attr.state_focused}, unfocusedDrawable);
      background.addState(new int[]{android.R.attr.state_pressed}, focusedDrawable);
      background.addState(new int[]{android.R.attr.enabled}, unfocusedDrawable);
      background.addState(new int[]{-android.R.attr.enabled}, unfocusedDrawable);
      background.addState(StateSet.WILD_CARD, unfocusedDrawable);

      return background;
   }

   /**
    * Wraps one rectangular GradientDrawable in a LayerDrawable. cornerRadius is in pixels, and 0
    * gives square corners.
    */
   private static LayerDrawable createRoundedLayer(int color, float cornerRadius) {
      GradientDrawable layer = new GradientDrawable();
      layer.setShape(GradientDrawable.RECTANGLE);
      layer.setCornerRadius(cornerRadius);
      layer.setColor(color);

      return new LayerDrawable(new Drawable[] { layer });
   }

   /**
    * The disabled entry comes first and the empty spec last, so the enabled color applies to every
    * state that is not disabled.
    */
   private static ColorStateList createTextColorStates(int disabledColour, int enabledColour) {
      return new ColorStateList(new int[][]{{-android.R.attr.state_enabled}, {}}, new int[]{disabledColour, enabledColour});
   }

   /**
    * Drops the first character (the leading '#') and parses the rest as hex. Six digits get
    * 0xff000000 added for full alpha, and longer strings are taken to carry their own alpha.
    * Example: "#336699" gives 0xff336699, while "#80336699" keeps alpha 0x80. Empty or null input
    * returns -1, which is opaque white. Non-hex text, or just "#", throws NumberFormatException.
    */
   public static int parseHexColor(String hex) {
      int color = -1;

      if (!TextUtils.isEmpty(hex)) {
         String raw = hex.substring(1, hex.length());
         boolean opaque = raw.length() > 6;

         // parsed as long so that colors with an alpha of 0x80 or more do not overflow
         color = (int) Long.parseLong(raw, 16) + (opaque ? 0 : 0xff000000);
      }

      return color;
   }

   /**
    * Enabled state uses PrimaryButton. Disabled uses PrimaryButton with its alpha halved through
    * applyAlpha, so an opaque 255 becomes 128. The trailing wildcard maps to transparent.
    */
   public static ColorStateList createPrimaryButtonColorStates(Context context) {
      int[][] states = new int[][]{
              new int[]{android.R.attr.state_enabled},
              new int[]{-android.R.attr.state_enabled},
              StateSet.WILD_CARD
      };

      int[] colors = new int[]{
              getBrandedColor(context, R.color.PrimaryButton),
              applyAlpha(getBrandedColor(context, R.color.PrimaryButton), 0.5F),
              getBrandedColor(context, android.R.color.transparent)
      };

      return new ColorStateList(states, colors);
   }

   /**
    * Selected or focused buttons show PrimaryButton text; pressed-only and all other states show
    * SecondaryText. Since the first matching entry wins, a button that is selected and pressed
    * matches the selected entry first.
    */
   public static void applyButtonTextColor(Context context, Button button) {
      int[][] states = new int[][]{

              new int[]{android.R.attr.state_selected},

              new int[]{android.R.attr.state_focused},

              new int[]{android.R.attr.state_pressed, -android.R.attr.state_selected},

              new int[]{android.R.attr.state_selected, -android.R.attr.state_pressed},

              new int[]{}
      };

      int[] colors = new int[]{
              getBrandedColor(context, R.color.PrimaryButton),
              getBrandedColor(context, R.color.PrimaryButton),
              getBrandedColor(context, R.color.SecondaryText),
              getBrandedColor(context, R.color.SecondaryText),
              getBrandedColor(context, R.color.SecondaryText)
      };

      ColorStateList colorStateList = new ColorStateList(states, colors);
      button.setTextColor(colorStateList);
   }

   /**
    * Passes -1 for both the stroke and the override, which tells applyGradientColorsWithStroke to
    * skip both.
    */
   public static void applyGradientColors(Context context, Drawable background, int innerColorId, int outerColorId) {
      applyGradientColorsWithStroke(context, background, innerColorId, outerColorId, -1, -1);
   }

   /**
    * The background's constant state must be a DrawableContainerState whose children are
    * GradientDrawables, or the casts throw ClassCastException. The last child gets the outer color
    * and earlier children get the inner color, except that child 1 takes the override when one is
    * given. Example: with 3 children and an override, they become inner, override, outer. With 2
    * children, child 1 is last and gets the outer color. The children are changed in place.
    */
   public static void applyGradientColorsWithStroke(Context context, Drawable background, int innerColorId, int outerColorId, int strokeColorId, int innerColorIDOverride) {
      DrawableContainer.DrawableContainerState dcs = (DrawableContainer.DrawableContainerState)background.getConstantState();
      if (dcs != null) {
         int c = dcs.getChildCount();
         Drawable[] children = dcs.getChildren();
         for (int i = 0; i < c; i++) {
            GradientDrawable d = (GradientDrawable)children[i];
            if (d != null) {
               if (i != c-1) {
                  if (innerColorIDOverride != -1 && i == 1) {
                     d.setColor(getBrandedColor(context, innerColorIDOverride));
                  } else {
                     d.setColor(getBrandedColor(context, innerColorId));
                  }
               } else {
                  d.setColor(getBrandedColor(context, outerColorId));
               }

               if (strokeColorId != -1) {
                  // Stroke width is 1dp in pixels, truncated: at density 2.75 it is 2px. Below
                  // density 1 it truncates to 0.
                  d.setStroke((int) (Resources.getSystem().getDisplayMetrics().density * 1.0F), getBrandedColor(context, strokeColorId));
               }
            }
         }
      }
   }

   /**
    * Same last-child-gets-outer rule as applyGradientColorsWithStroke, but for ColorDrawable
    * children and with no stroke or override.
    */
   public static void applyColorDrawableColors(Context context, Drawable background, int innerColorId, int outerColorId) {
      DrawableContainer.DrawableContainerState dcs = (DrawableContainer.DrawableContainerState)background.getConstantState();
      int c = dcs.getChildCount();
      Drawable[] children = dcs.getChildren();
      for (int i = 0; i < c; i++) {
         ColorDrawable d = (ColorDrawable)children[i];
         if (d != null) {
            if (i != c-1) {
               d.setColor(getBrandedColor(context, innerColorId));
            } else {
               d.setColor(getBrandedColor(context, outerColorId));
            }
         }
      }
   }

   /**
    * Only a background that is itself a GradientDrawable is recolored. Any other drawable type, or
    * a null button, is left as it is.
    */
   public static void applyPrimaryButtonColor(Context context, Button button) {
      if (button != null) {
         Drawable buttonDrawable = button.getBackground();
         if (buttonDrawable instanceof GradientDrawable) {
            ((GradientDrawable) buttonDrawable).setColor(getBrandedColor(context, R.color.PrimaryButton));
         }
      }
   }

   /**
    * Multiplies the existing alpha by the factor and rounds, keeping RGB. Example: 255 * 0.5 =
    * 127.5 rounds to 128, and 255 * 0.3 = 76.5 rounds to 77.
    */
   public static int applyAlpha(int color, float alpha) {
      return Color.argb(
              Math.round(Color.alpha(color) * alpha),
              Color.red(color),
              Color.green(color),
              Color.blue(color)
         );
      }

   /**
    * The corner radius is half the button_height dimension, which gives a pill shape. Disabled
    * text is SecondaryContentText and the disabled fill is SymbolicBlack, each with alpha set from
    * its own opacity percentage resource. Enabled text is PrimaryButtonReverse. The fill is
    * SymbolicGreen, darkened to 85% while pressed.
    */
   public static void applyLoginButtonBranding(Context context, Button btnLogin) {

      Resources res = context.getResources();
      int buttonCornerRadius = res.getDimensionPixelSize(R.dimen.button_height) / 2;

      int symbolicGreen = getBrandedColor(context, R.color.SymbolicGreen);
      int symbolicBlack = getBrandedColor(context, R.color.SymbolicBlack);

      int secondaryContentTextColor = getBrandedColor(context, R.color.SecondaryContentText);
      int primaryButtonReverseColor = getBrandedColor(context, R.color.PrimaryButtonReverse);

      int buttonDisabledTextColor = getPercentageColor(context, R.integer.loginbutton_disabled_text_opacity, secondaryContentTextColor);
      int buttonDisabledBackground = getPercentageColor(context, R.integer.loginbutton_disabled_background_opacity, symbolicBlack);

      btnLogin.setTextColor(createTextColorStates(buttonDisabledTextColor, primaryButtonReverseColor));
      btnLogin.setBackground(createButtonSelector(symbolicGreen, buttonDisabledBackground, buttonCornerRadius));
   }

   /**
    * Casts the background to GradientDrawable, so any other drawable type throws. A null
    * background is skipped.
    */
   public static void setViewBackgroundColor(Context context, View view, int id) {
      GradientDrawable backgroundDrawable = (GradientDrawable)view.getBackground();
      if (backgroundDrawable != null) {
         backgroundDrawable.setColor(getBrandedColor(context, id));
      }
   }

   /**
    * Deletes both the light and the dark-mode cached top logo, so the next showLogo call downloads
    * them again. It sets cacheDir first because deleteCachedImage does not.
    */
   public static void clearCachedLogos(Context context){

      if (cacheDir == null){
         cacheDir = Utils.getLogsDirectory();
      }

      int[] imgViewIdArray = new int[]{
              R.drawable.logo_top,
      };

      for (int i=0; i<imgViewIdArray.length; i++){
         if (imgViewIdArray[i] == R.drawable.logo_top){

            deleteCachedImage("logo-top");
            deleteCachedImage("darkmode-logo-top");
         }
      }
   }

   /**
    * Resets colors and the logo URL, so getBrandedColor returns resource colors and showLogo uses
    * the bundled drawable. The text map, the stored response and any cached logo files stay as
    * they are.
    */
   public static void clearBranding() {

      if (colorMap != null) {
         colorMap.clear();
      }

      brandingUrl = null;
   }

   /**
    * An OVAL GradientDrawable, which draws as a circle only when its bounds are square.
    */
   private static GradientDrawable createCircleDrawable(int color){
      GradientDrawable colorDrawable = new GradientDrawable();
      colorDrawable.setShape(GradientDrawable.OVAL);
      colorDrawable.setColor(color);
      return colorDrawable;
   }

   private static GradientDrawable createRoundedDrawable(int color, float cornerRadius){
      GradientDrawable colorDrawable = new GradientDrawable();
      colorDrawable.setShape(GradientDrawable.RECTANGLE);
      colorDrawable.setColor(color);
      colorDrawable.setCornerRadius(cornerRadius);
      return colorDrawable;
   }

   /**
    * Disabled and pressed both use pressedColor, and every other state uses normalColor. All three
    * are circles.
    */
   private static StateListDrawable createPressedSelector(int normalColor, int pressedColor) {
      StateListDrawable selector = new StateListDrawable();

      selector.addState(new int[]{-android.R.attr.state_enabled}, createCircleDrawable(pressedColor));
      selector.addState(new int[]{android.R.attr.state_pressed}, createCircleDrawable(pressedColor));
      selector.addState(new int[]{}, createCircleDrawable(normalColor));

      return selector;
   }

   /**
    * Disabled is listed first, so a disabled button never shows the pressed shade. Pressed is
    * normalColor darkened to 85%, and the empty spec is the fallback.
    */
   private static StateListDrawable createButtonSelector(int normalColor, int disabledColor, int cornerRadius) {
      StateListDrawable selector = new StateListDrawable();

      selector.addState(new int[]{-android.R.attr.state_enabled}, createRoundedDrawable(disabledColor, cornerRadius));
      selector.addState(new int[]{android.R.attr.state_pressed}, createRoundedDrawable(darken(normalColor, 0.85f), cornerRadius));
      selector.addState(new int[]{}, createRoundedDrawable(normalColor, cornerRadius));

      return selector;
   }

   /**
    * Scales each RGB channel by fraction, rounds it and caps it at 255; alpha is unchanged.
    * Example: 200 * 0.85 = 170. The cap only matters for fractions above 1.
    */
   public static int darken(int color, float fraction) {
      int a = Color.alpha(color);
      int r = Math.round(Color.red(color) * fraction);
      int g = Math.round(Color.green(color) * fraction);
      int b = Math.round(Color.blue(color) * fraction);
      return Color.argb(a, Math.min(r, 255), Math.min(g, 255), Math.min(b, 255));
   }

   /**
    * Normal state is a TertiaryBackground circle. Pressed keeps the same RGB with alpha replaced
    * by the dialpad_button_presses_state percentage; the alpha is replaced, not scaled.
    */
   public static void applyImageButtonBackground(Context context, ImageButton imageButton) {
      int normalStateColor = getBrandedColor(context, R.color.TertiaryBackground);
      int pressedStateColor = getPercentageColor(context, R.integer.dialpad_button_presses_state, normalStateColor);
      StateListDrawable pressedSelector = createPressedSelector(normalStateColor, pressedStateColor);
      imageButton.setBackground(pressedSelector);
   }

   /**
    * Earlier children get PrimaryButtonReverse and the last child gets PrimaryButton, under the
    * container rules of applyGradientColorsWithStroke.
    */
   public static void applyReverseButtonBranding(Context context, Button button) {
      applyGradientColors(context, button.getBackground(), R.color.PrimaryButtonReverse, R.color.PrimaryButton);
   }

   public static void applyButtonBranding(Context context, Button button) {
      Drawable buttonDrawable = button.getBackground();
      // Calling mutate() gives this button's drawable its own state. The color and stroke changes
      // below then do not reach other drawables loaded from the same resource.
      buttonDrawable.mutate();

      // Earlier children get ContentBackground, child 1 gets selector_color, the last child gets
      // AvatarBackground, and every child gets a 1dp AvatarBackground stroke.
      applyGradientColorsWithStroke(context, buttonDrawable, R.color.ContentBackground, R.color.AvatarBackground, R.color.AvatarBackground, R.color.selector_color);
   }

   /**
    * Earlier children get selector_color and the last child gets AvatarBackground, with no stroke.
    */
   public static void applyViewBranding(Context context, View view) {
      applyGradientColors(context, view.getBackground(), R.color.selector_color, R.color.AvatarBackground);
   }

   /**
    * Sets the pill-shaped translucent background from createEditTextBackground and then tints the
    * text cursor with the branded color for colorID. The cursor step is the same as in
    * applyEditTextCursorColor2.
    */
   public static void applyEditTextBranding3(EditText editText, int colorID) {
      Context context = editText.getContext();
      int dimension = 0;
      // A measure spec of 0 means UNSPECIFIED with size 0, so the view reports its natural height
      // before layout has run.
      editText.measure(0, 0);
      dimension = editText.getMeasuredHeight();
      if (dimension > 0) {
         // Halving the height gives a radius that fully rounds the ends; for example, 96px becomes
         // 48. A height of 0 leaves square corners.
         dimension = dimension >> 1;
      }

      editText.setBackground(createEditTextBackground(context, dimension));

      int color = DynamicBranding.getBrandedColor(context, colorID);
      // From API 29, setTextCursorDrawable is public, so a tinted copy of cursor_searchdrawable is
      // set directly. SRC_IN keeps the drawable's shape and replaces its color.
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
         Drawable drawable = ContextCompat.getDrawable(context, R.drawable.cursor_searchdrawable);
         if (drawable != null) {
            drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
         }
         editText.setTextCursorDrawable(drawable);
      }
      else {
         // Older versions go through reflection: read the TextView's cursor resource id, then
         // replace the editor's mCursorDrawable field with a two-element array of tinted
         // drawables. Any exception along the way is logged and the default cursor stays.
         try {
            Field mCursorDrawableResField = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableResField.setAccessible(true);
            int mCursorDrawableResId = mCursorDrawableResField.getInt(editText);
            Field mEditorField = TextView.class.getDeclaredField("mEditor");
            mEditorField.setAccessible(true);
            Object mEditorObj = mEditorField.get(editText);
            Field mCursorDrawableField = mEditorObj.getClass().getDeclaredField("mCursorDrawable");
            mCursorDrawableField.setAccessible(true);
            Drawable[] drawables = new Drawable[2];

            for (int i = 0; i < 2; i++) {
               drawables[i] = ContextCompat.getDrawable(context, mCursorDrawableResId);
               drawables[i].setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
            mCursorDrawableField.set(mEditorObj, drawables);
         } catch (Exception e) {
            Logger2.errorWithCause("DynamicBranding", "applyEditTextBranding() failed", e);
         }
      }
   }

   /**
    * CellSelectedBackground's RGB, with alpha from the cell_selected percentage resource.
    * createMenuBackground uses it for its focused, pressed and selected states.
    */
   public static int getCellSelectedColor(Context context) {
      return getPercentageColor(context, R.integer.cell_selected, getBrandedColor(context, R.color.CellSelectedBackground));
   }

   /**
    * Same layout as createPrimaryButtonColorStates, built from PrimaryButtonReverse: enabled is
    * full, disabled has alpha halved, and the wildcard is transparent.
    */
   public static ColorStateList createReverseButtonColorStates(Context context) {
         int[][] states = new int[][]{
                 new int[]{android.R.attr.state_enabled},
                 new int[]{-android.R.attr.state_enabled},
                 StateSet.WILD_CARD
         };

         int[] colors = new int[]{
                 getBrandedColor(context, R.color.PrimaryButtonReverse),
                 applyAlpha(getBrandedColor(context, R.color.PrimaryButtonReverse), 0.5F),
                 getBrandedColor(context, android.R.color.transparent)
         };

         return new ColorStateList(states, colors);
      }

   /**
    * In light mode, any branded id overrides its resource color. In dark mode, AccentText,
    * MenuIcon and WidgetOn are redirected to PrimaryButton, and only PrimaryButton can be
    * overridden. Example: in dark mode with AccentText branded as X and PrimaryButton as Y, a
    * request for AccentText returns Y. If PrimaryButton is not branded, the result is the
    * PrimaryButton resource color, not AccentText's own resource.
    */
   public static int getBrandedColor(Context context, int colorId) {

      if (PreferenceUtil.getBooleanPref("key_dark_mode", false)) {
         if (colorId == R.color.AccentText || colorId == R.color.MenuIcon || colorId == R.color.WidgetOn) {
            colorId = R.color.PrimaryButton;
         }
         if (colorId == R.color.PrimaryButton && colorMap.containsKey(colorId)) {
            return colorMap.get(colorId);
         }
      }
      else {
         if (colorMap.containsKey(colorId)) {
            return colorMap.get(colorId);
         }
      }
      return ContextCompat.getColor(context, colorId);
   }

   /**
    * The third argument is an ARGB color, not a resource id; only its RGB is kept. Alpha comes
    * from the integer resource, read as a percentage capped at 100, multiplied by 2.55 and
    * truncated. Example: 50 gives 127.5, truncated to 127. The input color's own alpha is
    * discarded.
    */
   public static int getPercentageColor(Context context, int rallySetting, int colorId){
      Resources r = context.getResources();
      int alpha = (int)(Math.min(r.getInteger(rallySetting), 100) * 2.55f);
      int red = Color.red(colorId);
      int green = Color.green(colorId);
      int blue = Color.blue(colorId);
      return Color.argb(alpha, red, green, blue);
   }

   /**
    * Thumb colors: disabled is the lightened off color at 30% alpha, checked is onTrackColor, and
    * otherwise WidgetOff lightened by 0.9. Track colors: disabled is WidgetOff lightened by 0.7,
    * checked is onTrackColor lightened by 0.7, and otherwise plain WidgetOff. Disabled comes
    * first, so a disabled checked switch shows the disabled colors.
    */
   public static void applySwitchColors(SwitchCompat switchCompat, int onTrackColor) {
         // Lighter variant of the 'on' color for the checked track
         int onTrackPressedColor = DynamicBranding.lighten(onTrackColor, 0.7f);

         // The branded color is resolved with the app context from Utils.getContext(), not the
         // switch's own context.
         int widgetOffColor = DynamicBranding.getBrandedColor(Utils.getContext(), R.color.WidgetOff);
         int offThumbColor = DynamicBranding.lighten(widgetOffColor, 0.9f);
         int offTrackPressedColor = DynamicBranding.lighten(widgetOffColor, 0.7f);

         int offThumbColorDisabled = DynamicBranding.applyAlpha(offThumbColor, 0.3f);

         ColorStateList thumbTintList = new ColorStateList(
                 new int[][] {
                         new int[] { -android.R.attr.state_enabled },
                         new int[] { android.R.attr.state_checked },
                         new int[] { }
                 },
                 new int[] {
                         offThumbColorDisabled,
                         onTrackColor,
                         offThumbColor
                 }
         );

         ColorStateList trackTintList = new ColorStateList(
                 new int[][] {
                         new int[] { -android.R.attr.state_enabled },
                         new int[] { android.R.attr.state_checked },
                         new int[] { }
                 },
                 new int[] {
                         offTrackPressedColor,
                         onTrackPressedColor,
                         widgetOffColor
                 }
         );

         switchCompat.setThumbTintList(thumbTintList);
         switchCompat.setTrackTintList(trackTintList);
      }

   /**
    * Builds fresh color and text maps from the stored response and swaps them in whole. It then
    * stores the paste-action flag and updates the logo URL. It does nothing when the response or
    * its branding section is null.
    */
   public static void applyBranding(Context context) {
      if (brandingResponse != null && brandingResponse.getBranding() != null) {
         Map<Integer, Integer> colors = new HashMap<Integer, Integer>();
         Map<String, Map<String, String>> texts = new HashMap<String, Map<String, String>>();

         for (DynamicBrandingResponse.Color color : brandingResponse.getBranding().getColors()) {
            // Branding color names are matched to R.color ids in the app package. Unknown names
            // return 0 and are skipped.
            int colorId = context.getResources().getIdentifier(color.getName(), "color", context.getPackageName());
            if (colorId != 0) {
               // An empty hex value parses to -1 and is not stored. Malformed hex throws out of
               // this method before setColorMap runs, so the previous maps stay in place.
               int value = parseHexColor(color.getHex());
               if (!TextUtils.isEmpty(color.getHex())) {
                  colors.put(colorId, value);
               }
            }
         }

         // Derived colors fall back to their base color when not branded explicitly
         if (colors.containsKey(R.color.PrimaryBackground)) {
            if (!colors.containsKey(R.color.ChatPrimaryText)) {
               colors.put(R.color.ChatPrimaryText, colors.get(R.color.PrimaryBackground));
            }
            if (!colors.containsKey(R.color.SecondaryGradient)) {
               colors.put(R.color.SecondaryGradient, colors.get(R.color.PrimaryBackground));
            }
         }

         // These three ids are the same ones getBrandedColor redirects to PrimaryButton in dark
         // mode. Filling them here gives light mode the same result when they are not branded on
         // their own.
         if (colors.containsKey(R.color.PrimaryButton)) {
            if (!colors.containsKey(R.color.AccentText)) {
               colors.put(R.color.AccentText, colors.get(R.color.PrimaryButton));
            }
            if (!colors.containsKey(R.color.MenuIcon)) {
               colors.put(R.color.MenuIcon, colors.get(R.color.PrimaryButton));
            }
            if (!colors.containsKey(R.color.WidgetOn)) {
               colors.put(R.color.WidgetOn, colors.get(R.color.PrimaryButton));
            }
         }

         // Only the finished map is published. Readers see either the old map or the new one,
         // never a partly filled one.
         setColorMap(colors);

         // Texts are grouped by name, then by language. A repeated name and language pair keeps
         // the later string.
         for (DynamicBrandingResponse.Text text : brandingResponse.getBranding().getText()) {
            Map<String, String> translations = texts.get(text.getName());
            if (translations == null) {
               translations = new HashMap<String, String>();
               texts.put(text.getName(), translations);
            }
            translations.put(text.getLanguage(), text.getString());
         }

         setTextMap(texts);

         DynamicBrandingResponse.Image images = brandingResponse.getBranding().getImages();
         // When there is no images section, imageSrc and brandingUrl become null, and showLogo
         // then falls back to the bundled drawable.
         String imageSrc = images != null ? images.getSrc() : null;

         // Stores the response's paste-edit flag under "secureInputText", passing the bundled
         // boolean resource as the argument.
         PreferenceUtil.setBooleanPref("secureInputText",
                 brandingResponse.getBranding().isUsernameAndPasswordPasteEditActionEnabled(
                         context.getResources().getBoolean(R.bool.usernameAndPasswordPasteEditActionEnabled)));

         // This runs last, after the maps are set, so the logo load starts with the new branding
         // already in place.
         updateBrandingUrl(imageSrc);
      }
   }

   /**
    * With no ImageView, showLogo only fills the cache. An existing cached file is decoded;
    * otherwise the logo is downloaded and saved to disk.
    */
   public static void updateBrandingUrl(String imageSrc) {
      brandingUrl = imageSrc;
      showLogo(Utils.getContext(), null, R.drawable.logo_top);
   }

   public static DynamicBrandingResponse getBrandingResponse(){
      return brandingResponse;
   }

   public static void setBrandingResponse(DynamicBrandingResponse response){
      brandingResponse = response;
   }

   /**
    * The map is stored by reference, so later changes the caller makes to it show through
    * getBrandedColor.
    */
   public static void setColorMap(Map<Integer, Integer> colors){
      colorMap = colors;
   }

   public static void setTextMap(Map<String, Map<String, String>> texts){
      textMap = texts;
   }

   /**
    * Resolves the name under cacheDir plus imagesFolder. A null name is ignored, and the result of
    * delete() is not checked.
    */
   public static void deleteCachedImage(String image){
      File directory = new File(cacheDir, imagesFolder);
      File file;
      if (image != null){
         file = new File(directory, image);
         if (file.exists()){
            file.delete();
         }
      }
   }

   /**
    * Both logo drawable ids map to "logo-top", prefixed with "darkmode-" while the dark-mode
    * preference is set. Any other id returns null, which showLogo treats as a signal to use the
    * bundled drawable.
    */
   public static String getLogoFileName(int id) {
      String image = null;

      switch(id){
         case R.drawable.connect_beta_logo:
         case R.drawable.logo_top:
            image = "logo-top";

            if (PreferenceUtil.getBooleanPref("key_dark_mode", false)) {
               image = "darkmode-" + image;
            }

            break;
      }

      return image;
   }

   /**
    * Picks the largest density bucket the screen reaches. Example: density 2.625 gives "xhdpi",
    * and 0.75 gives "ldpi". The result becomes part of the download file name.
    */
   public static String getDensityFolder(Context context){
      DisplayMetrics m = context.getResources().getDisplayMetrics();
      if (m.density >= 4.0){
         return "xxxhdpi";
      }

      if (m.density >= 3.0){
         return "xxhdpi";
      }

      if (m.density >= 2.0){
         return "xhdpi";
      }

      if (m.density >= 1.5){
         return "hdpi";
      }

      if (m.density >= 1.0){
         return "mdpi";
      }

      return "ldpi";
   }

   /**
    * Posts the load to the main looper, so the Glide request always starts on the main thread. The
    * method returns before the load begins.
    */
   public static void downloadLogo(final Context context, final String image, final ImageView imgView, final int imgViewId){
      Handler handler = new Handler(Looper.getMainLooper());
      handler.post(new Runnable() {
         @Override
         public void run() {
            loadLogoBitmap(context, image, imgView, imgViewId, null);
         }
      });
   }

   /**
    * The Glide target shows the bitmap and caches it as a PNG under the given name. On failure it
    * falls back to the light logo or the bundled drawable. The callback runs once, after the file
    * write or after the failure handling.
    */
   public static void loadLogoBitmap(final Context context, final String image, final ImageView imgView, final int imgViewId, final Runnable callback){
      SimpleTarget<BitmapDrawable> target = new SimpleTarget<BitmapDrawable>(){

         @Override
         public void onResourceReady(BitmapDrawable resource, Transition<? super BitmapDrawable> transition){
            Logger2.debug(LOG_TAG, "onResource ready");
            Bitmap bitmap = resource.getBitmap();

            if (imgView != null){
               imgView.setImageBitmap(bitmap);
            }

            // The handler is bound to the looper of the thread that delivers the Glide result, so
            // the callback is posted back there after the background write.
            final Handler handler = new Handler();

            // The file is written on a separate thread so disk I/O stays off the delivering
            // thread. Any old file is deleted first. The finally block runs the callback even when
            // the write fails.
            Thread t = new Thread(new Runnable()
                    {
                       @Override
                       public void run()
                       {
                          File directory = new File(cacheDir, imagesFolder);
                          File file = new File(directory, image);
                          if (file.exists()){
                             file.delete();
                          }
                          try {
                             FileOutputStream out = new FileOutputStream(file);
                             bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                             out.flush();
                             out.close();
                          } catch (Exception e) {
                             Logger2.errorWithCause(LOG_TAG, e.getMessage(), e);
                          } finally {
                             if (callback != null){
                                handler.post(callback);
                             }
                          }
                       }
                    }
            );

            t.start();
         }

         @Override
         public void onLoadFailed(Drawable errorDrawable){
            Logger2.error(LOG_TAG, "onLoadFailed: Glide error");

            // A failed dark-mode logo falls back to the light "logo-top" file, from cache or by a
            // new download. Any other failure shows the bundled drawable. The callback then runs
            // right away, without waiting for that fallback to finish.
            if (image.contains("darkmode")) {
               showCachedLogo(context, imgView, imgViewId, "logo-top");
            }
            else if (imgView != null) {
               imgView.setImageDrawable(ContextCompat.getDrawable(context, imgViewId));
            }

            if (callback != null){
               callback.run();
            }
         }
      };

      // Builds brandingUrl + name + "-" + density + ".png?timestamp" + current milliseconds. The
      // changing suffix gives each request a distinct URL, so an older cached response is not
      // reused.
      String strUrl = brandingUrl + image + "-" + DynamicBranding.getDensityFolder(context) + ".png?timestamp" + System.currentTimeMillis();
      Logger2.debug(LOG_TAG, "Downloading logo image " + strUrl);
      try {
         // Glide.with can throw for a context whose activity is already destroyed. That case is
         // logged, the view is left unchanged and no callback runs.
         com.bumptech.glide.Glide.with(context).as(BitmapDrawable.class).load(strUrl).into(target);
      }
      catch (Exception e){

         Logger2.debug(LOG_TAG, "Glide Exception(Activity might be destroyed)");
         Logger2.errorWithCause(LOG_TAG, e.getMessage(), e);
      }
   }

   public static void tintLogo(ImageView imgView, int btncolor){

      Drawable drawable = imgView.getDrawable();

      Utils.tintDrawableWith(drawable, btncolor);
   }

   /**
    * Shows the named cached file when it exists and otherwise downloads it. Unlike showLogo, it
    * adds no dark-mode prefix and has no bundled-drawable path.
    */
   public static void showCachedLogo(Context context, ImageView imgView, int imgViewId, String image){

      File directory = new File(cacheDir, imagesFolder);
      File file = new File(directory, image);

      if (file.exists()){
         try {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (imgView != null){
               imgView.setImageBitmap(bitmap);
            }
            return;
         } catch (Exception e) {
            Logger2.errorWithCause(LOG_TAG, e.getMessage(), e);
         }
      }

      downloadLogo(context, image, imgView, imgViewId);
   }

   /**
    * Resolution order: bundled drawable when there is no branding URL, bundled drawable when the
    * id has no logo name, cached file when one exists, otherwise a download. Both bundled early
    * returns need a non-null view; with a null view they fall through to the cache and download
    * steps.
    */
   public static void showLogo(Context context, ImageView imgView, int imgViewId){

      if (cacheDir == null){
         cacheDir = Utils.getLogsDirectory();
      }

      // The images folder must exist before a downloaded logo can be written into it.
      Utils.ensureDirectory(cacheDir, imagesFolder);
      if (TextUtils.isEmpty(brandingUrl) && imgView != null) {
         Drawable logo = ContextCompat.getDrawable(context, imgViewId);
         imgView.setImageDrawable(logo);
         return;
      }

      String imgName = getLogoFileName(imgViewId);

      if (imgName == null && imgView != null) {
         Drawable logo = ContextCompat.getDrawable(context, imgViewId);
         imgView.setImageDrawable(logo);
         return;
      }

      File directory = new File(cacheDir, imagesFolder);
      File file = new File(directory, imgName);

      if (file.exists()) {
         try {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (imgView != null) {
               imgView.setImageBitmap(bitmap);
            }
            return;
         } catch (Exception e) {
            Logger2.errorWithCause(LOG_TAG, e.getMessage(), e);
         }
      }

      downloadLogo(context, imgName, imgView, imgViewId);
   }

   /**
    * Reads the whole raw resource and decodes it with the platform default charset.
    */
   public static String readRawResource(int resource, Context context) {
      InputStream rawResource = context.getResources().openRawResource(resource);
      if (rawResource != null) {
         byte[] data = Utils.readStreamFully(rawResource);
         return new String(data);
      }
      return null;
   }

   /**
    * Without branding, it shows the bundled info HTML as is. With branding, it enables file access
    * and JavaScript in the WebView so an appended script can point the page's first image at the
    * cached logo file.
    */
   public static void loadInfoPage(WebView webView, Context context) {
      if (TextUtils.isEmpty(brandingUrl)) {
         String appInfoPage = readRawResource(R.raw.info, context);
         // The android_res/raw base URL makes relative references in the page resolve against the
         // app's raw resources.
         webView.loadDataWithBaseURL("file:///android_res/raw/", appInfoPage, "text/html", null, null);
         return;
      }

      webView.getSettings().setAllowFileAccess(true);
      webView.getSettings().setAllowFileAccessFromFileURLs(true);
      webView.getSettings().setAllowContentAccess(true);
      webView.getSettings().setJavaScriptEnabled(true);

      // This local variable shadows the static field and reads the logs directory directly, so it
      // works even before showLogo has set cacheDir.
      String cacheDir = Utils.getLogsDirectory();
      File directory = new File(cacheDir, imagesFolder);
      File file = new File(directory, getLogoFileName(R.drawable.logo_top));
      // Prefers the dark-mode file when that mode is on, and falls back to the light logo when the
      // dark file is not cached.
      if (!(file.exists())) {
         file = new File(directory, "logo-top");
      }

      String appInfoPage = readRawResource(R.raw.info, context);

      if (file.exists()){
         appInfoPage += "<script>document.getElementsByTagName('img')[0].src = 'file://" + file.getAbsolutePath() + "';</script>";
      }

      webView.loadDataWithBaseURL("file:///android_res/raw/", appInfoPage, null, null, null);
   }

   /**
    * Same cursor tinting as the second half of applyEditTextBranding3, with no background change.
    * On API 29 and up it sets a tinted cursor_searchdrawable; below that it uses reflection and
    * logs any failure.
    */
   public static void applyEditTextCursorColor2(EditText editText, int colorID) {
      Context context = editText.getContext();
      int color = DynamicBranding.getBrandedColor(context, colorID);
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
         Drawable drawable = ContextCompat.getDrawable(context, R.drawable.cursor_searchdrawable);
         if (drawable != null) {
            drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
         }
         editText.setTextCursorDrawable(drawable);
      }
      else {
         try {
            Field mCursorDrawableResField = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableResField.setAccessible(true);
            int mCursorDrawableResId = mCursorDrawableResField.getInt(editText);

            Field mEditorField = TextView.class.getDeclaredField("mEditor");
            mEditorField.setAccessible(true);
            Object mEditorObj = mEditorField.get(editText);

            Field mCursorDrawableField = mEditorObj.getClass().getDeclaredField("mCursorDrawable");
            mCursorDrawableField.setAccessible(true);

            Drawable[] drawables = new Drawable[2];
            for (int i = 0; i < 2; i++) {
               drawables[i] = ContextCompat.getDrawable(context, mCursorDrawableResId);
               drawables[i].setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
            mCursorDrawableField.set(mEditorObj, drawables);
         } catch (Exception e) {
            Logger2.errorWithCause("Cursor Color", "applyEditTextCursorColor() failed", e);
         }
      }
   }
}
