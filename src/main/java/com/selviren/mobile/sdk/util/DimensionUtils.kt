package com.selviren.mobile.sdk.util

import android.content.res.Resources

/**
 * Utility class for converting dimension values.
 */
class DimensionUtils {

    companion object {

        /**
         * Converts dp to pixels.
         */
        @JvmStatic
        fun dpToPx(dpValue: Int): Int {
            // Uses the system display density, not an activity's, and truncates toward zero, e.g.
            // 3 dp at density 1.5 gives 4 px.
            return (dpValue * Resources.getSystem().displayMetrics.density).toInt()
        }
    }
}
