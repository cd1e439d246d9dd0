package com.elvitec.enduro

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import box.BoxStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import android.content.Context
import android.telephony.TelephonyManager
import android.view.MotionEvent
import android.view.View
import android.os.Looper
import java.time.Duration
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

/** Opens a control screen for the box as the scan screen does, with the permissions granted. */
fun <T : Activity> openControl(screen: Class<T>, box: BoxStandIn): ActivityController<T> {
    grantPermissions()
    givePhoneImei()
    // Drawn before it resumes, so that the first (slow) layout does not hold up the main thread
    // while the screen's 20 ms timers run.
    val controller = Robolectric.buildActivity(screen, Intent().putExtra("Device_Address", box.mac))
            .create().start().postCreate(null).visible().resume()
    runUntil { box.written.size >= 2 }
    return controller
}

fun startScanScreen(): DevicesScanActivity = Robolectric.buildActivity(DevicesScanActivity::class.java).setup().get()

/** The rows the scan list shows, each as "name | MAC | kind". */
fun DevicesScanActivity.rows(): List<String> {
    val list = findViewById<RecyclerView>(R.id.deviceRecyclerView)
    // Lays the list out again in place, so that a change made just now shows.
    list.measure(View.MeasureSpec.makeMeasureSpec(list.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.height, View.MeasureSpec.EXACTLY))
    list.layout(list.left, list.top, list.right, list.bottom)
    return (0 until list.childCount).map { i ->
        val row = list.getChildAt(i)
        listOf(R.id.device_name, R.id.device_address, R.id.device_type).joinToString(" | ") { row.findViewById<TextView>(it).text }
    }
}

/** The phone's IMEI for the tests; its token (chars 4..9) is "380356". */
fun givePhoneImei() {
    val telephony = RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    shadowOf(telephony).setDeviceId("356938035643809")
}

/** A status frame from a box: lead, header, token, status, crc over header+token with the status, tail. */
fun statusFrame(status: String, token: String = "123456", header: String = "0101"): String =
        "AA" + header + token + status + CRC8Util.computeCRC8(header + token, status.toInt(16)) + "FF"

/** The order byte of a written frame. */
fun orderOf(frame: String): String = frame.substring(12, 14)

fun touch(view: View, action: Int, x: Float = 1f, y: Float = 1f): Boolean =
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

/**
 * Runs the main looper for about ms of real time, moving its clock with the real one, so
 * that both RxJava's real-time timers and the looper's delayed posts come due.
 */
fun runFor(ms: Long) {
    val looper = shadowOf(Looper.getMainLooper())
    val end = System.currentTimeMillis() + ms
    var last = System.currentTimeMillis()
    do {
        Thread.sleep(10)
        val now = System.currentTimeMillis()
        looper.idleFor(Duration.ofMillis(now - last))
        last = now
    } while (now < end)
}

/** Runs the main looper until done holds, for at most ms. */
fun runUntil(ms: Long = 5000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!done() && System.currentTimeMillis() < end) runFor(50)
}

/** Pauses a control screen: the box is let go and nothing more is written. Returns the frames written. */
fun pause(controller: ActivityController<*>, box: BoxStandIn): Int {
    controller.pause()
    runUntil { !box.connected }
    assertFalse(box.connected)
    val count = box.written.size
    runFor(600)
    assertEquals(count, box.written.size)
    return count
}

/** Resumes a paused control screen: one click on the pause dialog only warns, a double click reconnects. */
fun doubleClickResume(controller: ActivityController<*>, box: BoxStandIn, count: Int) {
    controller.resume()
    val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    val start = dialog.findViewById<View>(R.id.startButton)
    start.performClick()
    assertEquals("Double-click to continue", ShadowToast.getTextOfLatestToast())
    assertTrue(dialog.isShowing)
    start.performClick()
    assertFalse(dialog.isShowing)
    runUntil { box.connected && box.written.size > count }
    assertTrue(box.connected)
    assertTrue(box.written.size > count)
    assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing }) // nor is an older pause dialog left
}
