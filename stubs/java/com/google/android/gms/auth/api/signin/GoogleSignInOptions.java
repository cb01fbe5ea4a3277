// Stand-in for Google Play services sign-in (a sign-in service, not rebuilt here): sign-in options and their
// builder; the stand-in records them but signs in the same way whatever they ask for.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN =
            new GoogleSignInOptions(new ArrayList<Scope>(), null, false, false);

    final List<Scope> scopes;
    final String serverClientId;
    final boolean idTokenRequested;
    final boolean serverAuthCodeRequested;

    private GoogleSignInOptions(List<Scope> scopes, String serverClientId, boolean idTokenRequested,
            boolean serverAuthCodeRequested) {
        this.scopes = scopes;
        this.serverClientId = serverClientId;
        this.idTokenRequested = idTokenRequested;
        this.serverAuthCodeRequested = serverAuthCodeRequested;
    }

    public static final class Builder {
        private final List<Scope> scopes;
        private String serverClientId;
        private boolean idTokenRequested;
        private boolean serverAuthCodeRequested;

        public Builder(GoogleSignInOptions options) {
            scopes = new ArrayList<>(options.scopes);
            serverClientId = options.serverClientId;
            idTokenRequested = options.idTokenRequested;
            serverAuthCodeRequested = options.serverAuthCodeRequested;
        }

        public Builder requestScopes(Scope scope, Scope... scopes) {
            this.scopes.add(scope);
            this.scopes.addAll(Arrays.asList(scopes));
            return this;
        }

        /**
         * The forceCodeForRefreshToken flag is ignored here. In Play services, true asks the user
         * for consent again so that each code can be exchanged for a refresh token as well as an
         * access token.
         */
        public Builder requestServerAuthCode(String serverClientId, boolean forceCodeForRefreshToken) {
            this.serverClientId = serverClientId;
            serverAuthCodeRequested = true;
            return this;
        }

        public Builder requestIdToken(String serverClientId) {
            this.serverClientId = serverClientId;
            idTokenRequested = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(new ArrayList<>(scopes), serverClientId, idTokenRequested,
                    serverAuthCodeRequested);
        }
    }
}
