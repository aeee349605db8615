package com.lanmetra.thechurchapp.handlers.common

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.lanmetra.thechurchapp.handlers.blockPage.BlockPageActivity
import com.lanmetra.util.UrlUtils

/**
 * An action item that navigates: a SAP page opens as a new page carrying this handler, a link
 * opens in the browser
 */
class NavigationHandler(url: String) : ActionHandler(url) {

    fun navigate(activity: Activity?) {
        val uri = Uri.parse(url)
        activity?.startActivity(
            if (UrlUtils.isSapUri(uri)) {
                Intent(activity, BlockPageActivity::class.java).putExtra(EXTRA, this)
            } else {
                Intent(Intent.ACTION_VIEW, uri)
            }
        )
    }
}
