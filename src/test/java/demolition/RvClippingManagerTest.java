/*
 * Builds clipping containers around boxes and asks RvClippingManager.getPointPredicate which
 * points pass, where a null predicate means every point passes. Boxes take a centre and an edge
 * length, so on x a spans -1..1, b spans 0..2 and the hole spans 0.4..0.6.
 */
package demolition;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

import algo.IRvRegion.IntersectMode;
import app.project.RvProject;
import demolition.RvClippingManager.ClippingState;
import lorranix.RegionContainer;
import tuples.Points.Point3d;
import util.gen.RvBoundingBox;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.IRvSpatialIndexingRecord.SimpleCoord3D;

/** Which points the clipping volumes keep. */
class RvClippingManagerTest {

	static boolean keeps(Predicate<IRvSpatialIndexingRecord> p, double x, double y, double z) {
		// Null stands for no filtering, so the point is kept.
		return p == null || p.test(new SimpleCoord3D(x, y, z));
	}

	@Test
	void isolatingAndExcludingVolumesByModeAndNodeBox() throws Exception {
		RvProject project = new RvProject("p", Files.createTempDirectory("clip"), false);
		RvBoundingBox a = new RvBoundingBox(new Point3d(0, 0, 0), 2), b = new RvBoundingBox(new Point3d(1, 0, 0), 2);
		RvBoundingBox hole = new RvBoundingBox(new Point3d(0.5, 0, 0), 0.2);
		List<RegionContainer> isolate = List.of(new ClippingContainer(a, project, ClippingState.ISOLATE, 0f),
				new ClippingContainer(b, project, ClippingState.ISOLATE, 0f));
		List<RegionContainer> exclude = List.of(new ClippingContainer(hole, project, ClippingState.EXCLUDE, 0f));

		Predicate<IRvSpatialIndexingRecord> union = RvClippingManager.getPointPredicate(isolate, exclude, IntersectMode.UNION, null, null);
		assertTrue(keeps(union, -0.8, 0, 0), "in a only");
		assertTrue(keeps(union, 1.8, 0, 0), "in b only");
		// 0.5 is in both a and b but also in the hole (0.4..0.6), and the exclusion wins.
		assertFalse(keeps(union, 0.5, 0, 0), "in the excluded hole");
		assertFalse(keeps(union, 5, 0, 0), "in no isolating volume");

		Predicate<IRvSpatialIndexingRecord> inter = RvClippingManager.getPointPredicate(isolate, exclude, IntersectMode.INTERSECTION, null, null);
		assertFalse(keeps(inter, -0.8, 0, 0), "in a only");
		// 0.2 lies in a (-1..1) and in b (0..2) and outside the hole (0.4..0.6).
		assertTrue(keeps(inter, 0.2, 0, 0), "in both");

		// The node spans 9.5..10.5 on y, while a and b reach only -1..1.
		RvBoundingBox farNode = new RvBoundingBox(new Point3d(0, 10, 0), 1);
		// Checked by identity: the shared always-false predicate is returned.
		assertSame(RvClippingManager.predicateAlwaysFalse,
				RvClippingManager.getPointPredicate(isolate, exclude, IntersectMode.UNION, null, farNode),
				"a node no isolating volume reaches is skipped");
		assertNull(RvClippingManager.getPointPredicate(null, exclude, IntersectMode.UNION, null, farNode),
				"an excluding volume that does not reach the node filters nothing");
		// The hole reaches 0.1 from its centre on y; with the 0.5 tolerance, 0.55 falls inside.
		assertTrue(keeps(new ClippingContainer(hole, project, ClippingState.ISOLATE, 0.5f)::isInRegion, 0.5, 0.55, 0),
				"the tolerance grows the region");
	}
}
