/*
 * Shows groups in a RecyclerView, each row holding a group name and a checkbox. The adapter keeps
 * the caller's list of group selections and reads it on each bind. onCreateViewHolder inflates a
 * row, and onBindViewHolder fills it from getItem, applying branded colors to the text and
 * checkbox.
 */
package org.belrito.iris.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrito.ucaas.beta.R;

import java.util.ArrayList;

import org.belrito.iris.fragments.SelectGroupFragment;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.Utils;

public class GroupListAdapter2 extends RecyclerView.Adapter<GroupListAdapter2.GroupViewHolder> {

    ArrayList<SelectGroupFragment.GroupSelection> groups;
    Context context;

    public GroupListAdapter2(Context context, ArrayList<SelectGroupFragment.GroupSelection> allGroups){
        this.context = context;
        groups = allGroups;
    }

    @Override
    public void onBindViewHolder(GroupViewHolder holder, int position) {

        Drawable selector = Utils.tintDrawableCompat(R.drawable.checkbox_selector, R.color.PrimaryButton);

        holder.getCheckBox().setButtonDrawable(selector);

        // getItem returns null only for a null list or an out-of-range position; bound positions
        // stay below getItemCount.
        SelectGroupFragment.GroupSelection gs = (SelectGroupFragment.GroupSelection) getItem(position);

        holder.getNameView().setText(gs.getGroup().getGroupName());
        holder.getNameView().setTextColor(DynamicBranding.getBrandedColor(context, R.color.PrimaryContentText));
        // Set on every bind because holders are reused; otherwise a recycled row would keep the
        // previous group's checked state.
        holder.getCheckBox().setChecked(gs.isSelected());

    }

    @Override
    public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.select_gruop_list_item, parent, false);

        Drawable dw = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? context.getDrawable(R.drawable.list_selector) : context.getResources().getDrawable(R.drawable.list_selector);
        // mutate() gives this drawable its own state, so recoloring it does not affect other
        // drawables loaded from the same resource.
        dw = dw.mutate();
        DynamicBranding.applyColorDrawableColors(context, dw, R.color.PrimaryButton, R.color.PrimaryButtonReverse);

        return new GroupViewHolder(view);
    }

    /**
     * Bounds-checked lookup: with 3 groups, positions 0 to 2 return an entry, while -1 or 3 return
     * null.
     */
    public Object getItem(int position) {
        if (groups != null && position > -1 && position < groups.size()) {
            return groups.get(position);
        }
        return null;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return groups != null ? groups.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // Needs a non-null list and an in-range position; the id is the group's sequence as an
        // int.
        return groups.get(position).getGroup().getGroupSequence().intValue();
    }

    class GroupViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private CheckBox checkBox;

        GroupViewHolder(View itemView) {
            super(itemView);
            // Views are looked up once per holder, so binds reuse them without searching again.
            nameView = (TextView) itemView.findViewById(R.id.grpName);
            checkBox = (CheckBox) itemView.findViewById(R.id.grpCheckBox);
        }
        public TextView getNameView() {
            return nameView;
        }

        CheckBox getCheckBox() {
            return checkBox;
        }
    }

}
