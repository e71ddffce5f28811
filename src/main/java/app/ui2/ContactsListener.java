/*
 * Callbacks for one received contact, loading done, empty results, and updated lists.
 */
package app.ui2;

import java.util.ArrayList;

import app.xsi.contact.Contact2;

public interface ContactsListener
{
   public void onContactReceived(Contact2 item);
   public void onContactsLoaded();
   public void onContactsEmpty();
   
   public void onContactsUpdated(ArrayList<Contact2> items);
}
