// Stand-in for Play Games services (play-services-games, not served here): only what the app calls.
// Keeps, as the games server would, the achievements unlocked and the steps set for each.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AchievementsClient {

    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

    public static final Set<String> unlocked = ConcurrentHashMap.newKeySet();
    public static final Map<String, Integer> steps = new ConcurrentHashMap<>();

    AchievementsClient() { }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent(ACTION_SHOW_ACHIEVEMENTS));
    }

    public void unlock(String achievementId) {
        unlocked.add(achievementId);
    }

    public void setSteps(String achievementId, int numSteps) {
        steps.put(achievementId, numSteps);
    }
}
