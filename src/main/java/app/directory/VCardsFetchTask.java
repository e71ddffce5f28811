/*
 * Sends one vCard batch request through the UMS service and queues the reply to a
 * VCardResponseCallback. The fields carry the list, index and contact-list flag that the callback
 * and VCardUpdateTask need to continue.
 */
package app.directory;

import com.belrito.android.umslibrary.request.VCardsRequest;

import java.util.List;

class VCardsFetchTask implements Runnable {
    final HttpManager httpManager;
    final boolean contactList;
    final int index;
    final List loggedInUserVCard;
    final VCardsRequest request;

    VCardsFetchTask(final HttpManager httpManager, final VCardsRequest request, final boolean contactList, final List loggedInUserVCard, final int index) {
        this.httpManager = httpManager;
        this.request = request;
        this.contactList = contactList;
        this.loggedInUserVCard = loggedInUserVCard;
        this.index = index;
    }

    @Override
    public void run() {
        this.httpManager.umsService.getVCards(this.request).enqueue(new VCardResponseCallback(this));
    }
}
