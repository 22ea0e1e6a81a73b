/*
 * Lowercasing with Locale.ROOT keeps the order independent of the device locale, and names that
 * differ only in case compare as equal.
 */
package com.galrenia.vr.smb

import java.util.Locale

/** 共享名排序：忽略大小写的字典序。 */
internal object ShareNameOrder : Comparator<String> {

    override fun compare(a: String, b: String): Int {
        val la = a.lowercase(Locale.ROOT)
        val lb = b.lowercase(Locale.ROOT)
        return compareValues(la, lb)
    }
}
