/*
 * Auth strategy that leaves the request builder untouched, for endpoints needing no credentials.
 */
package com.galvifen.jdbc.auth;

import com.galvifen.jdbc.config.ApiConfig;

import okhttp3.Request;

public final class NoAuthStrategy implements AuthStrategy {

	@Override
	public final void applyAuth(final ApiConfig config, final Request.Builder requestBuilder) {
	}

}
