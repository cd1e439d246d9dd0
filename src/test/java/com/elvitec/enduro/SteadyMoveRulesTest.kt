/*
 * Checks which order a SteadyController screen builds from the wheel buttons held at once: one
 * button, a pair on one side, a diagonal, and nothing after a slide-off or a cancel. reply()
 * answers with status 55 and returns the order written 600 ms later.
 */
package com.elvitec.enduro

import android.view.MotionEvent
import android.view.View
import android.widget.ToggleButton
import box.BoxStandIn
import com.elvitec.enduro.ui.SteadyController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SteadyMoveRulesTest {

    @Test
    fun pairsDiagonalsNoDirectionAndSlidingOff() {
        val box = BoxStandIn("C8:FD:19:4A:10:12", "Steady-12")
        val activity = openControl(SteadyController::class.java, box).get()
        fun reply(): String {
            box.send(statusFrame("55"))
            runFor(600)
            return orderOf(box.written.last())
        }
        val frontLeft = activity.findViewById<View>(R.id.frontLeft)
        val frontRight = activity.findViewById<View>(R.id.frontRight)
        val behindRight = activity.findViewById<View>(R.id.behindRight)

        // frontLeft stays held from here until its UP below, so the next press forms a pair with
        // it.
        touch(frontLeft, MotionEvent.ACTION_DOWN)
        assertEquals("EE", reply())
        assertEquals("Please check the UP(↑) or DOWN(↓) button first", ShadowToast.getTextOfLatestToast())

        // Clicking DOWN unchecks UP, leaving only DOWN chosen.
        activity.findViewById<ToggleButton>(R.id.upBtn).performClick()
        activity.findViewById<ToggleButton>(R.id.downBtn).performClick()
        assertFalse(activity.findViewById<ToggleButton>(R.id.upBtn).isChecked)
        touch(frontRight, MotionEvent.ACTION_DOWN)
        assertEquals("08", reply()) // the front pair, DOWN
        touch(frontLeft, MotionEvent.ACTION_UP)
        touch(behindRight, MotionEvent.ACTION_DOWN)
        assertEquals("07", reply()) // the right pair
        touch(frontRight, MotionEvent.ACTION_UP)
        touch(frontLeft, MotionEvent.ACTION_DOWN)
        runFor(300)
        // frontLeft with behindRight is a diagonal, so poll 55 is written again instead of a move.
        assertEquals("55", reply()) // a diagonal pair polls again

        touch(frontLeft, MotionEvent.ACTION_MOVE, x = -10f)
        assertEquals("03", reply()) // sliding off released frontLeft
        touch(behindRight, MotionEvent.ACTION_UP)
        assertEquals("EE", reply())
        // Alone with DOWN, frontLeft gives 04, where the same button with UP gives 14 in
        // SteadyControllerTest.
        touch(frontLeft, MotionEvent.ACTION_DOWN)
        assertEquals("04", reply())
        touch(frontLeft, MotionEvent.ACTION_CANCEL) // a parent took the gesture
        assertEquals("EE", reply())
        assertTrue(activity.findViewById<View>(R.id.help).isEnabled)
    }
}
