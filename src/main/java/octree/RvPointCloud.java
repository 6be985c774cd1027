package octree;

import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import algo.IRvRegion;
import app.project.RvProject;
import lorranix.RegionContainer;
import pov.RvLocator;
import properties.IRvPropertyProvider;
import tuples.Points;
import tuples.Vectors;
import util.components.treeTable.IRvTableDisplayable;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvSpatialIndexingHelper;
import util.orga.RvMetadataSet;
import view.pov.IRvMenuProvider;

/**
 * A source of points of a project: a point-cloud octree, or a station and its depth image. Gives
 * the points inside volumes and the point picked along a ray; the detections read it as a spatial
 * index.
 */
public abstract class RvPointCloud extends RvSpatialIndexingHelper
		implements IRvPropertyProvider, IRvTableDisplayable, IRvMenuProvider {

	/** Free metadata of the point cloud. */
	protected RvMetadataSet m_metadata = new RvMetadataSet();

	@Override
	public abstract RvProject getProject();

	@Override
	public RvProject getRelatedProject() {
		return getProject();
	}

	/** Lets go of the data kept in memory for the last requests. */
	public abstract void cleanBufferedData();

	/** Key of the acquisition campaign of the points. */
	public abstract String acquisitionKey();

	/** Whether the points can be visited from stations. */
	public abstract boolean isVisitingModeAvailable();

	/** The octree holding the points, or null. */
	@Override
	public abstract RvPointCloudOctree getOctree();

	/**
	 * Adds to recordsInside the points inside the inside volumes and outside the outside ones,
	 * mapped by the transform, at this granularity.
	 */
	public abstract void getSpatialIndexingRecords(List<RegionContainer> insideTheseVolumes,
			List<RegionContainer> outsideTheseVolumes, List<IRvSpatialIndexingRecord> recordsInside,
			boolean bFilteredWithMask, int mask,
			Function<? super IRvSpatialIndexingRecord, IRvSpatialIndexingRecord> processTransform, int granularity);

	/** The point picked along the ray from the eye, or null. */
	public abstract IRvSpatialIndexingRecord getPickedPoint(Points.Point3d eye, Vectors.Vector3d direction,
			double distanceToPivotMin, double distanceToPivotMax, float neighborhoodRadiusAt1meterRange,
			boolean bFilteredWithMask, int mask, int pickShape, RvLocator locator, boolean bOnlyDisplayedNodes,
			List<RegionContainer> insideVolumes, IRvRegion.IntersectMode intersectMode,
			List<RegionContainer> outsideVolumes, Predicate<IRvSpatialIndexingRecord> layerPredicate);
}
