/*
 * OkHttp interceptor that copies each request with Accept-Encoding gzip and the configured
 * User-Agent added, then passes the copy down the chain. A NullPointerException from the rest of
 * the chain becomes a synthetic 400 response, so callers receive a response object instead of that
 * exception.
 */
package app.network;

import okhttp3.Interceptor;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;

/**
 * Custom network interceptor that applies a user agent and a gzip Accept-Encoding to every request.
 */
public class UserAgentInterceptor implements Interceptor {

    private String userAgent;


    public UserAgentInterceptor(String userAgent) {
        this.userAgent = userAgent;
    }


    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response;

        Request originalRequest = chain.request();

        // addHeader appends rather than replaces, so a request that already carries either header
        // sends both values.
        Request requestWithUserAgent = originalRequest.newBuilder()
                .addHeader("Accept-Encoding", "gzip")
                .addHeader("User-Agent", this.userAgent)
                .build();

        try {
            response = chain.proceed(requestWithUserAgent);

        } catch (NullPointerException e) {
            Response.Builder builder = new Response.Builder();
            builder.request(originalRequest);
            builder.protocol(Protocol.HTTP_1_1);
            builder.code(400);
            builder.message("Response is null");
            builder.body(ResponseBody.create(null, "Response body is null"));
            response = builder.build();
        }

        return response;
    }

}
