// Stand-in for React Native's bridge types, which need its native libraries and JS engine: maps, the
// callback, the React context and the base of native modules; only what the app calls.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import java.lang.reflect.Proxy

object Arguments {
    @JvmStatic
    fun createMap() = WritableMap()
}

open class ReadableMap : HashMap<String, Any?>() {
    fun getDouble(name: String) = (get(name) as Number).toDouble()

    fun getString(name: String) = get(name) as String?

    fun toHashMap() = HashMap<String, Any?>(this)
}

class WritableMap : ReadableMap() {
    fun putString(key: String, value: String?) {
        put(key, value)
    }

    fun putMap(key: String, value: ReadableMap?) {
        put(key, value)
    }
}

fun interface Callback {
    fun invoke(vararg args: Any?)
}

@Retention(AnnotationRetention.RUNTIME)
annotation class ReactMethod

interface NativeModule {
    fun getName(): String

    fun invalidate() {}
}

open class ReactContext(base: Context) : ContextWrapper(base) {
    var currentActivity: Activity? = null
    var nativeModules: List<NativeModule> = emptyList()

    /** The JS side, which here is whatever listener the example or a test sets: an event that a JS
     *  module (the device event emitter) emits reaches it as its name and its data. */
    var js: ((String, Any?) -> Unit)? = null

    fun getNativeModule(name: String) = nativeModules.firstOrNull { it.getName() == name }

    fun <T> getJSModule(type: Class<T>): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, _, args -> js?.invoke(args[0] as String, args[1]) })
}

class ReactApplicationContext(base: Context) : ReactContext(base)

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) : NativeModule {
    val currentActivity: Activity?
        get() = reactApplicationContext.currentActivity
}
