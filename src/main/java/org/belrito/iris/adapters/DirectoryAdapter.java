/*
 * Binds a list of contacts into rows of a ListView-style list, recycling row views through a
 * holder stored in each view's tag. Favorite contacts are read from the app database once, in the
 * constructor, and later used to mark rows. setAdapterType and setListType choose which row
 * controls appear, and setSearchQuery chooses which part of the name is drawn bold. getView
 * resolves the name, the group label and the avatar key, then, by adapter type, either a favorite
 * button or a request to the search view for more results; a null entry at the last position shows
 * a progress bar instead.
 */
package org.belrito.iris.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;


import com.belrito.ucaas.beta.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.customviews.AvatarDrawableGenerator;
import org.belrito.iris.customviews.DirectorySearchView;
import org.belrito.iris.datamodel.ContactNumbers;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.util.Utils;

public class DirectoryAdapter extends BaseAdapter {
	/**
	 * The caller's list itself, not a copy; getCount and getView read whatever it holds at the
	 * moment they run.
	 */
	private List<app.xsi.contact.Contact2> contacts;
	private LayoutInflater inflater;
	private AvatarDrawableGenerator imageLoader;
	private View.OnClickListener clickListener;
	private String searchQuery;
	private int listType;
	private int adapterType;
    /**
     * Snapshot of the database favorites taken in the constructor; nothing in this class reloads
     * it, so it only reflects favorites that existed when the adapter was built.
     */
    private List<Contact2> favorites;

    private DirectorySearchView searchView;
	private View.OnTouchListener touchListener;
    private String selectedContactId;


	/**
	 * Caches the child views of one row so a recycled row skips the findViewById lookups; getView
	 * stores it as the row view's tag.
	 */
	public static class DirectoryItemHolder {
		View rowView;
		TextView firstName;
		TextView lastName;
		TextView group;
		ImageView photo;
		ProgressBar progressBar;
		CheckBox checkBox;
		ImageView favoriteButton;
	}
	
	/**
	 * The application context must be an IrisApp, since the constructor casts it to reach the
	 * database. The adapter type starts at 2, which hides the favorite button until setAdapterType
	 * changes it.
	 */
	public DirectoryAdapter(Context context, List<app.xsi.contact.Contact2> finalList, View.OnClickListener listener, View.OnTouchListener touchListener, DirectorySearchView dSearchView) {
		this.contacts = finalList;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new AvatarDrawableGenerator(context);
		clickListener = listener;
		adapterType = 2;

        if(context.getApplicationContext() != null){
            favorites = ((IrisApp) context.getApplicationContext()).getDatabase().getFavoriteContacts();
        }
        // Falls back to an empty list so isFavorite can call contains without a null check.
        if (favorites == null) {
            //create list
            favorites = new ArrayList<Contact2>();
        }

        searchView = dSearchView;
        this.touchListener = touchListener;
	}

    /**
     * Builds a probe database contact whose id is the user id, or the plain id when the user id is
     * empty, and asks the favorites list for it; a match depends on how Contact2 defines equals
     * against a probe that carries only that id.
     */
    private boolean isFavorite(app.xsi.contact.Contact2 contactInfo) {
        Contact2 favoriteDbContact = new Contact2();
        if (TextUtils.isEmpty(contactInfo.getUserId())) {
            favoriteDbContact.setContactId(contactInfo.getId());
        } else {
            favoriteDbContact.setContactId(contactInfo.getUserId());
        }
        return favorites.contains(favoriteDbContact);
    }
	
	public void setAdapterType(int type) {
		this.adapterType = type;
	}
	
	public void setListType(int type) {
		this.listType = type;
	}
	
	public void setSearchQuery(String query) {
		this.searchQuery = query;
	}

	@Override
	public int getCount() {
		return (contacts != null) ? contacts.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return (contacts != null) ? contacts.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, so an id is not stable across changes to the list.
		return position;
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        app.xsi.contact.Contact2 contactInfo = null;
        // A position past the end leaves contactInfo null, which is then handled like a null
        // entry.
        if (contacts != null && contacts.size() > position)
            contactInfo = contacts.get(position);

        DirectoryItemHolder holder = null;
        // Only a freshly inflated row gets its holder, left margin, tinted checkbox drawable and
        // touch listener; a recycled row keeps these from its first inflation.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.directory_list_item, parent, false);
            holder = new DirectoryItemHolder();

            holder.rowView = convertView.findViewById(R.id.contact_detail_list_item);

			int marginFromSides = (int) convertView.getResources().getDimension(R.dimen.common_left_right_margin);
			ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) holder.rowView.getLayoutParams();
			// Only the left margin is changed; the other margins stay as the layout defines them.
			marginParams.leftMargin = marginFromSides;

            holder.firstName = convertView.findViewById(R.id.first_name);
            holder.lastName = convertView.findViewById(R.id.last_name);
            holder.photo = convertView.findViewById(R.id.userPhoto);
            holder.group = convertView.findViewById(R.id.group);
            holder.progressBar = convertView.findViewById(R.id.progressBar);
            holder.checkBox = convertView.findViewById(R.id.checkBox);

            Drawable buttonDrawable = org.belrito.iris.util.Utils
                    .tintDrawableCompat(R.drawable.checkbox_selector, R.color.PrimaryBackground);
            holder.checkBox.setButtonDrawable(buttonDrawable);

