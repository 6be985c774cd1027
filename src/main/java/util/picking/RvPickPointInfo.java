package util.picking;

import app.appstate.ISelectable;
import app.de.RvDEElement;

import java.util.ArrayList;
import java.util.List;

import rv3D.Nullable;

import tuples.Points;
import tuples.Tuple3;

import util.gen.RvUtil;
import util.geom.RvUtilGeom;
import util.graphics.RvUtilJava2D;
import util.indexation.IRvSpatialIndexingRecord;

import view.gen.RvPanel;
import view.gen.RvPickRayParam;

/**
 * Data structure featuring semi-automatic intermediate fields between the picking processes and the app !
 * <li>in mesh picking, elements picked are faces/edges/vertices (gotta choose one !)
 * => we semi-automatically put coords into the record and fill source, userData, userDataType, etc.
 * <li>aims at replacing {@link RvPickingManager} features term by term.
 *
 */
public class RvPickPointInfo implements ISelectable
{
	/**
	 * For cloud use! (quick and dirty)
	 * Indicates the type of the {@link #userData} field. If null, this structure was rather made at another level (eg intermediate pano depth pick)
	 * @see #setUserData(Object, UserDataType)
	 */
	public static enum UserDataType
	{
		/**Indicates that {@link #userData} is a PickContext from the rtree
		 */
		OCTREE_CONTEXT,
		/** Indicates that {@link #userData} is a RvDeItem.
		 */
		ITEM,
		/**OCTREE_SITE_NODE : if userData is a Line3d */ 
		SITE_NODE, 
		/**PANORAMIC : if userData is a packed PNGIdentifier (origin to item) */ 
		PANORAMIC, 
		/**PIXEL_SELECT : if userData is a packed RGB info */ 
		PIXEL_SELECT,
		/**Face picked on a mesh*/
		MESH_FACE,
		/**Vertex picked on a mesh*/
		MESH_VERTEX;
	}
	
	/**
	 * For cloud use! (quick and dirty)
	 * see setUserData for examples.
	 */
	private UserDataType userDataType;
	
	/**
	 * For cloud use! (quick and dirty)
	 * Data relative to, for example, a viewDescription
	 * @see #setUserData(Object, UserDataType)
	 * @see #userDataType
	 */
	private Object userData;
	
	/**
	 * To save a second "tag" detail if we need more refinement on picking.
	 */
	public Object userDataDetail;
	
	/**
	 * @param userData see {@link #userData}
	 * @param type     see {@link #userDataType}
	 */
	public void setUserData(Object userData, UserDataType type)
	{
		// The type and the data are set together; toString expects a non-null type whenever
		// userData is non-null.
		userDataType = type;
		this.userData = userData;
	}

	
	/**
	 * @return {@link #userData}
	 */
	public Object getUserData()
	{
		return userData;
	}

	public UserDataType getUserDataType() {
		return userDataType;
	}
	
	/**
	 * Types of picking
	 *
	 */
	public static enum PickTypes
	{
		/** Default type*/
		DEFAULT,
		/**e.g. for delineated items' highlighting*/
		MOUSE_HOVER,
		/** For click issues*/
		MOUSE_CLICK,
		/** For click AND hover issues.*/
		MOUSE_ANY,
	}
	
	/**
	 * Time stamp for "sorting" et/ou comparisons.
	 */
	public final long timeStamp;
	
	/**
	 * the picking ray param used for the request
	 */
	@Nullable
	private RvPickRayParam m_pickRay;
	/**
	 * Null unless the instance was built from a pick ray or copied from one that was.
	 */
	public RvPickRayParam getPickRay() {
		return m_pickRay;
	}
	
	// ----------------------------------------------------------------------------------------------------
	/**
	 * Info about record.
	 * <p> Beware that may be null in case of 0 points visible with the picking.
	 */
	@Nullable
	private final IRvSpatialIndexingRecord m_record;

	/**
	 * @return {@link #m_record}, may be null
	 */
	@Nullable
	public IRvSpatialIndexingRecord getRecord()
	{
		return m_record;
	}


// ----------------------------------------------------------------------------------------------------
	/**
	 * The type of this point => This is used to apply different colors on different state (eg pick AND mouse, pick AND not mouse)
	 */
	public PickTypes type;

	/**
	 * TODO : would be interesting to get main infos if any needed about the panel which was in contact.
	 * <li> should as well be synchronized with {@link #getUserDataType()} in some way and may thus disappear.
	 */
	public RvPanel source;
	
	// ----------------------------------------------------------------------------------------------------
	@Nullable
	public Points.Point3d getPoint()
	{
		// Null when the pick hit nothing and no record was stored.
		return m_record == null ? null : m_record.getCoordsD();
	}
	
	// ----------------------------------------------------------------------------------------------------	
	/**
	 * Instantiation of a pick info as a "footprint" of an initial event.
	 * @param model : the point we would copy all the fields from, except the type which is replaced.
	 * @param replacementType
	 */
	public RvPickPointInfo(RvPickPointInfo model, PickTypes replacementType)
	{
		// Field references are shared with the model rather than duplicated, so changes to the
		// shared record or userData are seen by both.
		this.type = replacementType;
		this.m_record = model.getRecord();
		this.userData = model.userData;
		this.source = model.source;
		this.userDataType = model.userDataType;

		this.userDataDetail = model.userDataDetail;

		this.m_pickRay =  model.m_pickRay;

		// The copy gets its own creation time rather than the model's.
		this.timeStamp = System.currentTimeMillis();
	}
	
