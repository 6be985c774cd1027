/*
 * Finds a pipe-like cylinder in a point cloud, starting from a picked pivot or from two imposed
 * end points, and turns it into a cylinder item or a propagated tube item in the target project.
 * Circles found in slices around the pivots give a seed axis and radius. Points grown from the
 * pivot voxel are then fitted by Levenberg-Marquardt, optionally snapped to a magnetized axis, and
 * the result is stretched end by end using point histograms along the axis. Options travel in an
 * RvAlgoDetectionHelperCylinder, tuning values come from RvAlgoSettings, and octree nodes loaded
 * on the way are recorded in a caller-owned map.
 */
package algo.detection;

import algo.segmentation.IRvVoxel;
import algo.segmentation.RvVoxelGrid;
import algo.segmentation.RvVoxelRegionGrowthResult;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemHelper;
import app.deitem.RvElementStatusFlag;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;

import demolition.ClippingContainer;
import demolition.RvClippingManager;

import io.project.IRvProject;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import object.obj3d.volumes.RvGenericCylinderItem;
import object.obj3d.volumes.RvGenericTubeItem;
import object.obj3d.volumes.RvMeshItem;
import object.obj3d.volumes.RvSphereItem;

import octree.RvOctreeContext;
import octree.RvPointCloudOctreeNode;

import settings.RvAlgoSettings;

import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;

import util.RvTranslation;
import util.RvUtilFile;
import util.components.RvProgressBar;
import util.gen.RvBoundingBox;
import util.gen.RvHistogram;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvConfigurationManager;
import util.pointcloud.RvUtilPointCloud;
import util.units.RvMeasurement;
import util.units.UnitOfLength;

import lorranix.RegionContainer;

//Un outil de détection semi-automatique de cylindres ("tuyaux") dans un nuage
//On cherche des cercles dans des coupes autour d'un pivot, puis on ajuste un cylindre
//(Levenberg-Marquardt) sur les points obtenus par croissance de région, et on l'étire le long de son axe.
public class RvAlgoCylinderDetection {
	
	/** Detects a cylinder around the pivot and returns it.
	 * <br>Octree nodes loaded temporarily for the search are unloaded afterwards.
	 */
	public static RvGenericCylinderItem getDetectedCylinderBody(
			List<RvSpatialIndexingHelper> SIHs,
			RvGenericCylinderItem srcItem,
			Point3d pivot, RvProject pivotRefProject,
			boolean bFilteredWithMask,
			int mask,
			boolean bUseRadiusConstraint, double rMin, double rMax,
			boolean bTryToStrech,
			RvProject destProject,
			RvGroupStructureNode parentGsNode,
			int searchPointNbAncestorsFromLeaf)
	{
		
		// A fresh helper per call carries the radius constraint, the pivot with its reference
		// project and the stretch choice down to detectCylinderBody, so nothing leaks between
		// detections.
		RvAlgoDetectionHelperCylinder helper = new RvAlgoDetectionHelperCylinder(bUseRadiusConstraint, rMin, rMax);
		helper.searchPivot = pivot;
		helper.searchTowards = null;
		helper.searchPivotRefProject = pivotRefProject;
		helper.bTryToStrech = bTryToStrech;
		
		helper.addSpatialIndexingHelpers(SIHs);
		// destProject is used in this method only to choose where debug circle files go when debug
		// mode is available. The result's project is resolved later from parentGsNode inside
		// detectCylinderBody. Without debug mode the directory stays null, and the seed search
		// then skips clearing old SEED_CIRCLE_ files.
		helper.algoResultDirectory = Feature.DebugMode.isAvailable() ? destProject.getDE().DEDirectory() : null;
		// Every point query of this detection adds the octree nodes it had to load to this map.
		// The loop after detection unloads the map's values.
		Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes = new HashMap<RvPointCloudOctreeNode, RvPointCloudOctreeNode>();
		boolean bStoreInDB = true;
		// With a source item to refit, its view flags are reused and its display is refreshed as
		// it changes. Without one, nothing is shown and the new cylinder is returned without being
		// added to the DE.
		boolean bShowIn3D = srcItem != null ? srcItem.isDrawnOn3DView() : false;
		boolean bShowInPovView = srcItem != null ? srcItem.isDrawnOnPovView() : false;
		boolean bShowInTopView = srcItem != null ? srcItem.isDrawnOnTopView() : false;
		boolean bUpdateDEOnTheFly = (srcItem != null);

		List<RegionContainer> outsideTheseVolumes = null;
		RvGenericCylinderItem itemProposition = detectCylinderBody(
				srcItem, helper,
				outsideTheseVolumes, bFilteredWithMask, mask, bUpdateDEOnTheFly,
				parentGsNode, temporarilyLoadedOctreeNodes,
				searchPointNbAncestorsFromLeaf,
				bStoreInDB, bShowIn3D, bShowInPovView,
				bShowInTopView);
		
		// Unloading runs whatever the outcome, so a null result still frees the nodes. Null map
		// values are skipped.
		for(Map.Entry<RvPointCloudOctreeNode, RvPointCloudOctreeNode> entry : temporarilyLoadedOctreeNodes.entrySet()) {
			RvPointCloudOctreeNode node = entry.getValue();
			if(node != null) {
				node.unloadNodeEigenPointCloud();
			}
		}
		
		return itemProposition;
	}

