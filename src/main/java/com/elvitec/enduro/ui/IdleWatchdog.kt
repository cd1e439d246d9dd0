/*
 * Body of an Anko async task that watches fragment.lastOperateTimeMills from a background thread.
 * It warns once after two idle minutes and finishes the activity after three. Toasts, vibration
 * and finish are posted to the UI thread through uiThread.
 */
package com.elvitec.enduro.ui

import android.widget.Toast
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class IdleWatchdog(private val fragment: EM505EnduroFragment) : (AnkoAsyncContext<EM505EnduroFragment>) -> Unit {

    override fun invoke(it: AnkoAsyncContext<EM505EnduroFragment>) {
        // Polls every 2 s while the fragment stays added, attached and visible. For example, a
        // last operation at 0 s gives the warning near 122 s and the exit near 182 s.
        while (fragment.isAdded && !fragment.isDetached && !fragment.isHidden) {
            Thread.sleep(2000)
            if (System.currentTimeMillis() - fragment.lastOperateTimeMills > 3 * 60 * 1000) {
                it.uiThread {
                    val activity = fragment.activity
                    activity?.let { context ->
                        Toast.makeText(context, "No operation for 3 minutes, exit", Toast.LENGTH_LONG).show()
                    }
                    fragment.activity?.finish()
                }
                // Skips the warning check, and the loop keeps polling while the fragment stays
                // added.
                continue
            }
            if (!fragment.isNotified && System.currentTimeMillis() - fragment.lastOperateTimeMills > 2 * 60 * 1000) {
                it.uiThread {
                    fragment.isNotified = true
                    fragment.activity?.let { context ->
                        Toast.makeText(context, "No operation for 2 minutes,will exit in 1 minute", Toast.LENGTH_LONG).show()
                    }
                    fragment.vibrator.vibrate(1000)
                }
                continue
            }
        }
    }

}
