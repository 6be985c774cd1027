package algo.detection;

import algo.segmentation.RvCell2D;
import algo.segmentation.RvGrid2D;

import app.project.RvProject;

import demolition.ClippingContainer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import object.obj3d.volumes.RvSphereItem;

import octree.RvPointCloudOctreeNode;

import settings.RvAlgoSettings;

import tuples.Points.Point2d;
import tuples.Points.Point2f;
import tuples.Points.Point2i;
import tuples.Points.Point3d;
import tuples.Vectors.Vector2d;
import tuples.Vectors.Vector3d;

import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.graphics.RvUtilJava2D;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;
import util.pointcloud.RvPointCloudNormalCalculator;
import util.pointcloud.RvUtilPointCloud;

import lorranix.RegionContainer;

/**
 * Detection of circles in point clouds around pivot points.
 */
public class RvAlgoCircleDetection {



	/**
	 * Gathers the points inside a sphere of searchRadius around the pivot, minus those in
	 * outsideTheseVolumes, then runs the axis-by-axis circle search on them. Returns null when the
	 * sphere holds no points.
	 */
	public static RvCircleSearchElement tryFindCircleAttachedToThisPoint(Point3d searchPivotInDestProject, Vector3d[] searchAxesInDestProject, double searchRadius, double circleSearchCellSize, double circleSearchThickness, RvAlgoCircleSearchParameters circleSearchParam, RvProject destProject, List<RvSpatialIndexingHelper> spatialIndexingHelpers, List<RegionContainer> outsideTheseVolumes, boolean bFilteredWithMask, int mask, String algoResultDirectory, String searchPrefixName, boolean bSaveImageOnlyIfFoundCircle, Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes, int searchPointsNbAncestorsFromLeaf) {
		// Extract points attached to this point
		RvSphereItem insideThat = new RvSphereItem(null, destProject);
		insideThat.setCenter(searchPivotInDestProject, destProject, false);
		insideThat.setRadius(searchRadius, false);
		insideThat.doneCreating_DUM();

		List<RegionContainer> insideTheseVolumes = new ArrayList<>();
		// The sphere is wrapped as a clipping container so getPoints keeps only the points inside
		// it.
		insideTheseVolumes.add(new ClippingContainer(insideThat, insideThat.getRelatedProject()));

		// Extract points attached to this point
		List<IRvSpatialIndexingRecord> ptsInitialSearchArea = RvUtilPointCloud.getPoints(insideTheseVolumes, spatialIndexingHelpers, outsideTheseVolumes, destProject, searchPointsNbAncestorsFromLeaf, bFilteredWithMask, mask, null, 0, IRvSpatialIndexingRecord.Coord3D::new, temporarilyLoadedOctreeNodes);
		// Stops before any normal or axis estimation when nothing was gathered.
		if (RvUtil.isNullOrEmpty(ptsInitialSearchArea)) {
			return null;
		}

		// No radius bounds are imposed here (0 to positive infinity). The score threshold and
		// minimum point count come from the settings, and circleSearchParam still rejects invalid
		// radii.
		RvCircleSearchElement circleFoundInfo = RvAlgoCircleDetection.tryFindCircleUsingRegionGrowth_NEW(searchPivotInDestProject, destProject, ptsInitialSearchArea, searchAxesInDestProject, circleSearchParam, circleSearchCellSize, circleSearchThickness, RvAlgoSettings.circleScoreThreshold, algoResultDirectory, searchPrefixName, bSaveImageOnlyIfFoundCircle, 0d, Double.POSITIVE_INFINITY, RvAlgoSettings.circleSearchNbPointsMin);
		return circleFoundInfo;

	}




