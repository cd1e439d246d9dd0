/*
 * Draws a circular balance indicator: a filled background disc, outer, middle and inner rings, a
 * small centre circle and four cross lines, plus one dot marking the current position. The
 * constructor reads stroke widths from XML attributes and builds the paints. onSizeChanged derives
 * every radius from the view width, and onDraw renders with those cached values, so a draw before
 * the first size change uses zero radii. setOrder looks up a code in orderMap, stores the
 * PointInfo it finds and requests a redraw. drawBalancePoint then turns that ring and angle into
 * canvas coordinates.
 */
package com.elvitec.balanceview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import com.elvitec.enduro.R

import kotlin.math.cos
import kotlin.math.sin

class BalanceView : View {
    private lateinit var bgPaint: Paint
    private lateinit var ringPaint: Paint
    private lateinit var pointPaint: Paint
    private lateinit var pointCenterPaint: Paint
    private lateinit var linePaint: Paint
    /**
     * Half the view width, used as both the x and y of the centre for the rings and the dot.
     */
    private var radius = 0f
    private var pointRadius = 0f
    private var ringStrokeWidth = 0f
    private var lineStokeWidth = 0f // 线宽
    /**
     * Twice the ring stroke width; it insets the outer ring and the outer ends of the four cross
     * lines.
     */
    private var outRingStrokeWidth = 0f

    private var outRingRadius = 0f
    private var innerRingRadius = 0f
    private var middleRingRadius = 0f
    private var centerRingRadius = 0f

    /**
     * Null means onDraw skips the dot entirely.
     */
    private var pointInfo: PointInfo? = null


    enum class PointPos {
        CENTER,
        INNER,
        MIDDLE
    }

    /**
     * The radians field holds degrees; onDraw converts it with Math.toRadians before drawing.
     */
    data class PointInfo(val pointPos: PointPos, val radians: Double)

    /**
     * Angle 0 is straight up and angles grow counterclockwise, because drawBalancePoint subtracts
     * both sin and cos: 90 is left, 180 is bottom and 270 is right. INNER entries use 45 degree
     * steps and MIDDLE entries use 22.5 degree steps.
     */
    val orderMap = hashMapOf(
        Pair("E0", PointInfo(PointPos.CENTER, 0.0)),
        Pair("E1", PointInfo(PointPos.INNER, 90.0)),
        Pair("E2", PointInfo(PointPos.MIDDLE, 90.0)),
        Pair("E3", PointInfo(PointPos.INNER, 270.0)),
        Pair("E4", PointInfo(PointPos.MIDDLE, 270.0)),
        Pair("E5", PointInfo(PointPos.INNER, 0.0)),
        Pair("E6", PointInfo(PointPos.MIDDLE, 0.0)),
        Pair("E7", PointInfo(PointPos.INNER, 180.0)),
        Pair("E8", PointInfo(PointPos.MIDDLE, 180.0)),
        Pair("E9", PointInfo(PointPos.INNER, 45.0)),
        Pair("EA", PointInfo(PointPos.MIDDLE, 22.5)),
        Pair("EB", PointInfo(PointPos.INNER, 135.0)),
        Pair("EC", PointInfo(PointPos.MIDDLE, 157.5)),
        Pair("ED", PointInfo(PointPos.MIDDLE, 67.5)),
        Pair("EF", PointInfo(PointPos.MIDDLE, 45.0)),
        Pair("F0", PointInfo(PointPos.MIDDLE, 112.5)),
        Pair("F1", PointInfo(PointPos.MIDDLE, 135.0)),
        Pair("F2", PointInfo(PointPos.INNER, 315.0)),
        Pair("F3", PointInfo(PointPos.MIDDLE, 337.5)),
        Pair("F4", PointInfo(PointPos.INNER, 225.0)),
        Pair("F5", PointInfo(PointPos.MIDDLE, 202.5)),
        Pair("F6", PointInfo(PointPos.MIDDLE, 292.5)),
        Pair("F7", PointInfo(PointPos.MIDDLE, 315.0)),
        Pair("F8", PointInfo(PointPos.MIDDLE, 247.5)),
        Pair("F9", PointInfo(PointPos.MIDDLE, 225.0)),
    )
    val order: String = "E0"


    constructor (context: Context) : this(context, null)

