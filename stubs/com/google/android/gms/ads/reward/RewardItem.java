// Stand-in for the Google Mobile Ads interface RewardItem (an ad service is not rebuilt: this plays no ads).
package com.google.android.gms.ads.reward;

public interface RewardItem {

    String getType();

    int getAmount();
}
