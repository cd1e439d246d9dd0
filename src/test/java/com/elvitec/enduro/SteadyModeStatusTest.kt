/*
 * Runs an EM505Controller screen in non-Enduro mode, chosen by storing false under IsEnduro plus
 * the MAC before the screen opens. It covers an auto hold with DOWN, statuses that lock and free
 * the buttons, idle keep-alives, polls, the token the box hands over, voltage alarms and pausing.
 * reply() sends one status with header 0301, waits, and returns the order written last.
 */
package com.elvitec.enduro

import android.content.Context
import android.os.Vibrator
import android.preference.PreferenceManager
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.ToggleButton
import box.BoxStandIn
import com.elvitec.enduro.ui.EM505Controller
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SteadyModeStatusTest {

    @Test
    fun autoRunTokenAlarmsKeepAliveAndPause() {
        val box = BoxStandIn("C8:FD:19:4A:10:32", "EM505-32")
        val preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        preferences.edit().putBoolean("IsEnduro${box.mac}", false).commit()
        val controller = openControl(EM505Controller::class.java, box)
        val activity = controller.get()
        val vibrator = shadowOf(activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        fun view(id: Int) = activity.findViewById<View>(id)
        fun reply(status: String, wait: Long = 450): String {
            box.send(statusFrame(status, header = "0301"))
            runFor(wait)
            return orderOf(box.written.last())
        }

        activity.findViewById<ToggleButton>(R.id.downBtn).performClick()
        touch(view(R.id.auto), MotionEvent.ACTION_DOWN)
        runFor(2100)
        touch(view(R.id.auto), MotionEvent.ACTION_UP)
        runFor(350)
        assertEquals("AA", orderOf(box.written.last()))
        // The box's AA answer draws 01. A8 then draws the idle order CC while auto runs, which
        // disables the wheel and switch buttons and keeps the screen on.
        assertEquals("01", reply("AA"))
        assertEquals("CC", reply("A8")) // auto runs
        assertFalse(view(R.id.frontLeft).isEnabled)
        assertFalse(view(R.id.switchButton).isEnabled)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        // Status 90 frees both buttons and clears the keep-screen-on flag.
        reply("90")
        assertTrue(view(R.id.frontLeft).isEnabled)
        assertTrue(view(R.id.switchButton).isEnabled)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON == 0)
        runFor(1900) // idle after 90: a keep-alive every 8th frame
        // Of the last 8 frames, all but one are CC, and that one is keep-alive 33.
        assertEquals(listOf("33"), box.written.takeLast(8).map { orderOf(it) }.filter { it != "CC" })
        touch(view(R.id.frontLeft), MotionEvent.ACTION_DOWN) // the AA poll waits for the box, keep-alive or not
        runFor(2500)
        assertEquals(listOf("AA"), box.written.takeLast(7).map { orderOf(it) }.distinct())
        touch(view(R.id.frontLeft), MotionEvent.ACTION_UP)
        reply("01")

        // Statuses 82 and 8A each draw poll AA, while 01 draws the idle order CC.
        assertEquals("AA", reply("82"))
        assertEquals("CC", reply("01"))
        assertEquals("AA", reply("8A"))

        // Status 91 draws BB. The box's BB answer goes back to CC, and that frame's token, 123456,
        // is stored under BOX_TOKEN plus the MAC and written at positions 6 to 12 of later frames.
        assertEquals("BB", reply("91"))
        assertEquals("CC", reply("BB"))
        assertEquals("123456", preferences.getString("BOX_TOKEN${box.mac}", null))
        assertEquals("123456", box.written.last().substring(6, 12))
        // The first idle status 90 after the new token sets off a 1000 ms vibration.
        reply("90", 100)
        assertEquals(1000L, vibrator.milliseconds)

        val voltageText = activity.findViewById<TextView>(R.id.voltageText)
        // Status 50 shows 13.0V. Statuses 95, 96 and 97 each swap the voltage image, blank the
        // text and start an animation, which 90 stops.
        reply("50", 100)
        assertEquals("13.0V", voltageText.text.toString())
        for ((status, image) in listOf("95" to R.drawable.btn_low, "96" to R.drawable.btn_high, "97" to R.drawable.overload)) {
            reply(status, 100)
            assertEquals(image, shadowOf((view(R.id.voltage) as ImageView).drawable).createdFromResId)
            assertEquals("", voltageText.text.toString())
            assertNotNull(view(R.id.voltage).animation)
        }
        reply("90", 100)
        assertNull(view(R.id.voltage).animation)

        // pause() checks that nothing is written for 600 ms. A second pause while the dialog is up
        // must still let the double click reconnect and leave no pause dialog showing.
        val count = pause(controller, box)
        controller.resume().pause() // paused again before the dialog is answered
        doubleClickResume(controller, box, count)
    }
}
