/*
 * Parses a four-entry civil-works elements XML with RvIoElementGC. Only the two entries with a
 * known family and a centre become primitives, in file order. The other two are reported to the
 * message manager instead of being returned. The plate keeps its name, U length, family, localGEN
 * value and a placement matrix; the hole keeps its type.
 */
package orys.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import orys.primitives.RvPrimElementAncrage;
import orys.primitives.RvPrimHole;

import tuples.Matrices;

import util.model.primitives.RvPrimitive;
import util.orga.RvMessageManager;

class RvIoElementGCTest
{
	@TempDir
	Path tmp;

	@Test
	void elementsAreReadWithPlacementSizesAndMetadata() throws IOException
	{
		Path xml = tmp.resolve("elements.xml");
		Files.writeString(xml, "<elements>"
				+ "<element family=\"PLATINE ANCRAGE\" name=\"PL-1\"><center>10 20 3</center><u>0 1 0</u><v>0 0 1</v>"
				+ "<lengthU>0.3</lengthU><lengthV>0.2</lengthV><lengthN>0.02</lengthN><localGEN>LOCAL 12</localGEN></element>"
				+ "<element family=\"TREMIE\" name=\"TR-1\"><center>1 2 3</center><u>1 0 0</u><v>0 1 0</v><holeType>RECT</holeType></element>"
				+ "<element family=\"UNKNOWN\" name=\"X\"><center>0 0 0</center><u>1 0 0</u><v>0 1 0</v></element>"
				+ "<element family=\"RAIL\" name=\"R-1\"><u>1 0 0</u><v>0 1 0</v></element>"
				+ "</elements>", StandardCharsets.UTF_8);
		RvMessageManager messages = new RvMessageManager();

		// The parser is built with a null first argument and the message manager that later holds
		// the reports.
		List<RvPrimitive> prims = new RvIoElementGC(null, messages).parse(xml.toFile());

		// UNKNOWN has no matching family and R-1 has no centre, so two of the four remain.
		assertEquals(2, prims.size());
		RvPrimElementAncrage plate = (RvPrimElementAncrage) prims.get(0);
		assertEquals("PL-1", plate.getName());
		assertEquals(0.3, plate.lengthU);
		// The family attribute is stored under the metadata key "famille".
		assertEquals("PLATINE ANCRAGE", plate.metadataset.getMetadata("famille"));
		assertEquals("LOCAL 12", plate.metadataset.getMetadata("localGEN"));
		Matrices.Mat4d m = plate.transformMatrix;
		// columns: u, v, n = u x v, centre
		assertEquals(1.0, m.m10);
		assertEquals(1.0, m.m21);
		// u = (0,1,0) gives m10 = 1 and v = (0,0,1) gives m21 = 1; their cross product (1,0,0)
		// gives m02 = 1.
		assertEquals(1.0, m.m02);
		// The centre (10,20,3) fills the last column, so its y of 20 is in m13.
		assertEquals(20.0, m.m13);
		RvPrimHole hole = (RvPrimHole) prims.get(1);
		assertEquals("RECT", hole.holeType);
		// the unknown family and the rail without centre are reported
		assertTrue(messages.getAllMessagesAsString().contains("UNKNOWN"));
		assertTrue(messages.getAllMessagesAsString().contains("R-1"));
	}
}
