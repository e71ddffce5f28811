/*
 * Binds a list of groups to swipeable RecyclerView rows, each showing the group name and up to
 * three member avatars plus an ellipsis marker. One click listener from the caller serves the
 * delete and edit buttons of every row. Each button carries its group as a tag, so that listener
 * can tell which group was acted on. The adapter tracks the single row that is currently swiped
 * open, so opening another row closes the previous one. Avatars are loaded through one
 * AvatarDrawableGenerator built from the same context the holders use for branded colors.
 */
package org.belrito.iris.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrito.ucaas.beta.R;

import java.util.List;

import org.belrito.iris.customviews.AvatarDrawableGenerator;
import org.belrito.iris.customviews.SwipeLayout;
import org.belrito.iris.datamodel.db.Group;
import org.belrito.iris.datamodel.db.GroupMember;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.Utils;

public class GroupListAdapter extends RecyclerView.Adapter<GroupListAdapter.GroupViewHolder> {

    private Context context;
    /**
     * The row last swiped open, shared by all bound rows; it is replaced on every open and read
     * when the next row opens.
     */
    private SwipeLayout openSwipeLayout;
    private View.OnClickListener clickListener;
    /**
     * Held by reference, since the constructor assigns the caller's list directly. getItemCount
     * and getItem treat null as an empty list, but onBindViewHolder reads it without that check.
     */
    private List<Group> items;
    private AvatarDrawableGenerator imageLoader;

    public GroupListAdapter(Context context, List<Group> groups, View.OnClickListener clickListener) {
        this.context = context;
        items = groups;
        imageLoader = new AvatarDrawableGenerator(context);
        this.clickListener = clickListener;
    }

