/*
 * Each click on a view using this listener posts a new SwitchEvent to RxBus.
 */
package com.elvitec.enduro.ui

import android.view.View
import com.elvitec.enduro.RxBus
import com.elvitec.enduro.SwitchEvent

internal object SwitchClickListener : View.OnClickListener {

    override fun onClick(v: View) {
        RxBus.send(SwitchEvent())
    }

}
