/*
 * Sorts JSON entries by uploadedAt, largest first, a missing value counting as zero.
 */
package app.lanvaro.media

import org.json.JSONObject

/** Most recently added first. */
class UploadedAtDescending : Comparator<JSONObject> {
  override fun compare(a: JSONObject, b: JSONObject) =
    compareValues(b.optLong("uploadedAt"), a.optLong("uploadedAt"))
}
