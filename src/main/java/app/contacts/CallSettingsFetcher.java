package app.contacts;

import app.log.Logger2;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;

import app.directory.HttpManager;
import app.listeners.LogSink;

import c.a.Observable;
import c.a.l;
import c.a.v.b.AndroidSchedulers;

import com.belrito.android.umslibrary.model.CallSettingParameter;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.LinkBean;
import com.belrito.android.umslibrary.model.ServiceSettings;
import com.belrito.ucaas.beta.R;

import f.Cookie;
import f.CookieJar;
import f.HttpUrl;
import f.MediaType;
import f.OkHttpClient;
import f.Request;
import f.RequestBody;
import f.Response;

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
    private AtomicInteger retryCount = new AtomicInteger();

    public CallSettingsFetcher(Context context, LogSink listener, LinkBean.Link link, String url) {
        this.context = context;
        this.listener = listener;
        this.url = url;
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

    private String buildRequestBody(String authenticateToken) throws JSONException {
        JSONObject callSettingsParam = new JSONObject();
        try {
            callSettingsParam.put("userId", XsiManager3.getInstance().getLoginCredentials().getUserId());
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
            TypedArray typedArray = this.context.obtainStyledAttributes(R.style.AppTheme, new int[]{android.R.attr.fontFamily});
            brandingObject.put("fontStyle", typedArray.getString(0));
            typedArray.recycle();
            JSONObject fontSize = new JSONObject();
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
            if (parameters != null && parameters.size() > 0) {
                for (CallSettingParameter parameter : parameters) {
                    String key = parameter.getKey();
                    String value = parameter.getValue();
                    String type = parameter.getType();
                    if (value != null && type != null) {
                        String lowerCaseType = type.toLowerCase();
                        byte typeIndex = -1;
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

    private Observable<String> createRequest(final AtomicReference<String> requestBody, String authenticateToken) throws Exception {
        if (!TextUtils.isEmpty(authenticateToken)) {
            Logger2.debug("CSWManager", "Hub::log authenticateHubUser token received");

            try {
                requestBody.set(buildRequestBody(authenticateToken));
            } catch (JSONException e) {
                Logger2.errorWithCause("CSWManager", "Error while create call settings param", e);
                return Observable.t(new Throwable("Error while create call settings param" + e.getMessage()));
            }

            return Observable.l(emitter -> sendRequest(requestBody, emitter));
        }
        return null;
    }

    private void notifySuccess(String maintenance) throws Exception {
        listener.logMessage(maintenance, url);
    }

    private void notifyError(Throwable throwable) throws Exception {
        listener.logError(throwable);
    }

    private void sendRequest(final AtomicReference<String> requestBody, l<String> emitter) throws Exception {

        CookieJar cookieJar = new CookieJar() {
            private List cookieStore;

            @Override
            public void a(HttpUrl httpUrl, List<Cookie> list) {
                cookieStore = list;
            }

            @Override
            public List<Cookie> b(HttpUrl httpUrl) {
                if (cookieStore != null) {
                    return cookieStore;
                }
                return new ArrayList<>();
            }
        };

        OkHttpClient cookieJarOkHttpClient = Utils.createHttpClientBuilder(
           HttpManager.getInstance().getHttpClient())
            .e(cookieJar)
            .f(false)
            .c();

        Request request = new Request.Builder()
           .i(url)
           .f(RequestBody.c(MediaType.g("application/json; charset=utf-8"), requestBody.get()))
           .a("X-BELRITO-PROTOCOL-VERSION", context.getString(R.string.x_belrito_protocol_version))
           .a("User-Agent", Utils.getUserAgent()).b();

        Response response = null;
        try {
            response = cookieJarOkHttpClient.b(request).execute();

            if (response.H()) {
                String responseBody = response.a().r();
                emitter.c(responseBody);
                emitter.onComplete();
            } else {
                String serverMessage = response.K();

                if (response.m() == 401) {
                    if (retryCount.get() == 0) {
                        retryCount.incrementAndGet();
                        fetchCallSettings();
                        emitter.onComplete();
                    } else {
                        emitter.a(new Exception(serverMessage));
                    }
                } else if ((response.m() == 301) || (response.m() == 302) || (response.m() == 307)) {
                    String location = response.r("Location");
                    Logger2.debug("CSWManager", "URL Redirect " + response.m() + " new location " + location);
                    if ((location != null) && (location.equalsIgnoreCase(url) == false)) {
                        listener.logInfo(location);
                        emitter.onComplete();
                    } else {
                        emitter.a(new Exception(serverMessage));
                    }
                } else {
                    if (((response.m() >= 500) && (response.m() <= 599))
                            || (response.m() == 404)
                            || (response.m() == 405)) {
                        serverMessage = String.format(Utils.getContext().getString(R.string.hub_not_reachable_error),
                           Utils.getContext().getString(R.string.call_settings));
                    }
                    emitter.a(new Exception(serverMessage));
                }
            }
        } catch (IOException e) {
            Logger2.errorWithCause("CSWManager", e.getMessage(), e);
            emitter.a(e);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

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
        final AtomicReference<String> requestBody = new AtomicReference<>();
        XsiManager3.getInstance().authenticateUser()
           .w(authenticateToken -> createRequest(requestBody, authenticateToken))
           .Q(AndroidSchedulers.a(Utils.getBackgroundLooper()))
           .F(AndroidSchedulers.c())
           .N(this::notifySuccess, this::notifyError);
    }
}
