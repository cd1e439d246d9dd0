/*
 * Maps each call to a BLE write over the shared connection observable. It builds the hex frame for
 * fragment.sendingOrder with buildCompletelyOrder, converts it to bytes and writes it to
 * fragment.characteristicUUID. The returned observable is built lazily, so nothing is written
 * until it is subscribed.
 */
package com.elvitec.enduro.ui

import com.polidea.rxandroidble.RxBleConnection
import com.elvitec.enduro.logE
import com.elvitec.enduro.toHexByteArray
import rx.Observable
import rx.functions.Func1
import rx.schedulers.Schedulers

internal class SendOrderTrigger(private val connObservable: Observable<RxBleConnection>,
                                private val fragment: EM505EnduroFragment
) : Func1<Long, Observable<ByteArray>> {

    /**
     * The Long argument t is not used. The fragment's sendingOrder is read inside flatMap, so its
     * value at connection emission decides which frame is sent.
     */
    override fun call(t: Long): Observable<ByteArray> {
        return connObservable
                .flatMap {
                    // Order 170 builds its writes separately. The result is the last write
                    // expression of the branch taken.
                    if (fragment.sendingOrder == 170) {
                        val hex = fragment.buildCompletelyOrder(170)
                        logE("按键:>" + hex)

                        it
                                .writeCharacteristic(fragment.characteristicUUID, hex.toHexByteArray())
                                .subscribeOn(Schedulers.io())
                        it
                                .writeCharacteristic(fragment.characteristicUUID, hex.toHexByteArray())
                                .subscribeOn(Schedulers.io())
                    } else {
                        val hex = fragment.buildCompletelyOrder(fragment.sendingOrder)
                        logE("按键:>" + hex)
                        it
                                .writeCharacteristic(fragment.characteristicUUID, hex.toHexByteArray())
                                .subscribeOn(Schedulers.io())
                    }
                }
    }

}
