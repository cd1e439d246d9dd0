/*
 * Checks two views outside any control screen. BalanceView paints a point for order E9 but not for
 * EE. LongPressImageButton fires its long click only after a still two-second hold, and disables
 * its other views while pressed. The long-press case moves the main looper clock by exact amounts,
 * not alongside real time as runFor does.
 */
package com.elvitec.enduro

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import com.elvitec.balanceview.BalanceView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun balanceViewDrawsThePointOfAKnownOrderOnly() {
        val context = RuntimeEnvironment.getApplication()
        val view = BalanceView(context)
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 400, 400)
        // On the 400 by 400 view, pixel (156, 156) lies 44 px left of and above the centre (200,
        // 200), on the 45-degree diagonal.
        fun pixelAt45Degrees(): Int {
            val bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            return bitmap.getPixel(156, 156) // E9: the inner point up and to the left
        }
        view.setOrder("E9")
        assertEquals(context.resources.getColor(R.color.redPoint), pixelAt45Degrees())
        // With EE no point is drawn there, so the pixel shows the background color greenBG.
        view.setOrder("EE")
        assertEquals(context.resources.getColor(R.color.greenBG), pixelAt45Degrees())
    }

    @Test
    fun longPressFiresOnlyAfterTwoSecondsHeldStill() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val button = LongPressImageButton(activity)
        activity.setContentView(button) // posts run only on an attached view
        val other = View(activity)
        button.setOtherViews(listOf(other))
        var longClicks = 0
        button.setOnLongClickListener { longClicks++; true }
        val looper = shadowOf(Looper.getMainLooper())

        touch(button, MotionEvent.ACTION_DOWN)
        assertFalse(other.isEnabled)
        // 1900 ms is short of the two-second hold. 200 ms more crosses it, and the click fires
        // once.
        looper.idleFor(Duration.ofMillis(1900))
        assertEquals(0, longClicks)
        looper.idleFor(Duration.ofMillis(200))
        assertEquals(1, longClicks)
        touch(button, MotionEvent.ACTION_UP)

        // A release after 1000 ms and a press that slides to x = 100 must each cancel the pending
        // long click, so the count stays at 1.
        touch(button, MotionEvent.ACTION_DOWN)
        looper.idleFor(Duration.ofMillis(1000))
        touch(button, MotionEvent.ACTION_UP)
        looper.idleFor(Duration.ofMillis(1500))
        touch(button, MotionEvent.ACTION_DOWN)
        touch(button, MotionEvent.ACTION_MOVE, x = 100f)
        looper.idleFor(Duration.ofMillis(2500))
        assertEquals(1, longClicks)

        touch(button, MotionEvent.ACTION_DOWN)
        touch(button, MotionEvent.ACTION_CANCEL) // a parent took the gesture
        assertFalse(button.isSelected)
        looper.idleFor(Duration.ofMillis(2500))
        assertEquals(1, longClicks)
    }
}