	/**
	 * Tries to find a global circle from a given pivot point and an initial search slice.<br>
	 * Global plane parameters are supposed to be approximately defined by normal local to seed circle.
	 *
	 * @param cartPlaneInRefProject Approximated search plane (guessed from seed circle), in refProject's system
	 * @param width Approximated search area width for this pivot (used to identify potential neighbouring circles), in refProject's system
	 * @param height Approximated search area height for this pivot (used to identify potential neighbouring circles), in refProject's system
	 * @param pivotInRefProject Current face pivot, in refProject's system
	 * @param refProject Ref project
	 * @param recordsInRefProject Line records found around intersection face (with this reference project). Only these records will be played with.
	 * @param algoResultDirectory Directory where algo results will be stored
	 * @param seedCirclePrefix Prefix used to save seed circle results
	 * @param bSaveImageOnlyIfFoundCircle true if we want to save image only if circle was found
	 *
	 * @return Circle found (if any)
	 */
	public static RvCircleSearchElement tryFindCircleInApproxPlane(RvCartesianSystem cartPlaneInRefProject, double width, double height,
																   Point3d pivotInRefProject, RvProject refProject,
																   List<IRvSpatialIndexingRecord> recordsInRefProject,
																   RvAlgoCircleSearchParameters circleSearchParams,
																   String algoResultDirectory, String seedCirclePrefix, boolean bSaveImageOnlyIfFoundCircle,
																   double circleSearchCellSize, double circleSearchThickness, double circleScoreThreshold, double radiusMinAllowed, double radiusMaxAllowed, int circleSearchNbPointsMin) {

		// The search rectangle is width by height in the plane of cartPlaneInRefProject. A null
		// result makes the method return null.
		RvCircleSearchResult thisFaceResultMgr = RvCircleSearchResult.findCirclesInClippingPolygon(cartPlaneInRefProject, width, height, refProject, recordsInRefProject, circleScoreThreshold, 0d, 0d, algoResultDirectory, seedCirclePrefix, bSaveImageOnlyIfFoundCircle, pivotInRefProject, circleSearchCellSize, circleSearchThickness, radiusMinAllowed, radiusMaxAllowed, circleSearchNbPointsMin);
		List<RvCircleSearchElement> circlesFound = thisFaceResultMgr != null ? thisFaceResultMgr.circlesFound : null;
		RvCartesianSystem cartesianThisFace = thisFaceResultMgr != null ? thisFaceResultMgr.cartesian : null;

		if (!RvUtil.isNullOrEmpty(circlesFound) && cartesianThisFace != null) {
			// Get seed circle parameters (from here)
			RvCircleSearchElement circleFoundInfoInRefProject = null;
			// With a pivot, the first valid circle in the list's order wins. Without one, the
			// valid circle whose center is nearest the plane origin wins. Null entries are
			// skipped, and null is returned when no entry is valid.
			if (pivotInRefProject != null) {
				// Keep first retrieved circle
				for (RvCircleSearchElement circleInfo : circlesFound) {
					// circleSearchParams is dereferenced for every non-null entry, so it must not
					// be null when circles are found.
					boolean bIsValidCircle = (circleInfo != null) ? circleSearchParams.isValidCircle(circleInfo.r) : false;
					if (bIsValidCircle) {
						circleFoundInfoInRefProject = circleInfo;
						break;
					}
				}
			} else {
				// Keep the valid circle closest to the plane origin
				double dmin = Double.POSITIVE_INFINITY;
				for (RvCircleSearchElement circleInfo : circlesFound) {
					boolean bIsValidCircle = (circleInfo != null) ? circleSearchParams.isValidCircle(circleInfo.r) : false;
					if (!bIsValidCircle) {
						continue;
					}

					// Distance of the center from the plane origin in plane coordinates. For
					// example, cu = 3 and cv = 4 give 5.
					double d = Math.sqrt(circleInfo.cu * circleInfo.cu + circleInfo.cv * circleInfo.cv);
					if (d < dmin) {
						dmin = d;
						circleFoundInfoInRefProject = circleInfo;
					}
				}
			}
			return circleFoundInfoInRefProject;

		}
		return null;
	}


