/*
 * Compares two entries by their names lowercased in Locale.US, which gives a case-insensitive,
 * locale-independent ordering.
 */
package com.galrenia.vr.ui

import com.galrenia.vr.net.WebDavEntry
import java.util.Comparator
import java.util.Locale

class ShowDavListDialogNameComparator3 : Comparator<WebDavEntry> {

    override fun compare(a: WebDavEntry, b: WebDavEntry) = compareValues(
    a.name.lowercase(Locale.US),
    b.name.lowercase(Locale.US),
    )
}
