/*
 * Checks how License reads license text. Product and feature names match regardless of case,
 * unknown feature names are dropped, and an unknown product or text that is not a JSON object
 * gives UNKNOWN with no features.
 */
package ly.img.android.sdk.license

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LicenseTest {
    @Test
    fun `features parse ignoring case`() {
        assertEquals(Feature.TEXT_DESIGN, Feature.parse("Text_Design"))
        assertNull(Feature.parse("unknown"))
        assertNull(Feature.parse(null))
    }

    @Test
    fun `a license file gives its product and features`() {
        // The upper-case VESDK still gives Product.VESDK, TEXT matches, and other is dropped.
        val license = License("""{"product": "VESDK", "features": ["trim", "other", "TEXT"]}""", false)
        assertEquals(Product.VESDK, license.product)
        assertTrue(license.hasFeature(Feature.TRIM) && license.hasFeature(Feature.TEXT))
        assertFalse(license.hasFeature(Feature.BRUSH) || license.hasFeature(null))
    }

    @Test
    fun `a foreign or broken license file gives no product`() {
        assertEquals(Product.UNKNOWN, License("""{"product": "other", "features": []}""", false).product)
        // A JSON array is not a map, so the cast gives null, which yields UNKNOWN and no features.
        val broken = License("""["product", "pesdk"]""", false)
        assertEquals(Product.UNKNOWN, broken.product)
        assertFalse(broken.hasFeature(Feature.TEXT))
        // The parse error is caught and treated like a non-object.
        assertEquals(Product.UNKNOWN, License("not json", false).product)
        // The constructor that takes only a product has an empty feature set.
        assertFalse(License(Product.PESDK).hasFeature(Feature.TEXT))
    }
}
