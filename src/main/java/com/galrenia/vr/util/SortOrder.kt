/*
 * Maps a sort direction to its stored key. fromKey returns DESC only for exactly "desc", so null
 * or any other string becomes ASC.
 */
package com.galrenia.vr.util

/** 排序方向；key 与 VrSettings.getSortOrder 保存的 "asc"/"desc" 对应。 */
enum class SortOrder(val key: String) {
    ASC("asc"),
    DESC("desc");

    companion object {
        fun fromKey(key: String?): SortOrder = if (key == DESC.key) DESC else ASC
    }
}

/** 排序方向选项：方向与显示文案。 */
data class SortDirectionOption(val order: SortOrder, val label: String)
