/*
 * Checks the controller that holds either the Enduro or the Steady fragment for one box, chosen
 * from the IsEnduro flag saved under the box's address. With no flag saved it opens in Enduro. The
 * switch button swaps the fragment and writes the new flag while keeping the link up. After a
 * switch to Steady the last frame carries CC, and after a switch back it carries 34. The back key
 * finishes the activity only on its second press.
 */
package com.elvitec.enduro

import android.content.Intent
import android.preference.PreferenceManager
import android.view.KeyEvent
import android.view.View
import box.BoxStandIn
import com.elvitec.enduro.ui.EM505Controller
import com.elvitec.enduro.ui.EM505EnduroFragment
import com.elvitec.enduro.ui.EM505SteadyFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EM505ControllerTest {

    @Test
    fun opensTheSavedModeAndTheSwitchButtonSwapsAndSavesIt() {
        val box = BoxStandIn("C8:FD:19:4A:10:21", "EM505-21")
        val activity = openControl(EM505Controller::class.java, box).get()
        val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
        fun mode() = activity.supportFragmentManager.findFragmentById(R.id.container)
        assertTrue(mode() is EM505EnduroFragment)
        // Frames start with 5503, 01 and 380356, and end in EE. The 380356 sits at characters 6 to
        // 12, where EnduroStatusTest finds a saved token.
        assertEquals("5503" + "01" + "380356", box.written.last().substring(0, 12))
        assertEquals("EE", box.written.last().takeLast(2))

        activity.findViewById<View>(R.id.switchButton).performClick()
        // Waits for the CC order rather than a fixed time, then checks the fragment, the saved
        // flag and the link together.
        runUntil { orderOf(box.written.last()) == "CC" }
        assertTrue(mode() is EM505SteadyFragment)
        assertFalse(preferences.getBoolean("IsEnduro${box.mac}", true))
        assertEquals("CC", orderOf(box.written.last()))
        assertTrue(box.connected)

        activity.findViewById<View>(R.id.switchButton).performClick()
        runUntil { orderOf(box.written.last()) == "34" }
        assertTrue(mode() is EM505EnduroFragment)
        assertTrue(preferences.getBoolean("IsEnduro${box.mac}", false))
        assertTrue(box.connected)

        // The first back press is absorbed, and only the second one finishes the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertFalse(activity.isFinishing)
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aBoxSavedInSteadyModeOpensInSteadyMode() {
        // Saving false under IsEnduro plus the address before creation is enough to start in
        // Steady mode. create() alone, with pending transactions run, shows the fragment without
        // any box.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("IsEnduroC8:FD:19:4A:10:22", false).commit()
        val activity = Robolectric.buildActivity(EM505Controller::class.java,
                Intent().putExtra("Device_Address", "C8:FD:19:4A:10:22")).create().get()
        activity.supportFragmentManager.executePendingTransactions()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is EM505SteadyFragment)
    }
}
