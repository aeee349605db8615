package com.lanmetra.thechurchapp.handlers.playlist

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.lanmetra.thechurchapp.TheChurchApp

/**
 * A media item of a playlist, kept in the library under its download key
 */
class PlaylistItem(val downloadKey: String) {

    enum class DownloadState { UNKNOWN, DOWNLOAD_PENDING, DOWNLOAD_IN_PROGRESS, DOWNLOAD_COMPLETE }

    /**
     * A change sends the local broadcast mediaDownloadEvent with this item's download key
     */
    var downloadState = DownloadState.UNKNOWN
        set(value) {
            field = value
            LocalBroadcastManager.getInstance(TheChurchApp.getContext())
                .sendBroadcast(Intent("mediaDownloadEvent").putExtra("downloadKey", downloadKey))
        }
}
