// Stand-in for Google Mobile Ads' RewardItem (play-services-ads, not rebuilt here): the reward
// handed to RewardedVideoAdListener.onRewarded.
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
