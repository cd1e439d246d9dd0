/*
 * Feeds status bytes from the box and checks how the EM505 Enduro screen reacts. A saved token
 * goes into each frame. Status 91 clears the token and makes the next order BB, and a BB reply
 * stores 123456 as the new token. Other statuses switch the FL image, button enablement,
 * keep-screen-on, vibration length, animations and the voltage readout.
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
class EnduroStatusTest {

    @Test
    fun tokenFlAndMotorBranchesVoltageAndAlarms() {
        val box = BoxStandIn("C8:FD:19:4A:10:26", "EM505-26")
        val preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        // ABCDEF is saved before opening, so the first frame already carries it at characters 6 to
        // 12.
        preferences.edit().putString("BOX_TOKEN${box.mac}", "ABCDEF").commit()
        val activity = openControl(EM505Controller::class.java, box).get()
        val vibrator = shadowOf(activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        fun view(id: Int) = activity.findViewById<View>(id)
        fun reply(status: String, wait: Long = 100) {
            box.send(statusFrame(status, header = "0301"))
            runFor(wait)
        }
        fun last() = orderOf(box.written.last())
        fun waiting() = last() in listOf("CC", "34", "33") // no order: the timers turn CC into 34 or 33
        assertEquals("ABCDEF", box.written.last().substring(6, 12))

        reply("91", 450)
        assertEquals("550301380356BB", box.written.last().substring(0, 14))
        // Status 91 removes the saved token at once, before the box answers.
        assertNull(preferences.getString("BOX_TOKEN${box.mac}", null))
        reply("BB", 450)
        // After BB, the new token is both saved and used in the very next frame.
        assertEquals("123456", preferences.getString("BOX_TOKEN${box.mac}", null))
        assertEquals("123456", box.written.last().substring(6, 12))
        reply("90")
        assertEquals(1000L, vibrator.milliseconds)

        reply("A1", 450) // FL running
        assertEquals(R.drawable.fl_red, shadowOf((view(R.id.flButton) as ImageView).drawable).createdFromResId)
        assertFalse(view(R.id.jiajinBtn).isEnabled)
        assertFalse(view(R.id.switchButton).isEnabled)
        // While FL runs, the window keeps the screen on, and jiajin and the switch button are
        // disabled.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertTrue(waiting())
        // Up stays held until after the 90 that follows A7, and across that span the last order
        // stays a waiting one.
        touch(view(R.id.upBtn), MotionEvent.ACTION_DOWN)
        reply("20", 450) // not repeated while FL runs before A7
        assertTrue(waiting())
        reply("90") // before A7: only the buttons come back
        assertFalse(view(R.id.switchButton).isEnabled)
        // A7 disables the direction buttons and vibrates for 2000 ms. The 90 after it enables
        // every button again and restores the normal FL image.
        reply("A7")
        assertFalse(view(R.id.upBtn).isEnabled)
        assertEquals(2000L, vibrator.milliseconds)
        reply("90")
        assertTrue(view(R.id.switchButton).isEnabled)
        assertTrue(view(R.id.upBtn).isEnabled)
        assertEquals(R.drawable.fl_mode_selector, shadowOf((view(R.id.flButton) as ImageView).drawable).createdFromResId)
        touch(view(R.id.upBtn), MotionEvent.ACTION_UP)

        // A6 starts an animation on the balance button and A5 one on the FL button. The later 90
        // clears the animations on the balance button and on jiajin.
        reply("A6")
        assertNotNull(view(R.id.balanceBtn).animation)
        reply("A5")
        assertNotNull(view(R.id.flButton).animation)
        reply("2C")
        reply("92") // the motor is running to the clamp position
        // During 92, jiajin shows the running background with an animation and down is disabled;
        // the next 90 undoes all of it.
        assertEquals(R.drawable.jiajin_running, shadowOf(view(R.id.jiajinBtn).background).createdFromResId)
        assertNotNull(view(R.id.jiajinBtn).animation)
        assertFalse(view(R.id.downBtn).isEnabled)
        reply("90")
        assertTrue(view(R.id.downBtn).isEnabled)
        assertNull(view(R.id.jiajinBtn).animation)
        assertNull(view(R.id.balanceBtn).animation)

        // After a 2D order, each of 93, 99 and 9A leads to AA when no button is held.
        for (status in listOf("93", "99", "9A")) {
            reply("2D", 450)
            reply(status, 450)
            assertEquals(status, "AA", last())
        }
        touch(view(R.id.downBtn), MotionEvent.ACTION_DOWN)
        reply("93", 450) // a held button keeps its order
        assertEquals("25", last())
        touch(view(R.id.downBtn), MotionEvent.ACTION_UP)

        val voltageText = activity.findViewById<TextView>(R.id.voltageText)
        reply("64")
        assertEquals("15.0V", voltageText.text.toString())
        reply("34") // 52 is not a voltage shown
        // A frame missing its last two characters is sent between two whole ones, and the readout
        // afterwards is 9.7V.
        box.send(statusFrame("70", header = "0301").dropLast(2))
        reply("2F")
        assertEquals("9.7V", voltageText.text.toString())
        // Each of 95, 96 and 97 swaps the voltage icon, blanks the text and animates the icon.
        for ((status, image) in listOf("95" to R.drawable.btn_low, "96" to R.drawable.btn_high, "97" to R.drawable.overload)) {
            reply(status)
            assertEquals(image, shadowOf((view(R.id.voltage) as ImageView).drawable).createdFromResId)
            assertEquals("", voltageText.text.toString())
            assertNotNull(view(R.id.voltage).animation)
        }
    }
}
