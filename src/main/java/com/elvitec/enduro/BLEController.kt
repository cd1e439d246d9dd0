/*
 * Holds a single RxBleClient, created from App.instance when the object is first accessed.
 */
package com.elvitec.enduro

import com.polidea.rxandroidble.RxBleClient

/**
 * 持有全局唯一的 RxBleClient
 */
object BLEController {
    val rxBleClient = RxBleClient.create(App.instance)


}
