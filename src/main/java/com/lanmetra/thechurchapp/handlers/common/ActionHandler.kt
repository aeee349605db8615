package com.lanmetra.thechurchapp.handlers.common

import android.net.Uri
import com.google.gson.JsonParser
import com.lanmetra.util.ApplicationInstance
import java.io.Serializable

/**
 * An action item, {"url": "<sap: or http(s): URI>"}: what a page, a link or a button opens
 */
open class ActionHandler(val url: String) : Serializable {

    /**
     * Hands a refused request (status, url) to the current instance's auth: a signed-in auth is
     * dropped; with nobody signed in, the auth manager reports the error
     */
    fun handleAuthErrorResponse(headers: Map<String, String>) {
        val instance = ApplicationInstance.getCurrentInstance()
        val auth = instance.authManager.currentAuth()
        if (auth != null) {
            auth.logout(null, null, true, instance)
        } else {
            instance.authManager.update(null, "${headers["status"]} ${headers["url"]}".toByteArray())
        }
    }

    companion object {
        const val EXTRA = "actionHandler"

        /**
         * Makes the handler of the first item of a JSON array of action items
         */
        fun CreateHandler(json: String): ActionHandler {
            val item = JsonParser.parseString(json).asJsonArray[0].asJsonObject
            return createSapActionItem(Uri.parse(item["url"].asString))
        }

        /**
         * Makes the handler that navigates to a SAP or link URI
         */
        fun createSapActionItem(uri: Uri): ActionHandler = NavigationHandler(uri.toString())
    }
}
