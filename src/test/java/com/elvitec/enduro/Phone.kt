package com.elvitec.enduro

import android.Manifest
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.elvitec.enduro.ui.DevicesScanActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What a user does before the tests start: grants the permissions the app asks for. */
fun grantPermissions() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE)
}

fun startScanScreen(): DevicesScanActivity = Robolectric.buildActivity(DevicesScanActivity::class.java).setup().get()

/** The rows the scan list shows, each as "name | MAC | kind". */
fun DevicesScanActivity.rows(): List<String> {
    val list = findViewById<RecyclerView>(R.id.deviceRecyclerView)
    list.measure(0, 0)
    list.layout(0, 0, 1080, 1920)
    return (0 until list.childCount).map { i ->
        val row = list.getChildAt(i)
        listOf(R.id.device_name, R.id.device_address, R.id.device_type).joinToString(" | ") { row.findViewById<TextView>(it).text }
    }
}
