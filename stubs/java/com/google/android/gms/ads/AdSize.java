/*
 * Stand-in for the Google Mobile Ads SDK, which is not served to this build: no ad is ever loaded.
 */
package com.google.android.gms.ads;

public final class AdSize {
  /** The standard banner. */
  public static final AdSize a = new AdSize();

  private AdSize() {}
}
