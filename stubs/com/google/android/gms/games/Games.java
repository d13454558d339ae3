/*
 * Stand-in of Google Play Games' Games entry point (Play services are not served by any registry
 * here): the leaderboard and achievement services of this device.
 */
package com.google.android.gms.games;

import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;

public final class Games {
    public static final Leaderboards Leaderboards = new Leaderboards();
    public static final Achievements Achievements = new Achievements();
}
