/*
 * Drives a settings-style list of location, presence and profile rows, where each ListRow's
 * numeric type decides both the view holder and how the row is bound. Location rows (types -1, 1,
 * 2, 3 and 6) share one layout. Their checkbox, swipe-to-delete and text dimming depend on the row
 * type and on whether PresenceManager2 reports automatic location. Type 4 is the switch for
 * automatic location, types 0 and 7 are headers, 5 is a separator, 8 is a mood text field and any
 * other type shows the user's photo. The caller's click listener goes on location rows, their
 * delete buttons and the photo, and its checked-change listener goes on the switch. After a mood
 * row is bound, getMoodText reads the user's text straight from that row's field.
 */
package org.belrito.iris.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.ucaas.beta.R;

import app.contacts.PresenceManager2;
import app.contacts.UserProfileManager;

import java.util.List;

import org.belrito.iris.customviews.AvatarDrawableGenerator;
import org.belrito.iris.customviews.SwipeLayout;
import org.belrito.iris.datamodel.ListRow;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.Utils;

public class LocationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SelectableItemFilter {
    private final Context context;
    private List<ListRow> locations;
    private final LayoutInflater inflater;
    private final View.OnClickListener clickListener;
    private final CompoundButton.OnCheckedChangeListener checkedChangeListener;
    /**
     * The last mood holder bound; getMoodText reads from it, so it stays null until a type 8 row
     * has been bound.
     */
    private MoodViewHolder moodViewHolder;
    private AvatarDrawableGenerator imageLoader;

