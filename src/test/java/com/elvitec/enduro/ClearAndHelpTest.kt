/*
 * Covers two buttons of the scan screen. Clear must empty both the row list and every saved
 * preference; a saved kind of 1 is seeded so that the row reads Steady first. Help opens an alert
 * dialog whose Enduro tab starts checked and whose Steady tab is visible and switches the text.
 * The dialog's exit button dismisses it.
 */
package com.elvitec.enduro

import android.app.AlertDialog
import android.preference.PreferenceManager
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.TextView
import box.BoxStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ClearAndHelpTest {

    @Test
    fun clearEmptiesTheListAndTheSavedKinds() {
        grantPermissions()
        val preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        // Kind 1 under the Device_Type key plus the address is what turns the row's last column
        // from Unknown into Steady.
        preferences.edit().putInt("Device_TypeC8:FD:19:4A:10:01", 1).commit()
        BoxStandIn("C8:FD:19:4A:10:01", "Steady-1").advertise()
        val activity = startScanScreen()
        runFor(500)
        assertEquals(listOf("Steady-1 | C8:FD:19:4A:10:01 | Steady"), activity.rows())

        activity.findViewById<Button>(R.id.clearButton).performClick()
        assertEquals(emptyList<String>(), activity.rows())
        // Clear removes the saved kinds too, so the whole default preference store is expected to
        // be empty, not only the list.
        assertTrue(preferences.all.isEmpty())
    }

    @Test
    fun helpShowsBothTabsEnduroFirstAndExitCloses() {
        val activity = startScanScreen()
        activity.findViewById<View>(R.id.help).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        val enduro = dialog.findViewById<RadioButton>(R.id.enduroHelp)
        val steady = dialog.findViewById<RadioButton>(R.id.steadyHelp)
        val content = dialog.findViewById<TextView>(R.id.content)
        // On the scan screen both tabs show, while EnduroModeTest expects the Steady tab to be
        // invisible in the controller's help dialog.
        assertEquals(View.VISIBLE, steady.visibility)
        assertTrue(enduro.isChecked)
        assertTrue(content.text.startsWith(activity.getString(R.string.enduro_ins1)))

        steady.performClick()
        assertFalse(enduro.isChecked)
        assertTrue(content.text.startsWith(activity.getString(R.string.steady_ins1)))
        assertTrue(content.text.endsWith(activity.getString(R.string.steady_ins2)))

        dialog.findViewById<Button>(R.id.exitButton).performClick()
        assertFalse(dialog.isShowing)
    }
}
