/*
 * Stand-in for media3's HLS module (androidx.media3:media3-exoplayer-hls), which the registry does
 * not serve. DefaultMediaSourceFactory makes HlsMediaSource.Factory by name for an .m3u8 item; this
 * one plays a plain media playlist only: its segments in order, each through ProgressiveMediaSource
 * over the same data source factory (so a WebDAV login goes with every request). No master
 * playlists, keys, byte ranges or live reload.
 */
package androidx.media3.exoplayer.hls

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Timeline
import androidx.media3.common.util.UriUtil
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSourceInputStream
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.source.CompositeMediaSource
import androidx.media3.exoplayer.source.ConcatenatingMediaSource2
import androidx.media3.exoplayer.source.MediaPeriod
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.upstream.Allocator
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import java.io.IOException

class HlsMediaSource private constructor(
    private val mediaItem: MediaItem,
    private val dataSourceFactory: DataSource.Factory,
    private val segmentFactory: ProgressiveMediaSource.Factory
) : CompositeMediaSource<Unit>() {

    class Factory(private val dataSourceFactory: DataSource.Factory) : MediaSource.Factory {
        private val segmentFactory = ProgressiveMediaSource.Factory(dataSourceFactory)

        override fun setDrmSessionManagerProvider(provider: DrmSessionManagerProvider) =
            apply { segmentFactory.setDrmSessionManagerProvider(provider) }

        /**
         * Here the policy reaches only segment loads. The playlist read in prepareSourceInternal
         * gets a single attempt, and its IOException is kept and rethrown. media3's HlsMediaSource
         * also applies the policy to playlist loads.
         */
        override fun setLoadErrorHandlingPolicy(policy: LoadErrorHandlingPolicy) =
            apply { segmentFactory.setLoadErrorHandlingPolicy(policy) }

        override fun getSupportedTypes() = intArrayOf(C.CONTENT_TYPE_HLS)

        override fun createMediaSource(mediaItem: MediaItem): MediaSource =
            HlsMediaSource(mediaItem, dataSourceFactory, segmentFactory)
    }

    private var segments: MediaSource? = null
    private var playlistError: IOException? = null

    override fun getMediaItem() = mediaItem

    /** Runs on the playback thread: the playlist is read there, then its segments are prepared. */
    override fun prepareSourceInternal(mediaTransferListener: TransferListener?) {
        super.prepareSourceInternal(mediaTransferListener)
        val uri = mediaItem.localConfiguration!!.uri
        val lines = try {
            DataSourceInputStream(dataSourceFactory.createDataSource(), DataSpec(uri)).use { it.readBytes() }
                .toString(Charsets.UTF_8).lines().map { it.trim() }
        } catch (e: IOException) {
            playlistError = e
            return
        }
        val builder = ConcatenatingMediaSource2.Builder().setMediaItem(mediaItem)
        var durationMs = C.TIME_UNSET
        for (line in lines) {
            when {
                line.startsWith("#EXTINF:") ->
                    durationMs = line.substring(8).substringBefore(',').toDoubleOrNull()?.let { (it * 1000).toLong() } ?: C.TIME_UNSET
                line.isEmpty() || line.startsWith("#") -> Unit
                else -> {
                    val segment = MediaItem.fromUri(UriUtil.resolveToUri(uri.toString(), line))
                    builder.add(segmentFactory.createMediaSource(segment), durationMs)
                    durationMs = C.TIME_UNSET
                }
            }
        }
        segments = try {
            builder.build()
        } catch (e: IllegalArgumentException) {
            playlistError = IOException("No segments in $uri", e)
            return
        }
        prepareChildSource(Unit, segments!!)
    }

    override fun maybeThrowSourceInfoRefreshError() {
        playlistError?.let { throw it }
        super.maybeThrowSourceInfoRefreshError()
    }

    override fun onChildSourceInfoRefreshed(childSourceId: Unit, mediaSource: MediaSource, newTimeline: Timeline) =
        refreshSourceInfo(newTimeline)

    override fun createPeriod(id: MediaSource.MediaPeriodId, allocator: Allocator, startPositionUs: Long): MediaPeriod =
        segments!!.createPeriod(id, allocator, startPositionUs)

    override fun releasePeriod(mediaPeriod: MediaPeriod) = segments!!.releasePeriod(mediaPeriod)

    override fun releaseSourceInternal() {
        super.releaseSourceInternal()
        segments = null
        playlistError = null
    }
}
