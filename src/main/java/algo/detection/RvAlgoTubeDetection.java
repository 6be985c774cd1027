/*
 * Extends a detected tube through a point cloud by looking for circular cross-sections just beyond
 * its ends. propagateTubeItem works on each enabled end of the tube. For that end, seekExtension
 * places a cube past the end vertex. findTubeExtension then gathers the points near each face of
 * the cube, and getCircleDetectionResults cuts those points into slabs along the face normal and
 * finds circle centers in each slab. The best line through those centers becomes a new cylinder
 * segment, which is refined, appended to the tube and added to a growing list of excluded volumes
 * used by later point queries. Propagation repeats until a full pass over both sides adds nothing.
 * cylindersAreTubeCompliant is a standalone test of whether two cylinders can meet at an elbow.
 */
package algo.detection;

import algo.primitives.RvAlgoPolygon;

import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;

import demolition.ClippingContainer;
import demolition.RvClippingManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import object.obj3d.volumes.RvGenericBoxItem;
import object.obj3d.volumes.RvGenericCylinderItem;
import object.obj3d.volumes.RvGenericTubeItem;

import octree.RvPointCloudOctreeNode;

import settings.RvAlgoSettings;

import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;

import util.components.RvProgressBar;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;
import util.pointcloud.RvUtilPointCloud;

import lorranix.RegionContainer;

/**
 * Only static methods and no fields, so no state is kept between calls.
 */
public class RvAlgoTubeDetection 
{

