/*
 * Copies the Authorization value from the configured headers onto the request as a bearer token,
 * and only logs a warning when that header is absent.
 */
package com.galvifen.jdbc.auth;

import com.galvifen.jdbc.config.ApiConfig;

import okhttp3.Request;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JwtAuthStrategy implements AuthStrategy {
	private static final Logger log = LoggerFactory.getLogger(JwtAuthStrategy.class);
	
	@Override
	public final void applyAuth(final ApiConfig config, final Request.Builder requestBuilder) {
		String token;

		if ((token = config.getHeaders().get("Authorization")) == null) {
			log.warn("Selected JWT auth type but did not provide any token");
			return;
		}

		// The prefix test is case-sensitive: "abc" is sent as "Bearer abc", while "Bearer abc"
		// passes through unchanged.
		if (token.startsWith("Bearer")) {
			requestBuilder.addHeader("Authorization", token);
		} else {
			requestBuilder.addHeader("Authorization", "Bearer " + token);
		}
	}

}
