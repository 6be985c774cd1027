/*
 * Tests RvPointRecordMeta, which lays out point records whose fields can depend on a depth range.
 * It also tests the RvAttribute helpers that write strings and integers of odd widths to data
 * streams.
 */
package util.indexation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

import util.gen.IntRange;

class RvPointRecordMetaTest
{
	@Test
	void depthKeepsOnlyTheFieldsOfItsRange() throws IOException
	{
		final RvPointRecordMeta ranged = new RvPointRecordMeta(-1);
		// The 4-byte NORMAL attribute applies only to depths in the range 3 to 8, so depth 1 drops
		// it and depth 5 keeps it.
		ranged.addAttribute(new RvRangedPointRecordAttribute(AttributePoint.NORMAL, 4, AttributeStyle.INTEGER, new IntRange(3, 8), "Normal"));
		final RvPointRecordMeta shallow = new RvPointRecordMeta(1, ranged), deep = new RvPointRecordMeta(5, ranged);
		assertFalse(shallow.has(AttributePoint.NORMAL));
		assertTrue(deep.has(AttributePoint.NORMAL));
		// The 4 bytes of NORMAL make up the whole difference between 16 and 20 bytes per record.
		assertEquals(16, shallow.recordByteSize());
		assertEquals(20, deep.recordByteSize());

		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ranged.write(new DataOutputStream(bytes));
		final RvPointRecordMeta read = RvPointRecordMeta.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), -1);
		assertEquals(ranged.getAttributes().size(), read.getAttributes().size());
		// The range survives writing and reading, since depth 5 still finds NORMAL in the copy
		// read back.
		assertTrue(new RvPointRecordMeta(5, read).has(AttributePoint.NORMAL));
	}

	@Test
	void shortStringsTakeOneCountByteAndTwoBytesPerCharacter() throws IOException
	{
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// One byte holds the count and each of the 3 characters takes 2 bytes: 1 + 3 * 2 = 7. The
		// method returns the same count.
		final int n = RvAttribute.writeStringUTF16(new DataOutputStream(bytes), "msp");
		assertEquals(7, n);
		assertEquals(7, bytes.size());
		assertEquals("msp", RvAttribute.readStringUTF16(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))));
	}

	@Test
	void integersOfOddSizesAreReadBackWhole() throws IOException
	{
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Three bytes hold 0x123456 with no padding to 4, and reading 3 bytes gives the whole
		// value back.
		RvAttribute.writeIntType(new DataOutputStream(bytes), 0x123456L, 3);
		assertEquals(3, bytes.size());
		assertEquals(0x123456L, RvAttribute.readIntType(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), 3));
	}
}