            holder.favoriteButton = convertView.findViewById(R.id.contact_favorite);
            convertView.setTag(holder);
            convertView.setOnTouchListener(touchListener);
        } else {
            holder = (DirectoryItemHolder) convertView.getTag();
        }

        if (holder != null) {
            if (contactInfo != null) {
                holder.rowView.setVisibility(View.VISIBLE);
                holder.progressBar.setVisibility(View.GONE);

                String firstName = "";
                if (contactInfo.isLocalContact()) {
                    firstName = Utils.getContactDisplayName(contactInfo);
                    holder.firstName.setText(firstName);
					if (!TextUtils.isEmpty(searchQuery) && !TextUtils.isEmpty(firstName)) {
						// Matching ignores case, but the span is placed on the original string.
						// For example, the name "Anna Smith" with the query "smi" gives index 5,
						// so characters 5 to 8 ("Smi") are bold. Only the first occurrence is
						// marked.
						int index = firstName.toLowerCase().indexOf(searchQuery.toLowerCase());
						if (index != -1) {
                            Spannable spanText = new SpannableString(firstName);
                            spanText.setSpan(new StyleSpan(Typeface.BOLD), index, (index + searchQuery.length()),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            holder.firstName.setText(spanText);
                        }
					}

                } else {
                    firstName = Utils.getContactDisplayName(contactInfo);
                    holder.firstName.setText(firstName);
                    // Remote rows show the whole display name in the first-name view, so the
                    // last-name view is cleared of text left by a recycled row.
                    holder.lastName.setText("");

                    if (!TextUtils.isEmpty(searchQuery) && !TextUtils.isEmpty(firstName)) {
                        int index = firstName.toLowerCase().indexOf(searchQuery.toLowerCase());

                        if (index != -1) {
                            Spannable spanText = new SpannableString(firstName);
                            spanText.setSpan(new StyleSpan(Typeface.BOLD), index, (index + searchQuery.length()),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            holder.firstName.setText(spanText);
                        }
                    }
                }

                // The group view is hidden when there is no group name, so the row does not keep
                // an empty line.
                if (!TextUtils.isEmpty(contactInfo.getGroupName())) {
                    holder.group.setText(contactInfo.getGroupName());
                    holder.group.setVisibility(View.VISIBLE);
                } else {
                    holder.group.setVisibility(View.GONE);
                }

                // The avatar key comes first from the local id for local contacts, or from the
                // user id for remote ones. When that is null, a remote contact falls back to its
                // alternate id, or to its fallback id if the alternate is empty. A local contact
                // that is not ContactNumbers tries the user id, then the alternate id, then the
                // fallback id. A local ContactNumbers keeps a null key.
                String keyId = (contactInfo.isLocalContact()) ? contactInfo.getLocalId() : contactInfo.getUserId();
				if (keyId == null) {
					if (!contactInfo.isLocalContact()) {
						keyId = (TextUtils.isEmpty(contactInfo.getAlternateId())) ? contactInfo.getFallbackId() : contactInfo.getAlternateId();
					} else {
						if (!(contactInfo instanceof ContactNumbers)) {
							keyId = (TextUtils.isEmpty(contactInfo.getUserId())) ?
									((TextUtils.isEmpty(contactInfo.getAlternateId()))
											? contactInfo.getFallbackId() : contactInfo.getAlternateId())
									: contactInfo.getUserId();
						}
					}
				}

                imageLoader.loadImageWithContact(keyId, holder.photo, contactInfo, AvatarDrawableGenerator.Companion.getDefault(), null);

                if (!TextUtils.isEmpty(selectedContactId)) {
                    holder.checkBox.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(contactInfo.getGroupId()) && selectedContactId.equalsIgnoreCase(contactInfo.getGroupId())) {
                        holder.checkBox.setChecked(true);
                    } else {
                        holder.checkBox.setChecked(false);
                    }
                } else {
                    holder.checkBox.setVisibility(View.GONE);
                }

                // adapter types 2 and 3 hide the favorite button, type 4 shows it
                if (adapterType == 2) {
                    holder.favoriteButton.setVisibility(View.GONE);
                } else if(adapterType == 3) {
                    holder.favoriteButton.setVisibility(View.GONE);
					// last row of list type 2 asks the search view for more results
					if (listType == 2 && getCount() == position + 1) {
						if (this.searchView != null) {
							this.searchView.loadMore();
						}
					}
                } else if (adapterType == 4) {
                    // Alpha is reset first so a recycled row that was dimmed as a favorite does
                    // not stay dimmed.
                    holder.rowView.setAlpha(1f);
                    if (!contactInfo.isLocalContact()) {
                        if (isFavorite(contactInfo)) {
                            holder.favoriteButton.setImageResource(R.drawable.remove_favorite_selector);
                            org.belrito.iris.util.Utils.tintImageView(holder.favoriteButton, R.color.PrimaryBackground);
                            // Rows already in favorites are dimmed and lose their row click
                            // listener, leaving only the favorite button to act on.
                            holder.rowView.setAlpha((float) 0.2);
                            holder.rowView.setOnClickListener(null);
                        } else {
                            holder.favoriteButton.setImageResource(R.drawable.add_favorite_selector);
                            org.belrito.iris.util.Utils.tintImageView(holder.favoriteButton, R.color.PrimaryBackground);
                        }

                        // Position and list type are stored on the button so the single shared
                        // click listener can tell which row, and which list, was tapped.
                        holder.favoriteButton.setTag(R.id.contact_selected_position, position);
                        holder.favoriteButton.setTag(R.id.directory_result_list_type, listType);
                        holder.favoriteButton.setVisibility(View.VISIBLE);
                        holder.favoriteButton.setOnClickListener(clickListener);
                    } else {
                        holder.favoriteButton.setVisibility(View.GONE);
                    }
                }
            } else {
                // A null entry becomes a loading row only when it sits at the last position.
                if (getCount() == (position + 1)) {
                    holder.rowView.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.VISIBLE);
                }
            }

        }

        return convertView;
	}

}
