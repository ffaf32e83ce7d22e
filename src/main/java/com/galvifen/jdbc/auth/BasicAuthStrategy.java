/*
 * Adds an Authorization header made of the configured scheme word and the Base64 of
 * "username:password".
 */
package com.galvifen.jdbc.auth;

import com.galvifen.jdbc.config.ApiConfig;

import java.util.Base64;

import okhttp3.Request;

public final class BasicAuthStrategy implements AuthStrategy {

	@Override
	public final void applyAuth(final ApiConfig config, final Request.Builder requestBuilder) {
		final String username = config.getUsername();
		final String password = config.getPassword();

		final String auth = config.getBasicAuthScheme() + " "
				+ Base64.getEncoder().encodeToString((username + ":" + password).getBytes());

		requestBuilder.addHeader("Authorization", auth);
	}

}
