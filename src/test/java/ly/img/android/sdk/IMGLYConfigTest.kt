/*
 * Checks how IMGLYConfig turns version strings into comparable numbers and how the range check
 * compares them.
 */
package ly.img.android.sdk

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class IMGLYConfigTest {
    @Test
    fun `version numbers weigh the segments and read source, a suffix and plus`() {
        // Each segment takes three decimal digits below the one before it: 10*1000000 + 2*1000 + 0
        // = 10002000.
        assertEquals(10002000, IMGLYConfig.convertToVersionNumber("10.2.0"))
        assertEquals(IMGLYConfig.convertToVersionNumber("10.5.1"), IMGLYConfig.convertToVersionNumber("10.5.1-beta"))
        // A plus fills the remaining digits with nines: 10*1000000 + 999999.
        assertEquals(10999999, IMGLYConfig.convertToVersionNumber("10.+"))
        // source and null both give 10010009, which is the number of 10.10.9, the upper bound
        // below.
        assertEquals(10010009, IMGLYConfig.convertToVersionNumber("source"))
        assertEquals(10010009, IMGLYConfig.convertToVersionNumber(null))
        assertThrows<NumberFormatException> { IMGLYConfig.convertToVersionNumber("10.x.0") }
    }

    @Test
    fun `the version range includes both bounds`() {
        assertTrue(IMGLYConfig.checkIsInVersionRange("10.2.0", "10.2.0", "10.10.9"))
        assertTrue(IMGLYConfig.checkIsInVersionRange("10.10.9", "10.2.0", "10.10.9"))
        // 10.10.10 gives 10010010, one above 10010009.
        assertFalse(IMGLYConfig.checkIsInVersionRange("10.10.10", "10.2.0", "10.10.9"))
        assertFalse(IMGLYConfig.checkIsInVersionRange("10.1.99", "10.2.0", "10.10.9"))
    }
}
