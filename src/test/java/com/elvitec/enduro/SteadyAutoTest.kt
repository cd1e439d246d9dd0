/*
 * Drives the auto button of a SteadyController screen. A two-second hold with no direction picked
 * only warns, and a shorter hold does nothing. A full hold with UP writes a poll that becomes the
 * auto order once the box answers. A later status locks the wheel buttons and keeps the display on
 * until another status frees them.
 */
package com.elvitec.enduro

import android.content.Context
import android.os.Vibrator
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ToggleButton
import box.BoxStandIn
import com.elvitec.enduro.ui.SteadyController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SteadyAutoTest {

    @Test
    fun longPressOnAutoWithADirectionSendsTheAutoOrderAndAutoRunLocksTheWheels() {
        val box = BoxStandIn("C8:FD:19:4A:10:13", "Steady-13")
        val activity = openControl(SteadyController::class.java, box).get()
        val auto = activity.findViewById<View>(R.id.auto)
        val frontLeft = activity.findViewById<View>(R.id.frontLeft)
        val vibrator = shadowOf(activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)

        touch(auto, MotionEvent.ACTION_DOWN)
        runFor(2200)
        // With no direction chosen, the hold ends in a toast, and the order written last stays EE.
        touch(auto, MotionEvent.ACTION_UP)
        assertEquals("Please check the UP(↑) or DOWN(↓) button first", ShadowToast.getTextOfLatestToast())
        assertEquals("EE", orderOf(box.written.last()))
        assertEquals(500L, vibrator.milliseconds) // VibrateManager's buzz at the end of the hold

        activity.findViewById<ToggleButton>(R.id.upBtn).performClick()
        touch(auto, MotionEvent.ACTION_DOWN)
        runFor(1000)
        touch(auto, MotionEvent.ACTION_UP) // released early: no long press
        // The extra 1.3 s brings the time since the first DOWN past two seconds, so a long-press
        // timer still left from that press would show up here.
        runFor(1300)
        assertEquals("EE", orderOf(box.written.last()))
        touch(auto, MotionEvent.ACTION_DOWN)
        runFor(2100)
        touch(auto, MotionEvent.ACTION_UP)
        runFor(600)
        assertEquals("55", orderOf(box.written.last()))
        // Answering the 55 poll, with UP chosen, draws the auto order 11.
        box.send(statusFrame("55"))
        runFor(600)
        assertEquals("11", orderOf(box.written.last()))

        // Status 81 sets orders back to EE, disables frontLeft and keeps the screen on. Touching
        // frontLeft then still leaves EE as the last order.
        box.send(statusFrame("81"))
        runFor(600)
        assertEquals("EE", orderOf(box.written.last()))
        assertFalse(frontLeft.isEnabled)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        touch(frontLeft, MotionEvent.ACTION_DOWN)
        runFor(600)
        assertEquals("EE", orderOf(box.written.last()))

        // Status 80 undoes both: the wheel button is enabled again and FLAG_KEEP_SCREEN_ON is
        // cleared.
        box.send(statusFrame("80"))
        runFor(100)
        assertTrue(frontLeft.isEnabled)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON == 0)
    }
}
