/*
 * Pauses a SteadyController screen, which must drop the box and stop writing, then resumes it
 * through the pause dialog's double click. The Back key must then be pressed twice to finish the
 * screen, and the first press only shows exit_touch_again.
 */
package com.elvitec.enduro

import android.view.KeyEvent
import box.BoxStandIn
import com.elvitec.enduro.ui.SteadyController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SteadyPauseTest {

    @Test
    fun pauseDisconnectsAndADoubleClickOnResumeReconnects() {
        val box = BoxStandIn("C8:FD:19:4A:10:15", "Steady-15")
        val controller = openControl(SteadyController::class.java, box)
        val activity = controller.get()
        val count = pause(controller, box)
        // The second pause comes while a pause dialog is up, so doubleClickResume also checks that
        // no older dialog is left showing.
        controller.resume().pause() // paused again before the dialog is answered
        doubleClickResume(controller, box, count)

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertEquals(activity.getString(R.string.exit_touch_again), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertTrue(activity.isFinishing)
    }
}
