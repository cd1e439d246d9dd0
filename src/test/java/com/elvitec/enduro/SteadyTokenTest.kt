/*
 * Starts a SteadyController with token 0A0B0C stored for the box and checks the handshake. Status
 * 89 makes the screen drop the stored token and write order 66 with the phone token 380356. The
 * box's 66 reply then supplies the token that is stored and used from then on. Only that first
 * token is kept, and the first idle status afterwards vibrates once.
 */
package com.elvitec.enduro

import android.content.Context
import android.os.Vibrator
import android.preference.PreferenceManager
import box.BoxStandIn
import com.elvitec.enduro.ui.SteadyController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SteadyTokenTest {

    @Test
    fun tokenHandshakeStoresTheFirstBoxTokenAndVibratesOnTheNextIdle() {
        val box = BoxStandIn("C8:FD:19:4A:10:11", "Steady-11")
        val preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        preferences.edit().putString("BOX_TOKEN${box.mac}", "0A0B0C").commit()
        val activity = openControl(SteadyController::class.java, box).get()
        // Positions 6 to 12 of a frame hold its token, after the 2-character lead and the
        // 4-character header.
        assertEquals("0A0B0C", box.written.last().substring(6, 12))
        val vibrator = shadowOf(activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        box.send(statusFrame("89"))
        runFor(600)
        assertEquals("AA0101380356" + "66", box.written.last().substring(0, 14))
        assertNull(preferences.getString("BOX_TOKEN${box.mac}", null))

        box.send(statusFrame("66", token = "ABCDEF"))
        runFor(600)
        assertEquals("AA0101ABCDEFEE", box.written.last().substring(0, 14))
        assertEquals("ABCDEF", preferences.getString("BOX_TOKEN${box.mac}", null))
        box.send(statusFrame("80"))
        runFor(100)
        assertEquals(1000L, vibrator.milliseconds)
        runFor(1100)
        assertFalse(vibrator.isVibrating)
        // A second idle status does not vibrate again.
        box.send(statusFrame("80"))
        runFor(100)
        assertFalse(vibrator.isVibrating)

        // A later 66 with another token leaves both the stored token and the written one as
        // ABCDEF.
        box.send(statusFrame("66", token = "FEDCBA"))
        runFor(600)
        assertEquals("ABCDEF", preferences.getString("BOX_TOKEN${box.mac}", null))
        assertEquals("ABCDEF", box.written.last().substring(6, 12))
    }
}
