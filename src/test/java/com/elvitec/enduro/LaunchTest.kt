/*
 * Checks app start-up: the application class is App, the package's launcher intent names the scan
 * activity, and that activity shows scan, clear and help. With both location providers off and
 * Bluetooth on, opening the scan screen shows the pleaseTurnOnGPS toast. It then asks for coarse
 * location and phone state through the system permission activity.
 */
package com.elvitec.enduro

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.view.View
import com.elvitec.enduro.ui.DevicesScanActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    @Test
    fun launcherOpensTheScanScreen() {
        assertTrue(RuntimeEnvironment.getApplication() is App)
        val launch = RuntimeEnvironment.getApplication().packageManager.getLaunchIntentForPackage("com.elvitec.enduro")!!
        assertEquals(DevicesScanActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(DevicesScanActivity::class.java, Intent(launch)).setup().get()
        for (id in intArrayOf(R.id.scan, R.id.clearButton, R.id.help)) {
            assertEquals(View.VISIBLE, activity.findViewById<View>(id).visibility)
        }
    }

    @Test
    fun theScanAsksForPermissionsAndWarnsWhenLocationIsOff() {
        val locations = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        // Both providers are off, so the toast is checked with no location source enabled.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        // Bluetooth is on, so the first started activity is the permission request rather than the
        // enable request seen in BluetoothOffTest.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val activity = startScanScreen()
        assertEquals(activity.getString(R.string.pleaseTurnOnGPS), ShadowToast.getTextOfLatestToast())
        val ask = shadowOf(activity).nextStartedActivityForResult.intent // the system's permission dialog
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", ask.action)
        // The permissions are requested in this order, coarse location first.
        assertEquals(listOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE),
                ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!.toList())
    }
}
