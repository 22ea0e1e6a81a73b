/*
 * Builds a sort dialog in code with a radio group for sort modes, a direction group that is
 * rebuilt for each mode, and a VR-first checkbox. The chosen mode and order live in local
 * variables captured by the click listeners, so nothing is stored while the user clicks. The
 * positive button writes mode, order and the checkbox to VrSettings and then calls onApplied;
 * cancel leaves the settings untouched.
 */
package com.galrenia.vr.util

import android.app.Activity
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.galrenia.vr.R
import com.galrenia.vr.settings.VrSettings

/**
 * 排序对话框：排序方式、方向（[VideoSort.directionOptions]）与「VR 视频置顶」，确定后存入 [VrSettings]
 * 并回调 onApplied。
 */
object SortDialog {

    fun show(activity: Activity, onApplied: () -> Unit) {
        val savedMode = VideoSortMode.fromKey(VrSettings.getSortMode(activity))
        val savedOrder = SortOrder.fromKey(VrSettings.getSortOrder(activity))
        var mode = savedMode
        var order = savedOrder
        // Converts 20 dp of padding to pixels. For example, density 2.0 gives 40 px at the sides
        // and 20 px at the top.
        val pad = (20 * activity.resources.displayMetrics.density).toInt()
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad / 2, pad, 0)
        }
        val modeGroup = RadioGroup(activity)
        val orderGroup = RadioGroup(activity)
        // 方向选项随排序方式重建；切到新方式时选中它的默认方向。
        fun fillOrders() {
            // Clearing the group first leaves only the current mode's options in it.
            orderGroup.removeAllViews()
            VideoSort.directionOptions(activity, mode).forEach { option ->
                orderGroup.addView(RadioButton(activity).apply {
                    // 先给 id 再选中，RadioGroup 才会在点别的选项时取消它
                    id = View.generateViewId()
                    text = option.label
                    // If order matches none of the options, no direction starts checked.
                    isChecked = option.order == order
                    setOnClickListener { order = option.order }
                })
            }
        }
        VideoSortMode.values().forEach { m ->
            modeGroup.addView(RadioButton(activity).apply {
                id = View.generateViewId()
                text = VideoSortMode.label(activity, m)
                isChecked = m == mode
                setOnClickListener {
                    if (mode != m) {
                        mode = m
                        // Going back to the saved mode restores the saved direction, and any other
                        // mode starts at its default. Switching away and back therefore keeps the
                        // stored order.
                        order = if (m == savedMode) savedOrder else VideoSort.defaultOrder(m)
                        fillOrders()
                    }
                }
            })
        }
        // Fills the direction group once for the saved mode before the dialog is shown.
        fillOrders()
        val vrFirst = CheckBox(activity).apply {
            text = activity.getString(R.string.local_sort_vr_first)
            isChecked = VrSettings.isVrFirstEnabled(activity)
        }
        root.addView(modeGroup)
        root.addView(TextView(activity).apply { text = activity.getString(R.string.local_sort_order) })
        root.addView(orderGroup)
        root.addView(vrFirst)
        AlertDialog.Builder(activity)
            .setTitle(R.string.local_sort_title)
            .setView(root)
            .setPositiveButton(R.string.common_confirm) { _, _ ->
                VrSettings.setSortMode(activity, VideoSortMode.toKey(mode))
                VrSettings.setSortOrder(activity, order.key)
                VrSettings.setVrFirstEnabled(activity, vrFirst.isChecked)
                onApplied()
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }
}
