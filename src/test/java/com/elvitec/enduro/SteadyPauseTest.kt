package com.elvitec.enduro

import android.app.AlertDialog
import android.view.KeyEvent
import android.view.View
import box.BoxStandIn
import com.elvitec.enduro.ui.SteadyController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SteadyPauseTest {

    @Test
    fun pauseDisconnectsAndADoubleClickOnResumeReconnects() {
        val box = BoxStandIn("C8:FD:19:4A:10:15", "Steady-15")
        val controller = openControl(SteadyController::class.java, box)
        val activity = controller.get()
        controller.pause()
        runUntil { !box.connected }
        assertEquals("AA", orderOf(box.written.last()))
        val count = box.written.size
        runFor(700)
        assertFalse(box.connected)
        assertEquals(count, box.written.size)

        controller.resume()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        val start = dialog.findViewById<View>(R.id.startButton)
        start.performClick()
        assertEquals("Double-click to continue", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)
        start.performClick()
        assertFalse(dialog.isShowing)
        runUntil { box.connected && box.written.size > count }
        assertTrue(box.connected)
        assertTrue(box.written.size > count)

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertEquals(activity.getString(R.string.exit_touch_again), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertTrue(activity.isFinishing)
    }
}
