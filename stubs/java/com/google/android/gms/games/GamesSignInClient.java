/*
 * Stand-in for Play Games v2's sign-in client: not served. The player here is always signed in,
 * so isAuthenticated() answers authenticated through a served play-services Task (its listeners
 * without an executor run on the main thread, as with real Play services).
 */
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GamesSignInClient {
    GamesSignInClient() {
    }

    public Task<AuthenticationResult> isAuthenticated() {
        return Tasks.forResult(new AuthenticationResult(true));
    }
}
