/*
 * Feeds a RecyclerView with call log entries. Each entry becomes either a swipeable call row or an
 * empty placeholder row. getItemViewType sorts entries into these two kinds, and
 * onCreateViewHolder inflates the matching layout. onBindViewHolder fills only call rows: caller
 * name, number, direction icon, optional hunt-group label, date and time, and avatar. The adapter
 * remembers the one SwipeLayout that is open, across all rows, so opening a second row closes the
 * first. It also holds a selected entry, which is highlighted only on landscape tablets when the
 * landing page is recent calls.
 */
package org.belrito.iris.adapters;

import app.contacts.CallHistoryManager;
import app.chat.callback.ScfModuleManager;
import app.util.TextScriptUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.ucaas.beta.R;

import java.text.DateFormat;
import java.util.ArrayList;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.customviews.AvatarDrawableGenerator;
import org.belrito.iris.customviews.SwipeLayout;
import org.belrito.iris.datamodel.db.CallLogEntry;
import org.belrito.iris.datamodel.db.ContactInfo;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.Utils;

public class CallHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * The caller's list is stored by reference, so rows reflect that list's later contents once
     * the adapter is notified.
     */
    private ArrayList<CallLogEntry> items;
    /**
     * Matched by reference in isSelected, not by equals; null selects no row.
     */
    private CallLogEntry selectedInfo;
    private AvatarDrawableGenerator avatarLoader;
    private View.OnClickListener clickListener;
    /**
     * Written by every bound row's swipe listener. It holds the last row that opened, so the next
     * opening row can close it.
     */
    private SwipeLayout openSwipeLayout;
    /**
     * Read once in the constructor; a later change of landing page is not seen by this adapter.
     */
    private boolean isRecent;
    /**
     * Cached pixel height, applied as the minimum height of every call row created in
     * onCreateViewHolder.
     */
    private int itemHeight;

    /**
     * The context must be a HomeScreenActivity, otherwise the cast below throws
     * ClassCastException.
     */
    public CallHistoryAdapter(Context context, ArrayList<CallLogEntry> objects, View.OnClickListener onClickListener) {
        this.context = context;
        this.items = objects;
        this.clickListener = onClickListener;
        this.avatarLoader = new AvatarDrawableGenerator(context);
        this.isRecent = ((HomeScreenActivity) context).getLandingPage() == DeploymentModel.TargetType.RECENT_CALLS;
        this.itemHeight = getItemHeight();
    }

    /**
     * An entry that is equal but a different instance does not count as selected.
     */
    private boolean isSelected(CallLogEntry callLogInfo) {
        return callLogInfo == selectedInfo;
    }

    /**
     * Resolves a display name in fallback order: CallHistoryManager's caller info, then the
     * entry's display name, then its display number, and finally "Private". Placeholder words such
     * as "Unknown" or "Anonymous" are treated as no name. For example, with no caller info,
     * display name "Anonymous" and an empty number, the result is "Private" passed through
     * Utils.getCallerNameOrPlaceholder.
     */
    public String getCallerName(CallLogEntry info) {
        String callerName = null;
        CallHistoryManager.CallerInfo callerInfo = CallHistoryManager.getInstance().findCallerInfo(info);
        if (callerInfo != null) {
            callerName = callerInfo.getName();
        }

        if (TextUtils.isEmpty(callerName)) {
            callerName = info.getDisplayName();
        }

        if (TextUtils.isEmpty(callerName) || "Unavailable".equalsIgnoreCase(callerName) ||
                "Unknown".equalsIgnoreCase(callerName) || "Anonymous".equalsIgnoreCase(callerName) ||
                "Private".equalsIgnoreCase(callerName)) {
            callerName = info.getDisplayNumber();
            // This check is looser than the one above. A number of "Unavailable" or "Private" is
            // kept as the name; only an empty value, "Anonymous" or "Unknown" becomes "Private".
            if (TextUtils.isEmpty(callerName) || "Anonymous".equalsIgnoreCase(callerName) ||
                    "Unknown".equalsIgnoreCase(callerName)) {
                callerName = "Private";
            }
        }
        return Utils.getCallerNameOrPlaceholder(callerName);
    }

    /**
     * Chooses the advanced or basic row height by Utils.isCallHistoryEnabled. The float pixel
     * dimension is truncated to an int.
     */
    public int getItemHeight() {
        float itemHeight;
        if (Utils.isCallHistoryEnabled())
            itemHeight = context.getResources().getDimension(R.dimen.advc_call_history_item_height);
        else itemHeight = context.getResources().getDimension(R.dimen.basic_call_history_item_height);
        return (int) itemHeight;
    }

    /**
     * Returns Object, so callers cast. A position outside the list throws
     * IndexOutOfBoundsException.
     */
    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * A null list counts as zero rows.
     */
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public int getItemViewType(int position) {
        // Entries with call id "-1000" are the empty placeholder row
        if ("-1000".equalsIgnoreCase(((CallLogEntry) getItem(position))
                .getCallId())) return 2;
        else return 1;
    }

    /**
     * Ids equal positions, so an entry's id changes when rows before it are inserted or removed.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Only records the selection; the highlight changes once the affected rows are rebound.
     */
    public void setSelectedLog(CallLogEntry selector) {
        this.selectedInfo = selector;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Placeholder rows have no views to fill.
        if (getItemViewType(position) == 2) return;

        CallLogViewHolder viewHolder = (CallLogViewHolder) holder;
        CallLogEntry callLogInfo = items.get(position);
        SwipeLayout swipe = viewHolder.swipe;
        // The listener is replaced on each bind because holders are recycled for other entries.
        swipe.setSwipeEnabled(true);
        swipe.setSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onOpened(SwipeLayout layout) {
                // Skips closing when the opening row is already the recorded one.
                if (openSwipeLayout != null && openSwipeLayout != layout) {
                    openSwipeLayout.close();
                }
                openSwipeLayout = layout;
            }

            @Override
            public void onClosed(SwipeLayout layout) {
            }
        });
        // All delete buttons share one listener. The tag tells it which entry's delete was
        // pressed.
        viewHolder.swipeDelete.setOnClickListener(clickListener);
        viewHolder.swipeDelete.setTag(callLogInfo);

        // The highlight needs all three: this entry selected, a landscape tablet, and a
        // recent-calls landing page.
        if (isSelected(callLogInfo) && Utils.isLandscapeTablet() && isRecent) {
            viewHolder.getRoot().setBackgroundColor(DynamicBranding.getCellSelectedColor(context));
        } else {
            // Reset explicitly, because a recycled holder may still carry a previous row's
            // highlight.
            viewHolder.getRoot().setBackgroundColor(Color.TRANSPARENT);
        }
        // Hidden first; every branch below shows it again with its own image and description.
        viewHolder.getCallTypeIcon().setVisibility(View.GONE);
        // Type 32 gets the missed-call accent colour and an untinted icon. Type 128 is labelled
        // outgoing. Any other type is labelled incoming.
        if (callLogInfo.isCallType32()) {
            viewHolder.getFullName().setTextColor(DynamicBranding
                    .getBrandedColor(
                            viewHolder.getFullName().getContext(),
                            R.color.AccentMissedCalls));
            viewHolder.getCallTypeIcon().setVisibility(View.VISIBLE);
            viewHolder.getCallTypeIcon().setContentDescription(context.getString(R.string.missed_calls));
            viewHolder.getCallTypeIcon().setImageResource(2131231023);
        } else {
            viewHolder.getFullName().setTextColor(DynamicBranding
                    .getBrandedColor(
                            viewHolder.getFullName().getContext(),
                            R.color.PrimaryContentText));

            if (callLogInfo.isCallType128()) {
                viewHolder.getCallTypeIcon().setVisibility(View.VISIBLE);
                viewHolder.getCallTypeIcon().setContentDescription(context.getString(R.string.outgoing_call));
                viewHolder.getCallTypeIcon().setImageResource(2131231078);
                Utils.tintImageView(viewHolder.getCallTypeIcon(), R.color.SecondaryContentText);
            } else {
                viewHolder.getCallTypeIcon().setVisibility(View.VISIBLE);
                viewHolder.getCallTypeIcon().setContentDescription(context.getString(R.string.incoming_call));
                viewHolder.getCallTypeIcon().setImageResource(2131230984);
                Utils.tintImageView(viewHolder.getCallTypeIcon(), R.color.SecondaryContentText);

            }
        }


        String name = getCallerName(callLogInfo);
        String imgUri = null;
        String displayLetter = null;
        // Looked up again, apart from the lookup inside getCallerName, to read the image URI and
        // display letter.
        CallHistoryManager.CallerInfo callerInfo = CallHistoryManager.getInstance().findCallerInfo(callLogInfo);

        if (callerInfo != null) {
            imgUri = callerInfo.getImageUri();
            displayLetter = callerInfo.getDisplayLetter();
        }

        String address = callLogInfo.getDisplayNumber();
        // The name line falls back to the raw number, before that number is blanked by the check
        // below.
        if (!TextUtils.isEmpty(name)) {
            viewHolder.getFullName().setText(name);
        } else {
            viewHolder.getFullName().setText(address);
        }

        // Placeholder words are not shown on the number line. For example, an address of "Private"
        // leaves the number text empty.
        if (TextUtils.isEmpty(address) ||
                "Unavailable".equalsIgnoreCase(address) ||
                "Anonymous".equalsIgnoreCase(address) ||
                "Unknown".equalsIgnoreCase(address) ||
                "Private".equalsIgnoreCase(address)) {
            address = "";
        }
        viewHolder.getNumber().setText(address);

        //Hunt group
        if (callLogInfo.isHuntGroup() && !TextUtils.isEmpty(callLogInfo.getRedirectingName())) {
            viewHolder.getHuntGroupName().setText(callLogInfo.getRedirectingName());
            viewHolder.getHuntGroupIcon().setImageResource(2131230965);
            viewHolder.getHuntGroupIcon().setVisibility(View.VISIBLE);
            viewHolder.getHuntGroupName().setVisibility(View.VISIBLE);
        } else {
            viewHolder.getHuntGroupIcon().setVisibility(View.GONE);
            viewHolder.getHuntGroupName().setVisibility(View.GONE);
        }

        //Date & Time
        viewHolder.getDateTimeView().setVisibility(callLogInfo.isEnhanced() ? View.VISIBLE : View.GONE);
        if (callLogInfo.isEnhanced()) {
            String normalDate = Utils.formatDateTimeStamp(callLogInfo.getTime()).toString();
            String duration = callLogInfo.getDuration();
            String dateAndDuration;
            // The duration is appended after a middle dot only when it is not blank; otherwise
            // only the formatted date shows.
            if (!TextScriptUtils.isBlank(duration)) {
                dateAndDuration = normalDate + " · " + duration;
            } else {
                dateAndDuration = normalDate;
            }

            viewHolder.getDateTimeView().setVisibility(View.VISIBLE);
            viewHolder.getLastCallDate().setVisibility(View.GONE);
            viewHolder.getLastCallTime().setVisibility(View.GONE);
            viewHolder.getDateTimeView().setText(dateAndDuration);

        } else {
            // Short time style in the default locale.
            String time = DateFormat.getTimeInstance(DateFormat.SHORT).format(callLogInfo.getTime());
            String date = Utils.formatCallLogDate(callLogInfo.getTime());

            viewHolder.getDateTimeView().setVisibility(View.GONE);
            viewHolder.getLastCallDate().setVisibility(View.VISIBLE);
            viewHolder.getLastCallTime().setVisibility(View.VISIBLE);

            viewHolder.getLastCallDate().setText(date);
            viewHolder.getLastCallTime().setText(time);
        }

        // The letter comes from the address when the name equals the localized "unavailable"
        // string or no letter came from caller info. The address may already be empty here.
        if (context.getString(R.string.unavailable).equalsIgnoreCase(name) ||
                TextUtils.isEmpty(displayLetter)) {
            displayLetter = Utils.getInitialLetter(address);
        }

        boolean imageSet = false;
        // The SCF avatar is tried first. imgUri is passed as both the IMP and the id lookup key,
        // and imageSet turns true only when a bitmap actually loaded.
        if (Utils.isScfEnabled()) {
            ContactInfo contact = Utils.findContactByImpOrId(imgUri, imgUri);
            if (contact != null && !TextUtils.isEmpty(contact.getCiId())) {
                Bitmap avatar = ScfModuleManager.getInstance().loadAvatar(contact.getCiId());
                if (avatar != null) {
                    imageSet = true;
                    ScfModuleManager.getInstance().bindAvatar(
                            viewHolder.photo,
                            imgUri,
                            avatar,
                            contact.getCiId(),
                            contact.getCiEmail(),
                            false);
                }
            }
        }
        // The fallback avatar uses the image URI and the display letter.
        if (!imageSet) {
            avatarLoader.loadImageDirect(
                    imgUri,
                    viewHolder.getPhoto(),
                    displayLetter,
                    AvatarDrawableGenerator.Companion.getTypeNone(),
                    null);
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 2 is the placeholder row from getItemViewType. It is kept out of accessibility.
        if (viewType == 2) {
            View layout = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.call_history_empty_item, parent, false);
            layout.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            return new EmptyViewHolder(layout);
        }

        View layout = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.call_list_item, parent, false);
        CallLogViewHolder viewHolder = new CallLogViewHolder(layout);
        viewHolder.getRoot().setMinimumHeight(itemHeight);
        return viewHolder;
    }

    /**
     * Inner (non-static) class, because its constructor reads the adapter's context for branding.
     */
    class CallLogViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout root;
        private ImageView photo;
        private TextView fullName;
        private ImageView callTypeIcon;
        private TextView number,
                huntGroupName,
                lastCallDate,
                lastCallTime,
                dateTimeView;
        private ImageView huntGroupIcon;
        private SwipeLayout swipe;
        private Button swipeDelete;

        CallLogViewHolder(View itemView) {
            super(itemView);

            root = itemView.findViewById(R.id.root);
            fullName = itemView.findViewById(R.id.full_name);
            photo = itemView.findViewById(R.id.userPhoto);
            callTypeIcon = itemView.findViewById(R.id.callTypeIcon);
            number = itemView.findViewById(R.id.number);
            huntGroupIcon = itemView.findViewById(R.id.hunt_group_icon);
            huntGroupName = itemView.findViewById(R.id.hunt_group_name);
            lastCallDate = itemView.findViewById(R.id.lastCallDate);
            dateTimeView = itemView.findViewById(R.id.date_time_view);
            swipe = itemView.findViewById(R.id.swipe);
            swipeDelete = itemView.findViewById(R.id.swipeDelete);
            lastCallTime = itemView.findViewById(R.id.lastCallTime);

            // The delete button colour is set once per holder at creation, not on each bind.
            swipeDelete.setBackgroundColor(DynamicBranding
                    .getBrandedColor(
                            context,
                            R.color.SymbolicRed));
        }

        ImageView getCallTypeIcon() {
            return callTypeIcon;
        }

        TextView getDateTimeView() {
            return dateTimeView;
        }

        public TextView getFullName() {
            return fullName;
        }

        ImageView getHuntGroupIcon() {
            return huntGroupIcon;
        }

        TextView getHuntGroupName() {
            return huntGroupName;
        }

        TextView getLastCallDate() {
            return lastCallDate;
        }

        TextView getLastCallTime() {
            return lastCallTime;
        }

        public TextView getNumber() {
            return number;
        }

        public ImageView getPhoto() {
            return photo;
        }

        public LinearLayout getRoot() {
            return root;
        }
    }

    /**
     * Holds the placeholder layout only; nothing is bound to it.
     */
    class EmptyViewHolder extends RecyclerView.ViewHolder {
        EmptyViewHolder(View view) {
            super(view);
        }
    }
}
