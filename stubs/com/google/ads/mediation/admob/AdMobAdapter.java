// Stand-in for the AdMob mediation adapter of the Google Mobile Ads SDK (not served here): an empty
// class that keys the network extras of an AdRequest.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