    @Override
    public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_list_item, parent, false);

        Drawable background;

        // Context.getDrawable(int) exists only from API 21, so older devices go through
        // Resources.getDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            background = context.getDrawable(R.drawable.list_selector);
        } else {
            background = context.getResources().getDrawable(R.drawable.list_selector);
        }

        // mutate gives this drawable its own state, so recoloring it does not recolor other
        // drawables loaded from the same resource.
        background = background.mutate();
        DynamicBranding.applyColorDrawableColors(context, background, R.color.PrimaryButton, R.color.PrimaryButtonReverse);

        GroupViewHolder viewHolder = new GroupViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final GroupViewHolder holder, int position) {
        Group group = items.get(position);

        holder.getNameView().setText(group.getGroupName());
        // Swiping, and with it the delete and edit buttons, is enabled only while the message
        // gateway check passes. It is reset on each bind because holders are recycled.
        holder.swipeLayout.setSwipeEnabled(Utils.isMessageGatewayValid());
        holder.getDeleteButton().setOnClickListener(clickListener);
        // The tag is how the shared listener learns which group the button belongs to. It is reset
        // on every bind so a recycled holder never points at an old group.
        holder.getDeleteButton().setTag(group);
        holder.getEditButton().setOnClickListener(clickListener);
        holder.getEditButton().setTag(group);

        // A new listener is set on every bind, replacing the one left from the holder's previous
        // row.
        holder.swipeLayout.setSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onClosed(SwipeLayout layout) {
            }

            @Override
            public void onOpened(SwipeLayout layout) {
                // only one row may stay swiped open at a time
                if(openSwipeLayout != null && openSwipeLayout != layout) {
                    openSwipeLayout.close();
                }
                // Recorded even when no other row was open, so the next open can close this one.
                openSwipeLayout = layout;
            }
        });

        List<GroupMember> members = group.getGroupMembers();

        // Member count picks the avatar layout. Five members show three avatars and the ellipsis;
        // three show three without it; two hide the third slot; one hides the second and third; an
        // empty or null list hides everything.
        if (members != null && members.size() > 0) {

            if (members.size() >= 3) {

                // An avatar is shown and loaded only when the member has a contact. The loader
                // gets the contact's IMP id, the contact itself and the medium size.
                if (members.get(0).getContact() != null) {

                    holder.getGroupPhotoView().setVisibility(View.VISIBLE);

                    imageLoader.loadImageForDbRecord(members.get(0).getContact().getImpId(), holder.getGroupPhotoView(), members.get(0).getContact(), AvatarDrawableGenerator.Companion.getTypeMedium(), null);

                }

                if (members.get(1).getContact() != null) {

                    holder.getGroupPhoto1View().setVisibility(View.VISIBLE);

                    imageLoader.loadImageForDbRecord(members.get(1).getContact().getImpId(), holder.getGroupPhoto1View(), members.get(1).getContact(), AvatarDrawableGenerator.Companion.getTypeMedium(), null);

                }

                if (members.get(2).getContact() != null) {

                    holder.getGroupPhoto2View().setVisibility(View.VISIBLE);

                    imageLoader.loadImageForDbRecord(members.get(2).getContact().getImpId(), holder.getGroupPhoto2View(), members.get(2).getContact(), AvatarDrawableGenerator.Companion.getTypeMedium(), null);

                }


                // The ellipsis signals members beyond the three avatars shown.
                if (members.size() > 3) {
                    holder.getElipseView().setVisibility(View.VISIBLE);
                } else {
                    holder.getElipseView().setVisibility(View.GONE);

                }
            } else if (members.size() == 2) {

                holder.getElipseView().setVisibility(View.GONE);
                holder.getGroupPhoto2View().setVisibility(View.GONE);

                if (members.get(0).getContact() != null) {

                    holder.getGroupPhotoView().setVisibility(View.VISIBLE);

                    imageLoader.loadImageForDbRecord(members.get(0).getContact().getImpId(), holder.getGroupPhotoView(), members.get(0).getContact(), AvatarDrawableGenerator.Companion.getTypeMedium(), null);

                }

                if (members.get(1).getContact() != null) {

                    holder.getGroupPhoto1View().setVisibility(View.VISIBLE);

                    imageLoader.loadImageForDbRecord(members.get(1).getContact().getImpId(), holder.getGroupPhoto1View(), members.get(1).getContact(), AvatarDrawableGenerator.Companion.getTypeMedium(), null);

                }


            } else {
                holder.getElipseView().setVisibility(View.GONE);
                holder.getGroupPhoto1View().setVisibility(View.GONE);
                holder.getGroupPhoto2View().setVisibility(View.GONE);

                if (members.get(0).getContact() != null) {

                    holder.getGroupPhotoView().setVisibility(View.VISIBLE);

                    imageLoader.loadImageForDbRecord(members.get(0).getContact().getImpId(), holder.getGroupPhotoView(), members.get(0).getContact(), AvatarDrawableGenerator.Companion.getTypeMedium(), null);

                }

            }


        } else {

            holder.getGroupPhotoView().setVisibility(View.GONE);
            holder.getGroupPhoto1View().setVisibility(View.GONE);
            holder.getGroupPhoto2View().setVisibility(View.GONE);
            holder.getElipseView().setVisibility(View.GONE);
        }

    }

    /**
     * Every row uses the same layout, so a single constant view type is enough.
     */
    public int getItemViewType(int position) {
        return 1;
    }

    /**
     * Returns null rather than throwing for a null list or a position outside 0 to size minus one;
     * for example, getItem(3) on a three-item list returns null.
     */
    public Object getItem(int i) {
        if (items != null && i > -1 && items.size() > i)
            return items.get(i);

        return null;
    }

    /**
     * The id is just the position, so it changes whenever rows are inserted or removed above it.
     */
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * Non-static so its constructor can read the adapter's context for branded button colors. One
     * holder is built per inflated row and reused across groups.
     */
    class GroupViewHolder extends RecyclerView.ViewHolder {

        private TextView nameView;
        private ImageView groupPhotoView;
        private ImageView groupPhoto1View;
        private ImageView groupPhoto2View;
        private ImageView elipseView;
        private Button deleteButton;
        private Button editButton;
        private SwipeLayout swipeLayout;

        GroupViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.group_name);
            groupPhotoView = (ImageView) itemView.findViewById(R.id.groupPhoto);
            groupPhoto1View = (ImageView) itemView.findViewById(R.id.groupPhoto1);
            groupPhoto2View = (ImageView) itemView.findViewById(R.id.groupPhoto2);
            elipseView = (ImageView) itemView.findViewById(R.id.elipse);
            // The ellipsis icon is tinted once here, not on each bind, since its color does not
            // depend on the group.
            Utils.tintImageView((ImageView) itemView.findViewById(R.id.elipse), R.color.PrimaryBackground);
            deleteButton = (Button) itemView.findViewById(R.id.swipeDelete);
            deleteButton.setBackgroundColor(DynamicBranding.getBrandedColor(context, R.color.SymbolicRed));
            swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipe);
            editButton = (Button) itemView.findViewById(R.id.swipeEdit);
            editButton.setBackgroundColor(DynamicBranding.getBrandedColor(context, R.color.SymbolicGray));

        }

        ImageView getElipseView() {
            return elipseView;
        }

        ImageView getGroupPhotoView() {
            return groupPhotoView;
        }

        ImageView getGroupPhoto1View() {
            return groupPhoto1View;
        }

        ImageView getGroupPhoto2View() {
            return groupPhoto2View;
        }

        public TextView getNameView() {
            return nameView;
        }

        public Button getDeleteButton() { return deleteButton; }

        public Button getEditButton() { return editButton; }

    }

}
