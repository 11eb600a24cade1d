/*
 * Holds the watch palette and builds ripple backgrounds. Both builders wrap a filled
 * GradientDrawable in a RippleDrawable with no mask, so the ripple is clipped to the content's
 * shape.
 */
package app.lanvaro.wear

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable

/** Shared colours and ripple backgrounds for the watch Views, so the look stays the same
 *  across screens. */
object Ut {
  val BG = Color.BLACK
  val SURFACE = Color.rgb(28, 28, 28)
  val SURFACE2 = Color.rgb(42, 42, 42)
  val TEXT = Color.rgb(244, 244, 244)
  val TEXT2 = Color.rgb(166, 166, 166)
  val RED = Color.rgb(255, 0, 51)
  val ERROR = Color.rgb(255, 120, 120)
  /**
   * Translucent white with 0x33 alpha, also used as the progress ring's rail colour.
   */
  const val RIPPLE = 0x33FFFFFF

  fun circle(fill: Int): RippleDrawable {
    val content = GradientDrawable().apply {
      shape = GradientDrawable.OVAL
      setColor(fill)
    }
    return RippleDrawable(ColorStateList.valueOf(RIPPLE), content, null)
  }

  /**
   * Unlike circle's oval, this is a rounded rectangle; a radius of at least half the height gives
   * fully round ends.
   */
  fun pill(fill: Int, radius: Float): RippleDrawable {
    val content = GradientDrawable().apply {
      setColor(fill)
      cornerRadius = radius
    }
    return RippleDrawable(ColorStateList.valueOf(RIPPLE), content, null)
  }
}
