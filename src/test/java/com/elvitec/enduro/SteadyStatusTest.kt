/*
 * Feeds status frames to a SteadyController screen. The connection icon animates when no valid
 * frame has come for 2 s. Voltage statuses set the text and image, three odd frames change
 * nothing, and alarm statuses animate the voltage image. It ends with the inactivity watchdog,
 * driven by moving lastOperateTimeMills into the past.
 */
package com.elvitec.enduro

import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import box.BoxStandIn
import com.elvitec.enduro.ui.SteadyController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SteadyStatusTest {

    @Test
    fun voltageAlarmsBadFramesKeepAliveAndTheWatchdogs() {
        val box = BoxStandIn("C8:FD:19:4A:10:14", "Steady-14")
        val activity = openControl(SteadyController::class.java, box).get()
        val voltage = activity.findViewById<ImageView>(R.id.voltage)
        val voltageText = activity.findViewById<TextView>(R.id.voltageText)
        val connectStatus = activity.findViewById<ImageView>(R.id.connectStatus)
        runFor(2000)
        assertNotNull(connectStatus.animation) // no valid frame for 2 s

        box.send(statusFrame("64"))
        runFor(600)
        assertEquals("15.0V", voltageText.text.toString())
        assertEquals(R.drawable.voltage, shadowOf(voltage.drawable).createdFromResId)
        assertNull(connectStatus.animation)
        // None of these three changes the voltage: status 2E, a status-50 frame without its FF
        // tail, and one whose two characters after the status, where the crc begins, are
        // overwritten with 00.
        box.send(statusFrame("2E"))
        box.send(statusFrame("50").dropLast(2))
        box.send(statusFrame("50").replaceRange(14, 16, "00"))
        runFor(100)
        assertEquals("15.0V", voltageText.text.toString())

        // Statuses 84, 85 and 86 each swap in an alarm image, blank the voltage text and start an
        // animation.
        for ((status, image) in listOf("84" to R.drawable.btn_low, "85" to R.drawable.btn_high, "86" to R.drawable.overload)) {
            box.send(statusFrame(status))
            runFor(100)
            assertEquals(image, shadowOf(voltage.drawable).createdFromResId)
            assertEquals("", voltageText.text.toString())
            assertNotNull(voltage.animation)
        }

        box.send(statusFrame("8A")) // asks for a poll
        runFor(600)
        assertEquals("55", orderOf(box.written.last()))
        box.send(statusFrame("14")) // acknowledges a move
        runFor(600)
        assertEquals("EE", orderOf(box.written.last()))

        box.send(statusFrame("80")) // idle: every 8th frame is a keep-alive
        runFor(2500)
        // After status 80, all of the last 8 frames but one are EE, and that one is keep-alive 33.
        val since = box.written.takeLast(8).map { orderOf(it) }
        assertEquals(listOf("33"), since.filter { it != "EE" })
        touch(activity.findViewById<View>(R.id.frontLeft), MotionEvent.ACTION_DOWN) // the poll waits for the box, keep-alive or not
        runFor(2500)
        assertEquals(listOf("55"), box.written.takeLast(7).map { orderOf(it) }.distinct())
        touch(activity.findViewById<View>(R.id.frontLeft), MotionEvent.ACTION_UP)
        assertNull(voltage.animation)

        // 121 s since the last operation is past two minutes, so within 2.2 s of looper time the
        // warning toast shows. 181 s is past three minutes, and the screen finishes.
        activity.lastOperateTimeMills = System.currentTimeMillis() - 121_000
        runFor(2200)
        assertEquals("No operation for 2 minutes,will exit in 1 minute", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.lastOperateTimeMills = System.currentTimeMillis() - 181_000
        runFor(2200)
        assertTrue(activity.isFinishing)
    }
}
