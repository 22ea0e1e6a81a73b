/*
 * Orders VmPortraitRowChild values by index, smallest first; equal indexes compare as 0.
 */
package com.galrenia.vr.ui

class VirtualMouseRowIndexComparator : java.util.Comparator<PlayerActivity.VmPortraitRowChild> {
    override fun compare(o1: PlayerActivity.VmPortraitRowChild, o2: PlayerActivity.VmPortraitRowChild): Int {
        return compareValues(o1.index, o2.index)
    }
}
