/*
 * Stand-in for com.badoualy:stepper-indicator, which Maven Central does not serve: one plain dot a
 * step of the pager it follows, the steps reached in another colour.
 */
package com.badoualy.stepperindicator

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.viewpager.widget.ViewPager

/**
 * Only plain dots in two fixed colours are drawn, and no styled attributes are read, unlike the
 * library, which also draws connecting lines and animates step changes.
 */
class StepperIndicator(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var stepCount = 0
    var currentStep = 0
        private set

    fun setViewPager(pager: ViewPager) {
        stepCount = pager.adapter?.count ?: 0
        currentStep = pager.currentItem
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                currentStep = position
                invalidate()
            }
        })
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (stepCount == 0) return
        val stepWidth = width / stepCount.toFloat()
        val radius = minOf(height / 2f, stepWidth / 4)
        for (step in 0 until stepCount) {
            paint.color = if (step <= currentStep) Color.rgb(63, 81, 181) else Color.LTGRAY
            canvas.drawCircle(stepWidth * (step + 0.5f), height / 2f, radius, paint)
        }
    }
}
