/*
 * Detects rails in the point cloud of a project's main acquisition campaign, starting from a seed
 * point, and adds the result as items to a destination group. Both public entry points check the
 * project, campaign, octree and bounding box, then do their work in a background RvTask.
 * POC_DETECT_RAIL scans horizontal directions around the seed for a jump in altitude and then
 * calls detectRail. detectRail chains tryAndFindSomethingHere and addVertebra through
 * propagateTowards, forward and then backward, and builds a tube item from the found frames. The
 * vertebra list and the tube item pass between these calls as arguments and return values.
 * POC_DETECT_RAIL_OLD instead grids a thin horizontal slice around the seed and draws one straight
 * line between the extreme rail-cell barycentres.
 */
package algo.detection;

import algo.gen.RvAlgo;
import algo.gen.RvEigenStructure;
import algo.segmentation.RvCell2D;
import algo.segmentation.RvGrid2D;

import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.project.RvProject;

import campaign.RvAcquisitionCampaign;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import object.obj3d.lines.RvLineItem;
import object.obj3d.volumes.RvGenericBoxItem;
import object.obj3d.volumes.RvGenericCylinderItem;
import object.obj3d.volumes.RvGenericTubeItem;

import octree.RvOctreeContext;
import octree.RvPointCloudOctree;
import octree.RvPointCloudOctreeNode;

import settings.RvAlgoSettings;

import tasks.RvTask;

import tuples.Points.Point2d;
import tuples.Points.Point2f;
import tuples.Points.Point2i;
import tuples.Points.Point3d;
import tuples.Vectors.Vector2f;
import tuples.Vectors.Vector3d;

import util.RvTranslation;
import util.RvUtilFile;
import util.components.RvProgressBar;
import util.gen.RvBoundingBox;
import util.gen.RvHistogram;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.images.ImageFileExt;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvOctreeSpatialIndexingHelper;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;
import util.pointcloud.RvPointCloudNormalCalculator;

public class RvAlgoRail {

	// * UTIL
	private static RvDEItem propagateTowards(Point3d currPivot, RvCartesianSystem lastFoundCartesian, RvOctreeContext octreeContext, double stepIncr,
			List<RvCartesianSystem> vertebrae, boolean insertAtTheEnd, RvDEItem line, RvDEItemGroup grpDest) {
		// The loop's only exit is a null search result. Each found frame becomes a vertebra, and
		// the next pivot lies stepIncr along that frame's Z axis from its origin. For example,
		// origin (0,0,0) with Z (1,0,0) and step 0.5 gives the pivot (0.5,0,0). The item is
		// returned because addVertebra may create it during this loop.
		RvDEItem returnedLine = line;
		boolean bDone = false;
		int iter = 0;
		int test = 0;
		while (!bDone) {
			iter++;
			// Passing the previous frame back in gives the next search its oriented box and its
			// direction check. On the first call the frame may be null, which makes the search use
			// a vertical cylinder.
			lastFoundCartesian = tryAndFindSomethingHere(currPivot, octreeContext, octreeContext.getProject(), lastFoundCartesian, stepIncr);
			if (lastFoundCartesian == null)
			{
				bDone = true;
				break;
			}
			returnedLine = addVertebra(lastFoundCartesian, vertebrae, insertAtTheEnd, returnedLine, grpDest);
			// The step starts from the fitted barycentre, not from the previous pivot, so the
			// chain follows the rail even when the pivot drifts sideways.
			currPivot = RvUtilGeom.additionne(lastFoundCartesian.getOrigin(), lastFoundCartesian.axisZ_double(), stepIncr);
		}
		return returnedLine;
	}

