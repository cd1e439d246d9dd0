/*
 * Shows the system-selection layout as a dialog and reports which of its three option rows was
 * tapped by passing 0, 1 or 2 to onItemClickCallback. The host reads that number to decide what to
 * store and which screen to open.
 */
package com.elvitec.enduro

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

//选择系统类型的对话框,点击选项后回调对应的序号
class SystemSelectDialog : DialogFragment() {
    /**
     * Null by default, so taps made before the host assigns it are silently ignored.
     */
    var onItemClickCallback : ((Int) -> Unit)? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.system_select_dialog, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view,savedInstanceState)
        //选择普通循迹系统
        view.findViewById<LinearLayout>(R.id.aLayout).setOnClickListener {
            onItemClickCallback?.invoke(0)
        }
        //平衡车双循迹系统
        view.findViewById<LinearLayout>(R.id.bLayout).setOnClickListener {
            onItemClickCallback?.invoke(1)
        }
        view.findViewById<LinearLayout>(R.id.cLayout).setOnClickListener {
            onItemClickCallback?.invoke(2)
        }
    }

}
