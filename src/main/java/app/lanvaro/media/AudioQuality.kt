package app.lanvaro.media

object AudioQuality {
  const val LOW = "low"
  const val NORMAL = "normal"
  const val HIGH = "high"

  /** Lowest bitrate the "low" setting accepts. */
  private const val FLOOR = 32_000L

  /**
   * Null or any unrecognised value falls back to "normal", so callers only ever see one of the
   * three constants.
   */
  fun parse(value: String?) = when (value) {
    LOW, HIGH -> value
    else -> NORMAL
  }

  /** Picks the stream that matches [quality] from [items]. */
  fun <T> pick(
    items: List<T>,
    quality: String,
    bitrate: (T) -> Long,
    mp4: (T) -> Boolean,
  ): T? {
    // Past this point every branch returns an item, because each one falls back to the
    // highest-bitrate stream.
    if (items.isEmpty()) return null
    return when (quality) {
      // Smallest stream at or above the floor, else the best one.
      LOW -> items.filter { bitrate(it) >= FLOOR }.minByOrNull(bitrate) ?: items.maxByOrNull(bitrate)
      // Best available, regardless of container.
      HIGH -> items.maxByOrNull(bitrate)
      // Best MP4 stream, else the best one overall.
      else -> items.filter(mp4).maxByOrNull(bitrate) ?: items.maxByOrNull(bitrate)
    }
  }
}
