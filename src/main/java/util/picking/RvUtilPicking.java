/*
 * Works out what lies under a mouse pixel in a 3D canvas: the reference element's vertices, edges
 * and faces, the nearest point-cloud point, and scene items hit by the pick ray.
 * getHoveredStructure collects item hits from the canvas octree support fields and a Java3D
 * PickCanvas, and sorts them by distance from the eye. It passes each hit through
 * getPickedContributorCoordinates_EXTENDED, which may magnetize the point, then settles between
 * the best contributor point and the cloud point using distance thresholds. Everything is returned
 * in a new RvPickingManager, from which getHoveredDEItem picks one item. The other helpers compare
 * elements, test pick results against a node and query a locator's cloud after moving a direction
 * between project systems.
 */
package util.picking;

import app.appstate.RvAppState.FrameType;
import app.de.RvDEElement;
import app.de.RvDENode;
import app.deitem.RvDEItem;
import app.project.RvProjectManager;

import io.project.IRvProject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import lombok.SneakyThrows;

import object.misc.RvPovItem;

import octree.IRvOctreeComponent;
import octree.RvPointCloudOctreeNode;

import org.jogamp.java3d.Node;
import org.jogamp.java3d.utils.picking.PickCanvas;
import org.jogamp.java3d.utils.picking.PickResult;

import pov.RvLocator;
import pov.RvPov;

import resource.RvDepthBuffer.DepthBufferPointQuality;

import rv3D.NotNull;
import rv3D.Nullable;

import tag.object.RvRFItem;
import tag.object.RvSegmentationItem;

import tuples.Matrices.Mat4d;
import tuples.Points.Point2f;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import util.gen.RvUtil;
import util.geom.RvUtilGeom;
import util.graphics.RvUtilJava3D;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.IRvSpatialIndexingRecord.Coord3D;
import util.logging.Rvlog;
import util.picking.RvPickPointInfo.UserDataType;
import util.profiling.RvProfiler.Averager;
import util.profiling.RvProfiler.Sample;

import view.gen.RvCanvas3D;
import view.gen.RvCanvas3DSupportFields;
import view.gen.RvPanel;
import view.gen.RvPanelStateManager;

/** static Utilities class to handle mouse picking. */
public class RvUtilPicking {
	
    /**
     * When true, getPickedStandardItems first asks the canvas support fields for octree picks and
     * merges them ahead of the Java3D pick results.
     */
    private static boolean USE_MODEL3D_OCTREE_FOR_PICKING = true;
    
	public static boolean bLegacy = false;
	public final static double pickRayDistanceToPivotMax = 10000.0;
	public final static double pickRayDistanceToPivotMin = 0.1;
	public final static float pickRayNeighborhoodRadius = 0.02f;
	public final static double pickRayNodeTinySizeLimit = 0.2;
	public final static double pickingOffsetThreshold = 0.1;
	public final static double pointPickingInfluenceAt1meterDistance = 0.005;
	public final static double pointCloudPickingDistanceToEyeThreshold = 0.005;
	public final static double pointCloudPickingPlanarDistanceThresholdAtOneMeter = 0.01;
	public final static int pointCloudPickingGranularityFastSearch = 10;
	public final static double pointCloudPickingVoxelSizeThreshold = 0.05;
	
	public final static int pointCloudPickingShapeCylinder = 1;
	public final static int pointCloudPickingShapeCone = 2;
	
	private static final boolean PROFILE = false;
	/**
	 * pick at point
	 * lance un jogamp PickCanvas::pickAllSorted
	 * @param x int
	 * @param y int
	 * @param pickCanvas canvas used for picking
	 * @return PickResult[], null if picking failed
	 */
	public static PickResult [] getPickResults(int x, int y, PickCanvas pickCanvas)
	{
		// This timestamp only feeds the debug duration log below.
		long timecode = System.currentTimeMillis();
		// The pick shape has to be moved to the pixel before picking, because pickAllSorted picks
		// from the canvas's current shape location.
		pickCanvas.setShapeLocation(x, y);
		PickResult [] res = null;
		try {
			// Java3D returns the hits sorted by distance from the pick origin, or null when
			// nothing is hit. An exception also leaves res null, so callers must handle null.
			res = pickCanvas.pickAllSorted();
			} catch (Exception e) {
				//nothing to do here
			}
		
		if(RvPanel.mousedebug) { Rvlog.logger.debug("getPickResults : " +String.valueOf(System.currentTimeMillis() - timecode)); }

		timecode = System.currentTimeMillis();
		
		return res;
	}
	
