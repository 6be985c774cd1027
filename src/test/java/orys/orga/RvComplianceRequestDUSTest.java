/*
 * Tests RvComplianceRequestDUS in two ways. Its constructor parses a table key into a field name,
 * a side, a part and flags. The static isCompliant reads a stored measure from a configuration
 * manager and compares it with a range. The keys come from askedComplianceKey and askedKey, so
 * their writing and their reading are tested together.
 */
package orys.orga;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import tuples.Points.Point2d;

import util.orga.RvConfigurationManager;

class RvComplianceRequestDUSTest
{
	@Test
	void tableKeysAreReadAsTheElementFrameWritesThem()
	{
		// The ASK_ prefix and the _MILLI suffix leave the field D_X with the milli flag set and no
		// compliance request.
		RvComplianceRequestDUS milli = new RvComplianceRequestDUS("ASK_D_X_MILLI");
		assertEquals("D_X", milli.fieldKey);
		assertTrue(milli.milli);
		assertFalse(milli.askCompliance);

		RvComplianceRequestDUS full = new RvComplianceRequestDUS("ASK_SC_NOT_ALL_OK_SHORTSTRING");
		assertTrue(full.askFullCompliance);
		assertTrue(full.shortString);

		// A key built for side 1 and part 2 parses back to the same field, side and part, with the
		// compliance request set.
		String key = RvComplianceRequestDUS.askedComplianceKey("OFFSET_SPACING_P", 1, 2);
		RvComplianceRequestDUS c = new RvComplianceRequestDUS(key);
		assertEquals("OFFSET_SPACING_P", c.fieldKey);
		assertEquals(1, c.iSide);
		assertEquals(2, c.partIndex);
		assertTrue(c.askCompliance);
		assertTrue(new RvComplianceRequestDUS("ASK_ANGLE_N").isAngle);
	}

	@Test
	void complianceComparesTheMeasureWithTheAllowedRange()
	{
		RvConfigurationManager mgr = new RvConfigurationManager();
		// 0.004 is stored for DELTA_X on side -1, part 0.
		mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("DELTA_X", -1, 0, false, false, false, false, false), 0.004);
		Point2d range = new Point2d(-0.005, 0.005);

		// 1 means compliant: 0.004 lies within -0.005 to 0.005.
		assertEquals(1, RvComplianceRequestDUS.isCompliant(mgr, "DELTA_X", -1, 0, range));
		// a side without its own value falls back on the element's
		assertEquals(1, RvComplianceRequestDUS.isCompliant(mgr, "DELTA_X", 1, 0, range));
		// 0 means out of range: 0.004 is beyond 0.003.
		assertEquals(0, RvComplianceRequestDUS.isCompliant(mgr, "DELTA_X", -1, 0, new Point2d(-0.003, 0.003)));
		// -1 comes back when no value is stored for the field.
		assertEquals(-1, RvComplianceRequestDUS.isCompliant(mgr, "DELTA_Y", -1, 0, range));
	}
}
