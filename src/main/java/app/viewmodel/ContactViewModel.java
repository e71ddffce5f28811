/*
 * Provides one contact as LiveData. It prefers the local contacts directory and falls back to an
 * enterprise lookup run on a background executor.
 */
package app.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.contacts.ContactsManager;

import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.util.Utils;

public class ContactViewModel extends ViewModel {

    private MutableLiveData<app.xsi.contact.Contact2> contact = new MutableLiveData<>();

    private void loadContactFromServer(String contactId) {
        app.xsi.contact.Contact2 enterpriseContact = ContactsManager.getInstance().getEnterpriseContact(contactId);
        contact.postValue(enterpriseContact);
    }

    /**
     * A local hit is set synchronously with setValue, which LiveData requires on the main thread.
     * A miss posts the enterprise result later, and that result may be null. Every call reuses the
     * same LiveData.
     */
    public MutableLiveData<app.xsi.contact.Contact2> getContact(String contactId) {
        //Get Contact2 from local contacts directory first
        Contact2 localContact = ContactsManager.getInstance().getContact(contactId);
        if (localContact != null) {
            contact.setValue(ContactsManager.getInstance().toContactInfo(localContact));
        } else {
            //get enterprise contact
            Utils.getExecutor().execute(() -> {
                loadContactFromServer(contactId);
            });
        }
        return contact;
    }
}