	/**
	 * Cuts the points into nbFurtherAwaySteps slabs of thickness circleSearchThickness along the
	 * local Z of startCartesian. It keeps only points inside the width by height window centered
	 * on the origin, runs a 2D circle search per slab, and returns one list per slab, with null
	 * entries where nothing was found. Returns null on empty input or when fewer than two slabs
	 * produced centers, since a line needs at least two.
	 */
	public static List<List<RvCircleSearchElement>> getCircleDetectionResults(
			RvCartesianSystem startCartesian, 
			double width, 
			double height,
			List<IRvSpatialIndexingRecord> recordsInRefProject,
			String faceName,
			double radiusProposition,
			double radiusMinAllowed,
			double radiusMaxAllowed,
			double centerDistanceMaxAllowed,
			Vector3d lineAxis,
			Point3d lineOrigin,
			double boundAxisLength,
			String algoResultDirectory,
			RvAlgoCircleSearchParameters circleSearchParams,
			double circleSearchCellSize,
			double circleSearchThickness,
			int nbFurtherAwaySteps,
			double circleScoreThreshold,
			int circleSearchNbPointsMin 
		)	
	{
	
		if (RvUtil.isNullOrEmpty(recordsInRefProject))
			return null;
		
		
		Point3d orig = startCartesian.getOrigin();
		Vector3d toInfinityAndBeyond = new Vector3d(startCartesian.axisZ_double());	// we must not modify the axis

		// Exactly one entry is added per slab in slab order, so index j of the result always
		// matches the slab at depth j*circleSearchThickness.
		List<List<RvCircleSearchElement>> orderedListCentersPerStep = new ArrayList<List<RvCircleSearchElement>>(nbFurtherAwaySteps);

		double hW = 0.5*width;		// any point along X with coordinates > hW is useless; we do not have to compute them
		double hH = 0.5*height;		// any point along Y with coordinates > hH is useless; we do not have to compute them
		
		RvCircleSearchManager[] circleSearchManagers = new RvCircleSearchManager[nbFurtherAwaySteps];
		
		// Each slab gets its own copy of the start cartesian with the origin pushed along Z; with
		// a thickness of 0.05, slab 3 has its origin 0.15 beyond the start face.
		for (int j=0; j<nbFurtherAwaySteps; j++) {
			double aLittleBitFurtherAway = j * circleSearchThickness;	// should start at zero
			String faceNameFurtherAway = faceName + "_furtherAway_" + j;
			RvCartesianSystem cartesianThisFaceFurtherAway = new RvCartesianSystem(startCartesian);
			Point3d centerThisFaceFurtherAway = RvUtilGeom.additionne(orig, toInfinityAndBeyond, aLittleBitFurtherAway);
			cartesianThisFaceFurtherAway.setOrigin(centerThisFaceFurtherAway);
			RvCircleSearchManager circleSearchMgrThisSlice = new RvCircleSearchManager();
			circleSearchManagers[j] = circleSearchMgrThisSlice;
			circleSearchMgrThisSlice.name = faceNameFurtherAway; 
			circleSearchMgrThisSlice.cartesian = cartesianThisFaceFurtherAway;
			circleSearchMgrThisSlice.ptsProj = new ArrayList<IRvSpatialIndexingRecord>();
			circleSearchMgrThisSlice.ptsIndices = new ArrayList<Integer>();	// the indices list starts with index 0
			
		}
		
		// dispatch the points into the slices along the local Z axis
		int ctr = -1;
		// ctr is the record's position in recordsInRefProject and is stored in ptsIndices so
		// circle results can refer back to the input. It is incremented before any filtering, so
		// skipped points still use up an index.
		for (IRvSpatialIndexingRecord pt : recordsInRefProject) {
			ctr++;

			// All projected coordinates are taken in startCartesian, not in the slab copies, so
			// the 2D coordinates of every slab share one frame.
			double xcart = startCartesian.getLocalX(pt.getX(), pt.getY(), pt.getZ());
			if (Math.abs(xcart) > hW)
				continue;
			
			double ycart = startCartesian.getLocalY(pt.getX(), pt.getY(), pt.getZ());			// note: ycart spans the interval [-hH, hH]
			if (Math.abs(ycart) > hH)
				continue;

			double zcart = startCartesian.getLocalZ(pt.getX(), pt.getY(), pt.getZ());	
			// The cast truncates toward zero: with a thickness of 0.05, zcart 0.12 gives 2.4 and
			// slab 2, while zcart -0.03 gives -0.6 and lands in slab 0 too.
			int sliceIndex = (int)(zcart/circleSearchThickness);
			if (sliceIndex<0 || sliceIndex>=nbFurtherAwaySteps)
				continue;
			
			if (zcart - sliceIndex*circleSearchThickness > circleSearchThickness) 
				continue;
			
			// The 2D projection and the original index are appended in step, so position k in
			// ptsProj and ptsIndices describes the same point.
			circleSearchManagers[sliceIndex].ptsProj.add(new IRvSpatialIndexingRecord.SimpleCoord2D(xcart, ycart));
			circleSearchManagers[sliceIndex].ptsIndices.add(ctr);
		}			
		
		int nbResultsFound = 0;
		
		for (int j=0; j<nbFurtherAwaySteps; j++) {
			List<RvCircleSearchElement> orderedListCentersThisStep = null;
			RvCircleSearchManager circleSearchMgrThisSlice = circleSearchManagers[j];
			if (circleSearchMgrThisSlice != null) {
				
				
			// Searches the slab's projected points for circles within the radius limits and score
			// threshold, inside the width by height window of the slab's cartesian.
			RvCircleSearchResult thisFaceResultMgr =
				RvCircleSearchResult
				.findCirclesInClippingPolygon(
						circleSearchMgrThisSlice.cartesian,
						width,
						height,
						circleSearchMgrThisSlice.ptsProj, 
						circleSearchMgrThisSlice.ptsIndices,
						circleScoreThreshold,
						radiusProposition, 
						centerDistanceMaxAllowed,
						algoResultDirectory, 
						circleSearchMgrThisSlice.name,
						true,
						null,
						circleSearchCellSize,
						radiusMinAllowed,
						radiusMaxAllowed,
						circleSearchNbPointsMin
					);
			
				// Centers are ordered against the proposed line given by lineAxis, lineOrigin and
				// boundAxisLength.
				orderedListCentersThisStep = (thisFaceResultMgr == null)  
						? null 
						: thisFaceResultMgr.getSortedCenters(true, lineAxis, lineOrigin, boundAxisLength);
			}
			
			// Null lists are still added, so slab positions stay aligned for getBestLine.
			orderedListCentersPerStep.add(orderedListCentersThisStep);
			
			if (orderedListCentersThisStep != null) {
				// try to compute included points
				for (RvCircleSearchElement elem : orderedListCentersThisStep)
					elem.attachPoints(recordsInRefProject);
				nbResultsFound++;
			}
		}		// step / slice
		
		// Only slabs that yielded a list count, so one good slab among many empty ones still gives
		// null.
		if (nbResultsFound < 2)
			return null;

		return orderedListCentersPerStep;
	}
	
	
	
	
	
	
	
