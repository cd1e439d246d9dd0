package com.elvitec.enduro

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import box.BoxStandIn
import com.elvitec.enduro.ui.DevicesScanActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (README): boots the app the way Android does, with the permissions a user grants and
 * one box advertising, lets the scan run, prints the rows the list shows and saves the screen as
 * target/scan-screen.png. Run on its own with `mvn -B test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE)
        val box = BoxStandIn(System.getProperty("box.mac", "C8:FD:19:4A:10:01"), System.getProperty("box.name", "Enduro-1"))
        box.advertise()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(DevicesScanActivity::class.java, launch).setup().get()
        runFor(1500)
        println("Scan button: " + activity.findViewById<TextView>(R.id.scan).text)
        activity.rows().forEach { println("Row: $it") }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/scan-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to " + file.absolutePath)
    }
}
