/*
 * A React Native module that connects the JavaScript layer to Android screens, auth, media
 * downloads and analytics. JS calls the @ReactMethod functions to read values, which come back
 * through a Callback, or to change the UI; UI changes are posted to the main looper and act on
 * whatever activity is current when they run. Native events reach JS through the device event
 * emitter. The download receiver lives from construction to invalidate(), the auth receiver is
 * armed by authFailed and removed by the first auth broadcast, and the static sendModuleCommand
 * can start the React context itself before delivering its event.
 */
package com.lanmetra.thechurchapp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.drawerlayout.widget.DrawerLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.facebook.react.ReactInstanceManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.lanmetra.thechurchapp.handlers.blockPage.BlockPageActivity
import com.lanmetra.thechurchapp.handlers.common.ActionHandler
import com.lanmetra.thechurchapp.handlers.common.BarStyle
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary
import com.lanmetra.thechurchapp.s_K3Z84X.R
import com.lanmetra.util.Analytics
import com.lanmetra.util.ApplicationInstance
import com.lanmetra.util.ColorUtils
import com.lanmetra.util.ChatUnreadHelper
import com.lanmetra.util.DisplayUtils
import com.lanmetra.util.PushTokenHelper
import com.lanmetra.util.SystemBars
import com.lanmetra.util.UrlUtils

