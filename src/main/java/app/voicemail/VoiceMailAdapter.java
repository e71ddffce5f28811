/*
 * RecyclerView adapter that shows a list of voicemail call-log records, where each row can be
 * swiped to reveal delete and profile buttons and at most one row is expanded to show playback
 * controls. onBindViewHolder names the caller through findContact and getCallerName, which also
 * queues one background contact fetch per number or user id. It then fills in the number, date,
 * duration and flag views, and hands the holder to a VoicemailPlayer. That player is created on
 * the first bind, so every playback and speaker method here does nothing until a row has been
 * bound. Rows share expandedPosition, lastPosition, seekbarTime and swipedLayout, so expanding,
 * seeking and swiping in one row affect how the others are drawn.
 */
package app.voicemail;

import app.contacts.ContactLookup;
import app.contacts.ContactsManager;
import app.log.UriFormatter;
import app.ui2.ResultCallback;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.xsilibrary.core.CallLogRecord;
import com.belrito.ucaas.beta.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.belrito.iris.customviews.SwipeLayout;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.Utils;

public class VoiceMailAdapter extends RecyclerView.Adapter<VoiceMailAdapter.ViewHolder> {

    private Context context;
    private FragmentActivity activity;
    private List<CallLogRecord> voiceMailList;

    private View.OnLongClickListener longClickListener;
    private View.OnClickListener clickListener;

    /**
     * Position of the expanded row at its last bind, or -1 before any expanded row is bound; a
     * change of expanded row is detected against it.
     */
    private int lastPosition = -1;
    /**
     * -1 means no row is expanded; a single int means only one row can be expanded at a time.
     */
    private int expandedPosition = -1;

    /**
     * Numbers and user ids already passed to fetchContactAsync, so each key is fetched at most
     * once; nothing in this class removes entries.
     */
    public List<String> addedNumbers = new ArrayList<String>();

    private AudioManager audioManager;

    /**
     * Created on the first onBindViewHolder call and null before it, which is why the forwarding
     * methods check for null.
     */
    private VoicemailPlayer playbackController;
    private AudioController audioController;
    private ResultCallback playbackListener;

    /**
     * Elapsed-time text shown in the expanded row; it is set from outside and cleared when a
     * different row becomes expanded.
     */
    private String seekbarTime;
    /**
     * Swipe layout opened most recently, kept so opening another row closes it and at most one row
     * stays swiped open.
     */
    private SwipeLayout swipedLayout;

    /**
     * The list is kept by reference, so clearVoiceMails and a null setVoiceMailList also empty the
     * caller's list.
     */
    VoiceMailAdapter(Context context,
                     List<CallLogRecord> voiceMailList,
                     FragmentActivity fragmentActivity,
                     View.OnClickListener clickListener,
                     View.OnLongClickListener longClickListener) {

        this.context = context;
        this.voiceMailList = voiceMailList;
        this.activity = fragmentActivity;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
    }

    /**
     * Shows the inactive speaker icon and "off" label, tinted with the primary button colour.
     */
    private void showSpeakerOff(ViewHolder holder) {
        holder.getSpeakerIcon().setImageResource(R.drawable.voicemail_speaker_inactive);
        Utils.tintImageView(holder.getSpeakerIcon(), R.color.PrimaryButton);

        holder.getSpeakerText().setText(context.getString(R.string.speaker_off));
        holder.getSpeakerText().setTextColor(DynamicBranding.getBrandedColor(context, R.color.PrimaryButton));
    }

    /**
     * Shows the active speaker icon and label in the secondary content colour, the reverse of
     * showSpeakerOff.
     */
    private void showSpeakerOn(ViewHolder holder) {
        holder.getSpeakerIcon().setImageResource(R.drawable.voicemail_speaker_active);
        Utils.tintImageView(holder.getSpeakerIcon(), R.color.SecondaryContentText);

        holder.getSpeakerText().setText(context.getString(R.string.voicemail_action_button_speaker));
        holder.getSpeakerText().setTextColor(DynamicBranding.getBrandedColor(context, R.color.SecondaryContentText));
    }

    /**
     * Runs through runOnUiThread from setSpeakerState, before the speakerphone is switched.
     */
    private void stopPlaybackOnUiThread() {
        playbackController.refreshList();
    }

