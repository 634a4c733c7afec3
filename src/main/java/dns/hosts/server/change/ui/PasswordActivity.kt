/*
 * Runs a pattern-lock screen in one of two modes chosen from the launching intent: unlocking
 * against a stored pattern, or setting a new pattern by drawing it twice. Each finished drawing is
 * turned into a digit string and passed to processPattern, which branches on unlockMode and,
 * during setup, on setupStep. A matching unlock or a confirmed new pattern marks the application
 * unlocked and closes the screen.
 */
package dns.hosts.server.change.ui

import android.app.Activity
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.TextView
import com.github.ihsg.patternlocker.PatternIndicatorView
import com.github.ihsg.patternlocker.PatternLockerView
import com.github.ihsg.patternlocker.n
import dns.hosts.server.change.HostsEditorApplication
import dns.hosts.server.change.R
import dns.hosts.server.change.core.prefs.AppSettings

class PasswordActivity : AppCompatActivity() {

    /**
     * Fixed in onCreate; true only when the MODE extra equals 1000.
     */
    private var unlockMode: Boolean = false
    /**
     * 0 while waiting for the first draw, 1 while waiting for the confirming draw.
     */
    private var setupStep = 0
    /**
     * Counts wrong unlock attempts for the life of this activity and is never reset in unlock
     * mode.
     */
    private var failedAttempts = 0
    private var firstPattern = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_password)
        // Any other MODE value, or no extra at all, leads to setup mode.
        if (intent.hasExtra("MODE") && intent.getIntExtra("MODE", 0) == 1000) {
            unlockMode = true
            this.title = getString(R.string.pattern_unlock)
        } else {
            unlockMode = false
            this.title = getString(R.string.setting_pattern)
            setupStep = 0
            failedAttempts = 0
            setResult(Activity.RESULT_OK)
        }

        // Only the callback that forwards hitIndexList to processPattern does anything; the other
        // three overrides are empty.
        findViewById<PatternLockerView>(R.id.lockView)
            .setOnPatternChangedListener(object : n {
                override fun b(view: PatternLockerView, hitIndexList: List<Int>) {
                    processPattern(hitIndexList)
                }

                override fun a(view: PatternLockerView, hitIndexList: List<Int>) {}

                override fun a(view: PatternLockerView) {}

                override fun b(view: PatternLockerView) {}
            })

    }

    /**
     * Joins the hit indices with no separator, so [0, 3, 6, 7, 8] becomes "03678". It returns null
     * only for a null list, which processPattern never passes.
     */
    private fun patternToString(pattern: List<Int>?): String? {
        pattern?.let {
            val sb = StringBuffer()
            it.forEach { t -> sb.append(t) }
            return sb.toString()
        }
        return null
    }

    private fun processPattern(pattern: List<Int>) {
        val patternString = patternToString(pattern)
        if (unlockMode) {
            // Unlock mode: compare pattern with saved one
            val storedPattern = AppSettings.getPattern(this)
            if (storedPattern == patternString) {
                findViewById<PatternIndicatorView>(R.id.lockIndicator).a(pattern, false)
                HostsEditorApplication.setUnlocked(true)
                finish()
            } else {
                // wrong pattern
                failedAttempts++
                if (failedAttempts > 5) {
                    // The check is greater than 5, so the sixth wrong attempt is the first to
                    // disable the lock view and show the retry-limit text. Attempts one to five
                    // show the failure text.
                    findViewById<PatternLockerView>(R.id.lockView).isEnabled = false
                    findViewById<TextView>(R.id.dsc).setText(getString(R.string.max_retry_times))
                } else {
                    findViewById<TextView>(R.id.dsc).setText(getString(R.string.validate_fail))
                }
                findViewById<PatternIndicatorView>(R.id.lockIndicator).a(pattern, true)
                findViewById<PatternLockerView>(R.id.lockView).a(true)
            }
        } else {
            // Set up mode: let user draw and confirm the pattern
            when (setupStep) {
                0 -> {
                    // first step, validate pattern
                    if (pattern.size < 5) {
                        // Patterns with fewer than 5 points are rejected and setupStep stays 0, so
                        // a 4-point drawing has to be redrawn as a new first draw.
                        findViewById<TextView>(R.id.dsc).setText(getString(R.string.points_need))
                        findViewById<PatternIndicatorView>(R.id.lockIndicator).a(pattern, true)
                        findViewById<PatternLockerView>(R.id.lockView).a(true)
                    } else {
                        // A first draw that is long enough moves setup to the confirm step;
                        // patternString is non-null here because pattern is non-null.
                        setupStep++
                        firstPattern = patternString!!
                        findViewById<TextView>(R.id.dsc).setText(getString(R.string.input_again))
                    }
                }
                1 -> {
                    // Confirm pattern
                    if (firstPattern == patternString) {
                        findViewById<TextView>(R.id.dsc).setText(getString(R.string.pattern_success))
                        AppSettings.setPattern(this, firstPattern)

                        HostsEditorApplication.setUnlocked(true)
                        setResult(Activity.RESULT_CANCELED)
                        finish()
                    } else {
                        // Show error and restart
                        findViewById<TextView>(R.id.dsc).setText(getString(R.string.pattern_fail))
                        findViewById<PatternLockerView>(R.id.lockView).a(true)
                    }
                    // Reset after both a match and a mismatch, so a failed confirmation starts
                    // over from a new first draw.
                    setupStep = 0

                }
                else -> {
                    // Reset
                    setupStep = 0
                    findViewById<PatternLockerView>(R.id.lockView).a()
                }
            }
        }
    }

    override fun onBackPressed() {
        // In unlock mode back presses are ignored, so the screen can only be left by drawing the
        // stored pattern.
        if (!unlockMode) {
            super.onBackPressed()
        }
    }

}
