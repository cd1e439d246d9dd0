/*
 * Traces one held direction through the frame layout, then opens the controller's help dialog in
 * Enduro mode, where the Steady tab is invisible.
 */
package com.elvitec.enduro

import android.app.AlertDialog
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import box.BoxStandIn
import com.elvitec.enduro.ui.EM505Controller
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class EnduroModeTest {

    @Test
    fun aHeldDirectionButtonWritesItsOrderAndReleaseStopsIt() {
        val box = BoxStandIn("C8:FD:19:4A:10:23", "EM505-23")
        val activity = openControl(EM505Controller::class.java, box).get()
        val up = activity.findViewById<View>(R.id.upBtn)
        touch(up, MotionEvent.ACTION_DOWN)
        runFor(600)
        // The up order 20 sits at characters 12 to 14, right after the 12-character prefix.
        assertEquals("55030138035620", box.written.last().substring(0, 14))
        // Characters 14 to 16 hold CRC8Util.computeCRC8 over 0301380356 with 0x20. The checksum
        // therefore covers the prefix after 55 together with the order.
        assertEquals(CRC8Util.computeCRC8("0301380356", 0x20), box.written.last().substring(14, 16))
        box.send(statusFrame("20", header = "0301"))
        touch(up, MotionEvent.ACTION_UP)
        runFor(600)
        assertEquals("AA", orderOf(box.written.last()))
        box.send(statusFrame("AA", header = "0301"))
        runFor(600)
        // Once the box has answered AA and nothing is held, the last order must be CC or 34.
        assertTrue(orderOf(box.written.last()) in listOf("CC", "34"))

        activity.findViewById<View>(R.id.help).performClick()
        val help = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(View.INVISIBLE, help.findViewById<View>(R.id.steadyHelp).visibility)
        assertTrue(help.findViewById<TextView>(R.id.content).text.startsWith(activity.getString(R.string.enduro_ins1)))
    }
}