    /**
     * Runs through runOnUiThread from setSpeakerState, after AudioManager has switched the
     * speakerphone.
     */
    private void stopPlaybackAfterSpeaker() {
        playbackController.refreshList();
    }

    private void setPlaybackEnabled(final boolean isEnabled) {
        playbackController.setEnabledOnUiThread(isEnabled);
    }

    void setAudioManager(AudioManager audioManager) {
        this.audioManager = audioManager;
    }

    /**
     * A null argument empties the current list in place instead of dropping it, so getItemCount
     * becomes 0 while the same list object is kept. The RecyclerView is not notified here.
     */
    public void setVoiceMailList(List<CallLogRecord> voiceMailList) {
        if (voiceMailList == null) {
            if (this.voiceMailList != null)
                this.voiceMailList.clear();
        } else
            this.voiceMailList = voiceMailList;
    }

    /**
     * Tapping the expanded row collapses it, and any other position becomes the new expanded row;
     * for example, with 3 expanded, toggle(3) gives -1 and toggle(5) gives 5. The rows are not
     * rebound here.
     */
    void toggleExpandedPosition(int position) {
        if (expandedPosition == position) {
            expandedPosition = -1;
            return;
        }
        expandedPosition = position;
    }

    void setPlaybackListener(ResultCallback playbackListener) {
        this.playbackListener = playbackListener;
    }

    /**
     * Click is ignored until the player exists.
     */
    void onPlayerViewClick(View clickedView) {
        if (playbackController != null) {
            playbackController.onPlayClicked(clickedView);
        }
    }

    void setSeekbarTime(String seekbarTime) {
        this.seekbarTime = seekbarTime;
    }

    /**
     * Clears the shared list in place; the RecyclerView is not notified here.
     */
    public void clearVoiceMails() {
        if (voiceMailList != null)
            voiceMailList.clear();
    }

    /**
     * Closes only the last opened row, which is the only one the swipe listener leaves open.
     */
    public void closeSwipeLayout() {
        if (swipedLayout != null) {
            swipedLayout.close();
        }
    }

    /**
     * Caches the row's child views so binding does not repeat findViewById.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        private View rootView;
        private TextView usernameText, dateText, numberText, durationText;
        private Button deleteButton, profileButton;
        private TextView startDuration, endDuration;
        private TextView confidentialText;
        private CharSequence confidentialDefaultText;
        private ColorStateList confidentialDefaultColors;
        private TextView urgentText;
        private ImageView callIcon, markNewIcon, deleteIcon, confidentialIcon, urgentIcon;
        private View itemsContainer;
        private RelativeLayout callbackLayout, markNewLayout, speakerLayout, deleteLayout;
        private View expandItem;

        private ImageView playPauseButton;
        private SeekBar seekBar;
        private ImageView speakerIcon;
        private CallLogRecord callLogInfo;
        private SwipeLayout swipeLayout;
        private TextView speakerText;
        private TextView markNewText;

        /**
         * The row-level views are found here, and the expanded-area controls in bindViews.
         */
        ViewHolder(View view) {
            super(view);

            rootView = view;
            usernameText = view.findViewById(R.id.voicemail_username_textView);
            dateText = view.findViewById(R.id.voicemail_date_text_view);
            durationText = view.findViewById(R.id.voicemail_duration);
            deleteButton = view.findViewById(R.id.swipeDelete);
            profileButton = view.findViewById(R.id.swipeProfile);
            expandItem = view.findViewById(R.id.expandItem);
            itemsContainer = view.findViewById(R.id.voicemail_itmes_id);
            swipeLayout = view.findViewById(R.id.swipe);
            confidentialIcon = view.findViewById(R.id.confidential);
            urgentIcon = view.findViewById(R.id.urgent);
            bindViews(view);
        }

