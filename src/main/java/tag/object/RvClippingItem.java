package tag.object;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemLegacyManager;
import app.deitem.WriteBinaryParameters;
import app.site.RvSiteStructure;

import demolition.RvClippingManager;

import java.io.DataInputStream;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import octree.RvOctreeContext;
import octree.RvPointCloudOctree;

import properties.IProperty;
import properties.TypeField;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;
import tuples.Points;

import util.gen.RvUtil;
import util.geom.RvMatrixTransformation;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;

import view.gen.RvCanvas3D;

import lorranix.RegionContainer;

/**
 * An item that has the ability to clip. Derives 3D and 2D behavior from item reference
 */
public class RvClippingItem
	extends RvDEItemContainer
{
	public static final int classId = 0x0d63;
	
	/** 
	 * Indicates which type of source property is set, by default none is set to existing reference
	 */
	protected RvClippingManager.ClippingState m_eSourceState = RvClippingManager.ClippingState.NONE;
	/** Indicates whether to display the reference item in the viewing window */
	private boolean m_displayReference = false;
	
	/** Copies of the exclusion volumes of the main octree at construction time */
	protected List<RegionContainer> m_refExclusionVolumes;
	
	/**
	 * Default Constructor
	 */
	public RvClippingItem()
	{
	}

	/**
	 * Builds a clipping item {@code from} a reference item
	 * @param appState Current application active
	 * @param itemSource reference item, may be {@code null}
	 */
	public RvClippingItem(@Deprecated @Nullable RvAppState appState, @Nullable RvDEItem itemSource)
	{
		// A null source gives the superclass a null project.
		super(appState, itemSource == null ? null : itemSource.getRelatedProject());

		if (itemSource == null)
		{
			// flat item
		}
		else
		{
			setReference(itemSource);

			// Keep copies of the current exclusion volumes of the main octree
			RvPointCloudOctree mainOct = itemSource == null ? null : itemSource.getRelatedProject().getMainCampaignOctree();
			// Null when there is no main octree or it has no default context. That also ends up as
			// null volumes.
			List<RegionContainer> exclusionVolumes = (mainOct != null && mainOct.defaultContext() != null) ? mainOct.defaultContext().getExclusionVolumeList() : null;
			setReferenceExclusionVolumes(exclusionVolumes);			
		}
	}	

	/** {@inheritDoc} */
	@Override
	public boolean canEditPivots()
	{
		return true;
	}
	
	/** {@inheritDoc} */
	@Override
	public int classId()
	{
		return classId;
	}

	/** Stores copies of the passed exclusion volumes, or {@code null} if there are none */	
	protected final void setReferenceExclusionVolumes(List<RegionContainer> exclusionVolumes)
	{
		// Null or empty input gives null, not an empty list. Containers without an item are
		// skipped, so the result can still be an empty list.
		m_refExclusionVolumes = null;
		if (RvUtil.isNullOrEmpty(exclusionVolumes))
		{
		}
		else
		{
			m_refExclusionVolumes = new ArrayList<>();
			for (RegionContainer cont : exclusionVolumes)
			{
				RvDEItem item = cont.getItem();
				if (item == null)
					continue;
				// Each volume's item is copied under its own name and the container is cloned
				// around that copy. The stored list does not share these items with the octree.
				RvDEItem itemCopy = RvDE.copyItem(item, item.name());
				RegionContainer contClone = cont.clone(itemCopy);			
				m_refExclusionVolumes.add(contClone);
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */ 
	@Override
	public void instantiateInnerFieldsWithThisDescription(List<String> lines, RvSiteStructure siteStructure)
	{
		{
			super.instantiateInnerFieldsWithThisDescription(lines, siteStructure);
			// The reference is cleared first. A description without a GEOMDESCRIPTION block leaves
			// this item with no reference.
			m_itemReference	= null;	
			
			// Auxiliary Variables for reading item description
			Matrices.Mat4f mtx = RvMatrixTransformation.getIdentity4f();

			List<String> geomDescription = new ArrayList<String>();
			boolean bInsideGeomDescription = false;
			
			for (String line : lines)
			{
				// Reads text separated by "::", and stores the first value in element[0]
				String[] tmpSplit = line.split("::");
				// A line without "::" yields the whole line as its tag, so it only matches if it
				// equals a tag exactly.
				final String tag1 = tmpSplit[0];					
				
				if (!bInsideGeomDescription)
				{
					switch(tag1)
					{
					// Start of reference item description a.k.a. inner geometry description
					case "GEOMDESCRIPTION":
						bInsideGeomDescription = true;
						break;
					case "AXIS X":
					case "AXIS Y":
					case "AXIS Z":
					case "TRANSLATION":
						// Axis and translation tags count only outside the geometry block. Inside
						// it they belong to the reference item's own description.
						RvMatrixTransformation.feedMatrix(tmpSplit, mtx);
						break;
					default:
						break;
					}
				}
				else
				{
					if ("GEOMDESCRIPTION_END".equals(tag1))
					{
						bInsideGeomDescription = false;
						// The lines collected between the markers describe one reference item,
						// built in this item's project.
						m_itemReference = RvDEItemLegacyManager.createSingleItemInstanceFromString(geomDescription, m_project);
						if( m_itemReference == null)
							Rvlog.logger.error("Error created NULL item from string");
					}
					else
					{	
						geomDescription.add(line);
					}
				}	
			}

			// Set transformation matrix at the very end in case of myriads of matrix description found in one clipping item
			setTransformationMatrix_DUM(mtx);
			
			// Calculate bounding box in case next draw operation includes this item
			calculateInnerFields();

			// FULLY CREATED
			setFullyCreated(true);
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public void setFullyCreated(boolean val)
	{
		super.setFullyCreated(val);
		
		if(val)
		{
			// Re-applies the stored state once creation is complete, so the main octree context
			// registers the reference's volume clipping.
			setStateSource( getStateSource() );
		}		
	}

	/** {@inheritDoc} */
	@Override
	public boolean currentStateRequiresAPointOfTheCloud(RvEditContextManager editContextManager, RvCanvas3D srcCanvas)
	{
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public Points.Point3f getCopyVertex(int i, boolean bInLocalSystem)
	{
		// This item exposes no vertices of its own, matching nbVertices returning 0.
		return null ;
	}

	/** {@inheritDoc} */
	@Override
	public int nbVertices()
	{
		return 0 ;
	}

	/** {@inheritDoc} */
	@Override
	public String type()
	{
		// The type string depends only on whether the animated-object metadata key is present.
		return (getMetadata("KEY_ANIMATED_OBJECT") != null ? "ANIMATED OBJECT" : "Clipping Item"); 
	}

	/**
	 * Indicates in what state the source item is set
	 * @return <ul>
	 * <li> NONE: when ignoring current reference item
	 * <li> ISOLATE: when keeping only points and triangles inside reference item
	 * <li> EXCLUDE: when excluding points and triangles inside reference item
	 * </ul>
	 */
	protected RvClippingManager.ClippingState getStateSource()
	{
		return m_eSourceState;
	}
	
	/** {@inheritDoc} */
	@Override
	protected boolean isDisplayedRefItem()
	{
		return m_displayReference;
	}
	
	/** {@inheritDoc} */
	@Override
	public int nbPoints3DHR()
	{
		// Point and triangle counts come from the reference item, and are 0 without one.
		return m_itemReference == null ? 0 : m_itemReference.nbPoints3DHR();
	}

	/** {@inheritDoc} */
	@Override
	public int nbTriangles3DHR()
	{
		return m_itemReference == null ? 0 : m_itemReference.nbTriangles3DHR();
	}
	
	/** {@inheritDoc} */
	@Override
	public int nbPoints3DInShape()
	{
		return m_itemReference == null ? 0 : m_itemReference.nbPoints3DInShape();
	}

	/** {@inheritDoc} */
	@Override
	public int nbTriangles3DInShape()
	{
		return m_itemReference == null ? 0 : m_itemReference.nbTriangles3DInShape();
	}
	
	/** {@inheritDoc} */
	@Override
	public void writeBinarySpecificData(@NotNull WriteBinaryParameters params)
	{
		// Special property
		try
		{
			// The field order here must match readBinarySpecificData: matrix, transparency float,
			// a presence flag, then the reference item.
			RvMatrixTransformation.writeBinary(this.getTransformationMatrix(), params.getDataOut(), params.getVersionId(), params.getFormat());
			params.getDataOut().writeFloat(this.overridenTransparency());
			
			// If the input reference is valid, we can store the item
			params.getDataOut().writeBoolean(m_itemReference != null);
			if(m_itemReference != null)
			{
				// Stores the attributes of the child
				m_itemReference.writeBinary(params);
			}				
		}
		catch (Exception e)
		{
			// Exceptions are logged here and not rethrown, so the caller cannot tell that writing
			// stopped.
			Rvlog.logger.error("Error while writing RvChildItem: " + Rvlog.toString(e));
		}
	} 
	
	/** {@inheritDoc} */
	@Override
	public boolean readBinarySpecificData(DataInputStream dis, String versionId, String format)
	{
		Matrices.Mat4f mtx = null;
		try
		{
			// A null matrix leaves the current transformation in place rather than resetting it.
			mtx = RvMatrixTransformation.readBinary(dis, false);
			if(mtx != null)
			{
				setTransformationMatrix_DUM( mtx );
			}			 
			setOverriddenTransparency(dis.readFloat());
			
			// Reading inner item
			m_itemReference = null;
			// The reference item is read only when the writer stored true, and it is then
			// recoloured with this item's basis colour.
			if(dis.readBoolean())
			{					
				m_itemReference = RvDEItemLegacyManager.createItemInstanceBinary_rv3d (dis, m_project, versionId, format, false);
				
				// Specific property: need to override color
				m_itemReference.setOverrideColor(getBasisColor(), false, false);
				
				m_itemReference.calculateInnerFields();
			}		
			
			// Calculate bounding box in case next draw operation includes this item
			calculateInnerFields();

			// FULLY CREATED
			setFullyCreated(true);
			return true;
		}
		catch (Exception e)
		{
			Rvlog.logger.error("Error occured while reading binary of RFItem : " + e.toString());
			Rvlog.logger.error(Rvlog.toString(e));
			// The reference may already have been replaced or cleared when this returns false.
			return false;
		}	
	}

	/** {@inheritDoc} */
	@Override
	public RvPrimIndexedMesh getMesh(boolean bWithTexture, boolean bUsingPanoForTextures, double precisionTexture, int maxTextureSizeAllowed, double searchHalfThickness, boolean withTransparency, boolean colored)
	{
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public boolean canProvideMesh()
	{
		return false;
	}

	/**
	 * Creates a new instance of a clipping item having the passed template sibling
	 * <br>Accepts a variety of clipping item classes derived from {@link RvClippingItem}
	 * 
	 * @param <C> Type of {@link RvClippingItem} to create
	 * @param clz The type to be created <br><strong>Must</strong> be equal to generic type
	 * 
	 * @param itemSource Sibling to be copied in instantiating a new clipping item
	 * @return The new clipping item of the selected type
	 */
	@SuppressWarnings("unchecked")
	@Nullable
	public static <C extends RvClippingItem> C createFromAndAddToDE(@Nullable RvDEItem itemSource, @Nullable Class<C> clz)
	{
		if(itemSource == null || clz == null || itemSource.getRelatedDE() == null)
		{
			return null;
		}
				
		// Clipping item will be added to current active group, unless active group is locked
		RvDEItemGroup grp = itemSource.getRelatedDE().getActiveGroup(true); 
		// A missing or locked active group falls back to the default group.
		if (grp == null || grp.isLocked())
		{
			grp = itemSource.getRelatedDE().getDefaultGroup();
		}
		// ALWAYS CHECK
		if (grp == null)
			return null;

		// The clipping item is built from a copy of the source item
		RvDEItem itemRefClone = RvDE.copyItem(itemSource, itemSource.name() + " Reference2");
		// The copy is registered with the DE before it becomes the clipping item's reference.
		itemSource.getRelatedDE().setIdToItem(itemRefClone, true);

		// Clipping item is being created
		final String name = itemSource.getName() + " Clipping";		
		// The clipping item wraps the copy. The source stays in the DE and is only hidden below.
		C itemClipping = createFromAndAddToDE(itemRefClone, clz, name, grp);
	
		// Reference item must be hidden
		itemSource.setDrawnAll(false, true);
		
		// Select clipping item and not the reference
		RvSelectionManager.getCurrent().selectElement(itemClipping);
		
		// Null when the clipping item could not be instantiated.
		return itemClipping;
	}
	
	/**
	 * Creates a clipping item through {@link #createFrom(RvDEItem, Class)} and adds it to the given group
	 * @param itemSource reference item
	 * @param clz Type of item to create
	 * @param name display name of the clipping item
	 * @param grp {@link RvDEItemGroup} in which to add the new clipping item
	 * @return the new instance
	 */
	public static <C extends RvClippingItem> C createFromAndAddToDE(RvDEItem itemSource, Class<C> clz, String name, RvDEItemGroup grp)
	{
		// New item AddingToDE
		C itemClipping = RvClippingItem.createFrom(itemSource, clz);
		// Returns null unchanged, so nothing is added to the group.
		if( itemClipping == null)
		{
			return itemClipping;
		}
		
		// Set when the item is added into 3DE
		itemClipping.name(name,false);
		
		boolean bDraw3D = true; 
		boolean bDrawPOV  = false;
		boolean bDrawMap  = false;
		boolean bInformWorld  = true;
		// Drawn in the 3D view only, not in the POV or map views. The world is informed of the new
		// item.
		itemClipping.introduceToDE( grp, null, bDraw3D , bDrawPOV, bDrawMap, bInformWorld);
		
		// Special call
		itemClipping.doneCreating_DUM();

		////////////////////////////////////
		// OBLIGATORY //////////////////////
		////////////////////////////////////
		itemClipping.makeShapeObsolete();

		Rvlog.logger.debug("Reference item BB \t= " + itemSource.getBoundingBox());
		Rvlog.logger.debug("New item BB \t\t= " + itemClipping.getBoundingBox());
		
		// Notify the structure that the item was added
		grp.getGroupStructureNode().structure().fireEvent(RvDEItemEvent.Type.ITEM_ADDED , grp.getGroupStructureNode(), false, itemClipping);
				
		return itemClipping;
	}

	/**
	 * Creates a new instance of a clipping item having the passed 3D object as its template
	 * @param <C>
	 * @param itemSource Sibling to be copied in instanciating a new clipping item
	 * @param srcClass Class of the clipping item 
	 * @return The new clipping item of the selected type, or {@code null} on failure
	 */
	@Nullable
	public static <C extends RvClippingItem> C createFrom(RvDEItem itemSource, Class<C> srcClass)
	{
		// The class must declare a public (RvAppState, RvDEItem) constructor, because
		// getConstructor sees only public ones. A missing constructor, or one that throws, is
		// logged and yields null.
		try
		{
			// Looks up the (RvAppState, RvDEItem) constructor
			Constructor<C> cons = srcClass.getConstructor(new Class[]
			{ RvAppState.class, RvDEItem.class });
			
			// Instantiates the clipping item from this constructor
			C newItem = cons.newInstance(RvAppState.getCurrent(), itemSource);
			
			// Special call
			newItem.doneCreating_DUM();
			
			////////////////////////////////////
			// OBLIGATORY //////////////////////
			////////////////////////////////////
			newItem.makeShapeObsolete();
			
			// Returns the new editing item
			return newItem;
		}
		catch (Exception e)
		{
			Rvlog.logger.error(Rvlog.toString(e));
			return null;
		}	
	}	
	
	/** Also updates the display flags of the reference item */
	@Override
	public void calculateInnerFields()
	{
		super.calculateInnerFields();
		if (m_itemReference != null)
		{
			// The reference is drawn in a view only when display of the reference is on and this
			// item is drawn there. No events are fired.
			m_itemReference.setDrawnOn3DView(isDisplayedRefItem() && isDrawnOn3DView(), false);		
			m_itemReference.setDrawnOnTopView(isDisplayedRefItem() && isDrawnOnTopView(), false);		
			m_itemReference.setDrawnOnPovView(isDisplayedRefItem() && isDrawnOnPovView(), false);		
		}
	}
	
	/** The reference item is drawn only when it is displayed and this item is drawn */
	@Override
	public void setDrawnOn3DView(boolean val, boolean bFireEvent)
	{
		super.setDrawnOn3DView(val, bFireEvent);
		
		if (m_itemReference != null)
		{
			// Unlike the top and POV overrides, this uses the _DUM setter, which takes no event
			// flag.
			m_itemReference.setDrawnOn3DView_DUM(isDisplayedRefItem() && isDrawnOn3DView());
		}
	}
	
	/** The reference item is drawn only when it is displayed and this item is drawn */
	@Override
	public void setDrawnOnTopView(boolean val, boolean bFireEvent)
	{
		super.setDrawnOnTopView(val, bFireEvent);
		
		if (m_itemReference != null)
		{
			m_itemReference.setDrawnOnTopView(isDisplayedRefItem() && isDrawnOnTopView(), bFireEvent);

		}
	}

	/** The reference item is drawn only when it is displayed and this item is drawn */
	@Override
	public void setDrawnOnPovView(boolean val, boolean bFireEvent)
	{
		super.setDrawnOnPovView(val, bFireEvent);
		
		if (m_itemReference != null)
		{
			m_itemReference.setDrawnOnPovView(isDisplayedRefItem() && isDrawnOnPovView(), bFireEvent);
		}
	}	
	
	/** {@inheritDoc}
	 * <br> Forces {@code ClippingState.NONE}
	 */
	@Override
	public void clear(boolean bUpdateModelOctree)
	{
		// Special call: reset to none
		setStateSource(RvClippingManager.ClippingState.NONE);
		
		// The state goes to NONE before the superclass clears, so the octree context is updated
		// while the reference is still set.
		super.clear(bUpdateModelOctree);
	}
	
	/**
	 * Whenever 3D Octree is clipped (volume clipping tool)
	 * @param eState Indicator of whether to exclude or isolate item in clipping process
	 * 	<ul><li>NONE: when ignoring current reference item
	 * 	<li> ISOLATE: when keeping only points and triangles inside reference item
	 * 	<li> EXCLUDE: when excluding points and triangles inside reference item
	 *  </ul>
	 *  @return {@code false} if there is no main octree context or the volume clipping of the context failed
	 */
	public boolean setStateSource(RvClippingManager.ClippingState eState)
	{
		// The state is stored even when there is no main context, in which case this returns
		// false.
		m_eSourceState = eState;
		RvOctreeContext contextOctMain = getContextMain();
		if (contextOctMain == null)
			return false;
		
		// The reference may be null here, for example in a flat item.
		return contextOctMain.addVolumeClipping(m_itemReference, m_eSourceState);
	}
	
	/** @return Default context of the main campaign octree, or null if there is none */
	@Nullable
	public RvOctreeContext getContextMain()
	{
		RvPointCloudOctree octMain = getRelatedProject() != null ? getRelatedProject().getMainCampaignOctree() : null;
		
		// Discard invalid main or context
		return octMain != null ? octMain.defaultContext() : null;		
	}
	
	//////////////////////////////
	// Property management ///////
	//////////////////////////////

	@Override
	public IProperty.EditableState isPropertyEditable(IProperty prop, Object context)
	{
		ClippingProperty propClip = prop.as(ClippingProperty.class);
		if (propClip != null)
		{
			// Every clipping property is editable unless the item is locked.
			switch (propClip)
			{
				default:
					if (isLocked())
					{
						return IProperty.EditableState.READ_ONLY;
					}
					else
					{
						return IProperty.EditableState.ENABLED;
					}
			}
		}
		return super.isPropertyEditable(prop, context);
	}

	@Override
	public boolean setValueDirect(IProperty prop, Object newValue, boolean bFireEvents)
	{
		ClippingProperty propClip = prop.as(ClippingProperty.class);
		if (propClip == null)
			return super.setValueDirect(prop, newValue, bFireEvents);

		// The old value is read before anything changes so it can be passed on with the change.
		Object oldValue = getValue(prop);
		boolean bChanged = false;
		
		switch (propClip)
		{
			case ISOLATE:
			case EXCLUDE:
			case IGNORE:
			{
				// Any of the three properties is reported as changed, which triggers the compile
				// and the world notification below.
				if (Boolean.TRUE.equals(newValue))
				{
					setStateSource(propClip == ClippingProperty.ISOLATE ? RvClippingManager.ClippingState.ISOLATE
						: propClip == ClippingProperty.EXCLUDE ? RvClippingManager.ClippingState.EXCLUDE
						: RvClippingManager.ClippingState.NONE);
				}
				bChanged = true;
				break;
			}
			default:
			{
				Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".setValue(" + prop + ")");
				break;
			}
		}
		
		if (bChanged)
		{
			compileAndInformWorld(prop, oldValue, true, bFireEvents, bFireEvents);
		}
		return bChanged;
	}
	
	@Override
	public Object getValue(IProperty prop)
	{
		ClippingProperty propClip = prop.as(ClippingProperty.class);
		if (propClip == null)
			return super.getValue(prop);
		
			switch (propClip)
			{
				// Exactly one of ISOLATE, EXCLUDE and IGNORE reads true for NONE, ISOLATE or
				// EXCLUDE. IGNORE stands for NONE.
				case ISOLATE:
					if (getStateSource() == RvClippingManager.ClippingState.ISOLATE)
						return true;
					else
						return false;
				case EXCLUDE:
					if (getStateSource() == RvClippingManager.ClippingState.EXCLUDE)
						return true;
					else
						return false;
					
				case IGNORE:
					if (getStateSource() == RvClippingManager.ClippingState.NONE)
						return true;
					else
						return false;
				default:
					Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".getValue(" + prop + ")");
					return null;						
			} 
	}
	
	////////////////////////////////////////
	// OPENCL INTERFACING METHODS
	@Override
	public boolean isCapableOCL()
	{
		return true;
	}
	
	@Override
	public boolean canClip()
	{
		return true;
	}
	
	@Override
	public boolean canConstruct()
	{
		// False when there is no current application state.
		return RvAppState.ifCurrent(appState -> appState.getEditorMode(), false);
	}
	
	@Override
	public boolean canDemolish()
	{
		return false;
	}
	
	@Override
	public int getSizeInnerOCL()
	{
		// Three floats, 12 bytes, matching the three putFloat calls in serializeInnerOCL. Change
		// both together.
		return 3;
	}

	/** Writes the half lengths of the inner bounding box, with Y and Z swapped */
	@Override
	public boolean serializeInnerOCL(ByteBuffer buffer)
	{
		// The Y and Z lengths are written crosswise. For an inner box of X=4, Y=2, Z=6 the buffer
		// gets 2, 3, 1.
		final float x = (float) m_innerBB.lengthX() / 2;
		final float y = (float) m_innerBB.lengthZ() / 2;
		final float z = (float) m_innerBB.lengthY() / 2;
		
		buffer
			.putFloat( x )				// half length X, bytes [0-3]
			.putFloat( y )				// half length Z, bytes [4-7]
			.putFloat( z )				// half length Y, bytes [8-11]
			;	

		return true;
	}	
	////////////////////////////////////////
	
	/** Clipping properties of the item */
	public enum ClippingProperty implements IProperty
	{				
		/**
		 * Each constant is a boolean field mirroring one ClippingState. IGNORE maps to NONE.
		 */
		ISOLATE	(TypeField.BOOLEAN),
		EXCLUDE	(TypeField.BOOLEAN),
		IGNORE	(TypeField.BOOLEAN),
		;
		private TypeField m_typeField;
		
		ClippingProperty( TypeField typeField )		{m_typeField = typeField;}
		@Override
		public TypeField getTypeField()				{return m_typeField;}		
	};
}
