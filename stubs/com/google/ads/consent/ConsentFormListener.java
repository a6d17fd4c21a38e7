// Stand-in for Google's Consent SDK, which no registry serves here: the form's callbacks, under the names the app calls.
package com.google.ads.consent;

public abstract class ConsentFormListener {
    /** The form loaded. */
    public void a() {
    }

    /** The form opened. */
    public void b() {
    }

    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
    }

    public void onConsentFormError(String errorDescription) {
    }
}
