// Stand-in for Google Play services sign-in (a sign-in service, not rebuilt here): makes clients and keeps the
// one signed-in account of this process, set only from a sign-in result Intent carrying account extras.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    /** GoogleSignInStatusCodes.SIGN_IN_CANCELLED: the user left the sign-in screen without an account. */
    private static final int SIGN_IN_CANCELLED = 12501;

    /**
     * Held only in memory. The library keeps the account across app restarts.
     */
    private static GoogleSignInAccount signedInAccount;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    /**
     * Succeeds only when data carries GoogleSignInResult.EXTRA_ID (with EXTRA_ID_TOKEN and
     * EXTRA_SERVER_AUTH_CODE if present); that account is then the signed-in one.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra(GoogleSignInResult.EXTRA_ID);
        if (id == null || id.isEmpty()) {
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED)));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(id,
                data.getStringExtra(GoogleSignInResult.EXTRA_ID_TOKEN),
                data.getStringExtra(GoogleSignInResult.EXTRA_SERVER_AUTH_CODE));
        setSignedInAccount(account);
        return Tasks.forResult(account);
    }

    static synchronized GoogleSignInAccount getSignedInAccount() {
        return signedInAccount;
    }

    static synchronized void setSignedInAccount(GoogleSignInAccount account) {
        signedInAccount = account;
    }
}
