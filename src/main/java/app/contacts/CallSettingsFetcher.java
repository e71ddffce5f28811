/*
 * Fetches call settings from a server and reports the outcome to a LogSink. fetchCallSettings
 * first gets an authentication token from authenticateUser. createRequest then builds a JSON body
 * of user, app, device, branding and configured parameter values into a shared AtomicReference,
 * and wraps sendRequest in an Observable that posts the body. The work runs on a background
 * looper, and results are delivered on the main thread. The first 401 on an instance starts one
 * new fetch, and a redirect to a different location is handed to the listener instead of being
 * followed.
 */
package app.contacts;

import app.log.Logger2;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;

import app.directory.HttpManager;
import app.listeners.LogSink;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;

import com.belrito.android.umslibrary.model.CallSettingParameter;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.LinkBean;
import com.belrito.android.umslibrary.model.ServiceSettings;
import com.belrito.ucaas.beta.R;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallSettingsFetcher {
    private Context context;
    private LogSink listener;
    private String url;
    private List<CallSettingParameter> parameters;
    private List<ServiceSettings> services;
    /**
     * Read and incremented only in sendRequest, so only the first 401 on this instance leads to a
     * new fetch.
     */
    private AtomicInteger retryCount = new AtomicInteger();

    public CallSettingsFetcher(Context context, LogSink listener, LinkBean.Link link, String url) {
        this.context = context;
        this.listener = listener;
        this.url = url;
        // Services and parameters come from the link when one is given, and otherwise from the
        // stored config details. They stay null when neither exists, and the body then leaves them
        // out.
        if (link == null) {
            ConfigDetailsBean configDetailsBean = HttpManager.getInstance().getConfigDetails();
            if (configDetailsBean != null) {
                services = configDetailsBean.getServices();
                parameters = configDetailsBean.getParameters();
            }
        } else {
            services = link.getServices();
            parameters = link.getParameters();
        }
    }

    /**
     * Any JSONException inside is logged and the object filled so far is returned, so a failure
     * gives a partial body rather than an exception.
     */
    private String buildRequestBody(String authenticateToken) throws JSONException {
        JSONObject callSettingsParam = new JSONObject();
        try {
            callSettingsParam.put("userId", UserProfileManager.getInstance().getLoginCredentials().getUsername());
            callSettingsParam.put("authorization", "BroadWorksSSO " + authenticateToken);
            callSettingsParam.put("appName", context.getString(R.string.internal_app_name));
            callSettingsParam.put("appVersion", context.getString(R.string.internal_app_version));
            callSettingsParam.put("deviceMobileNo", PreferenceUtil.getPhoneNumber(""));
            callSettingsParam.put("language", Locale.getDefault().toString());
            callSettingsParam.put("platform", context.getResources().getBoolean(R.bool.isTablet) ? "android_Tab" : "android_Mob");
            if (services != null && services.size() > 0) {
                try {
                    JSONArray servicesArray = new JSONArray();
                    for (ServiceSettings service : services) {
                        // A service that fails to serialize is logged and skipped, and the rest
                        // still go into the array.
                        try {
                            String serviceName = service.getName();
                            boolean visible = service.isVisible();
                            JSONObject json = new JSONObject();
                            json.put("name", serviceName);
                            json.put("visible", visible);
                            servicesArray.put(json);
                        } catch (JSONException serviceException) {
                            Logger2.errorWithCause("CSWManager", serviceException.getMessage(), serviceException);
                        }
                    }
                    callSettingsParam.put("services", servicesArray);
                } catch (JSONException servicesException) {
                    Logger2.errorWithCause("CSWManager", servicesException.getMessage(), servicesException);
                }
            }
            JSONObject brandingObject = new JSONObject();
            // Reads the fontFamily attribute of AppTheme. The TypedArray is recycled right after
            // its single read.
            TypedArray typedArray = this.context.obtainStyledAttributes(R.style.AppTheme, new int[]{android.R.attr.fontFamily});
            brandingObject.put("fontStyle", typedArray.getString(0));
            typedArray.recycle();
            JSONObject fontSize = new JSONObject();
            // getDimension returns pixels, and dividing by scaledDensity gives sp. For example, 24
            // px at a scaled density of 1.5 is sent as 16.
            fontSize.put("RestrictiveButtonStyle", this.context.getResources().getDimension(R.dimen.RestrictiveButtonStyle) / this.context.getResources().getDisplayMetrics().scaledDensity);
            fontSize.put("RestrictiveLabelStyle", this.context.getResources().getDimension(R.dimen.RestrictiveLabelStyle) / this.context.getResources().getDisplayMetrics().scaledDensity);
            fontSize.put("RestrictiveSmallLabelStyle", this.context.getResources().getDimension(R.dimen.RestrictiveSmallLabelStyle) / this.context.getResources().getDisplayMetrics().scaledDensity);
            brandingObject.put("fontSize", fontSize);
            JSONObject color = new JSONObject();
            color.put("PrimaryButton", Utils.getHexColorString(R.color.PrimaryButton));
            color.put("ContentBackground", Utils.getHexColorString(R.color.ContentBackground));
            color.put("ControlBackground", Utils.getHexColorString(R.color.ControlBackground));
            color.put("PrimaryBackground", Utils.getHexColorString(R.color.PrimaryBackground));
            color.put("PrimaryText", Utils.getHexColorString(R.color.PrimaryText));
            color.put("PrimaryContentText", Utils.getHexColorString(R.color.PrimaryContentText));
            color.put("SecondaryContentText", Utils.getHexColorString(R.color.SecondaryContentText));
            color.put("TertiaryContentText", Utils.getHexColorString(R.color.TertiaryContentText));
            color.put("DimmedText", Utils.getHexColorString(R.color.DimmedText));
            color.put("Separators", Utils.getHexColorString(R.color.Separators));
            color.put("SymbolicGreen", Utils.getHexColorString(R.color.SymbolicGreen));
            color.put("SymbolicRed", Utils.getHexColorString(R.color.SymbolicRed));
            brandingObject.put("color", color);
            callSettingsParam.put("branding", brandingObject);
            // Each parameter is added at the top level under its own key with a typed value.
            // Because put replaces, a key equal to an earlier field such as userId overrides it.
            // Entries with a null value or type are skipped.
            if (parameters != null && parameters.size() > 0) {
                for (CallSettingParameter parameter : parameters) {
                    String key = parameter.getKey();
                    String value = parameter.getValue();
                    String type = parameter.getType();
                    if (value != null && type != null) {
                        String lowerCaseType = type.toLowerCase();
                        byte typeIndex = -1;
                        // The hash switch narrows the case and the equals check confirms it. Only
                        // boolean, integer or decimal, in any letter case, set typeIndex; anything
                        // else stays -1.
                        switch(lowerCaseType.hashCode()) {
                        case 64711720:
                            if (lowerCaseType.equals("boolean")) {
                                typeIndex = 0;
                            }
                            break;
                        case 1542263633:
                            if (lowerCaseType.equals("decimal")) {
                                typeIndex = 2;
                            }
                            break;
                        case 1958052158:
                            if (lowerCaseType.equals("integer")) {
                                typeIndex = 1;
                            }
                        }

                        // For example, type Integer with value 42 is put as the number 42, decimal
                        // with 1.5 as 1.5, and type string with abc as the text abc through the
                        // default branch.
                        switch(typeIndex) {
                        case 0:
                            callSettingsParam.put(key, Boolean.parseBoolean(value));
                            break;
                        case 1:
                            callSettingsParam.put(key, Long.parseLong(value));
                            break;
                        case 2:
                            callSettingsParam.put(key, Double.parseDouble(value));
                            break;
                        default:
                            callSettingsParam.put(key, value);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Logger2.errorWithCause("CSWManager", "Error while create call settings param", e);
        }

        return callSettingsParam.toString();
    }

    /**
     * Returns an Observable that sends the body when it is subscribed. A JSON failure becomes an
     * error Observable, and an empty token returns null.
     */
    private Observable<String> createRequest(final AtomicReference<String> requestBody, String authenticateToken) throws Exception {
        if (!TextUtils.isEmpty(authenticateToken)) {
            Logger2.debug("CSWManager", "Hub::log authenticateHubUser token received");

            try {
                requestBody.set(buildRequestBody(authenticateToken));
            } catch (JSONException e) {
                Logger2.errorWithCause("CSWManager", "Error while create call settings param", e);
                return Observable.error(new Throwable("Error while create call settings param" + e.getMessage()));
            }

            // The shared reference lets sendRequest read the body built here once the Observable
            // is subscribed.
            return Observable.create(emitter -> sendRequest(requestBody, emitter));
        }
        return null;
    }

    /**
     * Passes the response body and the target URL to the listener.
     */
    private void notifySuccess(String maintenance) throws Exception {
        listener.logMessage(maintenance, url);
    }

    private void notifyError(Throwable throwable) throws Exception {
        listener.logError(throwable);
    }

    /**
     * Runs synchronously inside the Observable. Each handled outcome ends the emitter with onNext
     * plus onComplete, with onComplete alone, or with onError.
     */
    private void sendRequest(final AtomicReference<String> requestBody, ObservableEmitter<String> emitter) throws Exception {

        // A new jar is made for each request. It keeps only the cookie list from the latest
        // response, sends it on later calls through this client, and sends none until a list is
        // stored.
        CookieJar cookieJar = new CookieJar() {
            private List cookieStore;

            @Override
            public void saveFromResponse(HttpUrl httpUrl, List<Cookie> list) {
                cookieStore = list;
            }

            @Override
            public List<Cookie> loadForRequest(HttpUrl httpUrl) {
                if (cookieStore != null) {
                    return cookieStore;
                }
                return new ArrayList<>();
            }
        };

        // Built from the shared HTTP client with this jar and with redirects off, so 3xx responses
        // reach the code below instead of being followed.
        OkHttpClient cookieJarOkHttpClient = Utils.createHttpClientBuilder(
           HttpManager.getInstance().getHttpClient())
            .cookieJar(cookieJar)
            .followRedirects(false)
            .build();

        Request request = new Request.Builder()
           .url(url)
           .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), requestBody.get()))
           .addHeader("X-BELRITO-PROTOCOL-VERSION", context.getString(R.string.x_belrito_protocol_version))
           .addHeader("User-Agent", Utils.getUserAgent()).build();

        Response response = null;
        try {
            response = cookieJarOkHttpClient.newCall(request).execute();

            if (response.isSuccessful()) {
                String responseBody = response.body().string();
                emitter.onNext(responseBody);
                emitter.onComplete();
            } else {
                String serverMessage = response.message();

                // On the first 401 a whole new fetch starts with a fresh token, and this stream
                // completes without a value. Later 401s become errors that carry the server
                // message.
                if (response.code() == 401) {
                    if (retryCount.get() == 0) {
                        retryCount.incrementAndGet();
                        fetchCallSettings();
                        emitter.onComplete();
                    } else {
                        emitter.onError(new Exception(serverMessage));
                    }
                } else if ((response.code() == 301) || (response.code() == 302) || (response.code() == 307)) {
                    String location = response.header("Location");
                    Logger2.debug("CSWManager", "URL Redirect " + response.code() + " new location " + location);
                    if ((location != null) && (location.equalsIgnoreCase(url) == false)) {
                        listener.logInfo(location);
                        emitter.onComplete();
                    } else {
                        emitter.onError(new Exception(serverMessage));
                    }
                } else {
                    // Codes 500 to 599, 404 and 405 are replaced with the localized
                    // hub-not-reachable message naming call settings. Other codes keep the
                    // server's reason phrase.
                    if (((response.code() >= 500) && (response.code() <= 599))
                            || (response.code() == 404)
                            || (response.code() == 405)) {
                        serverMessage = String.format(Utils.getContext().getString(R.string.hub_not_reachable_error),
                           Utils.getContext().getString(R.string.call_settings));
                    }
                    emitter.onError(new Exception(serverMessage));
                }
            }
        } catch (IOException e) {
            Logger2.errorWithCause("CSWManager", e.getMessage(), e);
            emitter.onError(e);
        } finally {
            // Closes the response on every path, including after its body was read.
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Without a network connection the listener gets the not-reachable error at once and no
     * request is made. Otherwise the token request, body building and HTTP call run on the
     * background looper, and notifySuccess or notifyError run on the main thread.
     */
    public void fetchCallSettings() {
        if (!NetworkState.getInstance().isNetworkConnected(Utils.getContext())) {
            Logger2.debug("CSWManager", "no internet connection unable to load call setting");
            String message =
               String.format(Utils.getContext().getString(R.string.hub_not_reachable_error),
                  Utils.getContext().getString(R.string.call_settings));
            listener.logError(new Exception(message));
            return;
        }
        Logger2.debug("CSWManager", "fetch login token");
        // Filled by createRequest and read by sendRequest.
        final AtomicReference<String> requestBody = new AtomicReference<>();
        UserProfileManager.getInstance().authenticateUser()
           .flatMap(authenticateToken -> createRequest(requestBody, authenticateToken))
           .subscribeOn(AndroidSchedulers.from(Utils.getBackgroundLooper()))
           .observeOn(AndroidSchedulers.mainThread())
           .subscribe(this::notifySuccess, this::notifyError);
    }
}
