/*
 * Compares SmbSubtitleFile names after Locale.ROOT lowercasing, so 'A.srt' and 'a.srt' compare as
 * equal and 'b.ass' sorts after both.
 */
package com.galrenia.vr.smb

import java.util.Locale

/** 字幕排序：按文件名忽略大小写的字典序。 */
internal object SubtitleNameOrder : Comparator<SmbSubtitleFile> {

    override fun compare(a: SmbSubtitleFile, b: SmbSubtitleFile): Int {
        val la = a.name.lowercase(Locale.ROOT)
        val lb = b.name.lowercase(Locale.ROOT)
        return compareValues(la, lb)
    }
}
