/*
 * Function object that prints a throwable's stack trace, usable wherever a (Throwable) -> Unit
 * callback is needed.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE") // printStackTrace under -Xuse-old-class-files-reading (see pom.xml)

package com.elvitec.enduro.ui

internal object StackTracePrinter : (Throwable) -> Unit {

    override fun invoke(throwable: Throwable) {
        throwable.printStackTrace()
    }

}
