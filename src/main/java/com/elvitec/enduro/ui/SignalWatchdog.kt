/*
 * Background Anko loop that blinks the xinhao_img icon while fragment.lastResponseTimeMills is
 * over 2000 ms old, and stops the blink otherwise. Each view access is posted to the UI thread.
 */
package com.elvitec.enduro.ui

import android.widget.ImageView
import com.elvitec.enduro.R
import com.elvitec.enduro.blink
import com.elvitec.enduro.stopBlink
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class SignalWatchdog(private val fragment: EM505EnduroFragment) : (AnkoAsyncContext<EM505EnduroFragment>) -> Unit {

    override fun invoke(it: AnkoAsyncContext<EM505EnduroFragment>) {
        while (fragment.isAdded && !fragment.isDetached && !fragment.isHidden) {
            Thread.sleep(500)
            // Checks run every 500 ms. For example, a last response at 10.0 s checked at 12.5 s
            // gives 2500 > 2000, so the icon blinks.
            if (System.currentTimeMillis() - fragment.lastResponseTimeMills > 2000) {
                it.uiThread {
                    // The fragment may have lost its view by the time this runs.
                    val view = fragment.view?.findViewById<ImageView>(R.id.xinhao_img)
                    view?.blink()
                }
                continue
            }
            // Posted on every fresh pass, so stopBlink is called again each half second while
            // responses keep arriving.
            it.uiThread {
                val view = fragment.view?.findViewById<ImageView>(R.id.xinhao_img)
                view ?.stopBlink()
            }
        }
    }

}
