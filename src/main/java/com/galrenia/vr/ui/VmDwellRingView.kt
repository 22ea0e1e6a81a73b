/*
 * Draws a pie slice whose sweep tracks progress. The setter clamps and invalidates, and onDraw
 * fits a circle to the smaller side.
 */
package com.galrenia.vr.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * 浅灰半透明扇形「饼」，按 [progress] 从 12 点钟方向顺时针填充。
 */
class VmDwellRingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Fraction kept in [0,1], so 1.5 is stored as 1 and -0.2 as 0.
     */
    var progress: Float = 0f
        set(value) {
            val v = value.coerceIn(0f, 1f)
            // An unchanged clamped value skips invalidate, avoiding a redundant redraw.
            if (field == v) return
            field = v
            invalidate()
        }

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = RING_COLOR
    }
    private val arcRect = RectF()

    init {
        setBackgroundColor(Color.TRANSPARENT)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val size = minOf(width, height).toFloat()
        // Zero size or zero progress draws nothing beyond the transparent background.
        if (size <= 0f || progress <= 0f) return
        val radius = size / 2f
        if (radius <= 0f) return

        // The square is centered on the smaller side, so a 200×100 view gives (50,0)-(150,100),
        // and progress 0.25 sweeps 90°.
        arcRect.set(
            width / 2f - radius,
            height / 2f - radius,
            width / 2f + radius,
            height / 2f + radius
        )
        // drawArc 起始角：0° = 右侧（3 点），-90° = 上方（12 点）；顺时针为正
        canvas.drawArc(arcRect, -90f, 360f * progress, true, fillPaint)
    }

    companion object {
        /** 浅灰半透明 */
        private const val RING_COLOR = 0xB3E8E8E8.toInt()
    }
}
