/*
 * Pairs a preview image's URI string with its display title.
 */
package com.galrenia.vr.ui

data class PreviewImageItem(val uri: String, val title: String)
