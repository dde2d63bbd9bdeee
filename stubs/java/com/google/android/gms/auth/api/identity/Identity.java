/*
 * Stand-in for the Google Identity API's entry point: not served. Hands out the stand-in
 * authorization client.
 */
package com.google.android.gms.auth.api.identity;

import android.app.Activity;

public final class Identity {
    private Identity() {
    }

    public static AuthorizationClient getAuthorizationClient(Activity activity) {
        return new AuthorizationClient();
    }
}
