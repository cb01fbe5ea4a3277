/*
 * Signs the user in through the Google Sign-In client with the YouTube scope, a server auth code
 * and an ID token for the given client id, then trades the auth code for an access token at a
 * backend. The caller starts the activity from getSignInIntent and passes its result Intent to
 * handleSignInResult, which POSTs the code; handleAuthCodeResponse then stores access_token and
 * reports through SignInCallback. The account field is the shared sign-in state: it is set on
 * success, and each failure path after the POST clears it and calls client.signOut(). silentSignIn
 * restores the account without UI and calls onSignedIn whether or not one was found.
 */
package com.ralladex.handsfreeyoutube;

import android.content.Intent;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.ralladex.handsfreeyoutube.http.HttpClient;
import com.ralladex.handsfreeyoutube.http.HttpRequest;
import com.ralladex.handsfreeyoutube.http.HttpResponse;
import com.ralladex.handsfreeyoutube.network.AppUtils;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleSignInManager {
    SignInCallback callback;
    private GoogleSignInClient client;
    /**
     * Null means signed out; isSignedIn and getAccountId read it.
     */
    private GoogleSignInAccount account;
    /**
     * Set from the backend response; null until then, and null when the response had no
     * access_token.
     */
    private String authToken;

    public GoogleSignInManager(FragmentActivity activity, String clientId, SignInCallback callback) {
        this.callback = callback;
        Scope youtubeScope = new Scope("https://www.googleapis.com/auth/youtube");
        GoogleSignInOptions.Builder gsoBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        gsoBuilder.requestScopes(youtubeScope);
        // The second argument false means the user is not made to grant consent again on each
        // sign-in just to obtain the code.
        gsoBuilder.requestServerAuthCode(clientId, false);
        gsoBuilder.requestIdToken(clientId);
        GoogleSignInOptions gso = gsoBuilder
                .build();

        client = GoogleSignIn.getClient(activity,
                gso);
    }

    /**
     * Called from the HTTP callback only with a non-null response, whose body must be a JSON
     * object.
     */
    private void handleAuthCodeResponse(HttpResponse response) {
        Log.d("SignInManager", "Auth code exchange result received");
        JSONObject o;
        try {
            o = new JSONObject(response.getBody());
        } catch(JSONException e) {
            account = null;
            client.signOut();
            callback.onSignInFailed();
            return;
        }
        // A missing access_token counts as failure and signs out, as the parse-error path does.
        authToken = o.optString("access_token", null);
        if(authToken == null) {
            account = null;
            client.signOut();
            callback.onSignInFailed();
            return;
        }
        int expiresIn = o.optInt("expires_in", 3600);
        callback.onTokenReceived();
    }

    public Intent getSignInIntent() {
        return client.getSignInIntent();
    }

    /**
     * Returns the account's ID token, not its account id, or null when signed out.
     */
    public String getAccountId() {
        return account == null ? null : account.getIdToken();
    }

    public void handleSignInResult(Intent data) {
        // A failed result, a null account or a null server auth code all fall through to
        // onSignInFailed at the end.
        GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
        if (result.isSuccess()) {
            account = result.getSignInAccount();
            if (account != null) {
                String authCode = account.getServerAuthCode();
                if(authCode != null) {
                    HttpRequest req = new HttpRequest();
                    req.url = "https://www.licensing.example/app-licensing/handsfree-player/auth.php";
                    req.method = "POST";
                    req.headers.put("Content-Type", "application/x-www-form-urlencoded");
                    // The account id is sent as it is, while the auth code is URL-encoded.
                    req.body = "user_id=" + account.getId() + "&auth_code=" + AppUtils.urlEncode(authCode);
                    new HttpClient().execute(req, new HttpClient.ResponseCallback() {
                        @Override
                        public void onResponse(HttpResponse response) {
                            // A null response means the request itself failed; the cleanup matches
                            // the bad-body path.
                            if (response == null) {
                                Log.e("SignInManager", "Exchange auth code HTTP request failed");
                                account = null;
                                client.signOut();
                                callback.onSignInFailed();
                                return;
                            }
                            handleAuthCodeResponse(response);
                        }
                    });
                    // Returns so that onSignInFailed below is not also called; the outcome now
                    // comes from the response callback.
                    return;
                }
            }
        }
        callback.onSignInFailed();
    }

    public boolean isSignedIn() {
        return account != null;
    }

    /**
     * Clears local state first so isSignedIn is false at once, while the client's sign-out task
     * finishes on its own.
     */
    public void signOut() {
        account = null;
        client.signOut();
    }

    public void silentSignIn() {
        client.silentSignIn().addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(Task<GoogleSignInAccount> task) {
                if(task.isSuccessful()) {
                    account = task.getResult();
                } else {
                    account = null;
                }
                // Fires on both branches, so callers check isSignedIn to tell them apart; no auth
                // code exchange runs here, so authToken is left as it was.
                callback.onSignedIn();
            }
        });
    }

    public interface SignInCallback {
        void onSignedIn();
        void onTokenReceived();
        void onSignInFailed();
    }

}
