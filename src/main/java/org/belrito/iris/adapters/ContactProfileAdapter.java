/*
 * Drives a RecyclerView that shows one contact's profile: a header row with photo, name,
 * hunt-group tag and presence, a shortcut row for call, chat and SMS, and action rows for numbers,
 * email, IM, groups, favorites and similar entries. Each MenuItem2's type picks the view type;
 * onCreateViewHolder inflates one of three layouts and onBindViewHolder fills it according to
 * displayMode and the item's title resource. The click and long-click listeners passed in are
 * attached to buttons that carry their MenuItem2 as the view tag, and action buttons also get a
 * PROFILE_ACTION_* view id, so one listener can tell which action and item were tapped.
 * setDisplayMode and setCallLogInfo only store values that the next bind reads; they do not
 * refresh rows themselves.
 */
package org.belrito.iris.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.ucaas.beta.R;

import app.chat.callback.ScfModuleManager;
import app.contacts.DialManager;
import app.contacts.NetworkState;
import app.contacts.PresenceManager2;
import app.text.emoji.EmojiReplacer;

import java.util.ArrayList;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.customviews.AvatarDrawableGenerator;
import org.belrito.iris.datamodel.db.CallLogEntry;
import org.belrito.iris.datamodel.db.ContactInfo;
import org.belrito.iris.datamodel.MenuItem2;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.FeatureManager;
import org.belrito.iris.util.Utils;

public class ContactProfileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SelectableItemFilter {
    /**
     * View type values that MenuItem2.getType returns; PRESENCE_HEADER (0) is also what
     * getItemViewType returns for a position past the end.
     */
    static final int PRESENCE_HEADER = 0;
    static final int PROFILE_ACTION = 3;
    /**
     * View type of the shortcut row; onCreateViewHolder gives the shortcut layout to every type
     * other than 0 and 3, so this value is not checked there.
     */
    private final int PROFILE_EXTERNAL_ENDPOINTS = 4;
    /**
     * View ids given to an action row's common image so the shared click listener can tell which
     * action was tapped; PROFILE_ACTION_MESSAGE is used by both the IM row and the send-SMS row.
     */
    private final int PROFILE_ACTION_ADDRESS = 11;
    private final int PROFILE_ACTION_MESSAGE = 12;
    private final int PROFILE_ACTION_SCF = 13;
    private final int PROFILE_ACTION_EMAIL = 14;
    private final int PROFILE_ACTION_SHARED_CONTENT = 15;
    private final int PROFILE_ACTION_ADD_CONTACT = 16;
    private final int PROFILE_ACTION_FAVORITE = 17;
    /**
     * Display modes: MODE_LIGHT (the constructor default) shows presence, location and mood in the
     * header and loads SCF avatars; MODE_FULL and MODE_ONLY_CONTACT hide the mood views, and
     * MODE_ONLY_CONTACT also hides the presence root and uses the short display name.
     */
    public static final int MODE_FULL = 1;
    public static final int MODE_LIGHT = 2;
    public static final int MODE_ONLY_CONTACT = 3;

    /**
     * Holder of the action row being bound; reassigned at the start of each PROFILE_ACTION bind,
     * and setupActionButton works on it, so that helper is only valid after this assignment.
     */
    private ProfileItemHolder currentHolder;
    private ArrayList<MenuItem2> items;
    private Context context;
    private View.OnClickListener clickListener;
    private View.OnLongClickListener longClickListener;
    private AvatarDrawableGenerator photoLoader;
    /**
     * Optional; when it is a hunt-group entry with a non-empty redirecting name, the header shows
     * the hunt-group tag line, otherwise the tag view is hidden.
     */
    private CallLogEntry callLogInfo;

    private int displayMode;

    /**
     * Stores the list reference as given, so later changes to that list are what getItemCount and
     * getItem read once the adapter is notified.
     */
    public ContactProfileAdapter(final Context context, final ArrayList<MenuItem2> objects, final View.OnClickListener clickListener, final View.OnLongClickListener longClickListener) {
        this.context = context;
        items = objects;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        photoLoader = new AvatarDrawableGenerator(context);
        displayMode = MODE_LIGHT;
    }

