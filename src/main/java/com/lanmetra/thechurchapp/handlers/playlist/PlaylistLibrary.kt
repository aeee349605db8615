package com.lanmetra.thechurchapp.handlers.playlist

/**
 * The playlist items by download key
 */
object PlaylistLibrary {
    private val items = HashMap<String, PlaylistItem>()

    fun add(item: PlaylistItem) {
        items[item.downloadKey] = item
    }

    fun getItem(key: String?) = items[key]
}
