/*
 * Opens SteadyController with setup() instead of openControl, then checks the first frame, a wheel
 * press with UP and its release, and the help dialog. The first frame carries header 0101, the
 * token 380356 from the IMEI the tests set, and order EE, with the crc computed over header and
 * token with 0xEE.
 */
package com.elvitec.enduro

import android.app.AlertDialog
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import android.widget.ToggleButton
import box.BoxStandIn
import com.elvitec.enduro.ui.SteadyController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SteadyControllerTest {

    @Test
    fun aPressedWheelButtonPollsAndTheReplyMovesTheBox() {
        grantPermissions()
        givePhoneImei()
        val box = BoxStandIn("C8:FD:19:4A:10:09", "Steady-9")
        val activity = Robolectric.buildActivity(SteadyController::class.java, Intent().putExtra("Device_Address", box.mac)).setup().get()
        // setup() does not wait for the box, so the looper runs until a first frame is written.
        runUntil { box.written.isNotEmpty() }
        assertTrue(box.connected)
        assertEquals("AA0101380356EE" + CRC8Util.computeCRC8("0101380356", 0xEE) + "FF", box.written.last())

        activity.findViewById<ToggleButton>(R.id.upBtn).performClick()
        touch(activity.findViewById<View>(R.id.frontLeft), MotionEvent.ACTION_DOWN)
        runFor(600)
        assertEquals("55", orderOf(box.written.last()))
        // The press first writes poll 55. The box's 55 reply turns it into 14, the move for
        // frontLeft with UP.
        box.send(statusFrame("55"))
        runFor(600)
        assertEquals("14", orderOf(box.written.last()))

        touch(activity.findViewById<View>(R.id.frontLeft), MotionEvent.ACTION_UP)
        // Once frontLeft is released, the same reply brings the order back to EE.
        box.send(statusFrame("55"))
        runFor(600)
        assertEquals("EE", orderOf(box.written.last()))

        // The help dialog for this screen hides the enduroHelp view, and its text starts with
        // steady_ins1.
        activity.findViewById<View>(R.id.help).performClick()
        val help = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(View.INVISIBLE, help.findViewById<View>(R.id.enduroHelp).visibility)
        assertTrue(help.findViewById<TextView>(R.id.content).text.startsWith(activity.getString(R.string.steady_ins1)))
    }
}
