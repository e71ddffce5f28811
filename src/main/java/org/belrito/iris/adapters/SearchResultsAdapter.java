/*
 * Binds search results into a RecyclerView with two layouts: contact rows, and message or progress
 * rows chosen by the entry's id. For a contact, onBindViewHolder resolves a display name,
 * highlights the search query and picks an avatar key before loading the avatar. It then shows
 * presence, a group membership checkbox or a favorite button, depending on the state set through
 * setGroup and setAdapterType. Remote contacts are looked up in ContactsManager, and a missing
 * number is written onto the list entry itself. Favorites are read from the app database once, in
 * the constructor.
 */
package org.belrito.iris.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.ucaas.beta.R;

import app.chat.callback.ScfModuleManager;
import app.contacts.ContactsManager;
import app.contacts.NetworkState;
import app.contacts.PresenceManager2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.customviews.AvatarDrawableGenerator;
import org.belrito.iris.datamodel.ContactNumbers;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.Utils;

public class SearchResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	/**
	 * View type codes returned by getItemViewType and passed back to onCreateViewHolder; any value
	 * other than TYPE_CONTACT gets the no-matches layout.
	 */
	private final int TYPE_CONTACT = 1;
	private final int TYPE_HEADER = 2;
	private final int TYPE_STATUS = 3;

	private List<app.xsi.contact.Contact2> contacts;

	private Context context;
	private AvatarDrawableGenerator imageLoader;
	private View.OnClickListener clickListener;
	private String searchQuery;
	private int listType;
	private int adapterType;

	private List<Contact2> favorites;
	/**
	 * Set only together with groupId, in setGroup, so whenever groupId is non-empty this map is
	 * non-null for isGroupMember.
	 */
	private HashMap<String, Contact2> groupMembers;
	private String groupId;

	/**
	 * The application context must be an IrisApp for the database lookup. The adapter type starts
	 * at 2, which hides the favorite button.
	 */
	public SearchResultsAdapter(Context context, List<app.xsi.contact.Contact2> finalList,
			View.OnClickListener listener) {
		this.context = context;
		this.contacts = finalList;
		imageLoader = new AvatarDrawableGenerator(context);
		clickListener = listener;
		adapterType = 2;
		IrisApp appContext = (IrisApp)context.getApplicationContext();
		favorites = appContext.getDatabase().getFavoriteContacts();
		if (favorites == null) {
			//create list
			favorites = new ArrayList<Contact2>();
		}
	}

	/**
	 * Membership is tested against the keys of the members map, using the user id, or the plain id
	 * when the user id is empty.
	 */
	private boolean isGroupMember(app.xsi.contact.Contact2 contactInfo) {
		String key = contactInfo.getUserId();
		if (TextUtils.isEmpty(key)) {
			key = contactInfo.getId();
		}

		if (groupMembers.containsKey(key)) {
			return true;
		}

		return false;
	}
	
	/**
	 * Uses the same id choice as isGroupMember, but puts it on a database contact probe that is
	 * matched through Contact2's equals against the favorites snapshot.
	 */
	public boolean isFavorite(app.xsi.contact.Contact2 contactInfo) {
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
	
	public void setGroup(String id, HashMap<String, Contact2> members) {
		this.groupId = id;
		// Copies the members map so later changes by the caller do not alter which checkboxes are
		// ticked.
		this.groupMembers = new HashMap<String, Contact2>(members);
	}

	public void setListType(int type) {
		this.listType = type;
	}

	public void setSearchQuery(String query) {
		this.searchQuery = query;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public Object getItem(int position) {
		// A negative or out-of-range position gives null instead of throwing.
		return (contacts != null && contacts.size() > position && position > -1) ? contacts.get(position) : null;
	}

	@Override
	public int getItemCount() {
		return (contacts != null) ? contacts.size() : 0;
	}

	@Override
	public int getItemViewType(int position) {
		app.xsi.contact.Contact2 contactInfo = contacts.get(position);
		// Ids "-100" and "-200" give a message row, and "-300" and "-400" a progress row; every
		// other id, including null, gives a contact row.
		if ("-100".equalsIgnoreCase(contactInfo.getId()) || "-200".equalsIgnoreCase(contactInfo.getId())) {
			return TYPE_HEADER;
		} else if("-300".equalsIgnoreCase(contactInfo.getId()) || "-400".equalsIgnoreCase(contactInfo.getId())){
			return TYPE_STATUS;
		}else { 
			return TYPE_CONTACT;
		}
	}	

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder finalHolder, int pos) {
		int type = getItemViewType(pos);
		app.xsi.contact.Contact2 contactInfo = null;
		if (contacts != null && contacts.size() > pos)
			contactInfo = contacts.get(pos);

		// The holder is cast only for contact rows; for other types it stays null, which the final
		// else branch relies on.
		ContactViewHolder holder = null;
		if (type == TYPE_CONTACT) {
			holder = (ContactViewHolder)finalHolder;
		}
		
		if (contactInfo != null) {
			if (type == TYPE_CONTACT) {
				// The tinted checkbox drawable is applied on every bind, since this adapter does
				// not set it when the holder is created.
				Drawable buttonDrawable = org.belrito.iris.util.Utils
						.tintDrawableCompat(R.drawable.checkbox_selector, R.color.PrimaryButton);
				holder.checkBox.setButtonDrawable(buttonDrawable);

				holder.rowView.setVisibility(View.VISIBLE);
				holder.progressBar.setVisibility(View.GONE);

				String firstName = "";
				if (contactInfo.isLocalContact()) {
					firstName = Utils.getContactDisplayName(contactInfo);
					holder.firstName.setText(firstName);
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

				} else {
					// A remote contact found in ContactsManager by user id supplies the display
					// name. When the list entry has no number, the value getContactValueByType
					// returns for type 0 is written onto that entry in place, so later binds skip
					// this step.
					Contact2 dbContact = ContactsManager.getInstance().getContact(contactInfo.getUserId());
					if (dbContact != null) {
						firstName = Utils.getContactDisplayNameSimple(dbContact);
						if (TextUtils.isEmpty(contactInfo.getNumber())) {
							String callIn = org.belrito.iris.util.Utils.getContactValueByType(dbContact, 0, false);
							contactInfo.setNumber(callIn);
						}
					} else {
						firstName = Utils.getContactDisplayName(contactInfo);
					}
					holder.firstName.setText(firstName);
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

				String groupName = org.belrito.iris.util.Utils.getGroupLabel(contactInfo);
				// The group label is hidden when it repeats the displayed name, compared ignoring
				// case; for example, a contact named "Sales" with the label "sales" shows no
				// label.
				if (!TextUtils.isEmpty(groupName) && !groupName.equalsIgnoreCase(firstName)) {
					holder.group.setText(groupName);
					holder.group.setVisibility(View.VISIBLE);
				} else {
					holder.group.setVisibility(View.GONE);
				}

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

				// With presence active and an SCF id present, the switched key also feeds the
				// presence lookup below. A cached bitmap from ScfModuleManager is bound directly;
				// only when none is found does the avatar generator draw one from keyId.
				boolean avatarLoaded = false;
				if(org.belrito.iris.util.Utils.isPresenceActive() && !TextUtils.isEmpty(contactInfo.getScfId())) {
					// remote contacts are keyed by their SCF id from here on
					if (!contactInfo.isLocalContact()) {
						keyId = contactInfo.getScfId();
					}
					Bitmap avatar = ScfModuleManager.getInstance().loadAvatar(contactInfo.getScfId());
					if(avatar != null) {
						ScfModuleManager.getInstance().bindAvatar(holder.photo, keyId, avatar, contactInfo.getScfId(), contactInfo.getAvatarUrl(), true);
						avatarLoaded = true;
					}
				}
				if(!avatarLoaded) {
					imageLoader.loadImageWithContact(keyId, holder.photo, contactInfo, AvatarDrawableGenerator.Companion.getDefault(), null);
				}

				if (org.belrito.iris.util.Utils.isPresenceSupported()) {
					holder.presence.setVisibility(View.VISIBLE);

					PresenceBean presenceBean = null;
					// Presence comes from ScfModuleManager when presence is active, and otherwise
					// from the PresenceManager2 cache; when no bean is found, the presence view is
					// hidden.
					if(org.belrito.iris.util.Utils.isPresenceActive()) {
						presenceBean = ScfModuleManager.getInstance().getPresenceBean(keyId);
					} else {
						presenceBean = PresenceManager2.getInstance().getCachedPresence(keyId);
					}

					if (presenceBean != null) {
						PresenceManager2.getInstance().showPresence(holder.presence, presenceBean, false);
						PresenceManager2.getInstance().showStatusText(holder.presence, presenceBean);
					}
					else {
						holder.presence.setVisibility(View.GONE);
					}
				}

				// Group mode overrides presence. The checkbox is shown, and it is ticked when the
				// contact is in the members map or its own group id equals groupId ignoring case.
				// Without a group, the checkbox is hidden, and the enabled state and full opacity
				// are restored for recycled rows.
				if (!TextUtils.isEmpty(groupId)) {
					holder.checkBox.setVisibility(View.VISIBLE);
					holder.presence.setVisibility(View.GONE);

					if (isGroupMember(contactInfo) ||
							!TextUtils.isEmpty(contactInfo.getGroupId()) && groupId.equalsIgnoreCase(contactInfo.getGroupId())) {
						holder.checkBox.setChecked(true);
					} else {
						holder.checkBox.setChecked(false);
					}
				} else {
					holder.checkBox.setVisibility(View.GONE);
					holder.checkBox.setEnabled(true);
					holder.rowView.setAlpha((float)1.0);
				}

				// adapter types 2 and 3 hide the favorite button, type 4 shows it
				if (adapterType == 2) {
					holder.favoriteButton.setVisibility(View.GONE);
				} else if(adapterType == 3) {
					holder.favoriteButton.setVisibility(View.GONE);
				} else if (adapterType == 4) {
					// Favorite mode hides presence. Favorites are drawn at half opacity with the
					// remove icon, others at full opacity with the add icon, and each gets a
					// matching content description.
					holder.presence.setVisibility(View.GONE);
					if (isFavorite(contactInfo)) {
						holder.favoriteButton.setImageResource(R.drawable.remove_favorite_selector);
						org.belrito.iris.util.Utils.tintImageView(holder.favoriteButton, R.color.PrimaryButton);
						holder.rowView.setAlpha((float)0.5);
						holder.favoriteButton.setContentDescription(context.getString(R.string.remove_favorite));
					} else {
						holder.favoriteButton.setImageResource(R.drawable.add_favorite_selector);
						org.belrito.iris.util.Utils.tintImageView(holder.favoriteButton, R.color.PrimaryButton);
						holder.rowView.setAlpha((float)1.0);
						holder.favoriteButton.setContentDescription(context.getString(R.string.add_to_favorite));
					}

					// Position and list type go into keyed tags and the contact into the plain
					// tag, so the shared click listener can read all three from the tapped button.
					holder.favoriteButton.setTag(R.id.contact_selected_position, pos);
					holder.favoriteButton.setTag(R.id.directory_result_list_type, listType);
					holder.favoriteButton.setVisibility(View.VISIBLE);
					holder.favoriteButton.setOnClickListener(clickListener);
					holder.favoriteButton.setTag(contactInfo);
				}
			} else {
				NoMatchesViewHolder matchesHolder = (NoMatchesViewHolder)finalHolder;
				// Progress rows show only the spinner. Message rows show text: for "-200" with the
				// network down it reports that the directory cannot be searched, and otherwise
				// that no matches were found.
				if (type == TYPE_STATUS) {
					matchesHolder.header.setVisibility(View.GONE);
					matchesHolder.progressBar.setVisibility(View.VISIBLE);
				} else {
					matchesHolder.header.setVisibility(View.VISIBLE);
					matchesHolder.progressBar.setVisibility(View.GONE);
					if ("-200".equals(contactInfo.getId()) && !NetworkState.getInstance().isNetworkConnected(context))
						matchesHolder.header.setText(context.getString(R.string.unable_to_search_directory));
					else
						matchesHolder.header.setText(context.getString(R.string.no_matches_found));
				}
				// Message and progress rows take no clicks, so any listener left on these views is
				// removed.
				matchesHolder.header.setOnClickListener(null);
				matchesHolder.progressBar.setOnClickListener(null);
			}
		} else {
			// A null entry becomes a loading spinner only at the last position and only for
			// contact rows, because holder is null for the other types.
			if (getItemCount() == (pos + 1) && holder != null) {
				holder.rowView.setVisibility(View.GONE);
				holder.progressBar.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
		RecyclerView.ViewHolder holder = null;
		// The contact type inflates the directory row layout; every other type inflates the
		// no-matches layout that NoMatchesViewHolder reads.
		if (type == TYPE_CONTACT) {
			// create a new view
			View v = LayoutInflater.from(viewGroup.getContext())
					.inflate(R.layout.directory_list_item, viewGroup, false);
			Drawable listSelectorDrawable;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				listSelectorDrawable = context.getDrawable(R.drawable.list_selector).mutate();
			} else {
				listSelectorDrawable = context.getResources().getDrawable(R.drawable.list_selector).mutate();
			}
			DynamicBranding.applyColorDrawableColors(context, listSelectorDrawable, R.color.PrimaryButton, R.color.PrimaryButtonReverse);
			holder = new ContactViewHolder(v);
		} else {
			View v = LayoutInflater.from(viewGroup.getContext())
					.inflate(R.layout.directory_results_nomatches, viewGroup, false);
			holder = new NoMatchesViewHolder(v);
		}
		return holder;
	}

	/**
	 * Looks up every child view of a contact row once, at creation, so binding only sets their
	 * content.
	 */
	class ContactViewHolder extends RecyclerView.ViewHolder {
		View rowView;
		TextView firstName;
		TextView lastName;
		ImageView photo;
		TextView group;
		ProgressBar progressBar;
		CheckBox checkBox;
		ImageView favoriteButton;
		TextView presence;

		ContactViewHolder(View view) {
			super(view);
			rowView = view.findViewById(R.id.contact_detail_list_item);
			firstName = view.findViewById(R.id.first_name);
			lastName = view.findViewById(R.id.last_name);
			photo = view.findViewById(R.id.userPhoto);
			group = view.findViewById(R.id.group);
			progressBar = view.findViewById(R.id.progressBar);
			checkBox = view.findViewById(R.id.checkBox);
			favoriteButton = view.findViewById(R.id.contact_favorite);
			presence = view.findViewById(R.id.presence);
		}
	}

	/**
	 * Holds the text view and spinner used by message and progress rows.
	 */
	class NoMatchesViewHolder extends RecyclerView.ViewHolder {
		TextView header;
		ProgressBar progressBar;

		NoMatchesViewHolder(View view) {
			super(view);
			header = view.findViewById(R.id.directory_header);
			progressBar = view.findViewById(R.id.progressBar);
		}
	}

}
