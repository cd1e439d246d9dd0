package com.elvitec.enduro.ui

/**
 * Error handler that only prints the stack trace and does not rethrow.
 */
internal object StackTracePrinter3 : (Throwable) -> Unit {

    override fun invoke(p1: Throwable) {
        p1.printStackTrace()
    }

}
