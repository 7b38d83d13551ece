// Stand-in for the Google Mobile Ads class AdListener (an ad service is not rebuilt: this plays no ads).
package com.google.android.gms.ads;

public class AdListener {

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
