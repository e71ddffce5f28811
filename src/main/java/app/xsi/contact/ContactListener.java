package app.xsi.contact;

import rest.error.ApiException;

import com.belrito.android.xsilibrary.core.DirectoryType;

import java.util.ArrayList;
import java.util.List;

/**
 * This interface is implemented to receive callbacks with contact and directory results.
 */
public interface ContactListener {
    /**
     * Is called when contacts are received.
     * 
     * @param contacts
     *            The list of contacts.
     * @param messageId
     *            The message id.
     * @param directoryType
     *            The directory type.
     * @param numberOfManagers
     *            The number of managers.
     */
    public void onContactsReceived(ArrayList<Contact2> contacts, String messageId, DirectoryType directoryType,
            int numberOfManagers);

    /**
     * Is called when the directories are received.
     * 
     * @param directories
     *            The received contacts.
     * @param idsAndTypes
     *            The list of directories.
     * @param messageId
     *            The message id.
     */
    public void onDirectoriesReceived(ArrayList<Contact2> directories, List<DirectoryType> idsAndTypes, String messageId);

    /**
     * Is called when a result of contacts search has been received.
     *
     * @param error
     *            ApiException object
     */
    public void onSearchResult(ApiException error);
}
