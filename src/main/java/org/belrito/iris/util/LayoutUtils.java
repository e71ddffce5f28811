/*
 * Static view helpers: one keeps a bottom sheet's peek height equal to a child view's measured
 * height, and the other lets a window draw the system bar backgrounds on Lollipop and later.
 */
package org.belrito.iris.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class LayoutUtils {

    public static void syncPeekHeight(final View view) {
        ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            // The listener is never removed, so it runs on every global layout pass and keeps the
            // peek height in step as the view's height changes.
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int height = view.getMeasuredHeight();
                    View parent = (View) view.getParent();
                    // The view's direct parent must carry a BottomSheetBehavior, because
                    // BottomSheetBehavior.from throws otherwise.
                    BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(parent);
                    behavior.setPeekHeight(height);
                }
            });
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setTranslucentStatusBar(Window window) {
        // The flag exists only from Lollipop onward, and a null window is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
    }
}
