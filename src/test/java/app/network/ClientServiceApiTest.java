/*
 * Runs the ClientServiceApi Retrofit interface against a local UCaaS server that is started for
 * each test. BAM discovery over plain OkHttp returns the redirect URL, which becomes Retrofit's
 * base URL. The tests cover discovery, version and reseller branding, subscriber authentication
 * with XSI login tokens, the XML client config, subscriber details, starting My Room and directory
 * search. Most calls need a bearer token. bearerToken gets one by registering an XSI login token
 * and exchanging it through authenticateSubscriber, so that exchange must come before the calls
 * that use the token.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.net.json.ConfigConverterFactory;
import app.net.json.GsonExcludeStrategy;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.LinkBean;
import com.belrito.android.umslibrary.model.StartMyRoomRequest;
import com.belrito.android.umslibrary.request.AuthenticateSubscriberRequest;
import com.belrito.android.umslibrary.request.SubscriberDetailsRequest;
import com.belrito.android.umslibrary.response.AuthenticateSubscriberResponse;
import com.belrito.android.umslibrary.response.DiscoverBAMResponse;
import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.belrito.android.umslibrary.response.StartMyRoomResponse;
import com.belrito.android.umslibrary.response.SubscriberDetailsResponse;
import com.belrito.stubs.ucaas.UcaasServer;
import com.belrito.stubs.xsi.XsiLoginTokens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.simpleframework.xml.core.Persister;

import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import android.app.Application;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The UCaaS client (ClientServiceApi) built as UcaasManager.createUcaasService builds it (user agent,
 * RxJava 2 call adapter, ConfigConverterFactory and Gson with the project's exclusion strategy), against
 * the UCaaS stand-in; discovery as UcaasManager.discoverBam does it (OkHttp and Gson).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // IrisApp is not in the build yet
public class ClientServiceApiTest {

    /**
     * Started in startService and stopped in stopService, so every test talks to a server with
     * fresh state.
     */
    private UcaasServer ucaas;
    private ClientServiceApi api;

    @Before
    public void startService() throws Exception {
        // The server puts these values into the documents it serves. The XSI URL, host, port and
        // username come back in the assertions on the reseller config and the client config.
        Map<String, String> values = new HashMap<>();
        values.put("xsi.url", "http://127.0.0.1:1/xsi");
        values.put("ums.host", "127.0.0.1");
        values.put("ums.port", "4443");
        values.put("ums.username", "alice@belrito.test");
        values.put("ums.password", "Dms#2024");
        ucaas = UcaasServer.start(UcaasServer.DEFAULT_DATA, values);
        // The api is built from the discovery answer, so the server must already be running. The
        // service provider code is sent upper-case here, while the discovery test also tries it in
        // lower-case.
        api = createUcaasService(discoverBam("BELRITO").getBamRedirectURL());
    }

    @After
    public void stopService() {
        ucaas.stop();
    }

    /**
     * Builds the discover URL by appending a path and query to baseUrl, then parses the body with
     * plain Gson, without the exclusion strategy the api uses. try-with-resources closes the
     * response after its body has been read.
     */
    private DiscoverBAMResponse discoverBam(String spCode) throws Exception {
        Request request = new Request.Builder().url(ucaas.baseUrl() + "discover?spcode=" + spCode).build();
        try (okhttp3.Response response = new OkHttpClient().newCall(request).execute()) {
            return new Gson().fromJson(response.body().string(), DiscoverBAMResponse.class);
        }
    }

    /**
     * Retrofit asks converter factories in the order they were added. ConfigConverterFactory
     * therefore gets the first chance at each type, and Gson handles whatever it declines.
     */
    private ClientServiceApi createUcaasService(String ucaasUrl) {
        GsonBuilder builder = new GsonBuilder();
        builder.setExclusionStrategies(new GsonExcludeStrategy());
        Gson gson = builder.create();
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        // Registered as an application interceptor, so every request through this client carries
        // the user agent.
        clientBuilder.interceptors().add(new UserAgentInterceptor("UC-One Android test"));
        // The 60-second read timeout is given as a long with an explicit unit.
        clientBuilder.readTimeout(60L, TimeUnit.SECONDS);
        return new Retrofit.Builder()
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .baseUrl(ucaasUrl)
                .client(clientBuilder.build())
                .addConverterFactory(ConfigConverterFactory.create(gson))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
                .create(ClientServiceApi.class);
    }

    /**
     * Registers an XSI login token for the user, sends that same token in authenticateSubscriber,
     * and puts "Bearer " in front of the returned auth token so it can serve as an Authorization
     * value. blockingFirst waits for the observable's first item.
     */
    private String bearerToken(String userId) {
        XsiLoginTokens.add(userId, "xsi-login-" + userId);
        AuthenticateSubscriberRequest request = new AuthenticateSubscriberRequest("BELRITO");
        request.setBwuserid(userId);
        request.setBwauthtoken("xsi-login-" + userId);
        return "Bearer " + api.authenticateSubscriber(request).blockingFirst().getUcaas_auth_token();
    }

    @Test
    public void discoveryHandsOutBamUrlForKnownCodeOnly() throws Exception {
        // The lower-case code is accepted too. A known code gets 0 in the body's code field, along
        // with the server's BAM URL.
        DiscoverBAMResponse known = discoverBam("belrito");
        assertEquals(0, known.getCode());
        assertEquals(ucaas.bamUrl(), known.getBamRedirectURL());
        // An unknown code is reported as 404 in the parsed body's code field, and the redirect URL
        // is null.
        DiscoverBAMResponse unknown = discoverBam("NOPE");
        assertEquals(404, unknown.getCode());
        assertNull(unknown.getBamRedirectURL());
    }

    @Test
    public void versionAndResellerBranding() {
        // isEmpty().blockingGet() is false only when the version observable has emitted at least
        // one item.
        assertFalse(api.getApiVersion().isEmpty().blockingGet());
        // Asked with branding version 1, the server sends branding version 7. Asked again with 7,
        // it leaves branding null.
        DynamicBrandingResponse reseller = api.getResellerConfig("BELRITO", "1").blockingFirst();
        assertEquals("http://127.0.0.1:1/xsi", reseller.getXsiEndpointUrl());
        assertEquals(7, reseller.getBranding().getVersion());
        assertTrue(reseller.validateBrandingVersion("7"));
        assertNull(api.getResellerConfig("BELRITO", "7").blockingFirst().getBranding());
    }

    @Test
    public void bwAuthenticateNeedsTheXsiLoginToken() {
        AuthenticateSubscriberRequest request = new AuthenticateSubscriberRequest("BELRITO");
        request.setBwuserid("bob@belrito.test");
        request.setBwauthtoken("never-issued");
        try {
            api.authenticateSubscriber(request).blockingFirst();
            fail("token not issued by XSI accepted");
        } catch (HttpException e) {
            assertEquals(401, e.code());
        }
        XsiLoginTokens.add("bob@belrito.test", "issued-by-xsi");
        request.setBwauthtoken("issued-by-xsi");
        AuthenticateSubscriberResponse response = api.authenticateSubscriber(request).blockingFirst();
        assertEquals("bam-1003", response.getUcaas_userid());
        assertFalse(response.getUcaas_auth_token().isEmpty());
    }

    @Test
    public void clientConfigXmlNeedsBearerAndReadsIntoConfigDetails() throws Exception {
        // A forged bearer gets 401 and no config. execute does not throw on error statuses, so the
        // status is read from code().
        assertEquals(401, api.getClientConfig("mobile", "Bearer forged").execute().code());

        // The body is read as a raw string and parsed with Simple XML's Persister. The false
        // argument turns strict mode off, so elements the bean does not map are skipped.
        String xml = api.getClientConfig("mobile", bearerToken("alice@belrito.test")).execute().body().string();
        ConfigDetailsBean config = new Persister().read(ConfigDetailsBean.class, new StringReader(xml), false);
        // Domain, port and username echo the values handed to the server in startService.
        assertEquals("127.0.0.1", config.getDomainName());
        assertEquals(4443, config.getDomainPort());
        assertEquals("alice@belrito.test", config.getUsername());
        assertTrue(config.isMessageGatewayEnabled());
        DeploymentModel model = config.getDeploymentModel();
        assertEquals(DeploymentModel.TargetType.RECENT_CALLS, model.getTargetType());
        // The served deployment model lists messaging as present and meetings as absent.
        assertTrue(model.isComponentPresent("messaging", false));
        assertFalse(model.isComponentPresent("meetings", true));
        assertEquals("Team portal", model.getLandingPageLink().getTitle());
        LinkBean links = config.getLinkBean();
        assertEquals("direct", links.getType());
        assertTrue(links.getLinks().get(0).isEncode());
        assertFalse(config.getServices().get(1).isVisible());
        assertEquals("integer", config.getParameters().get(1).getType());
    }

    @Test
    public void subscriberDetailsWithMyRoom() throws Exception {
        String token = bearerToken("alice@belrito.test");
        // LinkedHashSet keeps the order of the requested ids, and the response list follows it:
        // Bob, Alice and Dave at indexes 0, 1 and 2.
        SubscriberDetailsRequest request = new SubscriberDetailsRequest(
                new LinkedHashSet<>(Arrays.asList("bob@belrito.test", "alice@belrito.test", "dave@belrito.test")),
                SubscriberDetailsRequest.SearchType.IMP, true);
        List<SubscriberDetailsResponse> details = api.getSubscriberDetails(request, token).execute().body();
        assertEquals("bam-1003", details.get(0).getBamUserId());
        assertEquals("alice-myroom-616c6963654062656c7269746f2e74657374@muc.example.com", details.get(1).getMyroom().getMucroomJID());
        // An unknown user still gets an entry. It carries the message Not Found and echoes the
        // requested IMP id.
        assertEquals("Not Found", details.get(2).getMessage());
        assertEquals("dave@belrito.test", details.get(2).getImpid());
    }

    @Test
    public void myRoomStartGivesMeetingUrl() throws Exception {
        String token = bearerToken("bob@belrito.test");
        StartMyRoomRequest.Profile profile = new StartMyRoomRequest.Profile("Bob Baker", "bam-1003", "bob@belrito.test", false, "en_US");
        // A conference id the server knows starts the room with status 200 in the body.
        Response<StartMyRoomResponse> started = api.startMyRoom(new StartMyRoomRequest("7001001", profile), token).execute();
        assertEquals(200, started.body().getStatusCode());
        assertTrue(started.body().getLmsUrl().startsWith("https://meet.example.com/lms/"));
        // The LMS URL ends with the participant id returned in the same response.
        assertTrue(started.body().getLmsUrl().endsWith(started.body().getParticipantID()));
        // An unknown conference id gets HTTP 404, read from the Response code because execute does
        // not throw.
        assertEquals(404, api.startMyRoom(new StartMyRoomRequest("999", profile), token).execute().code());
    }

    @Test
    public void enterpriseDirectorySearch() throws Exception {
        // Auth goes in a header map and the filters go in a query map, matching the method's map
        // parameters.
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", bearerToken("dan@belrito.test"));
        Map<String, String> query = new HashMap<>();
        // The wildcard name filter matches exactly one record, Bob's, and start gives the index of
        // the first result.
        query.put("name", "*bak*/i");
        query.put("start", "1");
        String xml = api.getEnterpriseDirectories("dan@belrito.test", query, headers).execute().body().string();
        assertTrue(xml, xml.contains("<totalAvailableRecords>1</totalAvailableRecords>"));
        assertTrue(xml, xml.contains("<userId>bob@belrito.test</userId>"));

        query.clear();
        // A group filter on its own matches three records.
        query.put("groupId", "Sales");
        xml = api.getEnterpriseDirectories("dan@belrito.test", query, headers).execute().body().string();
        assertTrue(xml, xml.contains("<totalAvailableRecords>3</totalAvailableRecords>"));
        // The same query for Alice's directory, sent with Dan's token, gets 403.
        assertEquals(403, api.getEnterpriseDirectories("alice@belrito.test", query, headers).execute().code());
    }
}
