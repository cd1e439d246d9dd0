/*
 * Func1 that returns its Observable argument unchanged, for spots that require a mapping function.
 */
package com.elvitec.enduro.ui

import rx.Observable
import rx.functions.Func1

internal object ObservableIdentity : Func1<Observable<ByteArray>, Observable<ByteArray>> {

    override fun call(t: Observable<ByteArray>): Observable<ByteArray> {
        return t
    }

}
