/*
 * Checks the Enduro screen's timers. The signal icon animates when no valid frame has come for
 * about 2 s, and stops after a 90. A pause, a second pause before the dialog is answered and a
 * double-click resume lead to order AA until the box answers. Idling past 120 s warns with a toast
 * and a 1000 ms vibration, and idling past 180 s finishes the activity.
 */
package com.elvitec.enduro

import android.content.Context
import android.os.Vibrator
import android.view.View
import box.BoxStandIn
import com.elvitec.enduro.ui.EM505Controller
import com.elvitec.enduro.ui.EM505EnduroFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EnduroWatchdogTest {

    @Test
    fun signalIconPauseWithDoubleClickResumeAndIdleExit() {
        val box = BoxStandIn("C8:FD:19:4A:10:28", "EM505-28")
        val controller = openControl(EM505Controller::class.java, box)
        val activity = controller.get()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.container) as EM505EnduroFragment
        val signal = activity.findViewById<View>(R.id.xinhao_img)
        runFor(1900)
        assertNotNull(signal.animation) // no valid frame for 2 s
        box.send(statusFrame("90", header = "0301"))
        runFor(600)
        assertNull(signal.animation)

        val count = pause(controller, box)
        // A second pause while the resume dialog is still unanswered, so the resume path must cope
        // with being paused again.
        controller.resume().pause() // paused again before the dialog is answered
        doubleClickResume(controller, box, count)
        assertEquals("AA", orderOf(box.written.last())) // until the box answers
        box.send(statusFrame("AA", header = "0301"))

        // lastOperateTimeMills is moved back instead of waiting the full time, and 2200 ms of run
        // time lets the idle check fire.
        fragment.lastOperateTimeMills = System.currentTimeMillis() - 121_000
        runFor(2200)
        assertEquals("No operation for 2 minutes,will exit in 1 minute", ShadowToast.getTextOfLatestToast())
        assertEquals(1000L, shadowOf(activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).milliseconds)
        assertFalse(activity.isFinishing)
        fragment.lastOperateTimeMills = System.currentTimeMillis() - 181_000
        runFor(2200)
        assertTrue(activity.isFinishing)
    }
}