	// profiling averagers
	private static final Averager s_cloudTimes = Averager.make("hovered structure : cloud", 1000, false);
	/**
	 * Together with s_cloudTimes, this times its section through a Sample opened in
	 * try-with-resources, so the timing is closed even on an exception.
	 */
	private static final Averager s_itemTimes = Averager.make("hovered structure : items", 1000, false);

	//--------------------------------------------------------------------------
	/**
	 * Returns the most relevant item and point under the given pixel position.
	 * @param pixelPosX X pixel Position
	 * @param pixelPosY Y pixel Position
	 * @param  bAllowScannedPointPicking permet de choisir (true) ou non (false) de permettre l'accrochage sur les points du (des) nuage(s) de points
	 * @param bAllowPickingOnReferenceItem appelant peut choisir d'autoriser le picking sur lui meme 
	 * @param pickTolerance tolerance de picking du PICK RAY
	 * @return the picking manager filled with the results
	 */
	@SneakyThrows
	public static @NotNull  RvPickingManager getHoveredStructure(int pixelPosX, int pixelPosY, RvCanvas3D canvas
			, @Nullable RvDEElement element
			, boolean bAllowScannedPointPicking
			, boolean bAllowPickingOnReferenceItem
			, boolean bUseMagnetism
			, double magnestismRangeInPixels
			, double pickTolerance
			, IRvPointQualityFilter filterpointquality
			, boolean bReallyNeedAPointOfTheCloudIfExists
			)
	{
		// Mask filtering is off here: both values are passed unchanged to the panel's cloud
		// lookup.
		boolean bFilteredWithMask = false;
		int mask = 0;

		long startTimeMillis = System.currentTimeMillis();	//PERF
		
		// A new manager is made for each call and reset before any field is filled, so nothing
		// carries over from earlier picks.
		RvPickingManager outputPickingMgr = new RvPickingManager();
		outputPickingMgr.reset();

		RvPanel panelPossiblyNull = canvas.panel();
		RvPanelStateManager panelStateMgr = (panelPossiblyNull != null ? panelPossiblyNull.getStateManager() : null);
		// With ignoreEPC set on the panel's own manager, every item passes the depth test against
		// the cloud below, and the final cloud-over-contributor swap is skipped.
		outputPickingMgr.ignoreEPC = (panelStateMgr != null && panelStateMgr.pickManager.ignoreEPC);	//coupe l'EPC

		// The eye is the origin of every distance compared in this method.
		Point3d eyeInCommonSystem = canvas.getCameraCoordinates(null);

		// Ray parameters
		Vector3d lookAtDirectionInCommonSystem = new Vector3d();
			Point3d CInCommonSystem = new Point3d();
			Vector3d upInCommonSystem = new Vector3d();
			// The look-at direction is copied into pointAtDirectionInCommonSystem for the
			// overlay-vertex test.
			canvas.getLookAtParameters (lookAtDirectionInCommonSystem, CInCommonSystem, upInCommonSystem, null);
		Vector3d pointAtDirectionInCommonSystem = new Vector3d(lookAtDirectionInCommonSystem);
		
		RvPov pointOfView = canvas.getPointOfView();

		// VERIFY INFOS ON REFERENCE ITEM
		if (element != null) {
			// Vertices get a wider catch radius than edges and faces: a tolerance of 4 gives 6.
			double distanceThresholdPixVertex = 1.5*pickTolerance;
			//On vérifie d'abord si le curseur survole un vertex du graph
			int hoveredVertexInd = element.getHoveredVertexIndex(pixelPosX, pixelPosY, canvas, eyeInCommonSystem, distanceThresholdPixVertex);

			int hoveredSegmentInd = element.getHoveredEdgeIndex(pixelPosX, pixelPosY,canvas, eyeInCommonSystem, pickTolerance);
			
			int hoveredFaceInd = element.getHoveredFaceIndex(pixelPosX, pixelPosY, canvas, eyeInCommonSystem, pickTolerance);
			
			int hoveredOverlayVertexInd = element.getHoveredOverlayVertexIndex(pixelPosX, pixelPosY, pointOfView,canvas, eyeInCommonSystem, pointAtDirectionInCommonSystem, distanceThresholdPixVertex);
	
			// All four indices are stored as returned, whether or not they hit; this method gives
			// no meaning to a miss value.
			outputPickingMgr.pickedElementsConcernedItem.setFaceIndex(hoveredFaceInd);
			outputPickingMgr.pickedElementsConcernedItem.setEdgeIndex(hoveredSegmentInd);
			outputPickingMgr.pickedElementsConcernedItem.setVertexIndex(hoveredVertexInd);
			outputPickingMgr.pickedElementsConcernedItem.setOverlayVertexIndex(hoveredOverlayVertexInd);
			outputPickingMgr.pickedElementsConcernedItem.setSrcCanvas(canvas);
			if(RvPanel.mousedebug) { Rvlog.logger.debug("picked elements on reference item: " + outputPickingMgr.pickedElementsConcernedItem.toString()); }
		}

		//===GET CLOUD
		long timemilli = System.currentTimeMillis();
		RvPickPointInfo aRecordOfTheCloudInCommonSystem = null;
		// Without a panel there is no cloud record, so distToBestPointInTheCloud stays infinite.
		try(Sample s = s_cloudTimes.startAsync()) {
			aRecordOfTheCloudInCommonSystem = panelPossiblyNull != null ? panelPossiblyNull.getHoveredPointOfTheCloud(pixelPosX, pixelPosY,filterpointquality, bReallyNeedAPointOfTheCloudIfExists, bFilteredWithMask, mask, true) : null;
		}
		// Cloud lookups slower than 200 ms are logged as errors, tagged with the panel name.
		if(System.currentTimeMillis() - timemilli > 200)		//PERF
		{
			Rvlog.logger.error(((panelPossiblyNull != null ? panelPossiblyNull.customName() : "")) +" => getHoveredStructure : getHoveredPointOfTheCloud TOOK " +Rvlog.durationSinceMilli(timemilli));
		}
		
		timemilli = System.currentTimeMillis();
		// The cloud record is stored provisionally; later branches clear it whenever an item's
		// point wins.
		outputPickingMgr.setPickedPointFromCloudInfo(aRecordOfTheCloudInCommonSystem);
		outputPickingMgr.setPickedPointFromContributor(null);
		
		Point3d aPointOfTheCloudInCommonSystem =  (aRecordOfTheCloudInCommonSystem != null) ? aRecordOfTheCloudInCommonSystem.getPoint() : null;

		double distToBestPointInTheCloud = Double.POSITIVE_INFINITY;
		
		// While this stays infinite, any item with a picked point passes the depth test, since d <
		// infinity + threshold. An item without a point does not pass, because infinity < infinity
		// is false.
		if (aPointOfTheCloudInCommonSystem != null) distToBestPointInTheCloud = RvUtilGeom.distance(eyeInCommonSystem, aPointOfTheCloudInCommonSystem);

		// A PIXEL_SELECT record carrying a Point2f counts as a found point before any item is
		// examined. This also stops later candidates from overwriting pickedPointInCommonSystem in
		// the first-found step.
		if (aRecordOfTheCloudInCommonSystem != null
				&& aRecordOfTheCloudInCommonSystem.getUserDataType() == UserDataType.PIXEL_SELECT
				&& aRecordOfTheCloudInCommonSystem.getUserData() instanceof Point2f
				)
		{
			outputPickingMgr.foundPoint = true;
		}

		List<RvPickPointInfo> pickInfosOfTypeItem = new ArrayList<>();
		// A cloud hit whose detail is a segmentation item is copied with item and detail swapped.
		// The segmentation item then goes through the item loop like any other ITEM record.
		if (aRecordOfTheCloudInCommonSystem != null
				&& aRecordOfTheCloudInCommonSystem.getUserDataType() == RvPickPointInfo.UserDataType.OCTREE_CONTEXT
				&& aRecordOfTheCloudInCommonSystem.userDataDetail instanceof RvSegmentationItem) {
			
			RvPickPointInfo newInfo = new RvPickPointInfo(aRecordOfTheCloudInCommonSystem);	//copy of aRecordOfTheCloudInCommonSystem
			newInfo.setUserData(aRecordOfTheCloudInCommonSystem.userDataDetail, RvPickPointInfo.UserDataType.ITEM);
			newInfo.userDataDetail = aRecordOfTheCloudInCommonSystem.getUserData();
			pickInfosOfTypeItem.add(newInfo);
		}

		Point3d aPointFromAPickingContributor = null;

		Object concernedContributor = null;
		boolean bWasMagnetized = false;
		boolean bFoundReliablePickingContributorYet = false;

		boolean bFoundPickingContributorYet = false;
		boolean bFoundItemNonPickingContributor = false;
		boolean bFoundStation = false;

		double threshold = pickingOffsetThreshold;
		double contributorThreshold = pickingOffsetThreshold;

		double distPickingElement = Double.POSITIVE_INFINITY;
		
		// ---------- PREDICATE
		Predicate<IRvOctreeComponent> pickablePredicate = new Predicate<IRvOctreeComponent>() {
			@Override
			public boolean test(IRvOctreeComponent comp) {
				//==Rules to enable/disable picking through the octree
				if(!(comp instanceof RvDEItem)) {return false;}
				
				if(!((RvDEItem)comp).checkIfShouldBeDisplayed(panelPossiblyNull)) {return false;}	//handles the case the item must not be displayed
				
				return true;
			}
		};
		//==Then gets the found items under the picking ray
		List<RvPickPointInfo> pickInfosStandardItem = getPickedStandardItems(pixelPosX, pixelPosY, canvas, pickablePredicate, pickTolerance);
		// The octree and Java3D hits are appended after any segmentation entry.
		if (!RvUtil.isNullOrEmpty(pickInfosStandardItem)) {
			pickInfosOfTypeItem.addAll(pickInfosStandardItem);
		}
		
		// After sorting by distance from the eye, the first accepted candidate in each category
		// (contributor, non-contributor, station) is the nearest one that qualifies.
		pickInfosOfTypeItem = RvPickPointInfo.getDistanceSortedList(pickInfosOfTypeItem, eyeInCommonSystem);

		timemilli = System.currentTimeMillis();

		// Holds the distance of the first accepted contributor. A later contributor must be closer
		// than 5 × max(that distance, 1): for a first hit at 0.4 the limit is 5.0, for a first hit
		// at 3.0 it is 15.0.
		double closestPickedDistance = Double.POSITIVE_INFINITY;

		for (RvPickPointInfo pickPointInfo : pickInfosOfTypeItem) {
			IRvSpatialIndexingRecord pickedRecord = pickPointInfo.getRecord();
			Point3d pickedIntersection = pickedRecord.getCoordsD();
			Object pickedItem = pickPointInfo.getUserData();

			Object pickedDetail = pickPointInfo.userDataDetail;

			//Dont want to pick the reference item
			if (!bAllowPickingOnReferenceItem && isEquivalent(element, pickedItem))
			{
				continue;	//we dont want to pick the element ourself except if requested
			}

				// Each candidate gets its own result manager, which holds its possibly magnetized
				// point and its contributor status.
				RvPickingManager resultMgrThisPick = getPickedContributorCoordinates_EXTENDED(pickedItem, pickedIntersection, eyeInCommonSystem, element, bAllowPickingOnReferenceItem
					,bUseMagnetism, magnestismRangeInPixels, canvas);
				
				if (resultMgrThisPick != null) {
					resultMgrThisPick.pickedDetail = pickedDetail;
					resultMgrThisPick.rvCanvas = canvas;
				}

				//----
				if (resultMgrThisPick.foundPoint && !outputPickingMgr.foundPoint) {
					outputPickingMgr.foundPoint = true;
					outputPickingMgr.pickedPointInCommonSystem = resultMgrThisPick.pickedPointInCommonSystem;
				}
				// When the hit is the reference element itself, a sub-part detail that differs
				// from the element is recorded on the element's picked info.
				if (resultMgrThisPick.pickedItem != null && resultMgrThisPick.pickedItem == element) {
					if (resultMgrThisPick.pickedDetail != resultMgrThisPick.pickedItem)
					{
						outputPickingMgr.pickedElementsConcernedItem.setDetail(resultMgrThisPick.pickedDetail);
					}
				}
				Object item = resultMgrThisPick.pickedItem;

				// A contributor counts only with a point and an item, and it may not be the
				// reference element unless self-picking is allowed.
				boolean bIsValidPickingContributor = resultMgrThisPick.isPickingContributor && resultMgrThisPick.foundPoint && item != null;
				if (bAllowPickingOnReferenceItem == false && bIsValidPickingContributor) bIsValidPickingContributor = (item != element);
				
				// Non-contributors are plain items with a point; point-of-view items are excluded
				// here and handled as stations.
				boolean bIsValidNonPickingContributor = (!resultMgrThisPick.isPickingContributor && resultMgrThisPick.foundPoint && item != null && item instanceof RvDEItem && !(item instanceof RvPovItem));
				
				RvPovItem pickedPovItem = item instanceof RvPovItem ? (RvPovItem)item : null;
				
				boolean bIsValidStation = (!resultMgrThisPick.isPickingContributor && resultMgrThisPick.foundPoint && pickedPovItem != null);

				//===EVAL AND PICK
				threshold = (item instanceof RvDEItem) ? ((RvDEItem)item).overridePickingOffsetThreshold(pickingOffsetThreshold) :  pickingOffsetThreshold;

				distPickingElement = resultMgrThisPick.pickedPointInCommonSystem != null ? RvUtilGeom.distance(eyeInCommonSystem, resultMgrThisPick.pickedPointInCommonSystem) : Double.POSITIVE_INFINITY;
				
				// An item counts as visible if it is no farther than the cloud point plus its
				// threshold. With the cloud at 5.0 and a threshold of 0.1, an item at 5.08 passes
				// and one at 5.2 does not. Top views, stations in a POV frame and magnetized
				// points always pass.
				boolean bPickedElemIsWatchableFromHere = outputPickingMgr.ignoreEPC
				|| distPickingElement < (distToBestPointInTheCloud + threshold) || (panelPossiblyNull != null && panelPossiblyNull.frameType() == FrameType.TOP_VIEW) || (panelPossiblyNull != null && panelPossiblyNull.frameType() == FrameType.POV && bIsValidStation)
				|| resultMgrThisPick.magnetizedPointInCommonSystem != null
				;
				if (bPickedElemIsWatchableFromHere)
				{
					//On privilegie un picking contributor s'il est plus proche et que le point clique est fiable
					if (!bFoundReliablePickingContributorYet && bIsValidPickingContributor)
					{
						boolean bThisPickIsNotTooFarComparedToTheFirstOne = !bFoundPickingContributorYet || distPickingElement < 5.0*Math.max(closestPickedDistance, 1.0);
						
						// The first contributor is taken even if unreliable, and later ones only
						// replace it when reliable. Once a reliable one is taken, the outer guard
						// stops any further replacement.
						if (bThisPickIsNotTooFarComparedToTheFirstOne && (resultMgrThisPick.pickedPointIsReliable || !bFoundPickingContributorYet))
						{
							aPointFromAPickingContributor = resultMgrThisPick.pickedPointInCommonSystem;
							concernedContributor = resultMgrThisPick.pickedItem;
							outputPickingMgr.foundPoint = true;
							if (resultMgrThisPick.magnetizedPointInCommonSystem != null) bWasMagnetized = true;
							outputPickingMgr.pickedPointInCommonSystem = aPointFromAPickingContributor;
							outputPickingMgr.contributor = concernedContributor;
							outputPickingMgr.isMagnetized = bWasMagnetized;
							outputPickingMgr.magnetType = resultMgrThisPick.magnetType;
							outputPickingMgr.pickedPointIsReliable = resultMgrThisPick.pickedPointIsReliable;
							bFoundReliablePickingContributorYet = resultMgrThisPick.pickedPointIsReliable;
							bFoundPickingContributorYet = true;
							// This contributor's threshold is kept for the final comparison
							// against the cloud point.
							contributorThreshold = threshold;
							if (closestPickedDistance == Double.POSITIVE_INFINITY) closestPickedDistance = distPickingElement;
							
							// Only the first accepted contributor sets closestPickedDistance, so
							// the 5× limit is always measured from it.
							outputPickingMgr.setPickedPointFromContributor(pickPointInfo);
						} 
					}
				
					// Only the nearest visible non-contributor is kept.
					if (!bFoundItemNonPickingContributor && bIsValidNonPickingContributor)
					{
						outputPickingMgr.nonContributor = resultMgrThisPick.pickedItem;
						bFoundItemNonPickingContributor = true;
						outputPickingMgr.pickedNonContributorPointInCommonSystem = resultMgrThisPick.pickedPointInCommonSystem;
					}


					// Only the nearest visible station is kept, along with its point and detail.
					if (!bFoundStation && bIsValidStation)
					{
						outputPickingMgr.station = pickedPovItem;
						outputPickingMgr.pickedStationPointInCommonSystem = resultMgrThisPick.pickedPointInCommonSystem;
						outputPickingMgr.pickedDetailStation = resultMgrThisPick.pickedDetail;
						bFoundStation = true;
					}
				}
		}
		// Item analysis slower than 100 ms is logged as an error.
		if(System.currentTimeMillis() - timemilli > 100)		//PERF
		{
			Rvlog.logger.error("getHoveredStructure : analysing pickresults TOOK " +Rvlog.durationSinceMilli(timemilli));
		}
		
		//-----Fill manager
		if (aPointFromAPickingContributor == null)
		{
			// Without a contributor point, the result is marked reliable, whatever candidate point
			// it holds.
			outputPickingMgr.pickedPointIsReliable = true;
		}
		

		if(System.currentTimeMillis() - startTimeMillis > 1000)		//PERF
		{
			Rvlog.logger.error("getHoveredStructure : PICK RESULTS ANALYSIS TOOK " +Rvlog.durationSinceMilli(startTimeMillis));
		}
		
		// Without scanned-point picking, the method returns before cloud arbitration. The cloud
		// info set earlier stays on the manager.
		if (!bAllowScannedPointPicking) {
			return outputPickingMgr;
		}

		// ALLOW PICK ON REFERENCE ITEM
		if (aPointFromAPickingContributor != null && concernedContributor == element) {
			if(RvPanel.mousedebug) { Rvlog.logger.debug("L'item " +element.name() +" se pick lui meme");}
			outputPickingMgr.setPickedPointFromCloudInfo(null);
			return outputPickingMgr;
		}
		
		// With no cloud point, the contributor result, or nothing, stands as already filled.
		if (aPointOfTheCloudInCommonSystem == null) {
			return outputPickingMgr;
		}
		//=====PROMOTE POINT TO SERVE AS A BASE OF OPERATIONS
		Point3d pickedPointSelectedInCommonSystem = null;
		if (aPointFromAPickingContributor == null)
		{
			// No contributor: the cloud point becomes the pick point.
			pickedPointSelectedInCommonSystem = aPointOfTheCloudInCommonSystem;
			outputPickingMgr.pickedPointIsReliable = true;
		} else {
			// A magnetized contributor point always wins over the cloud.
			if (bWasMagnetized) {
				pickedPointSelectedInCommonSystem = aPointFromAPickingContributor;
				outputPickingMgr.setPickedPointFromCloudInfo(null);
			}
			else {
				pickedPointSelectedInCommonSystem = aPointFromAPickingContributor;
				double dist = RvUtilGeom.distance(eyeInCommonSystem, aPointFromAPickingContributor);
				// The cloud point wins only if it is closer than the contributor by more than the
				// contributor's threshold. With the contributor at 5.0 and a threshold of 0.1, a
				// cloud point at 4.85 wins and one at 4.95 does not. This needs a panel, a frame
				// other than top view and ignoreEPC unset.
				if (!outputPickingMgr.ignoreEPC && distToBestPointInTheCloud < (dist - contributorThreshold) && panelPossiblyNull != null && panelPossiblyNull.frameType() != FrameType.TOP_VIEW) {
					// the cloud point is closer than the contributor: keep the cloud point
					pickedPointSelectedInCommonSystem.set(aPointOfTheCloudInCommonSystem);
					outputPickingMgr.contributor = null;
					outputPickingMgr.pickedPointIsReliable = true;
					outputPickingMgr.setPickedPointFromContributor(null);
				} 
				else {
					outputPickingMgr.setPickedPointFromCloudInfo(null);
				}
			}
		}
		
		// Every path that reaches here has either a cloud point or a contributor point, so a point
		// is always reported.
		outputPickingMgr.foundPoint = true;
		outputPickingMgr.pickedPointInCommonSystem = pickedPointSelectedInCommonSystem;
		if(RvPanel.mousedebug) { Rvlog.logger.debug("getHoveredStructure : end"); }

		return outputPickingMgr;
	}
	
