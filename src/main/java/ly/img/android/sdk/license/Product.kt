/*
 * Maps a product name to the matching enum constant, ignoring case by lowercasing with the US
 * locale, and returns null for null or unknown names.
 */
package ly.img.android.sdk.license

import java.util.Locale

enum class Product(var value: String) {
  UNKNOWN("unknown"), PESDK("pesdk"), VESDK("vesdk");

  companion object {
    fun parse(name: String?): Product? {
      name ?: return null
      val lowerCasedName = name.lowercase(Locale.US)
      for (product in values()) {
        if (product.value == lowerCasedName) {
          return product
        }
      }
      return null
    }
  }

}
