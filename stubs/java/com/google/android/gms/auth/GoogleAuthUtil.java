/*
 * Stand-in for Google sign-in's GoogleAuthUtil (play-services-auth, not served), as called by
 * google-api-client-android's GoogleAccountCredential: a fresh OAuth2 access token for a Google
 * account that the device's AccountManager holds, a GoogleAuthException for any other account.
 * Tokens are made per call and never cached, so clearToken has nothing to drop.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.security.SecureRandom;

public final class GoogleAuthUtil {
	private static final String GOOGLE_ACCOUNT_TYPE = "com.google";
	private static final SecureRandom RANDOM = new SecureRandom();

	private GoogleAuthUtil() {
	}

	public static String getToken(Context context, String accountName, String scope)
			throws GoogleAuthException {
		if (accountName != null) {
			for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
				if (accountName.equals(account.name)) {
					byte[] bytes = new byte[24];
					RANDOM.nextBytes(bytes);
					StringBuilder token = new StringBuilder();
					for (byte b : bytes) {
						token.append(String.format("%02x", b & 0xff));
					}
					return token.toString();
				}
			}
		}
		throw new GoogleAuthException("Unknown account: " + accountName);
	}

	public static void clearToken(Context context, String token) {
	}
}