	// Return true if <element> and <pickedItem> are equivalent, i.e. if they correspond to the same item.
	public static boolean isEquivalent(@Nullable RvDEElement element, Object pickedItem){
		// Objects.equals covers identity, equals() and the case where both are null.
		if (Objects.equals(element, pickedItem)) return true;
		if (pickedItem == null) return false;
		
		// A reference-frame item also matches the object it refers to.
		if (element instanceof RvRFItem) return pickedItem.equals(((RvRFItem) element).getReference());
		return false;
	}
	
	/** chooses the DEItem retrieved with the picking manager among the results */
	public static RvDEItem getHoveredDEItem(RvPickingManager pickingMgr, RvCanvas3D canvas) {
		
		// A station comes first when the canvas has no point of view, or when it belongs to a
		// different locator (compared by name) than the one the view uses. A station of the
		// current locator falls through.
		if(pickingMgr.station != null) { 
			if(canvas.getPointOfView() == null)
			{ 
				return pickingMgr.station;
			}
			else
			{
				// station from another locator
				if(canvas.getPointOfView().usedLocator() != null && !pickingMgr.station.locator().name().equals(canvas.getPointOfView().usedLocator().name())) { return pickingMgr.station; }
			}
		}

		// Next come the contributor, then the non-contributor; null when neither is an RvDEItem.
		if(pickingMgr.contributor instanceof RvDEItem) {
			return (RvDEItem)pickingMgr.contributor; 
		}
		
		if(pickingMgr.nonContributor instanceof RvDEItem) {
			return (RvDEItem)pickingMgr.nonContributor;
		}

		return null;
	}
	
