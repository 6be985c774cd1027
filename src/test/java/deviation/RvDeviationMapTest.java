package deviation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import algo.primitives.RvAlgoPolygonParameters;
import tuples.Points.Point3d;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.IRvSpatialIndexingRecord.SimpleCoord3D;

/** Deviation of scanned points from a planar element, cell by cell, and its coloured map. */
class RvDeviationMapTest {

	@Test
	void eachCellKeepsItsNearestPointAndIsColouredByTolerance() {
		// a 2 x 1 rectangle in the plane z = 1
		RvAlgoPolygonParameters rect = new RvAlgoPolygonParameters(
				List.of(new Point3d(0, 0, 1), new Point3d(2, 0, 1), new Point3d(2, 1, 1), new Point3d(0, 1, 1)), true);
		List<IRvSpatialIndexingRecord> pts = new ArrayList<>();
		for (int i = 0; i < 20; i++)
			for (int j = 0; j < 5; j++) { // the upper half of the rectangle has no point
				double x = 0.05 + 0.1 * i, y = 0.05 + 0.1 * j;
				pts.add(new SimpleCoord3D(x, y, x < 1 ? 1.03 : 0.7)); // left: 3 cm above, right: 30 cm below
				pts.add(new SimpleCoord3D(x, y, x < 1 ? 1.5 : 0.5)); // farther from the same cells
			}
		RvDeviationMap map = new RvDeviationMap(pts, rect, null, 0.1f);
		assertEquals(20, map.getWidth());
		assertEquals(10, map.getHeight());

		BufferedImage img = map.getDeviationImage(0.05, 0.2);
		float left = Float.NaN, right = Float.NaN;
		for (int i = 0; i < map.getWidth() * map.getHeight(); i++) {
			float d = map.getDeviation(i);
			if (Float.isInfinite(d))
				continue;
			int col = i % map.getWidth(), row = i / map.getWidth();
			int rgb = img.getRGB(col, map.getHeight() - 1 - row) & 0xFFFFFF;
			if (Math.abs(d - 0.03f) < 1e-4) {
				left = d;
				assertEquals(0xFFFF00, rgb, "within the tolerance");
			} else {
				right = d;
				assertEquals(0.3f, d, 1e-4f);
				assertEquals(0xFF0000, rgb, "beyond the limit");
			}
		}
		assertEquals(0.03f, left, 1e-4f);
		assertEquals(0.3f, right, 1e-4f);
		// no point above the upper half: grey
		int top = img.getRGB(3, 0) & 0xFFFFFF;
		assertEquals(0x787878, top);
	}
}
