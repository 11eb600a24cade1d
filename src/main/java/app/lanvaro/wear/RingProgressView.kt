/*
 * Draws a circular progress ring by stroking three arcs on one oval: a full faint rail, a
 * translucent buffered arc, and the accent played arc on top. Each arc starts at twelve o'clock
 * and runs clockwise. When progress or buffered changes, the setter clamps it to 0..1 and redraws.
 */
package app.lanvaro.wear

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

/** Compact circular watch progress: buffered rail + accent played arc. */
class RingProgressView(context: Context) : View(context) {
  private val density = resources.displayMetrics.density
  private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE
    strokeWidth = 4 * density
    color = Ut.RIPPLE
    strokeCap = Paint.Cap.ROUND
  }
  /**
   * Copying track keeps its stroke style, width and round cap, so only the colour differs between
   * arcs.
   */
  private val bar = Paint(track).apply { color = Ut.RED }
  private val buffer = Paint(track).apply { color = 0x55FFFFFF }
  private val oval = RectF()
  var progress = 0f
    set(value) { if (field == value) return; field = value.coerceIn(0f, 1f); invalidate() }
  var buffered = 0f
    set(value) { if (field == value) return; field = value.coerceIn(0f, 1f); invalidate() }

  init {
    isClickable = false
    importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
  }

  override fun onDraw(canvas: Canvas) {
    // Half the stroke plus 2dp keeps the round stroke inside the view; at density 2 the stroke is
    // 8px and the inset is 4 + 4 = 8px.
    val inset = track.strokeWidth / 2f + 2f * density
    oval.set(inset, inset, width - inset, height - inset)
    canvas.drawArc(oval, -90f, 360f, false, track)
    if (buffered > 0f) canvas.drawArc(oval, -90f, 360f * buffered, false, buffer)
    // Drawn last so the played arc covers the buffered one; progress 0.25 sweeps 90°.
    if (progress > 0f) canvas.drawArc(oval, -90f, 360f * progress, false, bar)
  }
}
