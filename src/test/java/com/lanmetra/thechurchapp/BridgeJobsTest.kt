/*
 * Checks the bridge's React methods by area. Each test starts the launcher page through AppFixture
 * and calls the bridge as JS would. It then runs the main looper with idle, so that posted work
 * and local broadcasts land. Results are read from callback answers, the last started intent, the
 * page's views and window, or the events that the fixture's JS listener collects.
 */
package com.lanmetra.thechurchapp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN
import android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
import androidx.core.view.GravityCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem.DownloadState
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary
import com.lanmetra.thechurchapp.s_K3Z84X.R
import com.lanmetra.util.ApplicationInstance
import com.lanmetra.util.Auth
import com.lanmetra.util.Header
import com.lanmetra.util.PushTokenHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class AuthJobsTest : AppFixture() {
    /**
     * The root instance is also the current one, so this is the auth that ActionHandler and
     * UrlUtils read.
     */
    private val authManager = ApplicationInstance.getRootInstance().authManager

    /**
     * Signing in broadcasts authProviderEvent; of the two headers only the Authorization value is
     * expected back from getAccessToken.
     */
    private fun signIn() = authManager.update(Auth(listOf(Header("Accept", "json"), Header("Authorization", "Bearer 1"))))

    @Test
    fun getAccessTokenGivesTheAuthorizationHeader() {
        start()
        // start() leaves nobody signed in, so the answer is null.
        assertNull(answer(bridge::getAccessToken))
        signIn()
        assertEquals("Bearer 1", answer(bridge::getAccessToken))
    }

    @Test
    fun getHeadersGivesTheAuthsHeadersAsJson() {
        start()
        assertEquals("{}", answer(bridge::getHeaders))
        signIn()
        assertEquals("""{"Accept":"json","Authorization":"Bearer 1"}""", answer(bridge::getHeaders))
    }

    @Test
    fun promptLoginSignsOut() {
        start()
        signIn()
        // promptLogin is expected to end in sign-out; idle first runs any main-thread work that it
        // posted.
        bridge.promptLogin()
        idle()
        assertNull(authManager.currentAuth())
    }

    @Test
    fun authFailedDropsTheSignedInAuthAndTellsJsOnce() {
        start()
        signIn()
        // The launcher page carries no ActionHandler, so a sap link opens a page that does; as it
        // resumes, BaseActivity makes it the React context's current activity.
        bridge.dispatchLink("sap://page")
        openStartedPage()
        idle()
        bridge.authFailed(jsMap("status" to 401.0, "url" to "https://example.org/api"))
        idle()
        assertNull(authManager.currentAuth())
        // Another update to nobody broadcasts again, yet JS must have heard of the change only
        // once, as AuthorizationChanged with a null token.
        authManager.update(null)
        idle()
        assertEquals(listOf("AuthorizationChanged" to mapOf("token" to null)), events)
    }

    @Test
    fun authFailedWithNobodySignedInIsAnError() {
        var error: String? = null
        start()
        // LocalBroadcastManager is one per app, so this receiver hears the AuthManager's
        // broadcast.
        LocalBroadcastManager.getInstance(activity).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // The error extra holds bytes; a broadcast without it leaves error null.
                error = intent.getByteArrayExtra("error")?.let(::String)
            }
        }, IntentFilter("authProviderEvent"))
        bridge.dispatchLink("sap://page")
        openStartedPage()
        // The expected text follows ActionHandler's "<status> <url>" format, with the JS number
        // 401.0 reading as 401.
        bridge.authFailed(jsMap("status" to 401.0, "url" to "https://example.org/api"))
        idle()
        assertEquals("401 https://example.org/api", error)
        // The error reaches JS as AuthorizationError with an empty map, and no
        // AuthorizationChanged comes with it.
        assertEquals(listOf("AuthorizationError" to emptyMap<String, Any>()), events)
    }
}

class NavigationJobsTest : AppFixture() {
    /**
     * nextStartedActivity removes the intent it returns, so each check sees only what started
     * since the last one.
     */
    private fun startedLink() = shadowOf(activity.application).nextStartedActivity?.let { it.action to it.dataString }

    @Test
    fun dispatchActionOpensAPageOrALink() {
        start()
        // A sap URL opens a page whose intent carries the handler, so the new page's actionHandler
        // has the same url.
        bridge.dispatchAction(jsMap("url" to "sap://page/1"))
        idle()
        assertEquals("sap://page/1", openStartedPage().actionHandler?.url)
        bridge.dispatchAction(jsMap("url" to "https://example.org/"))
        idle()
        assertEquals(Intent.ACTION_VIEW to "https://example.org/", startedLink())
    }