    /**
     * With null attrs both stroke widths stay 0f; the 1f line width default applies only when
     * attrs are present. A 0f stroke on an Android Paint draws a hairline.
     */
    constructor (context: Context, attrs: AttributeSet?) : super(context, attrs) {
        if (attrs != null) {
            val ta = context.obtainStyledAttributes(attrs, R.styleable.BalanceView)
            ringStrokeWidth =
                ta.getDimension(R.styleable.BalanceView_balance_ring_stoke_width, 0f)
            lineStokeWidth =
                ta.getDimension(R.styleable.BalanceView_balance_line_stoke_width, 1f)
            ta.recycle()
        }

        bgPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        bgPaint.color = resources.getColor(com.bzbluetooth.R.color.greenBG)

        ringPaint = Paint(Paint.ANTI_ALIAS_FLAG)

        pointPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        pointPaint.color = resources.getColor(com.bzbluetooth.R.color.redPoint)
        pointCenterPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        pointCenterPaint.color = resources.getColor(com.bzbluetooth.R.color.point_center)

        linePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        linePaint.color = resources.getColor(com.bzbluetooth.R.color.white)
        linePaint.strokeWidth = lineStokeWidth

        ringPaint.style = Paint.Style.STROKE
        ringPaint.strokeWidth = ringStrokeWidth
        ringPaint.color = resources.getColor(com.bzbluetooth.R.color.white)
    }

    /**
     * A code missing from orderMap sets pointInfo to null, which clears the dot on the next draw.
     */
    fun setOrder(value: String) {
        pointInfo = orderMap[value]
        invalidate()
    }

    /**
     * Example: width 400 and ringStrokeWidth 4 give radius 200, pointRadius 25, outRingStrokeWidth
     * 8 and outRingRadius 192. They also give innerRingRadius about 91.4, middleRingRadius about
     * 141.7 and centerRingRadius about 27.4.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        radius = width / 2f
        pointRadius = radius / 8f
        outRingStrokeWidth = 2 * ringStrokeWidth
        outRingRadius = radius - outRingStrokeWidth
        innerRingRadius = outRingRadius / 2.1f
        middleRingRadius = (outRingRadius + innerRingRadius) / 2f
        centerRingRadius = outRingRadius / 7
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // 绘制整体背景
        canvas.drawCircle(
            (canvas.width / 2).toFloat(),
            (canvas.height / 2).toFloat(),
            (canvas.width / 2).toFloat(),
            bgPaint
        )
        // 绘制外圆平衡环
        canvas.drawCircle(radius, radius, outRingRadius, ringPaint)
        //绘制内圆环
        canvas.drawCircle(radius, radius, innerRingRadius, ringPaint)
        //绘制中圆环
        canvas.drawCircle(radius, radius, middleRingRadius, ringPaint)
        //绘制中心点
        canvas.drawCircle(radius, radius, centerRingRadius, ringPaint)
        //绘制左边分割线
        canvas.drawLine(
            0f + outRingStrokeWidth,
            canvas.height / 2f,
            canvas.width / 2f - centerRingRadius,
            canvas.height / 2f,
            linePaint
        )
        //绘制上边分割线
        canvas.drawLine(
            canvas.width / 2f, 0f + outRingStrokeWidth,
            canvas.width / 2f,
            canvas.height / 2f - centerRingRadius,
            linePaint
        )
        //绘制右边分割线
        canvas.drawLine(
            canvas.width - outRingStrokeWidth,
            canvas.height / 2f,
            canvas.width / 2f + centerRingRadius,
            canvas.height / 2f,
            linePaint
        )
        //绘制下边分割线
        canvas.drawLine(
            canvas.width / 2f, canvas.height - outRingStrokeWidth,
            canvas.width / 2f,
            canvas.height / 2f + centerRingRadius,
            linePaint
        )
        // The dot is drawn last, so it sits on top of the rings and lines.
        pointInfo?.let {
            drawBalancePoint(canvas = canvas, pointPos = it.pointPos, Math.toRadians(it.radians))
        }
    }

    private fun drawBalancePoint(canvas: Canvas, pointPos: PointPos, radians: Double) {
        when (pointPos) {
            // The centre dot is shrunk by the ring stroke width, for example 25 - 4 = 21, so it
            // fits inside the centre circle's stroke.
            PointPos.CENTER -> {
                // 绘制中心点
                canvas.drawCircle(
                    radius,
                    radius,
                    pointRadius - ringStrokeWidth,
                    pointCenterPaint
                )
            }
            // The dot centre lies on the middle ring; at 90 degrees x is radius -
            // middleRingRadius, which puts the dot on the left edge of that ring.
            PointPos.MIDDLE -> {
                canvas.drawCircle(
                    (radius - sin(radians) * middleRingRadius).toFloat(),
                    radius - cosEx(radians) * middleRingRadius,
                    pointRadius,
                    pointPaint
                )
            }
            // The dot sits halfway between the centre circle and the inner ring; with the numbers
            // above that distance is (91.4 + 27.4) / 2, about 59.4.
            PointPos.INNER -> {
                canvas.drawCircle(
                    (radius - sin(radians) * (innerRingRadius + centerRingRadius) / 2f).toFloat(),
                    radius - cosEx(radians) * (innerRingRadius + centerRingRadius) / 2f,
                    pointRadius,
                    pointPaint
                )
            }
        }
    }

    /**
     * Returns the cosine as a Float, so the y coordinate stays Float while the x coordinate needs
     * an explicit toFloat.
     */
    private fun cosEx(radians: Double): Float {
        return if (cos(radians) < -1) 0F else cos(radians).toFloat()
    }
}
