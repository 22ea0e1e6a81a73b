/*
 * Classifies file names as video or VR video, offers the sort-direction choices for each mode, and
 * orders file lists. Item types stay generic: sort reads name, folder, video, size, date and VR
 * flags through caller-supplied lambdas. naturalCompare is the name ordering for both folders and
 * files. defaultOrder reads the first option of the fixed-label directionOptions, so the order of
 * options in that list decides each mode's default direction.
 */
package com.galrenia.vr.util

import android.content.Context
import com.galrenia.vr.R

/**
 * 视频文件识别与排序工具。
 */
object VideoSort {
    /**
     * Matched against the lowercased text after the last dot.
     */
    private val VIDEO_EXTENSIONS = setOf(
        "mp4",
        "mkv",
        "avi",
        "mov",
        "ts",
        "3gp",
        "webm",
        "flv",
        "m4v",
        "wmv",
        "rmvb",
        "mpg",
        "mpeg"
    )

    /**
     * Matched as substrings anywhere in the lowercased name, so any name containing "360" or "3d"
     * counts.
     */
    private val VR_KEYWORDS = listOf("360", "180", "vr", "全景", "sbs", "左右", "3d", "立体")

    fun isVideoFileName(name: String): Boolean {
        // "clip.MP4" gives "mp4"; a name with no dot gives "", which is not in the set.
        val ext = name.substringAfterLast('.', "").lowercase()
        return ext in VIDEO_EXTENSIONS
    }

    fun isVrVideoName(name: String): Boolean {
        val lower = name.lowercase()
        return VR_KEYWORDS.any { lower.contains(it) }
    }

    fun typeOf(name: String): String {
        // Same extraction without the set check, so a dotless name yields "".
        return name.substringAfterLast('.', "").lowercase()
    }

    /** 中文固定文案版本。 */
    fun directionOptions(mode: VideoSortMode): List<SortDirectionOption> {
        // The first entry of each list is the mode's default direction (see defaultOrder): ASC for
        // NAME, DESC for SIZE and DATE.
        return when (mode) {
            VideoSortMode.NAME -> listOf(
                SortDirectionOption(SortOrder.ASC, "A→Z（升序）"),
                SortDirectionOption(SortOrder.DESC, "Z→A（降序）")
            )
            VideoSortMode.SIZE -> listOf(
                SortDirectionOption(SortOrder.DESC, "大→小（降序）"),
                SortDirectionOption(SortOrder.ASC, "小→大（升序）")
            )
            VideoSortMode.DATE -> listOf(
                SortDirectionOption(SortOrder.DESC, "新→旧（降序）"),
                SortDirectionOption(SortOrder.ASC, "旧→新（升序）")
            )
        }
    }

    /**
     * Keep the same option order as the fixed-label version, because defaultOrder reads only that
     * one.
     */
    fun directionOptions(context: Context, mode: VideoSortMode): List<SortDirectionOption> {
        return when (mode) {
            VideoSortMode.NAME -> listOf(
                SortDirectionOption(SortOrder.ASC, context.getString(R.string.settings_sort_name_asc)),
                SortDirectionOption(SortOrder.DESC, context.getString(R.string.settings_sort_name_desc))
            )
            VideoSortMode.SIZE -> listOf(
                SortDirectionOption(SortOrder.DESC, context.getString(R.string.settings_sort_size_desc)),
                SortDirectionOption(SortOrder.ASC, context.getString(R.string.settings_sort_size_asc))
            )
            VideoSortMode.DATE -> listOf(
                SortDirectionOption(SortOrder.DESC, context.getString(R.string.settings_sort_date_desc)),
                SortDirectionOption(SortOrder.ASC, context.getString(R.string.settings_sort_date_asc))
            )
        }
    }

    fun defaultOrder(mode: VideoSortMode): SortOrder {
        // first() cannot fail because every branch returns two options.
        return directionOptions(mode).first().order
    }

