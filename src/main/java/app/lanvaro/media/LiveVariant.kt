package app.lanvaro.media

/** A rendition of a live stream. */
data class LiveVariant(val url: String, val height: Int, val bandwidth: Long, val audio: String?)
