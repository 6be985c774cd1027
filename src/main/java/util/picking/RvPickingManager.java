package util.picking;

import app.deitem.RvDEItem;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.List;

import object.misc.RvPovItem;

import rv3D.Nullable;

import tuples.Points;

import util.gen.RvUtil;
import util.graphics.RvUtilJava2D;

import view.gen.RvCanvas3D;
import view.gen.RvCanvas3DHelper;

// TODO:  This should go to vGen componentS ? To internal Package ?

/**
 * Loosely heritated from picking (the object coming from the Java app solely) tests, but also from more embedded methods
 * so that a bit of algo is passed through this class.
 */
public class RvPickingManager
{
	/**
	 * Matched by value in drawOverlayMagnetizedPoint; any other string is drawn with the
	 * unknown-type color.
	 */
	public static final String MAGNET_TYPE_POINT = "POINT";
	public static final String MAGNET_TYPE_EDGE  = "EDGE";
	public static final String MAGNET_TYPE_LINE  = "LINE";


	/**
	 * A point magnet is drawn as two concentric circles (12 outside, 9 inside); edge and line
	 * magnets use only the 9 circle.
	 */
	private static final int CIRCLE_SIZE_1 = 9;
	private static final int CIRCLE_SIZE_2 = 12;

	private static final Color COLOR_MAGNET_TYPE_UNKNOWN = Color.GRAY;
	private static final Color COLOR_MAGNET_TYPE_EDGE    = new Color(0, 180, 0);
	private static final Color COLOR_MAGNET_TYPE_POINT   = Color.GREEN;
	private static final Color COLOR_MAGNET_TYPE_LINE    = Color.YELLOW;

	// ********** PUBLIC FIELDS
	
	/**
	 * If anything has been picked in the 3D canvas
	 */
	public boolean foundPoint = false;
	
	/**
	 * Starting point of the picking, in common coords system (pick origin)
	 */
	public Points.Point3d targetInCommonSystem = null;
	
	/**
	 * distance threshold for magnetized / picking tests
	 */
	public double distanceThresholdPixels = 0;
	
	/**
	 * The canvas that has been picked when "picking test" were used
	 */
	public RvCanvas3D rvCanvas = null;
	
	// ---------- FOR MAGNETIZING ----------
	public Points.Point3d eyeInCommonSystem = null;

	/**
	 * Is the picked point magnetized to an occurent point or line
	 */
	public boolean isMagnetized = false;

	/**
	 * If the picked point is a contributor
	 */
	public boolean isPickingContributor = false;

	/**
	 * Magnetized Type ("POINT", "EDGE", or "LINE")
	 */
	public String magnetType = null;

	/**
	 * Magnetized Point in common system if any
	 */
	public Points.Point3d magnetizedPointInCommonSystem = null;

	/**
	 * Magnetized OR NOT point in common system if any
	 */
	public Points.Point3d pickedPointInCommonSystem = null;

// ********** PRIVATE FIELDS
	/** Picked Item*/
	public Object pickedItem = null;
	
	/**
	 * Either may be null; getPickedPointInfo prefers the contributor one.
	 */
	@Nullable private RvPickPointInfo pickedPointFromCloudInfo = null;
	private RvPickPointInfo pickedPointFromContributor = null;
	@Nullable public void setPickedPointFromCloudInfo(RvPickPointInfo pi) {pickedPointFromCloudInfo = pi;}
	public void setPickedPointFromContributor(RvPickPointInfo pi) {pickedPointFromContributor = pi;}
	
	/** Gets the contributor pick point (if contributing) or the pick point concerning the scanned point (not the dessin)
	 * @see #pickedPointFromCloudInfo
	 * @see #pickedPointFromContributor
	 * @return may be null
	 */
	@Nullable public RvPickPointInfo getPickedPointInfo()
	{
		// A contributor pick hides the cloud pick even when both are set.
		return pickedPointFromContributor != null ? pickedPointFromContributor : pickedPointFromCloudInfo ;
	}
	
	/** For re-compatibility : get the "detail" feature of a dessin.
	 * @return this.pickedElementsConcernedItem.getDetail();
	 */
	public Object getPickedDetailConcernedItem()
	{
		// Safe to call after set(null) or reset(), returning null when no concerned item is held.
		return pickedElementsConcernedItem != null ? pickedElementsConcernedItem.getDetail() : null;
	}
	
	/**
	 * General model-picked element
	 */
	public Object pickedDetail = null;
	
	/** Station detail picked when feature is required
	 * @see #pickedDetail
	 */
	public Object pickedDetailStation = null;

