/*
 * Orders group members and contacts by their lowercased names. compare unwraps a GroupMember to
 * its contact and loads both names into the shared fields, which swapNames may exchange. It then
 * compares a primary name and breaks ties on the other one; Utils.sortByFirstName chooses whether
 * the first or the last name is primary. An empty name, and the primary name of a contact with a
 * display name, is replaced by Utils.getContactNameLowerDb. The fields are working state that each
 * compare call overwrites.
 */
package org.belrito.iris.util;

import app.log.Logger2;

import android.text.TextUtils;

import java.util.Comparator;

import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.GroupMember;

public class GroupMemberComparator implements Comparator<Object>
{
	private String lhsFirstName = null;
	private String lhsLastName = null;
	private String rhsFirstName = null;
	private String rhsLastName = null;
	private String lhsNickname = null;
	private String rhsNickname = null;

	/**
	 * Exchanges the first and last name of one side in the working fields; lhs selects which side.
	 */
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

	public int compare(Object lhso, Object rhso)
	{
		Contact2 lhs = null;
		Contact2 rhs = null;
		try
		{
			// An argument that is neither a GroupMember nor a Contact2 throws ClassCastException
			// here, and the catch below turns that into 0.
			if (lhso instanceof GroupMember)
				lhs = ((GroupMember)lhso).getContact();
			else
				lhs = (Contact2) lhso;

			if (rhso instanceof GroupMember)
				rhs = ((GroupMember)rhso).getContact();
			else
				rhs = (Contact2) rhso;

			if (lhs != null)
			{
				lhsFirstName = lhs.getFirstname();
				lhsLastName = lhs.getLastname();
				if (!TextUtils.isEmpty(lhsFirstName))
				{
					lhsFirstName = lhsFirstName.toLowerCase();
				}
				if (!TextUtils.isEmpty(lhsLastName))
				{
					lhsLastName = lhsLastName.toLowerCase();
				}
			}

			if (rhs != null)
			{
				rhsFirstName = rhs.getFirstname();
				rhsLastName = rhs.getLastname();

				if (!TextUtils.isEmpty(rhsFirstName))
				{
					rhsFirstName = rhsFirstName.toLowerCase();
				}
				if (!TextUtils.isEmpty(rhsLastName))
				{
					rhsLastName = rhsLastName.toLowerCase();
				}
			}



			if(Utils.sortByFirstName)
			{
				// For names that Utils.isWesternName accepts, the swap puts the stored last name
				// in the field that is compared first.
				if(Utils.isWesternName(lhsFirstName, lhsLastName))
				{
					swapNames(true);
				}
				if(Utils.isWesternName(rhsFirstName, rhsLastName))
				{
					swapNames(false);
				}

				// A contact with a display name is sorted by its full contact name instead
				lhsNickname = (lhs != null? lhs.getDisplayName() : null);
				if (!TextUtils.isEmpty(lhsNickname))
				{
					lhsFirstName = null;
				}

				rhsNickname = (rhs != null? rhs.getDisplayName() : null);
				if (!TextUtils.isEmpty(rhsNickname))
				{
					rhsFirstName = null;
				}

				// Fallback key, used when the name is empty or was cleared because of a display
				// name.
				if (TextUtils.isEmpty(lhsFirstName) && lhs != null)
				{
					lhsFirstName = Utils.getContactNameLowerDb(lhs);
				}

				if (TextUtils.isEmpty(rhsFirstName) && rhs != null)
				{
					rhsFirstName = Utils.getContactNameLowerDb(rhs);
				}

				int cmp = lhsFirstName.compareTo(rhsFirstName);

				if(cmp == 0)
				{
					if (TextUtils.isEmpty(lhsLastName) && lhs != null)
					{
						lhsLastName = Utils.getContactNameLowerDb(lhs);
					}

					if (TextUtils.isEmpty(rhsLastName) && rhs != null)
					{
						rhsLastName = Utils.getContactNameLowerDb(rhs);
					}

					cmp = lhsLastName.compareTo(rhsLastName);
				}

				return cmp;
			}
			else
			{
				// In last-name mode a display name clears the last name instead, so the
				// contact-name fallback becomes the primary key.
				lhsNickname = (lhs != null? lhs.getDisplayName() : null);
				if (!TextUtils.isEmpty(lhsNickname))
				{
					lhsLastName = null;
				}

				rhsNickname = (rhs != null? rhs.getDisplayName() : null);
				if (!TextUtils.isEmpty(rhsNickname))
				{
					rhsLastName = null;
				}

				if (TextUtils.isEmpty(lhsLastName) && lhs != null)
				{
					lhsLastName = Utils.getContactNameLowerDb(lhs);
				}

				if (TextUtils.isEmpty(rhsLastName) && rhs != null)
				{
					rhsLastName = Utils.getContactNameLowerDb(rhs);
				}

				// Example: "ann lee" vs "bob lee" tie on "lee", then "ann" sorts before "bob", so
				// the result is negative.
				int cmp = lhsLastName.compareTo(rhsLastName);

				if(cmp == 0)
				{
					if (TextUtils.isEmpty(lhsFirstName) && lhs != null)
					{
						lhsFirstName = Utils.getContactNameLowerDb(lhs);
					}

					if (TextUtils.isEmpty(rhsFirstName) && rhs != null)
					{
						rhsFirstName = Utils.getContactNameLowerDb(rhs);
					}

					cmp = lhsFirstName.compareTo(rhsFirstName);
				}

				return cmp;
			}
		}
		catch (Exception ex)
		{
			// Any failure, such as a name that is still null when compareTo runs, is logged and
			// the pair is reported as equal.
			Logger2.errorWithCause("GroupMemberComparator", ex.getMessage(), ex);
		}

		return 0;
	}
}
