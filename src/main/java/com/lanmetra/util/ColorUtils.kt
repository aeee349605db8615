package com.lanmetra.util

import androidx.core.graphics.ColorUtils as CoreColorUtils

object ColorUtils {
    /**
     * Whether the colour, laid over the background, is dark by its luminance
     */
    fun isDark(color: Int, background: Int) =
        CoreColorUtils.calculateLuminance(CoreColorUtils.compositeColors(color, background)) < 0.5
}
