package com.lanmetra.util

import android.content.Context
import com.lanmetra.thechurchapp.TheChurchApp

/**
 * Keeps the token that the push service last handed over
 */
object PushTokenHelper {
    private fun preferences() = TheChurchApp.getContext().getSharedPreferences("push", Context.MODE_PRIVATE)

    /**
     * Called by the push service with a new token
     */
    fun onNewToken(token: String) = preferences().edit().putString("token", token).apply()

    fun token(): String? = preferences().getString("token", null)
}
