/*
 * Runs one shared two-second countdown on the app's vibrator, with start and stop acting on that
 * single timer instance. Late ticks give short pulses and the finish gives a longer 500 ms pulse.
 */
package com.elvitec.enduro

import android.content.Context
import android.os.CountDownTimer
import android.os.Vibrator

object VibrateManager{

    private val vibrator = App.instance.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

    private val vibratorTimer = VibratorCountDownTimer(2000, 1000)


    class VibratorCountDownTimer(millsInFuture: Long, interval: Long) : CountDownTimer(millsInFuture,interval){
        override fun onFinish() {
            //触发震动
            vibrator.vibrate(500)
        }

        override fun onTick(millisUntilFinished: Long) {
            // With 2000 ms total and a 1000 ms interval, the tick near 2000 ms fails this check
            // and the tick near 1000 ms passes it.
            if (millisUntilFinished<1500){
                vibrator.vibrate(200)
            }
        }
    }



    fun startTicktock(){
        vibratorTimer.start()
    }

    fun stopTicktock(){
        vibratorTimer.cancel()
    }
}
