/*
 * Adds a callback delivering selected Contact2 items together with an item id.
 */
package app.ui2;

import java.util.ArrayList;

import app.xsi.contact.Contact2;
import app.xsi.contact.ContactListener;

public interface ContactListListener  extends ContactListener
{
    public void onContactsSelected(ArrayList<Contact2> items, String itemId);
}
