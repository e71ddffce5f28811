package app.network;

import c.a.k;

import com.belrito.android.umslibrary.model.StartMyRoomRequest;
import com.belrito.android.umslibrary.request.AuthenticateSubscriberRequest;
import com.belrito.android.umslibrary.request.SubscriberDetailsRequest;
import com.belrito.android.umslibrary.response.AuthenticateSubscriberResponse;
import com.belrito.android.umslibrary.response.BAMAPIVersion;
import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.belrito.android.umslibrary.response.StartMyRoomResponse;
import com.belrito.android.umslibrary.response.SubscriberDetailsResponse;

import f.e0;

import i.b0.f_2;
import i.b0.i_2;
import i.b0.j;
import i.b0.o;
import i.b0.p;
import i.b0.s;
import i.b0.t;
import i.b0.u;

import java.util.List;
import java.util.Map;

public interface ClientServiceApi {
    @f_2("clientservice/resellers/{spcode}/resellerconfig")
    k<DynamicBrandingResponse> getResellerConfig(@s("spcode") String spcode,
                                                 @t("brandingVersion") String brandingVersion);

    @p("clientservice/myroom/start")
    i.d_2<StartMyRoomResponse> startMyRoom(@i.b0.a_2 StartMyRoomRequest request, @i_2("Authorization") String authToken);

    @f_2("clientservice/clientconfig")
    i.d_2<e0> getClientConfig(@t("type") String licenseType,
                              @i_2("Authorization") String authToken);

    @o("clientservice/bwauthenticate")
    c.a.d_2<AuthenticateSubscriberResponse> authenticateSubscriber(@i.b0.a_2 AuthenticateSubscriberRequest request);

    @o("clientservice/subscriberdetails")
    i.d_2<List<SubscriberDetailsResponse>> getSubscriberDetails(@i.b0.a_2 SubscriberDetailsRequest request,
                                                                @i_2("Authorization") String authToken);


    @f_2("clientservice/version")
    k<BAMAPIVersion> getApiVersion();


    @f_2("clientservice/users/{user}/directories/enterprise")
    i.d_2<e0> getEnterpriseDirectories(
            @s("user") String userDomain,
            @u(encoded = true) Map<String, String> bodyParams,
            @j Map<String, String> authHeader
    );

}