	// Evaluates the picked object as a picking contributor and magnetizes the picked point if requested.
	private static RvPickingManager getPickedContributorCoordinates_EXTENDED(Object pickedObject
			, Point3d pickedIntersection, Point3d eye
			, RvDENode referenceItem
			, boolean bAllowPickingOnReferenceItem
			, boolean bUseMagnetism
			, double magnetismRangeInPixels
			, RvCanvas3D canvas
			)
	{
		
		// Early returns hand back this manager as reset, with no pickedItem and no point set.
		RvPickingManager outputResultMgr = new RvPickingManager();
		outputResultMgr.reset();
		// the item's magnetism measures in the canvas's pixels
		outputResultMgr.rvCanvas = canvas;
		
		boolean bIsPickingContributor = false;

		final boolean bPickedItemExistsAndIsReferenceItem = (pickedObject != null && pickedObject == referenceItem);

		if (pickedObject != null)
		{
			// Point-of-view items are never contributors; only RvDEItems report their own
			// contributor flag.
			if (pickedObject instanceof RvPovItem) {
				bIsPickingContributor = false;
			} else if (pickedObject instanceof RvDEItem) {
				RvDEItem pickedItem = ((RvDEItem)pickedObject);
				bIsPickingContributor = pickedItem.isPickingContributor();
			}
		} 
		
		// Only an RvDEItem can be a contributor, so this test rejects null and every non-item
		// object.
		if (!bIsPickingContributor && !(pickedObject instanceof RvDEItem)) {
			return outputResultMgr;
		}
		if (!bAllowPickingOnReferenceItem && bPickedItemExistsAndIsReferenceItem) {
			return outputResultMgr;
		}

		// The intersection is copied so that magnetism never changes the caller's point.
		outputResultMgr.pickedPointInCommonSystem = pickedIntersection != null ? new Point3d(pickedIntersection) : null;
		
		// Magnetism applies only to contributors other than the reference item. Its inputs
		// (target, pixel range, eye, canvas) are passed in through the manager's fields.
		if (bIsPickingContributor && bUseMagnetism && (pickedObject instanceof RvDEItem) && pickedObject != referenceItem) {
			outputResultMgr.targetInCommonSystem = new Point3d(outputResultMgr.pickedPointInCommonSystem);
			outputResultMgr.distanceThresholdPixels = magnetismRangeInPixels;
			outputResultMgr.eyeInCommonSystem = eye;
			boolean bHasBeenMagnetized = ((RvDEItem)pickedObject).magnetizePickedPoint(outputResultMgr);
			if (bHasBeenMagnetized) {
				if (outputResultMgr.magnetizedPointInCommonSystem != null)
				{
					// The magnetized point replaces the ray intersection only when the item
					// reported success and also supplied a point.
					outputResultMgr.pickedPointInCommonSystem = outputResultMgr.magnetizedPointInCommonSystem;
				}
			}
		}

		outputResultMgr.pickedItem = pickedObject;
		// Every object that reaches this line is reported as found and reliable, whether it is a
		// contributor or not.
		outputResultMgr.foundPoint = true;
		
		outputResultMgr.isPickingContributor = bIsPickingContributor;
		outputResultMgr.pickedPointIsReliable = true;
		
		return outputResultMgr;
	}
	
