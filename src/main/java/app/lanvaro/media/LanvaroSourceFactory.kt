/*
 * Routes each MediaItem to a media source by its URI: twitch URIs go to HLS, lanvaro "/live" URIs
 * to one or two HLS sources, other lanvaro URIs with v=1 to two merged progressive sources, and
 * everything else to a DefaultMediaSourceFactory. All three inner factories read through the same
 * injected DataSource.Factory, so that factory must be able to open twitch URIs and the rewritten
 * lanvaro URIs. DRM and load-error settings are pushed to all three factories, so every route gets
 * the same configuration.
 */
package app.lanvaro.media

import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.hls.playlist.DefaultHlsPlaylistTracker
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.MergingMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

/** Elige la MediaSource según el esquema de la URI: twitch y lanvaro propios; el resto al factory por defecto. */
internal class LanvaroSourceFactory(
    context: Context,
    dataSourceFactory: DataSource.Factory,
) : MediaSource.Factory {
    /**
     * Catch-all route for URIs that none of the scheme checks in createMediaSource claim.
     */
    private val defaultFactory = DefaultMediaSourceFactory(context)
        .setDataSourceFactory(dataSourceFactory)
    private val progressiveFactory = ProgressiveMediaSource.Factory(dataSourceFactory)
    /**
     * Chunkless preparation lets HLS prepare from playlist data alone. The tracker coefficient
     * scales with the target duration: with a 6-second target, the playlist counts as stuck after
     * 180 seconds without an update.
     */
    private val hlsFactory = HlsMediaSource.Factory(dataSourceFactory)
        .setAllowChunklessPreparation(true)
        .setPlaylistTrackerFactory { httpFactory, policy, parser ->
            // Coeficiente de playlist atascada: 30 duraciones objetivo.
            DefaultHlsPlaylistTracker(httpFactory, policy, parser, 30.0)
        }

    override fun setDrmSessionManagerProvider(drmSessionManagerProvider: DrmSessionManagerProvider) = apply {
        defaultFactory.setDrmSessionManagerProvider(drmSessionManagerProvider)
        progressiveFactory.setDrmSessionManagerProvider(drmSessionManagerProvider)
        hlsFactory.setDrmSessionManagerProvider(drmSessionManagerProvider)
    }

    override fun setLoadErrorHandlingPolicy(loadErrorHandlingPolicy: LoadErrorHandlingPolicy) = apply {
        defaultFactory.setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
        progressiveFactory.setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
        hlsFactory.setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
    }

    /**
     * Only the default factory's content types are reported, because the custom routes are chosen
     * by URI scheme rather than by content type.
     */
    override fun getSupportedTypes(): IntArray = defaultFactory.supportedTypes

    /**
     * The checks run in order and the first match wins. An item with no local configuration has a
     * null URI and falls through to the default factory.
     */
    override fun createMediaSource(mediaItem: MediaItem): MediaSource {
        val uri = mediaItem.localConfiguration?.uri
        if (uri?.scheme == "twitch") {
            // HLS: el datasource inyectado resuelve twitch:// a M3U8.
            return hlsFactory.createMediaSource(mediaItem)
        }
        if (uri?.scheme == "lanvaro" && uri.path == "/live") {
            val id = uri.host ?: ""
            // Directo: audio siempre; vídeo solo con v=1.
            val audio = hlsFactory.createMediaSource(
                mediaItem.buildUpon()
                    .setUri("lanvaro://$id/liveaudio")
                    .build(),
            )
            if (uri.getQueryParameter("v") != "1") return audio
            val video = hlsFactory.createMediaSource(
                mediaItem.buildUpon()
                    .setUri("lanvaro://$id/livevideo")
                    .build(),
            )
            // Both flags are true: period time offsets are adjusted and durations are clipped, so
            // the video and audio tracks line up and end together.
            return MergingMediaSource(true, true, video, audio)
        }
        // Non-live lanvaro URIs without v=1 go to the default factory.
        if (uri?.scheme == "lanvaro" && uri.getQueryParameter("v") == "1") {
            val id = uri.host ?: ""
            val sync = uri.getQueryParameter("s") == "1"
            val sp = if (sync) "?s=1" else ""
            // Vídeo y audio por URLs separadas, fusionados en una sola fuente.
            val v = progressiveFactory.createMediaSource(
                mediaItem.buildUpon().setUri("lanvaro://$id/video$sp").build(),
            )
            val a = progressiveFactory.createMediaSource(
                mediaItem.buildUpon().setUri("lanvaro://$id/audio$sp").build(),
            )
            return MergingMediaSource(true, true, v, a)
        }
        return defaultFactory.createMediaSource(mediaItem)
    }
}
