/*
 * Parses station lists from CSV. The first test reads a semicolon list with a header, a blank line
 * and a row without a heading, then checks names, levels, type, position and the image found next
 * to the file. The second test expects an IOException that names the line holding a non-numeric
 * coordinate.
 */
package pov;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.site.RvTransformations;

import tuples.Matrices;

class RvLocatorHelperCsvTest
{
	@TempDir
	Path tmp;

	@Test
	void stationsAreReadFromTheirCsvList() throws IOException
	{
		Path csv = tmp.resolve("stations.csv");
		// The input is a header, P1 with heading 90, an empty line, then P2 with no heading
		// column; the result still has two entries, so the blank line is skipped.
		Files.writeString(csv, "name;level;x;y;z;heading\nP1;R+1;10;20;1.5;90\n\nP2;R+2;-1;0;3\n");
		// An empty P1.jpg beside the CSV is what ends up as P1's source image, and P1 is typed
		// UHD.
		Files.createFile(tmp.resolve("P1.jpg"));

		List<RvLocatorHelper.LocatorCreationData> list = RvLocatorHelper.parseCSV(csv, true, tmp);

		assertEquals(2, list.size());
		RvLocator p1 = list.get(0).locator;
		assertEquals("P1", p1.name());
		assertEquals("R+1", list.get(0).level);
		assertEquals(StationType.UHD, p1.getStationType());
		// the station matrices are in motor axes; seen in real axes (z up), the station stands at
		// (10, 20, 1.5) with its X axis turned by the heading towards +Y
		Matrices.Mat4d real = RvTransformations.motorInOutToRealInOut(new Matrices.Mat4d(p1.matDepthToData()));
		// The translation column m03, m13, m23 holds the station's x, y, z.
		assertEquals(10, real.m03, 1e-9);
		assertEquals(20, real.m13, 1e-9);
		assertEquals(1.5, real.m23, 1e-9);
		// m10 is the Y part of the turned X axis: a heading of 90 turns (1, 0, 0) into (cos 90,
		// sin 90, 0) = (0, 1, 0).
		assertEquals(1, real.m10, 1e-9);
		assertTrue(p1.getSourceUHD().endsWith("P1.jpg"));
		assertEquals("R+2", list.get(1).level);
	}

	@Test
	void aBadLineIsReportedWithItsNumber() throws IOException
	{
		Path csv = tmp.resolve("stations.csv");
		Files.writeString(csv, "P1,R+1,10,20,1.5\nP2,R+1,ten,0,0\n");

		IOException e = assertThrows(IOException.class, () -> RvLocatorHelper.parseCSV(csv, false, null));
		// The message is also passed as the failure text, so a mismatch shows what was reported.
		assertTrue(e.getMessage().contains("line 2"), e.getMessage());
	}
}
