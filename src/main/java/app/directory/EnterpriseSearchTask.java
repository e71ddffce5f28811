package app.directory;

import app.log.Logger2;
import rest.error.ApiException;
import app.xsi.contact.ContactListener;
import app.xsi.service.XsiClient;
import app.xsi.url.UrlBuilder;

import com.belrito.android.xsilibrary.core.DirectoryType;

import org.belrito.iris.util.PreferenceUtil;

import app.contacts.XsiManager2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class EnterpriseSearchTask implements Runnable {
    final UcaasManager ucaasManager;
    final String searchTerm;
    final String domain;
    final boolean fullSearch;
    final int startIndex;
    final ContactListener listener;
    final boolean retryOnAuth;
    final boolean useExecutor;
    final boolean paginate;
    final ArrayList results;

    EnterpriseSearchTask(final UcaasManager ucaasManager, final String searchTerm, final String domain, final boolean fullSearch, final int startIndex, final ContactListener listener, final boolean retryOnAuth, final boolean useExecutor, final ArrayList results, final boolean paginate) {
        this.ucaasManager = ucaasManager;
        this.searchTerm = searchTerm;
        this.domain = domain;
        this.fullSearch = fullSearch;
        this.startIndex = startIndex;
        this.listener = listener;
        this.retryOnAuth = retryOnAuth;
        this.useExecutor = useExecutor;
        this.results = results;
        this.paginate = paginate;
    }

    @Override
    public void run() {
        Map queryParams;
        try {
            Logger2.debug("UCaaSManager", "check and create UCaaSHttpService for enterprise search by searchString");
            this.ucaasManager.ensureService();
            UrlBuilder urlBuilder = new UrlBuilder(UcaasManager.context, "", "", "");
            boolean isPhoneNumber = XsiClient.isPhoneNumber(this.searchTerm);
            String url = urlBuilder.getDirectorySearchUrl(this.searchTerm, this.domain, isPhoneNumber, DirectoryType.ENTERPRISE, true, this.fullSearch).toString();
            String pagedUrl = url + (url.contains("?") ? '&' : '?') + "start=" + this.startIndex;
            queryParams = this.ucaasManager.parseQueryString(pagedUrl);
        } catch (Exception e) {
            Logger2.errorWithCause("UCaaSManager", e.getMessage(), e);
            listener.onSearchResult(new ApiException());
            queryParams = null;
        }

        String token = this.ucaasManager.getUcaasToken();
        if (token == null && XsiManager2.getInstance().getLoginCredentials() != null) {
            Logger2.debug("UCaaSManager", "searchEnterpriseDirectorySearch. Token is null");
            this.ucaasManager.waitForToken();
            token = this.ucaasManager.getUcaasToken();
        }

        if (queryParams != null && token != null) {
            try {
                int tokenType = PreferenceUtil.getIntPref("uTokenType", -1);
                HashMap<String, String> headers = new HashMap<>();
                if (tokenType == 2 || tokenType == 1) {
                    headers.put("BWKS_AUTHENTICATION", PreferenceUtil.getPassword());
                }

                headers.put("Authorization", token);
                this.ucaasManager.ucaasService.getEnterpriseDirectories(XsiManager2.getInstance().getUserId(), queryParams, headers).enqueue(new EnterpriseSearchCallback(this));
            } catch (Exception e) {
                Logger2.errorWithCause("UCaaSManager", e.getMessage(), e);
                listener.onSearchResult(new ApiException());
            }
            return;
        }

        listener.onSearchResult(new ApiException());
    }
}
