package com.elvitec.enduro.widget

import android.content.Context
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet

/**
 * 小指南针: an image that CompassHelper turns to the heading it gives.
 */
open class CompassView : AppCompatImageView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    open fun updateDirection(direction: Float) {
        rotation = direction
    }
}
