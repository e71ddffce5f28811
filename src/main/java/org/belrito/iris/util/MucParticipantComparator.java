/*
 * Orders group-chat participants by their lowercased names. For each side, compare looks up a
 * contact by the participant's nickname through ContactsManager. It takes the first and last names
 * from that contact, or from the participant when no contact is found. It then compares the
 * primary name chosen by Utils.sortByFirstName and breaks ties on the other name, filling empty
 * names from sortName. The name fields are per-call working state shared with swapNames.
 */
package org.belrito.iris.util;

import app.log.Logger2;

import android.text.TextUtils;

import com.belrito.android.umslibrary.model.MUCParticipant;

import app.contacts.ContactsManager;

import java.util.Comparator;

import org.belrito.iris.datamodel.db.Contact2;

public class MucParticipantComparator implements Comparator<MUCParticipant> {
	private String lhsFirstName = null;
	private String lhsLastName = null;
	private String rhsFirstName = null;
	private String rhsLastName = null;

	/**
	 * Fallback key: the contact's lowercased stored name when a contact matched, otherwise the
	 * participant's nickname key.
	 */
	private String sortName(MUCParticipant mucp, Contact2 c)
	{
		if (c != null)
			return Utils.getContactNameLowerDb(c);
		else
		{
			return Utils.getNicknameKey(mucp);
		}
	}

	private void swapNames(boolean lhs)
	{
		if(lhs)
		{
			String firstName = lhsFirstName;
			lhsFirstName = lhsLastName;
			lhsLastName = firstName;
		}
		else
		{
			String firstName = rhsFirstName;
			rhsFirstName = rhsLastName;
			rhsLastName = firstName;
		}
	}

	public int compare(MUCParticipant lhs, MUCParticipant rhs) {
		try
		{
			Contact2 lhs_c = null;
			Contact2 rhs_c = null;

			if (lhs != null)
			{
				// The nickname serves as the IM id for the lookup; on a miss lhs_c stays null and
				// the participant's own names are used.
				lhs_c = ContactsManager.getInstance().getContactByImpId(lhs.getNickname());
				if (lhs_c != null)
				{
					lhsFirstName = lhs_c.getFirstname();
					lhsLastName = lhs_c.getLastname();
					if (!TextUtils.isEmpty(lhsFirstName))
						lhsFirstName = lhsFirstName.toLowerCase();
					if (!TextUtils.isEmpty(lhsLastName))
						lhsLastName = lhsLastName.toLowerCase();
				}
				else
				{
					lhsFirstName = lhs.getFirstName();
					lhsLastName = lhs.getLastName();
					if (!TextUtils.isEmpty(lhsFirstName))
						lhsFirstName = lhsFirstName.toLowerCase();
					if (!TextUtils.isEmpty(lhsLastName))
						lhsLastName = lhsLastName.toLowerCase();

				}
			}


			if (rhs != null)
			{
				rhs_c = ContactsManager.getInstance().getContactByImpId(rhs.getNickname());
				if (rhs_c != null)
				{

					rhsFirstName = rhs_c.getFirstname();
					rhsLastName = rhs_c.getLastname();
					if (!TextUtils.isEmpty(rhsFirstName))
						rhsFirstName = rhsFirstName.toLowerCase();
					if (!TextUtils.isEmpty(rhsLastName))
						rhsLastName = rhsLastName.toLowerCase();

				}
				else
				{
					rhsFirstName = rhs.getFirstName();
					rhsLastName = rhs.getLastName();
					if (!TextUtils.isEmpty(rhsFirstName))
						rhsFirstName = rhsFirstName.toLowerCase();
					if (!TextUtils.isEmpty(rhsLastName))
						rhsLastName = rhsLastName.toLowerCase();

				}
			}


			if(Utils.sortByFirstName)
			{
				// Each side is swapped before its display-name check, so a display name clears
				// whichever name ended up in the first-name field.
				if(Utils.isWesternName(lhsFirstName, lhsLastName))
				{
					swapNames(true);
				}
				// A contact with a display name is sorted by its full contact name instead
				if (lhs_c != null && !TextUtils.isEmpty(lhs_c.getDisplayName()))
					lhsFirstName = null;

				if(Utils.isWesternName(rhsFirstName, rhsLastName))
				{
					swapNames(false);
				}
				if (rhs_c != null && !TextUtils.isEmpty(rhs_c.getDisplayName()))
					rhsFirstName = null;


				// Example: a participant with no matching contact and no first name is keyed by
				// its nickname key.
				if (TextUtils.isEmpty(lhsFirstName))
					lhsFirstName = sortName(lhs, lhs_c);

				if (TextUtils.isEmpty(rhsFirstName))
					rhsFirstName = sortName(rhs, rhs_c);

				int cmp = lhsFirstName.compareTo(rhsFirstName);

				if(cmp == 0)
				{
					if (TextUtils.isEmpty(lhsLastName))
						lhsLastName = sortName(lhs, lhs_c);

					if (TextUtils.isEmpty(rhsLastName))
						rhsLastName = sortName(rhs, rhs_c);

					cmp = lhsLastName.compareTo(rhsLastName);
				}

				return cmp;
			}
			else
			{
				// In last-name mode, a matched contact's display name clears the last name, so the
				// fallback becomes the primary key.
				if (lhs_c != null && !TextUtils.isEmpty(lhs_c.getDisplayName()))
					lhsLastName = null;

				if (rhs_c != null && !TextUtils.isEmpty(rhs_c.getDisplayName()))
					rhsLastName = null;

				if (TextUtils.isEmpty(lhsLastName))
					lhsLastName = sortName(lhs, lhs_c);

				if (TextUtils.isEmpty(rhsLastName))
					rhsLastName = sortName(rhs, rhs_c);

				int cmp = lhsLastName.compareTo(rhsLastName);

				if(cmp == 0)
				{
					// The fallback is skipped for a null participant, which leaves its first name
					// unchanged.
					if (TextUtils.isEmpty(lhsFirstName) && ( lhs != null || lhs_c != null))
						lhsFirstName = sortName(lhs, lhs_c);

					if (TextUtils.isEmpty(rhsFirstName) && ( rhs != null || rhs_c != null))
						rhsFirstName = sortName(rhs, rhs_c);

					// Example: "ann lee" vs "bob lee" tie on "lee", then the first names give a
					// negative result.
					cmp = lhsFirstName.compareTo(rhsFirstName);
				}

				return cmp;
			}
		}
		catch (Exception ex)
		{
			// Any failure, such as a null name reaching compareTo, is logged and the pair counts
			// as equal.
			Logger2.errorWithCause("MucParticipantComparator", ex.getMessage(), ex);
		}

		return 0;
	}
}
