/*
 * Holds the Intent extra keys carrying an SMB host, share, path, credentials, video title and
 * video URI.
 */
package com.galrenia.vr.smb

/**
 * SMB 相关 Intent 字段名，集中在一处。
 */
object SmbIntents {
    const val EXTRA_HOST = "extra_smb_host"
    const val EXTRA_SHARE = "extra_smb_share"
    const val EXTRA_PATH = "extra_smb_path"
    const val EXTRA_USER = "extra_smb_user"
    const val EXTRA_PASSWORD = "extra_smb_password"
    const val EXTRA_DOMAIN = "extra_smb_domain"
    const val EXTRA_VIDEO_TITLE = "extra_video_title"

    /** 视频 uri 字段名 */
    const val EXTRA_VIDEO_URI = "video_uri"
}
