/*
 * Starts the scan screen while a named box advertises twice, once before and once after the screen
 * opens, and a box with no name advertises once. The list must hold a single row, and clicking the
 * scan button turns its text from Stop back to Scan.
 */
package com.elvitec.enduro

import android.widget.Button
import box.BoxStandIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScanTest {

    @Test
    fun listsEachNamedBoxOnceAndTheButtonStopsTheScan() {
        grantPermissions()
        val box = BoxStandIn("C8:FD:19:4A:10:01", "Enduro-1")
        val unnamed = BoxStandIn("C8:FD:19:4A:10:02", null)
        box.advertise()
        val activity = startScanScreen()
        runFor(500)
        box.advertise()
        unnamed.advertise()
        runFor(500)
        val scan = activity.findViewById<Button>(R.id.scan)
        assertEquals("Stop", scan.text)
        // The repeated advertisement of the same MAC and the unnamed box both add no row.
        assertEquals(listOf("Enduro-1 | C8:FD:19:4A:10:01 | Unknown"), activity.rows())

        scan.performClick()
        runFor(100)
        assertEquals("Scan", scan.text)
    }
}
