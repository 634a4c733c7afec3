/*
 * Shows an animated splash and, unless BuildConfig.isVip is set, loads an interstitial ad before
 * moving on to the home screen. setupSplash sets up the ad listener, requests the storage
 * permission and, for non-VIP builds, starts a 5-second fallback timer; onRequestPermissionsResult
 * handles the answer to the permission request. The ad is shown only once both adLoaded and
 * permissionGranted are true, by whichever callback sees the second of them become true. Every
 * path ends in openHome except a denied permission, which finishes the splash without opening
 * home.
 */
package dns.hosts.server.change.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.animation.Animation
import android.view.animation.Interpolator
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import dns.hosts.server.change.BuildConfig
import dns.hosts.server.change.R
import dns.hosts.server.change.core.prefs.AppSettings
import kotlinx.android.synthetic.main.splash.*

class SplashActivity : AppCompatActivity() {

    // The three rotations are created only for non-VIP builds, so they stay null when isVip is
    // set, which matches the isVip checks in onResume and onPause.
    private var mouseAnimation: Animation? = null
    private var leftEyeAnimation: Animation? = null
    private var rightEyeAnimation: Animation? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.splash)
        setupSplash()
    }


    private fun setupAnimations() {
        // Rotating from 360 to 0 degrees about the view's centre (0.5, 0.5 relative to itself)
        // turns the view counter-clockwise, one full turn every 2000 ms, repeating forever.
        mouseAnimation = RotateAnimation(360f, 0f, RotateAnimation.RELATIVE_TO_SELF,
            0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f)
        mouseAnimation?.repeatCount = Animation.INFINITE
        mouseAnimation?.duration = 2000

        leftEyeAnimation = RotateAnimation(360f, 0f, RotateAnimation.RELATIVE_TO_SELF,
            0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f)
        leftEyeAnimation?.repeatCount = Animation.INFINITE
        leftEyeAnimation?.duration = 2000

        rightEyeAnimation = RotateAnimation(360f, 0f, RotateAnimation.RELATIVE_TO_SELF,
            0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f)
        rightEyeAnimation?.repeatCount = Animation.INFINITE
        rightEyeAnimation?.duration = 2000

        // One linear interpolator is shared by all three animations, so they turn at the same
        // constant speed.
        var lInter : Interpolator = LinearInterpolator()

        mouseAnimation?.interpolator = lInter
        leftEyeAnimation?.interpolator = lInter
        rightEyeAnimation?.interpolator = lInter


        eyelid_left.color = Color.parseColor("#d0ced1")
        eyelid_left.setFromFull(true)
        eyelid_right.color = Color.parseColor("#d0ced1")
        eyelid_right.setFromFull(true)
        graduallyTextView.setText(R.string.app_name)

        mouseAnimation?.setAnimationListener(object: Animation.AnimationListener {

            override fun onAnimationEnd(animation: Animation?) {
            }

            // Each repeat of the mouse rotation, every 2000 ms, resets both eyelid animators so
            // they stay in step with it.
            override fun onAnimationRepeat(animation: Animation?) {
                eyelid_left.resetAnimator()
                eyelid_right.resetAnimator()
            }

            override fun onAnimationStart(animation: Animation?) {
            }

        })

    }

    override fun onResume() {
        super.onResume()
        if (!BuildConfig.isVip) {
            // The animations are attached here rather than in setupAnimations so they restart each
            // time the activity comes back to the foreground.
            mouse.animation = mouseAnimation
            eye_left.animation = leftEyeAnimation
            eye_right.animation = rightEyeAnimation
            eyelid_left.startAnimator()
            eyelid_right.startAnimator()
            graduallyTextView.startLoading()
        }
    }

    override fun onPause() {
        super.onPause()
        if (!BuildConfig.isVip) {
            // Resetting and clearing the rotations and stopping the eyelid and text loaders
            // mirrors onResume, so nothing runs while the splash is hidden.
            mouseAnimation?.reset()
            leftEyeAnimation?.reset()
            rightEyeAnimation?.reset()

            mouse.clearAnimation()
            eye_left.clearAnimation()
            eye_right.clearAnimation()

            eyelid_left.stopAnimator()
            eyelid_right.stopAnimator()

            graduallyTextView.stopLoading()
        }
    }

    // Request code 0 is used both to request the storage permission and to recognise its result.
    private var permissionRequestCode = 0

    private var interstitialAd: InterstitialAd? = null

    private var timeoutHandler: Handler? = null
    // Set only in onAdLoaded. It both stops the timeout from opening home and tells the permission
    // callback that an ad is ready to show.
    private var adLoaded = false
    // Set at startup if the storage permission is already held, otherwise once the user grants it.
    private var permissionGranted = false

    private fun setupSplash() {

        if (!BuildConfig.isVip) {
            MobileAds.initialize(applicationContext, "ca-app-pub-0000000000000000~0000000000")
            // Create the InterstitialAd and set the adUnitId.
            interstitialAd = InterstitialAd(this)

            interstitialAd?.adUnitId = getString(R.string.interstitial_ad_unit_id)

            interstitialAd?.setImmersiveMode(false)

            interstitialAd?.adListener = object : AdListener() {
                // adLoaded stops the 5-second timeout from opening home, leaving navigation to the
                // ad's close, fail and leave callbacks.
                override fun onAdLoaded() {
                    // Code to be executed when an ad finishes loading.
                    if (interstitialAd!!.isLoaded && !isFinishing && !isDestroyed) {
                        // The finishing and destroyed checks stop a late load from flagging or
                        // showing an ad on a splash that is already closing.
                        adLoaded = true
                        if (permissionGranted) {
                            interstitialAd?.show()
                        }
                        // The last-ad time is recorded as soon as the ad loads, whether or not it
                        // is shown at that moment.
                        timeoutHandler?.post(object : Runnable{
                            override fun run() {
                                //record last time show ad
                                AppSettings.saveLastAdTime(this@SplashActivity, System.currentTimeMillis())
                            }

                        })
                    }
                }

                override fun onAdFailedToLoad(errorCode: Int) {
                    // A failed load goes straight to home. The same guard on all three callbacks
                    // means that once openHome has finished the splash, later callbacks do
                    // nothing.
                    if (isFinishing || isDestroyed) return
                    openHome()
                }

                override fun onAdLeftApplication() {
                    if (isFinishing || isDestroyed) return
                    openHome()
                }

                override fun onAdClosed() {
                    if (isFinishing || isDestroyed) return
                    openHome()
                }
            }

            // Loading starts before the permission check, so the ad request and the permission
            // dialog can be pending at the same time.
            loadAd()

            setupAnimations()
        }

        // For VIP builds that already hold the permission, home opens at once; otherwise the
        // outcome is handled in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionGranted = false
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), permissionRequestCode)
        } else {
            permissionGranted = true
            if (BuildConfig.isVip) {
                openHome()
            }
        }

        if (!BuildConfig.isVip) {
            timeoutHandler = Handler()
            // Fallback: if no ad has loaded within 5000 ms and the splash is still open, home
            // opens anyway.
            timeoutHandler?.postDelayed({
                if (!adLoaded && !isFinishing && !isDestroyed) {
                    openHome()
                }
            }, 5000)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == permissionRequestCode) {
            // An empty result array, as when the request is interrupted, counts as a denial and
            // finishes the splash.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (BuildConfig.isVip) {
                    openHome()
                }
                permissionGranted = true
                // If the ad finished loading while the permission dialog was open, it is shown
                // here; if not, onAdLoaded shows it later.
                if (adLoaded && !isFinishing && !isDestroyed) {
                    interstitialAd?.show()
                }
            } else {
                finish()
            }
        }
    }

    // Finishing right after starting the home activity removes the splash from the back stack.
    fun openHome() {
        startActivity(Intent(this@SplashActivity, HomeAcitity::class.java))
        this@SplashActivity.finish()

    }

    override fun onDestroy() {
        super.onDestroy()

    }

    private fun loadAd() {
        val adRequest = AdRequest.Builder().build()
        interstitialAd?.loadAd(adRequest)
    }
}
