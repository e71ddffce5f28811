/*
 * Retrofit interface for the client-service HTTP endpoints; Retrofit builds the implementation,
 * and each annotation gives the verb and relative path, with @Path, @Query, @Body and @Header
 * arguments filled into the request. The paths have no leading slash, so they resolve below the
 * base URL's own path. Observable and Flowable methods need an RxJava call adapter and run when
 * subscribed, while Call methods are executed or enqueued by the caller. Methods with an
 * Authorization parameter take the complete header value from the caller; authenticateSubscriber
 * and getApiVersion send no such header.
 */
package app.network;

import io.reactivex.Flowable;
import io.reactivex.Observable;

import com.belrito.android.umslibrary.model.StartMyRoomRequest;
import com.belrito.android.umslibrary.request.AuthenticateSubscriberRequest;
import com.belrito.android.umslibrary.request.SubscriberDetailsRequest;
import com.belrito.android.umslibrary.response.AuthenticateSubscriberResponse;
import com.belrito.android.umslibrary.response.BAMAPIVersion;
import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.belrito.android.umslibrary.response.StartMyRoomResponse;
import com.belrito.android.umslibrary.response.SubscriberDetailsResponse;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

import java.util.List;
import java.util.Map;

public interface ClientServiceApi {
    @GET("clientservice/resellers/{spcode}/resellerconfig")
    Observable<DynamicBrandingResponse> getResellerConfig(@Path("spcode") String spcode,
                                                 @Query("brandingVersion") String brandingVersion);

    @PUT("clientservice/myroom/start")
    Call<StartMyRoomResponse> startMyRoom(@Body StartMyRoomRequest request, @Header("Authorization") String authToken);

    @GET("clientservice/clientconfig")
    Call<ResponseBody> getClientConfig(@Query("type") String licenseType,
                              @Header("Authorization") String authToken);

    @POST("clientservice/bwauthenticate")
    Flowable<AuthenticateSubscriberResponse> authenticateSubscriber(@Body AuthenticateSubscriberRequest request);

    @POST("clientservice/subscriberdetails")
    Call<List<SubscriberDetailsResponse>> getSubscriberDetails(@Body SubscriberDetailsRequest request,
                                                                @Header("Authorization") String authToken);


    @GET("clientservice/version")
    Observable<BAMAPIVersion> getApiVersion();


    /**
     * The query map is marked encoded, so Retrofit inserts its keys and values as given and
     * callers must percent-encode them first; the header map carries the caller's authorization
     * headers as whole entries.
     */
    @GET("clientservice/users/{user}/directories/enterprise")
    Call<ResponseBody> getEnterpriseDirectories(
            @Path("user") String userDomain,
            @QueryMap(encoded = true) Map<String, String> bodyParams,
            @HeaderMap Map<String, String> authHeader
    );

}