class ReactPlatformBridge(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    var handler: NavigationHandler? = null

    companion object {
        private const val TAG = "ReactPlatformBridge"

        /**
         * Maps a download state to one of three strings JS understands: COMPLETE gives
         * "completed", IN_PROGRESS and PENDING both give "in_progress", and every other state,
         * including UNKNOWN, gives "none".
         */
        private fun statusOf(state: PlaylistItem.DownloadState): String =
            when (state) {
                PlaylistItem.DownloadState.DOWNLOAD_COMPLETE -> "completed"
                PlaylistItem.DownloadState.DOWNLOAD_IN_PROGRESS,
                PlaylistItem.DownloadState.DOWNLOAD_PENDING -> "in_progress"
                else -> "none"
            }

        /** Emit a `ModuleCommand` event wrapping [params] as `{ moduleCommand }` to JS,
         *  starting the React context if it isn't already running. */
        fun sendModuleCommand(params: HashMap<String, String>?) {
            // A null map is dropped silently, so no event is emitted at all.
            if (params == null) return

            // Each entry is copied as a string, so {"screen": "home"} is emitted as
            // {moduleCommand: {screen: "home"}}.
            val stringParams = Arguments.createMap().apply {
                for ((k, v) in params) {
                    putString(k, v)
                }
            }

            val wrapped = Arguments.createMap().apply {
                putMap("moduleCommand", stringParams)
            }

            // The application context is cast to TheChurchApp to reach its React host; any other
            // application type throws here.
            val reactNativeHost = (TheChurchApp.getContext() as TheChurchApp).reactNativeHost
            val reactInstanceManager = reactNativeHost.reactInstanceManager
            val context = reactInstanceManager.currentReactContext

            // With no live context, a one-shot listener delivers the event once the context exists
            // and then removes itself, so a later context re-creation does not resend it.
            if (context == null) {
                val listener = object : ReactInstanceManager.ReactInstanceEventListener {
                    override fun onReactContextInitialized(newCtx: ReactContext) {
                        emit(newCtx, "ModuleCommand", wrapped)
                        reactInstanceManager.removeReactInstanceEventListener(this)
                    }
                }
                reactInstanceManager.addReactInstanceEventListener(listener)
                // Creation is started only if nobody has started it yet; if it is already under
                // way, the listener registered above still catches the result.
                if (!reactInstanceManager.hasStartedCreatingInitialContext()) {
                    reactInstanceManager.createReactContextInBackground()
                }
            } else {
                emit(context, "ModuleCommand", wrapped)
            }
        }

        /**
         * Sends a named event with its payload to JS listeners through the device event emitter of
         * the given context.
         */
        private fun emit(context: ReactContext, event: String, value: WritableMap) {
            context
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(event, value)
        }
    }

    /**
     * JS finds this module under this name in NativeModules.
     */
    override fun getName() = "ReactPlatformBridge"

    /**
     * A broadcast receiver for listening for authentication changes
     */
    private val AUTH_PROVIDER_RECEIVER = object : BroadcastReceiver() {
        // Runs only while registered, which happens after authFailed.
        override fun onReceive(context: Context, intent: Intent) {
            authChangedEventReceived(intent)
        }
    }

    /**
     * Listener for auth change events
     */
    fun authChangedEventReceived(intent: Intent) {
        // The receiver unregisters itself first, so each authFailed call yields at most one
        // AuthorizationChanged or AuthorizationError event.
        unregisterAuthReceiver()

        val provider = ApplicationInstance.getCurrentInstance().authManager
        val auth = provider.currentAuth()

        // Only whether the "error" extra is present matters; its bytes are never read.
        val error: ByteArray? = intent.getByteArrayExtra("error")

        if (error == null) {
            // Takes the value of the first header named exactly "Authorization". The token stays
            // null when there is no current auth or no such header, and JS then receives a null
            // token.
            var authToken: String? = null
            auth?.headers()?.let { headers ->
                for (h in headers) {
                    if (h.name() == "Authorization") {
                        authToken = h.value()
                        break
                    }
                }
            }
            emit(reactApplicationContext, "AuthorizationChanged", Arguments.createMap().apply {
                putString("token", authToken)
            })
        } else {
            emit(reactApplicationContext, "AuthorizationError", Arguments.createMap())
        }
    }

    /**
     * A broadcast receiver for listening for media download events
     */
    private val MEDIA_DOWNLOAD_EVENT_RECEIVER = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Forwards every "mediaDownloadEvent" broadcast while the module is alive.
            mediaDownloadEventReceived(intent)
        }
    }

    /**
     * The download receiver is registered when the module is constructed, so download broadcasts
     * reach JS until React invalidates this instance.
     */
    init {
        // Registered for the module's whole lifetime; invalidate() undoes it.
        LocalBroadcastManager.getInstance(TheChurchApp.getContext()).registerReceiver(
            MEDIA_DOWNLOAD_EVENT_RECEIVER,
            IntentFilter("mediaDownloadEvent")
        )
    }

    override fun invalidate() {
        // Only the download receiver is unregistered here.
        LocalBroadcastManager.getInstance(TheChurchApp.getContext()).unregisterReceiver(MEDIA_DOWNLOAD_EVENT_RECEIVER)
    }

    /**
     * Listener for media download events
     */
    fun mediaDownloadEventReceived(intent: Intent) {
        // Re-reads the item's current state from the library instead of trusting the broadcast. A
        // key with no library item reports "none".
        val downloadKey = intent.getStringExtra("downloadKey")
        val data = Arguments.createMap().apply {
            val downloadState =
                PlaylistLibrary.getItem(downloadKey)?.downloadState ?: PlaylistItem.DownloadState.UNKNOWN
            putString("status", statusOf(downloadState))
            putString("key", downloadKey)
        }
        emit(reactApplicationContext, "DownloadStatusChanged", data)
    }

    /**
     * Called by React when a request was rejected as unauthorized
     */
    @ReactMethod
    fun authFailed(data: ReadableMap) {
        // The auth receiver is armed before the error is handed on, so an auth broadcast caused by
        // handling it is not missed.
        registerAuthReceiver()

        Log.e(TAG, "authFailed()")

        val headers = HashMap<String, String>().apply {
            // JS numbers arrive as doubles, so a status of 401.0 is stored as "401". A missing
            // "url" key throws.
            put("status", data.getDouble("status").toInt().toString())
            put("url", data.getString("url")!!)
        }

        // Needs the current activity to be a FragmentHostActivity; a null activity or a null
        // actionHandler does nothing.
        currentActivity?.let { activity ->
            (activity as FragmentHostActivity).actionHandler?.let { handler ->
                handler.handleAuthErrorResponse(headers)
            }
        }
    }

    /**
     * Called by React to close the current modal
     */
    @ReactMethod
    fun dismiss() {
        // The finish is posted to the main looper, and the activity is looked up only when the
        // runnable runs, not when JS makes the call.
        Handler(TheChurchApp.getContext().mainLooper).post(object : Runnable {
            override fun run() {
                Log.e(TAG, "dismiss()")

                currentActivity?.let { activity ->
                    activity.finish()
                }
            }
        })
    }

    /**
     * Called by React to dispatch actions
     */
    @ReactMethod
    fun dispatchAction(action: ReadableMap?) {
        Handler(TheChurchApp.getContext().mainLooper).post(object : Runnable {
            override fun run() {
                try {
                    // The action map becomes JSON and is wrapped as a one-element array, so
                    // {"type":"x"} becomes [{"type":"x"}]; a null action becomes "[null]".
                    val gson = GsonBuilder().create()
                    val json = action?.toHashMap().let(gson::toJson)
                    val actionItemJson = String.format("[%s]", json)
                    val handler = ActionHandler.CreateHandler(actionItemJson)
                    // Only handlers that navigate have any effect; other handler types are
                    // discarded, and any exception is logged and swallowed.
                    if (handler is NavigationHandler) {
                        handler.navigate(currentActivity)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "dispatchAction()", e)
                }
            }
        })
    }

    /**
     * Called by react to dispatch SAP links
     */
    @ReactMethod
    fun dispatchLink(link: String) {
        // Unlike dispatchAction, this runs on the calling thread. URIs that are neither SAP nor
        // link URIs are ignored.
        val uri = Uri.parse(link)
        if (UrlUtils.isSapUri(uri) || UrlUtils.isLinkUri(uri)) {
            ActionHandler.createSapActionItem(uri).let { item ->
                if (item is NavigationHandler) {
                    item.navigate(currentActivity)
                }
            }
        }
    }

    /**
     * Called by React to access the current users auth token
     */
    @ReactMethod
    fun getAccessToken(callback: Callback) {
        // Uses the same first-"Authorization"-header lookup as authChangedEventReceived; JS gets
        // null when nobody is signed in.
        val provider = ApplicationInstance.getCurrentInstance().authManager
        val auth = provider.currentAuth()

        var authToken: String? = null
        auth?.headers()?.let { headers ->
            for (h in headers) {
                if (h.name() == "Authorization") {
                    authToken = h.value()
                    break
                }
            }
        }

        callback.invoke(authToken)
    }

    /**
     * Called by react to get the height of the bottom tabbar
     */
    @ReactMethod
    fun getBottomBarHeight(callback: Callback) {
        val bottomBar = currentActivity?.findViewById<View>(R.id.bottom_tabbar)
        // Pixels are divided by density and truncated to dp, so 168 px at density 3.0 gives 56. It
        // returns 0 when there is no activity or no tab bar view.
        val height = if (bottomBar != null) (bottomBar.height / DisplayUtils.displayMetrics().density).toInt() else 0
        callback.invoke(height)
    }

    /**
     * Called by react to get all the headers used for web requests
     */
    @ReactMethod
    fun getHeaders(callback: Callback) {
        val headers = UrlUtils.headers()
        try {
            val gson = Gson()
            // The headers go to JS as one JSON string; if serialization throws, the callback
            // receives null instead.
            callback.invoke(gson.toJson(headers))
        } catch (e: Exception) {
            callback.invoke(null)
        }
    }

    /**
     * Called by react to get the download status of a media asset
     */
    @ReactMethod
    fun getMediaDownloadState(mediaKey: String?, callback: Callback) {
        // A key with no library item, including a null key that finds nothing, reports "none".
        val download = PlaylistLibrary.getItem(mediaKey)
        val state = download?.downloadState ?: PlaylistItem.DownloadState.UNKNOWN
        callback.invoke(statusOf(state))
    }

    /**
     * Called by react to get the notification push token
     */
    @ReactMethod
    fun getPushToken(callback: Callback) {
        callback.invoke(PushTokenHelper.token())
    }

    /**
     * Called by react to get the current theme
     */
    @ReactMethod
    fun getTheme(callback: Callback) {
        val theme = ApplicationInstance.getCurrentInstance()
            .displayOptions.getPalette("theme")

        // The answer comes from the palette's primary color as judged by ColorUtils.isDark against
        // white, not from any system night mode.
        callback.invoke(
            if (ColorUtils.isDark(theme.primaryColor, Color.WHITE))
                "dark"
            else
                "light"
        )
    }

    /**
     * Called by react to get the height of the top bar
     */
    @ReactMethod
    fun getTopBarHeight(callback: Callback) {
        // The toolbar's presence only decides between 0 and a value. The height comes from the
        // theme's actionBarSize in dp, so 168 px at density 3.0 gives 56. If the attribute does
        // not resolve, the result is 0.
        val height = if (currentActivity?.findViewById<View>(R.id.main_toolbar) != null) {
            val typedValue = TypedValue()
            if (
                TheChurchApp.getContext().theme.resolveAttribute(
                    android.R.attr.actionBarSize,
                    typedValue,
                    true
                )
            ) {
                (
                    TypedValue.complexToDimensionPixelSize(
                        typedValue.data,
                        TheChurchApp.getContext().resources.displayMetrics
                    ) / DisplayUtils.displayMetrics().density
                    ).toInt()
            } else {
                0
            }
        } else {
            0
        }
        callback.invoke(height)
    }

    /**
     * Called by react to log analytics events
     */
    @ReactMethod
    fun logEvent(event: String, properties: ReadableMap?) {
        // Properties may be null; otherwise they are passed as a plain HashMap.
        Analytics.logEvent(event, properties?.toHashMap())
    }

    /**
     * Called by React to prompt the user to log in
     */
    @ReactMethod
    fun promptLogin() {
        Handler(TheChurchApp.getContext().mainLooper).post(object : Runnable {
            override fun run() {
                // Uses the root instance rather than the current one. When nobody is signed in,
                // nothing happens.
                val instance = ApplicationInstance.getRootInstance()
                val provider = instance.authManager
                val auth = provider.currentAuth()
                if (auth != null) {
                    auth.logout(null, null, true, instance)
                }
            }
        })
    }

    /**
     * Register a receiver to try and get auth change notifications
     */
    protected fun registerAuthReceiver() {
        // Receives broadcasts sent under the "authProviderEvent" action until
        // unregisterAuthReceiver runs.
        LocalBroadcastManager.getInstance(TheChurchApp.getContext())
            .registerReceiver(AUTH_PROVIDER_RECEIVER, IntentFilter("authProviderEvent"))
    }

    /**
     * Not used on android.
     */
    @ReactMethod
    fun setAppMenuSwipeEnabled(enabled: Boolean?) {
        // do nothing with this one
    }

    /**
     * Called by react to change the status bar style
     */
    @ReactMethod
    fun setCustomStatusBarStyle(style: String) {
        // Any style other than exactly "dark" keeps white on black; "dark" gives black foreground
        // on a white background.
        var foregroundColor = Color.WHITE
        var backgroundColor = Color.BLACK
        if ("dark" == style) {
            foregroundColor = Color.BLACK
            backgroundColor = Color.WHITE
        }

        Handler(TheChurchApp.getContext().mainLooper).post(object : Runnable {
            override fun run() {
                // A null activity passes through this cast, but a non-null activity that is not a
                // BaseActivity throws inside the runnable.
                val activity = currentActivity as BaseActivity?

                SystemBars.Builder(activity).run {
                    setBackgroundColor(backgroundColor)
                    setForegroundColor(foregroundColor)
                    setGravity(Gravity.TOP)
                    show()
                }

                SystemBars.Builder(activity).run {
                    setBackgroundColor(backgroundColor)
                    setForegroundColor(foregroundColor)
                    setGravity(Gravity.BOTTOM)
                    show()
                }
            }
        })
    }

    /**
     * Called by react to change the navigation bar visibility
     * NOTE: the second argument is ignored
     */
    @ReactMethod
    fun setNavigationBarVisibility(visible: Boolean?, unused: Boolean?) {
        Handler(TheChurchApp.getContext().mainLooper).post(object : Runnable {
            override fun run() {
                // If the activity or its support action bar is missing, nothing happens.
                val activity = currentActivity as BaseActivity?
                val ab = activity?.supportActionBar
                if (ab != null) {
                    // Only an explicit false hides the bar; true or null shows it.
                    if (visible == false) {
                        ab.hide()
                    } else {
                        ab.show()
                    }
                }
            }
        })
    }

    /**
     * Called by react to change status bar visibility
     */
    @ReactMethod
    fun setStatusBarVisibility(visible: Boolean, unused: Boolean?) {
        Handler(TheChurchApp.getContext().mainLooper).post(object : Runnable {
            override fun run() {
                val activity = currentActivity as BaseActivity?

                val decorView = activity?.window?.decorView
                if (decorView != null) {
                    // Only the LAYOUT_FULLSCREEN bit is flipped; the other visibility flags
                    // already on the decor view are kept.
                    var uiOptions = decorView.systemUiVisibility
                    uiOptions = if (visible) {
                        uiOptions and View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN.inv()
                    } else {
                        uiOptions or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    }
                    decorView.systemUiVisibility = uiOptions
                }

                // FULLSCREEN and FORCE_NOT_FULLSCREEN are swapped as a pair, so at most one of
                // them is left set by this call.
                if (visible) {
                    activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                    activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
                } else {
                    activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
                    activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                }
            }
        })
    }

    /**
     * Called by react to change the bottom tabbar visibility
     * NOTE: the second argument is ignored
     */
    @ReactMethod
    fun setTabBarVisibility(visible: Boolean?, unused: Boolean?) {
        Handler(TheChurchApp.getContext().mainLooper).post(object : Runnable {
            override fun run() {
                val activity = currentActivity as BaseActivity?
                val bottomBar = activity?.findViewById<BottomNavigationView>(R.id.bottom_tabbar)
                if (bottomBar != null) {
                    // GONE removes the tab bar from layout, so getBottomBarHeight reports 0 height
                    // afterwards. A null value shows the bar.
                    if (visible == false) {
                        bottomBar.visibility = View.GONE
                    } else {
                        bottomBar.visibility = View.VISIBLE
                    }
                }
            }
        })
    }

    /**
     * Called by react to set the style of the top bar
     */
    @ReactMethod
    fun setTopBarStyle(barStyle: String?, animated: Boolean?) {
        Handler(TheChurchApp.getContext().mainLooper).post(object : Runnable {
            override fun run() {
                val activity = currentActivity
                // A null style or any screen other than BlockPageActivity ignores the request.
                if (barStyle != null && activity is BlockPageActivity) {
                    var style = BarStyle.DEFAULT
                    // Unparseable JSON falls back to BarStyle.DEFAULT rather than failing; a null
                    // animated flag counts as false.
                    try {
                        val gson = GsonBuilder().create()
                        style = gson.fromJson(barStyle, BarStyle::class.java)
                    } catch (ignored: Exception) {
                    }

                    activity.applyBarStyle(style, animated == true)
                }
            }
        })
    }

    /**
     * Called by react to show a popup message
     */
    @ReactMethod
    fun showPopupMessage(message: String) {
        Handler(TheChurchApp.getContext().mainLooper).post(object : Runnable {
            override fun run() {
                // The toast uses the application context, so it does not depend on a current
                // activity.
                Toast.makeText(
                    reactApplicationContext,
                    message,
                    Toast.LENGTH_LONG
                ).show()
            }
        })
    }

    /**
     * Called by react to toggle the app menu
     */
    @ReactMethod
    fun toggleAppMenu() {
        Handler(TheChurchApp.getContext().mainLooper).post(object : Runnable {
            override fun run() {
                Log.e(TAG, "toggleAppMenu()")

                // Opens the drawer at the start edge; nothing happens when there is no activity or
                // no drawer layout.
                val activity = currentActivity as BaseActivity?
                val drawer = activity?.findViewById<DrawerLayout>(R.id.main_drawer_layout)

                drawer?.openDrawer(Gravity.START)
            }
        })
    }

    /**
     * Remove the auth receiver
     */
    protected fun unregisterAuthReceiver() {
        LocalBroadcastManager.getInstance(TheChurchApp.getContext())
            .unregisterReceiver(AUTH_PROVIDER_RECEIVER)
    }

    /**
     * Set the badge number for unread chat messages
     */
    @ReactMethod
    fun updateChatTotalUnreadNumber(totalUnread: Int) {
        Handler(TheChurchApp.getContext().mainLooper).post(object : Runnable {
            override fun run() {
                // The unread total is set on the main thread, in the order the calls arrive.
                ChatUnreadHelper.setTotalUnreadNumber(totalUnread)
            }
        })
    }
}
