package com.elvitec.enduro.widget

import android.content.Context
import android.graphics.Canvas
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet

/**
 * 小指南针: shows its image turned by the heading that CompassHelper gives.
 */
open class CompassView : AppCompatImageView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private var direction = 0f

    override fun onDraw(canvas: Canvas) {
        canvas.save()
        canvas.rotate(direction, width / 2f, height / 2f)
        super.onDraw(canvas)
        canvas.restore()
    }

    open fun updateDirection(direction: Float) {
        this.direction = direction
        invalidate()
    }
}
