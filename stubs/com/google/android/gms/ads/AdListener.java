// Stand-in for Google Mobile Ads, which no registry serves here: the callbacks of an ad, under the names the app calls.
package com.google.android.gms.ads;

public abstract class AdListener {
    /** The ad loaded. */
    public void a() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    /** The ad opened. */
    public void b() {
    }

    /** The ad closed. */
    public void c() {
    }

    /** The user left the app from the ad. */
    public void d() {
    }
}
