package com.galrenia.vr.smb

/** 对每个路径段调用 [SmbManager.encodeSegment]，供拼接 SMB URI 时使用。 */
internal object PathSegmentEncoder : (String) -> CharSequence {
    /**
     * Handles one segment per call; the (String) -> CharSequence shape fits joinToString's
     * transform.
     */
    override fun invoke(segment: String): CharSequence = SmbManager.encodeSegment(segment)
}