        /**
         * Also resets the selected state of the play and speaker buttons, and records
         * confidentialText's original text and colours before any bind changes them.
         */
        void bindViews(View view) {
            playPauseButton = view.findViewById(R.id.voicemail_play_pause_button);
            playPauseButton.setSelected(false);
            seekBar = view.findViewById(R.id.voicemail_seekBar);
            speakerIcon = view.findViewById(R.id.voicemail_speaker);
            speakerIcon.setSelected(false);
            deleteLayout = view.findViewById(R.id.voicemail_delete_layout);
            callbackLayout = view.findViewById(R.id.voicemail_callback_layout);
            markNewLayout = view.findViewById(R.id.voicemail_mark_new_layout);
            markNewText = view.findViewById(R.id.voicemail_mark_new_text);
            startDuration = view.findViewById(R.id.start_duration);
            endDuration = view.findViewById(R.id.end_duration);
            callIcon = view.findViewById(R.id.voicemail_call);
            markNewIcon = view.findViewById(R.id.voicemail_mark_new);
            deleteIcon = view.findViewById(R.id.voicemail_delete);
            speakerLayout = view.findViewById(R.id.voicemail_speaker_layout);
            confidentialText = view.findViewById(R.id.confidential_text);
            // Kept because onBindViewHolder reuses confidentialText for the urgent label and must
            // restore the original text when the view is recycled for a confidential record.
            confidentialDefaultText = confidentialText.getText();
            confidentialDefaultColors = confidentialText.getTextColors();
            urgentText = view.findViewById(R.id.urgent_text);
            // itemView is the view passed to super, so this searches the same tree as view.
            numberText = itemView.findViewById(R.id.voicemail_number_text_view);
            speakerText = itemView.findViewById(R.id.speaker_text);
            Utils.tintImageView(speakerIcon, R.color.SecondaryContentText);
            Utils.tintImageView(callIcon, R.color.SecondaryContentText);
            Utils.tintImageView(markNewIcon, R.color.SecondaryContentText);
            Utils.tintImageView(deleteIcon, R.color.SecondaryContentText);
            DynamicBranding.tintLogo(playPauseButton, R.color.SecondaryContentText);
        }

        /**
         * Set at the end of each bind so the player sees the record the row now shows.
         */
        void setCallLogInfo(CallLogRecord callLogInfo) {
            this.callLogInfo = callLogInfo;
        }

        public TextView getDateText() {
            return dateText;
        }

        public TextView getDurationText() {
            return durationText;
        }

        TextView getEndDuration() {
            return endDuration;
        }

        View getExpandItem() {
            return expandItem;
        }

        public TextView getUsernameText() {
            return usernameText;
        }

        public TextView getNumberText() {
            return numberText;
        }

        View getRootView() {
            return rootView;
        }

        TextView getSpeakerText() {
            return speakerText;
        }

        TextView getStartDuration() {
            return startDuration;
        }

        public Button getDeleteButton() {
            return deleteButton;
        }

        public SwipeLayout getSwipeLayout() {
            return swipeLayout;
        }

        Button getProfileButton() {
            return profileButton;
        }

        View getItemsContainer() {
            return itemsContainer;
        }

        RelativeLayout getCallbackLayout() {
            return callbackLayout;
        }

        RelativeLayout getMarkNewLayout() {
            return markNewLayout;
        }

        RelativeLayout getSpeakerLayout() {
            return speakerLayout;
        }

        TextView getMarkNewText() {
            return markNewText;
        }

        CallLogRecord getCallLogInfo() {
            return callLogInfo;
        }

        RelativeLayout getDeleteLayout() {
            return deleteLayout;
        }

        ImageView getPlayPauseButton() {
            return playPauseButton;
        }

        SeekBar getSeekBar() {
            return seekBar;
        }