	// Returns true if the pick result belongs to the given node
	public static boolean pickResultConcernsDENode(PickResult pickResult, RvDENode referenceItem)
	{
		// Null inputs or a result with no intersections never match.
		if (pickResult == null || referenceItem == null) return false;
		
		if (pickResult.numIntersections() == 0) return false;
		
		Node pickedShape = pickResult.getObject();

		// A match is identity of the first DENode user data found for the picked shape.
		RvDENode userData = RvUtilJava3D.getFirstUserDataFoundOfTypeDENode(pickedShape);
		
		if (userData == referenceItem) return true;
		return false;
	}
	
	@Nullable
	public static Point3d getLocatorPickedPointCloudCoordinates(RvLocator locator, Vector3d clickedDirectionInLocatorSystem, IRvPointQualityFilter filterPointquality) {
		// With no locator there is nothing to query, and null is returned.
		if (locator != null) {
		Point3d aPointFromTheCloudInLocatorSystem = locator.pickNearestPoint(filterPointquality, clickedDirectionInLocatorSystem);
		return aPointFromTheCloudInLocatorSystem;
		} 
		return null;
	}
	/**
	 * Converts a direction from the reference project's system into the locator's project system,
	 * then returns the nearest cloud point along it in locator coordinates.
	 */
	public static Point3d getPickedPointCloudCoordinates(RvLocator fromThisLocator, Vector3d dir, IRvProject dirRefProject, DepthBufferPointQuality pointQuality)
	{
		IRvProject locatorProject = fromThisLocator.getRelatedProject();
		
		Vector3d dirInLocatorSystem = dir;
		// Projects are compared by identity. If no transition matrix exists, the direction is used
		// untransformed.
		if (locatorProject != dirRefProject) {
			Mat4d matrixFromMeToLocator = RvProjectManager.getCurrent().getTransitionMatrixFast(dirRefProject, locatorProject);
			if (matrixFromMeToLocator != null) {
				// The direction is copied first so the caller's vector is left untouched.
				dirInLocatorSystem = new Vector3d(dir);
				matrixFromMeToLocator.transform(dirInLocatorSystem);
			}
		}
		
		Point3d aPointFromTheCloudInLocatorSystem = getLocatorPickedPointCloudCoordinates(fromThisLocator, dirInLocatorSystem, pointQuality);

		return aPointFromTheCloudInLocatorSystem;
	}

