/*
 * Shows the entries of an Android Menu as a list inside a bottom sheet and reports taps and
 * dismissal to a BottomSheetMenuListener. The constructor inflates the sheet, attaches a
 * MenuAdapter over the same Menu, tints each item icon with the primary button color and syncs the
 * peek height to the content view. onCreate later chooses between a fullscreen window and a
 * translucent status bar. A row click dismisses the dialog before it passes the clicked item to
 * the listener, and every dismissal reaches the listener's onDismiss.
 */
package org.belrito.iris.dialogs;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.ucaas.beta.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.belrito.iris.customviews.WrapContentLinearLayoutManager;
import org.belrito.iris.util.LayoutUtils;

/**
 * Provides a BottomSheetDialog with a menu.
 */
public class BottomSheetMenuDialog extends BottomSheetDialog {
    /**
     * Read only in onCreate through applyFullscreen, so it decides the window mode once, when the
     * dialog is first created.
     */
    private final boolean fullscreen;
    private Menu menu;

    public BottomSheetMenuDialog(Context context, Menu menu, boolean fullscreen, final BottomSheetMenuListener bottomSheetMenuListener) {
        super(context, R.style.BottomSheetDialogTheme);
        this.menu = menu;
        this.fullscreen = fullscreen;
        View contentView = LayoutInflater.from(context).inflate(R.layout.bottom_sheet_menu_dialog, null);
        setContentView(contentView);
        RecyclerView recyclerView = (RecyclerView) contentView.findViewById(R.id.bottom_sheet_recycler_view);
        // Rows are stacked vertically by a linear layout manager that wraps its content.
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(getContext()));
        recyclerView.setAdapter(new MenuAdapter(this, menu, bottomSheetMenuListener));
        // Icons are tinted in place on the caller's Menu items before any row is bound, so the
        // rows show the tinted icons and the Menu passed in keeps them afterwards.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            tintMenuItem(context, menuItem);
        }
        LayoutUtils.syncPeekHeight(contentView);

        // The dismiss listener fires whatever closed the sheet, including the dismiss() call in a
        // row click.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                bottomSheetMenuListener.onDismiss();
            }
        });
    }

    @ColorInt
    private int getButtonColor() {
        // Resolves the color resource to an ARGB int with the context's resources; only the
        // Lollipop-and-later tint path uses it.
        return getContext().getResources().getColor(getButtonColorRes());
    }

    @ColorRes
    private int getButtonColorRes() {
        return R.color.PrimaryButton;
    }

    private void makeFullscreen() {
        Window window = getWindow();
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Runs after super.onCreate so the window exists: FLAG_FULLSCREEN when fullscreen was
     * requested, otherwise a translucent status bar through LayoutUtils.
     */
    private void applyFullscreen() {
        if (fullscreen) {
            makeFullscreen();
        } else {
            LayoutUtils.setTranslucentStatusBar(getWindow());
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void tintIcon(MenuItem menuItem, Drawable icon) {
        // The runtime check is needed because the annotation alone doesn't stop the call on older
        // versions; a null icon leaves the item unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (icon != null) {
                icon.setTint(getButtonColor());
                menuItem.setIcon(icon);
            }
        }
    }

    /**
     * Items without an icon are left as they are. Below Lollipop the icon is wrapped with
     * DrawableCompat so tinting works on older platforms, and the wrapper replaces the item's
     * icon; the color is resolved through ContextCompat from the same resource.
     */
    private void tintMenuItem(Context context, final MenuItem menuItem) {
        int colorRes = getButtonColorRes();
        final Drawable icon = menuItem.getIcon();
        if (icon != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                tintIcon(menuItem, icon);
            } else {
                Drawable wrapped = DrawableCompat.wrap(icon);
                if (wrapped != null) {
                    DrawableCompat.setTint(wrapped, ContextCompat.getColor(context, colorRes));
                    menuItem.setIcon(wrapped);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        applyFullscreen();
    }

    /**
     * onMenuItemClick receives the tapped item; onDismiss fires once the sheet goes away for any
     * reason.
     */
    public interface BottomSheetMenuListener {
        void onMenuItemClick(MenuItem menuItem);

        void onDismiss();
    }

    /**
     * Shows one row per Menu item in Menu order: position i shows menu.getItem(i), and the row
     * count is menu.size().
     */
    public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MenuItemViewHolder> {
        private BottomSheetDialog dialog;
        private Menu menu;
        private BottomSheetMenuListener listener;

        public MenuAdapter(BottomSheetDialog dialog, Menu menu, BottomSheetMenuListener listener) {
            this.dialog = dialog;
            this.menu = menu;
            this.listener = listener;
        }

        @Override
        public void onBindViewHolder(MenuItemViewHolder holder, int position) {
            MenuItem menuItem = menu.getItem(position);
            holder.bind(menuItem);
        }

        @Override
        public MenuItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MenuItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.bottom_sheet_menu_list_item, parent, false));
        }

        @Override
        public int getItemCount() {
            return menu.size();
        }

        public class MenuItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public ImageView icon;
            public TextView title;
            public MenuItem menuItem;
            private View itemView;

            public MenuItemViewHolder(View itemView) {
                super(itemView);
                // The holder itself handles clicks, using the item stored by the latest bind.
                itemView.setOnClickListener(this);
                this.icon = (ImageView) itemView.findViewById(R.id.imageView);
                this.title = (TextView) itemView.findViewById(R.id.textView);
                itemView.setBackgroundResource(R.drawable.bottom_sheet_menu_dialog_selector);
                this.itemView = itemView;
            }

            /**
             * The row's enabled state follows the item, and a disabled view does not deliver
             * clicks. getCurrent() shows the drawable that matches the icon's current state.
             * Enabled titles use PrimaryContentText and disabled ones use DimmedText.
             */
            public void bind(MenuItem menuItem) {
                this.menuItem = menuItem;
                this.itemView.setEnabled(menuItem.isEnabled());
                if (menuItem.getIcon() != null) {
                    icon.setImageDrawable(menuItem.getIcon().getCurrent());
                }
                title.setText(menuItem.getTitle());
                if (menuItem.isEnabled()) {
                    title.setTextColor(BottomSheetMenuDialog.this.getContext().getResources().getColor(R.color.PrimaryContentText));
                } else {
                    title.setTextColor(BottomSheetMenuDialog.this.getContext().getResources().getColor(R.color.DimmedText));
                }
            }

            @Override
            public void onClick(View v) {
                // Dismisses first and then reports the item; the dismissal also reaches onDismiss
                // through the listener set in the dialog's constructor.
                dialog.dismiss();

                listener.onMenuItemClick(this.menuItem);
            }
        }
    }
}