    public LocationAdapter(Context context, List<ListRow> locations, View.OnClickListener clickListener, CompoundButton.OnCheckedChangeListener checkedChangeListener) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.clickListener = clickListener;
        this.checkedChangeListener = checkedChangeListener;
        this.locations = locations;
        imageLoader = new AvatarDrawableGenerator(context);
    }

    /**
     * When on, the view gets the branded version of textColorEnabled, with -1 meaning no color was
     * given and PrimaryContentText used instead. When off, it gets DimmedText. The view must be a
     * TextView, which SwitchCompat is.
     */
    private void applyTextColor(View view, boolean on, int textColorEnabled) {
        if (on) {

            if (textColorEnabled == -1) {
                textColorEnabled = R.color.PrimaryContentText;
            }

            ((TextView) view).setTextColor(DynamicBranding.getBrandedColor(context, textColorEnabled));
        } else {

            ((TextView) view).setTextColor(ContextCompat.getColor(context, R.color.DimmedText));
        }
    }

    @Override
    public boolean isSelectable(View v, int position) {
        // Types 2, -1, 1, 6 and 4 can be selected. Headers, the separator, type 3, mood and photo
        // rows cannot.
        ListRow row = locations.get(position);
        return row.getType() == 2 || row.getType() == -1
                || row.getType() == 1 || row.getType() == 6 || row.getType() == 4;

    }

    /**
     * Returns null until a mood row has been bound. After that it returns the live text of that
     * field, including edits made since binding.
     */
    public String getMoodText() {
        if (moodViewHolder != null) {
            return moodViewHolder.getMoodEditText().getText().toString();
        } else {
            return null;
        }
    }

    @Override
    public int getItemCount() {
        return locations.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The row type doubles as the view type, so onCreateViewHolder and onBindViewHolder must
        // agree on every type value.
        return locations.get(position).getType();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        ListRow row = locations.get(position);
        int rowType = row.getType();
        boolean on = false;
        switch (rowType) {
            // location rows
            case -1:
            case 1:
            case 2:
            case 3:
            case 6: {

                LocationViewHolder viewHolder = (LocationViewHolder) holder;

                // The subtitle is always hidden here, yet it is still recolored below.
                viewHolder.subTitleView.setVisibility(View.GONE);

                if (!TextUtils.isEmpty(row.getStatus())) {
                    viewHolder.statusView.setVisibility(View.VISIBLE);
                    viewHolder.statusView.setText(row.getStatus());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        viewHolder.statusView.setTextColor(context.getColor(R.color.TertiaryContentText));
                    }
                } else {

                    viewHolder.statusView.setVisibility(View.GONE);
                }


                String locationName = "";

                if (!TextUtils.isEmpty(row.getDisplayText())) {
                    locationName = row.getDisplayText();
                }

                viewHolder.titleView.setText(row.getTitle() + " " + locationName);


                // Location rows are drawn normally only when location is not automatic; with
                // automatic location on, every manual row is dimmed.
                on = PresenceManager2.getInstance().getLocationStatus() != PresenceManager2.LocationStatus.AUTOMATIC_LOCATION;

                // A row color of -1 falls back to PrimaryContentText inside applyTextColor.
                applyTextColor(viewHolder.titleView, on, row.getColor());
                applyTextColor(viewHolder.subTitleView, on, R.color.TertiaryContentText);
                applyTextColor(viewHolder.statusView, on, R.color.TertiaryContentText);

                // Hidden first because a recycled holder may still show it from an earlier row.
                viewHolder.checkBox.setVisibility(View.GONE);

                // && binds tighter than ||, so the checkbox appears for every type 6 or 3 row but
                // for a type -1 row only when it is selected. For example, an unselected -1 row
                // keeps it hidden.
                if (rowType == 6
                        || rowType == 3
                        || rowType == -1 && row.isSelected()) {
                    viewHolder.checkBox.setChecked(row.isSelected());
                    viewHolder.checkBox.setVisibility(View.VISIBLE);
                }

                viewHolder.checkBox.getRootView().setTag(row);

                // The add row is recognized by its title matching the add label text, not by type
                // alone. Its checkbox is replaced by a tinted add icon.
                if ((rowType == 2) && context.getString(R.string.add_label).contentEquals(row.getTitle())) {
                    // add location row
                    Drawable drawable = Utils.tintDrawableCompat(R.drawable.ic_add_box, R.color.AccentText);
                    viewHolder.checkBox.setButtonDrawable(drawable);
                    viewHolder.checkBox.setVisibility(View.VISIBLE);

                    // While location is automatic, the add control is shown but disabled and faded
                    // to 30 percent opacity.
                    if (PresenceManager2.getInstance().isLocationStatus(PresenceManager2.LocationStatus.AUTOMATIC_LOCATION)) {
                        viewHolder.checkBox.setEnabled(false);
                        viewHolder.checkBox.setAlpha(0.3f);
                    } else {
                        viewHolder.checkBox.setEnabled(true);
                        viewHolder.checkBox.setAlpha(1f);
                    }
                }

                // Only type 6 rows can be swiped to reveal delete, and the check below turns that
                // off again while location is automatic.
                if (rowType == 6) {
                    viewHolder.swipeLayout.setSwipeEnabled(true);
                } else {
                    viewHolder.swipeLayout.setSwipeEnabled(false);
                }

                // The delete button carries its row as a tag so the shared listener knows which
                // row to act on.
                viewHolder.deleteButton.setTag(row);
                viewHolder.deleteButton.setOnClickListener(clickListener);

                if (PresenceManager2.getInstance().isLocationStatus(PresenceManager2.LocationStatus.AUTOMATIC_LOCATION)) {
                    viewHolder.swipeLayout.setSwipeEnabled(false);
                }

                break;
            }

            // header
            case 0: {

                LabelViewHolder viewHolder = (LabelViewHolder) holder;
                CharSequence text = row.getTitle();

                viewHolder.labelView.setText(text);
                viewHolder.labelView.setTextColor(DynamicBranding.getBrandedColor(context, R.color.AccentText));

                // Only spannable titles get a link movement method, which makes links inside them
                // clickable; plain text is left alone.
                if (text instanceof SpannableString) {
                    viewHolder.labelView.setMovementMethod(LinkMovementMethod.getInstance());
                }

                break;
            }

            // service header
            case 7: {

                LabelViewHolder viewHolder = (LabelViewHolder) holder;
                CharSequence text = row.getTitle();

                viewHolder.labelView.setText(text);
                viewHolder.labelView.setTextColor(DynamicBranding.getBrandedColor(context, R.color.TertiaryContentText));

                break;
            }

            // automatic location switch
            case 4: {

                // The switch shows on exactly when location is automatic, the opposite of the
                // location rows' on state.
                on = PresenceManager2.getInstance().getLocationStatus() == PresenceManager2.LocationStatus.AUTOMATIC_LOCATION;

                PublishLocationViewHolder viewHolder = (PublishLocationViewHolder) holder;

                viewHolder.titleView.setText(row.getTitle() + " " + row.getLocationName());

                viewHolder.subTitleView.setVisibility(View.GONE);
                viewHolder.timestampView.setVisibility(View.GONE);

                // The holder installed the caller's checked-change listener at creation, so if
                // this changes the recycled switch's state, that listener can fire during binding.
                viewHolder.publishSwitch.setChecked(on);
                // Whether the user can toggle the switch comes from the row, while the checked
                // state comes from PresenceManager2.
                viewHolder.publishSwitch.setEnabled(row.isEnabled());

                applyTextColor(viewHolder.titleView, on, R.color.PrimaryContentText);
                applyTextColor(viewHolder.subTitleView, on, R.color.TertiaryContentText);
                applyTextColor(viewHolder.timestampView, on, R.color.TertiaryContentText);
                applyTextColor(viewHolder.publishSwitch, on, R.color.TertiaryContentText);

                break;
            }

            // mood
            case 8: {

                // Stored so getMoodText can later read the field; binding another mood row
                // replaces it.
                moodViewHolder = (MoodViewHolder) holder;

                moodViewHolder.titleView.setText(context.getString(R.string.mood_hint));
                moodViewHolder.titleView.setTextColor(DynamicBranding.getBrandedColor(context, R.color.accent_dimmed_color));
                moodViewHolder.moodEditText.setHint(context.getString(R.string.mood_hint));
                String editTextString = "";
                if (!TextUtils.isEmpty(row.getTitle()))
                    editTextString = row.getTitle().toString();
                // An empty title leaves the field's existing text as it is, so a recycled field is
                // not cleared here.
                if (!TextUtils.isEmpty(editTextString))
                    moodViewHolder.moodEditText.setText(editTextString);
                // Focus is requested every time the row is bound.
                moodViewHolder.moodEditText.requestFocusFromTouch();

                if (!TextUtils.isEmpty(row.getTitle())) {
                    // The cursor goes to the end of the text but never past the mood_max_length
                    // resource. For example, with a limit of 10 and an 18-character text it lands
                    // at 10, and with a 6-character text at 6.
                    if(editTextString.length() > context.getResources().getInteger(R.integer.mood_max_length)) {
                        moodViewHolder.moodEditText.setSelection(context.getResources().getInteger(R.integer.mood_max_length));
                    } else {
                        moodViewHolder.moodEditText.setSelection(editTextString.length());
                    }
                }

                break;
            }

            // photo
            case 9: {

                PhotoViewHolder viewHolder = (PhotoViewHolder) holder;
                viewHolder.getPhotoView().setContentDescription(context.getString(R.string.ctd_userPhoto));

                UserProfileData p = UserProfileManager.getInstance().getUserProfile();

                // With no profile loaded, the photo view keeps its current image.
                if (p != null) {
                    imageLoader.loadImageForFullName(p.getImpId(), viewHolder.getPhotoView(), p.getFirstName(), p.getLastName(), AvatarDrawableGenerator.Companion.getTypeXXLarge(), null);
                }

                // In presence-limited mode the listener is removed, so taps on the photo do
                // nothing.
                viewHolder.getPhotoView().setOnClickListener(Utils.isPresenceLimitedMode() ? null : clickListener);

                break;
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder viewHolder;

        switch (viewType) {

            case -1:
            case 1:
            case 2:
            case 3:
            case 6: {
                View view = inflater.inflate(R.layout.location_with_label, parent, false);
                // The caller's listener handles taps on the whole location row. It is set once per
                // holder because it does not depend on the row.
                view.setOnClickListener(clickListener);
                viewHolder = new LocationViewHolder(view);
                break;

            }
            case 0: {
                View view = inflater.inflate(R.layout.location_header, parent, false);
                viewHolder = new LabelViewHolder(view);
                break;
            }
            case 7: {
                View view = inflater.inflate(R.layout.location_service_header, parent, false);
                viewHolder = new LabelViewHolder(view);
                break;
            }
            case 4: {

                viewHolder = new PublishLocationViewHolder(inflater.inflate(R.layout.publish_location, parent, false));
                break;
            }
            // Separator rows reuse LabelViewHolder and have no case in onBindViewHolder, so
            // nothing is bound to them.
            case 5: {
                viewHolder = new LabelViewHolder(inflater.inflate(R.layout.location_separator, parent, false));
                break;
            }
            case 8: {

                viewHolder = new MoodViewHolder(inflater.inflate(R.layout.label_with_edittext, parent, false));
                break;
            }
            // Any type not listed above, including 9, gets the photo layout.
            default: {

                viewHolder = new PhotoViewHolder(inflater.inflate(R.layout.label_with_imageview, parent, false));
                break;
            }
        }

        return viewHolder;
    }

    public class PublishLocationViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView;
        private TextView subTitleView;
        private TextView timestampView;
        private SwitchCompat publishSwitch;

        PublishLocationViewHolder(View view) {
            super(view);

            titleView = (TextView) view.findViewById(R.id.title);
            subTitleView = (TextView) view.findViewById(R.id.subTitle);
            timestampView = (TextView) view.findViewById(R.id.timestamp);
            timestampView.setVisibility(View.GONE);
            publishSwitch = (SwitchCompat) view.findViewById(R.id.publishLocationSwitch);
            // The listener is attached once per holder and is shared by every switch row.
            publishSwitch.setOnCheckedChangeListener(checkedChangeListener);

            int switchColor = DynamicBranding.getBrandedColor(view.getContext(), R.color.WidgetOn);

            DynamicBranding.applySwitchColors(publishSwitch, switchColor);
        }
    }

    public class LocationViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView;
        private TextView subTitleView;
        private TextView statusView;
        private CheckBox checkBox;
        private SwipeLayout swipeLayout;
        private Button deleteButton;

        LocationViewHolder(View view) {
            super(view);

            titleView = (TextView) view.findViewById(R.id.title);
            subTitleView = (TextView) view.findViewById(R.id.subTitle);
            statusView = (TextView) view.findViewById(R.id.status);
            checkBox = (CheckBox) view.findViewById(com.karumi.dexter.R.id.checkbox);
            swipeLayout = (SwipeLayout) view.findViewById(R.id.recyclerview_swipe);
            deleteButton = (Button) view.findViewById(R.id.swipeDelete);

            // Tinted once per holder with the accent color.
            checkBox.setButtonDrawable(Utils.tintDrawableCompat(R.drawable.checkbox_selector, R.color.AccentText));
        }
    }

    public class LabelViewHolder extends RecyclerView.ViewHolder {

        private TextView labelView;

        LabelViewHolder(View view) {
            super(view);

            labelView = (TextView) view.findViewById(R.id.label);
        }
    }

    public class PhotoViewHolder extends RecyclerView.ViewHolder {

        private ImageView photoView;

        PhotoViewHolder(View itemView) {
            super(itemView);

            photoView = (ImageView) itemView.findViewById(R.id.photoId);
            TextView editPhotoField = (TextView) itemView.findViewById(R.id.editPhotoField);
            // The caption reuses the edit string in lower case.
            editPhotoField.setText(editPhotoField.getResources().getString(R.string.edit).toLowerCase());
        }

        public ImageView getPhotoView() {
            return photoView;
        }
    }

    public class MoodViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView;
        private EditText moodEditText;

        MoodViewHolder(View view) {
            super(view);

            titleView = (TextView) view.findViewById(R.id.title);
            moodEditText = (EditText) view.findViewById(R.id.edittext_id);

            DynamicBranding.applyEditTextCursorColor2(moodEditText, R.color.PrimaryContentText);
        }

        EditText getMoodEditText() {
            return moodEditText;
        }
    }
}
