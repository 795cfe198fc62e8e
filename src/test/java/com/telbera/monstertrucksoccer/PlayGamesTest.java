/*
 * Tests the activity's Play Games commands under Robolectric against the sign-in, leaderboard and
 * achievement classes, whose static state setup resets after the launch. Setup also signs the
 * shared client out, so every test begins signed out, and then clears the recorded commands. A
 * sign-in works in three steps: the test sends the sign-in command, takes the screen the activity
 * started for a result, and feeds a result code and intent back to the activity. Screens and
 * replies are read only after the main looper is idled.
 */
package com.telbera.monstertrucksoccer;

import static android.os.Looper.getMainLooper;
import static com.Telbera.IntuitiveActivityBase.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.telbera.monstertrucksoccer.engine.Launch;
import com.telbera.monstertrucksoccer.engine.NativeEngine;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {

    private final List<String> received = NativeEngine.received;
    private Activity activity;

    @Before
    public void startSignedOut() throws Exception {
        activity = Launch.start().get();
        GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        LeaderboardsClient.scores.clear();
        AchievementsClient.unlocked.clear();
        AchievementsClient.steps.clear();
        received.clear();
    }

    /**
     * Idles first so that work posted by the command has run. Each call takes the next activity
     * started for a result off the queue, and it returns null when none was started.
     */
    private IntentForResult nextScreen() {
        shadowOf(getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private void signInScreenAnswers(int resultCode, Intent result) {
        javaCommandHandler(JCMD_GAMES_SIGN_IN, 0, "", "");
        IntentForResult signIn = nextScreen();
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, signIn.intent.getAction());
        // 9001 is the request code the activity is expected to use for the sign-in screen.
        assertEquals(9001, signIn.requestCode);
        shadowOf(activity).receiveResult(signIn.intent, resultCode, result);
    }

    @Test
    public void signedOutReportsDisabledAndDoesNothing() {
        javaCommandHandler(JCMD_GAMES_SIGNED, 0, "", "");
        javaCommandHandler(JCMD_LEADERBOARD, 0, "top", "");
        javaCommandHandler(JCMD_REPORT_SCORE, 42, "top", "");
        javaCommandHandler(JCMD_ACHIEVEMENTS, 0, "", "");
        javaCommandHandler(JCMD_REPORT_ACHIEVE, 100, "first_goal", "");
        // A single null here shows that none of the five commands started a screen.
        assertNull(nextScreen());
        assertEquals(asList("11,0,,"), received);
        assertTrue(LeaderboardsClient.scores.isEmpty() && AchievementsClient.unlocked.isEmpty());
    }

    @Test
    public void signInScreenResultSignsInUnlessCancelled() {
        signInScreenAnswers(Activity.RESULT_CANCELED, null);
        javaCommandHandler(JCMD_GAMES_SIGNED, 0, "", "");
        signInScreenAnswers(Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT, "player@example.com"));
        javaCommandHandler(JCMD_GAMES_SIGNED, 0, "", "");
        // Neither sign-in answer records anything itself: only the two status queries appear, 0
        // after the cancel and 1 after the accepted account.
        assertEquals(asList("11,0,,", "11,1,,"), received);
    }

    @Test
    public void signedInShowsScreensAndReportsScoresAndAchievements() {
        signInScreenAnswers(Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT, "player@example.com"));

        javaCommandHandler(JCMD_LEADERBOARD, 0, "top", "");
        IntentForResult leaderboard = nextScreen();
        assertEquals(9004, leaderboard.requestCode);
        assertEquals("top", leaderboard.intent.getStringExtra(LeaderboardsClient.EXTRA_LEADERBOARD_ID));
        javaCommandHandler(JCMD_REPORT_SCORE, 1234, "top", "");
        // The score sent as the int parameter is stored under the leaderboard id as a long.
        assertEquals(Map.of("top", 1234L), LeaderboardsClient.scores);

        javaCommandHandler(JCMD_ACHIEVEMENTS, 0, "", "");
        IntentForResult achievements = nextScreen();
        assertEquals(9003, achievements.requestCode);
        assertEquals(AchievementsClient.ACTION_SHOW_ACHIEVEMENTS, achievements.intent.getAction());
        javaCommandHandler(JCMD_REPORT_ACHIEVE, 100, "first_goal", "");
        javaCommandHandler(JCMD_REPORT_ACHIEVE, 3, "ten_goals", "");
        // As traced here, parameter 100 for first_goal ends in the unlocked set, while 3 for
        // ten_goals is stored as 3 steps.
        assertEquals(Set.of("first_goal"), AchievementsClient.unlocked);
        assertEquals(Map.of("ten_goals", 3), AchievementsClient.steps);
    }
}
