/*
 * Stand-in for the Google Mobile Ads SDK, which is not served to this build: no ad is ever loaded.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
  public void onAdLoaded() {}

  public void onAdFailedToLoad(int errorCode) {}

  public void onAdLeftApplication() {}

  public void onAdClosed() {}
}