	/**
	 *  A list registering some remarkable axis.
	 */
	public static final List<Vector3d> remarkableAxisList;
	static {
		// Nine axes: X, Y, Z, then the six diagonals in the XY, XZ and YZ planes. The callers try
		// axes in this order and stop at the first circle found, so earlier axes take precedence.
		// Only one of each opposite pair is listed, since an axis and its opposite give the same
		// plane.
		remarkableAxisList = new ArrayList<>();
		remarkableAxisList.add(RvUtilGeom.axisX());
		remarkableAxisList.add(RvUtilGeom.axisY());
		remarkableAxisList.add(RvUtilGeom.axisZ());
		Vector3d axisProposition = new Vector3d(RvUtilGeom.HALF_SQRT2, RvUtilGeom.HALF_SQRT2, 0d);
		// Normalized so each diagonal is a unit vector like the three base axes.
		axisProposition.normalize();
		remarkableAxisList.add(axisProposition);
		axisProposition = new Vector3d(RvUtilGeom.HALF_SQRT2, -RvUtilGeom.HALF_SQRT2, 0d);
		axisProposition.normalize();
		remarkableAxisList.add(axisProposition);
		axisProposition = new Vector3d(RvUtilGeom.HALF_SQRT2, 0d, RvUtilGeom.HALF_SQRT2);
		axisProposition.normalize();
		remarkableAxisList.add(axisProposition);
		axisProposition = new Vector3d(RvUtilGeom.HALF_SQRT2, 0d, -RvUtilGeom.HALF_SQRT2);
		axisProposition.normalize();
		remarkableAxisList.add(axisProposition);
		axisProposition = new Vector3d(0d, RvUtilGeom.HALF_SQRT2, RvUtilGeom.HALF_SQRT2);
		axisProposition.normalize();
		remarkableAxisList.add(axisProposition);
		axisProposition = new Vector3d(0d, RvUtilGeom.HALF_SQRT2, -RvUtilGeom.HALF_SQRT2);
		axisProposition.normalize();
		remarkableAxisList.add(axisProposition);
	}


	/**
	 * Tries to find a "global" circle around one point.
	 * Imposed axes are used alone; if none are given, the estimated cylinder axis (if any) and the remarkable axes are tried.
	 *
	 * @param pivotInDestProject Pivot point, in destProject's system
	 * @param destProject Destination project
	 * @param ptsInitialSearchArea Initial points in search area
	 * @param imposedSearchAxesInDestProject Optional axes to use as pivot axes
	 * @param circleSearchParam Parameters used to define valid circles
	 * @param algoResultDirectory Directory where algo results will be saved
	 * @param searchPrefixName Prefix used to save circle result images
	 * @param bSaveImageOnlyIfFoundCircle true if we want to save image only if circle was found
	 * @return Circle found, if any
	 */
	public static RvCircleSearchElement tryFindCircleUsingRegionGrowth(Point3d pivotInDestProject, RvProject destProject, List<IRvSpatialIndexingRecord> ptsInitialSearchArea, Vector3d[] imposedSearchAxesInDestProject, RvAlgoCircleSearchParameters circleSearchParam, double circleSearchCellSize, double circleSearchThickness, double circleScoreThreshold, String algoResultDirectory, String searchPrefixName, boolean bSaveImageOnlyIfFoundCircle, double radiusMinAllowed, double radiusMaxAllowed, int circleSearchNbPointsMin) {

		// Imposed axes are used alone here. An empty array means no axis is tried and null is
		// returned.
		Vector3d[] searchAxesInDestProject = imposedSearchAxesInDestProject;
		if (searchAxesInDestProject == null) {
			// Estimated axis first, then remarkable axes
			Vector3d preferredAxis = estimateHypotheticCylinderAxis(pivotInDestProject, destProject, ptsInitialSearchArea, algoResultDirectory);
			// Holds 10 axes when an axis could be estimated, 9 otherwise. The estimated axis goes
			// first so it is tried before the fixed ones.
			searchAxesInDestProject = new Vector3d[remarkableAxisList.size() + (preferredAxis != null ? 1 : 0)];
			int ind = 0;
			if (preferredAxis != null) {
				searchAxesInDestProject[ind++] = preferredAxis;
			}
			for (int i = 0; i < remarkableAxisList.size(); ++i) {
				searchAxesInDestProject[ind++] = remarkableAxisList.get(i);
			}
		}

		// The search area is a square of searchVolumeSize on each side, centered on the pivot.
		double searchSize = RvAlgoSettings.searchVolumeSize;
		for (int i = 0; i < searchAxesInDestProject.length; ++i) {
			RvCartesianSystem cartPlaneThisAxis = new RvCartesianSystem();
			cartPlaneThisAxis.setOrigin(pivotInDestProject);
			cartPlaneThisAxis.setVerticalAxis(searchAxesInDestProject[i], false);
			// The axis index is appended to the prefix so each axis's images get distinct names,
			// e.g. "P_0", "P_1".
			RvCircleSearchElement circleFoundInfoInDestProject = tryFindCircleInApproxPlane(cartPlaneThisAxis, searchSize, searchSize, cartPlaneThisAxis.getOrigin(), destProject, ptsInitialSearchArea, circleSearchParam, algoResultDirectory, searchPrefixName != null ? searchPrefixName + "_" + i : null, bSaveImageOnlyIfFoundCircle, circleSearchCellSize, circleSearchThickness, circleScoreThreshold, radiusMinAllowed, radiusMaxAllowed, circleSearchNbPointsMin);
			// The first axis giving a circle ends the search, so the remaining axes are never
			// tried.
			if (circleFoundInfoInDestProject != null) {
				return circleFoundInfoInDestProject;
			}

		}
		Rvlog.logger.debug("Axis investigation didn't lead to any satisfying result");
		return null;
	}