    @Test
    fun dispatchLinkOpensSapAndWebLinksOnly() {
        start()
        // mailto is neither sap nor http(s), so nothing starts.
        bridge.dispatchLink("mailto:a@b")
        assertNull(startedLink())
        // No idle here: dispatchLink must start the intent before it returns.
        bridge.dispatchLink("http://example.org/")
        assertEquals(Intent.ACTION_VIEW to "http://example.org/", startedLink())
        bridge.dispatchLink("sap://page/2")
        assertEquals("sap://page/2", openStartedPage().actionHandler?.url)
    }

    @Test
    fun dismissFinishesThePageOnScreen() {
        start()
        bridge.dismiss()
        idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun setTopBarStyleColoursTheToolbar() {
        start()
        val toolbar = activity.findViewById<View>(R.id.main_toolbar)!!
        // After applyBarStyle the background is a ColorDrawable, so the cast holds.
        fun color() = (toolbar.background as ColorDrawable).color
        bridge.setTopBarStyle("""{"backgroundColor":"#aa0000","foregroundColor":"#ffffff"}""", false)
        idle()
        assertEquals(0xFFAA0000.toInt(), color())
        // Unparsable JSON is expected to fall back to the theme's primary colour.
        bridge.setTopBarStyle("{", false)
        idle()
        assertEquals(0xFF336699.toInt(), color())
        bridge.setTopBarStyle("""{"backgroundColor":"#00aa00"}""", true)
        // One task starts the fade, so the colour is not yet green; idle then runs the fade's
        // frames to the end.
        shadowOf(Looper.getMainLooper()).runOneTask()
        assertNotEquals(0xFF00AA00.toInt(), color())
        idle()
        assertEquals(0xFF00AA00.toInt(), color())
        bridge.setTopBarStyle(null, false)
        idle()
        assertEquals(0xFF00AA00.toInt(), color())
    }
}

class MediaJobsTest : AppFixture() {
    @Test
    fun getMediaDownloadStateReportsTheItemsState() {
        start()
        // Registers the item under its download key, so that the bridge can look it up.
        val item = PlaylistItem("hymn").also(PlaylistLibrary::add)
        fun state(key: String?) = answer { bridge.getMediaDownloadState(key, it) }
        // UNKNOWN reads as none, pending and in-progress both read as in_progress, and complete
        // reads as completed; an unknown or null key also gives none.
        assertEquals("none", state("hymn"))
        item.downloadState = DownloadState.DOWNLOAD_PENDING
        assertEquals("in_progress", state("hymn"))
        item.downloadState = DownloadState.DOWNLOAD_IN_PROGRESS
        assertEquals("in_progress", state("hymn"))
        item.downloadState = DownloadState.DOWNLOAD_COMPLETE
        assertEquals("completed", state("hymn"))
        assertEquals("none", state("unknown"))
        assertEquals("none", state(null))
    }

    @Test
    fun aChangeOfDownloadStateReachesJs() {
        start()
        // idle delivers the setter's mediaDownloadEvent; JS should then get DownloadStatusChanged
        // with the status and the key.
        PlaylistItem("sermon").also(PlaylistLibrary::add).downloadState = DownloadState.DOWNLOAD_COMPLETE
        idle()
        assertEquals(listOf("DownloadStatusChanged" to mapOf("status" to "completed", "key" to "sermon")), events)
    }
}

class ScreenJobsTest : AppFixture() {
    @Test
    fun barHeightsAreInDpAndZeroWithoutAPage() {
        start()
        // Both bars are expected at 56 in dp, not in pixels.
        assertEquals(56, answer(bridge::getTopBarHeight))
        assertEquals(56, answer(bridge::getBottomBarHeight))
        // Resuming null clears the context's current activity, so both heights fall to 0.
        reactInstanceManager.onHostResume(null)
        assertEquals(0, answer(bridge::getTopBarHeight))
        assertEquals(0, answer(bridge::getBottomBarHeight))
    }

    @Test
    fun getThemeIsDarkForTheDarkPalette() {
        start()
        // The default configuration gives the dark palette; the night qualifier on the next test
        // gives the light one.
        assertEquals("dark", answer(bridge::getTheme))
    }

    @Test
    @Config(qualifiers = "night")
    fun getThemeIsLightForTheLightPalette() {
        start()
        assertEquals("light", answer(bridge::getTheme))
    }

    @Test
    fun setCustomStatusBarStyleColoursBothBarsWithReadableIcons() {
        start()
        val window = activity.window
        val bars = WindowInsetsControllerCompat(window, window.decorView)
        // Under dark, both bars turn white with dark icons, which is what a light appearance
        // means.
        bridge.setCustomStatusBarStyle("dark")
        idle()
        assertEquals(listOf(Color.WHITE, Color.WHITE), listOf(window.statusBarColor, window.navigationBarColor))
        assertTrue(bars.isAppearanceLightStatusBars && bars.isAppearanceLightNavigationBars)
        bridge.setCustomStatusBarStyle("light")
        idle()
        assertEquals(listOf(Color.BLACK, Color.BLACK), listOf(window.statusBarColor, window.navigationBarColor))
        assertFalse(bars.isAppearanceLightStatusBars || bars.isAppearanceLightNavigationBars)
    }