	/**
	 * Searches a cylinder seed in the project of parentGsNode and returns its ends, the fitted
	 * parameters and a cylinder item not yet stored, or null. Pivots come from the helper's pivot
	 * or from points spaced between imposed boundaries. Circles around them give a first axis and
	 * radius, then region growth from the pivot voxel feeds repeated fits. The result must cover
	 * enough of its surface and pass through every pivot. Cancellation is checked per pivot and
	 * per growth step and returns null.
	 */
	public static RvCylinderSearchResult detectCylinderSeed(
			RvAlgoDetectionHelperCylinder helper,
			List<RegionContainer> outsideTheseVolumes,
			boolean bFilteredWithMask,
			int mask,
			RvGroupStructureNode parentGsNode,
			double searchVolumeSize,
			double circleSearchCellSize,
			double circleSearchThickness,
			double cylinderLengthAllowedMinForSeed,
			Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes,
			int searchPointsNbAncestorsFromLeaf
	) {

		// Largest absolute distance allowed between any search pivot and the fitted infinite
		// cylinder, in the units of the point coordinates; it is checked once a proposition
		// exists.
		final double pivotOffsetFromCylinderTolerance = 1e-2;
		RvProject destProject = parentGsNode != null ? parentGsNode.getRelatedProject() : null;
		RvDE activeDE = (destProject != null) ? destProject.getDE() : null;
		RvGroupStructure activeGroupStructure = (destProject != null) ? destProject.getGroupStructure() : null;

		// Boundaries count as imposed only when both end points are set; a single one is ignored
		// throughout this method.
		final boolean bImposedBoundaries = (helper.imposedBoundaryC1 != null && helper.imposedBoundaryC2 != null);
		
		RvMeshItem meshItem = null;

		Vector3d[] searchAxesInDestProject = null;

		// An imposed axis is brought into the destination project's frame and magnetized, and it
		// becomes the only axis given to the circle search; otherwise null is passed instead.
		if (helper.imposedSearchAxis != null) {
			Vector3d imposedAxis_copy = RvProjectManager.getVector(helper.imposedSearchAxis, helper.imposedSearchAxisRefProject, destProject);
			RvUtilGeom.magnetizeNormal(imposedAxis_copy);
			searchAxesInDestProject = new Vector3d[1];
			searchAxesInDestProject[0] = imposedAxis_copy;
		}

		Point3d[] searchPivots = null;
		Point3d imposedC1InDestProject = bImposedBoundaries ? RvProjectManager.getPoint(helper.imposedBoundaryC1, helper.imposedBoundaryC1RefProject, destProject) : null;
		Point3d imposedC2InDestProject = bImposedBoundaries ? RvProjectManager.getPoint(helper.imposedBoundaryC2, helper.imposedBoundaryC2RefProject, destProject) : null;
		// Unit direction from the imposed start to the imposed end, null when boundaries are not
		// imposed. A null result from vecteurUnitaire is also handled below by falling back to a
		// single pivot at C1.
		Vector3d imposedUInDestProject = bImposedBoundaries ? RvUtilGeom.vecteurUnitaire(imposedC1InDestProject, imposedC2InDestProject) : null;

		// A picked pivot wins and is used alone. Otherwise imposed boundaries supply the pivots.
		// With neither, searchPivots stays null and the method returns null.
		if (helper.searchPivot == null) {
			if (bImposedBoundaries) {
				Point3d C1InDestProject = imposedC1InDestProject;
				Point3d C2InDestProject = imposedC2InDestProject;
				Vector3d uInDestProject = imposedUInDestProject;
				if (uInDestProject != null) {
					double segmentLength = RvUtilGeom.distance(C1InDestProject, C2InDestProject);

					// Pivots are spread evenly from C1 to C2, both ends included. Example: a 1.0
					// segment with a 0.3 minimum seed length gives nbTryMax = 1 + 3 = 4. If
					// nbSliceTryMaxAllowed allows four, incr = 1.0 / 3 and the pivots sit 0,
					// 0.333, 0.667 and 1.0 from C1. A segment shorter than the minimum gives one
					// pivot at C1 with incr 0.
					int nbTryMax = 1 + (int) ((float) segmentLength / cylinderLengthAllowedMinForSeed);

					int nbTrys = Math.min(nbTryMax, RvAlgoSettings.nbSliceTryMaxAllowed);
					double incr = nbTrys == 1 ? 0.0F : segmentLength / (nbTrys - 1);
					searchPivots = new Point3d[nbTrys];
					for (int i = 0; i < nbTrys; i++) searchPivots[i] = RvUtilGeom.additionne(C1InDestProject, uInDestProject, i * incr);
				} else {
					searchPivots = new Point3d[1];
					searchPivots[0] = C1InDestProject;
				}
			}
		} else {
			searchPivots = new Point3d[1];
			searchPivots[0] = RvProjectManager.getPoint(helper.searchPivot, helper.searchPivotRefProject, destProject);
		}

		if (searchPivots == null) {
			Rvlog.logger.debug("No search pivot indicated: can't do anything....");
			return null;
		}

		Point3d seedPivot = null;
		Point3d seedCenter = null;
		Vector3d seedAxis = null;
		double seedRadius = 0.0F;

		// Circle files left from an earlier run under this prefix are removed before the per-pivot
		// files of this run are written.
		if (helper.algoResultDirectory != null) RvUtil.deletePrefixedFiles(helper.algoResultDirectory, "SEED_CIRCLE_", true);

		
		Rvlog.logger.debug("Analyzing each pivot (" + searchPivots.length + ")");
		RvCircleSearchElement circleFoundInfoTab[] = new RvCircleSearchElement[searchPivots.length];

		for (int iPivot = 0; iPivot < searchPivots.length; iPivot++) {

			// Cancellation is tested before each pivot's circle search and aborts the whole seed
			// search with null.
			if (RvProgressBar.isActionCancelled(helper.progressBar)) { return null; }

			// Slots stay aligned with searchPivots, so an index taken from the candidate list
			// addresses both a circle and the pivot that produced it.
			circleFoundInfoTab[iPivot] =
					RvAlgoCircleDetection.tryFindCircleAttachedToThisPoint(
							searchPivots[iPivot],
							searchAxesInDestProject,
							searchVolumeSize,
							circleSearchCellSize,
							circleSearchThickness,

							helper.circleSearchParam,

							destProject,
							helper.getSpatialIndexingHelpers(),
							outsideTheseVolumes,
							bFilteredWithMask,
							mask,
							helper.algoResultDirectory,
							"SEED_CIRCLE_" + iPivot,
							true,
							temporarilyLoadedOctreeNodes,
							searchPointsNbAncestorsFromLeaf);
		}

		// Indices of the pivots whose circle is usable, in the order getCandidateCircleInfoList
		// returns them. The first entry supplies centre, radius and pivot; the first and last
		// entries together give the axis.
		List<Integer> candidateCircleLst = RvCircleSearchResult.getCandidateCircleInfoList(circleFoundInfoTab);
		if (!RvUtil.isNullOrEmpty(candidateCircleLst)) {
			int iPivot = candidateCircleLst.get(0);
			RvCircleSearchElement circleFoundInfo = circleFoundInfoTab[iPivot];
			if (circleFoundInfo == null) {
				Rvlog.logger.error("No circle found!");
				return null;
			}
			
			seedCenter = new Point3d(circleFoundInfo.cx(), circleFoundInfo.cy(), circleFoundInfo.cz());
			seedRadius = circleFoundInfo.r;
			seedPivot = searchPivots[iPivot];
			// A single circle supplies the Z axis of its own search frame. Several circles give
			// the axis joining the first and last candidate centres.
			if (candidateCircleLst.size() == 1) {
				Rvlog.logger.debug("Only 1 circle found");

				seedAxis = new Vector3d(circleFoundInfo.getCartesian().axisZ_double());
				seedAxis.normalize();
			} else {
				RvCircleSearchElement lastCircleFoundInfo = circleFoundInfoTab[candidateCircleLst.get(candidateCircleLst.size() - 1)];

				Point3d lastCenter = new Point3d(lastCircleFoundInfo.cx(), lastCircleFoundInfo.cy(), lastCircleFoundInfo.cz());
				seedAxis = RvUtilGeom.vecteurUnitaire(seedCenter, lastCenter);
				// With imposed boundaries and several circles, the segment between the first and
				// last centres is fitted directly, using the mean radius of all candidates.
				// Example: radii 0.10, 0.12 and 0.11 give 0.11. A successful fit returns at once
				// and skips region growth; a failed one falls through to the general path with the
				// axis already set.
				if (bImposedBoundaries) {
					Point3d myC1InDestProject = seedCenter;
					Point3d myC2InDestProject = lastCenter;
					double myRadius = 0.0F;
					for (int ind : candidateCircleLst) {
						RvCircleSearchElement cfi = circleFoundInfoTab[ind];
						myRadius += cfi.r;
					}
					myRadius /= candidateCircleLst.size();
					RvCylinderSearchResult resultMgr = getCylinderSearchResult(myC1InDestProject, myC2InDestProject, myRadius, 
							destProject, helper.getSpatialIndexingHelpers(), outsideTheseVolumes, bFilteredWithMask, mask, temporarilyLoadedOctreeNodes, searchPointsNbAncestorsFromLeaf);
					if (resultMgr != null) {
						resultMgr.meshItem = meshItem;
						return resultMgr;
					}
				}
			}
		}

		RvDEItem aVolume = null;

		Point3d C1InDestProject = null;
		Point3d C2InDestProject = null;
		Point3d initialC1InDestProject = null;
		Point3d initialC2InDestProject = null;
		double initialRadius = 0.0F;

		// Sphere diameter for the no-circle case, a fifth of the search volume. Half of it, 0.1 ×
		// searchVolumeSize, is also the range within which a non-empty voxel must lie near the
		// pivot. Example: searchVolumeSize 1.0 gives a sphere radius and a search range of 0.1.
		double seedSearchDiameter = 0.2 * searchVolumeSize;

		if ((seedCenter != null) && (seedAxis != null) && (seedPivot != null)) {
			Rvlog.logger.debug("FOUND A PRETTY GOOD ESTIMATES FOR SEED : ");
			Rvlog.logger.debug("   seedCenter = " + seedCenter);
			Rvlog.logger.debug("   seedAxis = " + seedAxis);
			Rvlog.logger.debug("   seedRadius = " + seedRadius);

			// The starting fit spans the minimum seed length centred on the circle centre along
			// the seed axis, with the circle's radius. The search cylinder set up below is longer
			// and only gathers points.
			initialC1InDestProject = RvUtilGeom.additionne(seedCenter, seedAxis, -cylinderLengthAllowedMinForSeed / 2.0F);
			initialC2InDestProject = RvUtilGeom.additionne(seedCenter, seedAxis, cylinderLengthAllowedMinForSeed / 2.0F);
			initialRadius = seedRadius;

			aVolume = (RvDEItem) new RvGenericCylinderItem(null, destProject);

			// With imposed boundaries, the search cylinder runs between the projections of the
			// imposed points onto the seed axis. Otherwise it spans searchVolumeSize centred on
			// the circle. Its radius is 1.2 times the seed radius, so points slightly off the
			// circle are still collected.
			if (bImposedBoundaries) {
				Vector3d CC1InDestProject = RvUtilGeom.vecteur(seedCenter, imposedC1InDestProject);
				double scal1 = RvUtilGeom.produitScalaire(CC1InDestProject, seedAxis);
				Vector3d CC2InDestProject = RvUtilGeom.vecteur(seedCenter, imposedC2InDestProject);
				double scal2 = RvUtilGeom.produitScalaire(CC2InDestProject, seedAxis);
				C1InDestProject = RvUtilGeom.additionne(seedCenter, seedAxis, scal1);
				C2InDestProject = RvUtilGeom.additionne(seedCenter, seedAxis, scal2);
			} else {
				C1InDestProject = RvUtilGeom.additionne(seedCenter, seedAxis, -searchVolumeSize / 2.0);
				C2InDestProject = RvUtilGeom.additionne(seedCenter, seedAxis, searchVolumeSize / 2.0);
			}

			((RvGenericCylinderItem) aVolume).set_DUM(C1InDestProject, C2InDestProject, 1.2 * seedRadius);
		} else {
			// Without a seed circle the initial ends stay null and the radius stays 0, so each
			// later fit in searchBestFitSeed starts from the remarkable axes instead.
			Rvlog.logger.debug("No circle found -> trying to find something at 1st pivot neighborhood (area size : " + seedSearchDiameter + ")");
			seedPivot = searchPivots[0];

			aVolume = (RvDEItem) new RvSphereItem(null, destProject);
			((RvSphereItem) aVolume).setCenter(seedPivot, destProject, false);
			((RvSphereItem) aVolume).setRadius(0.50F * seedSearchDiameter, false);
		}

		if (aVolume == null) {
			return null;
		}

		aVolume.doneCreating_DUM();
		aVolume.name("SEARCH CYLINDER", false);

		List<RegionContainer> insideTheseVolumes = new ArrayList<RegionContainer>();
		insideTheseVolumes.add(new ClippingContainer(aVolume));

		// Gathers the points inside the search volume from every spatial indexing helper, applying
		// the mask filter when requested. Nodes loaded for this are added to
		// temporarilyLoadedOctreeNodes.
		List<IRvSpatialIndexingRecord> neighborsInDestProject = RvUtilPointCloud.getPoints(insideTheseVolumes, helper.getSpatialIndexingHelpers(), outsideTheseVolumes, destProject, searchPointsNbAncestorsFromLeaf,
				bFilteredWithMask, mask, null, 0, IRvSpatialIndexingRecord.Coord3D::new, temporarilyLoadedOctreeNodes);
		
		Rvlog.logger.debug("Nb points in search volume : " + (neighborsInDestProject != null ? neighborsInDestProject.size() : 0));

		if (RvUtil.isNullOrEmpty(neighborsInDestProject)) {
			Rvlog.logger.debug("No point found in the neighborhood");
			return null;
		}

		double searchRange = 0.50F * seedSearchDiameter;
		// The grid indexes the neighbourhood for region growth. Growth starts from the non-empty
		// cell closest to the seed pivot within searchRange, and the absence of such a cell ends
		// the search with null.
		RvVoxelGrid griddedLocalPointCloudInDestProject = new RvVoxelGrid(100, 0.01F, neighborsInDestProject, destProject);
		IRvVoxel pivotCellInDestProject = griddedLocalPointCloudInDestProject.getClosestNonEmptyCell(seedPivot.x, seedPivot.y, seedPivot.z, searchRange);
		if (pivotCellInDestProject == null) {
			Rvlog.logger.debug("No pivot form available");
			return null;
		}

		RvVoxelRegionGrowthResult processMgr = new RvVoxelRegionGrowthResult(griddedLocalPointCloudInDestProject, pivotCellInDestProject);
		RvCylinderSearchResult bestFitSeedMgr = new RvCylinderSearchResult();
		Point3d bestC1InDestProject = null;
		Point3d bestC2InDestProject = null;
		RvMeanSquareFitParameters bestResult = null;
		RvMeanSquareFitParameters firstAcceptableResult = null;
		RvMeanSquareFitParameters bestResultSoFar = null;
		int firstACceptableResultIter = 0;
		int bestResultSoFarIter = 0;
		int nbPtsSoFar = 0;
		boolean bFound = false;
		boolean bDone = false;

		RvBoundingBox BBInDestProject = new RvBoundingBox();
		List<IRvSpatialIndexingRecord> lesPointsCourantsInDestProject = new ArrayList<IRvSpatialIndexingRecord>();
		List<IRvSpatialIndexingRecord> lesNouveauxPointsInDestProject = new ArrayList<IRvSpatialIndexingRecord>();
		List<IRvVoxel> formCellExtensions = new ArrayList<IRvVoxel>();

		// Each pass grows the region by regionGrowthNbPointsIncr. New points are buffered, and a
		// refit runs only once more than nbPtsMinForRecalculusFitting of them are pending, so
		// every fit uses the whole region grown so far. The loop ends when growth is exhausted,
		// when enough fits have followed the first accepted one, or when the fit count passes
		// nbRecalculusFittingAllowedMax.
		int iter = 0;
		while (!bDone) {

			if (RvProgressBar.isActionCancelled(helper.progressBar)) { return null; }

			List<IRvVoxel> newFormCells = processMgr.doRegionGrowth(RvAlgoSettings.regionGrowthNbPointsIncr);
			boolean bEverythingAlreadyProcessed = processMgr.cannotGrowAnymore();

			if (bEverythingAlreadyProcessed) {
				bDone = true;
				break;
			}

			if (newFormCells != null) {
				formCellExtensions.addAll(newFormCells);
				Iterator<IRvVoxel> itForm = newFormCells.iterator();
				while (itForm.hasNext()) {
					IRvVoxel cell = itForm.next();
					List<IRvSpatialIndexingRecord> pts = cell.getPoints();
					if (pts != null) {
						lesNouveauxPointsInDestProject.addAll(pts);
					}
				}
			}

			int nbPtsNow = nbPtsSoFar + lesNouveauxPointsInDestProject.size();

			// nbPtsNow - nbPtsSoFar equals the pending buffer size, so this compares the pending
			// points with the minimum. Example: with a minimum of 200, 150 pending points wait for
			// the next growth step, while 260 trigger a fit.
			if (nbPtsNow > nbPtsSoFar + RvAlgoSettings.nbPtsMinForRecalculusFitting) {
				nbPtsSoFar = nbPtsNow;

				lesPointsCourantsInDestProject.addAll(lesNouveauxPointsInDestProject);
				BBInDestProject.add(lesNouveauxPointsInDestProject);
				lesNouveauxPointsInDestProject.clear();

				// iter counts every fit attempt, accepted or rejected, and both stopping rules are
				// measured in these attempts.
				iter++;
				RvCylinderSearchResult improvedFitSeedMgr = searchBestFitSeed(lesPointsCourantsInDestProject, BBInDestProject, initialC1InDestProject, initialC2InDestProject, initialRadius, helper.circleSearchParam.getRadiusAllowedMin(), helper.circleSearchParam.getRadiusAllowedMax(), cylinderLengthAllowedMinForSeed, bestFitSeedMgr);

				// A rejected fit leaves the previous best and the starting geometry untouched; its
				// points stay in the region for the next fit.
				if (improvedFitSeedMgr == null) {
					continue;
				}

				bestResult = improvedFitSeedMgr.bestResultSoFar;
				bestC1InDestProject = improvedFitSeedMgr.C1;
				bestC2InDestProject = improvedFitSeedMgr.C2;
				bestFitSeedMgr = improvedFitSeedMgr;

				boolean bFoundWhatWeWereLookingFor = false;

				// The first accepted fit fixes firstACceptableResultIter, from which the stopping
				// rule counts. After that, bestResultSoFar keeps the lowest score seen.
				if (firstAcceptableResult == null) {
					firstAcceptableResult = bestResult;
					bestResultSoFar = firstAcceptableResult;
					firstACceptableResultIter = iter;
					bestResultSoFarIter = iter;
				} else if (bestResult.getScore() < bestResultSoFar.getScore()) {
					bestResultSoFar = bestResult;
					bestResultSoFarIter = iter;
				}

				// The next fit starts from this accepted geometry and radius, so each refinement
				// builds on the previous one. The radius is rounded through float on the way.
				initialC1InDestProject = bestC1InDestProject;
				initialC2InDestProject = bestC2InDestProject;

				double[] initialParams = bestResult.getParameters();
				initialRadius = (double) (float) initialParams[4];

				// Example: with nbIterMinFollowingAFirstAcceptableResult = 3 and a first accepted
				// fit at iter 2, the search stops at an accepted fit at iter 6 or later. It stops
				// sooner once iter reaches nbRecalculusFittingAllowedMax.
				if ((iter > firstACceptableResultIter + RvAlgoSettings.nbIterMinFollowingAFirstAcceptableResult) || (iter >= RvAlgoSettings.nbRecalculusFittingAllowedMax)) {
					bFoundWhatWeWereLookingFor = true;
				}

				if (bFoundWhatWeWereLookingFor) {
					bFound = true;
					bDone = true;
					break;
				}
			}
			if (bFound == true) {
				bDone = true;
				break;
			}
			if (iter > RvAlgoSettings.nbRecalculusFittingAllowedMax) {
				bDone = true;
				break;
			}
		}

		// Fallback when no fit was accepted but a seed circle exists. The seed cylinder is scored
		// against all neighbours, using only points whose projection on its axis falls strictly
		// between its ends. Because no fit was accepted, the initial ends are still those built
		// from the seed circle.
		if ((bestResultSoFar == null) && (initialC1InDestProject != null) && (initialC2InDestProject != null)) {
			lesPointsCourantsInDestProject = neighborsInDestProject;
			bestC1InDestProject = new Point3d(initialC1InDestProject);
			bestC2InDestProject = new Point3d(initialC2InDestProject);

			bestResultSoFar = (RvMeanSquareFitParameters) new RvAlgoCylinderLevenbergMarquardt();
			bestResultSoFar.setParameters(RvAlgoCylinderLevenbergMarquardt.axisAndRadiusToStandardParameters(bestC1InDestProject, bestC2InDestProject, initialRadius));

			Vector3d initialAxisInDestProject = RvUtilGeom.vecteurUnitaire(bestC1InDestProject, bestC2InDestProject);
			double initialLength = RvUtilGeom.distance(bestC1InDestProject, bestC2InDestProject);

			short pointsActifs[] = new short[lesPointsCourantsInDestProject.size()];
			for (int i = 0; i < lesPointsCourantsInDestProject.size(); i++) {
				Point3f PInDestProject = lesPointsCourantsInDestProject.get(i).getCoords();
				double compAxis = RvUtilGeom.produitScalaire(PInDestProject.x - initialC1InDestProject.x, PInDestProject.y - initialC1InDestProject.y, PInDestProject.z - initialC1InDestProject.z,
						initialAxisInDestProject.x, initialAxisInDestProject.y, initialAxisInDestProject.z);

				pointsActifs[i] = ((compAxis > 0.0F) && (compAxis < initialLength)) ? (short) 1 : (short) 0;
			}

			double pointsScores[] = new double[lesPointsCourantsInDestProject.size()];

			// calculateMeanSquareFitResults only evaluates the fit, so the parameters stay those
			// of the seed circle and only the score is computed.
			bestResultSoFar.calculateMeanSquareFitResults(lesPointsCourantsInDestProject, pointsActifs);
			// A NaN score means the seed cylinder could not be evaluated on these points, so no
			// proposition is built.
			if (Double.isNaN(bestResultSoFar.getScore())) {
				Rvlog.logger.debug("INCREMENTAL FITTING DIDN'T WORK OUT (numerical exception) => plan B = we can't even accept because score is too poor : " + bestResultSoFar.getScore());
				return null;
			}
			Rvlog.logger.debug("INCREMENTAL FITTING DIDN'T WORK OUT => plan B = we use the seed circle information ");
		}

		// The ends stay null only when there was neither an accepted fit nor a seed circle; in
		// that case the method returns null.
		if ((bestC1InDestProject != null) && (bestC2InDestProject != null)) {
			RvGenericCylinderItem itemPropositionInDestProject = new RvGenericCylinderItem(null, destProject);

			// Index 4 of the standard parameter array is read as the radius throughout this class.
			// applyStandardParameters then applies the rest of the fitted parameters using C1 and
			// C2.
			double[] bestParamsSoFar = bestResultSoFar.getParameters();
			itemPropositionInDestProject.set_DUM(bestC1InDestProject, bestC2InDestProject, (float) bestParamsSoFar[4]);
			itemPropositionInDestProject.applyStandardParameters(bestParamsSoFar, bestC1InDestProject, bestC2InDestProject);

			Point3d C1 = itemPropositionInDestProject.getCenter_double(0, false);
			Point3d C2 = itemPropositionInDestProject.getCenter_double(1, false);
			double r = 0.5F * itemPropositionInDestProject.getDiameter(false);
			
			// The lateral area divided by the mean point area estimates how many points a fully
			// scanned surface would hold. At least 5% of that count must lie within
			// acceptableFitDistance of the surface. Example: r = 0.05 and height 1 give an area of
			// about 0.314; with a spacing of 0.01 that is 3141 points, so at least 158 surface
			// points are needed.
			double ratioCouvertureThreshold = 0.05;			
			double meanPointArea = RvAlgoSettings.distanceMoyenneEntrePoints * RvAlgoSettings.distanceMoyenneEntrePoints;
			double totalSurface = (2.0 * Math.PI * r * itemPropositionInDestProject.getHeight(false));
			int totalEquivalentPoints = (int) (totalSurface / meanPointArea);
			int nbPtsOnTheSurface = 0;
			for (IRvSpatialIndexingRecord rec : lesPointsCourantsInDestProject) {
				double d = itemPropositionInDestProject.distanceToSigned_raw(rec.getCoordsD());
				if (Math.abs(d) < RvAlgoSettings.acceptableFitDistance) {
					nbPtsOnTheSurface++;
				}
			}
			double ratioCouverture = (double) nbPtsOnTheSurface / (double) totalEquivalentPoints;
			if ( ratioCouverture < ratioCouvertureThreshold ) {
				Rvlog.logger.debug("Proposition non retenue car ratio couverture insuffisant");
				return null;
			}

			// Every pivot, including all pivots spread between imposed boundaries, must lie within
			// the tolerance of the infinite cylinder through C1 and C2. A cylinder that does not
			// pass through the picked points is dropped.
			for (Point3d P : searchPivots) {
				double distFromCyl = RvAlgoCylinderLevenbergMarquardt.distanceToInfiniteCylinder(P.x, P.y, P.z, C1.x, C1.y, C1.z, C2.x, C2.y, C2.z, r);
				if (Math.abs(distFromCyl) > pivotOffsetFromCylinderTolerance) {
					Rvlog.logger.debug("Found a cylinder, but at least 1 pivot is not on the surface (distance is ) " + distFromCyl + "m) => we don't accept this proposition (sorry...)");
					return null;
				}
			}

			double bestRadiusSoFar = bestResultSoFar.getParameters()[4];
			Rvlog.logger.debug("FOUND OUR CYLINDER SEED ! RADIUS = " + (float) bestRadiusSoFar + ", SCORE = " + bestResultSoFar.getScore());

			Vector3d axisInDestProject = itemPropositionInDestProject.getAxis_double(false);

			Rvlog.logger.debug("L'axe trouvé est : " + axisInDestProject);

			// magnetizeNormal changes axisInDestProject in place. When it returns true, the fit is
			// redone along the adjusted axis, starting from the current diameter.
			boolean bWasMagnetized = RvUtilGeom.magnetizeNormal(axisInDestProject);
			if ((bWasMagnetized == true) && (!RvUtil.isNullOrEmpty(lesPointsCourantsInDestProject))) {
				Rvlog.logger.debug("L'axe est magnétisable : " + axisInDestProject + " => on essaie de voir si on peut prendre cet axe. Score actuel : " + bestResultSoFar.getScore());
				
				// C2 is rebuilt from C1 along the adjusted axis at the current height, so the
				// refit keeps the same first end and length.
				Point3d C2_corrInDestProject = RvUtilGeom.additionne(bestC1InDestProject, axisInDestProject, itemPropositionInDestProject.getHeight(false));

				double oldScore = bestResultSoFar.getScore();
				RvMeanSquareFitParameters magnetizedResult = doLevenbergMarquardt(bestC1InDestProject, C2_corrInDestProject, 0.5F * itemPropositionInDestProject.getDiameter(false), lesPointsCourantsInDestProject, false);

				double magnetizedRadius = (magnetizedResult != null) ? magnetizedResult.getParameters()[4] : 0.0;
				
				// The adjusted fit replaces the current one only when its score is below
				// acceptableFitScore and its radius passes the circle search parameters.
				if ((magnetizedResult != null) && (magnetizedResult.getScore() < RvAlgoSettings.acceptableFitScore) && (helper.circleSearchParam.isValidCircle(magnetizedRadius))) {
					bestResultSoFar = magnetizedResult;
					bestRadiusSoFar = magnetizedRadius;
					itemPropositionInDestProject.applyStandardParameters(bestResultSoFar.getParameters(), bestC1InDestProject, bestC2InDestProject);
					Rvlog.logger.debug("   -> on obtient un score acceptable avec l'axe magnétisé. Nouveau score : " + bestResultSoFar.getScore());
				}
			}

			// The returned C1 and C2 are the ends found by the search. The item holds the geometry
			// after the fitted parameters were applied, which can differ from them.
			itemPropositionInDestProject.doneCreating_DUM();
			
			{
				RvCylinderSearchResult resultMgr = new RvCylinderSearchResult();
				resultMgr.C1 = bestC1InDestProject;
				resultMgr.C2 = bestC2InDestProject;
				resultMgr.itemProposition = itemPropositionInDestProject;
				resultMgr.meshItem = meshItem;
				resultMgr.bestResultSoFar = bestResultSoFar;
				return resultMgr;
			}
		}
		return null;
	}
	
