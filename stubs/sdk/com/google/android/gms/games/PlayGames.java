// Stand-in for Play Games services (play-services-games, not served here): only what the app calls.
package com.google.android.gms.games;

import android.app.Activity;

public final class PlayGames {

    private PlayGames() { }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity) {
        return new LeaderboardsClient();
    }

    public static AchievementsClient getAchievementsClient(Activity activity) {
        return new AchievementsClient();
    }
}
