package app.network;

import f.a0;
import f.b0;
import f.d0;
import f.e0;
import f.w;

import java.io.IOException;

/**
 * Custom network interceptor that applies a user agent and a gzip Accept-Encoding to every request.
 */
public class UserAgentInterceptor implements w {

    private String userAgent;


    public UserAgentInterceptor(String userAgent) {
        this.userAgent = userAgent;
    }


    @Override
    public d0 a(a_2 chain) throws IOException {
        d0 response;

        b0 originalRequest = chain.a();

        b0 requestWithUserAgent = originalRequest.h()
                .a("Accept-Encoding", "gzip")
                .a("User-Agent", this.userAgent)
                .b();

        try {
            response = chain.b(requestWithUserAgent);

        } catch (NullPointerException e) {
            d0.a_2 builder = new d0.a_2();
            builder.r(originalRequest);
            builder.p(a0.HTTP_1_1);
            builder.g(400);
            builder.m("Response is null");
            builder.b(e0.n(null, "Response body is null"));
            response = builder.c();
        }

        return response;
    }

}
