/*
 * Checks region growth over 1 cm voxels on two parallel lines of points, 0.2 m apart. From a pivot
 * on one line, only that line's points come back, the nearest first. A count limit cuts the growth
 * short, and a pivot far from every point gives null. A voxel grid's form found near the second
 * line holds all of that line's points.
 */
package algo.segmentation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import tuples.Points.Point3d;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.IRvSpatialIndexingRecord.SimpleCoord3D;

/** Region growth over voxels: the neighbours of a point are taken in its own connected part only. */
class RvVoxelGridTest {

	@Test
	void growthStaysInThePivotsPartAndGivesTheNearestFirst() {
		List<IRvSpatialIndexingRecord> pts = new ArrayList<>();
		// 100 points 5 mm apart, from x = 0 to 0.495.
		for (int i = 0; i < 100; i++)
			pts.add(new SimpleCoord3D(0.005 * i, 0, 0)); // a 0.5 m line of points
		for (int i = 0; i < 100; i++)
			pts.add(new SimpleCoord3D(0.005 * i, 0.2, 0)); // another one, 0.2 m away
		// The 0.2 m gap spans twenty 1 cm voxels, so growth from the first line never reaches the
		// second.
		List<IRvSpatialIndexingRecord> all = RvVoxelGrid.getNeighborsUsingRegionGrowth(new Point3d(0.25, 0, 0), null, 100, 0.01f, pts, 1000);
		assertEquals(100, all.size(), "only the line of the pivot");
		assertTrue(all.stream().allMatch(r -> r.getYD() == 0));
		List<IRvSpatialIndexingRecord> near = RvVoxelGrid.getNeighborsUsingRegionGrowth(new Point3d(0.25, 0, 0), null, 100, 0.01f, pts, 10);
		// At least the 10 asked for, but growth stops well short of the whole line.
		assertTrue(near.size() >= 10 && near.size() < 30);
		// The pivot at x = 0.25 is the 51st point itself; 1e-9 absorbs the rounding of 0.005 × 50.
		assertEquals(0.25, near.get(0).getXD(), 1e-9);
		// No point lies near (5, 5, 5).
		assertNull(RvVoxelGrid.getNeighborsUsingRegionGrowth(new Point3d(5, 5, 5), null, 100, 0.01f, pts, 10));

		RvVoxelGrid grid = new RvVoxelGrid(100, 0.01, pts, null);
		grid.identifyDistinctForms();
		// (0.1, 0.2, 0) lies on the second line, within the 2 cm searched.
		IRvVoxel v = grid.getClosestNonEmptyCell(0.1, 0.2, 0, 0.02);
		assertEquals(100, grid.getForm(v.getFormId()).getPoints().size());
	}
}
