/*
 * Exercises ApiClient against a live LocatorStandIn: registration and profile lookup, learning
 * locates then a plain locate, and failures. Each test registers its own collector, since the
 * service refuses locate and profile requests without a known bearer token.
 */
package com.selnemex.celllocator

import com.selnemex.locatorstub.LocatorStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ApiClientTest {
    private val service = LocatorStandIn()
    /**
     * Same type, MCC, MNC and TAC but different CIDs, so the service keys them apart and counts
     * two scanned cells.
     */
    private val cells = listOf(
        CellRecord("LTE", true, 262, 1, 4711, 1001L, 17, 6300, -90, -10, null),
        CellRecord("LTE", false, 262, 1, 4711, 1002L, 18, 6300, -105, -12, null),
    )

    @After
    fun stop() = service.close()

    private fun register() = ApiClient.register(service.baseUrl, "test") as RegisterResult.Success

    @Test
    fun registerThenFetchProfileGiveTheSameIdentity() {
        val reg = register()
        val profile = ApiClient.fetchProfile(service.baseUrl, reg.token) as RegisterResult.Success
        assertEquals(reg.collectorId, profile.collectorId)
        assertEquals(listOf("learn"), profile.permissions)
    }

    @Test
    fun learningLocateThenLocateEstimatesNearTheFix() {
        val token = register().token
        val fix = LearnFix(52.52, 13.40, 5f, null)
        val first = ApiClient.locate(service.baseUrl, ScanCsv.build(cells), fix, token) as LocateResult.Success
        assertEquals(true, first.learned)
        // On the first learning call both keys are unknown, so 2 are new; the repeat only moves
        // their running means, so 0 are new.
        assertEquals(2, first.newCells)
        val again = ApiClient.locate(service.baseUrl, ScanCsv.build(cells), fix, token) as LocateResult.Success
        assertEquals(0, again.newCells)

        // The scan is 2 s old; both cells were learned at one fix, so the weighted centroid lands
        // on it whatever the weights, and 2 of 2 matched gives confidence 1.0.
        val window = ScanCsv.buildWindow(listOf(1_000L to cells), nowMs = 3_000L)
        val est = (ApiClient.locate(service.baseUrl, window, null, token) as LocateResult.Success).estimate
        assertTrue(Geo.haversineM(est.lat, est.lon, fix.lat, fix.lon) < 1.0)
        assertEquals(2, est.matchedCells)
        assertEquals(1.0, est.confidence, 1e-9)
    }

    @Test
    fun failuresComeBackAsFailureWithTheirMessage() {
        val token = register().token
        assertEquals(LocateResult.Failure("No service URL set"), ApiClient.locate(" ", "csv", null, token))

        // Nothing is learned yet, so the service's message, counting 2 distinct scanned keys, must
        // arrive unchanged.
        val unknown = ApiClient.locate(service.baseUrl, ScanCsv.build(cells), null, token) as LocateResult.Failure
        assertEquals("No learned cell matched the 2 scanned", unknown.message)

        val refused = ApiClient.fetchProfile(service.baseUrl, "not-a-token") as RegisterResult.Failure
        assertEquals("Unknown or missing token", refused.message)
        val refusedLocate = ApiClient.locate(service.baseUrl, ScanCsv.build(cells), null, "not-a-token")
        assertEquals("Unknown or missing token", (refusedLocate as LocateResult.Failure).message)

        // Nothing listens on a closed server's port, so register must return a Failure rather than
        // throw.
        val gone = LocatorStandIn().apply { close() }.baseUrl
        assertTrue(ApiClient.register(gone) is RegisterResult.Failure)
    }
}
