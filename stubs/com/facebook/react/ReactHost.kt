// Stand-in for React Native's host, its packages and the instance manager that builds the React
// context; only what the app calls.
package com.facebook.react

import android.app.Activity
import android.app.Application
import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext

interface ReactPackage {
    fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>
}

interface ReactApplication {
    val reactNativeHost: ReactNativeHost
}

abstract class ReactNativeHost(private val application: Application) {
    protected abstract fun getPackages(): List<ReactPackage>

    val reactInstanceManager by lazy { ReactInstanceManager(application, getPackages()) }
}

class ReactInstanceManager(private val application: Application, private val packages: List<ReactPackage>) {
    fun interface ReactInstanceEventListener {
        fun onReactContextInitialized(context: ReactContext)
    }

    var currentReactContext: ReactContext? = null
        private set
    private val listeners = ArrayList<ReactInstanceEventListener>()

    fun addReactInstanceEventListener(listener: ReactInstanceEventListener) {
        listeners += listener
    }

    fun removeReactInstanceEventListener(listener: ReactInstanceEventListener) {
        listeners -= listener
    }

    private var startedCreating = false
    private var resumed: Activity? = null

    fun hasStartedCreatingInitialContext() = startedCreating

    /** Builds the context and its modules, then tells the listeners, later on the main thread; once. */
    fun createReactContextInBackground() {
        check(!startedCreating)
        startedCreating = true
        // Unlike React Native, which builds the context on a background thread and runs JS, this
        // stub builds the context and its modules in a main-looper task and runs no JS.
        Handler(Looper.getMainLooper()).post {
            val context = ReactApplicationContext(application)
            context.currentActivity = resumed
            context.nativeModules = packages.flatMap { it.createNativeModules(context) }
            currentReactContext = context
            listeners.toList().forEach { it.onReactContextInitialized(context) }
        }
    }

    fun onHostResume(activity: Activity?) {
        resumed = activity
        currentReactContext?.currentActivity = activity
    }
}
