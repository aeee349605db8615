package com.lanmetra.util

import androidx.core.content.ContextCompat
import com.lanmetra.thechurchapp.TheChurchApp

/**
 * An instance of the app's content with its signed-in user and its display options; there is one
 * root instance here, which is also the current one
 */
class ApplicationInstance private constructor() {
    val authManager = AuthManager()
    val displayOptions = DisplayOptions()

    companion object {
        private val root = ApplicationInstance()

        fun getRootInstance() = root

        fun getCurrentInstance() = root
    }
}

/**
 * The palettes, each from the app's colour resource "<name>_primary"
 */
class DisplayOptions {
    fun getPalette(name: String): Palette {
        val context = TheChurchApp.getContext()
        val color = context.resources.getIdentifier("${name}_primary", "color", context.packageName)
        return Palette(ContextCompat.getColor(context, color))
    }
}

class Palette(val primaryColor: Int)
