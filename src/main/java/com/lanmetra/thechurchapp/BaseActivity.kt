package com.lanmetra.thechurchapp

import androidx.appcompat.app.AppCompatActivity

open class BaseActivity : AppCompatActivity() {

    /**
     * Reports the activity on screen to React, so that the bridge's current activity is this one
     */
    override fun onResume() {
        super.onResume()
        (application as TheChurchApp).reactNativeHost.reactInstanceManager.onHostResume(this)
    }
}