	/**
	 * Fits a cylinder between two given centres. Points within 1.1 times the radius are collected,
	 * those projecting strictly between the ends are marked active, and Levenberg-Marquardt
	 * refines the parameters. Returns null when no point is found, when the score is NaN, or when
	 * it exceeds acceptableFitScore. Only the optimised radius reaches the returned item; its ends
	 * stay at the given centres.
	 */
	public static RvCylinderSearchResult getCylinderSearchResult(Point3d myC1InDestProject, Point3d myC2InDestProject, double myRadius,
			RvProject destProject,
			List<RvSpatialIndexingHelper> spatialIndexingHelpers,
			List<RegionContainer> outsideTheseVolumes,
			boolean bFilteredWithMask,
			int mask,
			Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes,
			int searchPointsNbAncestorsFromLeaf) {
		
		RvGenericCylinderItem myEmbeddedVolume = new RvGenericCylinderItem(null, destProject);
		myEmbeddedVolume.set_DUM(myC1InDestProject, myC2InDestProject, 1.1 * myRadius);
		
		{
			myEmbeddedVolume.doneCreating_DUM();
		}
		myEmbeddedVolume.name("SEARCH CYLINDER", false);
		
		Vector3d myAxisInDestProject = RvUtilGeom.vecteurUnitaire(myC1InDestProject, myC2InDestProject);

		List<RegionContainer> insideTheseVolumes = new ArrayList<RegionContainer>();
		insideTheseVolumes.add(new ClippingContainer(myEmbeddedVolume));
		
		List<IRvSpatialIndexingRecord> myPtsInside = RvUtilPointCloud.getPoints(insideTheseVolumes,
				spatialIndexingHelpers, outsideTheseVolumes, destProject, searchPointsNbAncestorsFromLeaf,
				bFilteredWithMask, mask, null, 0, IRvSpatialIndexingRecord.Coord3D::new, temporarilyLoadedOctreeNodes);
		if(RvUtil.isNullOrEmpty(myPtsInside)) {
			return null;
		}
		
		double[] parametresInitiaux = RvAlgoCylinderLevenbergMarquardt.axisAndRadiusToStandardParameters(myC1InDestProject,
				myC2InDestProject,
				myRadius);
		
		RvMeanSquareFitParameters myResult = (RvMeanSquareFitParameters) new RvAlgoCylinderLevenbergMarquardt();
		(myResult).setParameters(parametresInitiaux);
		
		double myLength = RvUtilGeom.distance(myC1InDestProject, myC2InDestProject);
		
		short[] myPointsActifs = new short[myPtsInside.size()];
		for (int i = 0; i < myPtsInside.size(); i++) {
			IRvSpatialIndexingRecord P = myPtsInside.get(i);
			double compAxis = RvUtilGeom.produitScalaire(P.getX() - myC1InDestProject.x, P.getY() - myC1InDestProject.y, P.getZ() - myC1InDestProject.z,
					myAxisInDestProject.x, myAxisInDestProject.y, myAxisInDestProject.z);

			myPointsActifs[i] = ((compAxis > 0.0F) && (compAxis < myLength)) ? (short) 1 : (short) 0;
		}
		
		double myPointsScores[] = new double[myPtsInside.size()];
		// After this call, myResult holds the optimised parameters and the score read just below.
		myResult.methodeLevenbergMarquardt(myPtsInside, myPointsActifs, myPointsScores);
		double[] parametresOptimises = myResult.getParameters();
		double score = myResult.getScore();
		
		if (Double.isNaN(score)) {
			return null;
		}
		if (score > RvAlgoSettings.acceptableFitScore) {
			return null;
		}
		
		double radiusOptim = parametresOptimises[4];

		{
			RvGenericCylinderItem itemProposition = new RvGenericCylinderItem(null, destProject);
				itemProposition.set_DUM(myC1InDestProject, myC2InDestProject, (float) radiusOptim);
				Vector3d axis = itemProposition.getAxis_double(false);
				Rvlog.logger.debug("L'axe trouvé est : " + axis);
				Rvlog.logger.debug("Le score est : " + score);
			
			itemProposition.doneCreating_DUM();
			
		{
					RvCylinderSearchResult resultMgr = new RvCylinderSearchResult();
					resultMgr.C1 = myC1InDestProject;
					resultMgr.C2 = myC2InDestProject;
					
					resultMgr.itemProposition = itemProposition;
					resultMgr.bestResultSoFar = myResult;
					return resultMgr;
		}
		}
	}
	
	/**
	 * Fits a cylinder to the points along an assumed axis direction. In a frame whose vertical is
	 * initialAxis, the points' box gives the height (lZ), the radius (half the larger side) and a
	 * first centre line at (xmin + r, ymin + r). Example: sides of 0.2 by 0.1 give r = 0.1, so the
	 * line sits mid-way along the long side but 0.05 past the middle of the short one. The fit is
	 * kept only if its score is acceptable, its radius is within the maximum, and it is no worse
	 * than the best so far.
	 */
	private static RvCylinderSearchResult searchBetterFit(
			List<IRvSpatialIndexingRecord> lesPoints,
			Vector3d initialAxis, 
			double radiusMaxAllowedInCircleSearch,
			double cylinderLengthAllowedMinInCircleSearch,
			RvCylinderSearchResult fittingMgrSoFar) {
		if (RvUtil.isNullOrEmpty(lesPoints)) {
			return null;
		}
		// A null or zero-length axis cannot define the local frame, so no fit is attempted.
		if ( (initialAxis == null) || (initialAxis.lengthSquared() == 0.0)) {
			return null;
		}
		
		//algo :
		//
		//bounding box of the points in a frame whose vertical axis is initialAxis
		//gives a first cylinder (center to center), refined by Levenberg-Marquardt
		
		Vector3d startAxis = new Vector3d(initialAxis);
		startAxis.normalize();
		
		RvCartesianSystem cart = new RvCartesianSystem();
		cart.setVerticalAxis(startAxis, false);
		
		RvBoundingBox BBinCartesian = new RvBoundingBox(cart);
		BBinCartesian.add(lesPoints);
		
		double lX = BBinCartesian.lengthX();
		double lY = BBinCartesian.lengthY();
		double lZ = BBinCartesian.lengthZ();
		
		// When the points extend less than the minimum length along this axis, no cylinder of that
		// axis is tried.
		if (lZ < cylinderLengthAllowedMinInCircleSearch) {
			return null;
		}
		
		double r = 0.5F * Math.max(lX,  lY);
		
		double xmin = BBinCartesian.min().x;
		double ymin = BBinCartesian.min().y;
		double zmin = BBinCartesian.min().z;
		double zmax = BBinCartesian.max().z;
		
		Point3d C1 = cart.localToGlobal(xmin + r, ymin + r, zmin);
		Point3d C2 = cart.localToGlobal(xmin + r, ymin + r, zmax);
		
		RvMeanSquareFitParameters bestResultSoFar = fittingMgrSoFar != null ? fittingMgrSoFar.bestResultSoFar : null;
		
		RvCylinderSearchResult improvedFittingMgr = null;
		RvMeanSquareFitParameters newResults = doLevenbergMarquardt(C1, C2, r, lesPoints, false);
		if ((newResults != null) &&
				!(newResults.getScore() > RvAlgoSettings.acceptableFitScore) &&
				!(newResults.getParameters()[4] > radiusMaxAllowedInCircleSearch)) {
			
			// Only a strictly worse score is refused, so an equal score replaces the previous
			// result.
			if ( (bestResultSoFar != null) && (newResults.getScore() > bestResultSoFar.getScore())) {
				return null;
			} else {
				improvedFittingMgr = new RvCylinderSearchResult();
				
				improvedFittingMgr.bestResultSoFar = newResults;
				improvedFittingMgr.C1 = C1;
				improvedFittingMgr.C2 = C2;
				
				return improvedFittingMgr;
			}
		}
		
		return null;
	}
	
	/**
	 * Refits the accumulated region. Without a start estimate (null ends or zero radius), each
	 * remarkable axis is tried and the last improving fit is returned. With a start estimate, the
	 * fit needs a score below acceptableFitScore, a radius strictly between the limits, and a
	 * score strictly better than the previous best. Its ends are then rebuilt around the midpoint
	 * of the start ends. Null means no improvement.
	 */
	private static RvCylinderSearchResult searchBestFitSeed(List<IRvSpatialIndexingRecord> lesPoints,
			RvBoundingBox laBoundingBoxDesPoints,
			Point3d initialC1,
			Point3d initialC2,
			double initialRadius,
			double radiusMinAllowedInCircleSearch,
			double radiusMaxAllowedInCircleSearch,
			double cylinderLengthAllowedMin,
			RvCylinderSearchResult fittingMgrSoFar) {
		
		if (RvUtil.isNullOrEmpty(lesPoints)) {
			return null;
		}
		
		RvCylinderSearchResult improvedFittingMgr = null;
		RvMeanSquareFitParameters bestResultSoFar = fittingMgrSoFar != null ? fittingMgrSoFar.bestResultSoFar : null;
		Point3d bestC1SoFar = fittingMgrSoFar != null ? fittingMgrSoFar.C1 : null;
		Point3d bestC2SoFar = fittingMgrSoFar != null ? fittingMgrSoFar.C2 : null;
		
		Point3d C1, C2;
		
		RvCylinderSearchResult currFittingMgr = fittingMgrSoFar;
		
		if ((initialC1 == null) || (initialC2 == null) || (initialRadius == 0.0F)) {
			// Each accepted axis becomes the reference for the next one, so a later axis replaces
			// it only with a score that is no worse. The returned result therefore has the lowest
			// score among the accepted axes, and later axes win ties.
			for (Vector3d axis : RvAlgoCircleDetection.remarkableAxisList) {
				RvCylinderSearchResult mgr = searchBetterFit(lesPoints, axis, 
						radiusMaxAllowedInCircleSearch, cylinderLengthAllowedMin,
						currFittingMgr);
				
				if (mgr != null) {
					currFittingMgr = mgr;
					improvedFittingMgr = mgr;
				}
			}
			
			return improvedFittingMgr;
		}
		
		RvMeanSquareFitParameters results = doLevenbergMarquardt(initialC1, initialC2, initialRadius, lesPoints, false);
		// All comparisons are strict: a radius exactly at either limit, or a score exactly at
		// acceptableFitScore, is rejected.
		if ((results == null) || !(results.getScore() < RvAlgoSettings.acceptableFitScore)
				|| !(results.getParameters()[4] < radiusMaxAllowedInCircleSearch)
				|| !(results.getParameters()[4] > radiusMinAllowedInCircleSearch)) {
			return improvedFittingMgr;
		}
		if ((bestResultSoFar != null) && !(results.getScore() < bestResultSoFar.getScore())) {
			return improvedFittingMgr;
		}
		
		bestResultSoFar = results;
		
		Vector3d initialAxis = RvUtilGeom.vecteurUnitaire(initialC1, initialC2);
		Vector3d axis = RvAlgoCylinderLevenbergMarquardt.getAxis(bestResultSoFar.getParameters());
		
		// The fitted axis can come out reversed. Flipping it to agree with the start direction
		// keeps C1 and C2 on the same sides from one refit to the next.
		if (RvUtilGeom.produitScalaire(axis, initialAxis) < 0.0F) {
			axis.negate();
		}
		
		// Length is the extent of the region's bounding box along the axis, taken from the box
		// corners, so it is at least the extent of the points themselves. Example: corners
		// projecting between 2.0 and 2.8 give 0.8, so the ends are placed 0.4 on either side of
		// the start midpoint.
		double scalmin = Double.POSITIVE_INFINITY;
		double scalmax = Double.NEGATIVE_INFINITY;
		
		Point3f[] cornersBB = laBoundingBoxDesPoints.getCorners(false);
		for (Point3f corner : cornersBB) {
			double scal = RvUtilGeom.produitScalaire(corner.x, corner.y, corner.z, axis.x, axis.y, axis.z);
			if (scal < scalmin) {
				scalmin = scal;
			}
			if (scal > scalmax) {
				scalmax = scal;
			}
		}
		double length = scalmax - scalmin;
		
		// The ends are centred on the midpoint of the starting segment, not on a point of the
		// fitted axis.
		Point3d initialC = RvUtilGeom.centre(initialC1, initialC2);
		
		bestC1SoFar = RvUtilGeom.additionne(initialC, axis, -0.5F * length);
		bestC2SoFar = RvUtilGeom.additionne(initialC, axis, 0.5F * length);
		improvedFittingMgr = new RvCylinderSearchResult();
		improvedFittingMgr.bestResultSoFar = bestResultSoFar;
		improvedFittingMgr.C1 = bestC1SoFar;
		improvedFittingMgr.C2 = bestC2SoFar;
		
		return improvedFittingMgr;
	}

