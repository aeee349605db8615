package com.lanmetra.util

import android.util.Log

/**
 * The app's analytics events; the analytics service is out of reach, so they go to the log
 */
object Analytics {
    fun logEvent(event: String, properties: Map<String, Any?>?) {
        Log.i("Analytics", "$event $properties")
    }
}
