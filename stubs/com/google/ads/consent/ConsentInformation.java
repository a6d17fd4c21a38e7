// Stand-in for Google's Consent SDK, which no registry serves here. With no consent server the user's location is
// unknown, so consent applies, and the status is the one the consent form last stored on this device.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    static final String STATUS_KEY = "consentStatus";

    private final Context context;

    private ConsentInformation(Context context) {
        this.context = context;
    }

    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context.getApplicationContext());
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("consent", Context.MODE_PRIVATE);
    }

    /**
     * The publisher ids are ignored and no server is asked, unlike the SDK, which fetches the
     * status over the network and can report a failure.
     */
    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        final ConsentStatus status = ConsentStatus.valueOf(
                prefs(context).getString(STATUS_KEY, ConsentStatus.UNKNOWN.name()));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentInfoUpdated(status);
            }
        });
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }
}
