/*
 * Stand-in of Google Play Games' achievement service (Play services are not served by any
 * registry here). It keeps the achievements unlocked, refuses calls from a client that is not
 * connected, and its screen's intent carries the unlocked achievements.
 */
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.TreeSet;

public class Achievements {
    public static final String ACTION_SHOW = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";
    public static final String EXTRA_UNLOCKED = "unlocked";

    private final TreeSet<String> unlocked = new TreeSet<String>();

    public synchronized void unlock(GoogleApiClient client, String id) {
        checkConnected(client);
        unlocked.add(id);
    }

    public synchronized Intent getAchievementsIntent(GoogleApiClient client) {
        checkConnected(client);
        return new Intent(ACTION_SHOW).putExtra(EXTRA_UNLOCKED, unlocked.toArray(new String[0]));
    }

    private static void checkConnected(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }
}
