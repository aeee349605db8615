/*
 * Gives the system resources' display metrics, not an activity's.
 */
package com.lanmetra.util

import android.content.res.Resources
import android.util.DisplayMetrics

object DisplayUtils {
    fun displayMetrics(): DisplayMetrics = Resources.getSystem().displayMetrics
}
