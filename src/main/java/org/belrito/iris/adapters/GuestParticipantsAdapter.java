/*
 * Shows guest participants as rows with an avatar, a name and accept and reject icons. Each
 * entry's name comes from its own first and last name. When that name is empty, the adapter falls
 * back to a contact lookup by participant nick. Avatar initials come from the contact when one is
 * found, otherwise from the entry's names. The accept and reject icons carry the entry as a tag
 * and share the click listener set through setClickListener, which holders copy when they are
 * created.
 */
package org.belrito.iris.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrito.ucaas.beta.R;

import app.contacts.ContactsManager;

import java.util.List;

import org.belrito.iris.customviews.AvatarDrawableGenerator;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.MUCInfo;
import org.belrito.iris.util.Utils;

public class GuestParticipantsAdapter extends RecyclerView.Adapter<GuestParticipantsAdapter.GuestViewHolder> {

    private View.OnClickListener clickListener;
    private List<MUCInfo> items;
    private final AvatarDrawableGenerator imageLoader;

    public GuestParticipantsAdapter(Context context, List<MUCInfo> muc) {
        items = muc;
        imageLoader = new AvatarDrawableGenerator(context);
    }

    @Override
    public GuestViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.guest_participants_list_item, parent, false);
        GuestViewHolder viewHolder = new GuestViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final GuestViewHolder holder, int position) {
        MUCInfo muc = items.get(position);
        // A null entry leaves the recycled holder showing whatever it was bound to before.
        if(muc != null){
            String fullName = Utils.formatFullName(muc.getFirstName(),muc.getLastName());
            String nameInitials=null;
            // look up the contact only when the name is missing and the entry is not a pending invite (type 2)
            boolean lookupUserData = TextUtils.isEmpty(fullName) && muc.getMucInfoType().intValue() != 2;

            Contact2 contact = null;
            if (lookupUserData) {
                contact = ContactsManager.getInstance().getContactByImpId(muc.getParticipantNick());

                if (contact != null) {
                    fullName = contact.getDisplayName();
                    nameInitials = Utils.getInitialsForContact(contact);
                }
            }

            // Example: if a contact is found but yields empty initials, or no contact is found,
            // the initials are built from the entry's own first and last name.
            nameInitials = TextUtils.isEmpty(nameInitials) ? Utils.getNameInitials(muc.getFirstName(), muc.getLastName()) : nameInitials;

            // The avatar is keyed by the contact's IMP id only when a contact was looked up and
            // found. Otherwise null is passed and the initials are given instead.
            String impId = contact != null ? contact.getImpId(): null;

            imageLoader.loadImageDirect(impId, holder.userPhotoView, nameInitials, AvatarDrawableGenerator.Companion.getTypeMedium(), null);
            holder.fullNameView.setText(fullName);
            // Both icons carry the same entry, so the shared listener tells accept from reject by
            // the view clicked and gets the entry from its tag.
            holder.acceptView.setTag(muc);
            holder.rejectView.setTag(muc);

        }

    }

    /**
     * Must be called before the list creates its holders, because each holder copies the listener
     * in its constructor. Holders built earlier keep the value that was set at that time, possibly
     * null.
     */
    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public int getItemViewType(int position) {
        return 1;
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class GuestViewHolder extends RecyclerView.ViewHolder {

        private ImageView userPhotoView;
        private TextView fullNameView;
        private ImageView acceptView;
        private ImageView rejectView;

        GuestViewHolder(View view) {
            super(view);

            userPhotoView = (ImageView) view.findViewById(R.id.userPhoto);
            fullNameView = (TextView) view.findViewById(R.id.full_name);
            acceptView = (ImageView) view.findViewById(R.id.accept);
            rejectView = (ImageView) view.findViewById(R.id.reject);
            acceptView.setImageDrawable(Utils.getTintedDrawable(R.drawable.ic_done, R.color.SymbolicGreen));
            rejectView.setImageDrawable(Utils.getTintedDrawable(R.drawable.ic_close, R.color.SymbolicRed));

            acceptView.setOnClickListener(clickListener);
            rejectView.setOnClickListener(clickListener);
        }
    }
}
