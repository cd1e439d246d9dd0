/*
 * A square compass view that draws the compass_b drawable rotated about its centre.
 * updateDirection stores the angle and invalidates, so the next onDraw applies it.
 */
package com.elvitec.enduro

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View

import com.elvitec.enduro.widget.CompassView

/**
 * 大指南针
 */
class BigCompassView : CompassView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private var mDirection = 0f
    private var compass: Drawable? = null

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Height is forced to the width spec's size so the view stays square; the drawable bounds
        // below depend on this.
        val size = View.MeasureSpec.getSize(widthMeasureSpec)
        setMeasuredDimension(size, size)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (compass == null) {
            // Loaded only on the first draw, when width is known; later size changes keep these
            // bounds.
            this.compass = context.resources.getDrawable(R.drawable.compass_b)
            compass?.setBounds(0, 0, width, width)
        }

        canvas.save()
        canvas.rotate(mDirection, (width / 2).toFloat(), (width / 2).toFloat())
        compass?.draw(canvas)

        canvas.restore()
    }

    override fun updateDirection(direction: Float) {
        this.mDirection = direction
        invalidate()
    }
}
