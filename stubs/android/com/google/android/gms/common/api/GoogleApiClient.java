/*
 * Stand-in for Google Play services (com.google.android.gms.common.api.GoogleApiClient). There are
 * no Play services here, so it connects to nothing and keeps none of the APIs a screen asks for.
 */
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {

    private GoogleApiClient() {
    }

    public static final class Builder {

        public Builder(Context context) {
        }

        public <O> Builder addApi(Object api, O options) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
