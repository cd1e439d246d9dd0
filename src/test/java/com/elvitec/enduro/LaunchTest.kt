package com.elvitec.enduro

import android.content.Intent
import android.view.View
import com.elvitec.enduro.ui.DevicesScanActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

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
}
