/*
 * Tests the five-degree routing tile grid and the routing file check with plain JUnit and no
 * Android runtime. Tile names are checked against points, names and bounds. validateRoutingFile
 * gets files written by tileFile: one sound, and others each broken in one way.
 */
package io.github.quatetix.maps

import java.io.DataOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class RoutingFilesTest {
    /**
     * Each test writes its files here, and JUnit deletes them after the test.
     */
    @get:Rule val folder = TemporaryFolder()

    /** A segments4 file: an index of 25 end offsets (version 11 in the first) and [payload] bytes of data. */
    private fun tileFile(version: Long = 11, payload: Int = 100, indexEnd: Long = 200L + payload) = folder.newFile().also { file ->
        DataOutputStream(file.outputStream()).use { out ->
            repeat(25) { out.writeLong((if (it == 0) version shl 48 else 0) or if (it < 24) 200L else indexEnd) }
            // After the 200-byte index come payload bytes, so by default the file is 300 bytes
            // long and the last index entry, indexEnd, is also 300.
            out.write(ByteArray(payload))
        }
    }

    @Test fun tileNamesFollowTheFiveDegreeGrid() {
        // 46.05 and 14.5 fall in the tile from 45 north and 10 east; -0.5 and -0.5 go to W5_S5,
        // rounding down toward minus infinity; 90 and 180 stay in the last tile, E175_N85.
        assertEquals("E10_N45.rd5", routingTile(Point(46.05, 14.5)).name)
        assertEquals("W5_S5.rd5", routingTile(Point(-0.5, -0.5)).name)
        assertEquals("E175_N85.rd5", routingTile(Point(90.0, 180.0)).name)
        // A name parses back into a RoutingTile with -180 and -90.
        assertEquals(RoutingTile("W180_S90.rd5", -180, -90), routingTileNamed("W180_S90.rd5"))
        // Each name must be rejected: a leading zero, 12 off the five-degree grid, a .part suffix
        // and lower case.
        listOf("E05_N10.rd5", "E12_N45.rd5", "E10_N45.rd5.part", "e10_n45.rd5").forEach { name ->
            assertThrows(name, IllegalArgumentException::class.java) { routingTileNamed(name) }
        }
        // The box from 44 to 46 latitude and 13 to 16 longitude touches two rows and two columns,
        // giving four tiles listed by longitude, then latitude.
        assertEquals(listOf("E10_N40.rd5", "E10_N45.rd5", "E15_N40.rd5", "E15_N45.rd5"),
            routingTiles(MapBounds(44.0, 13.0, 46.0, 16.0)).map { it.name })
        // A box this wide is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { routingTiles(MapBounds(30.0, -10.0, 60.0, 20.0)) }
    }

    @Test fun validateRoutingFileChecksVersionAndIntegrity() {
        validateRoutingFile(tileFile())
        // Version 10 in the first index entry must be refused.
        assertThrows(IllegalArgumentException::class.java) { validateRoutingFile(tileFile(version = 10)) }
        // The index ends at 250 but the file is 300 bytes long, so the sizes disagree.
        assertThrows(IllegalArgumentException::class.java) { validateRoutingFile(tileFile(indexEnd = 250)) }
        // 100 bytes named like a tile are fewer than the 200-byte index and must be refused.
        assertThrows(IllegalArgumentException::class.java) { validateRoutingFile(File(folder.root, "E10_N45.rd5").apply { writeBytes(ByteArray(100)) }) }
    }
}
