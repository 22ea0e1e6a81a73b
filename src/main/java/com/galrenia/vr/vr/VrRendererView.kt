package com.galrenia.vr.vr

import android.content.Context
import android.util.AttributeSet
import android.view.View

/**
 * 替身（stand-in）：VR 渲染器（180°/360° 投影、立体与分屏的画面渲染）不在本项目中重建。
 * 这是一个普通 View，只提供播放页调用的成员，让播放页的代码能运行；它不绘制视频画面。
 */
class VrRendererView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs)