    /**
     * Shows the common image of currentHolder as an action button: sets the icon, brand tint, the
     * action id the click listener switches on, and the item as its tag.
     */
    private void setupActionButton(final int src, final int id, final MenuItem2 item) {
        currentHolder.getCommonImage().setImageResource(src);
        Utils.tintImageView(currentHolder.getCommonImage(), R.color.PrimaryButton);
        currentHolder.getCommonImage().setId(id);
        currentHolder.getCommonImage().setVisibility(View.VISIBLE);
        currentHolder.getCommonImage().setTag(item);
    }

    // The header and the shortcut row are never selectable
    @Override
    public boolean isSelectable(View view, int position) {
        int type = getItemViewType(position);
        return type != PRESENCE_HEADER && type != PROFILE_EXTERNAL_ENDPOINTS;
    }

    public void setDisplayMode(final int displayMode){
        this.displayMode = displayMode;
    }

    public void setCallLogInfo(final CallLogEntry callLogInfo){
        this.callLogInfo = callLogInfo;
    }

    /**
     * Returns null for a null list, a negative position or one at or past the end, so callers must
     * cope with null.
     */
    public Object getItem(int position) {
        if (items == null || position <= -1 || items.size() <= position) {
            return null;
        }
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return (items != null) ? items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {

        // Positions at or past the count fall back to type 0, the header type; positions in range
        // cast the element to MenuItem2 and use its own type.
        if (position < getItemCount()) {
            return ((MenuItem2) getItem(position)).getType();
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Each branch sets visibility and text on every view it uses, because RecyclerView hands
        // back recycled holders still showing an earlier item's state.
        final int itemViewType = getItemViewType(position);
        final MenuItem2 item = (MenuItem2) getItem(position);
        // Read once here and used by the favorites and groups checks below; other checks call
        // Utils.isPresenceLimitedMode again at their own point.
        final boolean presenceLimitedMode = Utils.isPresenceLimitedMode();

        if (itemViewType == PRESENCE_HEADER) {
            final PresenceHeaderHolder headerHolder = (PresenceHeaderHolder) holder;
            // Full and only-contact modes differ only in the presence root; location stays
            // INVISIBLE (keeps its space) while mood view and panel are GONE.
            if (displayMode == MODE_FULL || displayMode == MODE_ONLY_CONTACT) {
                if (displayMode == MODE_ONLY_CONTACT) {
                    if(headerHolder.getPresenceRoot() != null) {
                        headerHolder.getPresenceRoot().setVisibility(View.GONE);
                    }
                }else{
                    if(headerHolder.getPresenceRoot() != null){
                        headerHolder.getPresenceRoot().setVisibility(View.VISIBLE);
                    }
                }

                headerHolder.getLocationView().setVisibility(View.INVISIBLE);
                headerHolder.getMoodView().setVisibility(View.GONE);
                if (headerHolder.getMoodPanel() != null) {
                    headerHolder.getMoodPanel().setVisibility(View.GONE);
                }
            } else {
                // Light mode keeps the mood panel and gives it a tinted background; its visibility
                // is set further down by the presence logic.
                if (headerHolder.getMoodPanel() != null) {
                    Drawable moodDrawable = Utils.getTintedDrawable(R.drawable.mood_box_fill, R.color.SecondaryBackground);
                    headerHolder.getMoodPanel().setBackground(moodDrawable);
                }
            }

            // Only-contact mode uses the short display name; every other mode uses the full one.
            if(displayMode == MODE_ONLY_CONTACT){
                headerHolder.getNameView().setText(Utils.getContactDisplayName(item.getInfo()));
            }else{
                headerHolder.getNameView().setText(Utils.getContactDisplayNameFull(item.getInfo()));
            }

            if(callLogInfo != null && callLogInfo.isHuntGroup() && !TextUtils.isEmpty(callLogInfo.getRedirectingName())){
                headerHolder.getTagView().setVisibility(View.VISIBLE);
                headerHolder.getTagView().setText(context.getResources().getString(R.string.to_hunt_group_name, callLogInfo.getRedirectingName()));
            }else{
                headerHolder.getTagView().setVisibility(View.GONE);
            }

            // An SCF avatar is used only in light mode with SCF enabled, a matching contact that
            // has a non-empty CI id, and a bitmap that loads; any miss falls through to the
            // default loaders below.
            boolean avatarSet = false;
            if(displayMode == MODE_LIGHT) {
                if (Utils.isScfEnabled()){
                    ContactInfo contactInfo = Utils.findContactByImpOrId(item.getInfo().getUserId(), item.getInfo().getImpId());
                    if (contactInfo != null) {
                        if (!TextUtils.isEmpty(contactInfo.getCiId())) {
                            Bitmap bmExternal = ScfModuleManager.getInstance().loadAvatar(contactInfo.getCiId());
                            if (bmExternal != null) {
                                ScfModuleManager.getInstance().bindAvatar(headerHolder.getPhotoView(), item.getInfo().getName(), bmExternal, contactInfo.getCiId(), contactInfo.getCiEmail(), false);
                                avatarSet = true;
                            }
                        }
                    }
                }
            }
            // Light mode always uses loadImageForContact; the other modes use
            // loadImageForContactEntry when the contact has a photo URI and loadImageForContact
            // otherwise.
            if (!avatarSet) {
                if (displayMode == MODE_LIGHT) {
                    photoLoader.loadImageForContact(item.getInfo(), headerHolder.getPhotoView(), AvatarDrawableGenerator.Companion.getDefault(), null);
                } else {
                    if (!TextUtils.isEmpty(item.getInfo().getPhotoUri())) {
                        photoLoader.loadImageForContactEntry(item.getInfo(), headerHolder.getPhotoView(), AvatarDrawableGenerator.Companion.getDefault(), null);
                    } else {
                        photoLoader.loadImageForContact(item.getInfo(), headerHolder.getPhotoView(), AvatarDrawableGenerator.Companion.getDefault(), null);
                    }
                }
            }

            // Presence is filled only in light mode; full mode shows the Android-contact label in
            // the presence view, and only-contact mode does not touch it.
            if (MODE_LIGHT == displayMode) {
                headerHolder.getPresenceView().setVisibility(View.VISIBLE);
                PresenceBean presence = item.getPresence();

                boolean presenceSupported = Utils.isPresenceSupported();
                if (presence != null && presenceSupported) {
                    // With no network the presence is replaced by an offline copy, so the status,
                    // icon, location and mood below all come from that copy.
                    if (!NetworkState.getInstance().isNetworkConnected(context)) {
                        presence = Utils.copyPresenceAsOffline(presence);
                    }
                    PresenceBean shownPresence;
                    // An empty show value means no status yet, so a pending placeholder is shown
                    // instead, with false as the third argument in place of true.
                    if (!TextUtils.isEmpty(presence.getShowValue())) {
                        PresenceManager2.getInstance().showPresence(headerHolder.getPresenceView(), presence, true);
                        shownPresence = presence;
                    } else {
                        shownPresence = new PresenceBean(PresenceManager2.getStatusString(PresenceBean.PresenceStatus.PRESENCE_PENDING));
                        PresenceManager2.getInstance().showPresence(headerHolder.getPresenceView(), shownPresence, false);
                    }


                    // The icon comes from shownPresence, so the pending placeholder gets the
                    // pending icon rather than one derived from the empty show value.
                    headerHolder.getPresenceView().setCompoundDrawablesWithIntrinsicBounds(PresenceManager2.getPresenceIcon(shownPresence), null, null, null);

                    String locationStatus = PresenceManager2.getInstance().getLocationText(presence);
                    if (!TextUtils.isEmpty(locationStatus)) {
                        headerHolder.getLocationView().setVisibility(View.VISIBLE);
                        headerHolder.getLocationView().setText(locationStatus);
                        Drawable locationDrawable = Utils.getTintedDrawable(R.drawable.ic_location, R.color.SecondaryContentText);
                        // mutate gives this drawable its own state, so the tint does not spread to
                        // other users of the same location icon.
                        locationDrawable.mutate();
                        headerHolder.getLocationView().setCompoundDrawablesWithIntrinsicBounds(locationDrawable, null, null, null);
                    } else {
                        headerHolder.getLocationView().setVisibility(View.GONE);
                        headerHolder.getLocationView().setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    }

                    if (!TextUtils.isEmpty(presence.getStatus())) {
                        headerHolder.getMoodView().setVisibility(View.VISIBLE);
                        // The status text is parsed as HTML to plain text before emoticons are
                        // replaced; the view is disabled so it displays but does not take input.
                        String moodText = EmojiReplacer.replaceEmoticons(Html.fromHtml(presence.getStatus()).toString());
                        headerHolder.getMoodView().setText(moodText);
                        headerHolder.getMoodView().setEnabled(false);
                    } else {
                        headerHolder.getMoodView().setVisibility(View.GONE);
                    }
                } else {
                    // No presence, or presence unsupported: the presence line is hidden when
                    // presence is unsupported or the contact has no IMP id; otherwise it shows
                    // pending when the message gateway is valid and offline when not.
                    if (!presenceSupported || TextUtils.isEmpty(item.getInfo().getImpId())) {
                        headerHolder.getPresenceView().setVisibility(View.GONE);
                    } else {
                        PresenceBean presenceProgress;
                        if (Utils.isMessageGatewayValid()) {
                            presenceProgress = new PresenceBean(PresenceManager2.getStatusString(PresenceBean.PresenceStatus.PRESENCE_PENDING));
                        } else {
                            presenceProgress = new PresenceBean(PresenceManager2.getStatusString(PresenceBean.PresenceStatus.PRESENCE_OFFLINE));
                        }
                        PresenceManager2.getInstance().showPresence(headerHolder.getPresenceView(), presenceProgress, false);
                    }
                    // Clears location and mood explicitly since no presence data exists to fill
                    // them and the holder may be recycled.
                    headerHolder.getLocationView().setVisibility(View.INVISIBLE);
                    headerHolder.getLocationView().setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    headerHolder.getMoodView().setVisibility(View.GONE);
                    if (headerHolder.getMoodPanel() != null) {
                        headerHolder.getMoodPanel().setVisibility(View.GONE);
                    }
                }
            } else if (displayMode == MODE_FULL) {
                headerHolder.getPresenceView().setText(R.string.android_contact);
            }

        } else if (itemViewType == PROFILE_EXTERNAL_ENDPOINTS) {
            final ContactShortcutsHolder holder1 = (ContactShortcutsHolder) holder;
            // Light mode tags only the SMS root and shows chat when integrated IM is available;
            // full and only-contact modes also tag the call root and always hide chat.
            if(displayMode != MODE_FULL && displayMode != MODE_ONLY_CONTACT){
                if(holder1.getSmsRoot() != null) {
                    holder1.getSmsRoot().setTag(item);
                    Utils.tintImageView((ImageView)holder1.getSmsRoot().findViewById(R.id.new_sms_imgview), R.color.PrimaryButton);
                }
                holder1.getChatRoot().setVisibility(FeatureManager.getInstance().hasIntegratedIm() ? View.VISIBLE : View.GONE);
            }else{
                if(holder1.getSmsRoot() != null) {
                    holder1.getSmsRoot().setTag(item);
                    Utils.tintImageView((ImageView)holder1.getSmsRoot().findViewById(R.id.new_sms_imgview), R.color.PrimaryButton);
                }
                holder1.getCallRoot().setTag(item);
                holder1.getChatRoot().setVisibility(View.GONE);
            }
            // A contact without an IMP id loses the call and chat shortcuts here, though the call
            // check below then sets the call root's final visibility.
            if(item.getInfo() != null && TextUtils.isEmpty(item.getInfo().getImpId())){
                holder1.getCallRoot().setVisibility(View.GONE);
                holder1.getChatRoot().setVisibility(View.GONE);
            }
            // SMS is shown only when SMS is enabled and the contact has a mobile or personal
            // number; it is never hidden here, only in the holder constructor.
            if(Utils.isSmsEnabled() && item.getInfo() != null && (!TextUtils.isEmpty(item.getInfo().getMobile()) || !TextUtils.isEmpty(item.getInfo().getPersonalNumber()))) {
                holder1.smsRoot.setVisibility(View.VISIBLE);
            }
            // Call shortcut visibility is decided by phone numbers: hidden only when mobile,
            // personal and main number are all empty. Example: no IMP id but a mobile number ends
            // with the call root VISIBLE.
            if(item.getInfo() != null && TextUtils.isEmpty(item.getInfo().getMobile()) && TextUtils.isEmpty(item.getInfo().getPersonalNumber()) && TextUtils.isEmpty(item.getInfo().getNumber())) {
                holder1.callRoot.setVisibility(View.GONE);
            }else{
                holder1.callRoot.setVisibility(View.VISIBLE);
            }
            // Inside HomeScreenActivity chat is hidden whenever the app is not in full mode,
            // overriding the choices above.
            if(context != null && context instanceof HomeScreenActivity && !Utils.isFullMode()){
                holder1.chatRoot.setVisibility(View.GONE);
            }
        } else if (itemViewType == PROFILE_ACTION) {
            // Resets the row to a plain title/value with all buttons hidden and listeners
            // restored, because branches below may have dimmed, disabled or unhooked a recycled
            // holder.
            currentHolder = (ProfileItemHolder) holder;
            Utils.tintImageView(currentHolder.getCommonImage(), R.color.PrimaryButton);
            Utils.tintImageView(currentHolder.getCallImage(), R.color.PrimaryButton);

            currentHolder.getTitleView().setText(item.getTitle());
            currentHolder.getTitleView().setTextColor(DynamicBranding.getBrandedColor(context, R.color.AccentText));
            currentHolder.getValueView().setText(item.getValue());
            currentHolder.getTitleView().setEnabled(true);
            currentHolder.getValueView().setEnabled(true);
            currentHolder.getValueView().setVisibility(View.VISIBLE);
            currentHolder.getCallImage().setVisibility(View.GONE);
            currentHolder.getVideoCallImage().setVisibility(View.GONE);
            currentHolder.getCommonImage().setVisibility(View.GONE);
            currentHolder.getCallImage().setOnClickListener(clickListener);
            currentHolder.getVideoCallImage().setOnClickListener(clickListener);
            currentHolder.getCommonImage().setOnClickListener(clickListener);
            currentHolder.getCommonImage().setClickable(true);

            // Groups row: add icon with the add-contact id; active only when presence is not
            // limited and integrated IM exists, otherwise dimmed and titles disabled. When
            // presence is not limited the add-to-groups block further down also runs and replaces
            // the icon with the account icon, keeping this id.
            if (item.getTitle() == R.string.groups) {
                currentHolder.getCommonImage().setImageResource(R.drawable.add_cycle_selector);
                currentHolder.getCommonImage().setId(PROFILE_ACTION_ADD_CONTACT);
                Utils.tintImageView(currentHolder.getCommonImage(), R.color.PrimaryButton);
                if (!Utils.isPresenceLimitedMode() && FeatureManager.getInstance().hasIntegratedIm()) {
                    if(TextUtils.isEmpty(item.getValue())){
                        currentHolder.getValueView().setVisibility(View.GONE);
                    }else{
                        currentHolder.getValueView().setVisibility(View.VISIBLE);
                        currentHolder.getValueView().setSingleLine();
                        currentHolder.getValueView().setEllipsize(TextUtils.TruncateAt.END);
                    }
                    currentHolder.getCommonImage().setVisibility(View.VISIBLE);
                    currentHolder.getCommonImage().setTag(item);
                } else {
                    currentHolder.getCommonImage().setVisibility(View.VISIBLE);
                    currentHolder.getTitleView().setEnabled(false);
                    currentHolder.getValueView().setEnabled(false);
                    currentHolder.getCommonImage().getDrawable().setColorFilter(DynamicBranding.getBrandedColor(context, R.color.DimmedText), PorterDuff.Mode.SRC_ATOP);
                }
            } else if (item.getTitle() == R.string.profile_work_phone ||
                       item.getTitle() == R.string.profile_extension || item.getTitle() == R.string.profile_dial_in ||
                       item.getTitle() == R.string.profile_mobile || item.getTitle() == R.string.profile_personal_phone ||
                       item.getTitle() == R.string.pager_number) {
                // Number rows always show the call button; the video button appears only when
                // mobility is available.
                currentHolder.getCallImage().setVisibility(View.VISIBLE);
                if(DialManager.getInstance().isMobilityAvailable(false)){
                    currentHolder.getVideoCallImage().setVisibility(View.VISIBLE);
                    currentHolder.getVideoCallImage().setTag(item);
                    Utils.tintImageView(currentHolder.getVideoCallImage(), R.color.PrimaryButton);
                }else{
                    currentHolder.getVideoCallImage().setVisibility(View.GONE);
                }

                // A dial-in row whose value equals the localized "unavailable" text is dimmed and
                // its call and video buttons lose their click listeners. getValue must be non-null
                // here since equalsIgnoreCase is called on it.
                if(item.getTitle() == R.string.profile_dial_in && item.getValue().equalsIgnoreCase(context.getString(R.string.unavailable))){
                    if(currentHolder.getCallImage() != null){
                        Drawable drawable = currentHolder.getCallImage().getDrawable();
                        if(drawable != null){
                            // mutate keeps the dimmed tint from reaching other images that share
                            // this drawable's state.
                            drawable.mutate();
                            Utils.tintDrawableWith(drawable, R.color.DimmedText);
                        }
                        drawable = currentHolder.getVideoCallImage().getDrawable();
                        if(drawable != null){
                            drawable.mutate();
                            Utils.tintDrawableWith(drawable, R.color.DimmedText);
                        }
                        currentHolder.getCallImage().setOnClickListener(null);
                    }
                    currentHolder.getVideoCallImage().setOnClickListener(null);
                    currentHolder.getValueView().setTextColor(DynamicBranding.getBrandedColor(context, R.color.DimmedText));
                }else{
                    // An available dial-in row restores the primary tint and text colour that the
                    // unavailable branch changes.
                    if(item.getTitle() == R.string.profile_dial_in){
                        Utils.tintImageView(currentHolder.getCallImage(), R.color.PrimaryButton);
                        currentHolder.getValueView().setTextColor(DynamicBranding.getBrandedColor(context, R.color.PrimaryContentText));
                    }
                }
                currentHolder.getCallImage().setTag(item);
            }
            // Email always gets its button; IM and SCF buttons appear only in full mode.
            if (item.getTitle() == R.string.profile_email) {
                setupActionButton(R.drawable.email_button_selector, PROFILE_ACTION_EMAIL, item);
            }
            if (item.getTitle() == R.string.profile_im && Utils.isFullMode()) {
                setupActionButton(R.drawable.message_button_selector, PROFILE_ACTION_MESSAGE, item);
            }
            if (item.getTitle() == R.string.profile_scf && Utils.isFullMode()) {
                setupActionButton(R.drawable.message_button_selector, PROFILE_ACTION_SCF, item);
            }

            // Uses the local presenceLimitedMode snapshot; this block also runs for the groups row
            // and overrides the icon the groups block set.
            if (!presenceLimitedMode && (item.getTitle() == R.string.add_to_groups || item.getTitle() == R.string.groups)) {

                currentHolder.getCommonImage().setImageResource(R.drawable.account_button_selector);
                Utils.tintImageView(currentHolder.getCommonImage(), R.color.PrimaryButton);
                // Without integrated IM, or if limited mode is reported by this later call, the
                // row is dimmed and its button loses the click listener.
                if (Utils.isPresenceLimitedMode() || !FeatureManager.getInstance().hasIntegratedIm()) {
                    currentHolder.getCommonImage().setVisibility(View.VISIBLE);
                    currentHolder.getTitleView().setEnabled(false);
                    currentHolder.getValueView().setEnabled(false);
                    currentHolder.getValueView().setTextColor(DynamicBranding.getBrandedColor(context, R.color.DimmedText));
                    currentHolder.getCommonImage().getDrawable().setColorFilter(DynamicBranding.getBrandedColor(context, R.color.DimmedText), PorterDuff.Mode.SRC_ATOP);
                    currentHolder.getCommonImage().setOnClickListener(null);
                }
            }
            // Favorites row: isSelected picks remove or add wording and icon, so the title is
            // overwritten from the item's state rather than its title resource.
            if (!presenceLimitedMode && (item.getTitle() == R.string.add_to_favorite || item.getTitle() == R.string.remove_favorite)) {
                currentHolder.getCommonImage().setId(PROFILE_ACTION_FAVORITE);
                if(TextUtils.isEmpty(item.getValue())){
                    currentHolder.getValueView().setVisibility(View.GONE);
                }else{
                    currentHolder.getValueView().setVisibility(View.VISIBLE);
                }
                if (item.isSelected()) {
                    currentHolder.getCommonImage().setVisibility(View.VISIBLE);
                    currentHolder.getTitleView().setText(R.string.remove_favorite);
                    currentHolder.getCommonImage().setImageResource(R.drawable.remove_favorite_selector);
                    Utils.tintImageView(currentHolder.getCommonImage(), R.color.PrimaryButton);
                } else {
                    currentHolder.getCommonImage().setVisibility(View.VISIBLE);
                    currentHolder.getTitleView().setText(R.string.add_to_favorite);
                    currentHolder.getCommonImage().setImageResource(R.drawable.add_favorite_selector);
                    Utils.tintImageView(currentHolder.getCommonImage(), R.color.PrimaryButton);
                }
                // The item is tagged only when the action is available; otherwise the row is
                // dimmed and its button unhooked.
                if (!Utils.isPresenceLimitedMode() && FeatureManager.getInstance().hasIntegratedIm()) {
                    currentHolder.getCommonImage().setTag(item);
                } else {
                    currentHolder.getTitleView().setEnabled(false);
                    currentHolder.getValueView().setEnabled(false);
                    currentHolder.getValueView().setTextColor(DynamicBranding.getBrandedColor(context, R.color.DimmedText));
                    Utils.tintDrawableWith(currentHolder.getCommonImage().getDrawable(), R.color.DimmedText);
                    currentHolder.getCommonImage().setOnClickListener(null);
                }
            }
            // The contacts icon is shown but made not clickable; the value line is hidden when
            // empty.
            if (item.getTitle() == R.string.view_in_android_contacts) {
                currentHolder.getCommonImage().setImageResource(R.drawable.contact_icon_selector);
                Utils.tintImageView(currentHolder.getCommonImage(), R.color.PrimaryButton);
                currentHolder.getCommonImage().setVisibility(View.VISIBLE);
                currentHolder.getCommonImage().setClickable(false);
                if(TextUtils.isEmpty(item.getValue())){
                    currentHolder.getValueView().setVisibility(View.GONE);
                }else{
                    currentHolder.getValueView().setVisibility(View.VISIBLE);
                }
            }
            // The send-SMS button appears only in full mode and reuses the message action id.
            if(Utils.isFullMode()){
                if (item.getTitle() == R.string.profile_send_sms) {
                    setupActionButton(R.drawable.sms_button_selector, PROFILE_ACTION_MESSAGE, item);
                }
            }
            if (item.getTitle() == R.string.profile_address) {
                setupActionButton(R.drawable.ic_location, PROFILE_ACTION_ADDRESS, item);
            }
            // The title is stretched to fill the row and centred for the two add-to-contacts rows.
            if (item.getTitle() == R.string.add_to_phone_contacts || item.getTitle() == R.string.add_to_existing_contact){
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                params.gravity = Gravity.CENTER;
                currentHolder.getTitleView().setLayoutParams(params);
            }
            // Shared-content rows show only the title and a browse button.
            if(item.getTitle() == R.string.view_shared_content){
                setupActionButton(R.drawable.ic_browse_folder, PROFILE_ACTION_SHARED_CONTENT, item);
                currentHolder.getValueView().setVisibility(View.GONE);
            }
            // Titles that Utils.isTitleInList accepts mark the whole row as not important for
            // accessibility.
            if(Utils.isTitleInList(item.getTitle())){
                currentHolder.itemView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 0 gets the header layout, type 3 the action-row layout, and any other type the
        // shortcut layout.
        if (viewType != PRESENCE_HEADER) {
            if (viewType == PROFILE_ACTION) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_profile_list_item, parent, false);
                return new ProfileItemHolder(v);
            } else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_profile_shortcuts, parent, false);
                return new ContactShortcutsHolder(view);
            }
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_profile_header_presence_view, parent, false);
            return new PresenceHeaderHolder(v);
        }
    }

    @Override
    public long getItemId(int i) {
        // The id is the position itself, so an item's id changes whenever items before it are
        // added or removed.
        return i;
    }

    /**
     * Holds one action row's views; listeners are set here once, and bind sets them again because
     * some branches clear them.
     */
    class ProfileItemHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView valueView;
        private ImageView callImage;
        private ImageView commonImage;
        private ImageView videoCallImage;
        ProfileItemHolder(View v) {
            super(v);
            titleView = (TextView) v.findViewById(R.id.title);
            valueView = (TextView) v.findViewById(R.id.value);
            callImage = (ImageView) v.findViewById(R.id.profile_call);
            videoCallImage = (ImageView) v.findViewById(R.id.profile_video_call);
            commonImage = (ImageView) v.findViewById(R.id.commonImage);

            callImage.setOnClickListener(clickListener);
            callImage.setOnLongClickListener(longClickListener);
            videoCallImage.setOnClickListener(clickListener);
            commonImage.setOnClickListener(clickListener);
        }
        public ImageView getCallImage(){
            return callImage;
        }
        ImageView getCommonImage(){
            return commonImage;
        }
        public TextView getTitleView() {
            return titleView;
        }
        public TextView getValueView() {
            return valueView;
        }
        ImageView getVideoCallImage(){
            return videoCallImage;
        }
    }

    /**
     * Holds the header views; presence root and mood panel are null-checked in bind, as the header
     * layout may not contain them.
     */
    class PresenceHeaderHolder extends RecyclerView.ViewHolder {
        private TextView tagView;
        private TextView nameView;
        private TextView presenceView;
        private TextView locationView;
        private ImageView photoView;
        private TextView moodView;
        private View moodPanel;
        private View presenceRoot;

        PresenceHeaderHolder(View v) {
            super(v);
            photoView = (ImageView) v.findViewById(R.id.userPhoto);
            // The photo's content description is set once per holder, from the adapter's context.
            photoView.setContentDescription(context.getString(R.string.contact_profile_photo));
            nameView = (TextView) v.findViewById(R.id.userName);
            tagView = (TextView) v.findViewById(R.id.tagName);
            presenceView = (TextView) v.findViewById(R.id.presence);
            locationView = (TextView) v.findViewById(R.id.location);
            moodPanel = v.findViewById(R.id.mood_panel);
            moodView = (TextView) v.findViewById(R.id.mood);
            presenceRoot = v.findViewById(R.id.presence_root);

        }
        public TextView getPresenceView() {
            return presenceView;
        }
        View getPresenceRoot() {
            return presenceRoot;
        }
        TextView getTagView() {
            return tagView;
        }
        ImageView getPhotoView() {
            return photoView;
        }
        TextView getLocationView() {
            return locationView;
        }
        TextView getMoodView() {
            return moodView;
        }
        View getMoodPanel() {
            return moodPanel;
        }
        public TextView getNameView() {
            return nameView;
        }

    }

    /**
     * Holds the shortcut row; click listeners sit on the inner call and chat layouts, while bind
     * sets visibility on the outer root layouts.
     */
    class ContactShortcutsHolder extends RecyclerView.ViewHolder {
        private View chatButton;
        private View callButton;
        private View smsRoot;
        private View chatRoot;
        private View callRoot;

        ContactShortcutsHolder(View v){
            super(v);
            callButton = (View) v.findViewById(R.id.shortcut_call_layout);
            chatButton = (View) v.findViewById(R.id.shortcut_chat_layout);
            callRoot = v.findViewById(R.id.shortcut_call_root_layout);
            chatRoot = v.findViewById(R.id.shortcut_chat_root_layout);
            smsRoot = v.findViewById(R.id.shortcut_sms_root_layout);
            chatButton.setOnClickListener(clickListener);
            callButton.setOnClickListener(clickListener);
            callButton.setOnLongClickListener(longClickListener);
            smsRoot.setOnClickListener(clickListener);
            smsRoot.setOnLongClickListener(longClickListener);
            // SMS starts hidden when SMS is disabled; bind shows it again only when SMS is
            // enabled, so it stays hidden for this holder.
            if(!Utils.isSmsEnabled()){
                smsRoot.setVisibility(View.GONE);
            }
        }
        View getCallRoot(){
            return callRoot;
        }
        View getChatRoot() {return chatRoot;}
        View getSmsRoot() {return smsRoot;}
    }

}
