package com.lanmetra.util

import android.app.Activity
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.lanmetra.thechurchapp.TheChurchApp

/**
 * A header of web requests
 */
class Header(private val name: String, private val value: String) {
    fun name() = name

    fun value() = value
}

/**
 * A signed-in user's auth: the headers it adds to web requests
 */
class Auth(private val headers: List<Header>) {
    fun headers() = headers

    /**
     * Signs the user out of the instance, telling of it when [broadcast], then runs [callback].
     * The sign-in service, whose page [activity] would show, is out of reach here.
     */
    fun logout(activity: Activity?, callback: Runnable?, broadcast: Boolean, instance: ApplicationInstance) {
        instance.authManager.update(null, null, broadcast)
        callback?.run()
    }
}

/**
 * Keeps the signed-in auth; a change sends the local broadcast authProviderEvent, with the error
 * of a failed sign-in
 */
class AuthManager {
    private var auth: Auth? = null

    fun currentAuth() = auth

    fun update(auth: Auth?, error: ByteArray? = null, broadcast: Boolean = true) {
        this.auth = auth
        if (broadcast) {
            LocalBroadcastManager.getInstance(TheChurchApp.getContext())
                .sendBroadcast(Intent("authProviderEvent").putExtra("error", error))
        }
    }
}