    /**
     * 文件名自然排序比较器：数字作为整体比较，"2" < "10"。
     * 数字去前导零后按长度+字典序比较，处理大数字不溢出。
     * 非数字按大小写无关字典序比较。
     */
    fun naturalCompare(a: String, b: String): Int {
        // Separate indices, since digit runs of different lengths are consumed as single units.
        var i = 0
        var j = 0
        while (i < a.length && j < b.length) {
            val ca = a[i]
            val cb = b[j]
            if (ca.isDigit() && cb.isDigit()) {
                var endA = i
                while (endA < a.length && a[endA].isDigit()) endA++
                var endB = j
                while (endB < b.length && b[endB].isDigit()) endB++
                val runA = a.substring(i, endA)
                val runB = b.substring(j, endB)
                // Strip leading zeros for comparison
                var da = runA.trimStart('0')
                if (da.isEmpty()) da = "0"
                var db = runB.trimStart('0')
                if (db.isEmpty()) db = "0"
                // Same-length digit strings compare lexicographically in numeric order, so no
                // number is parsed and long runs cannot overflow.
                val cmp = if (da.length != db.length) da.length - db.length else da.compareTo(db)
                if (cmp != 0) return cmp
                i = endA
                j = endB
            } else {
                val la = a[i].lowercaseChar()
                val lb = b[j].lowercaseChar()
                val cmp = la.compareTo(lb)
                if (cmp != 0) return cmp
                i++
                j++
            }
        }
        // Once one side runs out, the side with more characters left sorts later: "a" vs "ab"
        // gives 0 - 1 = -1.
        return (a.length - i) - (b.length - j)
    }

    /**
     * 通用排序入口：文件夹始终排最前（按名称）；vrFirst 时 VR 视频其次，
     * 视频排在非视频之前，其余按 mode 排序。
     * @param nameOf 获取文件/文件夹名称
     * @param isDirOf 判断是否为文件夹
     * @param isVideoOf 判断是否为视频文件
     * @param modifiedOf 获取修改时间戳，用于 DATE 排序，默认返回 0
     * @param sizeOf 获取文件大小，用于 SIZE 排序，默认返回 0
     * @param isVrOf VR 视频判定函数
     * @param order 排序方向
     */
    fun <T> sort(
        items: List<T>,
        mode: VideoSortMode,
        vrFirst: Boolean,
        nameOf: (T) -> String,
        isDirOf: (T) -> Boolean,
        isVideoOf: (T) -> Boolean,
        modifiedOf: (T) -> Long = { 0L },
        sizeOf: (T) -> Long = { 0L },
        isVrOf: (T) -> Boolean = { isVrVideoName(nameOf(it)) },
        order: SortOrder = SortOrder.ASC
    ): List<T> {
        // Always ascending; fileComparator flips the sign later.
        val nameComparator = Comparator<T> { a, b -> naturalCompare(nameOf(a), nameOf(b)) }
        // Applies the requested direction directly; used only for folders.
        val nameOrdered = Comparator<T> { a, b ->
            val c = naturalCompare(nameOf(a), nameOf(b))
            if (order == SortOrder.DESC) -c else c
        }

        // VR videos (only when vrFirst) and then videos come first whatever the order; only the
        // final mode comparison is reversed.
        val fileComparator = Comparator<T> { a, b ->
            if (vrFirst) {
                val aVr = isVideoOf(a) && isVrOf(a)
                val bVr = isVideoOf(b) && isVrOf(b)
                if (aVr != bVr) return@Comparator if (aVr) -1 else 1
            }
            val aVideo = isVideoOf(a)
            if (aVideo != isVideoOf(b)) {
                return@Comparator if (aVideo) -1 else 1
            }
            // SIZE / DATE compare descending by default
            val cmp = when (mode) {
                VideoSortMode.NAME -> nameComparator.compare(a, b)
                // Arguments are swapped, so the raw result is descending for SIZE and DATE.
                VideoSortMode.SIZE -> sizeOf(b).compareTo(sizeOf(a))
                VideoSortMode.DATE -> modifiedOf(b).compareTo(modifiedOf(a))
            }
            val descendingByDefault = (mode == VideoSortMode.DATE || mode == VideoSortMode.SIZE)
            // The raw result is kept when the requested order matches the mode's raw direction,
            // otherwise negated; SIZE with ASC negates, putting smaller files first.
            if (descendingByDefault && order == SortOrder.DESC || !descendingByDefault && order == SortOrder.ASC) cmp else -cmp
        }

        // Folders never reach fileComparator, so they are ordered only by name in the requested
        // direction, ahead of all files.
        val dirs = items.filter(isDirOf).sortedWith(nameOrdered)
        val files = items.filterNot(isDirOf).sortedWith(fileComparator)
        return dirs + files
    }
}
