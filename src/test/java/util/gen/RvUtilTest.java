/*
 * Checks small helpers in RvUtil: bit flags, compact formatting of numbers and names, emptiness
 * tests over many types, and point parsing of mixed inputs.
 */
package util.gen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import tuples.Points;

class RvUtilTest
{
	@Test
	void flagsAreSetAndTestedByBit()
	{
		// Bit index 3 gives the value 1 << 3 = 8.
		long flags = RvUtil.setField((byte) 3, true, 0L);
		assertEquals(8L, flags);
		// The result is true when the mask and the flags share a bit: 9 and 8 share bit 3.
		assertTrue(RvUtil.isAnyFieldTrue(8L | 1L, flags));
		assertFalse(RvUtil.isAnyFieldTrue(1L, RvUtil.setField((byte) 3, false, flags)));
		// Setting bit 7 on 0x01 gives 0x81.
		assertEquals((byte) 0x81, RvUtil.setBit8((byte) 1, (byte) 7, true));
	}

	@Test
	void numbersAndNamesAreWrittenCompactly()
	{
		StringBuilder sb = new StringBuilder();
		// Trailing zeros go, leaving -1.25. With true, a whole value keeps ".0". With 2 decimals,
		// 0.004 rounds to 0 and is written without a point.
		RvUtil.fastDoubleInStringBuilder(-1.2500, 5, sb, false);
		sb.append('|');
		RvUtil.fastDoubleInStringBuilder(3.0, 2, sb, true);
		sb.append('|');
		RvUtil.fastDoubleInStringBuilder(0.004, 2, sb, false);
		assertEquals("-1.25|3.0|0", sb.toString());
		// The accents are stripped and the result is padded with 0 to 6 characters. Separators are
		// removed and the result is cut to 4 characters.
		assertEquals("Eleve0", RvUtil.cleanAndFormat("Élève", 6));
		assertEquals("ABCD", RvUtil.cleanAndFormat("A_B-C D E", 4));
		// 1536 is 1.5 × 1024.
		assertEquals("1.5 KB", RvUtil.readableByteSize(1536));
	}

	@Test
	void emptinessCoversStringsCollectionsArraysAndPaths()
	{
		assertTrue(RvUtil.isNullOrEmpty(""));
		assertTrue(RvUtil.isNullOrEmpty(new ArrayList<>()));
		assertTrue(RvUtil.isNullOrEmpty(new String[0]));
		assertTrue(RvUtil.isNullOrEmpty(java.nio.file.Paths.get("")));
		assertFalse(RvUtil.isNullOrEmpty(java.nio.file.Paths.get("a")));
		// A point at the origin counts as empty.
		assertTrue(RvUtil.isNullOrEmpty(new Points.Point3d()));
		assertEquals("x", RvUtil.defaultIfNull((String) null, "x"));
		// The function is applied to the non-null value: the length of "a" is 1.
		assertEquals(1, (int) RvUtil.defaultIfNull("a", String::length, 0));
	}

	@Test
	void pointsOfAnyKindAreReadByOneParser()
	{
		List<Object> pts = Arrays.asList(new Points.Point3f(1, 2, 3), new double[] { 4, 5, 6 });
		double[] a = RvUtil.toTabCoord3(Arrays.asList(new Points.Point3f(1, 2, 3), new Points.Point3f(4, 5, 6)));
		assertEquals(6, a[5], 0);
		// One parser taken from the list reads both the Point3f and the double array.
		assertEquals(3, RvUtil.getCoordinates(pts.get(0), RvUtil.getPointParser(pts)).z, 1e-6);
		assertEquals(5, RvUtil.getCoordinates(pts.get(1), RvUtil.getPointParser(pts)).y, 0);
		// A list of strings gets no parser.
		assertEquals(null, RvUtil.getPointParser(Arrays.asList("not a point")));
	}
}
