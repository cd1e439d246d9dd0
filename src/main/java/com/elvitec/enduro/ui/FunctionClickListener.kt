/*
 * Adapts a Kotlin lambda into a View.OnClickListener that gets the clicked view.
 */
package com.elvitec.enduro.ui

import android.view.View

internal class FunctionClickListener(private val function: (View) -> Unit) : View.OnClickListener {

    override fun onClick(v: View) {
        function.invoke(v)
    }

}
