/*
 * Contract through which an auth scheme adds its headers to an outgoing request.
 */
package com.galvifen.jdbc.auth;

import com.galvifen.jdbc.config.ApiConfig;

import okhttp3.Request;

public interface AuthStrategy {
	public void applyAuth(ApiConfig config, Request.Builder requestBuilder);
}