	/**
	 * Tries to find a "global" circle around one points, using region growth methods.
	 * "Global" means any embedded plane.
	 * <br>
	 * This methods doesn't check cluster compatibilty with any hypothetic pipe
	 *
	 * @param pivotInDestProject Pivot points, in destProject's system
	 * @param destProject Destination project
	 * @param ptsInitialSearchArea Initial points in search area
	 * @param imposedSearchAxesInDestProject Optional axes tried before the remarkable axes. If null, the estimated cylinder axis is used instead
	 * @param circleSearchParam Parameters used to define valid circles
	 * @param algoResultDirectory Directory where algo results will be saved
	 * @param searchPrefixName Prefix used to save circle result images
	 * @param bSaveImageOnlyIfFoundCircle true if we want to save image only if circle was found
	 * @return Circle found, if any
	 */
	public static RvCircleSearchElement tryFindCircleUsingRegionGrowth_NEW(Point3d pivotInDestProject, RvProject destProject, List<IRvSpatialIndexingRecord> ptsInitialSearchArea, Vector3d[] imposedSearchAxesInDestProject, RvAlgoCircleSearchParameters circleSearchParam, double circleSearchCellSize, double circleSearchThickness, double circleScoreThreshold, String algoResultDirectory, String searchPrefixName, boolean bSaveImageOnlyIfFoundCircle, double radiusMinAllowed, double radiusMaxAllowed, int circleSearchNbPointsMin) {

		// Find all potential circles around pivot point
		Vector3d[] searchAxesInDestProject = null;
		// Imposed axes come first, then all remarkable axes, e.g. 2 imposed axes give 11 to try.
		// No axis is estimated in this branch. An empty imposed array leaves only the remarkable
		// axes.
		if (imposedSearchAxesInDestProject != null) {
			// Imposed axes first, then remarkable axes
			searchAxesInDestProject = new Vector3d[remarkableAxisList.size() + imposedSearchAxesInDestProject.length];
			int ind = 0;
			for (int i = 0; i < imposedSearchAxesInDestProject.length; ++i) {
				searchAxesInDestProject[ind++] = imposedSearchAxesInDestProject[i];
			}
			for (int i = 0; i < remarkableAxisList.size(); ++i) {
				searchAxesInDestProject[ind++] = remarkableAxisList.get(i);
			}

		} else {
			// Estimated axis first, then remarkable axes
			Vector3d preferredAxis = estimateHypotheticCylinderAxis(pivotInDestProject, destProject, ptsInitialSearchArea, algoResultDirectory);
			// Holds 10 axes when an axis could be estimated, 9 otherwise.
			searchAxesInDestProject = new Vector3d[remarkableAxisList.size() + (preferredAxis != null ? 1 : 0)];
			int ind = 0;
			if (preferredAxis != null) {
				searchAxesInDestProject[ind++] = preferredAxis;
			}
			for (int i = 0; i < remarkableAxisList.size(); ++i) {
				searchAxesInDestProject[ind++] = remarkableAxisList.get(i);
			}

		}



		double searchSize = RvAlgoSettings.searchVolumeSize;
		// Axes are tried in array order, and the first one yielding a valid circle is returned.
		for (int i = 0; i < searchAxesInDestProject.length; ++i) {
			RvCartesianSystem cartPlaneThisAxis = new RvCartesianSystem();
			cartPlaneThisAxis.setOrigin(pivotInDestProject);
			cartPlaneThisAxis.setVerticalAxis(searchAxesInDestProject[i], false);
			RvCircleSearchElement circleFoundInfoInDestProject = tryFindCircleInApproxPlane(cartPlaneThisAxis, searchSize, searchSize, cartPlaneThisAxis.getOrigin(), destProject, ptsInitialSearchArea, circleSearchParam, algoResultDirectory, searchPrefixName != null ? searchPrefixName + "_" + i : null, bSaveImageOnlyIfFoundCircle, circleSearchCellSize, circleSearchThickness, circleScoreThreshold, radiusMinAllowed, radiusMaxAllowed, circleSearchNbPointsMin);
			if (circleFoundInfoInDestProject != null) {
				return circleFoundInfoInDestProject;
			}

		}
		Rvlog.logger.debug("Axis investigation didn't lead to any satisfying result");
		return null;
	}






