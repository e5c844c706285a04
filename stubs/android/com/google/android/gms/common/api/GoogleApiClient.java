/*
 * Stand-in for Google Play services (com.google.android.gms.common.api.GoogleApiClient): holds the
 * APIs a screen asked for. There are no Play services here, so it connects to nothing.
 */
package com.google.android.gms.common.api;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GoogleApiClient {

    private final Context context;
    private final Map<Object, Object> apis;

    private GoogleApiClient(Context context, Map<Object, Object> apis) {
        this.context = context;
        this.apis = apis;
    }

    public static final class Builder {
        private final Context context;
        private final Map<Object, Object> apis = new HashMap<>();

        public Builder(Context context) {
            this.context = context;
        }

        public <O> Builder addApi(Object api, O options) {
            apis.put(api, options);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, apis);
        }
    }
}
