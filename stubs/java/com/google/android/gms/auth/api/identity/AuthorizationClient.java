/*
 * Stand-in for the Google Identity API's authorization client: not served. The account here has
 * already granted what is asked, so authorize() answers authorized without a resolution (through a
 * served play-services Task). getAuthorizationResultFromIntent reads the answer of the
 * authorization UI: no answer (a cancelled UI gives no data) is an ApiException, as with the real
 * client.
 */
package com.google.android.gms.auth.api.identity;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class AuthorizationClient {
    AuthorizationClient() {
    }

    public Task<AuthorizationResult> authorize(AuthorizationRequest request) {
        return Tasks.forResult(new AuthorizationResult(null));
    }

    public AuthorizationResult getAuthorizationResultFromIntent(Intent data) throws ApiException {
        if (data == null) {
            throw new ApiException(Status.RESULT_CANCELED);
        }
        return new AuthorizationResult(null);
    }
}