	/**
	 * return list of RvPickPointInfo
	 */
	@SneakyThrows
	private static List<RvPickPointInfo> getPickedStandardItems(int pixelPosX,int pixelPosY
			, @NotNull RvCanvas3D canvas
			, Predicate<IRvOctreeComponent> pickablePredicate
			, double pickTolerance)
	{
		// Octree hits come first in this list and Java3D hits after; the caller does the sorting.
		List<RvPickPointInfo> pickInfosOfTypeItem = new ArrayList<>();
		RvPanel panelPossiblyNull = canvas.panel();
		long timemilli = System.currentTimeMillis();

		if (USE_MODEL3D_OCTREE_FOR_PICKING) {
			RvCanvas3DSupportFields supportFields = canvas.getSupportFields(null);
			List<RvPickPointInfo> pis = supportFields.getPickResults(pixelPosX, pixelPosY
					, panelPossiblyNull
					, pickablePredicate
					, pickTolerance, false);
			
			if (!RvUtil.isNullOrEmpty(pis)) {
				pickInfosOfTypeItem.addAll(pis);
			}
		}

		timemilli = System.currentTimeMillis();
		PickResult[] pickResults = null;
		try(Sample s = s_itemTimes.startAsync()) {
			PickCanvas pickCanvas = canvas.pickCanvas();
			// The tolerance is set on the canvas's pick canvas and stays set after this call.
			pickCanvas.setTolerance((float)pickTolerance);
			pickResults = getPickResults(pixelPosX, pixelPosY, pickCanvas);
		}	
		
		timemilli = System.currentTimeMillis();
		if (pickResults != null) {
			for(PickResult pickResult : pickResults)
			{
				// Null results and results without intersections are skipped.
				if (pickResult == null || pickResult.numIntersections() == 0) continue;
				Node pickedShape = pickResult.getObject();

				RvDENode pickedItem = RvUtilJava3D.getFirstUserDataFoundOfTypeDENode(pickedShape);
				Object pickedDetail = RvUtilJava3D.getFirstUserDataFound(pickedShape);
				// skip point cloud octree geometry
				if (pickedDetail != null && (!(pickedDetail instanceof String) || !pickedDetail.equals(RvPointCloudOctreeNode.geometryKey)))
				{
					// Point-cloud octree geometry, whose user data is the geometry key string, is
					// skipped. A hit whose intersection cannot be computed is dropped as well.
					Point3d pickedIntersection = canvas.getPickedIntersection(pickResult);
																						
					if (pickedIntersection != null) {
						RvPickPointInfo info = new RvPickPointInfo(new Coord3D(pickedIntersection));
						// A hit with no DENode is still added, carrying only its detail and no
						// ITEM-type user data.
						if (pickedItem != null) {
							info.setUserData(pickedItem, UserDataType.ITEM);
						}
						info.userDataDetail = pickedDetail;
						pickInfosOfTypeItem.add(info);
					}
				}
			}
		}
		
		return pickInfosOfTypeItem;
	}
	
}