        ImageView getSpeakerIcon() {
            return speakerIcon;
        }
    }

    /**
     * Finds the contact in up to three steps. It first matches by user id, then by the number with
     * separators stripped if the number looks like a phone number, then narrows those candidates
     * by the record's name. If nothing matches, it retries with the name as a phone number and
     * takes the first hit without filtering. Example: number "+1 555-123-4567" is searched as
     * "+15551234567".
     */
    public Contact2 findContact(CallLogRecord callLogInfo) {
        List<Contact2> potentialContacts = null;

        if (!TextUtils.isEmpty(callLogInfo.getUserId()))
            potentialContacts = ContactsManager.getInstance().getContactsById(callLogInfo.getUserId());

        String number = callLogInfo.getNumber();
        // The number is only tried when the user-id search gave no candidates.
        if ((potentialContacts == null || potentialContacts.isEmpty()) && !TextUtils.isEmpty(number) && Utils.isPhoneNumber(number)) {
            potentialContacts = ContactsManager.getInstance().getContactsById(PhoneNumberUtils.stripSeparators(number));
        }

        Contact2 result = null;
        if (potentialContacts != null && potentialContacts.size() > 0)
            result = ContactsManager.getInstance().filterCallLogResults(potentialContacts, callLogInfo.getName());

        // No contact has been found by id (user id and number)?  Then try again by name
        if (result == null) {
            String name = callLogInfo.getName();
            // If the name is not phone-like, potentialContacts still holds the candidates from the
            // earlier steps, so their first entry is returned below.
            if (!TextUtils.isEmpty(name) && Utils.isPhoneNumber(name)) {
                potentialContacts = ContactsManager.getInstance().getContactsById(PhoneNumberUtils.stripSeparators(name));
            }

            // Unlike the earlier step, this takes the first candidate without filtering by name.
            if (potentialContacts != null && potentialContacts.size() > 0) {
                result = potentialContacts.get(0);
            }
        }
        return result;
    }

    @Override
    public int getItemCount() {
        return voiceMailList != null ? voiceMailList.size() : 0;
    }

    /**
     * Ids are positions, so an item's id changes when the list shifts.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same layout, so the view type is constant.
        return 1;
    }

    /**
     * The expanded row's holder as tracked by the player, or null before the player exists.
     */
    ViewHolder getCurrentViewHolder() {
        return playbackController != null ? playbackController.getCurrentHolder() : null;
    }

    /**
     * Resolution order: a private voicemail gives the private label, and a known contact gives its
     * display name with no fetch. Otherwise the record's name is used, with placeholder names
     * replaced by the number, and a contact fetch is queued once per key. A cached lookup by
     * number can then override the name, and the result goes through the placeholder helper last.
     */
    public String getCallerName(final CallLogRecord callLogInfo, Contact2 contact) {
        if (callLogInfo.isPrivateVm()) {
            return context.getString(R.string.private_number);
        }

        String number = callLogInfo.getNumber();
        String name = null;
        if (contact != null) {
            return Utils.getContactDisplayNameSimple(contact);
        } else {
            // contact null, set the name field to the CallLogRecord name
            name = callLogInfo.getName();
            // A missing or placeholder name falls back to the number
            if (!TextUtils.isEmpty(number) && (
                    TextUtils.isEmpty(name) ||
                            "Unavailable".equalsIgnoreCase(name) ||
                            "Unknown".equalsIgnoreCase(name) ||
                            "Private".equalsIgnoreCase(name) ||
                            "Anonymous".equalsIgnoreCase(name))) {
                name = number;
            }

            // The number is preferred as the fetch key. The user-id branch runs whenever the
            // number branch does not, including when the number is already in addedNumbers.
            if (!TextUtils.isEmpty(number) && Utils.isPhoneNumber(number) && !addedNumbers.contains(number)) {
                addedNumbers.add(number);
                ContactsManager.getInstance().fetchContactAsync(
                        PhoneNumberUtils.stripSeparators(number),
                        ContactsManager.ContactLookupType.NUMBER, true,
                        new ContactsManager.CallLogPredicate(name));
            } else if (!TextUtils.isEmpty(callLogInfo.getUserId()) && !addedNumbers.contains(callLogInfo.getUserId())) {
                addedNumbers.add(callLogInfo.getUserId());
                ContactsManager.getInstance().fetchContactAsync(
                        PhoneNumberUtils.stripSeparators(callLogInfo.getUserId()),
                        ContactsManager.ContactLookupType.USER_ID, true,
                        new ContactsManager.CallLogPredicate(name));
            }
        }

        // Only numbers longer than 4 characters are looked up; for example, "1234" skips the cache
        // and "12345" does not. A cached entry with a contact id overrides the name worked out
        // above.
        if (!TextUtils.isEmpty(number) && number.length() > 4 && Utils.isPhoneNumber(number)) {
            ContactLookup.CachedContact contact2 = ContactLookup.getInstance().lookupContact(number);
            if (contact2 != null && contact2.getContactId() != null)
                return contact2.getDisplayName();
        }

        return Utils.getCallerNameOrPlaceholder(name);
    }

    /**
     * Placeholder values, compared case-insensitively, and empty numbers both become "", which the
     * bind treats as "no number".
     */
    public String getNumberText(final CallLogRecord callLogInfo) {
        String number = callLogInfo.getNumber();
        if(TextUtils.isEmpty(number) || "Unavailable".equalsIgnoreCase(number) || "Anonymous".equalsIgnoreCase(number) || "Unknown".equalsIgnoreCase(number) || "Private".equalsIgnoreCase(number)) {
            return "";
        }
        return number;
    }

    int getExpandedPosition() {
        return expandedPosition;
    }

    /**
     * Valid means starting with "+" (nothing after it is checked) or made of digits only with at
     * least 3 of them; for example, "911" passes and "12" fails.
     */
    boolean isValidNumber(CallLogRecord voicemailData) {
        return voicemailData != null
                && !TextUtils.isEmpty(voicemailData.getNumber())
                && (voicemailData.getNumber().startsWith("+") ||
                (voicemailData.getNumber().matches("[0-9]+") && voicemailData.getNumber().length() > 2));
    }

    /**
     * Returns the player's speakerphone state, and false before the player exists.
     */
    boolean isPlaying() {
        if (playbackController != null) {
            return playbackController.isSpeakerphoneOn();
        }
        return false;
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {

        final SwipeLayout swipeLayout = holder.getSwipeLayout();

        // The expanded row is closed and locked so its controls cannot be swiped away; other rows
        // are re-enabled because holders are recycled.
        if (expandedPosition == position) {
            swipeLayout.close();
            swipeLayout.setSwipeEnabled(false);
        } else {
            swipeLayout.setSwipeEnabled(true);
        }

        // Replaced on each bind because the holder may have come from another position.
        swipeLayout.setSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onClosed(SwipeLayout layout) {

            }

            @Override
            public void onOpened(SwipeLayout layout) {
                // Closes the previously opened row when a different one opens, keeping a single
                // open row.
                if (swipedLayout != null && swipedLayout != layout) {
                    swipedLayout.close();
                }
                swipedLayout = layout;
            }
        });

        // The position must be inside voiceMailList; there is no bounds check here.
        CallLogRecord voicemailData = voiceMailList.get(position);

        if (position == expandedPosition) {
            holder.getItemsContainer().setBackground(DynamicBranding.createVoicemailSelectedBackground(context));
            holder.getRootView().setBackgroundColor(DynamicBranding.getVoicemailNormalColor(context));
            playbackController.setCurrentHolder(holder);
        } else
            holder.getRootView().setBackgroundColor(DynamicBranding.getBrandedColor(context, R.color.ContentBackground));

        // The contact found here also decides whether getCallerName queues a fetch.
        Contact2 contact = findContact(voicemailData);

        String username = getCallerName(voicemailData, contact);
        // Covers an empty result from the placeholder helper.
        if (TextUtils.isEmpty(username))
            username = context.getString(R.string.unknown_caller);

        holder.getUsernameText().setText(username);
        holder.getUsernameText().setTextColor(ContextCompat.getColor(context, R.color.PrimaryContentText));
        // Records not yet viewed are drawn in bold. Viewed ones reset to the default typeface with
        // null, since a recycled view may still carry bold.
        if (voicemailData.isViewed())
            holder.getUsernameText().setTypeface(null, Typeface.NORMAL);
        else
            holder.getUsernameText().setTypeface(holder.getUsernameText().getTypeface(), Typeface.BOLD);

        String number = getNumberText(voicemailData);
        // For hunt groups, the redirecting name is appended, as in "5551234 > Sales". The text is
        // never empty even when the number is.
        if (voicemailData.isHuntGroup())
            number += " > " + voicemailData.getRedirectingName();

        if (TextUtils.isEmpty(number)) {
            holder.getNumberText().setText("");
            holder.getNumberText().setVisibility(View.GONE);
        } else {
            holder.getNumberText().setText(UriFormatter.formatSipUri(number));
            holder.getNumberText().setVisibility(View.VISIBLE);
        }

        long time = voicemailData.getTime().getTime();
        String dateText = Utils.formatDateTimeStamp(time);
        holder.getDateText().setText(dateText);

        String formattedDuration = null;
        try {
            // Minutes and leftover seconds from a millisecond duration; for example, 125000 ms
            // gives 2 minutes and 125 - 120 = 5 seconds, so "2:05". Any exception hides all three
            // duration views and leaves formattedDuration null.
            formattedDuration = String.format(Locale.ENGLISH, "%01d:%02d", TimeUnit.MILLISECONDS.toMinutes(voicemailData.getDuration()),
                    TimeUnit.MILLISECONDS.toSeconds(voicemailData.getDuration()) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(voicemailData.getDuration()))
            );

            holder.getDurationText().setVisibility(View.VISIBLE);
            holder.getStartDuration().setVisibility(View.VISIBLE);
            holder.getEndDuration().setVisibility(View.VISIBLE);
        } catch (Exception e) {
            holder.getDurationText().setVisibility(View.INVISIBLE);
            holder.getStartDuration().setVisibility(View.INVISIBLE);
            holder.getEndDuration().setVisibility(View.INVISIBLE);
        }

        // The seen flag drives the confidential icon, and the acknowledged flag drives the urgent
        // icon.
        if (voicemailData.isSeen()) {
            holder.confidentialIcon.setVisibility(View.VISIBLE);
            Utils.tintImageView(holder.confidentialIcon, R.color.SecondaryContentText);
        } else {
            holder.confidentialIcon.setVisibility(View.GONE);
        }

        if (voicemailData.isAcknowledged()) {
            holder.urgentIcon.setVisibility(View.VISIBLE);
            Utils.tintImageView(holder.urgentIcon, R.color.AccentMissedCalls);
        } else {
            holder.urgentIcon.setVisibility(View.GONE);
        }

        // The expanded row shows text labels in place of the icons and takes its elapsed time from
        // seekbarTime.
        if (expandedPosition == position) {
            // Another item was expanded before, so its seek position no longer applies
            if (lastPosition != -1 && lastPosition != expandedPosition) {
                seekbarTime = null;
            }
            lastPosition = expandedPosition;

            if (!TextUtils.isEmpty(seekbarTime)) {
                holder.getStartDuration().setText(seekbarTime);
            } else {
                holder.getStartDuration().setText("0:00");
            }
            // Three cases. Seen restores confidentialText's original text and colours, and shows
            // urgentText only if the record is also acknowledged. Acknowledged alone reuses
            // confidentialText for the urgent label in the accent colour. Neither hides both
            // labels.
            if (voicemailData.isSeen()) {
                holder.confidentialText.setVisibility(View.VISIBLE);
                holder.confidentialText.setText(holder.confidentialDefaultText);
                holder.confidentialText.setTextColor(holder.confidentialDefaultColors);
                if (voicemailData.isAcknowledged()) {
                    holder.urgentText.setVisibility(View.VISIBLE);
                } else {
                    holder.urgentText.setVisibility(View.GONE);
                }
            } else if (voicemailData.isAcknowledged()) {
                holder.confidentialText.setVisibility(View.VISIBLE);
                holder.confidentialText.setText(R.string.voicemail_urgent);
                holder.confidentialText.setTextColor(ContextCompat.getColor(context, R.color.AccentMissedCalls));
                holder.urgentText.setVisibility(View.GONE);
            } else {
                holder.confidentialText.setVisibility(View.GONE);
                holder.urgentText.setVisibility(View.GONE);
            }
            // The icons set above are hidden because the labels replace them in the expanded row.
            holder.urgentIcon.setVisibility(View.GONE);
            holder.confidentialIcon.setVisibility(View.GONE);

        } else {
            // Collapsed rows always show a zero start time and no labels, whatever seekbarTime
            // holds.
            holder.getStartDuration().setText("0:00");
            holder.confidentialText.setVisibility(View.GONE);
            holder.urgentText.setVisibility(View.GONE);
        }

        // The same formatted string fills the end time and the "· m:ss" duration label.
        holder.getEndDuration().setText(formattedDuration);

        holder.getDurationText().setText("\u00b7 " + formattedDuration);

        // Both swipe buttons share one click listener; the holder in the tag lets it tell which
        // row was tapped.
        holder.getDeleteButton().setTag(holder);
        holder.getDeleteButton().setOnClickListener(clickListener);
        holder.getDeleteButton().setBackgroundColor(DynamicBranding.getBrandedColor(context, R.color.SymbolicRed));

        holder.getProfileButton().setTag(holder);
        holder.getProfileButton().setOnClickListener(clickListener);
        holder.getProfileButton().setBackgroundColor(DynamicBranding.getBrandedColor(context, R.color.SymbolicGray));

        // This overrides the earlier number visibility, so the number only shows in the expanded
        // row.
        if (expandedPosition == position) {
            holder.getExpandItem().setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(number)) {
                holder.getNumberText().setVisibility(View.GONE);
            } else {
                holder.getNumberText().setVisibility(View.VISIBLE);
            }
        } else {
            holder.getExpandItem().setVisibility(View.GONE);
            holder.getNumberText().setVisibility(View.GONE);
        }

        // Built once, on the first bind, with the listeners and playbackListener held at that
        // moment.
        if (playbackController == null) {
            playbackController = new VoicemailPlayer(context, this, activity, clickListener, longClickListener, playbackListener);
        }

        // Applied on every bind so an audio controller set before the player existed still reaches
        // it.
        playbackController.setPlaybackController(audioController);

        // The speaker label follows AudioUtils' voicemail mode, not the AudioManager state.
        if (AudioUtils.isVoiceMailMode()) {
            showSpeakerOn(holder);
        } else {
            showSpeakerOff(holder);
        }

        // Must come before bindViewHolder so the player reads the current record.
        holder.setCallLogInfo(voicemailData);

        playbackController.bindViewHolder(holder);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.voicemail_item, parent, false);

        Drawable backgroundColor = null;
        // mutate gives this drawable its own state, so the colours applied next do not change
        // other users of the same resource.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            backgroundColor = context.getDrawable(R.drawable.vm_list_selector).mutate();
        else
            backgroundColor = ContextCompat.getDrawable(context, R.drawable.vm_list_selector).mutate();

        DynamicBranding.applyColorDrawableColors(context, backgroundColor, R.color.CellSelectedBackground, R.color.CallContentBackground);
        ViewHolder vh = new ViewHolder(v);
        // Set at creation and again on bind for the expanded row.
        vh.getItemsContainer().setBackground(DynamicBranding.createVoicemailSelectedBackground(context));
        return vh;
    }

    /**
     * Does nothing before the player exists.
     */
    void pausePlayback() {
        if (playbackController != null) {
            playbackController.pausePlayback();
        }
    }

    void resumePlayback() {
        if (playbackController != null) {
            playbackController.resumePlayback();
        }
    }

    /**
     * Resets by refreshing the player's list, the same call the speaker helpers make.
     */
    void resetPlayback() {
        if (playbackController != null) {
            playbackController.refreshList();
        }
    }

    /**
     * Nothing happens before the player exists. runOnUiThread runs at once when called on the UI
     * thread and posts otherwise. Without an AudioManager, only the first refresh is queued and
     * the speakerphone is left as it is.
     */
    void setSpeakerState(final boolean speakerState) {
        if (playbackController != null) {
            activity.runOnUiThread(() -> stopPlaybackOnUiThread());

            if (audioManager != null) {
                audioManager.setSpeakerphoneOn(speakerState);
                activity.runOnUiThread(() -> stopPlaybackAfterSpeaker());
            }
        }
    }

    /**
     * The enable flag reaches the player on the UI thread, and only once the player exists.
     */
    void setSpeakerEnabledOnUiThread(final boolean isEnabled) {
        if (playbackController != null) {
            activity.runOnUiThread(() -> setPlaybackEnabled(isEnabled));
        }
    }

    /**
     * Stored so the next bind applies it if the player does not exist yet.
     */
    void setAudioController(AudioController audioController) {
        this.audioController = audioController;
        if (playbackController != null)
            playbackController.setPlaybackController(audioController);
    }
}
