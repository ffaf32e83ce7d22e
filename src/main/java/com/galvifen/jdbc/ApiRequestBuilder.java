/*
 * Builds the OkHttp request for one API call from ApiConfig: URL with query parameters, HTTP
 * method, headers, a JSON body for POST and authentication. Passing a next-page URL replaces the
 * configured URL for pagination. stripSqliteError is a message helper that the session and
 * table-writing code use when logging database errors.
 */
package com.galvifen.jdbc;

import com.galvifen.jdbc.auth.AuthStrategy;
import com.galvifen.jdbc.config.ApiConfig;
import com.galvifen.jdbc.util.ApiUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.apache.commons.lang3.StringUtils;

public class ApiRequestBuilder {
    private ApiConfig config;

    public ApiRequestBuilder(ApiConfig config) {
        this.config = config;
    }

    public final Request build() {
        return build(null);
    }

    public final Request build(String nextPageUrl) {
        String url = StringUtils.isBlank(nextPageUrl) ? config.getUrl() : nextPageUrl;
        // The URL must be a well-formed http or https URL; HttpUrl.parse returns null otherwise.
        HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();

        // Add query parameters if they're not already present in the URL
        if (urlBuilder.getEncodedQueryNamesAndValues$okhttp() == null) {
            // Configured parameters are added only when the URL has no query part at all; a
            // next-page URL that carries its own query is left as is.
            addQueryParams(urlBuilder);
        }

        Request.Builder requestBuilder = new Request.Builder().url(urlBuilder.build());

        // Set HTTP method
        String httpMethod = StringUtils.isNotBlank(config.getMethod()) ? config.getMethod() : "GET";
        requestBuilder.setMethod$okhttp(StringUtils.upperCase(httpMethod));

        // Add headers, skipping any "Authorization" header
        addHeaders(requestBuilder);

        // Handle POST requests with body data
        if ("POST".equalsIgnoreCase(httpMethod)) {
            // Only POST sends a body, the configured post body as application/json; every other
            // method sends none.
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), config.getPostBody());
            requestBuilder.post(requestBody);
        }

        // Apply the configured authentication strategy
        AuthStrategy authStrategy = ApiUtils.createAuthType(config.getAuthType());
        // Applied after addHeaders, which drops any configured Authorization header, so the auth
        // strategy alone decides that header.
        authStrategy.applyAuth(config, requestBuilder);

        return requestBuilder.build();
    }

    private void addQueryParams(HttpUrl.Builder urlBuilder) {
        List<String> params = Optional.ofNullable(config.getParams()).orElse(Collections.emptyList());
        // Each bare parameter name gets an empty value; for example limit gives ?limit=.
        params.forEach(param -> urlBuilder.addQueryParameter(param, ""));

        Map<String, String> queryParams = Optional.ofNullable(config.getQueryParams()).orElse(Collections.emptyMap());
        queryParams.forEach(urlBuilder::addQueryParameter);
    }

    private void addHeaders(Request.Builder requestBuilder) {
        Map<String, String> headers = Optional.ofNullable(config.getHeaders()).orElse(Collections.emptyMap());
        headers.forEach((key, value) -> {
            if (!key.equalsIgnoreCase("Authorization")) {
                requestBuilder.addHeader(key, value);
            }
        });
    }

    public static String stripSqliteError(String errorMessage) {
        if (errorMessage != null && errorMessage.contains("[SQLITE_ERROR]")) {
            // Skips 15 characters from the marker: the 13 of "[SQLITE_ERROR", the closing bracket
            // and one more. For "x [SQLITE_ERROR] no such table" the marker is at 2, so the result
            // starts at 17: "no such table".
            return errorMessage.substring(errorMessage.indexOf("[SQLITE_ERROR") + 15, errorMessage.length());
        }
        return errorMessage;
    }
}
