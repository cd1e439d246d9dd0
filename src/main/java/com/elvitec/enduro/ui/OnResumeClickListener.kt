/*
 * Resume handler for the dialog. Two clicks within one second reconnect, restart order sending,
 * reset the pause flags and dismiss the dialog. A lone click only toasts.
 */
package com.elvitec.enduro.ui

import android.app.AlertDialog
import android.view.View
import org.jetbrains.anko.toast

internal class OnResumeClickListener(
        private val fragment: EM505EnduroFragment,
        private val alertDialog: AlertDialog
) : View.OnClickListener {

    override fun onClick(v: View) {
        if (System.currentTimeMillis() - fragment.lastStartClick <= 1000) {
            fragment.initConnectObservable { fragment.startSendOrder() }
            fragment.isPause = false
            fragment.isFLing = false
            fragment.isBeforeA7 = true
            alertDialog.dismiss()
        } else {
            fragment.requireActivity().toast("Double-click to continue")
        }
        // Set on every click, so clicks at 0 and 800 ms resume, while clicks at 0 and 1500 ms only
        // toast.
        fragment.lastStartClick = System.currentTimeMillis()
    }

}
