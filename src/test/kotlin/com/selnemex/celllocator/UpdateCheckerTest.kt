/*
 * Checks UpdateChecker's version lookup against LocatorStandIn and its dotted-version ordering.
 */
package com.selnemex.celllocator

import com.selnemex.locatorstub.LocatorStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdateCheckerTest {
    @Test
    fun latestVersionReadsTheServiceAndIsNullOn404() {
        LocatorStandIn(apkVersion = "1.18").use { assertEquals("1.18", UpdateChecker.latestVersion(it.baseUrl)) }
        // Without an apkVersion the service answers 404, which must give null.
        LocatorStandIn().use { assertNull(UpdateChecker.latestVersion(it.baseUrl)) }
    }

    @Test
    fun isNewerComparesDottedVersionsComponentWise() {
        assertTrue(UpdateChecker.isNewer("1.18", "1.17"))
        // Parts compare as numbers, so 10 beats 9; a trailing .0 adds nothing, a suffix after a
        // number is tolerated, and bare "beta" is not newer.
        assertTrue(UpdateChecker.isNewer("1.10", "1.9"))
        assertFalse(UpdateChecker.isNewer("1.9", "1.10"))
        assertFalse(UpdateChecker.isNewer("1.14", "1.14"))
        assertFalse(UpdateChecker.isNewer("1.14.0", "1.14"))
        assertTrue(UpdateChecker.isNewer("1.14.1", "1.14"))
        assertTrue(UpdateChecker.isNewer("2.0-beta", "1.14"))
        assertFalse(UpdateChecker.isNewer("beta", "1.14"))
    }
}
