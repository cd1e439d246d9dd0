/*
 * Drives the screen that picks a box's kind for the address passed as Device_Address. Each choice
 * saves kind, balance support and system under keys ending in the address, starts the matching
 * controller with the same address and finishes itself. The Enduro route goes through a dialog
 * fragment tagged Dialog; the Steady route saves directly. A help panel starts gone, the help
 * button toggles it, and its two radio tabs are exclusive and swap the instruction text.
 */
package com.elvitec.enduro

import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import android.support.v4.app.DialogFragment
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import com.elvitec.enduro.ui.DeviceTypeActivity
import com.elvitec.enduro.ui.EM505Controller
import com.elvitec.enduro.ui.EnduroController
import com.elvitec.enduro.ui.SteadyController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceTypeTest {

    private val mac = "C8:FD:19:4A:10:07"
    /**
     * A getter, not a stored value, so each read fetches the default preferences of the current
     * test application.
     */
    private val preferences get() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    private fun open(): DeviceTypeActivity = Robolectric.buildActivity(DeviceTypeActivity::class.java,
            Intent().putExtra("Device_Address", mac)).setup().get()

    @Test
    fun eachSystemChoiceSavesItsSettingsAndOpensItsController() {
        // choice -> type, balance, system, controller
        val expected = listOf(
                Triple(R.id.aLayout, listOf(0, false, 1), EnduroController::class.java),
                Triple(R.id.bLayout, listOf(2, true, 1), EM505Controller::class.java),
                Triple(R.id.cLayout, listOf(0, false, 2), EnduroController::class.java))
        for ((choice, saved, controller) in expected) {
            // A fresh activity is opened each round, because every choice finishes the screen it
            // was made on.
            val activity = open()
            activity.findViewById<View>(R.id.enduroType).performClick()
            // The dialog is shown through a fragment transaction, so the main looper is idled
            // before the fragment can be found by its tag.
            shadowOf(Looper.getMainLooper()).idle()
            val dialog = activity.supportFragmentManager.findFragmentByTag("Dialog") as DialogFragment
            dialog.view!!.findViewById<View>(choice).performClick()

            // The balance default is the opposite of the expected value, so a missing key fails
            // instead of matching by chance. For the aLayout row, for example, the read falls back
            // to true unless false was written.
            assertEquals(saved, listOf(preferences.getInt("Device_Type$mac", -1),
                    preferences.getBoolean("Device_Balance_Support$mac", !(saved[1] as Boolean)), preferences.getInt("Device_System$mac", -1)))
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(controller.name, started.component!!.className)
            assertEquals(mac, started.getStringExtra("Device_Address"))
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    fun steadySavesKindOneAndOpensSteadyController() {
        val activity = open()
        activity.findViewById<View>(R.id.steadyType).performClick()
        // The Steady button saves kind 1 with no dialog, the same number the scan list shows as
        // Steady.
        assertEquals(1, preferences.getInt("Device_Type$mac", -1))
        assertEquals(SteadyController::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun helpTogglesTheInstructionsWithExclusiveTabs() {
        val activity = open()
        val helpLayout = activity.findViewById<View>(R.id.helpLayout)
        val enduro = activity.findViewById<RadioButton>(R.id.enduroHelp)
        val steady = activity.findViewById<RadioButton>(R.id.steadyHelp)
        val content = activity.findViewById<TextView>(R.id.content)
        assertEquals(View.GONE, helpLayout.visibility)
        activity.findViewById<View>(R.id.help).performClick()
        assertEquals(View.VISIBLE, helpLayout.visibility)
        assertTrue(enduro.isChecked)
        assertTrue(content.text.startsWith(activity.getString(R.string.enduro_ins1)))

        steady.performClick()
        assertFalse(enduro.isChecked)
        assertTrue(content.text.startsWith(activity.getString(R.string.steady_ins1)))
        enduro.performClick()
        assertFalse(steady.isChecked)
        assertTrue(content.text.startsWith(activity.getString(R.string.enduro_ins1)))

        activity.findViewById<View>(R.id.help).performClick()
        assertEquals(View.GONE, helpLayout.visibility)
    }
}
