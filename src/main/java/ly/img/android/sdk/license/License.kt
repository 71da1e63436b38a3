package ly.img.android.sdk.license

import groovy.json.JsonSlurper

/**
 * The product and the features of a license file.
 */
class License private constructor(val product: Product, private val features: Set<Feature>) {

  /**
   * A license of that product without any feature.
   */
  constructor(product: Product) : this(product, emptySet())

  /**
   * Reads the text of a license file, the JSON `{"product": "...", "features": ["...", ...]}`.
   * An unknown product gives UNKNOWN; text that is no such JSON gives UNKNOWN without features.
   */
  constructor(text: String, @Suppress("UNUSED_PARAMETER") encoded: Boolean) : this(readJson(text))

  /**
   * Entries that are not strings and unknown feature names are dropped, and duplicates collapse in
   * the set.
   */
  private constructor(json: Map<*, *>?) : this(
    Product.parse(json?.get("product") as? String) ?: Product.UNKNOWN,
    (json?.get("features") as? List<*>)?.mapNotNull { Feature.parse(it as? String) }?.toSet() ?: emptySet()
  )

  /**
   * A null feature is never held, so it always gives false.
   */
  fun hasFeature(feature: Feature?): Boolean = feature != null && feature in features

  private companion object {
    /**
     * Every parse error is swallowed. Broken text and JSON that is no object both give null, which
     * means UNKNOWN with no features.
     */
    fun readJson(text: String): Map<*, *>? = try {
      JsonSlurper().parseText(text) as? Map<*, *>
    } catch (ex: Exception) {
      null
    }
  }
}