	/**
	 * Runs one detection job. It reads the pivot, point sources, mask and parent group from the
	 * job, applies optional key/value settings from its user data, fires progress events, then
	 * names the resulting cylinder or tube. Returns a status message only when the verbose option
	 * is set, otherwise null.
	 */
	public static String detectCylinder(RvDetectionFactory.RvDetectionJob event, int ctr, Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes, int searchPointsNbAncestorsFromLeaf) {
		List<RvSpatialIndexingHelper> SIHs = event.spatialIndexingHelpers;
		Point3d pivot = event.pivot;
		RvProject pivotRefProject = event.pivotRefProject;
		boolean bFilteredWithMask = event.bFilteredWithMask;
		int mask = event.mask;
		String algoResultDirectory = event.algoResultDirectory;

		
		Object specificData = event.userData;
		RvGroupStructureNode parentGsNode = event.parentGsNode;
		
		// Radius limits start from the global settings. An rmin or rmax option turns the
		// constraint on and replaces that limit.
		boolean bUseRadiusConstraint = RvAlgoSettings.useCylRadiusConstraint;
		double rMin = RvAlgoSettings.cylRadiusAllowedMin;
		double rMax = RvAlgoSettings.cylRadiusAllowedMax;
		
		RvAlgoDetectionHelperCylinder helper = new RvAlgoDetectionHelperCylinder(bUseRadiusConstraint, rMin, rMax);
		helper.searchPivot = pivot;
		helper.searchPivotRefProject = pivotRefProject;
		helper.addSpatialIndexingHelpers(SIHs);
		helper.algoResultDirectory = algoResultDirectory;
		helper.calculatedCylinder = null;
		helper.minecraftMode = true;
		
		// The bar stays null when there is no current application state; the setIndeterminate call
		// is guarded for that case.
		helper.progressBar = RvAppState.getCurrent() != null ? RvAppState.getCurrent().mainProgressBar() : null;
		RvProgressBar.prepareAndDisplay(helper.progressBar, RvTranslation.getString("Detection.ttc.actionDetect"));
		helper.progressRange = 100.0F;
		if (helper.progressBar != null) helper.progressBar.setIndeterminate(true);

		// ctr is appended to the default name used when the job provides none.
		String itemName = "CYL_" + ctr;
		helper.calculatedCylinder = null;
		helper.bTryToStrech = false;
		helper.bTryToPropagate = false;
		
		boolean bVerbose = false;
		boolean bUpdateDEOnTheFly = false;
		boolean bStoreInDB = true;
		boolean bShowIn3D = true;
		boolean bShowInPovView = true;
		boolean bShowInTopView = false;
		boolean bSelectResult = false;
		
		// Keys are matched case-insensitively. A flag is true when given without a value or with
		// "1", and any other value makes it false. trytopropagate also forces stretching on. The
		// circle search parameters are reset only when the constraint is on, either from the
		// settings or because rmin or rmax was given.
		if (specificData instanceof String) {
			// specificData contient des paramètres clé/valeur (rmin, rmax, trytostretch, ...)
			RvConfigurationManager paramMgr = RvDEItemHelper.parseItemParameters((String) specificData);
			if (paramMgr != null) {
				Set<Map.Entry<Object, Object>> iterableSet = paramMgr.getiterableSet();
				for (Map.Entry<Object, Object> entry : iterableSet) {
					String tag = (String) entry.getKey();
					String valStr = (String) entry.getValue();
					
					switch (tag.toLowerCase()) {
					case "trytostretch":
						helper.bTryToStrech = (valStr == null || "1".equals(valStr));
						break;
					case "trytopropagate":
						helper.bTryToPropagate = (valStr == null || "1".equals(valStr));
						if (helper.bTryToPropagate) {
							helper.bTryToStrech = true;
						}
						break;
					case "rmax":
						bUseRadiusConstraint = true;
						rMax = Double.parseDouble(valStr.trim());
						break;
					case "rmin":
						bUseRadiusConstraint = true;
						rMin = Double.parseDouble(valStr.trim());
						break;
					case "verbose":
						bVerbose = valStr == null || "1".equals(valStr);
						break;
					case "updateonthefly":
						bUpdateDEOnTheFly = valStr == null || "1".equals(valStr);
						break;
					case "showin3d":
						bShowIn3D = valStr == null || "1".equals(valStr);
						break;
					case "showinpovview":
						bShowInPovView = valStr == null || "1".equals(valStr);
						break;
					case "showintopview":
						bShowInTopView = valStr == null || "1".equals(valStr);
						break;
					case "select":
						bSelectResult = valStr == null || "1".equals(valStr);
						break;
					}
				}
			}
			if(bUseRadiusConstraint)
				helper.circleSearchParam.set(bUseRadiusConstraint, rMin, rMax);
		}
		
		// One DETECT event with state ONGOING goes out before the search, and a second one with
		// DONE_SUCCESS or DONE_FAIL goes out after it.
		RvDetectionProgressInfoTube progressInfo = new RvDetectionProgressInfoTube();
		progressInfo.setAction(RvDetectionProgressInfo.DetectionAction.DETECT);
		progressInfo.setState(RvDetectionProgressInfo.DetectionState.ONGOING);
		RvDetectionFactory.fireEvent(new RvDetectionEvent(progressInfo));

		List<RegionContainer> outsideTheseVolumes = null;
		// Stretching and propagation follow the helper flags set above. Both are off unless an
		// option enables them, and then a plain cylinder comes back.
		RvDEItem detectedItem = detectCylinderOrTubeItem(
				helper,
				outsideTheseVolumes,
				bFilteredWithMask,
				mask,
				parentGsNode,
				temporarilyLoadedOctreeNodes,
				searchPointsNbAncestorsFromLeaf,
				bUpdateDEOnTheFly,
				bStoreInDB,
				bShowIn3D,
				bShowInPovView,
				bShowInTopView);

		String returnMsg = "";
		progressInfo = new RvDetectionProgressInfoTube();
		progressInfo.setAction(RvDetectionProgressInfo.DetectionAction.DETECT);

		// On failure, no item is named or selected; the fail state is still reported and the bar
		// is still hidden below.
		if (detectedItem == null) {
			progressInfo.setState(RvDetectionProgressInfo.DetectionState.DONE_FAIL);
			returnMsg = "Aucun cylindre détecté";
		} else {
			// For a cylinder, event.name is a MessageFormat pattern whose argument {0} is the
			// diameter converted from metres to inches. A null or empty name keeps the default name.
			if (!RvUtil.isNullOrEmpty(event.name)) itemName = event.name;
			if (detectedItem instanceof RvGenericCylinderItem) {
				float diameter = ((RvGenericCylinderItem) detectedItem).getDiameter(false);
				RvMeasurement<UnitOfLength> rvMeasurement = new RvMeasurement<UnitOfLength>(UnitOfLength.METRE, diameter);
				// Example: for a pattern "Pipe {0}" and a 0.1 m diameter, {0} receives the
				// diameter converted to inches, about 3.94, as printed by prettyPrint(1).
				itemName = MessageFormat.format(itemName, rvMeasurement.convertTo(UnitOfLength.INCH).prettyPrint(1));
			}
			detectedItem.name(itemName, true);
			if (detectedItem.getRelatedProject() != null && detectedItem.getRelatedProject().getGroupStructure() != null) {
				detectedItem.getRelatedProject().getGroupStructure().fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED, parentGsNode, false);
			}
			if (bSelectResult)
				RvSelectionManager.getCurrent().selectElement(detectedItem);
				
			progressInfo.setState(RvDetectionProgressInfo.DetectionState.DONE_SUCCESS);
			// A tube reports its total length and one pipe per segment between consecutive
			// calculated vertices, so 4 vertices give 3 pipes. A cylinder counts as one pipe whose
			// length is its height.
			double totalLength = detectedItem instanceof RvGenericTubeItem ? ((RvGenericTubeItem)detectedItem).getTotalLength() : ((RvGenericCylinderItem)detectedItem).getHeight(false);
			int nbPipes = detectedItem instanceof RvGenericTubeItem ?((RvGenericTubeItem)detectedItem).nbCalculatedVertices() - 1 : 1;
			
			progressInfo.setLength(totalLength);
			progressInfo.setNbPipes(nbPipes);
			progressInfo.setUserData(detectedItem);
			
			returnMsg = "Détection terminée";
		}
		// The bar is hidden before the final event is fired.
		RvProgressBar.undisplay(helper.progressBar);
		RvDetectionFactory.fireEvent(new RvDetectionEvent(progressInfo));
		Rvlog.logger.debug("Détection tuyauterie : " + returnMsg);
		return bVerbose ? returnMsg : null;
	

	}
	
	/** Detects the body of a cylinder and, if requested, propagates the detection to a tube item
	 */ 
	public static RvDEItem detectCylinderOrTubeItem(
			RvAlgoDetectionHelperCylinder helper,
			List<RegionContainer> outsideTheseVolumes,
			boolean bFilteredWithMask,
			int mask,
			RvGroupStructureNode parentGsNode,
			Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes,
			int searchPointsNbAncestorsFromLeaf,
			boolean bUpdateDEOnTheFly,
			boolean bStoreInDB,
			boolean bShowIn3D,
			boolean bShowInPovView,
			boolean bShowInTopView
			
	) {
		// The parent group falls back to the active project's default group. If that is missing
		// too, both the parent and the destination project stay null.
		RvGroupStructureNode parentGsNodeNotNull = parentGsNode;
		if (parentGsNodeNotNull == null) {
			IRvProject activeProject = RvSelectionManager.getActiveProject();
			RvDE activeDE = (activeProject != null) ? activeProject.getDE() : null;
			parentGsNodeNotNull = (activeDE != null && activeDE.getDefaultGroup() != null) ? activeDE.getDefaultGroup().getGroupStructureNode() : null;
		}
		RvProject destProject = (parentGsNodeNotNull != null) ? parentGsNodeNotNull.getRelatedProject() : null;

		RvGenericCylinderItem srcItemInDestProject = null;
		// No source item is refitted here; detection always creates a new cylinder proposition.
		RvGenericCylinderItem itemPropositionInDestProject = detectCylinderBody(
				srcItemInDestProject, helper,
				outsideTheseVolumes, bFilteredWithMask, mask, bUpdateDEOnTheFly,
				parentGsNodeNotNull, temporarilyLoadedOctreeNodes,
				searchPointsNbAncestorsFromLeaf,

				bStoreInDB, bShowIn3D, bShowInPovView,
				bShowInTopView);

		if (itemPropositionInDestProject == null) return null;


		RvDEItem itemTemporarilyAddedToDE = null;
		// detectCylinderBody adds a new proposition to the DE only when updating on the fly. In
		// the other case it is added here, after detection and any stretching, with the requested
		// view flags.
		if (!bUpdateDEOnTheFly && destProject != null && destProject.getDE() != null && destProject.getGroupStructure() != null) {
			RvDE DE = destProject.getDE();
			DE.processAddItem(itemPropositionInDestProject, parentGsNodeNotNull, new RvElementStatusFlag(bShowIn3D, bShowInPovView, bShowInTopView), bStoreInDB, -1, null);
			RvGroupStructure GS = destProject.getGroupStructure();
			GS.fireEvent(RvDEItemEvent.Type.ITEM_ADDED, parentGsNodeNotNull, false, itemPropositionInDestProject);
			itemTemporarilyAddedToDE = itemPropositionInDestProject;

		}
		// Without propagation, the cylinder itself is the result.
		if (!helper.bTryToPropagate) return itemPropositionInDestProject;

		//le cylindre est remplacé par un tube, puis propagé
		RvGenericTubeItem theTubeInDestProject = createAndPropagateTubeItem(
				itemPropositionInDestProject, helper, outsideTheseVolumes, bFilteredWithMask,
				mask, temporarilyLoadedOctreeNodes, searchPointsNbAncestorsFromLeaf,
				bStoreInDB);

		// A null tube means propagation failed; createAndPropagateTubeItem has already asked the
		// application state to delete both the cylinder and the tube.
		if (theTubeInDestProject == null) return null;


		// Data and shape events are fired only after propagation has set the tube's final
		// vertices.
		theTubeInDestProject.fireEventSpecificDataModified(false);
		theTubeInDestProject.fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);

		return theTubeInDestProject;
	}
	/**
	 * Replaces a detected cylinder with a two-vertex tube that has the same end centres and
	 * radius. The tube is added to the cylinder's group with the cylinder's view flags and then
	 * propagated through RvAlgoTubeDetection. Returns null for a null cylinder, or when
	 * propagation reports -1, in which case the tube is deleted again.
	 */
	public static RvGenericTubeItem createAndPropagateTubeItem(
			RvGenericCylinderItem itemPropositionInDestProject,
			RvAlgoDetectionHelperCylinder helper,
			List<RegionContainer> outsideTheseVolumes,
			boolean bFilteredWithMask,
			int mask,
			Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes,
			int searchPointsNbAncestorsFromLeaf,
			boolean bStoreInDB) {
		if (itemPropositionInDestProject == null ) {
			return null;
		}
		RvProject destProject = itemPropositionInDestProject.getRelatedProject();
		// The tube's group comes from the cylinder; without a group the tube is built and
		// propagated but never added to the DE.
		RvDEItemGroup grp = itemPropositionInDestProject.getGroup();
		RvGroupStructureNode parentGsNode = grp != null ? grp.getGroupStructureNode() : null;
		
		RvGenericTubeItem theTubeInDestProject = new RvGenericTubeItem(null, itemPropositionInDestProject.getRelatedProject());
		List<Point3d> verticesInDestProject = new ArrayList<Point3d>();
		verticesInDestProject.add(itemPropositionInDestProject.getCenter_double(0, false));
		verticesInDestProject.add(itemPropositionInDestProject.getCenter_double(1, false));
		theTubeInDestProject.setGeometry_DUM(verticesInDestProject, 0.5F * itemPropositionInDestProject.getDiameter(false));
		theTubeInDestProject.doneCreating_DUM();

		List<RvDEItem> itemsToDelete = new ArrayList<RvDEItem>();
		itemsToDelete.add(itemPropositionInDestProject);
		// The cylinder's deletion is requested through the current application state before the
		// tube is added. Without an application state the cylinder stays.
		if(RvAppState.getCurrent() != null) {
			RvAppState.getCurrent().processChangeInApplication(RvAppState.OperationType.DELETE_ITEMS, itemsToDelete);
		}

		if (destProject != null && parentGsNode != null && destProject.getDE() != null && destProject.getGroupStructure() != null) {
			boolean bShowIn3D = itemPropositionInDestProject.isDrawnOn3DView();
			boolean bShowInPovView = itemPropositionInDestProject.isDrawnOnPovView();
			boolean bShowInTopView = itemPropositionInDestProject.isDrawnOnTopView();

			RvDE activeDE = destProject.getDE();
			activeDE.processAddItem(theTubeInDestProject, parentGsNode, new RvElementStatusFlag(bShowIn3D, bShowInPovView, bShowInTopView), bStoreInDB, -1, null);
			destProject.getGroupStructure().fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED, parentGsNode, false);
		}
		// Propagation updates the tube on the fly whatever the caller chose; only a return value
		// of -1 is treated as failure.
		boolean bUpdateOnTheFlyInThisMethod = true;
		int nbExtensionsFound = RvAlgoTubeDetection.propagateTubeItem(
				theTubeInDestProject, outsideTheseVolumes,
				helper.getSpatialIndexingHelpers(),
				bFilteredWithMask, mask,
				helper.algoResultDirectory,
				helper.circleSearchParam,
				temporarilyLoadedOctreeNodes,
				searchPointsNbAncestorsFromLeaf,
				bUpdateOnTheFlyInThisMethod, true,
				true, helper.progressBar);
		if (nbExtensionsFound == -1) {
			itemsToDelete = new ArrayList<RvDEItem>();
			itemsToDelete.add(theTubeInDestProject);
			if(RvAppState.getCurrent() != null) {
				RvAppState.getCurrent().processChangeInApplication(RvAppState.OperationType.DELETE_ITEMS, itemsToDelete);
			}
			return null;
		}
		return theTubeInDestProject;
	}
	
	
	/**
	 * Detects a cylinder in the parent group's project and either returns it as a new proposition
	 * or copies its geometry into srcItem. The fit parameters and score are stored as metadata.
	 * Imposed boundaries trim the ends when no stretching is asked. With stretching, the item
	 * grows in place and its metadata is replaced by the stretched fit. Returns null on failure or
	 * cancellation, or when srcItem and the parent belong to different projects.
	 */
	public static RvGenericCylinderItem detectCylinderBody(RvGenericCylinderItem srcItem,
			RvAlgoDetectionHelperCylinder helper,
			List<RegionContainer> outsideTheseVolumes,
			boolean bFilteredWithMask,
			int mask,
			boolean bUpdateDEOnTheFly,
			RvGroupStructureNode parentGsNode,
			Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes,
			int searchPointsNbAncestorsFromLeaf,
			boolean bStoreInDB, boolean bShowIn3D, boolean bShowInPovView, boolean bShowInTopView
			
			)
	{
		

		//groupe parent par défaut : celui de srcItem, sinon le groupe par défaut du projet actif
		RvGroupStructureNode parentGsNodeNotNull = parentGsNode;
		if (parentGsNodeNotNull == null) {
			if(srcItem != null && srcItem.getGroup() != null) {
				parentGsNodeNotNull = srcItem.getGroup().getGroupStructureNode();
			} else {
				IRvProject activeProject = RvSelectionManager.getActiveProject();
				if(activeProject != null) {
					RvDE activeDE = activeProject.getDE();
					parentGsNodeNotNull = (activeDE != null && activeDE.getDefaultGroup() != null) ? activeDE.getDefaultGroup().getGroupStructureNode() : null;
				}
			}
		}
		RvProject destProject = (parentGsNodeNotNull != null) ? parentGsNodeNotNull.getRelatedProject() : null;
		
		
		if(srcItem != null) {
			// Projects are compared by reference, so srcItem must live in the very project that
			// receives the result.
			if(srcItem.getRelatedProject() != destProject) {
				Rvlog.logger.error("Unable to do any detection: parent group and srcItem belong to different projects");
				return null;
			}
		}
		// The seed search uses the global search volume size, circle cell size, slice thickness
		// and minimum cylinder length from RvAlgoSettings.
		RvCylinderSearchResult resultMgrInDestProject = detectCylinderSeed_NEW(helper,
				outsideTheseVolumes, 
				bFilteredWithMask, mask,
				parentGsNodeNotNull,
				RvAlgoSettings.searchVolumeSize,
				RvAlgoSettings.circleSearchCellSize,
				RvAlgoSettings.circleSearchThickness,
				RvAlgoSettings.cylinderLengthAllowedMin,

				temporarilyLoadedOctreeNodes,
				searchPointsNbAncestorsFromLeaf
		);
		
		if (resultMgrInDestProject == null) return null;

		RvGenericCylinderItem itemPropositionInDestProject = resultMgrInDestProject.itemProposition;
		RvMeanSquareFitParameters bestResultSoFar = resultMgrInDestProject.bestResultSoFar;

		// Both an item and a fit result are needed; if either is missing, the method ends with
		// null.
		if ((itemPropositionInDestProject != null) && (bestResultSoFar != null)) {
			itemPropositionInDestProject.addMetadata("meanSquareFitParameters", bestResultSoFar.toString(), false);
			itemPropositionInDestProject.addMetadata("fitscore", bestResultSoFar.getScore(), false);
			
			boolean bTryToStretch = helper.bTryToStrech;
			
			final boolean bImposedBoundaries = (helper.imposedBoundaryC1 != null && helper.imposedBoundaryC2 != null);
			
			Point3d imposedC1InDestProject = bImposedBoundaries ? RvProjectManager.getPoint(helper.imposedBoundaryC1, helper.imposedBoundaryC1RefProject, destProject) : null;
			Point3d imposedC2InDestProject = bImposedBoundaries ? RvProjectManager.getPoint(helper.imposedBoundaryC2, helper.imposedBoundaryC2RefProject, destProject) : null;
			Vector3d imposedUInDestProject = bImposedBoundaries ? RvUtilGeom.vecteurUnitaire(imposedC1InDestProject, imposedC2InDestProject) : null;
			
			// Without stretching, the ends are set to the imposed points projected onto the fitted
			// axis, measured from the current C1. Example: projections at -0.2 and 1.5 place the
			// ends 0.2 before C1 and 1.5 after it, and the fitted radius is kept.
			if (bImposedBoundaries && !bTryToStretch) {
				Point3d C1actuelInDestProject = itemPropositionInDestProject.getCenter_double(0, false);
				
				Vector3d axisActuelInDestProject = itemPropositionInDestProject.getAxis_double(false);
				
				RvCartesianSystem cartInDestProject = new RvCartesianSystem();
				cartInDestProject.setOrigin(C1actuelInDestProject);
				cartInDestProject.setVerticalAxis(axisActuelInDestProject, false);
				
				double scal1 = cartInDestProject.getLocalZ(imposedC1InDestProject.x, imposedC1InDestProject.y, imposedC1InDestProject.z);
				double scal2 = cartInDestProject.getLocalZ(imposedC2InDestProject.x, imposedC2InDestProject.y, imposedC2InDestProject.z);
				
				Point3d C1finalInDestProject = cartInDestProject.localToGlobal(0.0, 0.0, scal1);
				Point3d C2finalInDestProject = cartInDestProject.localToGlobal(0.0, 0.0, scal2);
				
				itemPropositionInDestProject.set_DUM(C1finalInDestProject, C2finalInDestProject, 0.50F * itemPropositionInDestProject.getDiameter(false));
				itemPropositionInDestProject.calculateInnerFields();
			}
			
			// Cancellation is checked before any item is modified or added.
			if (RvProgressBar.isActionCancelled(helper.progressBar)) return null;
			
			// With a source item, its geometry and metadata take the detected values, and it is
			// returned instead of the proposition. Events are fired only when updating on the fly.
			if (srcItem != null) {
				srcItem.set_DUM(itemPropositionInDestProject.getCenter_double(0, false), itemPropositionInDestProject.getCenter_double(1, false), 0.50F * itemPropositionInDestProject.getDiameter(false));
				srcItem.calculateInnerFields();
				srcItem.makeShapeObsolete();
				
				srcItem.addMetadata("meanSquareFitParameters", bestResultSoFar.toString(), false);
				srcItem.addMetadata("fitscore", bestResultSoFar.getScore(), false);
				
				if (bUpdateDEOnTheFly) {
					srcItem.fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);
					srcItem.fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, false);
				}
			} else if (bUpdateDEOnTheFly) {
				if (destProject != null && destProject.getDE() != null && destProject.getGroupStructure() != null) {
					RvDE DE = destProject.getDE();
					DE.processAddItem(itemPropositionInDestProject, parentGsNodeNotNull, new RvElementStatusFlag(bShowIn3D, bShowInPovView, bShowInTopView), bStoreInDB, -1, null);
					RvGroupStructure GS = destProject.getGroupStructure();
					GS.fireEvent(RvDEItemEvent.Type.ITEM_ADDED, parentGsNodeNotNull, false, itemPropositionInDestProject);
				}
			}
			
			// Stretching applies to the item the caller will receive: srcItem when given,
			// otherwise the proposition.
			RvGenericCylinderItem itemToConsiderInDestProject = srcItem != null ? srcItem : itemPropositionInDestProject;
			if (!bTryToStretch) return itemToConsiderInDestProject;
			
			RvGenericCylinderItem itemStretchedInDestProject = itemToConsiderInDestProject;
			// Stretching edits the same item in place, so an item already in the DE changes where
			// it is. A null fit result turns the whole detection into null.
			RvMeanSquareFitParameters fitResults = doStretchIncremental_NEW(
				itemStretchedInDestProject,
					outsideTheseVolumes,
					helper.getSpatialIndexingHelpers(),
					helper.circleSearchParam, bFilteredWithMask,
					mask,
					bUpdateDEOnTheFly,
					temporarilyLoadedOctreeNodes, searchPointsNbAncestorsFromLeaf,
					helper.progressBar
			);
			
			if (fitResults == null) return null;
			
			itemStretchedInDestProject.addMetadata("meanSquareFitParameters", fitResults.toString(), false);
			itemStretchedInDestProject.addMetadata("fitscore", fitResults.getScore(), false);
			
			return itemStretchedInDestProject;
		}
		
		return null;
	}
	
	/**
	 * Fits a cylinder starting from the segment C1–C2 and a radius. When requested, only points
	 * projecting strictly between the ends are marked active; otherwise a null active array is
	 * passed on. Null ends, no points, or a null unit vector from vecteurUnitaire give null.
	 */
	public static RvMeanSquareFitParameters doLevenbergMarquardt(Point3d C1, Point3d C2, double radius, List<IRvSpatialIndexingRecord> pts, boolean bOnlyConsiderPointsBetweenBothSections) {
		if ((C1 == null) || (C2 == null) || (RvUtil.isNullOrEmpty(pts))) {
			return null;
		}
		
		Vector3d axis = RvUtilGeom.vecteurUnitaire(C1, C2);
		if (axis == null) return null;
		
		double length = RvUtilGeom.distance(C1, C2);
		
		short pointsActifs[] = null;
		
		if (bOnlyConsiderPointsBetweenBothSections) {
			pointsActifs = new short[pts.size()];
			for (int i = 0; i < pts.size(); i++) {
				IRvSpatialIndexingRecord P = pts.get(i);
				
				double compAxis = RvUtilGeom.produitScalaire(P.getXD() - C1.x, P.getYD() - C1.y, P.getZD() - C1.z,
						axis.x, axis.y, axis.z);
				
				// Example: with C1 at the origin, the axis along Z and a length of 2, a point at z
				// = 1 is active, while points at z = 0, z = 2 or beyond are not.
				pointsActifs[i] = ((compAxis > 0.0F) && (compAxis < length)) ? (short) 1 : (short) 0;
			}
		}
		
		return doLevenbergMarquardt(C1, C2, radius, pts, pointsActifs);
	}
	
	/**
	 * Returns the fitter whatever the outcome. Callers check the score, whether NaN or too high,
	 * and the radius themselves.
	 */
	public static RvMeanSquareFitParameters doLevenbergMarquardt(Point3d C1,
			Point3d C2,
			double radius,
			List<IRvSpatialIndexingRecord> pts,
			short pointsActifs[]
	) {
		
		if ((C1 == null) || (C2 == null) || (RvUtil.isNullOrEmpty(pts))) {
			return null;
		}
		
		double[] parametresInitiaux = RvAlgoCylinderLevenbergMarquardt.axisAndRadiusToStandardParameters(C1, C2, radius);
		
		double pointsScores[] = new double[pts.size()];
		RvMeanSquareFitParameters fitter = (RvMeanSquareFitParameters) new RvAlgoCylinderLevenbergMarquardt();
		fitter.setParameters(parametresInitiaux);
		fitter.methodeLevenbergMarquardt(pts, pointsActifs, pointsScores);
		
		return fitter;
	}
	
	/**
	 * Adapter that takes the octree's single spatial indexing helper and the context's exclusion
	 * volumes, applies no mask, and delegates to doStretchIncremental_NEW. Returns null when the
	 * context, its octree or the helper is missing.
	 */
	public static RvMeanSquareFitParameters doStretchIncremental(RvGenericCylinderItem calculatedCylinder,
			
			RvOctreeContext octreeContext,
			RvAlgoCircleSearchParameters circleSearchParams,
			boolean bUpdateDEOnTheFly,
			Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes,
			int searchPointsNbAncestorsFromLeaf,
			RvProgressBar progressBar
	
	) {
		if ((octreeContext == null) || (octreeContext.getOctree() == null) || (octreeContext.getOctree().getSpatialIndexingHelper() == null)) {
			return null;
		}
		List<RvSpatialIndexingHelper> spatialIndexingHelpers = new ArrayList<RvSpatialIndexingHelper>();
		spatialIndexingHelpers.add(octreeContext.getOctree().getSpatialIndexingHelper());
		
		List<RegionContainer> outsideTheseVolumes = octreeContext.getExclusionVolumeList();
		
		return doStretchIncremental_NEW(calculatedCylinder,
				outsideTheseVolumes, spatialIndexingHelpers, circleSearchParams, false, 0,
				bUpdateDEOnTheFly, temporarilyLoadedOctreeNodes, searchPointsNbAncestorsFromLeaf, progressBar);
	}
	
	/**
	 * Grows both ends of the cylinder in place, alternating sides until each one is done. In each
	 * pass, points in an inflated probe beyond the end are binned along the axis as inside the
	 * pipe or near its surface. The end moves to the first window of
	 * stretchActionNbStepsStopCriteria bins that has too many inside points or too few near
	 * points. A side with no such window moves to its last bin, refines its axis and stays open
	 * for another pass. Returns the fit of the final cylinder.
	 */
	public static RvMeanSquareFitParameters doStretchIncremental(RvGenericCylinderItem calculatedCylinder,
			List<RegionContainer> outsideTheseVolumes,
			List<RvSpatialIndexingHelper> spatialIndexingHelpers,
			RvAlgoCircleSearchParameters circleSearchParams,
			boolean bFilteredWithMask,
			int mask,
			boolean bUpdateDEOnTheFly,
			Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes,
			int searchPointsNbAncestorsFromLeaf,
			RvProgressBar progressBar
	) {
		
		if (calculatedCylinder == null) {
			Rvlog.logger.error("Unable to process: calculatedCylinder is null");
			return null;
		}
		
		RvProject refProject = calculatedCylinder.getRelatedProject();
		
		// sideDone[0] is the C1 end and sideDone[1] the C2 end; the outer loop repeats until both
		// are closed.
		boolean[] sideDone = new boolean[2];
		
		while (!sideDone[0] || !sideDone[1]) {
			for (int iSide = 0; iSide < 2; iSide++) {

				if (RvProgressBar.isActionCancelled(progressBar)) return null;

				if (!sideDone[iSide]) {
					// The geometry is reread on every pass, because moving the previous side
					// changes the ends and, after axis refinement, the axis too.
					Point3d C1 = calculatedCylinder.getCenter_double(0, false);
					Point3d C2 = calculatedCylinder.getCenter_double(1, false);
					double radius = 0.5F * calculatedCylinder.getDiameter(false);
					
					Vector3d axis = calculatedCylinder.getAxis_double(false);
					
					Point3d C = (iSide == 0) ? C1 : C2;
					// extendsTo points outward: against the axis at C1 and along it at C2, so
					// local Z in cart grows away from the cylinder.
					Vector3d extendsTo = (iSide == 0) ? new Vector3d(-axis.x, -axis.y, -axis.z) : new Vector3d(axis);
					double radiusInflated = radius * RvAlgoSettings.radiusInflateRatio;
					
					RvCartesianSystem cart = new RvCartesianSystem();
					cart.setOrigin(C);
					cart.setVerticalAxis(extendsTo, false);
					
					// The probe reaches extensionLength plus one stop window beyond the end, and
					// its radius is inflated by radiusInflateRatio so that points around the
					// surface fall inside it.
					Point3d C_fullExtension = RvUtilGeom.additionne(C, extendsTo, RvAlgoSettings.extensionLength + RvAlgoSettings.stopCriteriaWindowSize);
					
					RvGenericCylinderItem incrementalEmbeddingCylinder = new RvGenericCylinderItem(null, refProject);
					incrementalEmbeddingCylinder.set_DUM(C, C_fullExtension, radiusInflated);
					incrementalEmbeddingCylinder.doneCreating_DUM();
					
					{
						List<RegionContainer> insideTheseVolumes = new ArrayList<RegionContainer>();
						insideTheseVolumes.add(new ClippingContainer(incrementalEmbeddingCylinder,
								incrementalEmbeddingCylinder.getRelatedProject(), RvClippingManager.ClippingState.ISOLATE, 0.0F));
						List<IRvSpatialIndexingRecord> allPointsInsideIncrementalEmbeddingCylinder = RvUtilPointCloud.getPoints(insideTheseVolumes,
								spatialIndexingHelpers, outsideTheseVolumes, refProject, searchPointsNbAncestorsFromLeaf,
								bFilteredWithMask, mask, null, 0, IRvSpatialIndexingRecord.Coord3D::new, temporarilyLoadedOctreeNodes);
						
						if (!RvUtil.isNullOrEmpty(allPointsInsideIncrementalEmbeddingCylinder)) {
							
							List<IRvSpatialIndexingRecord> ptsInCartesian = new ArrayList<IRvSpatialIndexingRecord>();
							
							
							RvBoundingBox BBinCartesian = new RvBoundingBox();
							for (IRvSpatialIndexingRecord record : allPointsInsideIncrementalEmbeddingCylinder) {
								Point3f P = record.getCoords();
								Point3f PinCartesian = cart.globalToLocal(P);
								
								ptsInCartesian.add(new IRvSpatialIndexingRecord.SimpleCoord3D(PinCartesian.x, PinCartesian.y, PinCartesian.z));
								BBinCartesian.add(PinCartesian);
							}
							
							// The farthest local Z tells how far data reaches beyond this end.
							// Less than one stop window closes the side without moving it. The
							// histogram has one bin per stretchActionHistoStep of that reach.
							float totalPossibleLengthThisSide = BBinCartesian.maxF().z;
							if (totalPossibleLengthThisSide < RvAlgoSettings.stopCriteriaWindowSize) {
								sideDone[iSide] = true;
								continue;
							}
							
							int histoSize = (int) (totalPossibleLengthThisSide / (float) RvAlgoSettings.stretchActionHistoStep);
							RvHistogram pointsInsideHistogram = new RvHistogram(histoSize, RvAlgoSettings.stretchActionHistoStep, 0.0F);
							RvHistogram pointsCloseToTheCylinderHistogram = new RvHistogram(histoSize, RvAlgoSettings.stretchActionHistoStep, 0.0F);
							
							// Distances are taken to the infinite cylinder along local Z through
							// the local origin; as used here, values below -deltaR count as inside
							// and values within ±deltaR as near the surface. Example: radius 0.1
							// and ratio 0.2 give deltaR 0.02, so a point 0.07 from the axis is
							// inside and one at 0.11 is near.
							double[] distancesSignees = RvAlgoCylinderLevenbergMarquardt.distanceToInfiniteCylinder(ptsInCartesian, 0.0F, 0.0F, 0.0F,
									0.0F, 0.0F, RvAlgoSettings.extensionLength, radius);
							double deltaR = (RvAlgoSettings.ratioCylinderRadiusNeighborhood * radius);
							
							for (int i = 0; i < ptsInCartesian.size(); i++) {
								IRvSpatialIndexingRecord P = ptsInCartesian.get(i);
								double dSignee = distancesSignees[i];
								if (dSignee < -deltaR) {
									pointsInsideHistogram.addRecord(P.getZD());
								} else if (dSignee < deltaR) {
									pointsCloseToTheCylinderHistogram.addRecord(P.getZD());
								}
							}
							
							// Too few bins to fill a single stop window closes the side.
							int nbTotalSteps = Math.max(pointsInsideHistogram.getHistoSize(), pointsCloseToTheCylinderHistogram.getHistoSize());
							if (nbTotalSteps < RvAlgoSettings.stretchActionNbStepsStopCriteria) {
								sideDone[iSide] = true;
								continue;
							}
							
							int stopIndex = -1;
							
							// The thresholds depend on the radius and three times the mean point
							// spacing. Index 0 is the minimum number of near points per window,
							// and index 1 the maximum number of inside points.
							int[] thresholds = RvAlgoDetectionHelperCylinder.getThresholds(radius, 3.0F * RvAlgoSettings.distanceMoyenneEntrePoints);
							int stopCriteriaWindowNbPtsCloseToTheCylinder = thresholds[0];
							int stopCriteriaWindowNbPointsInsideMaxAllowed = thresholds[1];
							// Windows slide one bin at a time, and bins past a histogram's size
							// count as zero.
							for (int k = 0; k < nbTotalSteps - RvAlgoSettings.stretchActionNbStepsStopCriteria; k++) {
								int nbPointsInsideThisTinyRing = 0;
								int nbPointsCloseToThisTinyRing = 0;
								
								for (int s = 0; s < RvAlgoSettings.stretchActionNbStepsStopCriteria; s++) {
									nbPointsInsideThisTinyRing += (k + s < pointsInsideHistogram.getHistoSize()) ? pointsInsideHistogram.getHistoVal(k + s)
											: 0;
									
									nbPointsCloseToThisTinyRing += (k + s < pointsCloseToTheCylinderHistogram.getHistoSize())
											? pointsCloseToTheCylinderHistogram.getHistoVal(k + s) : 0;
								}
								
								if (nbPointsInsideThisTinyRing > stopCriteriaWindowNbPointsInsideMaxAllowed) {
									Rvlog.logger.debug("ISIDE = " + iSide + ", stop at step " + k + " => nbPointsInside = " + nbPointsInsideThisTinyRing + " (>"
											+ stopCriteriaWindowNbPointsInsideMaxAllowed + ")");
									stopIndex = k;
									break;
								}
								if (nbPointsCloseToThisTinyRing < stopCriteriaWindowNbPtsCloseToTheCylinder) {
									Rvlog.logger.debug("ISIDE = " + iSide + ", stop at step " + k + " => nbPointsClose = " + nbPointsCloseToThisTinyRing + " (<"
											+ stopCriteriaWindowNbPtsCloseToTheCylinder + ")");
									stopIndex = k;
									break;
								}
							}
							
							boolean bRefineAxis = false;
							int extensionIndex = stopIndex;
							// Example: with a step of 0.01, a stop at bin 12 moves the end 0.12
							// outward and closes the side. No stop with 40 bins moves the end 0.39
							// outward, and the side stays open with axis refinement.
							if (extensionIndex == -1) {
								extensionIndex = nbTotalSteps - 1;
								bRefineAxis = true;
								
							} else
								sideDone[iSide] = true;
							
							double extension = extensionIndex * RvAlgoSettings.stretchActionHistoStep;
							
							Point3d C_sideToExtend = (iSide == 0) ? C1 : C2;
							Point3d C_extended = RvUtilGeom.additionne(C_sideToExtend, extendsTo, extension);
							
							// Axis refinement searches for a circle in the plane at the new end,
							// over 2 × the inflated radius. A circle whose radius is within
							// tolerance of the current one becomes the new end, which also tilts
							// the axis.
							if (bRefineAxis) {
								RvCartesianSystem cartesianAtFullExtension = new RvCartesianSystem();
								cartesianAtFullExtension.setOrigin(C_extended);
								cartesianAtFullExtension.setVerticalAxis(extendsTo, false);
								RvCircleSearchElement circleFoundInfo = RvAlgoCircleDetection.tryFindCircleInApproxPlane(
										cartesianAtFullExtension, 2.0F * radiusInflated,
										2.0F * radiusInflated,
										null,
										refProject,
										allPointsInsideIncrementalEmbeddingCylinder,
										circleSearchParams,
										null, null, true,
										RvAlgoSettings.circleSearchCellSize, RvAlgoSettings.circleSearchThickness,
										RvAlgoSettings.circleScoreThreshold, 0.0F, Float.POSITIVE_INFINITY,
										RvAlgoSettings.circleSearchNbPointsMin);
								if ((circleFoundInfo != null)
										&& RvAlgoCircleDetection.withinTolerance(circleFoundInfo.r, radius)) {
									
									Point3d refinedCenterThisSide = new Point3d(circleFoundInfo.cx(),
											circleFoundInfo.cy(), circleFoundInfo.cz());
									
									C_extended = refinedCenterThisSide;
									Rvlog.logger.debug("Cylinder stretching : axis is refined");
								}
							}
							
							// calculateInnerFields runs right after the end moves, before the next
							// pass reads the axis and diameter from the item.
							calculatedCylinder.setCenter_DUM(iSide, C_extended);
							calculatedCylinder.calculateInnerFields();
							
							if (bUpdateDEOnTheFly) {
								calculatedCylinder.makeShapeObsolete();
								calculatedCylinder.fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);
								calculatedCylinder.fireEventSpecificDataModified(false);
							}
						} else
							sideDone[iSide] = true;
					}
				}
			}
		}
		
		// computeFitResults receives the same point sources, exclusion volumes, mask and node map
		// as the stretch itself.
		RvMeanSquareFitParameters fitResults = (calculatedCylinder == null) ? null
				: calculatedCylinder.computeFitResults(
				spatialIndexingHelpers, outsideTheseVolumes, bFilteredWithMask, mask,
				temporarilyLoadedOctreeNodes, searchPointsNbAncestorsFromLeaf);
		
		return fitResults;
	}
	
	/**
	 * Standalone check of circle-line detection on synthetic data. A 4 by 4 grid of vertical
	 * cylinders, one unit apart and four units tall, is sampled with radial noise, using random
	 * radii between rmin and rmax. Circles are then searched in horizontal slices along Z, and
	 * straight lines of same-radius centres become cylinders. No project is involved (project
	 * stays null), and debug output goes to the folder created below.
	 */
	public static void main(String[] args) {
		double step = 1.0F;
		double nbStepsX = 4.0;
		double nbStepsY = 4.0;
		double nbStepsZ = 4.0;
		double rmin = 0.02;
		double rmax = 0.4;
		double voxelSize = 0.003;
		double coordPrecision = 0.001;
		
		Path path = Paths.get("c:", "tmp", "RvAlgoCylinderDetection");
		RvUtilFile.ensureFolderExists(path);
		
		String algoResultDirectory = path.toString();
		// A fixed seed of 0 makes the radii and points the same on every run.
		Random randGen = new Random(0);
		
		RvProject project = null;
		
		Rvlog.logger.debug("Génération du nuage...");
		
		List<IRvSpatialIndexingRecord> pointCloud = new ArrayList<IRvSpatialIndexingRecord>();
		Vector3d axis = new Vector3d(0.0, 0.0, 1.0);
		
		for (int ix = 0; ix < nbStepsX; ix++) {
			for (int iy = 0; iy < nbStepsY; iy++) {
				Point3d C1 = new Point3d(ix * step, iy * step, 0.0F);
				Point3d C2 = new Point3d(ix * step, iy * step, nbStepsZ * step);
				double r = rmin + randGen.nextDouble() * (rmax - rmin);
				Rvlog.logger.debug("Created cylinder : C1 = " + C1 + ", " + "C2 = " + C2 + ", R = " + r);
				List<IRvSpatialIndexingRecord> pointsThisCyl = new ArrayList<IRvSpatialIndexingRecord>();
				
				RvCartesianSystem cartesian = new RvCartesianSystem();
				cartesian.setVerticalAxis(axis, false);
				cartesian.setOrigin(RvUtilGeom.centre(C1, C2));
				
				double h = RvUtilGeom.distance(C1, C2);
				double bodySurface = (2.0 * Math.PI * r * h);
				double voxelSurface = voxelSize * voxelSize;
				// The point count gives one point per voxel-sized patch of lateral area. Example:
				// r = 0.1 and h = 4 give 2.513 / 0.000009, about 279,000 points.
				int nbPointsBody = (int) (bodySurface / voxelSurface);
				for (int i = 0; i < nbPointsBody; i++) {
					double angle = randGen.nextDouble() * 2.0 * Math.PI;
					// Heights are uniform over the cylinder's length around its centre, and the
					// radius carries noise of at most ±coordPrecision / 2.
					double height = (randGen.nextDouble() - 0.5F) * h;
					double uncertaintyR = (randGen.nextDouble() - 0.5F) * coordPrecision;
					double radius = r + uncertaintyR;
					
					double cos = Math.cos(angle);
					double sin = Math.sin(angle);
					
					double xloc = radius * cos;
					double yloc = radius * sin;
					double zloc = height;
					
					double x = cartesian.getGlobalX(xloc, yloc, zloc);
					double y = cartesian.getGlobalY(xloc, yloc, zloc);
					double z = cartesian.getGlobalZ(xloc, yloc, zloc);
					
					pointsThisCyl.add(new IRvSpatialIndexingRecord.SimpleCoord3D(x, y, z));
				}
				
				if (!RvUtil.isNullOrEmpty(pointsThisCyl)) {
					pointCloud.addAll(pointsThisCyl);
				}
			}
		}
		
		Rvlog.logger.debug("Nb points total : " + pointCloud.size());
		
		Rvlog.logger.debug("Détection des  cercles par palier...");
		
		double sliceSize = 0.1;
		double sliceInterval = 0.1;
		// Passed as the rupture threshold of computeAndGetCandidateLines: five slice intervals,
		// which is 0.5 here.
		double ruptureThreshold = 5.0F * sliceInterval;
		double circleSearchCellSize = 0.003;
		double radiusMin = 0.01;
		double radiusMax = 1.0F;
		
		RvBoundingBox octreeBB = new RvBoundingBox();
		octreeBB.add(pointCloud);
		
		// Each axis is split into its box extent divided by the interval, and every axis must give
		// more than one slice, otherwise the run stops with an error. The Z extent here is just
		// under 4, which gives close to 40 slices.
		int nbSliceX = (int) (octreeBB.lengthX() / sliceInterval);
		int nbSliceY = (int) (octreeBB.lengthY() / sliceInterval);
		int nbSliceZ = (int) (octreeBB.lengthZ() / sliceInterval);
		if (nbSliceX > 1 && nbSliceY > 1 && nbSliceZ > 1) {
			Point3d bbCenter = octreeBB.center();
			Point3d C = new Point3d();
			
			// For each axis index, these tables hold a departure point (at the box minimum on that
			// axis and the box centre on the others), the slice normal N, the in-plane U and V
			// axes and the window sizes. Each (U, V, N) triple is a right-handed ordering of X, Y
			// and Z.
			Point3d departsPerAxis[] = new Point3d[3];
			departsPerAxis[0] = new Point3d(octreeBB.min().x, bbCenter.y, bbCenter.z);
			departsPerAxis[1] = new Point3d(bbCenter.x, octreeBB.min().y, bbCenter.z);
			departsPerAxis[2] = new Point3d(bbCenter.x, bbCenter.y, octreeBB.min().z);
			
			int[] nbSlicesPerAxis = new int[3];
			nbSlicesPerAxis[0] = nbSliceX;
			nbSlicesPerAxis[1] = nbSliceY;
			nbSlicesPerAxis[2] = nbSliceZ;
			
			Vector3d[] axisUPerAxis = new Vector3d[3];
			axisUPerAxis[0] = RvUtilGeom.axisY();
			axisUPerAxis[1] = RvUtilGeom.axisZ();
			axisUPerAxis[2] = RvUtilGeom.axisX();
			
			Vector3d[] axisVPerAxis = new Vector3d[3];
			axisVPerAxis[0] = RvUtilGeom.axisZ();
			axisVPerAxis[1] = RvUtilGeom.axisX();
			axisVPerAxis[2] = RvUtilGeom.axisY();
			
			Vector3d[] axisNPerAxis = new Vector3d[3];
			axisNPerAxis[0] = RvUtilGeom.axisX();
			axisNPerAxis[1] = RvUtilGeom.axisY();
			axisNPerAxis[2] = RvUtilGeom.axisZ();
			
			Vector3d[] dimensionsPerAxis = new Vector3d[3];
			dimensionsPerAxis[0] = new Vector3d(octreeBB.lengthY(), octreeBB.lengthZ(), sliceSize);
			dimensionsPerAxis[1] = new Vector3d(octreeBB.lengthZ(), octreeBB.lengthX(), sliceSize);
			dimensionsPerAxis[2] = new Vector3d(octreeBB.lengthX(), octreeBB.lengthY(), sliceSize);
			
			String[] prefixPerAxis = new String[3];
			prefixPerAxis[0] = "X_";
			prefixPerAxis[1] = "Y_";
			prefixPerAxis[2] = "Z_";
			
			Map<Integer, List<RvCylinderSearchResult>> listCentersPerStepToAnalyze = new HashMap<Integer, List<RvCylinderSearchResult>>();
			List<RvGenericCylinderItem> cylindersFound = new ArrayList<RvGenericCylinderItem>();
			for (int iAxe = 0; iAxe < 3; iAxe++) {
				// Only the Z index is processed, so the slices are horizontal, across the vertical
				// test cylinders.
				if (iAxe == 2) {
					Vector3d n = axisNPerAxis[iAxe];
					List<List<RvCircleSearchElement>> listCentersPerStepThisAxis = new ArrayList<List<RvCircleSearchElement>>();
					for (int i = 0; i < nbSlicesPerAxis[iAxe]; i++) {
						// Slice i starts i × sliceInterval beyond the departure point along n.
						C = RvUtilGeom.additionne(departsPerAxis[iAxe], n, i * sliceInterval);
						RvCartesianSystem cartesian = new RvCartesianSystem();
						cartesian.setOrigin(C);
						cartesian.setAxis(axisUPerAxis[iAxe], axisVPerAxis[iAxe], false, false);
						
						// The search window is 1.2 times the box extent in U and V (twice 0.6),
						// centred on the slice origin, which is the box centre in those
						// directions.
						double halfLengthU = 0.6 * dimensionsPerAxis[iAxe].x;
						double halfLengthV = 0.6 * dimensionsPerAxis[iAxe].y;
						double halfLengthN = 0.50F * dimensionsPerAxis[iAxe].z;
						
						String seedCirclePrefix = prefixPerAxis[iAxe] + (i + 1);
						
						RvCircleSearchResult resultMgr = RvCircleSearchResult.findCirclesInClippingPolygon(cartesian, 2.0F * halfLengthU, 2.0F * halfLengthV, project,
								pointCloud, RvAlgoSettings.circleScoreThreshold, 0.0F, 0.0F,
								algoResultDirectory, seedCirclePrefix, true,
								null, circleSearchCellSize, sliceSize, radiusMin, radiusMax,
								RvAlgoSettings.circleSearchNbPointsMin);
						
						// Slices with no circle are left out, so positions in this list do not
						// match slice indices.
						if ((resultMgr != null) && (!RvUtil.isNullOrEmpty(resultMgr.circlesFound))) {
							listCentersPerStepThisAxis.add(resultMgr.circlesFound);
						}
					}
					
					{
						// Lines must be straight and keep the same radius;
						// obliqueAngularThresholdCos is passed as the angular threshold.
						boolean bWithSameRadius = true;
						boolean bSearchForStraitLines = true;
						List<List<RvCircleSearchElement>> candidateLinesThisAxis = RvCircleSearchResult.computeAndGetCandidateLines(
								listCentersPerStepThisAxis,
								RvAlgoSettings.obliqueAngularThresholdCos,
								ruptureThreshold, bWithSameRadius, bSearchForStraitLines
						);
						
						if (!RvUtil.isNullOrEmpty(candidateLinesThisAxis)) {
							Rvlog.logger.debug(prefixPerAxis[iAxe] + " : found " + candidateLinesThisAxis.size() + " candidate lines");
							int ctr = 0;
							Iterator<List<RvCircleSearchElement>> itLines = candidateLinesThisAxis.iterator();
							while (itLines.hasNext()) {
								List<RvCircleSearchElement> line = itLines.next();
								ctr++;
								// Only a line's first and last circles define the cylinder; the
								// inner circles serve only to build the line.
								RvCircleSearchElement centerInfo1 = line.get(0);
								RvCircleSearchElement centerInfo2 = line.get(line.size() - 1);
								RvGenericCylinderItem cyl = new RvGenericCylinderItem(null, project);
								
								cyl.name(prefixPerAxis[iAxe] + ctr, false);
								Point3d C1 = new Point3d(centerInfo1.cx(), centerInfo1.cy(), centerInfo1.cz());
								Point3d C2 = new Point3d(centerInfo2.cx(), centerInfo2.cy(), centerInfo2.cz());
								// The radius is the mean of the two end circles' radii. Example:
								// radii 0.20 and 0.22 give 0.21.
								double R = 0.50F * (centerInfo1.r + centerInfo2.r);
								cyl.set_DUM(C1, C2, R);
								cyl.doneCreating_DUM();
								cylindersFound.add(cyl);
								
								Rvlog.logger.debug("Found cylinder : " + "C1 = " + RvUtil.getStringCoordinates(C1.x, C1.y, C1.z, ", ") + ", "
										+ "C2 = " + RvUtil.getStringCoordinates(C2.x, C2.y, C2.z, ", ") + ", " + "R = "
										+ RvUtil.getStringDistance(Double.valueOf(R)));
							}
						}
					}
				}
			}
			
			Rvlog.logger.debug("DONE");
		} else {
			Rvlog.logger.error("Can't process : at least 1 axis cannot be divided in 2 slices");
			return;
		}
	}
	
	/**
	 * The seed search that detectCylinderBody calls. It follows the same pivot, circle,
	 * region-growth and fitting steps as detectCylinderSeed and returns the same kind of result,
	 * or null.
	 */
	public static RvCylinderSearchResult detectCylinderSeed_NEW(RvAlgoDetectionHelperCylinder helper,
			List<RegionContainer> outsideTheseVolumes,
			boolean bFilteredWithMask,
			int mask,
			RvGroupStructureNode parentGsNode,
			double searchVolumeSize,
			double circleSearchCellSize,
			double circleSearchThickness,
			double cylinderLengthAllowedMinForSeed,
			Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes,
			int searchPointsNbAncestorsFromLeaf
	) {

		final double pivotOffsetFromCylinderTolerance = 1e-2;
		RvProject destProject = parentGsNode != null ? parentGsNode.getRelatedProject() : null;
		RvDE activeDE = (destProject != null) ? destProject.getDE() : null;
		RvGroupStructure activeGroupStructure = (destProject != null) ? destProject.getGroupStructure() : null;

		final boolean bImposedBoundaries = (helper.imposedBoundaryC1 != null && helper.imposedBoundaryC2 != null);
		
		RvMeshItem meshItem = null;

		Vector3d[] searchAxesInDestProject = null;

		if (helper.imposedSearchAxis != null) {
			Vector3d imposedAxis_copy = RvProjectManager.getVector(helper.imposedSearchAxis, helper.imposedSearchAxisRefProject, destProject);
			RvUtilGeom.magnetizeNormal(imposedAxis_copy);
			searchAxesInDestProject = new Vector3d[1];
			searchAxesInDestProject[0] = imposedAxis_copy;
		}

		Point3d[] searchPivots = null;
		Point3d imposedC1InDestProject = bImposedBoundaries ? RvProjectManager.getPoint(helper.imposedBoundaryC1, helper.imposedBoundaryC1RefProject, destProject) : null;
		Point3d imposedC2InDestProject = bImposedBoundaries ? RvProjectManager.getPoint(helper.imposedBoundaryC2, helper.imposedBoundaryC2RefProject, destProject) : null;
		Vector3d imposedUInDestProject = bImposedBoundaries ? RvUtilGeom.vecteurUnitaire(imposedC1InDestProject, imposedC2InDestProject) : null;

		if (helper.searchPivot == null) {
			if (bImposedBoundaries) {
				Point3d C1InDestProject = imposedC1InDestProject;
				Point3d C2InDestProject = imposedC2InDestProject;
				Vector3d uInDestProject = imposedUInDestProject;
				if (uInDestProject != null) {
					double segmentLength = RvUtilGeom.distance(C1InDestProject, C2InDestProject);

					// Example: a 0.45 segment with a 0.2 minimum gives 1 + 2 = 3 pivots at 0,
					// 0.225 and 0.45 from C1, before the nbSliceTryMaxAllowed cap applies.
					int nbTryMax = 1 + (int) ((float) segmentLength / cylinderLengthAllowedMinForSeed);

					int nbTrys = Math.min(nbTryMax, RvAlgoSettings.nbSliceTryMaxAllowed);
					double incr = nbTrys == 1 ? 0.0F : segmentLength / (nbTrys - 1);
					searchPivots = new Point3d[nbTrys];
					for (int i = 0; i < nbTrys; i++) searchPivots[i] = RvUtilGeom.additionne(C1InDestProject, uInDestProject, i * incr);
				} else {
					searchPivots = new Point3d[1];
					searchPivots[0] = C1InDestProject;
				}
			}
		} else {
			searchPivots = new Point3d[1];
			searchPivots[0] = RvProjectManager.getPoint(helper.searchPivot, helper.searchPivotRefProject, destProject);
		}

		if (searchPivots == null) {
			Rvlog.logger.debug("No search pivot indicated: can't do anything....");
			return null;
		}

		Point3d seedPivot = null;
		Point3d seedCenter = null;
		Vector3d seedAxis = null;
		double seedRadius = 0.0F;

		if (helper.algoResultDirectory != null) RvUtil.deletePrefixedFiles(helper.algoResultDirectory, "SEED_CIRCLE_", true);

		
		Rvlog.logger.debug("Analyzing each pivot (" + searchPivots.length + ")");
		RvCircleSearchElement circleFoundInfoTab[] = new RvCircleSearchElement[searchPivots.length];

		for (int iPivot = 0; iPivot < searchPivots.length; iPivot++) {

			if (RvProgressBar.isActionCancelled(helper.progressBar)) { return null; }

			circleFoundInfoTab[iPivot] =
					RvAlgoCircleDetection.tryFindCircleAttachedToThisPoint(
							searchPivots[iPivot],
							searchAxesInDestProject,
							searchVolumeSize,
							circleSearchCellSize,
							circleSearchThickness,

							helper.circleSearchParam,

							destProject,
							helper.getSpatialIndexingHelpers(),
							outsideTheseVolumes,
							bFilteredWithMask,
							mask,
							helper.algoResultDirectory,
							"SEED_CIRCLE_" + iPivot,
							true,
							temporarilyLoadedOctreeNodes,
							searchPointsNbAncestorsFromLeaf);
		}

		List<Integer> candidateCircleLst = RvCircleSearchResult.getCandidateCircleInfoList(circleFoundInfoTab);
		if (!RvUtil.isNullOrEmpty(candidateCircleLst)) {
			int iPivot = candidateCircleLst.get(0);
			RvCircleSearchElement circleFoundInfo = circleFoundInfoTab[iPivot];
			if (circleFoundInfo == null) {
				Rvlog.logger.error("No circle found!");
				return null;
			}
			
			seedCenter = new Point3d(circleFoundInfo.cx(), circleFoundInfo.cy(), circleFoundInfo.cz());
			seedRadius = circleFoundInfo.r;
			seedPivot = searchPivots[iPivot];
			if (candidateCircleLst.size() == 1) {
				Rvlog.logger.debug("Only 1 circle found");

				seedAxis = new Vector3d(circleFoundInfo.getCartesian().axisZ_double());
				seedAxis.normalize();
			} else {
				RvCircleSearchElement lastCircleFoundInfo = circleFoundInfoTab[candidateCircleLst.get(candidateCircleLst.size() - 1)];

				Point3d lastCenter = new Point3d(lastCircleFoundInfo.cx(), lastCircleFoundInfo.cy(), lastCircleFoundInfo.cz());
				seedAxis = RvUtilGeom.vecteurUnitaire(seedCenter, lastCenter);
				if (bImposedBoundaries) {
					Point3d myC1InDestProject = seedCenter;
					Point3d myC2InDestProject = lastCenter;
					double myRadius = 0.0F;
					for (int ind : candidateCircleLst) {
						RvCircleSearchElement cfi = circleFoundInfoTab[ind];
						myRadius += cfi.r;
					}
					// The radius is averaged over all candidate circles, not only the two used for
					// the axis.
					myRadius /= candidateCircleLst.size();
					RvCylinderSearchResult resultMgr = getCylinderSearchResult(myC1InDestProject, myC2InDestProject, myRadius, 
							destProject, helper.getSpatialIndexingHelpers(), outsideTheseVolumes, bFilteredWithMask, mask, temporarilyLoadedOctreeNodes, searchPointsNbAncestorsFromLeaf);
					if (resultMgr != null) {
						resultMgr.meshItem = meshItem;
						return resultMgr;
					}
				}
			}
		}

		RvDEItem aVolume = null;

		Point3d C1InDestProject = null;
		Point3d C2InDestProject = null;
		Point3d initialC1InDestProject = null;
		Point3d initialC2InDestProject = null;
		double initialRadius = 0.0F;

		double seedSearchDiameter = 0.2 * searchVolumeSize;

		if ((seedCenter != null) && (seedAxis != null) && (seedPivot != null)) {
			Rvlog.logger.debug("FOUND A PRETTY GOOD ESTIMATES FOR SEED : ");
			Rvlog.logger.debug("   seedCenter = " + seedCenter);
			Rvlog.logger.debug("   seedAxis = " + seedAxis);
			Rvlog.logger.debug("   seedRadius = " + seedRadius);

			initialC1InDestProject = RvUtilGeom.additionne(seedCenter, seedAxis, -cylinderLengthAllowedMinForSeed / 2.0F);
			initialC2InDestProject = RvUtilGeom.additionne(seedCenter, seedAxis, cylinderLengthAllowedMinForSeed / 2.0F);
			initialRadius = seedRadius;

			aVolume = (RvDEItem) new RvGenericCylinderItem(null, destProject);

			if (bImposedBoundaries) {
				Vector3d CC1InDestProject = RvUtilGeom.vecteur(seedCenter, imposedC1InDestProject);
				double scal1 = RvUtilGeom.produitScalaire(CC1InDestProject, seedAxis);
				Vector3d CC2InDestProject = RvUtilGeom.vecteur(seedCenter, imposedC2InDestProject);
				double scal2 = RvUtilGeom.produitScalaire(CC2InDestProject, seedAxis);
				C1InDestProject = RvUtilGeom.additionne(seedCenter, seedAxis, scal1);
				C2InDestProject = RvUtilGeom.additionne(seedCenter, seedAxis, scal2);
			} else {
				C1InDestProject = RvUtilGeom.additionne(seedCenter, seedAxis, -searchVolumeSize / 2.0);
				C2InDestProject = RvUtilGeom.additionne(seedCenter, seedAxis, searchVolumeSize / 2.0);
			}

			((RvGenericCylinderItem) aVolume).set_DUM(C1InDestProject, C2InDestProject, 1.2 * seedRadius);
		} else {
			Rvlog.logger.debug("No circle found -> trying to find something at 1st pivot neighborhood (area size : " + seedSearchDiameter + ")");
			seedPivot = searchPivots[0];

			aVolume = (RvDEItem) new RvSphereItem(null, destProject);
			((RvSphereItem) aVolume).setCenter(seedPivot, destProject, false);
			((RvSphereItem) aVolume).setRadius(0.50F * seedSearchDiameter, false);
		}

		if (aVolume == null) {
			return null;
		}

		aVolume.doneCreating_DUM();
		aVolume.name("SEARCH CYLINDER", false);

		List<RegionContainer> insideTheseVolumes = new ArrayList<RegionContainer>();
		insideTheseVolumes.add(new ClippingContainer(aVolume));

		List<IRvSpatialIndexingRecord> neighborsInDestProject = RvUtilPointCloud.getPoints(insideTheseVolumes, helper.getSpatialIndexingHelpers(), outsideTheseVolumes, destProject, searchPointsNbAncestorsFromLeaf,
				bFilteredWithMask, mask, null, 0, IRvSpatialIndexingRecord.Coord3D::new, temporarilyLoadedOctreeNodes);
		
		Rvlog.logger.debug("Nb points in search volume : " + (neighborsInDestProject != null ? neighborsInDestProject.size() : 0));

		if (RvUtil.isNullOrEmpty(neighborsInDestProject)) {
			Rvlog.logger.debug("No point found in the neighborhood");
			return null;
		}

		double searchRange = 0.50F * seedSearchDiameter;
		// searchRange is 0.1 × searchVolumeSize; without an occupied cell that close to the pivot
		// there is no region to grow.
		RvVoxelGrid griddedLocalPointCloudInDestProject = new RvVoxelGrid(100, 0.01F, neighborsInDestProject, destProject);
		IRvVoxel pivotCellInDestProject = griddedLocalPointCloudInDestProject.getClosestNonEmptyCell(seedPivot.x, seedPivot.y, seedPivot.z, searchRange);
		if (pivotCellInDestProject == null) {
			Rvlog.logger.debug("No pivot form available");
			return null;
		}

		RvVoxelRegionGrowthResult processMgr = new RvVoxelRegionGrowthResult(griddedLocalPointCloudInDestProject, pivotCellInDestProject);
		RvCylinderSearchResult bestFitSeedMgr = new RvCylinderSearchResult();
		Point3d bestC1InDestProject = null;
		Point3d bestC2InDestProject = null;
		RvMeanSquareFitParameters bestResult = null;
		RvMeanSquareFitParameters firstAcceptableResult = null;
		RvMeanSquareFitParameters bestResultSoFar = null;
		int firstACceptableResultIter = 0;
		int bestResultSoFarIter = 0;
		int nbPtsSoFar = 0;
		boolean bFound = false;
		boolean bDone = false;

		RvBoundingBox BBInDestProject = new RvBoundingBox();
		List<IRvSpatialIndexingRecord> lesPointsCourantsInDestProject = new ArrayList<IRvSpatialIndexingRecord>();
		List<IRvSpatialIndexingRecord> lesNouveauxPointsInDestProject = new ArrayList<IRvSpatialIndexingRecord>();
		List<IRvVoxel> formCellExtensions = new ArrayList<IRvVoxel>();

		int iter = 0;
		while (!bDone) {

			if (RvProgressBar.isActionCancelled(helper.progressBar)) { return null; }

			List<IRvVoxel> newFormCells = processMgr.doRegionGrowth(RvAlgoSettings.regionGrowthNbPointsIncr);
			boolean bEverythingAlreadyProcessed = processMgr.cannotGrowAnymore();

			if (bEverythingAlreadyProcessed) {
				bDone = true;
				break;
			}

			if (newFormCells != null) {
				formCellExtensions.addAll(newFormCells);
				Iterator<IRvVoxel> itForm = newFormCells.iterator();
				while (itForm.hasNext()) {
					IRvVoxel cell = itForm.next();
					List<IRvSpatialIndexingRecord> pts = cell.getPoints();
					if (pts != null) {
						lesNouveauxPointsInDestProject.addAll(pts);
					}
				}
			}

			int nbPtsNow = nbPtsSoFar + lesNouveauxPointsInDestProject.size();

			// Refits are batched, so region points reach the fit only once the pending buffer
			// exceeds nbPtsMinForRecalculusFitting.
			if (nbPtsNow > nbPtsSoFar + RvAlgoSettings.nbPtsMinForRecalculusFitting) {
				nbPtsSoFar = nbPtsNow;

				lesPointsCourantsInDestProject.addAll(lesNouveauxPointsInDestProject);
				BBInDestProject.add(lesNouveauxPointsInDestProject);
				lesNouveauxPointsInDestProject.clear();

				iter++;
				RvCylinderSearchResult improvedFitSeedMgr = searchBestFitSeed(lesPointsCourantsInDestProject, BBInDestProject, initialC1InDestProject, initialC2InDestProject, initialRadius, helper.circleSearchParam.getRadiusAllowedMin(), helper.circleSearchParam.getRadiusAllowedMax(), cylinderLengthAllowedMinForSeed, bestFitSeedMgr);

				if (improvedFitSeedMgr == null) {
					continue;
				}

				bestResult = improvedFitSeedMgr.bestResultSoFar;
				bestC1InDestProject = improvedFitSeedMgr.C1;
				bestC2InDestProject = improvedFitSeedMgr.C2;
				bestFitSeedMgr = improvedFitSeedMgr;

				boolean bFoundWhatWeWereLookingFor = false;

				if (firstAcceptableResult == null) {
					firstAcceptableResult = bestResult;
					bestResultSoFar = firstAcceptableResult;
					firstACceptableResultIter = iter;
					bestResultSoFarIter = iter;
				} else if (bestResult.getScore() < bestResultSoFar.getScore()) {
					bestResultSoFar = bestResult;
					bestResultSoFarIter = iter;
				}

				initialC1InDestProject = bestC1InDestProject;
				initialC2InDestProject = bestC2InDestProject;

				double[] initialParams = bestResult.getParameters();
				initialRadius = (double) (float) initialParams[4];

				if ((iter > firstACceptableResultIter + RvAlgoSettings.nbIterMinFollowingAFirstAcceptableResult) || (iter >= RvAlgoSettings.nbRecalculusFittingAllowedMax)) {
					bFoundWhatWeWereLookingFor = true;
				}

				if (bFoundWhatWeWereLookingFor) {
					bFound = true;
					bDone = true;
					break;
				}
			}
			if (bFound == true) {
				bDone = true;
				break;
			}
			if (iter > RvAlgoSettings.nbRecalculusFittingAllowedMax) {
				bDone = true;
				break;
			}
		}

		if ((bestResultSoFar == null) && (initialC1InDestProject != null) && (initialC2InDestProject != null)) {
			lesPointsCourantsInDestProject = neighborsInDestProject;
			bestC1InDestProject = new Point3d(initialC1InDestProject);
			bestC2InDestProject = new Point3d(initialC2InDestProject);

			bestResultSoFar = (RvMeanSquareFitParameters) new RvAlgoCylinderLevenbergMarquardt();
			bestResultSoFar.setParameters(RvAlgoCylinderLevenbergMarquardt.axisAndRadiusToStandardParameters(bestC1InDestProject, bestC2InDestProject, initialRadius));

			Vector3d initialAxisInDestProject = RvUtilGeom.vecteurUnitaire(bestC1InDestProject, bestC2InDestProject);
			double initialLength = RvUtilGeom.distance(bestC1InDestProject, bestC2InDestProject);

			short pointsActifs[] = new short[lesPointsCourantsInDestProject.size()];
			for (int i = 0; i < lesPointsCourantsInDestProject.size(); i++) {
				Point3f PInDestProject = lesPointsCourantsInDestProject.get(i).getCoords();
				double compAxis = RvUtilGeom.produitScalaire(PInDestProject.x - initialC1InDestProject.x, PInDestProject.y - initialC1InDestProject.y, PInDestProject.z - initialC1InDestProject.z,
						initialAxisInDestProject.x, initialAxisInDestProject.y, initialAxisInDestProject.z);

				pointsActifs[i] = ((compAxis > 0.0F) && (compAxis < initialLength)) ? (short) 1 : (short) 0;
			}

			double pointsScores[] = new double[lesPointsCourantsInDestProject.size()];

			bestResultSoFar.calculateMeanSquareFitResults(lesPointsCourantsInDestProject, pointsActifs);
			if (Double.isNaN(bestResultSoFar.getScore())) {
				Rvlog.logger.debug("INCREMENTAL FITTING DIDN'T WORK OUT (numerical exception) => plan B = we can't even accept because score is too poor : " + bestResultSoFar.getScore());
				return null;
			}
			Rvlog.logger.debug("INCREMENTAL FITTING DIDN'T WORK OUT => plan B = we use the seed circle information ");
		}

		if ((bestC1InDestProject != null) && (bestC2InDestProject != null)) {
			RvGenericCylinderItem itemPropositionInDestProject = new RvGenericCylinderItem(null, destProject);

			double[] bestParamsSoFar = bestResultSoFar.getParameters();
			itemPropositionInDestProject.set_DUM(bestC1InDestProject, bestC2InDestProject, (float) bestParamsSoFar[4]);
			itemPropositionInDestProject.applyStandardParameters(bestParamsSoFar, bestC1InDestProject, bestC2InDestProject);

			Point3d C1 = itemPropositionInDestProject.getCenter_double(0, false);
			Point3d C2 = itemPropositionInDestProject.getCenter_double(1, false);
			double r = 0.5F * itemPropositionInDestProject.getDiameter(false);
			
			double ratioCouvertureThreshold = 0.05;			
			double meanPointArea = RvAlgoSettings.distanceMoyenneEntrePoints * RvAlgoSettings.distanceMoyenneEntrePoints;
			double totalSurface = (2.0 * Math.PI * r * itemPropositionInDestProject.getHeight(false));
			int totalEquivalentPoints = (int) (totalSurface / meanPointArea);
			int nbPtsOnTheSurface = 0;
			for (IRvSpatialIndexingRecord rec : lesPointsCourantsInDestProject) {
				double d = itemPropositionInDestProject.distanceToSigned_raw(rec.getCoordsD());
				if (Math.abs(d) < RvAlgoSettings.acceptableFitDistance) {
					nbPtsOnTheSurface++;
				}
			}
			double ratioCouverture = (double) nbPtsOnTheSurface / (double) totalEquivalentPoints;

			// The absolute signed distance is tested, so a pivot slightly inside or slightly
			// outside the surface is treated alike.
			for (Point3d P : searchPivots) {
				double distFromCyl = RvAlgoCylinderLevenbergMarquardt.distanceToInfiniteCylinder(P.x, P.y, P.z, C1.x, C1.y, C1.z, C2.x, C2.y, C2.z, r);
				if (Math.abs(distFromCyl) > pivotOffsetFromCylinderTolerance) {
					Rvlog.logger.debug("Found a cylinder, but at least 1 pivot is not on the surface (distance is ) " + distFromCyl + "m) => we don't accept this proposition (sorry...)");
					return null;
				}
			}

			double bestRadiusSoFar = bestResultSoFar.getParameters()[4];
			Rvlog.logger.debug("FOUND OUR CYLINDER SEED ! RADIUS = " + (float) bestRadiusSoFar + ", SCORE = " + bestResultSoFar.getScore());

			Vector3d axisInDestProject = itemPropositionInDestProject.getAxis_double(false);

			Rvlog.logger.debug("L'axe trouvé est : " + axisInDestProject);

			boolean bWasMagnetized = RvUtilGeom.magnetizeNormal(axisInDestProject);
			if ((bWasMagnetized == true) && (!RvUtil.isNullOrEmpty(lesPointsCourantsInDestProject))) {
				Rvlog.logger.debug("L'axe est magnétisable : " + axisInDestProject + " => on essaie de voir si on peut prendre cet axe. Score actuel : " + bestResultSoFar.getScore());
				
				Point3d C2_corrInDestProject = RvUtilGeom.additionne(bestC1InDestProject, axisInDestProject, itemPropositionInDestProject.getHeight(false));

				double oldScore = bestResultSoFar.getScore();
				RvMeanSquareFitParameters magnetizedResult = doLevenbergMarquardt(bestC1InDestProject, C2_corrInDestProject, 0.5F * itemPropositionInDestProject.getDiameter(false), lesPointsCourantsInDestProject, false);

				double magnetizedRadius = (magnetizedResult != null) ? magnetizedResult.getParameters()[4] : 0.0;
				
				if ((magnetizedResult != null) && (magnetizedResult.getScore() < RvAlgoSettings.acceptableFitScore) && (helper.circleSearchParam.isValidCircle(magnetizedRadius))) {
					bestResultSoFar = magnetizedResult;
					bestRadiusSoFar = magnetizedRadius;
					itemPropositionInDestProject.applyStandardParameters(bestResultSoFar.getParameters(), bestC1InDestProject, bestC2InDestProject);
					Rvlog.logger.debug("   -> on obtient un score acceptable avec l'axe magnétisé. Nouveau score : " + bestResultSoFar.getScore());
				}
			}

			itemPropositionInDestProject.doneCreating_DUM();
			
			{
				RvCylinderSearchResult resultMgr = new RvCylinderSearchResult();
				resultMgr.C1 = bestC1InDestProject;
				resultMgr.C2 = bestC2InDestProject;
				resultMgr.itemProposition = itemPropositionInDestProject;
				resultMgr.meshItem = meshItem;
				resultMgr.bestResultSoFar = bestResultSoFar;
				return resultMgr;
			}
		}
		return null;
	}
	
	/**
	 * Stretches both ends in place like doStretchIncremental, but with a probe of fixed length and
	 * radial distances computed directly in the end frame. The thresholds are scaled from the
	 * radius and bin width, and short gaps are tolerated: the near-point test must fail on five
	 * windows in a row. doStretchCylinder performs each move.
	 */
	public static RvMeanSquareFitParameters doStretchIncremental_NEW(RvGenericCylinderItem calculatedCylinder,
			List<RegionContainer> outsideTheseVolumes,
			List<RvSpatialIndexingHelper> spatialIndexingHelpers,
			RvAlgoCircleSearchParameters circleSearchParams,
			boolean bFilteredWithMask,
			int mask,
			boolean bUpdateDEOnTheFly,
			Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes,
			int searchPointsNbAncestorsFromLeaf,
			RvProgressBar progressBar
	) {
		
		if (calculatedCylinder == null) {
			Rvlog.logger.error("Unable to process: calculatedCylinder is null");
			return null;
		}
		
		RvProject refProject = calculatedCylinder.getRelatedProject();
		
		boolean[] sideDone = new boolean[2];
		
		while (!sideDone[0] || !sideDone[1]) {
			for (int iSide = 0; iSide < 2; iSide++) {

				if (RvProgressBar.isActionCancelled(progressBar)) return null;

				if (!sideDone[iSide]) {
					Point3d C1 = calculatedCylinder.getCenter_double(0, false);
					Point3d C2 = calculatedCylinder.getCenter_double(1, false);
					double radius = 0.5F * calculatedCylinder.getDiameter(false);
					
					Vector3d axis = calculatedCylinder.getAxis_double(false);
					
					Point3d C = (iSide == 0) ? C1 : C2;
					Vector3d extendsTo = (iSide == 0) ? new Vector3d(-axis.x, -axis.y, -axis.z) : new Vector3d(axis);
					double radiusInflated = radius * RvAlgoSettings.radiusInflateRatio;
					
					RvCartesianSystem cart = new RvCartesianSystem();
					cart.setOrigin(C);
					cart.setVerticalAxis(extendsTo, false);
					
					// The probe spans extensionLength plus one full stop window. Example:
					// extensionLength 0.5 with a step of 0.02 and a 5-bin window gives 0.6.
					final double petiteExtension = RvAlgoSettings.extensionLength + RvAlgoSettings.stretchActionHistoStep * RvAlgoSettings.stretchActionNbStepsStopCriteria;
					Point3d C_fullExtension = RvUtilGeom.additionne(C, extendsTo, petiteExtension);
					
					RvGenericCylinderItem incrementalEmbeddingCylinder = new RvGenericCylinderItem(null, refProject);
					incrementalEmbeddingCylinder.set_DUM(C, C_fullExtension, radiusInflated);
					incrementalEmbeddingCylinder.doneCreating_DUM();
					
					{
						List<RegionContainer> insideTheseVolumes = new ArrayList<RegionContainer>();
						insideTheseVolumes.add(new ClippingContainer(incrementalEmbeddingCylinder));
						List<IRvSpatialIndexingRecord> allPointsInsideIncrementalEmbeddingCylinder = RvUtilPointCloud.getPoints(insideTheseVolumes,
								spatialIndexingHelpers, outsideTheseVolumes, refProject, searchPointsNbAncestorsFromLeaf,
								bFilteredWithMask, mask, null, 0, IRvSpatialIndexingRecord.Coord3D::new, temporarilyLoadedOctreeNodes);
						
						if (!RvUtil.isNullOrEmpty(allPointsInsideIncrementalEmbeddingCylinder)) {
							
							final double deltaR = (RvAlgoSettings.ratioCylinderRadiusNeighborhood * radius);
							final double histoStep = RvAlgoSettings.stretchActionHistoStep;
							// The bin count covers the fixed probe length, whatever the data's
							// reach. Example: a 0.6 probe in 0.02 bins gives about 30 bins, so
							// with a 5-bin window the windows start at 0 through 24.
							final int histoSize = (int)(petiteExtension / histoStep);
							
							RvHistogram pointsInsideHistogram = new RvHistogram(histoSize, histoStep, 0.0F);
							RvHistogram pointsCloseToTheCylinderHistogram = new RvHistogram(histoSize, histoStep, 0.0F);
							
							for (IRvSpatialIndexingRecord record : allPointsInsideIncrementalEmbeddingCylinder) {
								Point3d P = record.getCoordsD();
								double xcart = cart.getLocalX(P);
								double ycart = cart.getLocalY(P);
								double zcart = cart.getLocalZ(P);
								// Radial distance from the local Z axis minus the radius: negative
								// inside the pipe, positive outside. Points more than deltaR
								// outside are ignored.
								double dSignee = Math.sqrt(xcart * xcart + ycart * ycart) - radius;

								if (dSignee < -deltaR) {
									pointsInsideHistogram.addRecord(zcart);
								} else if (dSignee < deltaR) {
									pointsCloseToTheCylinderHistogram.addRecord(zcart);
								}
							}
							
							
							int stopIndex = -1;
							
							// The near-point threshold scales a base of 100 points by bin width
							// over 0.01 and by diameter over 0.1. Example: 0.02 bins and a 0.05
							// radius give 2 × 1 × 100 = 200 near points per window, while more
							// than 400 inside points stop the stretch.
							double nbPointsThreshold_L1cmxD10cm = 100.0;
							double ratioL = histoStep / 0.01;
							double ratioD = 2.0 * radius / 0.1;
							double nbPointsThreshold = ratioL * ratioD * nbPointsThreshold_L1cmxD10cm;
							
							// These track the current run of windows with too few near points and
							// the window where that run began.
							int nbConsecutiveStepsNoMatchThreshold = 5;
							int nbConsecutiveStepsNoMatch = 0;
							int indexFirstStepNoMatch = -1;

							int incr = RvAlgoSettings.stretchActionNbStepsStopCriteria;
							int nbSteps = histoSize - incr;
							for (int k = 0; k < nbSteps; k++) {
								int nbPointsCloseToThisTinyRing = 0;
								int nbPointsInsideThisTinyRing = 0;
								
								for (int s = 0; s < incr; s++) {
									nbPointsCloseToThisTinyRing += (k + s < pointsCloseToTheCylinderHistogram.getHistoSize())
											? pointsCloseToTheCylinderHistogram.getHistoVal(k + s) : 0;
									
									nbPointsInsideThisTinyRing += (k + s < pointsInsideHistogram.getHistoSize()) ? pointsInsideHistogram.getHistoVal(k + s)
											: 0;
								}
								
								if (nbPointsCloseToThisTinyRing < nbPointsThreshold) {
									if (nbConsecutiveStepsNoMatch == 0) indexFirstStepNoMatch = k;
									nbConsecutiveStepsNoMatch++;
								} else {
									nbConsecutiveStepsNoMatch = 0;
									indexFirstStepNoMatch = -1;
								}
								
								// Too many inside points stop the stretch at this very window,
								// without waiting for a run.
								if (nbPointsInsideThisTinyRing > 2.0F * nbPointsThreshold) {
									Rvlog.logger.debug("ISIDE = " + iSide + ", stop at step " + k + " => nbPointsInside = " + nbPointsInsideThisTinyRing + " (>"
											+ nbPointsThreshold + ")");
									stopIndex = k;
									break;
								}
								// The miss counter resets on every matching window, so this stop
								// fires only on five windows in a row below threshold. The end is
								// then placed at indexFirstStepNoMatch, the first miss of that run.
								if (nbConsecutiveStepsNoMatch == nbConsecutiveStepsNoMatchThreshold) {
									Rvlog.logger.debug("ISIDE = " + iSide + ", stop at step " + k + " => nbPointsClose = " + nbPointsCloseToThisTinyRing + " (<"
											+ nbPointsThreshold + ")");
									stopIndex = indexFirstStepNoMatch;
									break;
								}
								// Reaching the last window during a run of misses stops at the
								// first miss of that run instead of extending to the full probe length.
								if ( (k == nbSteps - 1) && (indexFirstStepNoMatch != -1) ) {
									stopIndex = indexFirstStepNoMatch;
									break;
								}
							}
							
							// Example: a stop index of 7 with 0.02 bins moves the end 0.14 outward
							// and closes the side. No stop moves the end by histoSize - 1 bins and
							// keeps the side open with axis refinement.
							boolean bRefineAxis = false;
							int extensionIndex = stopIndex;
							if (extensionIndex == -1) {
								extensionIndex = histoSize - 1;
								bRefineAxis = true;
								
							} else
								sideDone[iSide] = true;
							
							double extension = extensionIndex * RvAlgoSettings.stretchActionHistoStep;
						
							
							//stretch cylinder and refine axis direction if required
							calculatedCylinder = doStretchCylinder(calculatedCylinder, iSide, extension, bRefineAxis, bUpdateDEOnTheFly,
									allPointsInsideIncrementalEmbeddingCylinder, circleSearchParams);
						} else
							sideDone[iSide] = true;
					}
				}
			}
		}
		
		RvMeanSquareFitParameters fitResults = (calculatedCylinder == null) ? null
				: calculatedCylinder.computeFitResults(
				spatialIndexingHelpers, outsideTheseVolumes, bFilteredWithMask, mask,
				temporarilyLoadedOctreeNodes, searchPointsNbAncestorsFromLeaf);
		
		return fitResults;
	}
	
	/**
	 * Moves end iSide outward along the axis by extension. With bRefineAxis, a circle searched in
	 * the plane at the new end, within 2 × the inflated radius, replaces that end when its radius
	 * is within tolerance, which also turns the axis. Inner fields are then recomputed, and shape
	 * and data events are fired when updating on the fly.
	 */
	private static RvGenericCylinderItem doStretchCylinder(RvGenericCylinderItem calculatedCylinder, int iSide, double extension, boolean bRefineAxis, boolean bUpdateDEOnTheFly, List<IRvSpatialIndexingRecord> allPointsInsideIncrementalEmbeddingCylinder, RvAlgoCircleSearchParameters circleSearchParams) {
		Point3d C1 = calculatedCylinder.getCenter_double(0, false);
		Point3d C2 = calculatedCylinder.getCenter_double(1, false);
		double radius = 0.5F * calculatedCylinder.getDiameter(false);
		
		Vector3d axis = calculatedCylinder.getAxis_double(false);
		
		Vector3d extendsTo = (iSide == 0) ? new Vector3d(-axis.x, -axis.y, -axis.z) : new Vector3d(axis);
		RvProject refProject = calculatedCylinder.getRelatedProject();
		double radiusInflated = radius * RvAlgoSettings.radiusInflateRatio;

		Point3d C_sideToExtend = (iSide == 0) ? C1 : C2;
		Point3d C_extended = RvUtilGeom.additionne(C_sideToExtend, extendsTo, extension);
		
		if (bRefineAxis) {
			RvCartesianSystem cartesianAtFullExtension = new RvCartesianSystem();
			cartesianAtFullExtension.setOrigin(C_extended);
			cartesianAtFullExtension.setVerticalAxis(extendsTo, false);
			RvCircleSearchElement circleFoundInfo = RvAlgoCircleDetection.tryFindCircleInApproxPlane(
					cartesianAtFullExtension, 2.0F * radiusInflated,
					2.0F * radiusInflated,
					null,
					refProject,
					allPointsInsideIncrementalEmbeddingCylinder,
					circleSearchParams,
					null, null, true,
					RvAlgoSettings.circleSearchCellSize, RvAlgoSettings.circleSearchThickness,
					RvAlgoSettings.circleScoreThreshold, 0.0F, Float.POSITIVE_INFINITY,
					RvAlgoSettings.circleSearchNbPointsMin);
			// A circle whose radius falls outside withinTolerance leaves the extended end on the
			// current axis.
			if ((circleFoundInfo != null)
					&& RvAlgoCircleDetection.withinTolerance(circleFoundInfo.r, radius)) {
				
				Point3d refinedCenterThisSide = new Point3d(circleFoundInfo.cx(),
						circleFoundInfo.cy(), circleFoundInfo.cz());
				
				C_extended = refinedCenterThisSide;
				Rvlog.logger.debug("Cylinder stretching : axis is refined");
			}
		}
		
		calculatedCylinder.setCenter_DUM(iSide, C_extended);
		calculatedCylinder.calculateInnerFields();
		
		if (bUpdateDEOnTheFly) {
			calculatedCylinder.makeShapeObsolete();
			calculatedCylinder.fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);
			calculatedCylinder.fireEventSpecificDataModified(false);
		}

		return calculatedCylinder;
	}
	
}
