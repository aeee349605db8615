package com.lanmetra.thechurchapp.handlers.common

/**
 * The style of the top bar as JS sends it, colours as "#rrggbb"; a colour left out keeps the theme's
 */
class BarStyle(val backgroundColor: String? = null, val foregroundColor: String? = null) {

    companion object {
        @JvmField
        val DEFAULT = BarStyle()
    }
}
