/*
 * Keeps the player's display state as plain View properties: render and stereo keys, split view,
 * gyro, zoom step and yaw/pitch angles. recenter resets only the two angles and leaves all other
 * settings as they are.
 */
package com.galrenia.vr.vr

import android.content.Context
import android.util.AttributeSet
import android.view.View

/**
 * 替身（stand-in）：VR 渲染器（180°/360° 投影、立体与分屏的画面渲染）不在本项目中重建。
 * 这是一个普通 View，只保存播放页设给它的显示状态，让播放页的代码能运行；它不绘制视频画面。
 */
class VrRendererView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    /** VrSettings 的模式键：auto / vr180 / vr360 / normal。 */
    var renderMode: String = "auto"
    /** VrSettings 的立体键：auto / on / off。 */
    var stereoMode: String = "auto"
    var dualView: Boolean = false
    var gyroEnabled: Boolean = true
    /** 缩放档位（0 最远，默认 2）。 */
    var zoomLevel: Int = 2
    /** 视角的水平/竖直偏转（度）；真渲染器随陀螺仪改变它，回正时归零。 */
    var yawDegrees: Float = 0f
    var pitchDegrees: Float = 0f

    /** 回正：视角转回正前方。 */
    fun recenter() {
        yawDegrees = 0f
        pitchDegrees = 0f
    }
}