	/**
	 * Tries to find hypothetic cylinder axis based on region growth algo.
	 *
	 * @param pivotInDestProject Hypothetic pivot on cylinder
	 * @param destProject Destination project
	 * @param ptsInitialSearchArea Point to play with
	 * @param algoResultDirectory Directory where algo results will be stored
	 *
	 * @return Hypothetic cylinder axis, or null if none could be estimated
	 */
	private static Vector3d estimateHypotheticCylinderAxis(Point3d pivotInDestProject, RvProject destProject, List<IRvSpatialIndexingRecord> ptsInitialSearchArea, String algoResultDirectory) {
		// Define a search area of [x = [-L, +L] m; x = [-L, +L] m; z = [-demiEpaisseur, +demiEpaisseur] m]
		double demiEpaisseur = 0.001d;
		// Grid cells are 1 cm, and points are kept only within 1 mm on either side of the tangent
		// plane, a 2 mm slab.
		double cellSize = 0.01d;

		Vector3d preferredAxis = null;
		RvPointCloudNormalCalculator calculator = RvPointCloudNormalCalculator.calculateLocalNormalUsingRegionGrowth(pivotInDestProject, destProject, 100, ptsInitialSearchArea);
		if (calculator != null && calculator.normal != null) {
			// Frame whose Z axis is the local normal, so local Z is the distance to the tangent
			// plane and (X, Y) lie in it.
			RvCartesianSystem tangentCartesian = new RvCartesianSystem();
			tangentCartesian.setOrigin(pivotInDestProject);
			tangentCartesian.setVerticalAxis(calculator.normal, false);

			double sx = 0d, sy = 0d;

			List<Point2d> pointsCart = new ArrayList<>();
			for (IRvSpatialIndexingRecord P : ptsInitialSearchArea) {
				double zcart = tangentCartesian.getLocalZ(P.getX(), P.getY(), P.getZ());
				if (Math.abs(zcart) > demiEpaisseur) {
					continue;
				}

				double xcart = tangentCartesian.getLocalX(P.getX(), P.getY(), P.getZ());
				double ycart = tangentCartesian.getLocalY(P.getX(), P.getY(), P.getZ());
				pointsCart.add(new Point2d(xcart, ycart));

				// sx and sy are the largest absolute coordinates, so the grid is symmetric about
				// the pivot at (0, 0). If no point lies in the slab, both stay 0 and the grid has
				// no cells.
				if (Math.abs(xcart) > sx) {
					sx = Math.abs(xcart);
				}
				if (Math.abs(ycart) > sy) {
					sy = Math.abs(ycart);
				}
			}

			double width = 2 * sx;
			double height = 2 * sy;

			Point2f min = new Point2f((float) -sx, (float) -sy);
			// For example, sx = 0.105 gives width 0.21 and 21 cells.
			int nbCellsX = (int) Math.ceil(width / cellSize);
			int nbCellsY = (int) Math.ceil(height / cellSize);
			RvGrid2D grid = new RvGrid2D(min, nbCellsX, nbCellsY, cellSize, false);
			grid.setSourceData(pointsCart, 1, null, false, true);
			grid.fillUnitGapsAndReIdentifyDistinctForms();
			// Form attached to the pivot cell
			Point2i pivotCellIndex = grid.getConcernedCellIndex(0d, 0d);
			// A range of 0 means only the pivot cell itself selects forms.
			int plusOrMinusThisRangePix = 0;
			List<Integer> retainedFormIds = grid.getRetainedFormIds(pivotCellIndex.x, pivotCellIndex.y, plusOrMinusThisRangePix, plusOrMinusThisRangePix);
			if (RvUtil.isNullOrEmpty(retainedFormIds)) {
				Rvlog.logger.debug("No form attached to pivot");
				return null;
			} else {
				// Pivot form
				List<RvCell2D> pivotForm = grid.distinctForms().get(retainedFormIds.get(0));

				if (RvUtil.isNullOrEmpty(pivotForm)) {
					Rvlog.logger.debug("No pivot form");

				} else {
					List<Point2d> pivotFormPoints = new ArrayList<>();
					for (RvCell2D cell : pivotForm) {
						List<Integer> pointIndices = cell.getPoints();
						if (RvUtil.isNullOrEmpty(pointIndices)) {
							continue;
						}
						for (Integer index : pointIndices) {
							// Cell point indices refer to positions in pointsCart, which was
							// passed to setSourceData. pointsCart must therefore keep its order.
							pivotFormPoints.add(pointsCart.get(index.intValue()));
						}

					}
					RvAlgoLine algoLine = new RvAlgoLine(pivotFormPoints);
					// The debug image is written only when a directory is given and does not
					// affect the returned axis.
					if (algoResultDirectory != null) {
						int W = grid.nbCellsX();
						int H = grid.nbCellsY();
						BufferedImage bimg = grid.getTopologyFormsImage(grid.distinctForms(), W, H, 50);

						BufferedImage bimgWithLine = new BufferedImage(W, H, bimg.getType());
						Graphics2D graphics2D = bimgWithLine.createGraphics();
						graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
						graphics2D.drawImage(bimg, 0, 0, W, H, null);

						Point2d P1_minF, P2_minF;
						Point2d P1_maxF, P2_maxF;

						P1_minF = algoLine.getMinP1();
						P2_minF = algoLine.getMinP2();
						Point2i indP1_minF = grid.getConcernedCellIndex(P1_minF.x, P1_minF.y);
						Point2i indP2_minF = grid.getConcernedCellIndex(P2_minF.x, P2_minF.y);
						// Image rows grow downward while grid Y grows upward, hence H - 1 - y. For
						// example, with H = 21, cell row 0 becomes pixel row 20.
						Point2d P1pix_minF = new Point2d(indP1_minF.x, H - 1 - indP1_minF.y);
						Point2d P2pix_minF = new Point2d(indP2_minF.x, H - 1 - indP2_minF.y);

						P1_maxF = algoLine.getMaxP1();
						P2_maxF = algoLine.getMaxP2();
						Point2i indP1_maxF = grid.getConcernedCellIndex(P1_maxF.x, P1_maxF.y);
						Point2i indP2_maxF = grid.getConcernedCellIndex(P2_maxF.x, P2_maxF.y);
						Point2d P1pix_maxF = new Point2d(indP1_maxF.x, H - 1 - indP1_maxF.y);
						Point2d P2pix_maxF = new Point2d(indP2_maxF.x, H - 1 - indP2_maxF.y);

						// Green marks the min line and red the max line.
						RvUtilJava2D.drawLine(graphics2D, P1pix_minF, P2pix_minF, Color.GREEN, null, null);
						RvUtilJava2D.drawLine(graphics2D, P1pix_maxF, P2pix_maxF, Color.RED, null, null);

						graphics2D.dispose();

						// The file name is fixed, so each call overwrites the previous SEED_LINE
						// image in that directory.
						RvUtilImage.saveImage(bimgWithLine, algoResultDirectory + "/" + "SEED_LINE" + ImageFileExt.JPG.getDotExt(), ImageFileExt.JPG);

					}
					// The 2D direction is lifted with zero normal component, so the axis lies in
					// the tangent plane. It stays null if the pivot form was empty.
					Vector2d minDir = algoLine.getMinDirection();
					preferredAxis = tangentCartesian.localToGlobal_Vector(minDir.x, minDir.y, 0d);
				}
			}
		} else {
			Rvlog.logger.debug("Unable to calculate local normal");
		}







		return preferredAxis;
	}

	public static boolean withinTolerance(double radius1, double radius2) {
		return withinTolerance(radius1, radius2, RvAlgoSettings.ratioToleranceDeltaRadius);
	}

	public static boolean	withinTolerance(double radius1, double radius2, double ratioToleranceDeltaRadius) {
		// Tolerance is relative to the larger radius, with a strict comparison. For radii 10 and
		// 9, ratio 0.2 gives 1 < 2 (true) while ratio 0.1 gives 1 < 1 (false). Two zero radii
		// never match.
		boolean bRadiusCriteriaOk = Math.abs(radius1 - radius2) < ratioToleranceDeltaRadius * Math.max(radius2, radius1);
		return bRadiusCriteriaOk;

	}



}