	/**
	 * Model-picked element if a contributor has been found
	 */
	@Deprecated
	public Object contributor = null;

	/**
	 * Model-picked element (still a DE <=> normally not a contributor)
	 */
	@Deprecated
	public Object nonContributor = null;
	
	/**
	 * Model-picked element if a Station has been found
	 */
	@Deprecated
	public RvPovItem station = null;
	
	// TODO create picking element properties
	public RvPickingItemElements pickedElementsConcernedItem = new RvPickingItemElements();
	
	/**
	 * Picked point related to station (project references !)
	 */
	public Points.Point3d pickedStationPointInCommonSystem = null;

	/**
	 * Picked point in the other scene, related to non contributor (model coordinates !)
	 */
	public Points.Point3d pickedNonContributorPointInCommonSystem = null;

	/**
	 * ignore element picked contributor : like in MODE_REMOVE_POINT,
	 * it would be stupid to take picked.contributor to get a new point/los elt!
	 */
	public boolean ignoreEPC = false;
	

	/**
	 * flag if the picked point coordinates are known to be 100% reliable (from laser distance). If false,
	 * coordinates from depth map may have artefacts and our picked point may be offset from the 3d item
	 */
	public boolean pickedPointIsReliable = false;


	// ********** METHODS

	/**
	 * Reset the picking fields to null, or 0, or false
	 */
	public void reset()
	{
		// ignoreEPC and the two stored pick infos are not among the fields cleared here.
		foundPoint = false;
		targetInCommonSystem = null;
		distanceThresholdPixels = 0;
		rvCanvas = null;
		eyeInCommonSystem = null;

		isMagnetized = false;
		isPickingContributor = false;
		magnetType = null;
		magnetizedPointInCommonSystem = null;

		pickedPointInCommonSystem = null;
		pickedItem = null;

		pickedDetail = null;

		pickedDetailStation = null;

		contributor = null;
		nonContributor = null;
		station = null;


		pickedStationPointInCommonSystem = null;
		pickedNonContributorPointInCommonSystem = null;

		// Replaced by a fresh instance, so any other manager sharing the previous one through set()
		// keeps its data.
		pickedElementsConcernedItem = new RvPickingItemElements();

		pickedPointIsReliable = false;
	}

	/**
	 * Resets, then sets the public fields from given RvPickingManager (does nothing more if it is null)
	 * @param pickRes
	 */
	public void set(RvPickingManager pickRes)
	{
		// Reset first so that a null pickRes leaves this manager in the cleared state.
		reset();
		if (pickRes == null)
			return;

		this.foundPoint = pickRes.foundPoint;
		this.targetInCommonSystem = pickRes.targetInCommonSystem;
		this.distanceThresholdPixels = pickRes.distanceThresholdPixels;
		this.rvCanvas = pickRes.rvCanvas;

		this.eyeInCommonSystem = pickRes.eyeInCommonSystem;

		this.isMagnetized = pickRes.isMagnetized;
		this.isPickingContributor = pickRes.isPickingContributor;
		this.magnetType = pickRes.magnetType;
		this.magnetizedPointInCommonSystem = pickRes.magnetizedPointInCommonSystem;

		this.pickedPointInCommonSystem = pickRes.pickedPointInCommonSystem;
		this.pickedItem = pickRes.pickedItem;

		this.pickedDetail = pickRes.pickedDetail;
		this.pickedDetailStation = pickRes.pickedDetailStation;

		this.contributor = pickRes.contributor;
		this.nonContributor = pickRes.nonContributor;
		this.station = pickRes.station;

		// The same instance is shared with pickRes rather than duplicated; reset() replaces it
		// instead of clearing it, so a later reset() on either leaves the other intact.
		this.pickedElementsConcernedItem = pickRes.pickedElementsConcernedItem;
		
		this.pickedStationPointInCommonSystem = pickRes.pickedStationPointInCommonSystem;
		this.pickedNonContributorPointInCommonSystem = pickRes.pickedNonContributorPointInCommonSystem;
		
		// ignoreEPC is copied here even though reset() leaves it unchanged.
		this.ignoreEPC = pickRes.ignoreEPC;

		this.pickedPointIsReliable = pickRes.pickedPointIsReliable;
	}

