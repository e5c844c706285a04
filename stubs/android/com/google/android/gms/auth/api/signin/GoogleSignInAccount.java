/*
 * Stand-in for Google Play services sign-in (GoogleSignInAccount): the id and e-mail of a
 * signed-in Google account. Nothing signs in here, so no account is ever made.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    public String getId() {
        return null;
    }

    public String getEmail() {
        return null;
    }
}
