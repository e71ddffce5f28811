/*
 * Retrofit interface with two POST calls to the base URL: one sends a LoginSession and parses a
 * HubLoginToken, the other sends a HubLoginRequest and returns the raw body.
 */
package app.directory;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

import org.belrito.iris.datamodel.HubLoginRequest;
import org.belrito.iris.datamodel.HubLoginToken;
import org.belrito.iris.datamodel.LoginSession;

public interface DirectoryApi {
    @POST("./")
    Call<HubLoginToken> searchDirectory(@Body LoginSession session);

    @POST("./")
    Call<ResponseBody> postDirectoryQuery(@Body HubLoginRequest request);
}
