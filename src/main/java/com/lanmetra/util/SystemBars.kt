package com.lanmetra.util

import android.app.Activity
import android.view.Gravity
import androidx.core.view.WindowInsetsControllerCompat

/**
 * The system bars of an activity's window: TOP is the status bar, BOTTOM the navigation bar
 */
object SystemBars {
    class Builder(private val activity: Activity?) {
        private var backgroundColor = 0
        private var foregroundColor = 0
        private var gravity = Gravity.TOP

        fun setBackgroundColor(color: Int) = apply { backgroundColor = color }

        fun setForegroundColor(color: Int) = apply { foregroundColor = color }

        fun setGravity(gravity: Int) = apply { this.gravity = gravity }

        /**
         * Colours the bar, with dark icons when the foreground is dark; without an activity it does nothing
         */
        fun show() {
            val window = activity?.window ?: return
            val controller = WindowInsetsControllerCompat(window, window.decorView)
            val darkIcons = ColorUtils.isDark(foregroundColor, backgroundColor)
            if (gravity == Gravity.TOP) {
                window.statusBarColor = backgroundColor
                controller.isAppearanceLightStatusBars = darkIcons
            } else {
                window.navigationBarColor = backgroundColor
                controller.isAppearanceLightNavigationBars = darkIcons
            }
        }
    }
}
