/*
 * Maps every single direction button, and each tested pair or triple of held buttons, to the order
 * they write. After the box reports 2A, a press of up-left first writes AA and sends 22 only once
 * the box answers AA. After it reports 22, the diagonal 2B likewise waits for AA. A touch that
 * slides off or is cancelled drops only the button it hits.
 */
package com.elvitec.enduro

import android.view.MotionEvent
import android.view.View
import box.BoxStandIn
import com.elvitec.enduro.ui.EM505Controller
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EnduroPairsTest {

    @Test
    fun buttonsAndPairsWriteTheirOrdersAndADiagonalAfter2AWaitsForAA() {
        val box = BoxStandIn("C8:FD:19:4A:10:25", "EM505-25")
        val activity = openControl(EM505Controller::class.java, box).get()
        fun button(id: Int) = activity.findViewById<View>(id)
        // hold presses all the given buttons, reads the order after 450 ms and then releases them,
        // so each entry starts with no button held.
        fun hold(vararg ids: Int): String {
            ids.forEach { touch(button(it), MotionEvent.ACTION_DOWN) }
            runFor(450)
            val order = orderOf(box.written.last())
            ids.forEach { touch(button(it), MotionEvent.ACTION_UP) }
            return order
        }
        // Opposite buttons cancel out: up with down gives AA, and so does the triple. Down-left
        // with down-right gives plain down 25, and up-left with up-right gives plain up 20.
        val expected = mapOf(
                listOf(R.id.upBtn) to "20", listOf(R.id.upleftBtn) to "22", listOf(R.id.uprightBtn) to "21",
                listOf(R.id.downBtn) to "25", listOf(R.id.downleftBtn) to "27", listOf(R.id.downrightBtn) to "26",
                listOf(R.id.downleftBtn, R.id.downrightBtn) to "25", listOf(R.id.downBtn, R.id.downrightBtn) to "28",
                listOf(R.id.downBtn, R.id.downleftBtn) to "29", listOf(R.id.uprightBtn, R.id.downleftBtn) to "2A",
                listOf(R.id.upleftBtn, R.id.downrightBtn) to "2B", listOf(R.id.upleftBtn, R.id.uprightBtn) to "20",
                listOf(R.id.upBtn, R.id.uprightBtn) to "23", listOf(R.id.upBtn, R.id.upleftBtn) to "24",
                listOf(R.id.upBtn, R.id.downBtn) to "AA", listOf(R.id.upBtn, R.id.downBtn, R.id.downleftBtn) to "AA")
        for ((ids, order) in expected) {
            assertEquals(ids.toString(), order, hold(*ids.toIntArray()))
        }

        box.send(statusFrame("2A", header = "0301")) // the box moved 2A
        runFor(100)
        touch(button(R.id.upleftBtn), MotionEvent.ACTION_DOWN)
        runFor(450)
        assertEquals("AA", orderOf(box.written.last()))
        box.send(statusFrame("AA", header = "0301"))
        runFor(450)
        assertEquals("22", orderOf(box.written.last()))
        box.send(statusFrame("22", header = "0301")) // and now a diagonal: 2B waits too
        runFor(100)
        touch(button(R.id.upleftBtn), MotionEvent.ACTION_UP)
        touch(button(R.id.upleftBtn), MotionEvent.ACTION_DOWN)
        touch(button(R.id.downrightBtn), MotionEvent.ACTION_DOWN)
        runFor(450)
        assertEquals("AA", orderOf(box.written.last()))
        box.send(statusFrame("AA", header = "0301"))
        runFor(450)
        assertEquals("2B", orderOf(box.written.last()))

        // x = -10 puts the move outside the button, which counts as letting go of down-right and
        // leaves up-left's 22.
        touch(button(R.id.downrightBtn), MotionEvent.ACTION_MOVE, x = -10f) // slid off
        runFor(450)
        assertEquals("22", orderOf(box.written.last()))
        // The cancel releases up-left too, so nothing is held and AA follows.
        touch(button(R.id.upleftBtn), MotionEvent.ACTION_CANCEL) // a parent took the gesture
        runFor(450)
        assertEquals("AA", orderOf(box.written.last()))
    }
}
