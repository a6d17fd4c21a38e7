// Stand-in for Google Mobile Ads, which no registry serves here: a request holds the network extras it was built with.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class AdRequest {
    public static final int ERROR_CODE_NETWORK_ERROR = 2;

    final Map<Class<?>, Bundle> networkExtras;

    AdRequest(Builder builder) {
        networkExtras = builder.networkExtras;
    }

    @Override
    public String toString() {
        return "AdRequest" + networkExtras;
    }

    public static class Builder {
        final Map<Class<?>, Bundle> networkExtras = new HashMap<>();

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            networkExtras.put(adapterClass, extras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
