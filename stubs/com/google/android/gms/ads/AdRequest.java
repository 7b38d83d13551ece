// Stand-in for the Google Mobile Ads class AdRequest (an ad service is not rebuilt: this plays no ads).
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