    @Test
    fun setNavigationBarVisibilityHidesTheActionBarOnlyOnFalse() {
        start()
        // Only false hides the action bar; null shows it again.
        bridge.setNavigationBarVisibility(false, null)
        idle()
        assertFalse(activity.supportActionBar!!.isShowing)
        bridge.setNavigationBarVisibility(null, null)
        idle()
        assertTrue(activity.supportActionBar!!.isShowing)
    }

    @Test
    fun setStatusBarVisibilitySwapsTheFullscreenFlags() {
        start()
        // Masks out all but the two fullscreen flags, so other window flags don't affect the
        // checks.
        fun flags() = activity.window.attributes.flags and (FLAG_FULLSCREEN or FLAG_FORCE_NOT_FULLSCREEN)
        fun layoutFullscreen() = activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        // Hiding sets FLAG_FULLSCREEN and the layout-fullscreen flag; showing swaps in
        // FLAG_FORCE_NOT_FULLSCREEN and clears it.
        bridge.setStatusBarVisibility(false, null)
        idle()
        assertEquals(FLAG_FULLSCREEN, flags())
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN, layoutFullscreen())
        bridge.setStatusBarVisibility(true, null)
        idle()
        assertEquals(FLAG_FORCE_NOT_FULLSCREEN, flags())
        assertEquals(0, layoutFullscreen())
    }

    @Test
    fun setTabBarVisibilityHidesTheTabBarOnlyOnFalse() {
        start()
        val tabBar = activity.findViewById<View>(R.id.bottom_tabbar)!!
        bridge.setTabBarVisibility(false, null)
        idle()
        assertEquals(View.GONE, tabBar.visibility)
        bridge.setTabBarVisibility(null, null)
        idle()
        assertEquals(View.VISIBLE, tabBar.visibility)
    }

    @Test
    fun showPopupMessageShowsAToast() {
        start()
        bridge.showPopupMessage("Welcome")
        idle()
        assertEquals("Welcome", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun toggleAppMenuOpensTheAppMenu() {
        start()
        val drawer = activity.findViewById<DrawerLayout>(R.id.main_drawer_layout)!!
        bridge.toggleAppMenu()
        // Moves the clock on by a second, so that delayed main-thread work falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The drawer slides in as it is drawn, and nothing draws here
        drawer.computeScroll()
        idle()
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
    }
}

class ServiceJobsTest : AppFixture() {
    @Test
    fun sendModuleCommandStartsReactWhenNoneRunsAndDeliversOnce() {
        // With no start() here, no page and no context exist yet; this listener hears the context
        // once React builds it.
        reactInstanceManager.addReactInstanceEventListener(::listenAsJs)
        // A null command is expected to be dropped, and each map to be delivered once, in order,
        // as ModuleCommand.
        ReactPlatformBridge.sendModuleCommand(null)
        ReactPlatformBridge.sendModuleCommand(hashMapOf("open" to "chat"))
        ReactPlatformBridge.sendModuleCommand(hashMapOf())
        idle()
        assertEquals(
            listOf("ModuleCommand" to mapOf("moduleCommand" to mapOf("open" to "chat")), "ModuleCommand" to mapOf("moduleCommand" to mapOf<String, Any>())),
            events
        )
    }

    @Test
    fun getPushTokenGivesTheLastTokenHandedOver() {
        start()
        assertNull(answer(bridge::getPushToken))
        PushTokenHelper.onNewToken("token-1")
        assertEquals("token-1", answer(bridge::getPushToken))
    }

    @Test
    fun logEventLogsTheEventWithItsProperties() {
        start()
        bridge.logEvent("play", jsMap("id" to "7"))
        // Analytics logs "<event> <properties>" under the tag Analytics, and the properties print
        // as {id=7}.
        assertEquals("play {id=7}", ShadowLog.getLogsForTag("Analytics").last().msg)
    }

    @Test
    fun updateChatTotalUnreadNumberBadgesTheChatTab() {
        start()
        val tabBar = activity.findViewById<BottomNavigationView>(R.id.bottom_tabbar)!!
        // 3 puts a badge of 3 on the chat tab; 0 removes the badge, so getBadge gives null.
        bridge.updateChatTotalUnreadNumber(3)
        idle()
        assertEquals(3, tabBar.getBadge(R.id.tab_chat)?.number)
        bridge.updateChatTotalUnreadNumber(0)
        idle()
        assertNull(tabBar.getBadge(R.id.tab_chat))
    }
}
