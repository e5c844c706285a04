/*
 * Stand-in for Google Play services sign-in (com.google.android.gms.auth.api.Auth). There are no
 * Play services here, so the app never takes its Google sign-in branch; this class only lets that
 * code compile and run: the sign-in intent opens nothing and its result is always a failed sign-in.
 */
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Auth {

    /** The sign-in API handed to GoogleApiClient.Builder.addApi. */
    public static final Object GOOGLE_SIGN_IN_API = new Object();

    public static final SignInApi GoogleSignInApi = new SignInApi();

    private Auth() {
    }

    public static final class SignInApi {

        private SignInApi() {
        }

        /** An intent that carries no sign-in request: no sign-in screen exists here. */
        public Intent getSignInIntent(GoogleApiClient client) {
            return new Intent();
        }

        /** Every sign-in ends unsuccessful, without an account. */
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            return new GoogleSignInResult(null);
        }
    }
}
