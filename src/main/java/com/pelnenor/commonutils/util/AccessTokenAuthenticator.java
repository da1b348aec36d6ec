package com.pelnenor.commonutils.util;

import com.pelnenor.commonutils.store.TokenStore;

import y5.d_2;
import y5.g0_2;
import y5.i0_2;
import y5.k0_2;

public class AccessTokenAuthenticator implements d_2 {

	/**
	 * True only when the request that produced this response carried an Authorization header
	 * starting with "Bearer"; a missing header gives false.
	 */
	private boolean isRequestWithAccessToken(i0_2 httpResponse) {
		String header = httpResponse.h0().c("Authorization");
		return header != null && header.startsWith("Bearer");
	}

	private g0_2 newRequestWithAccessToken(g0_2 request, String accesstoken) {
		return request.g()
				.c("Authorization", "Bearer " + accesstoken).b();
	}

	@Override
	public g0_2 authenticate(k0_2 route, i0_2 response) {
		try {
			// Returning null means no retried request is produced for responses whose request had
			// no bearer token.
			if (!isRequestWithAccessToken(response))
				return null;
			else {
				// Holding the lock on this instance makes concurrent callers fetch new tokens one
				// at a time.
				synchronized (this) {
					String newAccessToken = TokenStore.getNewAccessToken();
					return newRequestWithAccessToken(response.h0(), newAccessToken);
				}
			}
		} catch (Exception e) {
			// Checked failures from the token fetch are rethrown unchecked, because authenticate
			// declares none.
			throw new RuntimeException(e);
		}
	}
}
