package com.lanmetra.util

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.lanmetra.thechurchapp.TheChurchApp
import com.lanmetra.thechurchapp.s_K3Z84X.R

object ChatUnreadHelper {
    /**
     * Shows the number on the chat tab of the tab bar on screen; 0 clears the badge
     */
    fun setTotalUnreadNumber(number: Int) {
        val reactContext = (TheChurchApp.getContext() as TheChurchApp).reactNativeHost.reactInstanceManager.currentReactContext
        val tabBar = reactContext?.currentActivity?.findViewById<BottomNavigationView>(R.id.bottom_tabbar) ?: return
        if (number > 0) {
            tabBar.getOrCreateBadge(R.id.tab_chat).number = number
        } else {
            tabBar.removeBadge(R.id.tab_chat)
        }
    }
}
