// Stand-in for Play Games services (play-services-games, not served here): only what the app calls.
package com.google.android.gms.games;

public final class GamesActivityResultCodes {

    public static final int RESULT_RECONNECT_REQUIRED = 10001;

    private GamesActivityResultCodes() { }
}
