/*
 * Lists the features a license file can name, each with its lowercase text, and turns such text
 * back into a feature.
 */
package ly.img.android.sdk.license

import java.util.Locale

enum class Feature(var value: String) {
  TRIM("trim"), TEXT("text"), BRUSH("brush"), FOCUS("focus"), FRAME("frame"), CAMERA("camera"),
  FILTER("filter"), STICKER("sticker"), OVERLAY("overlay"), TRANSFORM("transform"),
  ADJUSTMENTS("adjustments"), TEXT_DESIGN("text_design"), COMPOSITION("composition");

  companion object {
    /**
     * Matching ignores case under Locale.US; null or an unknown name gives null.
     */
    fun parse(name: String?): Feature? {
      name ?: return null
      val lowerCasedName = name.lowercase(Locale.US)
      // Since all 13 values are lowercase, "Text_Design" is lowered to text_design and matches
      // TEXT_DESIGN.
      for (feature in values()) {
        if (feature.value == lowerCasedName) {
          return feature
        }
      }
      return null
    }
  }

}
