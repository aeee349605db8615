/*
 * Gives the React host one package whose only native module is ReactPlatformBridge. On creation it
 * stores the application for getContext, which code without a context of its own calls.
 */
package com.lanmetra.thechurchapp

import android.app.Application
import android.content.Context
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext

class TheChurchApp : Application(), ReactApplication {

    override val reactNativeHost: ReactNativeHost = object : ReactNativeHost(this) {
        override fun getPackages() = listOf<ReactPackage>(object : ReactPackage {
            override fun createNativeModules(reactContext: ReactApplicationContext) =
                listOf(ReactPlatformBridge(reactContext))
        })
    }

    override fun onCreate() {
        super.onCreate()
        context = this
    }

    companion object {
        /**
         * Read before onCreate runs, getContext throws UninitializedPropertyAccessException.
         */
        private lateinit var context: Context

        fun getContext() = context
    }
}
