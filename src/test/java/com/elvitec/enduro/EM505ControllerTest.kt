package com.elvitec.enduro

import box.BoxStandIn
import com.elvitec.enduro.ui.EM505Controller
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EM505ControllerTest {

    @Test
    fun explore() {
        val box = BoxStandIn("C8:FD:19:4A:10:21", "EM505-21")
        val activity = openControl(EM505Controller::class.java, box).get()
        runFor(1500)
        println("WRITTEN " + box.written)
        activity.findViewById<android.view.View>(R.id.switchButton).performClick()
        runFor(1500)
        println("WRITTEN2 " + box.written + " " + activity.supportFragmentManager.fragments)
        activity.findViewById<android.view.View>(R.id.switchButton).performClick()
        runFor(1500)
        println("WRITTEN3 " + box.written + " " + activity.supportFragmentManager.fragments)
    }
}
