/*
 * Binds a list of favorite contacts to swipeable RecyclerView rows, each showing a name, a status
 * line, presence, an avatar, and chat and call buttons revealed by swiping. onCreateViewHolder
 * inflates the row and the view holder caches its child views. onBindViewHolder then decides, for
 * each contact, which buttons, status and presence appear, and which avatar source to use. One
 * click listener serves both buttons, and each button's tag holds the contact it belongs to. The
 * adapter also remembers the last opened swipe row, so opening another row closes it.
 */
package org.belrito.iris.adapters;

import app.chat.callback.ScfModuleManager;
import app.contacts.ContactsManager;
import app.contacts.PresenceManager2;
import app.xsi.contact.Contact2;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.ucaas.beta.R;

import org.belrito.iris.customviews.AvatarDrawableGenerator;
import org.belrito.iris.customviews.SwipeLayout;
import org.belrito.iris.datamodel.db.ContactInfo;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.Utils;

import java.util.List;

public class FavoritesAdapter extends RecyclerView.Adapter<FavoritesAdapter.FavoriteViewHolder>
{

    /**
     * Non-static inner class, so the constructor reads the adapter's context field to brand the
     * call button. Holders are only created after the adapter is constructed, so that field is
     * already set.
     */
    class FavoriteViewHolder extends RecyclerView.ViewHolder
    {
        private SwipeLayout swipeLayout;
        private ImageView photo;
        private TextView fullName;
        private TextView location;
        private TextView presence;
        private Button chatButton;
        private Button callButton;

        FavoriteViewHolder(View itemView)
        {
            super(itemView);
            swipeLayout = itemView.findViewById(R.id.swipe);

            photo = itemView.findViewById(R.id.userPhoto);
            fullName = itemView.findViewById(R.id.full_name);
            location = itemView.findViewById(R.id.location);
            presence = itemView.findViewById(R.id.presence);
            // The mood line is not used in this list, so it is hidden once per row view rather
            // than on every bind.
            TextView mood = itemView.findViewById(R.id.mood);
            mood.setVisibility(View.GONE);

            chatButton = itemView.findViewById(R.id.swipeChat);
            callButton = itemView.findViewById(R.id.swipeCall);
            callButton.setBackgroundColor(
                    DynamicBranding.getBrandedColor(context, R.color.TertiaryBackground));

        }
    }


    private List<org.belrito.iris.datamodel.db.Contact2> favorites;

    private View.OnClickListener clickListener;
    private AvatarDrawableGenerator photoLoader;

    private List<PresenceBean> presences;
    private Context context;
    /**
     * The row whose swipe is currently open, shared across all bound rows so the listener in
     * onBindViewHolder can close it when another row opens.
     */
    private SwipeLayout openSwipeLayout;

    public FavoritesAdapter(Context context, List<org.belrito.iris.datamodel.db.Contact2> objects, List<PresenceBean> users, View.OnClickListener ocl)
    {
        super();
        favorites = objects;
        presences = users;
        clickListener = ocl;
        this.context = context;
        photoLoader = new AvatarDrawableGenerator(context);
    }

    /**
     * Linear, case-insensitive search of the presence list by JID. Returns null for a null or
     * empty list, or when no entry matches. Null entries are skipped, but jid itself must be
     * non-null.
     */
    private PresenceBean findPresence(String jid)
    {
        if (presences != null && presences.size() > 0)
        {
            for (PresenceBean pBean : presences)
            {
                if (pBean != null && jid.equalsIgnoreCase(pBean.getJid()))
                {
                    return pBean;
                }
            }
        }
        return null;
    }