	/**
	 * Prepending is used by the backward pass. A copy with X and Z negated is stored, so every
	 * vertebra points the same way along the rail while the caller's frame keeps the orientation
	 * needed for the next search. A tube needs two vertebrae, so nothing is built until the list
	 * holds at least two. The item is created once, and its geometry is then rebuilt from all
	 * vertebra origins in list order on every call. A null frame returns the item unchanged.
	 */
	private static RvDEItem addVertebra(RvCartesianSystem lastFoundCartesian, List<RvCartesianSystem> vertebrae, boolean atTheEnd, RvDEItem line, RvDEItemGroup grpDest) {
		RvDEItem returnedLine = line;
		if (lastFoundCartesian == null)
			return returnedLine;
		if (atTheEnd)
			vertebrae.add(lastFoundCartesian);
		else {
			// The copy leaves the caller's frame untouched, because that frame still steers the
			// next search in the backward direction.
			RvCartesianSystem lastFoundCartesianNegated = new RvCartesianSystem(lastFoundCartesian);
			lastFoundCartesianNegated.negateXZ();
			vertebrae.add(0, lastFoundCartesianNegated);
		}

		if (vertebrae.size() >= 2) {
			// * create or update line item
			if (returnedLine == null) {
				// The tube is created on the second vertebra and reused afterwards, so the group
				// receives a single item per detectRail call.
				returnedLine = new RvGenericTubeItem(null, grpDest.getRelatedProject());
				// * rail cross-section
				List<Point2d> shapeSection = new ArrayList<Point2d>();
				// The cross-section is a trapezoid. It is 0.04 wide at v = -0.16, from -Lu/6 =
				// -0.02 to 0.02, and widens to 0.12 at v = 0, from -0.06 to 0.06.
				double Lu = 0.12;
				double Lv = 0.16;
				shapeSection.add(new Point2d(-Lu / 6, -Lv));
				shapeSection.add(new Point2d(Lu / 6, -Lv));
				shapeSection.add(new Point2d(Lu / 2, 0));
				shapeSection.add(new Point2d(-Lu / 2, 0));
				((RvGenericTubeItem) returnedLine).setShapeSection_DUM(shapeSection);
				((RvGenericTubeItem) returnedLine).setIsRail_DUM();
				// The item is introduced to the group only here, at creation. Later calls only
				// update its geometry.
				returnedLine.introduceToDE(grpDest, null, true, true, true, true);
			}
			// * prepare geometry
			List<Point3d> vertices = new ArrayList<Point3d>();
			for (RvCartesianSystem vertebra : vertebrae)
				vertices.add(vertebra.getOrigin());

			( (RvGenericTubeItem) returnedLine ).setGeometry_DUM(vertices, 0.06); // TODO
																				// - hardcoded width
			returnedLine.calculateInnerFields();
			returnedLine.makeShapeObsolete();
			returnedLine.fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, true);
			return returnedLine;
		}
		return returnedLine;
	}

	// * POC_DETECT_RAIL
	public static void POC_DETECT_RAIL(final Point3d seed, final RvDEItemGroup grpDest, RvProgressBar progressBar) {

		// Each missing prerequisite (project, main campaign, an octree-based indexing helper, its
		// octree, or a valid bounding box) ends the call silently, before any task starts.
		final RvProject project = grpDest.getRelatedProject();
		if (project == null)
			return;
		RvAcquisitionCampaign mainCampaign = project.getMainAcquisitionCampaign();
		if (mainCampaign == null)
			return;
		RvSpatialIndexingHelper helper = mainCampaign.spatialIndexingHelper();
		if (!(helper instanceof RvOctreeSpatialIndexingHelper SIH)) {
			return;
		}
		final RvPointCloudOctree octree1 = SIH.getOctree();
		if (octree1 == null) {
			return;
		}

		// * huge point cloud => needs spatial indexing helper
		List<RvSpatialIndexingHelper> spatialIndexingHelpers = new ArrayList<>();
		spatialIndexingHelpers.add(SIH);

		RvBoundingBox octreeBB = octree1.getOctreeBoundingBox(true);
		if (!RvBoundingBox.isValid(octreeBB))
			return;

		// The detection runs off the calling thread. endOfTheStory sets the progress to 100 and
		// hides the bar, and it is the task's return path.
		RvTask task = new RvTask(progressBar) {

			private Integer endOfTheStory() {
				setPercent(100);
				RvProgressBar.undisplay(progressBar);
				return null;
			}

			@Override
			public Integer doInBackground() {
				super.doInBackground();

				RvProgressBar progressBar = getProgressBar();
				RvProgressBar.prepareAndDisplay(progressBar, RvTranslation.getString("RAIL DETECTION"));
				if (progressBar != null)
					progressBar.setIndeterminate(false);

				int progress = 0;
				{
					setPercent(progress);
					// A single octree context serves every volume query in this run.
					RvOctreeContext octreeContext = new RvOctreeContext(octree1, null, true, "context for RAIL DETECTION");
					Path path = Paths.get(project.getDEDirectory(), "ALGO");
					RvUtilFile.ensureFolderExists(path);
					String algoResultDirectory = path.toString();
					boolean bSaveResults = true;

					double maxSearch = 1.5; // m
					double altiRangeThreshold = 0.2;

					// * calculate a ring of search directions
					List<Vector3d> searchUnsignedDirections = new ArrayList<>();
					// Sixteen unit normals are halved to eight directions, because each direction
					// is tried with both signs below. Each 2D normal (x, y) becomes the horizontal
					// vector (x, 0, y), since Y is the altitude axis here.
					Vector2f[] circleNormals = RvAlgoCircle.getUnitCircleNormals(16);
					// * only hemisphere
					int nbUnsignedDirs = (int) ( 0.5 * circleNormals.length );
					for (int i = 0; i < nbUnsignedDirs; i++) {
						Vector2f n = circleNormals[i];
						Vector3d dir = new Vector3d(n.x, 0d, n.y);
						dir.normalize();
						searchUnsignedDirections.add(dir);
					}

					Vector3d V = RvUtilGeom.axisY();
					Point3d[] pivots = new Point3d[2];
					pivots[0] = null;
					pivots[1] = null;
					// A direction is accepted only when both of its sides find a rail. The first
					// accepted direction fills pivots and ends the scan.
					for (Vector3d dir : searchUnsignedDirections) {

						Vector3d[] Ns = new Vector3d[2];
						Ns[0] = dir;
						Ns[1] = new Vector3d(dir);
						Ns[1].negate();

						Point3d[] pivotsFound = new Point3d[2];
						pivotsFound[0] = null;
						pivotsFound[1] = null;

						for (int iSide = 0; iSide < 2; iSide++) {
							Vector3d N = Ns[iSide];

							// U = V × N is perpendicular to both the vertical and N. Together with
							// V it orients a box 0.4 by 1.0 across and maxSearch long, anchored at
							// the seed.
							Vector3d U = RvUtilGeom.produitVectoriel(V, N);
							RvCartesianSystem cart = new RvCartesianSystem();
							cart.setOrigin(seed);
							cart.setAxis(U, V, false, false);

							RvDEItem searchVolume = RvGenericBoxItem.createBox(cart, project, -0.2, -0.5, 0, 0.2, 0.5, maxSearch);

							List<IRvSpatialIndexingRecord> slicePoints = octreeContext.getPointsInsideVolume(searchVolume, IRvSpatialIndexingRecord.Coord3D::new);

							// The break also skips the opposite side, so this direction stays
							// unaccepted.
							if (RvUtil.isNullOrEmpty(slicePoints))
								break;

							double histoStep = 0.05;
							// Bins hold the distance from the seed, each histoStep wide, and cover
							// maxSearch.
							int histoSize = (int) ( maxSearch / histoStep );
							RvHistogram histo = new RvHistogram(histoSize, histoStep, 0);
							Point2d[] altiRanges = new Point2d[histo.getHistogram().length];

							// For each distance bin, the loop keeps the lowest and highest
							// altitude (Y) of its points. Indices outside the histogram are
							// ignored.
							for (IRvSpatialIndexingRecord rec : slicePoints) {
								int ind = histo.addRecord(RvUtilGeom.distance(rec.getCoordsD(), seed));
								if (ind < 0 || ind >= histo.getHistogram().length)
									continue;
								if (altiRanges[ind] == null)
									altiRanges[ind] = new Point2d(Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY);
								double alti = rec.getYD();
								if (alti < altiRanges[ind].x)
									altiRanges[ind].x = alti;
								if (alti > altiRanges[ind].y)
									altiRanges[ind].y = alti;
							}

							int integralRange = 1;
							boolean bKeepOnlyTheBigOnes = true;
							double bigOnesPruneRatio = 0.05;
							RvHistogram histoPic = histo.getPicHistogram(integralRange, bKeepOnlyTheBigOnes, bigOnesPruneRatio);
							if (histoPic == null)
								break;

							int railIndex = -1;
							// The nearest bin that is both a peak and spans more than
							// altiRangeThreshold in altitude marks the rail. For example, a bin
							// holding Y from 0.10 to 0.35 has a spread of 0.25, which exceeds 0.2.
							for (int i = 0; i < histoSize; i++) {
								if (histoPic.getHistoVal(i) <= 0 || altiRanges[i] == null)
									continue;
								double altiDelta = altiRanges[i].y - altiRanges[i].x;
								Rvlog.logger.debug(N + " : altiDelta = " + altiDelta);
								if (altiDelta > altiRangeThreshold) {
									railIndex = i;
									break;
								}
							}

							if (railIndex == -1)
								break;

							// The pivot sits at the near edge of the chosen bin. Bin 7 gives the
							// seed plus N × 0.35.
							pivotsFound[iSide] = RvUtilGeom.additionne(seed, N, railIndex * histoStep);

						}
						if (pivotsFound[0] != null && pivotsFound[1] != null) {
							pivots[0] = pivotsFound[0];
							pivots[1] = pivotsFound[1];
							break;
						}
					}

					// ! TEST PROPAGATE
					pivots[0] = seed;
					pivots[1] = null;

					int test = 2;
					for (int i = 0; i < 2; i++) {
						Point3d pivot = pivots[i];
						if (pivot == null)
							continue;
						RvDEItem detectedItem = detectRail(octreeContext, pivot, grpDest);
					}

				}
				return endOfTheStory();
			}
		};
		task.execute();

	}

	/**
	 * The first pass propagates from the pivot and appends frames. The second pass starts one step
	 * beyond the first vertebra in the opposite direction and prepends, so the list stays ordered
	 * along the rail. For example, a first vertebra at (0,0,0) with Z (1,0,0) gives the
	 * second-pass pivot (-0.5,0,0).
	 */
	private static RvDEItem detectRail(RvOctreeContext octreeContext, Point3d pivot, RvDEItemGroup grpDest) {

		double stepIncr = 0.5; // m
		RvDEItem line = null;
		List<RvCartesianSystem> vertebrae = new ArrayList<>();

		// * FIRST STEP * PROPAGATE IN ONE WAY
		boolean insertAtTheEnd = true;
		RvCartesianSystem lastFoundCartesian = null;
		Point3d currPivot = new Point3d(pivot);
		line = propagateTowards(currPivot, lastFoundCartesian, octreeContext, stepIncr, vertebrae, insertAtTheEnd, line, grpDest);

		// * negate first vertebra's x and z axes
		// * invert list => insert at index 0
		// * new pivot = last pivot + delta along z
		insertAtTheEnd = false;
		if (!RvUtil.isNullOrEmpty(vertebrae)) {
			// Index 0 holds the first vertebra found, the one nearest the pivot, because the
			// forward pass only appends.
			lastFoundCartesian = new RvCartesianSystem(vertebrae.get(0));
			lastFoundCartesian.negateXZ();
			currPivot = RvUtilGeom.additionne(lastFoundCartesian.getOrigin(), lastFoundCartesian.axisZ_double(), stepIncr);
		} else {
			// With no vertebra found, the second pass repeats the first pass's starting search
			// from the original pivot.
			lastFoundCartesian = null;
			currPivot = new Point3d(pivot);
		}

		// * SECOND STEP * PROPAGATE IN THE OTHER WAY
		line = propagateTowards(currPivot, lastFoundCartesian, octreeContext, stepIncr, vertebrae, insertAtTheEnd, line, grpDest);

		// A single modification event is fired once both passes are done.
		if (line != null)
			line.fireEventSpecificDataModified(false);

		return line;
	}

	/**
	 * The method looks for the highest dense altitude band around currPivot, fits the principal
	 * direction of the points in that band, and returns a frame at their barycentre. It returns
	 * null when the search finds no points, no peak or no band points, when the direction turns by
	 * 2.5° or more from the previous one, or when the barycentre repeats the previous origin.
	 */
	private static RvCartesianSystem tryAndFindSomethingHere(Point3d currPivot, RvOctreeContext octreeContext, RvProject project, RvCartesianSystem lastFoundCartesian, double oneStepForward) {
		// * search volume: box oriented like the last cartesian system if
		// non-null, else vertical cylinder
		RvDEItem searchVolume = null;
		// * search area granularity
		double halfSearchRange = 0.8; // m
		double height = 0.5; // m

		if (lastFoundCartesian != null) {
			// * use a box
			RvCartesianSystem cartesian = new RvCartesianSystem(lastFoundCartesian);
			// The box keeps the previous frame's orientation but is centred on the new pivot.
			cartesian.setOrigin(currPivot);

			searchVolume = RvGenericBoxItem.createBox(cartesian, project, halfSearchRange, height / 2, 0.5);
		} else {
			// * use a cylinder
			searchVolume = new RvGenericCylinderItem(null, project);
			// With no previous direction, the cylinder is vertical with radius halfSearchRange and
			// height `height`, centred on the pivot, so any horizontal heading is covered.
			double radius = halfSearchRange;
			Vector3d verticalAxis = new Vector3d(0d, 1d, 0d);
			( (RvGenericCylinderItem) searchVolume ).set_DUM(RvUtilGeom.additionne(currPivot, verticalAxis, -0.5d * height), RvUtilGeom.additionne(currPivot, verticalAxis, 0.5d * height), radius);
			searchVolume.doneCreating_DUM();
		}

		List<IRvSpatialIndexingRecord> slicePoints = octreeContext.getPointsInsideVolume(searchVolume, IRvSpatialIndexingRecord.Coord3D::new);

		if (RvUtil.isNullOrEmpty(slicePoints))
			return null;

		double histoStep = 0.025;
		// The altitude histogram spans the search height, in bins of 0.025 starting half a height
		// below the pivot.
		double histoZmin = currPivot.y - 0.5 * height;
		int histoSize = (int) ( height / histoStep );
		RvHistogram histo = new RvHistogram(histoSize, histoStep, histoZmin);

		for (IRvSpatialIndexingRecord rec : slicePoints) {
			histo.addRecord(rec.getYD());
		}

		int integralRange = 1;
		boolean bKeepOnlyTheBigOnes = true;
		double bigOnesPruneRatio = 0.05;
		RvHistogram histoPic = histo.getPicHistogram(integralRange, bKeepOnlyTheBigOnes, bigOnesPruneRatio);
		double altiRail = Double.POSITIVE_INFINITY;
		// Bins are scanned from the top, so the highest peak is taken as the rail head. Its centre
		// gives the altitude: for pivot.y = 1.0 and bin 12, this is 0.75 + 12.5 × 0.025 = 1.0625.
		for (int i = histoSize - 1; i >= 0; i--) {
			if (histoPic.getHistoVal(i) <= 0)
				continue;
			altiRail = histoZmin + ( i + 0.5 ) * histoStep;
			break;
		}
		if (altiRail == Double.POSITIVE_INFINITY)
			return null;

		// * retain the slice points close to the rail altitude
		List<IRvSpatialIndexingRecord> retainedPoints = new ArrayList<>();
		for (IRvSpatialIndexingRecord rec : slicePoints) {
			// Only points within one bin width (0.025) of that altitude feed the direction fit.
			if (Math.abs(altiRail - rec.getYD()) < histoStep)
				retainedPoints.add(rec);
		}

		if (RvUtil.isNullOrEmpty(retainedPoints))
			return null;

		// * calculate eigen struct
		RvEigenStructure eigenStruct = RvAlgo.calculateEigenStructure(retainedPoints, null);
		// The eigenvector with the largest eigenvalue gives the direction of greatest spread,
		// which is the direction along the rail.
		Vector3d direction = new Vector3d(eigenStruct.eigenVectors[eigenStruct.indHighestValue]);

		// * must be similar to previous direction
		double angularThresholdCos = Math.cos(RvUtilGeom.deg2rad(2.5));
		Vector3d currDirection = lastFoundCartesian != null ? lastFoundCartesian.axisZ_double() : null;
		if (currDirection != null) {
			if (!RvUtilGeom.areSimilar(direction, currDirection, angularThresholdCos, true))
				return null;
			// An eigenvector's sign is arbitrary, so the direction is flipped to agree with the
			// previous one. This keeps propagation from reversing.
			if (RvUtilGeom.produitScalaire(direction, currDirection) < 0) 
				direction.negate();
		}

		Point3d barycentre = eigenStruct.barycenter;

		// This check ends propagation when the fit lands on the previous origin, because the loop
		// in propagateTowards stops only on null.
		if (lastFoundCartesian != null && RvUtilGeom.distance(lastFoundCartesian.getOrigin(), barycentre) < RvAlgoSettings.geometryEpsilon)
			return null;

		RvCartesianSystem newCartesian = new RvCartesianSystem();
		newCartesian.setOrigin(barycentre);
		// propagateTowards and the next search read this frame's axisZ_double as the rail
		// direction.
		newCartesian.setVerticalAxis(direction, false);

		return newCartesian;
	}

	// * POC_DETECT_RAIL_OLD
	public static void POC_DETECT_RAIL_OLD(final Point3d seed, final RvDEItemGroup grpDest, RvProgressBar progressBar) {

		// The prerequisite checks are the same as in POC_DETECT_RAIL. Here the task cuts a 2 m
		// square slice, 5 cm thick, centred on the seed, and draws one two-point line.
		final RvProject project = grpDest.getRelatedProject();
		if (project == null)
			return;
		RvAcquisitionCampaign mainCampaign = project.getMainAcquisitionCampaign();
		if (mainCampaign == null)
			return;
		RvSpatialIndexingHelper helper = mainCampaign.spatialIndexingHelper();
		if (!(helper instanceof RvOctreeSpatialIndexingHelper SIH)) {
			return;
		}
		final RvPointCloudOctree octree1 = SIH.getOctree();
		if (octree1 == null) {
			return;
		}

		// * huge point cloud => needs spatial indexing helper
		List<RvSpatialIndexingHelper> spatialIndexingHelpers = new ArrayList<>();
		spatialIndexingHelpers.add(SIH);

		RvBoundingBox octreeBB = octree1.getOctreeBoundingBox(true);
		if (!RvBoundingBox.isValid(octreeBB))
			return;

		RvTask task = new RvTask(progressBar) {

			@Override
			public Integer doInBackground() {
				super.doInBackground();

				RvProgressBar progressBar = getProgressBar();
				RvProgressBar.prepareAndDisplay(progressBar, RvTranslation.getString("RAIL DETECTION"));
				if (progressBar != null)
					progressBar.setIndeterminate(false);

				int progress = 0;
				try {
					setPercent(progress);

					RvOctreeContext octreeContext = new RvOctreeContext(octree1, null, true, "context for RAIL DETECTION");
					Path path = Paths.get(project.getDEDirectory(), "ALGO");
					RvUtilFile.ensureFolderExists(path);
					String algoResultDirectory = path.toString();
					boolean bSaveResults = true;

					// The map collects octree nodes loaded for the slice query. The inner finally
					// unloads them even when the detection throws.
					Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes = new HashMap<>();
					try {

					double width = 2d; // 2m x 2m <=> quadrilatere
					double thickness = 0.05; // 5cm

					RvProject project = octreeContext.getProject();

					RvCartesianSystem sliceCartesian = new RvCartesianSystem();
					sliceCartesian.setOrigin(seed);
					sliceCartesian.setVerticalAxis(RvUtilGeom.axisY(), false);
					RvGenericBoxItem sliceArea = RvGenericBoxItem.createBox(sliceCartesian, project, -width / 2, -width / 2, -thickness / 2, width / 2, width / 2, thickness / 2, "", 0.0F, false, false, false, false, false);

					List<IRvSpatialIndexingRecord> slicePoints = octreeContext.getPointsInsideVolume(sliceArea, IRvSpatialIndexingRecord.Coord3D::new, temporarilyLoadedOctreeNodes);
					if (!RvUtil.isNullOrEmpty(slicePoints)) {

						// Points are moved into the slice's local frame, where z is the altitude
						// and x, y span the square.
						List<Point3d> slicePointsInCart = new ArrayList<>();
						RvBoundingBox bbInCart = new RvBoundingBox();
						for (IRvSpatialIndexingRecord P : slicePoints) {
							Point3d PinCart = sliceCartesian.globalToLocal(P.getCoordsD());
							bbInCart.add(PinCart);
							slicePointsInCart.add(PinCart);
						}
						double xmin = bbInCart.min().x;
						double ymin = bbInCart.min().y;
						double xmax = bbInCart.max().x;
						double ymax = bbInCart.max().y;
						double zmin = bbInCart.min().z;
						double zmax = bbInCart.max().z;

						double cellSize = 0.05;

						// The +1 gives the maximum coordinate a cell. A span from -1 to 1 gives 2
						// / 0.05 + 1 = 41 cells.
						int nbCellsX = (int)( ( xmax - xmin ) / cellSize ) + 1;
						int nbCellsY = (int)( ( ymax - ymin ) / cellSize ) + 1;

						RvGrid2D grid = new RvGrid2D(new Point2f((float)( xmin ), (float)( ymin )), nbCellsX, nbCellsY, cellSize, false);
						grid.setSourceData(slicePointsInCart, 1, null, false, false);

						List<Integer> retainedPointIndices = new ArrayList<>();
						grid.forAllCells(cell -> {
							List<Integer> pointIndices = cell.getPoints();
							if (!RvUtil.isNullOrEmpty(pointIndices)) {
								// * create a histo of altitude for all the points of this cell
								int histoSize = 10;
								double histoStep = thickness / histoSize;
								double histoZmin = zmin;
								RvHistogram histo = new RvHistogram(histoSize, histoStep, histoZmin);

								for (Integer pointIndex : pointIndices) {
									histo.addRecord(slicePointsInCart.get(pointIndex).z);
								}
								int railIndex = -1;

								int integralRange = 1;
								boolean bKeepOnlyTheBigOnes = false;
								double pruneRatio = 0.2;
								RvHistogram histoPic = histo.getPicHistogram(integralRange, bKeepOnlyTheBigOnes, pruneRatio);
								if (histoPic != null) {
									// Scanning from the top picks the cell's highest peak bin, the
									// rail-head candidate.
									for (int i = histoSize - 1; i >= 0; i--) {
										if (histoPic.getHistoVal(i) <= 0)
											continue;
										railIndex = i;
										break;
									}
								}
								if (railIndex != -1) {
									// * found => retain the points - they will be used to create the normal
									// * toleranceZ is a fraction of the slice thickness
									double railZ = histoZmin + railIndex * histoStep;
									double toleranceZ = 0.2 * thickness;
									List<Point3d> retainedPointsInCart = new ArrayList<>();
									RvBoundingBox retainedPointsBB = new RvBoundingBox();
									for (Integer pointIndex : pointIndices) {
										Point3d P3 = slicePointsInCart.get(pointIndex);
										if (Math.abs(P3.z - railZ) < toleranceZ) {
											retainedPointIndices.add(pointIndex);
											retainedPointsInCart.add(P3);
											retainedPointsBB.add(P3);
										}
									}
									// * compute the normal (in cartesian)
									RvPointCloudNormalCalculator normalInfo = RvPointCloudNormalCalculator.getLocalNormal(retainedPointsInCart, 10, true);
									Vector3d n = normalInfo != null ? normalInfo.normal : null;
									// Normals are flipped to point up (z ≥ 0), so neighbouring
									// cells agree in sign.
									if (n != null && n.z < 0)
										n.negate();

									// A non-null user data marks a rail cell. The later instanceof
									// checks skip cells whose normal calculation returned null.
									cell.setUserData(normalInfo);
								}
							}
						});

						// The topology mask is needed before forms are grouped. The saved image
						// records the grouped forms.
						grid.calculateTopologyMask();
						grid.identifyDistinctForms();

						if (bSaveResults && algoResultDirectory != null) {
							grid.saveTopologyImage(algoResultDirectory + "/" + "grid" + ImageFileExt.JPG.getDotExt(), 50, true);
						}

						List<RvCell2D> cellsRail = new ArrayList<>();
						RvCell2D closestCellToSeed = null;
						double closestD2 = Double.POSITIVE_INFINITY;
						// * let's assume that HERE we have rails...
						// * with passingThroughThisPivot = the seed transformed into cartesian
						double seedLocalX = sliceCartesian.getLocalX(seed);
						double seedLocalY = sliceCartesian.getLocalY(seed);
						Point2i passingThroughThisPivotCellIndex = grid.getConcernedCellIndex(seedLocalX, seedLocalY);
						int plusOrMinusThisRangePix = 2;
						// Forms that touch cells within ±2 of the seed's cell are kept as the
						// rail.
						List<Integer> retainedFormIds = grid.getRetainedFormIds(passingThroughThisPivotCellIndex.x, passingThroughThisPivotCellIndex.y, plusOrMinusThisRangePix, plusOrMinusThisRangePix);
						if (!RvUtil.isNullOrEmpty(retainedFormIds)) {
							for (Integer formId : retainedFormIds) {
								List<RvCell2D> cellsThisForm = grid.distinctForms().get(formId);
								if (!RvUtil.isNullOrEmpty(cellsThisForm)) {
									for (RvCell2D cell : cellsThisForm) {
										if (cell.userData() instanceof RvPointCloudNormalCalculator) {
											cellsRail.add(cell);
											// * check if closer to seed pix
											Point2d cellCenter = grid.getCellCenter(cell);
											double localX = cellCenter.x;
											double localY = cellCenter.y;
											// Squared distances are enough to compare which rail
											// cell centre is nearest the seed.
											double d2 = ( localX - seedLocalX ) * ( localX - seedLocalX ) + ( localY - seedLocalY ) * ( localY - seedLocalY );
											if (d2 < closestD2) {
												closestD2 = d2;
												closestCellToSeed = cell;
											}
										}
									}
								}
							}
						}

						Rvlog.logger.debug("Found " + cellsRail.size() + " cells dedicated to rails");

						List<Point3d> retainedPivotsInCart = new ArrayList<>();
						for (RvCell2D retainedCell : cellsRail) {
							if (retainedCell.userData() instanceof RvPointCloudNormalCalculator) {
								RvPointCloudNormalCalculator normalInfo = (RvPointCloudNormalCalculator) retainedCell.userData();
								retainedPivotsInCart.add(normalInfo.barycenter);
							}
						}
						// The main eigenvector of the cell barycentres gives the line's direction
						// in the local frame.
						RvEigenStructure eigenStruct = RvAlgo.calculateEigenStructure(retainedPivotsInCart, null);
						Vector3d lineDirInCart = eigenStruct != null ? eigenStruct.eigenVectors[eigenStruct.indHighestValue] : null;

						// * organize retained pivots along a linear scale
						List<Point3d> retainedPivotsInCartSorted = new ArrayList<>();
						List<Double> scalSorted = new ArrayList<>();
						for (Point3d P : retainedPivotsInCart) {
							// This is an insertion sort by projection onto that direction. Each
							// point goes before the first larger value, and ties go after.
							// Inserting 3 into [1,2,5] gives [1,2,3,5].
							double scal = RvUtilGeom.produitScalaire(P.x, P.y, P.z, lineDirInCart.x, lineDirInCart.y, lineDirInCart.z);
							int ind = -1;
							for (int i = 0; i < scalSorted.size(); i++)
								if (scal < scalSorted.get(i)) {
									ind = i;
									break;
								}
							if (ind != -1) {
								retainedPivotsInCartSorted.add(ind, P);
								scalSorted.add(ind, scal);
							} else {
								retainedPivotsInCartSorted.add(P);
								scalSorted.add(scal);
							}
						}

						// * dump
						if (!retainedPivotsInCartSorted.isEmpty()) {
						// The first and last sorted barycentres are the extremes along the rail.
						// They are converted back to global coordinates to form the line.
						Point3d P1 = retainedPivotsInCartSorted.get(0);
						Point3d P2 = retainedPivotsInCartSorted.get(retainedPivotsInCartSorted.size() - 1);

						Rvlog.logger.debug("P1 = " + P1);
						Rvlog.logger.debug("P2 = " + P2);

						// * create line
						RvLineItem line = new RvLineItem(null, project);
						List<Point3d> vertices = new ArrayList<>();
						vertices.add(sliceCartesian.localToGlobal(P1));
						vertices.add(sliceCartesian.localToGlobal(P2));
						line.setGeometry_DUM(vertices);
						line.introduceToDE(grpDest, null, true, false, true, true);
						}

					}

					} finally {
					// Entries whose node value is null are skipped.
					for (Entry<RvPointCloudOctreeNode, RvPointCloudOctreeNode> entry : temporarilyLoadedOctreeNodes.entrySet()) {
						RvPointCloudOctreeNode node = entry.getValue();
						if (node == null)
							continue;
						node.unloadNodeEigenPointCloud();
					}
					}

					setPercent(Math.min(progress, 100));

				} finally {
					// The outer finally hides the progress bar even when detection throws.
					RvProgressBar.undisplay(progressBar);
				}
				return null;
			}
		};
		task.execute();

	}
}
