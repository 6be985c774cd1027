/*
 * Writes a station .loc file with a name, id, type, comments and a rotated and translated matrix.
 * A second locator then reads it back, and each value and every matrix element is checked within
 * 1e-9.
 */
package pov;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tuples.Matrices;
import tuples.Vectors;

class RvLocatorFileTest
{
	@TempDir
	Path tmp;

	@Test
	void stationFileIsWrittenAndReadBack() throws IOException
	{
		// createDirectories also creates the missing Stations parent folder.
		Path dir = Files.createDirectories(tmp.resolve("Stations").resolve("S1"));
		Path file = dir.resolve("S1.loc");

		RvLocator written = RvLocator.createLocator(file, null, false);
		written.setName("S1");
		written.setId(7);
		written.setStationType(StationType.SCANUHD);
		written.setComments("first floor");
		Matrices.Mat4d depthToData = new Matrices.Mat4d();
		// 30 degrees about Y with translation (1, 2, 3), so the matrix has values off the diagonal
		// as well as in its last column.
		depthToData.rotY(Math.toRadians(30));
		depthToData.setTranslation(new Vectors.Vector3d(1, 2, 3));
		written.setTransformationMatrices(depthToData);
		assertTrue(written.writeFile(file, false, false));

		RvLocator read = RvLocator.createLocator(file, null, false);
		// A fresh locator on the same path sees only what was written to disk; load reports
		// success as a boolean.
		assertTrue(read.load(null));

		assertEquals("S1", read.name());
		assertEquals(7, read.id());
		assertEquals(StationType.SCANUHD, read.getStationType());
		assertEquals("first floor", read.comments());
		Matrices.Mat4d m = read.matDepthToData();
		for (int r = 0; r < 4; r++)
			for (int c = 0; c < 4; c++)
				assertEquals(depthToData.getElement(r, c), m.getElement(r, c), 1e-9, "element " + r + "," + c);
	}
}
