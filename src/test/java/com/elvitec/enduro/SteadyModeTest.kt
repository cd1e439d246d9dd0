/*
 * Checks wheel presses on an EM505Controller screen in non-Enduro mode. There the first frame
 * begins 55, header 0301, phone token, order CC, and each press first writes poll AA. reply()
 * always answers with status AA and returns the order written 450 ms later.
 */
package com.elvitec.enduro

import android.preference.PreferenceManager
import android.view.MotionEvent
import android.view.View
import android.widget.ToggleButton
import box.BoxStandIn
import com.elvitec.enduro.ui.EM505Controller
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SteadyModeTest {

    @Test
    fun pressAsksWithAAAndTheReplyBuildsTheMove() {
        val box = BoxStandIn("C8:FD:19:4A:10:31", "EM505-31")
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("IsEnduro${box.mac}", false).commit()
        val activity = openControl(EM505Controller::class.java, box).get()
        fun view(id: Int) = activity.findViewById<View>(id)
        fun reply(): String {
            box.send(statusFrame("AA", header = "0301"))
            runFor(450)
            return orderOf(box.written.last())
        }
        assertEquals("550301380356CC", box.written.last().substring(0, 14))

        touch(view(R.id.frontLeft), MotionEvent.ACTION_DOWN)
        runFor(450)
        assertEquals("AA", orderOf(box.written.last()))
        // With no direction chosen, the answer to the poll draws CC and a toast.
        assertEquals("CC", reply())
        assertEquals("Please check the UP(↑) or DOWN(↓) button first", ShadowToast.getTextOfLatestToast())

        activity.findViewById<ToggleButton>(R.id.upBtn).performClick()
        // frontLeft is released and pressed again, so that the new press comes with UP checked.
        touch(view(R.id.frontLeft), MotionEvent.ACTION_UP)
        touch(view(R.id.frontLeft), MotionEvent.ACTION_DOWN)
        assertEquals("14", reply())
        // frontLeft is still held, so frontRight makes the front pair. Then frontRight is released
        // and behindRight makes a diagonal with frontLeft, which keeps polling.
        touch(view(R.id.frontRight), MotionEvent.ACTION_DOWN)
        assertEquals("18", reply()) // the front pair
        touch(view(R.id.frontRight), MotionEvent.ACTION_UP)
        touch(view(R.id.behindRight), MotionEvent.ACTION_DOWN)
        assertEquals("AA", reply()) // a diagonal pair
        // A MOVE to x = -10 lies outside frontLeft and counts as its release, which leaves
        // behindRight alone.
        touch(view(R.id.frontLeft), MotionEvent.ACTION_MOVE, x = -10f)
        assertEquals("13", reply()) // slid off frontLeft
        touch(view(R.id.behindRight), MotionEvent.ACTION_UP)
        assertEquals("CC", reply())
        touch(view(R.id.frontLeft), MotionEvent.ACTION_DOWN)
        assertEquals("14", reply())
        // CANCEL releases the button the same way UP does, and help stays enabled afterwards.
        touch(view(R.id.frontLeft), MotionEvent.ACTION_CANCEL) // a parent took the gesture
        assertEquals("CC", reply())
        assertTrue(view(R.id.help).isEnabled)
    }
}
