package com.lanmetra.thechurchapp

import android.os.Looper
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableMap
import com.lanmetra.thechurchapp.handlers.blockPage.BlockPageActivity
import com.lanmetra.util.ApplicationInstance
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as a person would, at its launcher, and plays the JS side: the bridge is taken
 * from the React context and the events that it emits are kept in [events]
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppFixture {
    val events = ArrayList<Pair<String, Any?>>()
    val reactInstanceManager get() = (TheChurchApp.getContext() as TheChurchApp).reactNativeHost.reactInstanceManager
    lateinit var activity: BlockPageActivity
    lateinit var bridge: ReactPlatformBridge

    fun start() {
        ApplicationInstance.getRootInstance().authManager.update(null, broadcast = false)
        activity = Robolectric.buildActivity(BlockPageActivity::class.java).setup().get()
        listenAsJs(reactInstanceManager.currentReactContext!!)
        bridge = reactInstanceManager.currentReactContext!!.getNativeModule("ReactPlatformBridge") as ReactPlatformBridge
    }

    fun listenAsJs(context: ReactContext) {
        context.js = { name, data -> events += name to data }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun jsMap(vararg entries: Pair<String, Any?>) = ReadableMap().apply { putAll(entries) }

    /** The page that the last navigation started, on screen */
    fun openStartedPage(): BlockPageActivity =
        Robolectric.buildActivity(BlockPageActivity::class.java, shadowOf(activity.application).nextStartedActivity).setup().get()

    /** What a callback handed to [call] receives first */
    fun answer(call: (Callback) -> Unit): Any? {
        var answer: Any? = null
        call(Callback { answer = it[0] })
        return answer
    }
}

class AppStartTest : AppFixture() {
    @Test
    fun launcherComesUpWithTheBridgeRegistered() {
        val app = TheChurchApp.getContext()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)
        start()
        assertEquals(BlockPageActivity::class.java.name, launcher?.component?.className)
        assertSame(TheChurchApp.getContext(), activity.application)
        assertEquals("ReactPlatformBridge", bridge.getName())
        assertSame(activity, bridge.currentActivity)
    }
}
