/*
 * Stand-in for Google sign-in's GoogleAuthException (play-services-auth, not served): the error
 * GoogleAuthUtil gives when no token can be had. Only what the app and google-api-client-android use.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
	public GoogleAuthException(String message) {
		super(message);
	}
}