	@Override
	public String toString()
	{
		String str = "Picking results :";

		// The point is printed only when foundPoint is set and a point is present.
		if(foundPoint && pickedPointInCommonSystem != null)
			str += "\n - point found (motor) : " + pickedPointInCommonSystem + " (reliable: " + this.pickedPointIsReliable + ")";

		if (contributor != null)
		{
			str += "\n - picking contributor : " + (contributor instanceof RvDEItem ? ((RvDEItem)contributor).getName() : "?");
		}

		if (nonContributor != null)
			str += "\n - non contributor : " + (nonContributor instanceof RvDEItem ? ((RvDEItem)nonContributor).getName() : "?");

		if (station != null)
			str += "\n - station : " + (station.locator()!=null? station.locator().name():"unknown");

		return str;
	}

	public boolean magnetizeOnLine(List<Points.Point3d> polylineInCommonSys, boolean bCloseLine)
	{
		if (RvUtil.isNullOrEmpty(polylineInCommonSys))
			return false;
		if (targetInCommonSystem == null)
			return false;

		// Returns false without calling the helper when the polyline is null or empty or no target
		// is set.
		return RvCanvas3DHelper.magnetizePoint(targetInCommonSystem, polylineInCommonSys, null, bCloseLine, rvCanvas, eyeInCommonSystem, distanceThresholdPixels, this);
	}

	public boolean magnetizeOnPoint(Points.Point3d pointInCommonSystem)
	{
		if (pointInCommonSystem == null)
			return false;
		if (targetInCommonSystem == null)
			return false;

		// Only the target is checked for null; the picked point is passed to the helper as is.
		return RvCanvas3DHelper.magnetizePoint(pickedPointInCommonSystem, pointInCommonSystem, rvCanvas, distanceThresholdPixels, this);
	}

	public boolean magnetizeOnSegment(Points.Point3d P1InCommonSys, Points.Point3d P2InCommonSys)
	{
		if (P1InCommonSys == null || P2InCommonSys == null)
			return false;
		if (targetInCommonSystem == null)
			return false;

		return RvCanvas3DHelper.magnetizePoint(pickedPointInCommonSystem, P1InCommonSys, P2InCommonSys, null, true, rvCanvas, eyeInCommonSystem, distanceThresholdPixels, this);
	}

	public boolean magnetizeOnInfiniteLine(Points.Point3d P1InCommonSys, Points.Point3d P2InCommonSys)
	{
		if (P1InCommonSys == null || P2InCommonSys == null)
			return false;
		if (targetInCommonSystem == null)
			return false;

		return RvCanvas3DHelper.magnetizePointOnInfiniteLine(pickedPointInCommonSystem, P1InCommonSys, P2InCommonSys, null, true, rvCanvas, eyeInCommonSystem, distanceThresholdPixels, this);
	}

	public static void drawOverlayMagnetizedPoint(Points.Point3d PInCommonSystem, String magnetType, RvCanvas3D canvas, Graphics2D draw)
	{
		if (PInCommonSystem == null) return;
		if (canvas == null) return;

		final double x = PInCommonSystem.x;
		final double y = PInCommonSystem.y;
		final double z = PInCommonSystem.z;

		// A null magnetType makes this switch throw a NullPointerException, so callers must pass a
		// non-null type.
		switch (magnetType)
		{
			case MAGNET_TYPE_POINT :
				RvUtilJava2D.drawCircleVertex(x, y, z, CIRCLE_SIZE_2, canvas, draw, COLOR_MAGNET_TYPE_POINT, null, true, false, null);
				RvUtilJava2D.drawCircleVertex(x, y, z, CIRCLE_SIZE_1, canvas, draw, COLOR_MAGNET_TYPE_EDGE,  null, true, false, null);
				break;

			case MAGNET_TYPE_EDGE :
				RvUtilJava2D.drawCircleVertex(x, y, z, CIRCLE_SIZE_1, canvas, draw, COLOR_MAGNET_TYPE_EDGE,  null, true, false, null);
				break;

			case MAGNET_TYPE_LINE :
				RvUtilJava2D.drawCircleVertex(x, y, z, CIRCLE_SIZE_1, canvas, draw, COLOR_MAGNET_TYPE_LINE,  null, true, false, null);
				break;

			// Any unrecognized type still gets a marker, drawn in grey.
			default :
				RvUtilJava2D.drawCircleVertex(x, y, z, CIRCLE_SIZE_1, canvas, draw, COLOR_MAGNET_TYPE_UNKNOWN,  null, true, false, null);
				break;
		}
	}

	/**
	 * True only when a point was found and either a contributor object or a contributor pick info
	 * is set; the cloud pick info is not consulted.
	 */
	public boolean isContributingPoint()
	{
		if(!this.foundPoint)
			return false;
		
		if (contributor == null && pickedPointFromContributor == null)
			return false;

		return true;
	}

}
