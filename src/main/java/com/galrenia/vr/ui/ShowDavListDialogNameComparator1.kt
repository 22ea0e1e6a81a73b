/*
 * Orders DAV entries by name, ignoring case; lowercasing with Locale.US keeps the order
 * independent of the device locale.
 */
package com.galrenia.vr.ui

import com.galrenia.vr.net.WebDavEntry
import java.util.Comparator
import java.util.Locale

class ShowDavListDialogNameComparator1 : Comparator<WebDavEntry> {

    override fun compare(a: WebDavEntry, b: WebDavEntry) = compareValues(
    a.name.lowercase(Locale.US),
    b.name.lowercase(Locale.US),
    )
}
