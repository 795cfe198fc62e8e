// Stand-in for Google Sign-In (play-services-auth, not served here): only what the app calls.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }
}