	/**
	 * Maps both pivots from their own projects into destProject and builds a cylinder of the given
	 * radius between them. It follows the same set_DUM then doneCreating_DUM sequence used for
	 * every item built here.
	 */
	private static RvGenericCylinderItem createTubeSegment(
			Point3d pivot1,
			RvProject pivot1RefProject,
			Point3d pivot2,
			RvProject pivot2RefProject,
			RvProject destProject,
			double radiusProposition
		) {
		RvGenericCylinderItem extensionProposition = new RvGenericCylinderItem(null, destProject);
		Point3d pivot1InDestProject = RvProjectManager.getPoint(pivot1, pivot1RefProject, destProject);
		Point3d pivot2InDestProject = RvProjectManager.getPoint(pivot2, pivot2RefProject, destProject);
		extensionProposition.set_DUM(pivot1InDestProject, pivot2InDestProject, radiusProposition);
		extensionProposition.doneCreating_DUM();
		return extensionProposition;
	}
	
	

	
	
	
	
	
	
	

	/**
	 * For each face flagged in facesToProcess, in index order, it turns the face outward, builds a
	 * search box reaching nbFurtherAwaySteps*circleSearchThickness beyond it, and fetches points
	 * inside that box but outside the excluded volumes. It then runs slab circle detection away
	 * from the proposal center. The first face whose best line of centers is not close to parallel
	 * with the proposed axis yields a cylinder between the two centers, so lower face indices win;
	 * otherwise the result is null.
	 */
	private static RvGenericCylinderItem findTubeExtension(
			RvGenericBoxItem aCubeInDestProject,
			double cubeSize,
			boolean[] facesToProcess,
			List<RvSpatialIndexingHelper> spatialIndexingHelpers, 
			List<RegionContainer> outsideTheseVolumes,
			boolean bFilteredWithMask,
			int mask, 
			float radiusProposition, 
			double centerDistanceMaxAllowed, 
			float Hproposition, 
			Vector3d axisProposition, 
			Point3d Cproposition,
			String algoResultDirectory, 
			RvAlgoCircleSearchParameters circleSearchParam, 
			Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes, 
			int searchPointsNbAncestorsFromLeaf, 
			double radiusMinAllowed,
			double radiusMaxAllowed		// can be +INF
		)
	{

		List<RegionContainer> insideTheseVolumes = null;
		RvGenericCylinderItem extension = null;
		
		RvProject destProject = aCubeInDestProject.getRelatedProject();
		
		for (int iFace=0; iFace<6; iFace++) {
			
			if (!facesToProcess[iFace])
				continue;

			List<Point3f> thisFaceInDestProject = aCubeInDestProject.getCopyBoxFace(iFace, false);

			// invert the faces whose normal is pointing inside the cube rather than outside
			Vector3d n = RvAlgoPolygon.normaleAuPolygone(thisFaceInDestProject);
			Point3f cubeCenter = aCubeInDestProject.getCenter();
			Point3f anyPointOfTheFace = thisFaceInDestProject.get(0);
			double scal = RvUtilGeom.produitScalaire(
					anyPointOfTheFace.x-cubeCenter.x, 
					anyPointOfTheFace.y-cubeCenter.y, 
					anyPointOfTheFace.z-cubeCenter.z, 
					n.x, n.y, n.z
				);
			if (scal < 0)
				thisFaceInDestProject = 
						RvAlgoPolygon.invertPolygon_Point3f(thisFaceInDestProject, 0);
			
			
			String faceName = aCubeInDestProject.name() + "_face_" + iFace;
			// Output files from earlier runs with this face's prefix are removed, but only when a
			// result directory is given.
			if (algoResultDirectory != null)
				RvUtil.deletePrefixedFiles(algoResultDirectory, faceName, true);

			Vector3d normalThisFace = RvAlgoPolygon.normaleAuPolygone(thisFaceInDestProject);
			Point3d centerThisFace = RvAlgoPolygon.centreDuPolygone(thisFaceInDestProject, normalThisFace);
			RvCartesianSystem cartesianThisFace = new RvCartesianSystem();
			cartesianThisFace.setVerticalAxis(normalThisFace, false);
			cartesianThisFace.setOrigin(centerThisFace);		

			
			RvGenericBoxItem extensionSearchBoxInRefProject = new RvGenericBoxItem(null, destProject);
			// The box depth equals the total depth of all slabs, so each slab can receive points;
			// for example 10 steps of 0.05 give a box 0.5 deep.
			double aLittleBitFurtherAwayLimit = RvAlgoSettings.nbFurtherAwaySteps * RvAlgoSettings.circleSearchThickness;
			extensionSearchBoxInRefProject.set_DUM(thisFaceInDestProject, aLittleBitFurtherAwayLimit); 				// we force the box to extend of [...] m out of the extremity
			extensionSearchBoxInRefProject.doneCreating_DUM();
			
			insideTheseVolumes = new ArrayList<RegionContainer>();
			insideTheseVolumes.add(new ClippingContainer(extensionSearchBoxInRefProject));

			List<IRvSpatialIndexingRecord> ptsInRefProject = RvUtilPointCloud.getPoints(
					insideTheseVolumes, 
					spatialIndexingHelpers, 
					outsideTheseVolumes,
					destProject, 
					searchPointsNbAncestorsFromLeaf, 
					bFilteredWithMask, 
					mask, 
					null, 
					0,
					IRvSpatialIndexingRecord.Coord3D::new, 
					temporarilyLoadedOctreeNodes);

			// A face with no points in its box is skipped rather than ending the search.
			if (RvUtil.isNullOrEmpty(ptsInRefProject))
				continue;

			
			RvCartesianSystem startCartesian = cartesianThisFace;
			Point3d orig = startCartesian.getOrigin();
			// v runs from the proposal center to the face center; flipping the axis when it
			// opposes v makes slab 0 sit on the face and later slabs lie further from the tube.
			Vector3d v = RvUtilGeom.vecteur(Cproposition, orig);
			Vector3d toInfinityAndBeyond = new Vector3d(startCartesian.axisZ_double());
			if (RvUtilGeom.produitScalaire(v, toInfinityAndBeyond) < 0)
				toInfinityAndBeyond.negate();
			RvCartesianSystem startCartesianToConsider = new RvCartesianSystem();
			startCartesianToConsider.setOrigin(orig);
			startCartesianToConsider.setVerticalAxis(toInfinityAndBeyond, false);
			
		
			// Width and height are both cubeSize, so the slab window matches the cube face.
			List<List<RvCircleSearchElement>> orderedListCentersPerStep = getCircleDetectionResults(
					startCartesianToConsider, 
					cubeSize,
					cubeSize,
					ptsInRefProject,
					faceName,
					radiusProposition,
					radiusMinAllowed,
					radiusMaxAllowed,
					centerDistanceMaxAllowed,
					axisProposition,
					Cproposition,    
					Hproposition, 					// initial height
					algoResultDirectory, 
					circleSearchParam, 
					RvAlgoSettings.circleSearchCellSize,
					RvAlgoSettings.circleSearchThickness,
					RvAlgoSettings.nbFurtherAwaySteps,
					RvAlgoSettings.circleScoreThreshold, 
					RvAlgoSettings.circleSearchNbPointsMin
				);
			if (orderedListCentersPerStep == null)
				continue;
			
			boolean bWithSameRadius = true;
			boolean bSearchForStraitLines = true;
			// The two returned points are used as the nearer center and the further center of the
			// best line through the slab centers.
			Point3d[] bestTubePropagationMgr = 
					RvCircleSearchResult
					.getBestLine(
						orderedListCentersPerStep, 
						0,
						0,
						bWithSameRadius, 
						bSearchForStraitLines
					);
			if (bestTubePropagationMgr == null)
				continue;
			
			Point3d center = bestTubePropagationMgr[0];
			if (center == null)
				continue;
			Point3d centerFurther = bestTubePropagationMgr[1];
			if (centerFurther == null)
				continue;
			
			Vector3d newDir = RvUtilGeom.vecteurUnitaire(center, centerFurther);
			// A null or NaN direction discards this face and moves on to the next one.
			if (newDir == null || Double.isNaN(newDir.x) || Double.isNaN(newDir.y) || Double.isNaN(newDir.z)) {
				continue;
			}
			
			// The absolute value rejects both senses of the axis. With a threshold of 0.9, any
			// direction within about 26 degrees of the axis, or of its reverse, is refused.
			if (Math.abs(RvUtilGeom.produitScalaire(newDir, axisProposition)) > RvAlgoSettings.elbowAngularThresholdCos) 	// reject directions too close to the proposed axis
				continue;
			
			Rvlog.logger.debug("laNouvelleDirection = " + newDir);

			// Both centers are already in destProject coordinates, so the same project is passed
			// for every role. Returning here means later faces are never examined.
			return createTubeSegment(center, destProject, centerFurther, destProject, destProject, radiusProposition);
			
		}	

		return extension;
	}	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	/**
	 * Returns true only when four conditions hold: the radii are within tolerance, the axes are
	 * not similar, and both axis lines pass within ratioToleranceDesaxage*radius of their computed
	 * intersection. That point must also fall outside the interior of both segments. For example,
	 * radius 0.1 with ratio 0.5 gives a tolerance of 0.05.
	 */
	public static boolean cylindersAreTubeCompliant(
			Point3d C1,
			Point3d C1Other,
			Vector3d axis,
			Vector3d axisOther, 
			double radius,
			double radiusOther,
			double length,
			double lengthOther,
			double elbowAngularThresholdCos,
			double ratioToleranceDesaxage
		) {
		
		if (!RvAlgoCircleDetection.withinTolerance(radius, radiusOther))
			return false;
		// Similar axes mean a straight continuation rather than an elbow, so they fail the test.
		if (RvUtilGeom.areSimilar(axis, axisOther, elbowAngularThresholdCos, false))	// we do not allow reverse directions
			return false;


		Point3d inter = RvUtilGeom.intersectionDroiteDroite(C1, axis, C1Other, axisOther, false);
		double toleranceDesaxage = ratioToleranceDesaxage*radius;
		// d1 and d1Other measure how far the computed intersection lies from each axis line; both
		// must be under the tolerance.
		double d1 = RvUtilGeom.distanceALaDroite(inter, C1, axis);
		double d1Other = RvUtilGeom.distanceALaDroite(inter, C1Other, axisOther);
		boolean bDesaxageCriteriaOk = (d1 < toleranceDesaxage) && (d1Other < toleranceDesaxage);
		if (!bDesaxageCriteriaOk)
			return false;

		// is the intersection point within segment a?
		double inter_scal = RvUtilGeom.produitScalaire(RvUtilGeom.vecteur(C1, inter), axis);
		if (inter_scal > 0 && inter_scal < length)
			return false;
		// is the intersection point within segment b?
		double inter_scalOther = RvUtilGeom.produitScalaire(RvUtilGeom.vecteur(C1Other, inter), axisOther);
		if (inter_scalOther > 0 && inter_scalOther < lengthOther)
			return false;
		
		return true;
	}
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	/**
	 * Extends the tube at its enabled ends until one pass over both sides adds nothing. Returns
	 * the number of extensions added, or -1 as soon as a refining fit fails; in that case the
	 * extensions already appended stay on the tube and the final fit is skipped. After any
	 * success, it recomputes a fit over the whole tube and stores it as metadata.
	 */
	public static int propagateTubeItem(
			RvGenericTubeItem theTube, 
			List<RegionContainer> outsideTheseVolumes,
			List<RvSpatialIndexingHelper> spatialIndexingHelpers,
			boolean bFilteredWithMask, 
			int mask,
			String algoResultDirectory,
			RvAlgoCircleSearchParameters circleSearchParams,
			Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes,
			int searchPointsNbAncestorsFromLeaf, 
			boolean bUpdateDEOnTheFly,
			boolean bPropagateSide1,
			boolean bPropagateSide2,
			RvProgressBar progressBar
		) {

		RvProject destProject = theTube.getRelatedProject();
		RvGroupStructureNode parentGsNode = 
				(theTube.getGroup() != null) ? theTube.getGroup().getGroupStructureNode() : null;
		
		boolean bDonePropagate = false;
		RvGenericCylinderItem extension = null;

		// The initial tube radius is used as the radius proposal for every extension on both
		// sides.
		float radiusProposition = theTube.getRadiusTube(false);
		
		// A separate list is built so the caller's list is never changed; it grows with every
		// excluded cylinder.
		List<RegionContainer> outsideTheseVolumesUpdated = new ArrayList<RegionContainer>();
		if (!RvUtil.isNullOrEmpty(outsideTheseVolumes))
			outsideTheseVolumesUpdated.addAll(outsideTheseVolumes);
		
		// C1 to C4 are taken once before the loop to exclude the tube's first and last segments,
		// with the radius inflated by inflateOffset. This keeps the tube's own points from being
		// found again as an extension.
		Point3d C1 = new Point3d(theTube.getCopyCalculatedVertex(0, false));		// C1 should be unmodified, use it appropriately
		Point3d C2 = new Point3d(theTube.getCopyCalculatedVertex(1, false));		// C2 should be unmodified, use it appropriately
		Point3d C3 = (theTube.nbCalculatedVertices() > 2) 
						? new Point3d(theTube.getCopyCalculatedVertex(theTube.nbCalculatedVertices()-2, false)) 
						: null;		// C3 should be unmodified, use it appropriately
		Point3d C4 = (theTube.nbCalculatedVertices() > 2) 
						? new Point3d(theTube.getCopyCalculatedVertex(theTube.nbCalculatedVertices()-1, false)) 
						: null;		// C4 should be unmodified, use it appropriately
		RvGenericCylinderItem cyl = new RvGenericCylinderItem(null, destProject);
		double inflatedRadius = theTube.getRadiusTube(false)+RvAlgoSettings.inflateOffset;
		cyl.set_DUM(
			C1,
			C2,
			inflatedRadius
		);		
		cyl.doneCreating_DUM();
		outsideTheseVolumesUpdated.add(new ClippingContainer(cyl, RvClippingManager.ClippingState.EXCLUDE));
		
		// With only two vertices the first and last segments coincide, so just one exclusion
		// cylinder is added.
		if (C3 != null && C4 != null) {
			cyl = new RvGenericCylinderItem(null, destProject);
			cyl.set_DUM(
				C3,
				C4,
				inflatedRadius
			);		
			cyl.doneCreating_DUM();
			outsideTheseVolumesUpdated.add(new ClippingContainer(cyl, RvClippingManager.ClippingState.EXCLUDE));
		}
		
		int nbExtensionsFound = 0;
		
		while (!bDonePropagate) {
			boolean bFoundAtLeastOneExtension = false;
			
			for (int iSide=0; iSide<2; iSide++) {
				// skip the sides for which propagation is disabled
				if ((iSide == 0 && !bPropagateSide1) || (iSide == 1 && !bPropagateSide2))	
					continue;
				
				// Side 0 uses vertices 0 and 1, and side 1 uses the last two. The end vertex is
				// therefore always passed first, and the indices are recomputed each pass because
				// addExtension changes the vertex count.
				int indC1 = (iSide == 0) ? 0 : theTube.nbCalculatedVertices()-1;
				int indC2 = (iSide == 0) ? 1 : theTube.nbCalculatedVertices()-2;
				Point3d C1propositionInDestProject = new Point3d(theTube.getCopyCalculatedVertex(indC1, false));
				Point3d C2propositionInDestProject = new Point3d(theTube.getCopyCalculatedVertex(indC2, false));

				extension =
						seekExtension(
								C1propositionInDestProject,
								C2propositionInDestProject,
								radiusProposition,
								spatialIndexingHelpers,
								outsideTheseVolumesUpdated,
								destProject,
								parentGsNode,
								bFilteredWithMask,
								mask, 
								algoResultDirectory,
								"side_" + iSide,
								circleSearchParams,
								temporarilyLoadedOctreeNodes,
								searchPointsNbAncestorsFromLeaf
								);
				
				if (extension != null) {
					// try to apply the best strait line fit operator to this extension
					// an early termination can occur here
					// in this case the propagation operation is completely aborted
					RvMeanSquareFitParameters fitResultsThisTube = 
						RvAlgoCylinderDetection
						.doStretchIncremental_NEW(
								extension, 
								outsideTheseVolumesUpdated,
								spatialIndexingHelpers, 
								circleSearchParams,
								bFilteredWithMask, 
								mask,
								bUpdateDEOnTheFly,
								temporarilyLoadedOctreeNodes,
								searchPointsNbAncestorsFromLeaf,
								progressBar
					);
					
					// A failed refinement ends propagation at once and skips the final whole-tube
					// fit and metadata.
					if (fitResultsThisTube == null) {
						// invalid result; end here
						return -1		// particular treatment required
								;
					} 
					
					// If addExtension refuses the segment, nothing is counted, excluded or
					// reported, and the loop moves on to the other side.
					if (theTube.addExtension(iSide, new Point3d(extension.getCenter(0, false)), new Point3d(extension.getCenter(1, false)), bUpdateDEOnTheFly)) {
						nbExtensionsFound++;
						bFoundAtLeastOneExtension = true;
					}
					else
						continue;
					
					// exclude the volume of the new extension from the next searches
					cyl = new RvGenericCylinderItem(null, destProject);
					cyl.set_DUM(
						new Point3d(extension.getCenter(0, false)),
						new Point3d(extension.getCenter(1, false)),
						0.5*extension.getDiameter(false)+RvAlgoSettings.inflateOffset
					);
					cyl.doneCreating_DUM();
					outsideTheseVolumesUpdated.add(new ClippingContainer(cyl, RvClippingManager.ClippingState.EXCLUDE));
					
					
					// fire a specific event
					RvDetectionProgressInfoTube progressInfo = new RvDetectionProgressInfoTube();
					progressInfo.setAction(RvDetectionProgressInfo.DetectionAction.DETECT);
					progressInfo.setState(RvDetectionProgressInfo.DetectionState.ONGOING);
					progressInfo.setUserData(theTube);
					progressInfo.setLength(theTube.getTotalLength());
					// The segment count reported is the number of vertices minus one.
					progressInfo.setNbPipes(theTube.nbCalculatedVertices()-1);
					RvDetectionFactory.fireEvent(new RvDetectionEvent(progressInfo));	
					
				}
			} // iSide
			
			// The loop ends only after a pass in which neither side added an extension.
			if (!bFoundAtLeastOneExtension)
				bDonePropagate = true;
			
		}	// outer while
		
		if (nbExtensionsFound > 0) {
			// The caller's original exclusion list is used here, not the grown one, so points on
			// the tube's own segments are not excluded from the final fit.
			RvMeanSquareFitParameters fitResults = 
					theTube
					.computeFitResults(
							spatialIndexingHelpers,
							outsideTheseVolumes,
							bFilteredWithMask, 
							mask, 
							temporarilyLoadedOctreeNodes,
							searchPointsNbAncestorsFromLeaf
					);
			if (fitResults != null)
				theTube.addMetadata("meanSquareFitParameters", 
						fitResults.toString(), 
						false);
		}
		
		return nbExtensionsFound;
	}	
	
	
	
	
	
	
	
	
	
	
	
	
	
