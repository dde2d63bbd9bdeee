/*
 * Stand-in for Play Games v2's SDK entry point: not served. Only initialize(Context), which the
 * saved-games cloud backend calls before anything else; the stand-ins need no setup.
 */
package com.google.android.gms.games;

import android.content.Context;

public final class PlayGamesSdk {
    private PlayGamesSdk() {
    }

    public static void initialize(Context context) {
    }
}
