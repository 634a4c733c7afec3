package dns.hosts.server.change.core.prefs

import android.annotation.TargetApi
import android.content.Context
import android.graphics.Point
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager

/**
 * Misc utilities to get information about the display that could be useful throughout the
 * application.
 */

class DisplayUtils {

  companion object {

    private fun isAtLeastSdk(sdk:Int):Boolean {
      return Build.VERSION.SDK_INT >= sdk
    }

    /**
     * Check how much of the display's real estate is available to the application.
     *
     * @param context The application context.
     * @return The number of pixels of the screen size in both x and y.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    fun getScreenSize(context:Context):Point {
      // The Point is filled in place by either branch and returned.
      val point = Point()
      val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
      val display = wm.getDefaultDisplay()
      // getSize exists only from HONEYCOMB_MR2 on. Older devices fall back to the display's width
      // and height fields.
      if (isAtLeastSdk(Build.VERSION_CODES.HONEYCOMB_MR2))
        display.getSize(point)
      else
        point.set(display.width, display.height)
      return point
    }

    /**
     * Uses a DisplayMetrics to translate a value from density independent pixels to pixels.
     *
     * @param dp A value in dp.
     * @param context The application context.
     * @return A float value to represent px equivalent to dp depending on device density.
     */
    fun dpToPixels(dp:Float, context:Context):Float {
      // pixels = dps * (density / 160)
      return dp * (context.resources.displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT.toFloat())

    }

    /**
     * Uses a DisplayMetrics to translate a value from density independent pixels to pixels.
     *
     * @param dp A value in dp.
     * @param context The application context.
     * @return An int value to represent pixels equivalent to dp according to device density.
     */
    fun dpToPixelsRounded(dp:Float, context:Context):Int {
      // Rounds half up. At densityDpi 480 the factor is 3, so 10 dp gives 30 px and 0.5 dp gives
      // 1.5, rounded to 2.
      return Math.round(DisplayUtils.dpToPixels(dp, context))
    }
  }
}
