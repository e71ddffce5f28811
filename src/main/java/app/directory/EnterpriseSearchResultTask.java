/*
 * Handles one enterprise directory search response. A 401 can trigger one re-issued search after a
 * fresh token, and other failures go through the callback's reportError. A successful XML body is
 * parsed into the task's results list and into a separate contact list, which is saved to the
 * database. The results then go straight to the listener or, when paginating, lead to a request
 * for the next page until the returned total is reached.
 */
package app.directory;

import app.log.Logger2;

import okhttp3.ResponseBody;

import retrofit2.Response;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.ContactInfo;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.util.DirectoryXmlParser;
import org.belrito.iris.util.Utils;

import com.belrito.android.xsilibrary.core.DirectoryType;

class EnterpriseSearchResultTask implements Runnable {
    final EnterpriseSearchCallback callback;
    final Response<ResponseBody> response;

    EnterpriseSearchResultTask(final EnterpriseSearchCallback callback, final Response<ResponseBody> response) {
        this.callback = callback;
        this.response = response;
    }

    @Override
    public void run() {
        if (!this.response.isSuccessful()) {
            // Only the first 401 retries: the re-issued search passes retryOnAuth as false, so a
            // second 401 ends in reportError.
            if (this.response.code() == 401 && this.callback.searchTask.retryOnAuth) {
                Logger2.debug("UCaaSManager", "searchUCaaSEnterpriseDirectory. 401, retrying");
                this.callback.searchTask.ucaasManager.waitForToken();
                if (this.callback.searchTask.ucaasManager.getUcaasToken() != null) {
                    EnterpriseSearchTask searchTask = this.callback.searchTask;
                    UcaasManager ucaasManager = searchTask.ucaasManager;
                    // Reuses the same results list and start index, so the page that failed is
                    // requested again.
                    ucaasManager.searchContacts(searchTask.useExecutor, searchTask.searchTerm, searchTask.domain, searchTask.startIndex, searchTask.listener, false, searchTask.results, searchTask.paginate, searchTask.fullSearch);
                } else {
                    EnterpriseSearchCallback searchCallback = this.callback;
                    StringBuilder message = new StringBuilder();
                    message.append("searchUCaaSEnterpriseDirectory Response Code ");
                    message.append(this.response.code());
                    searchCallback.reportError(message.toString());
                }
            } else {
                EnterpriseSearchCallback searchCallback = this.callback;
                StringBuilder message = new StringBuilder();
                message.append("searchUCaaSEnterpriseDirectory Response Code ");
                message.append(this.response.code());
                searchCallback.reportError(message.toString());
            }
        } else {
            try {
                String body = this.response.body().string();

                List<ContactInfo> contacts = new ArrayList<>();

                DirectoryXmlParser parser = DirectoryXmlParser.getInstance();
                StringReader reader = new StringReader(body);

                // The parser fills results and contacts, and the number it returns serves as the
                // total result count for paging.
                int total = parser.parseDirTotalXmlResponse(reader, this.callback.searchTask.results, contacts);

                DatabaseManager database = ((IrisApp) Utils.getContext().getApplicationContext()).getDatabase();
                if (contacts.size() > 0) {
                    database.saveSubscribers(contacts);
                }

                EnterpriseSearchTask searchTask = this.callback.searchTask;
                if (searchTask.paginate) {
                    int pageSize = searchTask.results.size();
                    // Example: startIndex 0, 50 results and total 120 send this page and request
                    // start 50. Start 100 with 20 results requests start 120. The reply to that
                    // request fails 120 < 120 and ends paging through onDirectoriesReceived.
                    if (pageSize > 0 && searchTask.startIndex < total) {
                        searchTask.listener.onContactsReceived(searchTask.results, searchTask.searchTerm, DirectoryType.ENTERPRISE, total);
                        // Request the next page of results
                        UcaasManager ucaasManager = searchTask.ucaasManager;
                        boolean useExecutor = searchTask.useExecutor;

                        // Each page gets a fresh list, so the listener receives pages separately
                        // rather than one growing list. Retry on 401 is enabled again for the next
                        // page.
                        ucaasManager.searchContacts(useExecutor, searchTask.searchTerm, searchTask.domain, searchTask.startIndex + pageSize, searchTask.listener, true, new ArrayList(), searchTask.paginate, searchTask.fullSearch);
                    } else {
                        // With paging on, an empty page or a start index at or past the total ends
                        // the search with this last page's results.
                        searchTask.listener.onDirectoriesReceived(searchTask.results, Arrays.asList(DirectoryType.ENTERPRISE), searchTask.searchTerm);
                    }
                } else {
                    searchTask.listener.onContactsReceived(searchTask.results, searchTask.searchTerm, DirectoryType.ENTERPRISE, total);
                }
            } catch (Exception e) {
                // Errors from reading the body, parsing or saving all end up as reportError with
                // the exception message.
                this.callback.reportError(e.getMessage());
            }

        }
    }
}
