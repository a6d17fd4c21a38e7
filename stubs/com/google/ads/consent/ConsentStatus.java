// Stand-in for Google's Consent SDK, which no registry serves here.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
