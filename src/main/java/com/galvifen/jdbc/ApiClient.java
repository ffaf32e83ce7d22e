/*
 * Wraps one OkHttpClient built from the config and sends each request that ApiRequestBuilder
 * makes, returning the raw Response unread. The caller must close that Response;
 * ResponseParser.parse does so through try-with-resources.
 */
package com.galvifen.jdbc;

import com.galvifen.jdbc.config.ApiConfig;

import java.io.IOException;
import java.time.Duration;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends the requests that ApiRequestBuilder builds. connectionTimeOut, when set, is the client's
 * timeout in seconds.
 */
public class ApiClient {

    private static final Logger log = LoggerFactory.getLogger(ApiClient.class);

    private final ApiRequestBuilder requestBuilder;
    private final OkHttpClient client;

    public ApiClient(ApiConfig config) {
        this.requestBuilder = new ApiRequestBuilder(config);
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        if (StringUtils.isNotBlank(config.getConnectionTimeOut())) {
            // A value of "30 " trims to 30 seconds, used for connect, read and write alike. A
            // non-numeric value throws NumberFormatException here, and an unset value leaves
            // OkHttp's defaults in place.
            Duration timeout = Duration.ofSeconds(Long.parseLong(config.getConnectionTimeOut().trim()));
            builder.connectTimeout(timeout).readTimeout(timeout).writeTimeout(timeout);
        }
        this.client = builder.build();
    }

    /**
     * Calls the configured URL, or the next-page URL when one is given.
     */
    public Response call(String nextPageUrl) throws IOException {
        return send(nextPageUrl);
    }

    /**
     * Calls the given URL, or the configured one when it is blank.
     */
    public Response send(String url) throws IOException {
        Request request = requestBuilder.build(url);
        log.debug("{} {}", request.method(), request.url());
        // execute blocks until the response headers arrive, and transport failures surface as
        // IOException.
        return client.newCall(request).execute();
    }
}