	// ----------------------------------------------------------------------------------------------------	
	/**
	 * Instantiation of a pick info as a "footprint" of an initial event.
	 * <li> See this.userData
	 * @param model : the point we would copy all the fields from, except the record which is replaced.
	 */
	public RvPickPointInfo(RvPickPointInfo model, IRvSpatialIndexingRecord replacementRecord)
	{
		this.type = model.type;
		this.m_record = replacementRecord;
		this.userData = model.userData;
		this.source = model.source;
		this.userDataType = model.userDataType;

		this.userDataDetail = model.userDataDetail;

		this.m_pickRay =  model.m_pickRay;

		this.timeStamp = System.currentTimeMillis();
	}

	/**
	 * Copy constructor
	 * @param source
	 */
	public RvPickPointInfo(RvPickPointInfo source)
	{
		// Same record and type as source, but a fresh time stamp.
		this(source, source.m_record);
	}
	
	// ----------------------------------------------------------------------------------------------------
	/**
	 * simple constructor
	 * @param rec
	 */
	public RvPickPointInfo(IRvSpatialIndexingRecord rec)
	{
		this(rec, PickTypes.DEFAULT);
	}
	
	// ----------------------------------------------------------------------------------------------------
	/**
	 * Simple constructor.
	 * @param pt
	 * @param ePick the type
	 */
	public RvPickPointInfo(Tuple3 pt, PickTypes ePick)
	{
		// The point is wrapped in a minimal record so that getPoint() returns it.
		this(new IRvSpatialIndexingRecord.SimpleCoord3D(pt), ePick);
	}

	// ----------------------------------------------------------------------------------------------------
	public RvPickPointInfo(IRvSpatialIndexingRecord rec, PickTypes ePick)
	{
		// The user data fields, the source and the pick ray stay null here.
		this.m_record = rec;
		this.timeStamp = System.currentTimeMillis();
		this.type = ePick;
	}
	
	// ----------------------------------------------------------------------------------------------------
	/**
	 * Constructor terms (type and pick)
	 * @param pickRay
	 * @param ePick
	 */
	public RvPickPointInfo(RvPickRayParam pickRay, PickTypes ePick) 
	{
		// The cast selects the record overload; a bare null would be ambiguous between the several
		// two-argument constructors.
		this((IRvSpatialIndexingRecord)null, ePick);
		m_pickRay = pickRay;
	}
	
	// ----------------------------------------------------------------------------------------------------	
	@Override
	public String toString()
	{
		String description = "RvPickPointInfo : ";
		
		if(m_record != null && m_record.getCoordsD() != null)
		{
			String coordStr = RvUtilJava2D.getStringCoordinatesInfo(m_record.getCoordsD(), null, null);
			description += coordStr + " ; id: " + m_record.getId();
		}
		
		if(userDataDetail instanceof RvDEElement)
			description += "; userDataDetail: " + ((RvDEElement)userDataDetail).name() + ", of class " + userDataDetail.getClass().getSimpleName();
		
		if(userData != null)
		{
			// Assumes userDataType was set alongside userData through setUserData.
			description += "; userData: of type " + userDataType.toString() + ", of class " + userData.getClass().getSimpleName();
			
			if(userData instanceof RvDEElement)
				description += ", name " + ((RvDEElement)userData).name() + ", id " + ((RvDEElement)userData).id();
		}
		
		if(source != null)
			description += "; panel: " + source.customName() + ", of class " + source.getClass().getSimpleName();
		
		return description;
	}
	
	// --------------------------------------------------------------------------------------------------------------------------------------------
	// ---------- METHODS ---------- //
	
	// ----------------------------------------------------------------------------------------------------
	/** 
	 * Sorts the list by squared distance from the given point.
	 * Coordinates can't be supposed to be in the same system as the pick info points.
	 * @param pickInfosOfTypeItem the list WILL NOT be sorted inplace but a new sorted list is returned instead. 
	 */
	public static List<RvPickPointInfo> getDistanceSortedList(List<RvPickPointInfo> pickInfosOfTypeItem, Points.Point3d fromThisPoint)
	{
		// safe tests
		if(RvUtil.isNullOrEmpty(pickInfosOfTypeItem) || fromThisPoint==null)
			return pickInfosOfTypeItem;
		
		// distancesCarrees and sortedLst stay index-aligned; entry i holds the squared distance of
		// sortedLst entry i.
		List<Double> distancesCarrees = new ArrayList<Double>();
		List<RvPickPointInfo> sortedLst = new ArrayList<RvPickPointInfo>();
		for(RvPickPointInfo pi : pickInfosOfTypeItem)
		{
			double d2ThisPick = RvUtilGeom.distanceCarree(pi.getPoint(), fromThisPoint);
			
			int ind = -1;
			// Finds the first strictly greater distance, so equal distances keep their input
			// order. Example: squared distances 4, 1, 4 give the order second, first, third.
			for (int i = 0; i < distancesCarrees.size(); i++)
			{
				if(d2ThisPick < distancesCarrees.get(i))
				{
					ind = i;
					break;
				}
			}
			// inserts the picks infos to the right place
			if(ind != -1)
			{
				// Insertion sort, quadratic in the list size, which is acceptable for the short
				// pick lists handled here.
				sortedLst.add(ind, pi);
				distancesCarrees.add(ind, d2ThisPick);
			}
			else
			{
				sortedLst.add(pi);
				distancesCarrees.add(d2ThisPick);
			}
		}
		
		// simply return sorted list
		return sortedLst;
	}
	
}
