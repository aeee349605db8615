package com.lanmetra.util

import android.net.Uri

object UrlUtils {
    fun isSapUri(uri: Uri) = uri.scheme == "sap"

    fun isLinkUri(uri: Uri) = uri.scheme == "http" || uri.scheme == "https"

    /**
     * The current auth's headers for web requests, name to value
     */
    fun headers() = ApplicationInstance.getCurrentInstance().authManager.currentAuth()?.headers().orEmpty()
        .associate { it.name() to it.value() }
}
