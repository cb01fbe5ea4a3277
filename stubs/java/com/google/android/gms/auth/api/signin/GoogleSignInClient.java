// Stand-in for Google Play services sign-in (a sign-in service, not rebuilt here): the sign-in Intent, silent
// sign-in (fails until an account was signed in through a sign-in result) and sign-out. No network.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    /** An Intent for startActivityForResult; the result's data goes to Auth.GoogleSignInApi. */
    public Intent getSignInIntent() {
        // A bare action Intent with no extras. The options passed to the constructor are never
        // read, whatever they request.
        return new Intent(ACTION_SIGN_IN);
    }

    /** Succeeds with the account signed in through a sign-in result, else fails with SIGN_IN_REQUIRED. */
    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.getSignedInAccount();
        if (account == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        return Tasks.forResult(account);
    }

    public Task<Void> signOut() {
        GoogleSignIn.setSignedInAccount(null);
        return Tasks.forResult(null);
    }
}
