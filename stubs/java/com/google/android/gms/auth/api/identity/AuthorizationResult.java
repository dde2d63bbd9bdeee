/*
 * Stand-in for the Google Identity API's authorization result: not served. A result has a
 * resolution when it carries the PendingIntent of a UI the user must go through.
 */
package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;

public class AuthorizationResult {
    private final PendingIntent pendingIntent;

    AuthorizationResult(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
    }

    public boolean hasResolution() {
        return pendingIntent != null;
    }

    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }
}
