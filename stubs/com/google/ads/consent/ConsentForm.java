// Stand-in for Google's Consent SDK, which no registry serves here: a plain dialog with the offered choices and the
// privacy policy link, which stores the choice on this device.
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;

public class ConsentForm {
    private final Context context;
    private final URL privacyPolicy;
    private final ConsentFormListener listener;
    private final boolean personalizedOffered;
    private final boolean nonPersonalizedOffered;

    private ConsentForm(Builder builder) {
        context = builder.context;
        privacyPolicy = builder.privacyPolicy;
        listener = builder.listener;
        personalizedOffered = builder.personalizedOffered;
        nonPersonalizedOffered = builder.nonPersonalizedOffered;
    }

    /**
     * Reports the form as loaded on a later main-loop turn without fetching anything, so
     * onConsentFormError is never called. The SDK instead loads its form over the network and can
     * report an error.
     */
    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentFormLoaded();
            }
        });
    }

    public void show() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context)
                .setTitle("Ads and your data")
                .setMessage("Privacy policy: " + privacyPolicy)
                .setCancelable(false);
        if (personalizedOffered) {
            dialog.setPositiveButton("Personalized ads", choice(ConsentStatus.PERSONALIZED));
        }
        if (nonPersonalizedOffered) {
            dialog.setNegativeButton("Non-personalized ads", choice(ConsentStatus.NON_PERSONALIZED));
        }
        dialog.show();
        listener.onConsentFormOpened();
    }

    private DialogInterface.OnClickListener choice(final ConsentStatus status) {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ConsentInformation.prefs(context).edit().putString(ConsentInformation.STATUS_KEY, status.name()).apply();
                listener.onConsentFormClosed(status, false);
            }
        };
    }

    public static class Builder {
        private final Context context;
        private final URL privacyPolicy;
        private ConsentFormListener listener;
        private boolean personalizedOffered;
        private boolean nonPersonalizedOffered;

        public Builder(Context context, URL privacyPolicy) {
            this.context = context;
            this.privacyPolicy = privacyPolicy;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            personalizedOffered = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            nonPersonalizedOffered = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
