// Stand-in for Google Sign-In (play-services-auth, not served here): only what the app calls.
// Nobody is signed in at first. The sign-in screen's result intent carries the account the user chose
// in EXTRA_ACCOUNT; getSignedInAccountFromIntent signs that account in, and fails when there is none.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    public static final String EXTRA_ACCOUNT = "com.google.android.gms.auth.api.signin.ACCOUNT";

    static volatile GoogleSignInAccount lastSignedInAccount;

    private GoogleSignIn() { }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastSignedInAccount;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT);
        if (email == null) return Tasks.forException(new ApiException(Status.RESULT_CANCELED));
        lastSignedInAccount = new GoogleSignInAccount(email);
        return Tasks.forResult(lastSignedInAccount);
    }
}
