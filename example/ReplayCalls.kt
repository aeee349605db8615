/*
 * Calls the bridge's React methods by reflection, one for each non-blank line of the file, where a
 * line is a method name followed by a JSON array of arguments. Callback answers and emitted events
 * are printed as JSON. After each call the main looper runs. A started page becomes the new
 * activity, and any other started intent is printed by its action and data.
 */
package com.lanmetra.thechurchapp

import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactMethod
import com.google.gson.GsonBuilder
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File

/**
 * The README's start: plays the JS side, replaying the calls of the file that -Dcalls names and
 * printing what they give back and log; brings up the pages that they open.
 */
class ReplayCalls : AppFixture() {
    @Test
    fun replay() {
        val gson = GsonBuilder().serializeNulls().create()
        start()
        ShadowLog.stream = System.out
        reactInstanceManager.currentReactContext!!.js = { name, data -> println("event $name ${gson.toJson(data)}") }
        for (line in File(System.getProperty("calls")).readLines().filter(String::isNotBlank)) {
            println("> $line")
            // A line with no space gets an empty argument list; Gson reads JSON numbers as Double
            // and objects as maps.
            val arguments = gson.fromJson(line.substringAfter(' ', "[]"), List::class.java).iterator()
            val method = bridge.javaClass.methods.first { it.name == line.substringBefore(' ') && it.isAnnotationPresent(ReactMethod::class.java) }
            method.invoke(bridge, *method.parameterTypes.map {
                when (it) {
                    // Callback parameters take no JSON argument.
                    Callback::class.java -> Callback { answer -> println("callback ${gson.toJson(answer)}") }
                    Int::class.java -> (arguments.next() as Double).toInt()
                    else -> arguments.next()?.let { value -> if (value is Map<*, *>) jsMap(*value.map { (k, v) -> "$k" to v }.toTypedArray()) else value }
                }
            }.toTypedArray())
            idle()
            val started = shadowOf(activity.application).peekNextStartedActivity() ?: continue
            if (started.component != null) {
                activity = openStartedPage()
            } else {
                println("opens ${shadowOf(activity.application).nextStartedActivity.action} ${started.data}")
            }
        }
    }
}
