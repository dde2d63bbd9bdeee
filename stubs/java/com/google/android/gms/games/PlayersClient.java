/*
 * Stand-in for Play Games v2's players client: not served. There is one current player, the one
 * signed in on the device; a test switches to another player with the static
 * setCurrentPlayerId(String) before signing in again (the default id is "player-1").
 */
package com.google.android.gms.games;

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
        return Tasks.forResult(new Player(currentPlayerId));
    }
}