    @Override
    public void onBindViewHolder(final FavoriteViewHolder holder, final int position)
    {
        // The swipe listener and all visibilities are set on every bind because RecyclerView
        // reuses holders, and a reused row would otherwise keep the previous contact's state.
        holder.swipeLayout.setSwipeEnabled(true);
        holder.swipeLayout.setSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onClosed(SwipeLayout swipeLayout) {

            }

            @Override
            public void onOpened(SwipeLayout swipeLayout) {

                // Only one row may stay swiped open at a time
                if (openSwipeLayout != null && openSwipeLayout != swipeLayout)
                {
                    openSwipeLayout.close();
                }
                openSwipeLayout = swipeLayout;
            }
        });

        holder.chatButton.setBackgroundColor(DynamicBranding.getBrandedColor(context, R.color.ChatIndicator));

        holder.chatButton.setOnClickListener(clickListener);
        holder.callButton.setOnClickListener(clickListener);

        org.belrito.iris.datamodel.db.Contact2 favorite = favorites.get(position);

        // Both buttons share clickListener, so the bound contact is stored as the tag to tell the
        // listener which favorite was tapped.
        holder.callButton.setTag(favorite);
        holder.chatButton.setTag(favorite);

        // Chat is offered only when the contact has a non-empty IMP id.
        if (android.text.TextUtils.isEmpty(favorite.getImpId()))
        {
            holder.chatButton.setVisibility(View.GONE);
        }
        else
        {
            holder.chatButton.setVisibility(View.VISIBLE);
        }

        // The call button depends on the converted contact having a formatted number; a null
        // conversion hides it.
        Contact2 xsiContact = ContactsManager.getInstance().toContactInfo(favorite);

        if (xsiContact != null && !TextUtils.isEmpty(xsiContact.getFormattedNumber()))
        {
            holder.callButton.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.callButton.setVisibility(View.GONE);
        }

        // contactStatus stays null when there is no converted contact, which hides the location
        // line below.
        String contactStatus = null;
        if (xsiContact != null)
        {
            contactStatus = Utils.getContactStatusText(xsiContact);
            if (!TextUtils.isEmpty(contactStatus))
            {
                holder.location.setText(contactStatus);
            }
        }
        holder.location.setVisibility(TextUtils.isEmpty(contactStatus)? View.GONE: View.VISIBLE);

        // There are three presence cases. A presence entry found for the contact id is shown
        // unless PresenceManager2 says to hide it. A contact with an IMP id but no entry is shown
        // as offline. Anything else hides presence. Example: with presence supported, an empty
        // contact id and a set IMP id take the offline branch.
        if (Utils.isPresenceSupported() && !TextUtils.isEmpty(favorite.getContactId()) && findPresence(favorite.getContactId()) != null)
        {
            PresenceBean pBean = findPresence(favorite.getContactId());
            if (PresenceManager2.getInstance().shouldHidePresence(pBean))
            {
                holder.presence.setVisibility(View.GONE);
            }
            else
            {
                PresenceManager2.getInstance().showStatusText(holder.presence, pBean);
                PresenceManager2.getInstance().showPresence(holder.presence, pBean, false);
            }
        }
        else if(Utils.isPresenceSupported() && !TextUtils.isEmpty(favorite.getImpId()))
        {
            PresenceBean pBean = new PresenceBean(PresenceManager2.getStatusString(PresenceBean.PresenceStatus.PRESENCE_OFFLINE));
            PresenceManager2.getInstance().showPresence(holder.presence, pBean, false);
            PresenceManager2.getInstance().showStatusText(holder.presence, pBean);

        }
        else
        {
            holder.presence.setVisibility(View.GONE);
        }
        holder.fullName.setText(Utils.getContactDisplayNameSimple(favorite));

        // When SCF is enabled and a bitmap loads for the matching contact's CI id, that bitmap is
        // bound. In every other case, the generator below supplies the image or a default avatar.
        boolean hasUMSAvatar = false;
        if (Utils.isScfEnabled())
        {
            ContactInfo info = Utils.findContactByImpOrId(favorite.getUserId(), favorite.getImpId());
            if (info != null && !android.text.TextUtils.isEmpty(info.getCiId()))
            {
                Bitmap b = ScfModuleManager.getInstance().loadAvatar(info.getCiId());
                if (b != null)
                {
                    hasUMSAvatar = true;
                    ScfModuleManager.getInstance().bindAvatar(holder.photo, favorite.getFirstname(),
                            b, info.getCiId(), info.getCiEmail(), false);
                }
            }
        }

        if(!hasUMSAvatar)
        {
            photoLoader.loadImageForDbRecord(favorite.getImpId(), holder.photo, favorite,
                    AvatarDrawableGenerator.Companion.getDefault(), null);
        }
    }

    @Override
    public FavoritesAdapter.FavoriteViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.favorite_list_item, parent, false);
        return new FavoriteViewHolder(v);
    }

    /**
     * Bounds-checked lookup that returns null for a null list or an out-of-range position.
     */
    public Object getItem(int position) {
        if (favorites != null && position > -1 && position < favorites.size())
        {
            return favorites.get(position);
        }

        return null;
    }

    @Override
    public int getItemCount() {
        return favorites != null ? favorites.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change when the list changes.
        return position;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Every row uses the same layout, so a single constant view type is enough.
        return 1;
    }
}
