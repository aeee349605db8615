/*
 * Puts the React page on screen and, on the first page created, starts building the app's one
 * React context. applyBarStyle colours the toolbar from a BarStyle, using the theme's colorPrimary
 * and colorOnPrimary where a colour is missing, either at once or by a fade.
 */
package com.lanmetra.thechurchapp.handlers.blockPage

import android.animation.ObjectAnimator
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import com.google.android.material.color.MaterialColors
import com.lanmetra.thechurchapp.FragmentHostActivity
import com.lanmetra.thechurchapp.TheChurchApp
import com.lanmetra.thechurchapp.handlers.common.BarStyle
import com.lanmetra.thechurchapp.s_K3Z84X.R

/**
 * The React page, and the app's launcher
 */
class BlockPageActivity : FragmentHostActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val reactInstanceManager = (application as TheChurchApp).reactNativeHost.reactInstanceManager
        // The manager builds its first context only once, so later pages skip the call.
        if (!reactInstanceManager.hasStartedCreatingInitialContext()) {
            reactInstanceManager.createReactContextInBackground()
        }
    }

    /**
     * Colours the toolbar from the style, with a short fade when animated; a colour that the style
     * leaves out keeps the theme's
     */
    fun applyBarStyle(style: BarStyle, animated: Boolean) {
        val toolbar = findViewById<Toolbar>(R.id.main_toolbar)!!
        // Color.parseColor throws IllegalArgumentException on a malformed colour string.
        val background = style.backgroundColor?.let(Color::parseColor)
            ?: MaterialColors.getColor(toolbar, R.attr.colorPrimary)
        toolbar.setTitleTextColor(
            style.foregroundColor?.let(Color::parseColor) ?: MaterialColors.getColor(toolbar, R.attr.colorOnPrimary)
        )
        if (animated) {
            // The fade starts from the present colour; setBackgroundColor and this animator both
            // leave a ColorDrawable as the background.
            val from = (toolbar.background as ColorDrawable).color
            ObjectAnimator.ofArgb(toolbar, "backgroundColor", from, background).setDuration(300).start()
        } else {
            toolbar.setBackgroundColor(background)
        }
    }
}
