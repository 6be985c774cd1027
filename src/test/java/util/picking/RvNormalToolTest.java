/*
 * Checks that RvNormalTool packs a normal direction and a score into one int and unpacks the unit
 * direction again, with a zero vector standing for no normal.
 */
package util.picking;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import tuples.Vectors;

class RvNormalToolTest
{
	@Test
	void packedNormalKeepsDirectionAndScore()
	{
		// (0, -3, 4) has length 5, so it unpacks as the unit vector (0, -0.6, 0.8) within 0.01,
		// and the score 10 comes back unchanged.
		final int packed = RvNormalTool.normal2defaultNormalPacked(0.0, -3.0, 4.0, 10);
		final Vectors.Vector3f n = RvNormalTool.defaultNormalPacked2normal(packed);
		assertEquals(0.0, n.x, 0.01);
		assertEquals(-0.6, n.y, 0.01);
		assertEquals(0.8, n.z, 0.01);
		assertEquals(10, RvNormalTool.scoreOf(packed));
	}

	@Test
	void zeroVectorMeansNoNormal()
	{
		// A zero vector packs to 0 even with a score, and 0 unpacks to a vector of length 0.
		assertEquals(0, RvNormalTool.normal2defaultNormalPacked(0f, 0f, 0f, 10));
		assertEquals(0f, RvNormalTool.defaultNormalPacked2normal(0).length());
	}
}
