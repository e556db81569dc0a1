/*
 * Checks CsvLogger on Robolectric's application context: a log with a foreign header is moved
 * aside into a cell_locator_log_ file, the header is written once, and each Reading becomes one
 * row.
 */
package com.selnemex.celllocator

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CsvLoggerTest {
    private val cell = CellRecord("LTE", true, 262, 1, 4711, 123456L, 17, 6300, -95, -11, 3)
    private val reading = Reading(
        1_700_000_000_000L, 52.5, 13.4, 5f, null, listOf(cell),
        Estimate(52.501, 13.401, 300.0, 0.8, 1, "centroid"), 130.0, "ok",
    )

    @Test
    fun headerIsWrittenOnceAndAForeignSchemaIsMovedAside() {
        val ctx = RuntimeEnvironment.getApplication()
        val f = CsvLogger.file(ctx)
        f.parentFile!!.mkdirs()
        f.writeText("old,schema\n1,2\n")
        // The schema check runs once per process; this JVM may have appended before.
        CsvLogger::class.java.getDeclaredField("headerChecked").apply { isAccessible = true }.setBoolean(CsvLogger, false)

        // A header plus two rows makes three lines; a repeated header would make four.
        CsvLogger.append(ctx, reading)
        CsvLogger.append(ctx, reading)

        val lines = f.readLines()
        assertEquals(3, lines.size)
        assertTrue(lines[0].startsWith("timestamp,gps_lat"))
        // Epoch milliseconds become an ISO-8601 UTC instant, coordinates take six decimals, and
        // the null fifth Reading value leaves an empty field.
        assertTrue(lines[1].startsWith("2023-11-14T22:13:20.000Z,52.500000,13.400000,5.0,,52.501000,13.401000,300.0,130.0,0.8,1,centroid"))
        // The serving cell's fields follow in CellRecord order, with timing advance 3 last.
        assertTrue(lines[1].contains(",LTE,262,1,4711,123456,17,6300,-95,-11,3,0,[]"))
        val aside = f.parentFile!!.listFiles { x: File -> x.name.startsWith("cell_locator_log_") }!!
        assertEquals("old,schema", aside.single().readLines().first())
    }
}
