/*
 * Tapping a scanned row stops the scan, which puts the button text back to Scan. With no kind
 * saved, the tap opens the kind chooser for that address. Once kind 2 is saved under Device_Type
 * plus the address, the same tap opens the EM505 controller instead.
 */
package com.elvitec.enduro

import android.preference.PreferenceManager
import android.support.v7.widget.RecyclerView
import android.widget.Button
import box.BoxStandIn
import com.elvitec.enduro.ui.DeviceTypeActivity
import com.elvitec.enduro.ui.EM505Controller
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OpenBoxTest {

    @Test
    fun tappingARowStopsTheScanAndOpensTheScreenForTheSavedKind() {
        grantPermissions()
        BoxStandIn("C8:FD:19:4A:10:05", "Box-5").advertise()
        val activity = startScanScreen()
        runFor(500)
        activity.rows()
        // The first child of the list is the row for the only box advertised.
        val row = activity.findViewById<RecyclerView>(R.id.deviceRecyclerView).getChildAt(0)

        row.performClick()
        runFor(100)
        assertEquals("Scan", activity.findViewById<Button>(R.id.scan).text)
        val chooseKind = shadowOf(activity).nextStartedActivity
        assertEquals(DeviceTypeActivity::class.java.name, chooseKind.component!!.className)
        assertEquals("C8:FD:19:4A:10:05", chooseKind.getStringExtra("Device_Address"))

        // Kind 2 is saved while the activity is still open, so the next tap reads the saved kind
        // at the time of the tap.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("Device_TypeC8:FD:19:4A:10:05", 2).commit()
        row.performClick()
        val em505 = shadowOf(activity).nextStartedActivity
        assertEquals(EM505Controller::class.java.name, em505.component!!.className)
        assertEquals("C8:FD:19:4A:10:05", em505.getStringExtra("Device_Address"))
    }
}
