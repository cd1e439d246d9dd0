/*
 * Application subclass that turns on RxAndroidBle debug logging and exposes itself through the
 * companion instance.
 */
package com.elvitec.enduro

import android.app.Application
import android.util.Log

import com.polidea.rxandroidble.RxBleClient

class App : Application() {
    companion object {
        lateinit var instance: App
    }

    override fun onCreate() {
        super.onCreate()
        RxBleClient.setLogLevel(Log.DEBUG)
        instance = this
    }
}
