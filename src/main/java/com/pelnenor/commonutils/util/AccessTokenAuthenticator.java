/*
 * Lets OkHttp retry a request that got an authentication challenge. If the failed request carried
 * a Bearer Authorization header, it takes a new header value from TokenStore and resends the
 * request with it. Otherwise it returns null, so OkHttp stops and hands the failed response to the
 * caller.
 */
package com.pelnenor.commonutils.util;

import com.pelnenor.commonutils.store.TokenStore;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

public class AccessTokenAuthenticator implements Authenticator {

	private boolean isRequestWithAccessToken(Response httpResponse) {
		String header = httpResponse.request().header("Authorization");
		return header != null && header.startsWith("Bearer");
	}

	/**
	 * accesstoken is the full header value from TokenStore, "Bearer" prefix included.
	 */
	private Request newRequestWithAccessToken(Request request, String accesstoken) {
		return request.newBuilder()
				.header("Authorization", accesstoken).build();
	}

	@Override
	public Request authenticate(Route route, Response response) {
		try {
			if (!isRequestWithAccessToken(response))
				return null;
			else {
				// Locking on this instance means only one token fetch runs at a time among threads
				// that share this authenticator.
				synchronized (this) {
					String newAccessToken = TokenStore.getNewAccessToken();
					return newRequestWithAccessToken(response.request(), newAccessToken);
				}
			}
		} catch (Exception e) {
			// Any failure, including one from fetching the token, is wrapped unchecked so it
			// propagates through the authenticate call.
			throw new RuntimeException(e);
		}
	}
}
