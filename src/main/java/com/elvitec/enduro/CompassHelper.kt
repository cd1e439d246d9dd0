/*
 * Smoothly turns one or more CompassView instances toward the device heading. The sensor listener
 * only records a normalized target angle. A 20 ms Rx timer, observed on the main thread, moves the
 * shown angle part of the way toward that target and pushes it to every view through
 * updateDirection. onResume starts both the listener and the timer, and onPause stops them.
 */
package com.elvitec.enduro

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.view.animation.AccelerateInterpolator

import com.elvitec.enduro.widget.CompassView

import java.util.concurrent.TimeUnit

import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1

class CompassHelper(context: Context, vararg compassView: CompassView) {
    /**
     * The angle currently shown on the views; mTargetDirection below is the latest sensor target,
     * and normalizeDegree keeps both in [0, 360).
     */
    private var mDirection = 0f
    private var mTargetDirection = 0f
    private val MAX_ROTATE_DEGREE = 1.0f
    private var cvs: List<CompassView>? = null
    var subscribe: Subscription? = null
    private val handler = Handler()
    private var mInterpolator = AccelerateInterpolator()
    private var mStopDrawing = true
    var sensorManager: SensorManager? = null
    var orientationSensor: Sensor? = null
    var listener: SensorEventListener

    init {
        this.sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        orientationSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_ORIENTATION)

        this.cvs = compassView.toList()

        listener = object : SensorEventListener {
            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {

            }

            override fun onSensorChanged(event: SensorEvent) {
                // values[0] is the azimuth in degrees, and negating it turns the dial against the
                // heading: azimuth 90 becomes -90, which normalizes to 270.
                var direction = event.values[0] * -1.0f
                mTargetDirection = normalizeDegree(direction)

            }
        }


    }

    fun onResume() {

        sensorManager?.registerListener(
                listener,
                orientationSensor,
                SensorManager.SENSOR_DELAY_NORMAL
        )

        // subscribe holds only the latest timer, so each onResume must be matched by onPause
        // before the next onResume.
        subscribe = Observable.interval(20, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Action1<Long> {
                    override fun call(tick: Long?) {
                        if (mDirection != mTargetDirection) {

                            // calculate the short routine
                            var to = mTargetDirection

                            // Picks the shorter way round: with mDirection 350 and target 10, 10 -
                            // 350 = -340 < -180, so to becomes 370 and the gap is +20 instead of
                            // -340.
                            if (to - mDirection > 180) {
                                to -= 360f
                            } else if (to - mDirection < -180) {
                                to += 360f
                            }

                            // limit the max speed to MAX_ROTATE_DEGREE
                            var distance = to - mDirection
                            if (Math.abs(distance) > MAX_ROTATE_DEGREE) {
                                distance = if (distance > 0) MAX_ROTATE_DEGREE else -1.0f * MAX_ROTATE_DEGREE
                            }

                            // need to slow down if the distance is short
                            mDirection = normalizeDegree(mDirection + (to - mDirection) * mInterpolator.getInterpolation(if (Math.abs(distance) > MAX_ROTATE_DEGREE)
                                0.4f
                            else
                                0.3f))
                            cvs?.forEach {
                                it.updateDirection(mDirection)
                            }
                        }
                    }
                })
    }

    fun onPause() {
        sensorManager?.unregisterListener(listener)
        subscribe?.unsubscribe()
    }

    /**
     * Adding 720 maps inputs above -720 into [0, 360); for example, -90 gives 630 % 360 = 270.
     */
    private fun normalizeDegree(degree: Float): Float {
        return (degree + 720) % 360
    }
}
