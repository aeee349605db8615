package com.lanmetra.thechurchapp

import com.lanmetra.thechurchapp.handlers.blockPage.BlockPageActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class AppStartTest : AppFixture() {
    @Test
    fun launcherComesUpWithTheBridgeRegistered() {
        val app = TheChurchApp.getContext()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)
        start()
        assertEquals(BlockPageActivity::class.java.name, launcher?.component?.className)
        assertSame(TheChurchApp.getContext(), activity.application)
        assertEquals("ReactPlatformBridge", bridge.getName())
        assertSame(activity, bridge.currentActivity)
    }
}
