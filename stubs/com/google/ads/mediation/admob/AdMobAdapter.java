// Stand-in for Google Mobile Ads, which no registry serves here: the class that keys the AdMob network extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
