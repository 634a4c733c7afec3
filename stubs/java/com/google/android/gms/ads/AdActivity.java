/*
 * Stand-in for the Google Mobile Ads SDK, which is not served to this build: no ad is ever loaded.
 */
package com.google.android.gms.ads;

import android.app.Activity;

/** The SDK's full-screen ad screen; never started, since no ad loads. */
public class AdActivity extends Activity {
}