	/**
	 * Builds the axis frame of the end segment, centered midway between the two vertices with Z
	 * running from C1 to C2. It places a cube of side 2*searchCubeSizeRatio*radiusProposition just
	 * beyond C1 and delegates to findTubeExtension with no upper radius limit. For radius 0.1 and
	 * a ratio of 3, the half size is 0.3, the side 0.6, and centerDistanceMaxAllowed 0.33.
	 */
	private static RvGenericCylinderItem seekExtension(
			Point3d C1propositionInDestProject, 
			Point3d C2propositionInDestProject, 
			float radiusProposition,
			List<RvSpatialIndexingHelper> spatialIndexingHelpers,
			List<RegionContainer> outsideTheseVolumesUpdated,
			RvProject destProject,
			RvGroupStructureNode parentGsNode,
			boolean bFilteredWithMask, 
			int mask, 
			String algoResultDirectory,
			String algoResultName,	
			RvAlgoCircleSearchParameters circleSearchParam,
			Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes,
			int searchPointsNbAncestorsFromLeaf
		) {
		
		float Hproposition = (float)RvUtilGeom.distance(C1propositionInDestProject, C2propositionInDestProject);
		Vector3d axisPropositionInDestProject = RvUtilGeom.vecteurUnitaire(C1propositionInDestProject, C2propositionInDestProject);
		Point3d center = RvUtilGeom.centre(C1propositionInDestProject, C2propositionInDestProject);		
		RvCartesianSystem cartesianPropositionInDestProject = new RvCartesianSystem();
		cartesianPropositionInDestProject.setOrigin(center);
		cartesianPropositionInDestProject.setVerticalAxis(axisPropositionInDestProject, false);
		
		double cubeHalfSize = RvAlgoSettings.searchCubeSizeRatio*radiusProposition;
		double cubeSize = 2 * cubeHalfSize;
		double centerDistanceMaxAllowed = 1.1*cubeHalfSize;
		
		double epsilon = 0.8*(float)RvAlgoSettings.stretchActionHistoStep;		// strictly speaking this leads to a shift
		
		// the cube is positioned
		double scalN = - 0.5*Hproposition
				- cubeSize
				+ epsilon;		// attempt to catch points lying on the very tip of the cylinder
		// scalN is the Z of the cube's base rectangle in the segment frame, where C1 sits at
		// -0.5*H. With H=2, cubeSize=0.6 and epsilon=0.04, scalN is -1.56, which is 0.56 past C1.
		List<Point3f> cubeBaseInDestProject = cartesianPropositionInDestProject.getRectangle(0, 0, scalN, cubeSize, cubeSize);
		
		RvGenericBoxItem aCubeInDestProject = new RvGenericBoxItem(null, destProject);
		aCubeInDestProject.name(algoResultName, false);
		aCubeInDestProject.set_DUM(cubeBaseInDestProject, cubeSize);
		aCubeInDestProject.doneCreating_DUM();

		boolean[] facesToProcess = new boolean[6];
		// Face index 0 is left out of the search; faces 1 to 5 are tried in that order.
		facesToProcess[0] = false;
		facesToProcess[1] = true;

		facesToProcess[2] = true;
		facesToProcess[3] = true;
		facesToProcess[4] = true;
		facesToProcess[5] = true;



		// if result is null, nothing will be done, but the main operator should always check for null results
		RvGenericCylinderItem extension = 
				findTubeExtension(
						aCubeInDestProject, 
						cubeSize,
						facesToProcess,
						spatialIndexingHelpers, 
						outsideTheseVolumesUpdated,
						bFilteredWithMask,
						mask, 
						radiusProposition, 
						centerDistanceMaxAllowed,
						Hproposition,
						axisPropositionInDestProject, 
						center, 
						algoResultDirectory, 
						circleSearchParam,
						temporarilyLoadedOctreeNodes,
						searchPointsNbAncestorsFromLeaf,
						0,
						Double.POSITIVE_INFINITY
				);
		
		return extension;

	}	
	
	
	
	
	
	
	

}
