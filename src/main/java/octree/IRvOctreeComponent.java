package octree;

import java.util.Set;

import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;
import util.gen.RvBoundingBox;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.picking.RvPickPointInfo;

/**
 * Something stored in the nodes of an octree (an item, a mesh face) and found again by picking.
 */
public interface IRvOctreeComponent {

	RvBoundingBox getBoundingBox();

	/** The box within which the component can be seen or picked. */
	RvBoundingBox getBoundingInfluence();

	/** The nodes holding the component. */
	Set<RvOctreeNode> getModelOctreeNodes();

	/** The surface element hit by the ray, or null (none nearer than the threshold). */
	IRvMutableSpatialIndexingRecord getRayCastedSurfaceElement_raw(Point3d eye, Vector3d dir, double distanceMaxThreshold);

	RvPickPointInfo.UserDataType getUserDataType();

	String getName();
}
