/*
 * Covers the long-press buttons, the balance panel and the compass. Each of jiajin, songkai and
 * fl, held 2.3 s and released, leaves its own order, and a 90 reply follows it. The balance button
 * hides the top layout, shows the balance layout and writes 34. A box status E2 then sets the same
 * point in both balance views. An orientation reading of 90 turns both compass images to 270.
 */
package com.elvitec.enduro

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.MotionEvent
import android.view.View
import box.BoxStandIn
import com.elvitec.balanceview.BalanceView
import com.elvitec.enduro.ui.EM505Controller
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class EnduroPanelsTest {

    @Test
    fun longPressesBalancePanelAndCompass() {
        val sensors = RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // The orientation sensor is added before the activity opens, so that getDefaultSensor can
        // find it and the screen can listen to it.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION))
        val box = BoxStandIn("C8:FD:19:4A:10:27", "EM505-27")
        val activity = openControl(EM505Controller::class.java, box).get()
        fun view(id: Int) = activity.findViewById<View>(id)
        fun last() = orderOf(box.written.last())

        for ((button, order) in listOf(R.id.jiajinBtn to "2C", R.id.songkaiBtn to "2D", R.id.flButton to "36")) {
            touch(view(button), MotionEvent.ACTION_DOWN)
            runFor(2300)
            touch(view(button), MotionEvent.ACTION_UP)
            runFor(300)
            assertEquals(order, last())
            box.send(statusFrame("90", header = "0301"))
            runFor(100)
        }

        view(R.id.balanceBtn).performClick()
        assertEquals(View.GONE, view(R.id.topLayout).visibility)
        assertEquals(View.VISIBLE, view(R.id.balanceLayout).visibility)
        runFor(450)
        assertEquals("34", last())
        box.send(statusFrame("E2", header = "0301"))
        runFor(100)
        for (id in intArrayOf(R.id.balanceView, R.id.balanceBtn)) {
            val balance = activity.findViewById<BalanceView>(id)
            // Both views must hold the orderMap entry for E2 in their private pointInfo field,
            // read by reflection.
            assertEquals(balance.orderMap["E2"], ReflectionHelpers.getField<BalanceView.PointInfo>(balance, "pointInfo"))
        }
        view(R.id.closeBalanceBtn).performClick()
        assertEquals(View.VISIBLE, view(R.id.topLayout).visibility)
        assertEquals(View.GONE, view(R.id.balanceLayout).visibility)

        // the dial turns against the phone: to 270
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION)).setValues(floatArrayOf(90f, 0f, 0f)).build())
        runFor(1500)
        assertEquals(270f, view(R.id.zhinanzhen_img).rotation, 1f)
        // img_compass keeps its angle in the mDirection field rather than in rotation, so that
        // field is read by reflection; both values must be within 1 degree of 270.
        assertEquals(270f, ReflectionHelpers.getField<Float>(view(R.id.img_compass), "mDirection"), 1f)
        // Clicks on the small compass toggle the big compass layout on and off.
        view(R.id.zhinanzhen_img).performClick()
        assertEquals(View.VISIBLE, view(R.id.layout_compass_big).visibility)
        view(R.id.zhinanzhen_img).performClick()
        assertEquals(View.GONE, view(R.id.layout_compass_big).visibility)
        // None of the panels may drop the link to the box.
        assertTrue(box.connected)
    }
}
