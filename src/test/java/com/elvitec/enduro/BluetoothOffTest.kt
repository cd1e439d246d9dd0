/*
 * Checks the scan screen when Bluetooth starts off. It first asks the system to enable Bluetooth,
 * and only after that request returns OK does a scan list the advertising box. The box's kind
 * shows as Unknown because nothing is saved for its address.
 */
package com.elvitec.enduro

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import box.BoxStandIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A class of its own: the app keeps one RxBleClient for the JVM (BLEController). */
@RunWith(RobolectricTestRunner::class)
class BluetoothOffTest {

    @Test
    fun withBluetoothOffItAsksToTurnItOnAndScansAfterOk() {
        grantPermissions()
        val activity = startScanScreen()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.action)

        val box = BoxStandIn("C8:FD:19:4A:10:03", "Steady-3") // the user turns Bluetooth on
        box.advertise()
        // The box advertises before the OK result is delivered, so the row is expected from the
        // scan that the OK answer starts.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        runFor(500)
        assertEquals(listOf("Steady-3 | C8:FD:19:4A:10:03 | Unknown"), activity.rows())
    }
}
