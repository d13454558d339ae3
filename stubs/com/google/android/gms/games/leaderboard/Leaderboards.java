/*
 * Stand-in of Google Play Games' leaderboard service (Play services are not served by any
 * registry here). It keeps the scores submitted to each leaderboard, refuses calls from a client
 * that is not connected, and its screen's intent names the leaderboard and carries its scores.
 */
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Leaderboards {
    public static final String ACTION_SHOW = "com.google.android.gms.games.SHOW_LEADERBOARD";
    public static final String EXTRA_LEADERBOARD_ID = "leaderboardId";
    public static final String EXTRA_SCORES = "scores";

    private final Map<String, List<Long>> scores = new HashMap<String, List<Long>>();

    public synchronized void submitScore(GoogleApiClient client, String leaderboardId, long score) {
        checkConnected(client);
        if (!scores.containsKey(leaderboardId)) {
            scores.put(leaderboardId, new ArrayList<Long>());
        }
        scores.get(leaderboardId).add(score);
    }

    public synchronized Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
        checkConnected(client);
        List<Long> submitted = scores.containsKey(leaderboardId) ? scores.get(leaderboardId) : new ArrayList<Long>();
        long[] values = new long[submitted.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = submitted.get(i);
        }
        return new Intent(ACTION_SHOW).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId).putExtra(EXTRA_SCORES, values);
    }

    private static void checkConnected(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }
}
