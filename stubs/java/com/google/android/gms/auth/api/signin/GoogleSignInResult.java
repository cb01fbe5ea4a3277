// Stand-in for Google Play services sign-in (a sign-in service, not rebuilt here): the outcome of a sign-in,
// and the extras a sign-in result Intent must carry to succeed (EXTRA_ID required, the others optional).
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

public class GoogleSignInResult {
    /** For tests building a sign-in result Intent: the account id (String); without it sign-in fails. */
    public static final String EXTRA_ID = "id";
    /** For tests building a sign-in result Intent: the account's id token (String). */
    public static final String EXTRA_ID_TOKEN = "id_token";
    /** For tests building a sign-in result Intent: the server auth code (String). */
    public static final String EXTRA_SERVER_AUTH_CODE = "server_auth_code";

    private final GoogleSignInAccount account;
    private final Status status;

    public GoogleSignInResult(GoogleSignInAccount account, Status status) {
        this.account = account;
        this.status = status;
    }

    public boolean isSuccess() {
        return status.isSuccess();
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }
}
