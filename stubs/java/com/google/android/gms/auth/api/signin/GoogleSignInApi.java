// Stand-in for Google Play services sign-in (a sign-in service, not rebuilt here): the type of
// Auth.GoogleSignInApi.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public interface GoogleSignInApi {

    GoogleSignInResult getSignInResultFromIntent(Intent data);
}
