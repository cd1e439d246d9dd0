/*
 * Confirms that the plain Enduro activity gives the same controls as the EM505 Enduro mode. The
 * checks cover the same frame prefix, order 27 while down-left is held and AA once it is released.
 * A status 64 in a frame with header 0301 reads as 15.0V.
 */
package com.elvitec.enduro

import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import box.BoxStandIn
import com.elvitec.enduro.ui.EnduroController
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EnduroControllerTest {

    @Test
    fun anEnduroBoxGetsTheEnduroControls() {
        val box = BoxStandIn("C8:FD:19:4A:10:24", "Enduro-24")
        val activity = openControl(EnduroController::class.java, box).get()
        assertEquals("550301380356", box.written.last().substring(0, 12))
        val downLeft = activity.findViewById<View>(R.id.downleftBtn)
        touch(downLeft, MotionEvent.ACTION_DOWN)
        runFor(600)
        assertEquals("27", orderOf(box.written.last()))
        touch(downLeft, MotionEvent.ACTION_UP)
        runFor(600)
        assertEquals("AA", orderOf(box.written.last()))
        // The reply uses header 0301, the same as in the EM505 tests.
        box.send(statusFrame("64", header = "0301"))
        runFor(100)
        assertEquals("15.0V", activity.findViewById<TextView>(R.id.voltageText).text.toString())
    }
}
