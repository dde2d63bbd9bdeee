/*
 * Stand-in for Play Games v2's players client: not served. There is one current player, the one
 * signed in on the device; a test switches to another player with the static
 * setCurrentPlayerId(String) before signing in again (the default id is "player-1"). With null,
 * the player cannot be fetched, as when the service is out of reach, and getCurrentPlayer fails.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient {
    private static volatile String currentPlayerId = "player-1";

    PlayersClient() {
    }

    public static void setCurrentPlayerId(String playerId) {
        currentPlayerId = playerId;
    }

    public Task<Player> getCurrentPlayer() {
        if (currentPlayerId == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.NETWORK_ERROR)));
        }
        return Tasks.forResult(new Player(currentPlayerId));
    }
}
