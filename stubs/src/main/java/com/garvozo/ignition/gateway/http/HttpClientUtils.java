// Stand-in for the host platform's com.garvozo.ignition.gateway.http.HttpClientUtils (not in the repository).
package com.garvozo.ignition.gateway.http;

import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.protocol.HttpClientContext;

public class HttpClientUtils {

    /** A request context with the given timeouts (milliseconds) that keeps cookies between requests when asked. */
    public static HttpClientContext createHttpClientContext(boolean enableCookies, int connectTimeout, int socketTimeout) {
        HttpClientContext context = HttpClientContext.create();
        context.setRequestConfig(RequestConfig.custom()
            .setConnectTimeout(connectTimeout)
            .setSocketTimeout(socketTimeout)
            .setCookieSpec(enableCookies ? CookieSpecs.STANDARD : CookieSpecs.IGNORE_COOKIES)
            .build());
        if (enableCookies) {
            context.setCookieStore(new BasicCookieStore());
        }
        return context;
    }
}
