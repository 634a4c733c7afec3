/*
 * Stand-in for the Google Mobile Ads SDK, which is not served to this build: no ad is ever loaded.
 */
package com.google.android.gms.ads;

public final class AdRequest {
  /** The error code handed to onAdFailedToLoad: there is no ad to show. */
  public static final int ERROR_CODE_NO_FILL = 3;

  private AdRequest() {}

  public static final class Builder {
    public AdRequest build() {
      return new AdRequest();
    }
  }
}
