/*
 * Wraps a Kotlin lambda as an RxJava Action1, passing each value straight through.
 */
package com.elvitec.enduro.ui

import rx.functions.Action1

class Action1Adapter(private val function: (Any?) -> Unit) : Action1<Any?> {

    override fun call(t: Any?) {
        function(t)
    }

}
