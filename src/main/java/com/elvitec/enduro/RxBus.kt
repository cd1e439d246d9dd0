/*
 * Process-wide event bus over a serialized PublishSubject. send may be called from several
 * threads, and subscribers receive only events sent after they subscribe.
 */
package com.elvitec.enduro

import rx.Observable
import rx.subjects.PublishSubject
import rx.subjects.SerializedSubject
import rx.subjects.Subject

/**
 * 事件总线;单例
 */
object RxBus {

    private val _bus = SerializedSubject<Any, Any>(PublishSubject.create())

    /**
     * 发送一个新事件
     */
    fun send(o: Any) {
        _bus.onNext(o)
    }

    /**
     * 返回所有事件的被观察者
     */
    fun toObservable(): Observable<Any> =_bus
}
