/*
 * Represents a single-point 3D annotation that is drawn as an icon square whose texture comes from
 * a category node in the application's annotation structure. Clicks and drags set the position by
 * converting a clicked point from common to data coordinates; after that, calculateInnerFields
 * rebuilds the bounding boxes. Rendering goes through createAndFillShapeManager, which sizes the
 * square from the configuration or the ortho display manager. It then fetches a per-canvas
 * Appearance cached in m_appManager, and updateMyManagedAppearance sets that appearance's masking
 * uniform and texture. The category id, locator name and center are saved and restored as tagged
 * text lines and as binary records. The category is also exposed through the AnnotationProperty
 * enum.
 */
package object.obj3d.points;

import app.annotation.RvAnnotationStructure;
import app.annotation.RvAnnotationStructureNode;
import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.WriteBinaryParameters;
import app.project.RvProject;
import app.site.RvSiteStructure;

import io.obj.RvWriterOBJ;
import io.project.IRvProject;
import io.rv3d.RvIoBinaryRV3D;
import io.util.RvUtilFormat;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.ShaderAppearance;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Texture;
import org.jogamp.java3d.TextureAttributes;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TransparencyAttributes;

import pov.BestVisibleLocatorHelper;
import pov.RvLocator;
import pov.RvPov;

import properties.IProperty;
import properties.TypeField;

import resource.TextureResource;

import rv3D.NotNull;

import settings.RvGraphicalSettings;

import tuples.Matrices;
import tuples.Point3;
import tuples.Points;
import tuples.Vectors;

import ui.edition.RvEditMode;

import util.RvTranslation;
import util.appearance.RvManagedAppearance;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvDisplayManagerTopView2D;
import util.graphics.RvUtilJava2D;
import util.graphics.RvUtilModel3D;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.text.RvUtilText;

import view.gen.RvCanvas3D;
import view.gen.RvDEItemShapeManager;
import view.gen.RvPanel;
import view.gen.RvPanelActionHelper;
import view.ortho.RvPanelOrtho;

public class RvAnnotation3DItem extends RvPointBaseItem
{
	/**
	 * Value returned by classId().
	 */
	public static final int classId = 3202;

	/**
	 * Compared with m_nbClicks in updateStructureAtGivenStage_finish, which reports creation as
	 * finished once the counter equals this value.
	 */
	protected static final int nbClicksNeededForCreation = 1;

	/**
	 * Raised by incrementNbClicks. Only the exact value 1 makes updateStructureAtGivenStage_finish
	 * report completion, so a second click yields 2 and no longer matches.
	 */
	protected int m_nbClicks = 0;

	// ID of the related icon, to be searched in AnnotationStructure
	private String m_categoryId = RvAnnotationStructure.defaultAnnotationId;

	/** One appearance per canvas */
	private Map<RvCanvas3D, Appearance> m_appManager = Collections.synchronizedMap(new HashMap<>());

	/**
	 * Returns the stored id as it is, even when no annotation structure node matches it. Unlike
	 * the texture and shape lookups, this getter does not fall back to the default id.
	 */
	public String categoryId()
	{
		return m_categoryId;
	}

	/*************************************************************************************************************/
	/**
	 * Constructor.
	 * 
	 * 
	 */
	public RvAnnotation3DItem()
	{
		// No data is set here, because it needs the deserialization, inner data, etc ...
	}

	/**
	 * Constructor.
	 * 
	 * 
	 */
	public RvAnnotation3DItem(RvAppState appState, RvProject project)
	{
		super(appState, project);
		// Places the new item in group 0 of the current project before the project is attached
		// below.
		setItemGroupId_insideCurrentProject(0L, false);
		setPointLike(true); // RvAnnotation3DItem are considered as valid points
		setPickingContributor(false, false);
		// setProject is overridden in this class, so this call also runs the override, which sets
		// the point-like flag again after the parent's project setup.
		setProject(appState, project);
    }
    
    /**
     * Sets the project of this item.
     */
    @Override
    public void setProject(RvAppState appState, RvProject project)
    {
        // The point-like flag is set after the parent call so that it holds when setProject
        // returns. This also covers items built with the no-argument constructor and attached to a
        // project later.
        super.setProject(appState, project);
		setPointLike(true); // RvAnnotation3DItem are considered as valid points
    }

	/*************************************************************************************************************/
	/*                                                                                                           */
	/*                                                  PROPERTY                                                 */
	/*                                                                                                           */
	/*************************************************************************************************************/

	/** With this item, the vertex cannot be removed or created */
	@Override
	public boolean allowsVertexInsertionOrDeletion()
	{
		// The annotation is a single fixed vertex, so vertex editing may neither add it nor remove
		// it.
		return false;
	}

	/**
	 * Stores the new id and dispatches a CATEGORY change carrying the previous id. It then marks
	 * the shape outdated so the next shape creation uses the new icon. The STRUCTURE_MODIFIED
	 * event fires only when bFireEvent is true.
	 */
	public void setCategory(String annotationStructureId, boolean bRecalculateShape, boolean bFireEvent)
	{
		// Copies the previous id for the change notification. m_categoryId must be non-null here,
		// because new String(null) throws.
		String oldVal = new String(m_categoryId);
		m_categoryId = annotationStructureId;
		dispatchPropertyChange(AnnotationProperty.CATEGORY, oldVal);

		// The shape is not updated in place. It is rebuilt on the next shape creation with the
		// texture of the new category.
		makeShapeObsolete();

		if (bFireEvent)
		{
			// fire event to refresh data structure
			fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, false);
		}
	}

	/*****************************************************************************************************************/
	/*                                                                                                               */
	/*                                                  GEOMETRIE                                                    */
	/*                                                                                                               */
	/*****************************************************************************************************************/

	/** The item becomes invalid when no point is given. */
	@Override
	public boolean setCenter_raw(@NotNull Point3 pt, boolean bInformWorld)
	{
		// A null point only clears the validity flag. calculateInnerFields and
		// createAndFillShapeManager then skip the item, and the previous center stays in place.
		if (pt == null)
		{
			m_isValid = false;
			return false;
		}
		m_isValid = true;

		// Passes the float components to the parent's coordinate overload, which performs the
		// actual move.
		return super.setCenter_raw(pt.xf(), pt.yf(), pt.zf(), bInformWorld);
	}

	/**
	 * Return the default annotation 3D radius/size specified in the configuration, whatever the annotation displayed.
	 */
	@Override
	public double radiusWhenPointLike()
	{
		// The configuration value must be stored as a Double, or the cast fails. The same size is
		// returned for every category.
		return (double) appState().configurationManager().getConfigurationItem("ANNOTATION3D ITEM DEFAULT SIZE");
	}

	/*****************************************************************************************************************/
	/*                                                                                                               */
	/*                                                   AFFICHAGE                                                   */
	/*                                                                                                               */
	/*****************************************************************************************************************/

	@Override
	public boolean updateAppearance(RvDEItemShapeManager mgrShapeBG)
	{
		// Always returns false; the icon appearance is refreshed instead inside
		// createAndFillShapeManager through updateMyManagedAppearance.
		return false;
	}

	@Override
	public boolean updateShapeManager(RvDEItemShapeManager mgrShapeBG, int actionMask)
	{
		// Always returns false, like updateAppearance.
		return false;
	}

	/**
	 * Create a new shape manager element from scratch.
	 */
	@Override
	public RvDEItemShapeManager createAndFillShapeManager(RvCanvas3D canvas, Object referenceElement)
	{
		// 1. Boring checks
		if (!m_isValid)
			return null;

		// 2. Let the parent create the shape manager
		RvDEItemShapeManager mgrShapeBG = super.createAndFillShapeManager(canvas, referenceElement);

		// 3. Create our own shape.

		BranchGroup bg = mgrShapeBG.itemBranchGroup;
		// Scale and base size are computed separately. For example, an ortho display factor of 2
		// on a selected item gives 2 × 1.5 = 3, while the half sizes below are derived from
		// defaultSize.
		double scaleFactor = getScaleFactor(mgrShapeBG.canvas.panel());
		double defaultSize = getDefaultSize(mgrShapeBG.canvas.panel());

		// An id with no node falls back to the default annotation id. If the default is missing
		// too, the manager is returned without any icon shape.
		String myCategoryId = m_categoryId;
		RvAnnotationStructure annotationStructure = appState().annotationStructure();
		RvAnnotationStructureNode annNode = annotationStructure.getNodeById(myCategoryId);
		if (annNode == null)
		{
			myCategoryId = RvAnnotationStructure.defaultAnnotationId;
			annNode = annotationStructure.getNodeById(myCategoryId);
		}
		if (annNode == null)
			return mgrShapeBG;
		// Width and height start at 1, so a texture that is not ready yet gives a square icon
		// instead of a division by zero.
		int W = 1;
		int H = 1;
		// Texture of the category icon
		Texture img = getRelatedTextureResource().getIfReady();
		if (img != null)
		{
			W = img.getWidth();
			H = img.getHeight();
		}
		else
		{
			Rvlog.logger.error(myCategoryId);
			Rvlog.logger.error(RvTranslation.getString("Items.ttc.CasPasProduire"));
		}
		// Keeps the icon's aspect ratio, with its shorter side set to defaultSize. Example:
		// defaultSize 0.5 and a 64×32 texture give min 32, so halfSizeU = 0.5·64/32 = 1.0 and
		// halfSizeV = 0.5·32/32 = 0.5.
		double halfSizeU = defaultSize * W / Math.min(W, H);
		double halfSizeV = defaultSize * H / Math.min(W, H);

		// The camera position in the project data system and the point of view's locator are
		// handed to createPointLikeShapeTG together with the center.
		Points.Point3d eyeInDataSys = canvas.getCameraCoordinates(getRelatedProject());
		RvLocator attachedLocator = canvas.getPointOfView() != null ? //
				canvas.getPointOfView().usedLocator() : null;

		// In ortho panels the icon is given the X and Z axes as its U and V offset axes. In other
		// panels both axes are passed as null.
		Vectors.Vector3d offsetAxisU = (canvas.panel() instanceof RvPanelOrtho) ? //
				RvUtilGeom.axisX() : null;
		Vectors.Vector3d offsetAxisV = (canvas.panel() instanceof RvPanelOrtho) ? //
				RvUtilGeom.axisZ() : null;

		// The appearance argument is null when the no-icon-texture setting is on, and the returned
		// group may be null, which the code below checks.
		TransformGroup squareTG = RvUtilModel3D.createPointLikeShapeTG(getCenter(), annNode.getAnchorPosition(), //
				offsetAxisU, offsetAxisV, //
				scaleFactor, halfSizeU, halfSizeV, eyeInDataSys, getRelatedProject(), attachedLocator, //
				getMyManagedAppearance(canvas), isPickable());
		// Runs after the appearance was fetched from the cache, so the same per-canvas Appearance
		// object receives the masking uniform and the texture.
		updateMyManagedAppearance(canvas);

		if (squareTG != null)
			bg.addChild(squareTG);

		// The first child is taken as the icon square only when it is a Shape3D; otherwise shp
		// stays null.
		Shape3D shp;
		if (squareTG != null && squareTG.numChildren() > 0 && squareTG.getChild(0) instanceof Shape3D)
			shp = (Shape3D) squareTG.getChild(0);
		else
			shp = null;

		// The shape, possibly null, is stored under "SQUARE SHAPE" both as the manager's
		// additional data and as the group's user data. Code holding either object can therefore
		// reach it.
		RvConfigurationManager additionnalData = new RvConfigurationManager();
		additionnalData.setConfigurationItem("SQUARE SHAPE", shp);
		mgrShapeBG.setAdditionalData(additionnalData);
		if (squareTG != null)
			squareTG.setUserData(additionnalData);

		return mgrShapeBG;
	}

	/**
	 * Starts at 1, or at the ortho display manager's annotation factor when there is one. It is
	 * then multiplied by 1.5 once when the item is selected or hovered. Example: factor 0.8 on a
	 * hovered item gives 1.2.
	 */
	private double getScaleFactor(RvPanel panel)
	{
		double scaleFactor = 1;
		if (panel instanceof RvPanelOrtho)
		{
			RvPanelOrtho panelOrtho = (RvPanelOrtho) panel;
			RvDisplayManagerTopView2D displayMgr = panelOrtho.getDisplayManager();
			if (displayMgr != null)
				scaleFactor = displayMgr.displayAnnotationScaleFactor();
		}
		// selected or hovered items are drawn bigger
		if (isSelected())
			scaleFactor *= 1.5;
		else if (isHovered())
			scaleFactor *= 1.5;
		return scaleFactor;
	}

	/**
	 * The result is 1 without an app state and otherwise the configured default size. In an ortho
	 * panel with a display manager it is replaced by half the point display size; for example, 12
	 * gives 6 and the configured value is ignored.
	 */
	private double getDefaultSize(RvPanel panel)
	{
		double defaultSize = 1;

		if (appState() != null)
			defaultSize = (double) appState().configurationManager().getConfigurationItem("ANNOTATION3D ITEM DEFAULT SIZE");

		if (panel instanceof RvPanelOrtho)
		{
			RvPanelOrtho panelOrtho = (RvPanelOrtho) panel;
			RvDisplayManagerTopView2D displayMgr = panelOrtho.getDisplayManager();
			if (displayMgr != null)
			{
				defaultSize = 0.5 * displayMgr.getItemPointDisplaySize();
			}
			else
			{
				Rvlog.logger.debug("C pas un peu chelou que panelOrtho.getDisplayManager() soit null ?");
			}
		}
		return defaultSize;
	}

	@Override
	public boolean fulfilsDisplayDetailedCriteria(RvPanel panel)
	{
		// Delegates to the parent without adding any criteria.
		return super.fulfilsDisplayDetailedCriteria(panel);
	}

	/**
	 * Applies the same category fallback as createAndFillShapeManager. When neither the stored id
	 * nor the default id has a node, the shared transparent resource is returned.
	 */
	private TextureResource getRelatedTextureResource()
	{
		String myCategoryId = m_categoryId;
		RvAnnotationStructure annotationStructure = appState().annotationStructure();
		RvAnnotationStructureNode annNode = annotationStructure.getNodeById(myCategoryId);
		if (annNode == null)
		{
			myCategoryId = RvAnnotationStructure.defaultAnnotationId;
			annNode = annotationStructure.getNodeById(myCategoryId);
		}
		if (annNode != null)
		{
			return annNode.texture();
		}
		else
			return TextureResource.getTransparent();
	}

	/*****************************************************************************************************************/
	/*                                                                                                               */
	/*                                                  GHOST MODE                                                   */
	/*                                                                                                               */
	/*****************************************************************************************************************/

	@Override
	public void resumeGhostMode()
	{
		/* does nothing */
	}

	/*****************************************************************************************************************/
	/*                                                                                                               */
	/*                                                  DESSIN OVERLAY                                               */
	/*                                                                                                               */
	/*****************************************************************************************************************/

	@Override
	public void drawOverlay(RvCanvas3D canvas, Graphics2D draw)
	{
		// When selected, an orange circle is drawn around the point.

		RvAppState.ElementStatus status = RvAppState.ElementStatus.UNSELECTED;
		// Selection takes priority over hovering when the status is chosen.
		if (isSelected())
		{
			status = RvAppState.ElementStatus.SELECTED;
		}
		else if (isHovered())
		{
			status = RvAppState.ElementStatus.HOVERED;
		}

		// The status is mapped to a string, and only "SELECTED" draws anything here. Hovered and
		// unselected items get no circle.
		String statusStr = "UNSELECTED";
		switch (status)
		{
			case SELECTED:
				statusStr = "SELECTED";
				break;
			case HOVERED:
				statusStr = "HOVERED";
				break;
			default:
				break;
		}

		if (statusStr.equals("SELECTED"))
		{
			// Draws an 8-pixel-radius orange circle with a halo and a line width of 5. It is
			// centered on the item's center after conversion from data to common coordinates.
			int radPixels = 8;
			float lineWidth = 5;
			Color color = Color.ORANGE;
			boolean showHaloEffect = true;
			RvUtilJava2D.drawCircleVertex( //
					IRvProject.data2Common(getCenter(), getRelatedProject()), //
					radPixels, canvas, draw, color, null, showHaloEffect, lineWidth, false, null);
		}

		// The comment overlay is drawn after the circle, whatever the selection status.
		if (overlayCommentHandler() != null)
			overlayCommentHandler().drawOverlay(canvas, draw);
	}

	/*****************************************************************************************************************/
	/*                                                                                                               */
	/*                                                   XXX METHODS                                               */
	/*                                                                                                               */
	/*****************************************************************************************************************/

	@Override
	public void instantiateInnerFieldsWithThisDescription(List<String> lines, RvSiteStructure siteStructure)
	{
		// At first...
		setTransformationMatrix_DUM(RvMatrixTransformation.getIdentity4f());
		// Parse...
		Points.Point3d position = new Points.Point3d();
		// Lines are handled in order, so the COORD NATIVE line must come before VERTEX to take
		// effect. getMyInnerDescription writes it first.
		boolean bInProjectNativeSystem = false;
		for (String line : lines)
		{
			// Splits on "::". A line without the separator, or with more than one, leaves dataStr
			// empty.
			String[] tmpSplit = line.split("::");
			String tag = tmpSplit[0];

			String dataStr;
			if (tmpSplit.length == 2)
			{
				dataStr = tmpSplit[1];
			}
			else
			{
				dataStr = "";
			}

			switch (tag)
			{
				case "VERTEX" :
					// A locator is looked up only for locator-relative data. m_srcLocatorName must
					// already have been read from an earlier line to be used here.
					RvLocator locator = bInProjectNativeSystem ? null: siteStructure.getLocator(m_srcLocatorName);
					position = RvIoBinaryRV3D.readCoordinatesRealToMotor(dataStr, locator);
					setCenter_raw(position, false);
					break;
				case "COORD NATIVE" : // 1 if item is in world coordinates, 0 if locator coordinates
					// Only the text "1" after trimming selects native project coordinates; any
					// other value means locator coordinates.
					bInProjectNativeSystem = "1".equals(dataStr.trim());
					break;
				// Two tag spellings fill the same locator-name field.
				case "VERTEX ATTACHED LOCATOR" :
					m_srcLocatorName = dataStr.trim();
					break;
				case "VERTEX LOCATOR NAME" :
					m_srcLocatorName = dataStr.trim();
					break;
				case "CATEGORY_ID" :
					// The id is stored and then passed to setCategory without an event. That call
					// still dispatches the property change and marks the shape outdated.
					m_categoryId = dataStr.trim();
					setCategory(m_categoryId, false, false);
					break;
				default :
					break;
			}
		}
		// Bounding boxes are built once all lines have been parsed, and only then is the item
		// flagged as fully created.
		calculateInnerFields();
		setFullyCreated(true);
	}

	@Override
	public List<String> getMyInnerDescription()
	{
		// The line order mirrors what the parser needs: the coordinate mode first, then the
		// locator name, then the vertex, then the category.
		List<String> lines = new ArrayList<String>();

		lines.add("COORD NATIVE:: 1"); // always serialized in project coordinates
		lines.add("VERTEX ATTACHED LOCATOR:: " + m_srcLocatorName);
		Points.Point3f P = getCenter();
		// When there is no center, no VERTEX line is written, so reading this description back
		// never calls setCenter_raw.
		if (P != null)
		{
			lines.add("VERTEX:: " + RvIoBinaryRV3D.writeCoordinatesMotorToReal(P));
		}
		lines.add("CATEGORY_ID:: " + m_categoryId);
		return lines;
	}

	@Override
	public void incrementNbClicks()
	{
		// Each click adds one; updateStructureAtGivenStage_finish compares the count with
		// nbClicksNeededForCreation.
		m_nbClicks++;

	}

	@Override
	public boolean updateStructureAtGivenStage_finish(String stageKey, RvEditContextManager editContextManager, //
			RvCanvas3D srcCanvas, RvPanelActionHelper.RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY, Points.Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator)
	{
		boolean bIsNowFullyCreatedByThisAction = false; // by default, other stages we do nothing
		// The test is for equality, so creation ends only when exactly one click has been
		// recorded.
		if (m_nbClicks == nbClicksNeededForCreation)
		{
			// terminates the creation
			bIsNowFullyCreatedByThisAction = true;

		}
		return bIsNowFullyCreatedByThisAction;
	}

	/** Important method. Update the vertex's position. */
	@Override
	public boolean updateStructureAtGivenStage_createModeCreateVertex(RvEditContextManager editContextManager, //
			RvCanvas3D srcCanvas, RvPanelActionHelper.RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY, Points.Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator)
	{
		boolean bSomethingWasDone = false;
		// The clicked point is converted from common to data coordinates and stored with the
		// locator. The bounding boxes are then recomputed, and the method always returns true.
		setPosition_raw(IRvProject.common2Data(clickedPoint, getRelatedProject()), locator, false);
		bSomethingWasDone = true;
		calculateInnerFields();
		return bSomethingWasDone;
	}

	/** Important method. Update the vertex's position. */
	@Override
	public boolean updateStructureAtGivenStage_modificationVertex(RvEditContextManager editContextManager, //
			RvCanvas3D srcCanvas, RvPanelActionHelper.RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY, Points.Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator)
	{
		boolean bSomethingWasDone = false;
		// Dragging uses the same conversion and update as creation, and also always returns true.
		setPosition_raw(IRvProject.common2Data(clickedPoint, getRelatedProject()), locator, false);
		bSomethingWasDone = true;

		calculateInnerFields();

		return bSomethingWasDone;
	}

	@Override
	public void write3D(RvWriterOBJ writer, Matrices.Mat4d matDataToCS)
	{
		// Nothing is written for annotations
	}

	@Override
	public String type()
	{
		return "Annotation 3D";
	}

	@Override
	public String contextDependentType()
	{
		return type();
	}

	/**
	 * The icon is a textured square made of 4 vertices and 2 triangles. The display-shape counts
	 * below report the same numbers.
	 */
	@Override
	public int nbPoints3DHR()
	{
		return 4;
	}

	@Override
	public int nbTriangles3DHR()
	{
		return 2;
	}

	@Override
	public int nbPoints3DInShape()
	{
		return 4;
	}

	@Override
	public int nbTriangles3DInShape()
	{
		return 2;
	}

	@Override
	public int classId()
	{
		return classId;
	}

	@Override
	public Map<IProperty, String> getHeadersCSV()
	{
		// Adds the center coordinates and two category columns to the parent's headers. The keys
		// must match those filled in getValuesAsMapStrings.
		Map<IProperty, String> vHeaders = super.getHeadersCSV();
		vHeaders.put(RvDEItem.ItemProperty.CENTER_X, RvTranslation.getString("Items.ttc.PtX"));
		vHeaders.put(RvDEItem.ItemProperty.CENTER_Y, RvTranslation.getString("Items.ttc.PtY"));
		vHeaders.put(RvDEItem.ItemProperty.CENTER_Z, RvTranslation.getString("Items.ttc.PtZ"));
		vHeaders.put(AnnotationProperty.CATEGORY_ID, RvTranslation.getString("Items.ttc.Image"));
		vHeaders.put(AnnotationProperty.CATEGORY_IMAGE, RvTranslation.getString("Items.ttc.Categorie"));
		return vHeaders;
	}

	@Override
	public Map<IProperty, String> getValuesAsMapStrings()
	{
		Map<IProperty, String> vValues = super.getValuesAsMapStrings();
		addCenterToLineCSV(vValues);
		addPropertyToLineCSV(AnnotationProperty.CATEGORY_ID, vValues);

		// When splitOne returns parts, the first one is exported in the CATEGORY_IMAGE column.
		// When it returns null, the full id is exported.
		String[] infos = RvUtilText.splitOne(m_categoryId, "\\", true);
		RvUtilFormat.addStringMapExport(AnnotationProperty.CATEGORY_IMAGE, infos != null ? infos[0] : m_categoryId, vValues);
		return vValues;
	}

	@Override
	public RvEditMode.ActionType[] getStandardActionTypes()
	{
		// Only translation manipulators are offered, since the item has a single point and no
		// orientation or size to edit.
		return RvEditMode.MANIPULATOR_TRANSLATE_ACTIONS;
	}

	@Override
	public float getManipulatorSize()
	{
		return 1.0f;
	}

	private Appearance getMyManagedAppearance(RvCanvas3D canvas)
	{
		// With this setting on, no appearance is created or cached. updateMyManagedAppearance also
		// returns early, so the icon is built with a null appearance.
		if (RvGraphicalSettings.SETTING_MODE_SANS_ECHEC_ICON_TEXTURE)
			return null;

		// Because of computeIfAbsent on the synchronized map, each canvas gets one appearance,
		// built on first use and then reused. This code never removes entries.
		return m_appManager.computeIfAbsent(canvas, (key) -> {
			RvManagedAppearance manApp;
			// Canvases with a point of view use the "AnnotationItem" managed template; all others
			// use the "" template.
			if (canvas.getPointOfView() != null)
			{
				manApp = RvManagedAppearance.getFor("AnnotationItem");
			}
			else
				manApp = RvManagedAppearance.getFor("");

			Appearance ret = manApp.spawn(canvas);

			// Blended mode with a transparency of 0 keeps the surface opaque while enabling
			// blending for the icon.
			TransparencyAttributes transat = new TransparencyAttributes();
			transat.setTransparencyMode(TransparencyAttributes.BLENDED);
			transat.setTransparency(0.f);
			ret.setTransparencyAttributes(transat);

			Material material = new Material();
			material.setLightingEnable(true);

			// Non-shaded appearances use the REPLACE texture mode, so the icon's texture colours
			// replace the surface colour.
			if (!manApp.isShaded())
			{
				TextureAttributes textureAttributes = new TextureAttributes();
				textureAttributes.setTextureMode(TextureAttributes.REPLACE);
				ret.setTextureAttributes(textureAttributes);
			}

			return ret;
		});
	}

	/**
	 * Updates the masking uniform and the texture of this canvas' appearance, depending on whether the item is
	 * visible from the point of view.
	 */
	private void updateMyManagedAppearance(RvCanvas3D canvas)
	{
		if (RvGraphicalSettings.SETTING_MODE_SANS_ECHEC_ICON_TEXTURE)
			return;

		// Visibility is tested from the point of view's locator, or with a null locator when there
		// is none. An infinite distance means the bounding-box center is not visible, which sets
		// isMasked to 1.
		RvPov pov = canvas.getPointOfView();
		RvLocator fromThisLocator = pov != null ? pov.usedLocator() : null;
		double d = BestVisibleLocatorHelper.getDistanceWhenVisible(new Points.Point3d(getCenterBB()), //
				getRelatedProject(), fromThisLocator, 0.01);
		boolean bIsMasked = (d == Double.POSITIVE_INFINITY);

		int isMasked = bIsMasked ? 1 : 0;

		Appearance app = getMyManagedAppearance(canvas);
		if (app == null)
			return;
		// Fetches the managed wrapper that owns this appearance, so uniforms and textures are set
		// through it.
		RvManagedAppearance manApp = RvManagedAppearance.getFor(app);

		// Uniforms are set only on shader appearances. The "tex" sampler is bound to unit 0,
		// matching the texture index set below.
		if (app instanceof ShaderAppearance)
		{
			ShaderAppearance shapp = (ShaderAppearance) app;
			manApp.setUniformValue(shapp, "isMasked", isMasked);
			manApp.setUniformValue(shapp, "tex", 0);
		}

		// Uses the category texture, the default category's texture, or the transparent resource,
		// in that order of fallback.
		TextureResource relatedTextureResource = getRelatedTextureResource();
		manApp.setTextureAtIndex(app, 0, relatedTextureResource);
	}

	/**
	 * Raises the picking threshold far beyond the default one.
	 */
	@Override
	public double overridePickingOffsetThreshold(double defaultVal)
	{
		// Adds 1e10 to the default threshold; for example, a default of 5 becomes 5 + 1e10.
		return defaultVal+1E+10;
	}

	/*****************************************************************************************************************/
	/*                                                                                                               */
	/*                                                  BINARY DATA                                                  */
	/*                                                                                                               */
	/*****************************************************************************************************************/

	@Override
	public void writeBinarySpecificData(@NotNull WriteBinaryParameters params)
	{
		// Every version writes the category id as UTF, then in the full format the locator name as
		// UTF, then the coordinates. This layout must match readBinarySpecificData.
		String formatVersion = params.getVersionIdSanitized();

		try
		{
			RvSiteStructure siteStructure = getRelatedSiteStructure();
			switch (formatVersion)
			{
				case "v1.0" :
				case "v1.1" :
				case "v1.2" :

					// The format is compared exactly with "light", and that format omits the
					// locator name. Write errors are logged and the method returns normally, so
					// callers receive no failure signal.
					if (params.getFormat().equals("light"))
					{
						try
						{
							params.getDataOut().writeUTF(m_categoryId);
							RvIoBinaryRV3D.writeCoordinatesBinaryMotorToReal(getCenter(), null, params.getDataOut());
						}
						catch (Exception e)
						{
							Rvlog.logger.error(RvTranslation.getString("Impossible to write Binary data for item"));
						}
					}
					else
					{
						// Without a site structure the locator is null. For versions v1.0 to v1.2
						// the coordinates are written relative to the named locator when one is
						// found.
						RvLocator locator = (siteStructure != null) ? siteStructure.getLocator(m_srcLocatorName) : null;

						try
						{
							params.getDataOut().writeUTF(m_categoryId);
							params.getDataOut().writeUTF(m_srcLocatorName);
							RvIoBinaryRV3D.writeCoordinatesBinaryMotorToReal(getCenter(), locator, params.getDataOut());
						}
						catch (Exception e)
						{
							Rvlog.logger.error(RvTranslation.getString("Impossible to read Binary data for item"));
						}
					}

					break;

				case "v1.3" :
				default :

					if (params.getFormat().equals("light"))
					{
						try
						{
							params.getDataOut().writeUTF(m_categoryId);
							RvIoBinaryRV3D.writeCoordinatesBinaryMotorToReal(getCenter(), null, params.getDataOut());
						}
						catch (Exception e)
						{
							Rvlog.logger.error(RvTranslation.getString("Impossible to write Binary data for item"));
						}
					}
					else
					{
						// The locator is resolved here, but in this branch the coordinates are
						// written with a null locator.
						RvLocator locator = (siteStructure != null) ? siteStructure.getLocator(m_srcLocatorName) : null;

						try
						{
							params.getDataOut().writeUTF(m_categoryId);
							params.getDataOut().writeUTF(m_srcLocatorName);
							RvIoBinaryRV3D.writeCoordinatesBinaryMotorToReal(getCenter(), null, params.getDataOut());
						}
						catch (Exception e)
						{
							Rvlog.logger.error(RvTranslation.getString("Impossible to read Binary data for item"));
						}
					}

					break;
			}
		}
		catch (Exception e)
		{
			Rvlog.logger.error("Unable to write binary : " + e.getLocalizedMessage());
		}
	}

	@Override
	public boolean readBinarySpecificData(DataInputStream dis, String versionId, String format)
	{
		// A missing version defaults to "V1.0". Trimming and lowercasing let inputs such as "V1.2
		// " match the lowercase cases.
		String formatVersion = (versionId != null)?  versionId: "V1.0";
		formatVersion = formatVersion.trim().toLowerCase();
		
		Points.Point3f position = new Points.Point3f();
		RvLocator locator = null;
		boolean bOk = false;

		// The site structure is null when the item has no project, and then no locator can be
		// resolved.
		RvSiteStructure siteStructure = (getRelatedProject() != null) ? //
				getRelatedProject().getRelatedSiteStructure() : null;

		try
		{	
			switch (formatVersion)
			{
				case "v1.0" : 
				case "v1.1" :
				case "v1.2" : 

					// A null format is treated as the full format, which includes the locator
					// name.
					if (format != null && format.equals("light"))
					{
						// locator is null in this case
						m_categoryId = dis.readUTF();

						RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor(dis, versionId, null, position);						
						bOk = true;
					}
					else
					{

						m_categoryId = dis.readUTF();
						String locatorName = dis.readUTF();

						// Resolves the stored locator name through the site structure, giving null
						// when there is no structure.
						locator = RvUtil.defaultIfNull(siteStructure, ss -> ss.getLocator(locatorName), null);
						RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor(dis, versionId, locator, position);

						bOk = true;
					}

					if (bOk)
					{
						// The position is set with the resolved locator, and then the item is
						// marked fully created. If any read throws, such as at the end of the
						// stream, the method logs and returns false, and m_categoryId may already
						// have been overwritten.
						setPosition_raw(new Points.Point3d(position), locator, false);
						setFullyCreated(true);
					}

					return true;

				case "v1.3" :
				default :


					if (format != null && format.equals("light"))
					{
						// locator is null in this case
						m_categoryId = dis.readUTF();

						RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor(dis, versionId, null, position);						
						bOk = true;
					}
					else
					{

						m_categoryId = dis.readUTF();
						String locatorName = dis.readUTF();

						locator = RvUtil.defaultIfNull(siteStructure, ss -> ss.getLocator(locatorName), null);
						// In this branch the coordinates are read without a locator, yet the
						// resolved locator is still passed to setPosition_raw below.
						RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor(dis, versionId, null, position);

						bOk = true;
					}

					if (bOk)
					{
						setPosition_raw(new Points.Point3d(position), locator, false);
						setFullyCreated(true);
					}

					return true;
			}
		}
		catch (Exception e)
		{
			Rvlog.logger.error("error in readBinarySpecificData");
			Rvlog.logger.error(Rvlog.toString(e));
			return false;
		}
	}

	/**
	 * Calculates the following attributes : m_BB, m_innerBB
	 */
	@Override
	public void calculateInnerFields()
	{
		// An invalid item keeps its previous bounding boxes.
		if (!m_isValid)
			return;
		// Reapplies the current transformation matrix through the DUM setter before the boxes are
		// rebuilt.
		setTransformationMatrix_DUM(getTransformationMatrix());

		// The outer box holds only the center point, and the inner box holds only the origin of
		// the item's local frame.
		m_BB = new RvBoundingBox();
		m_BB.add(getCenter());

		m_innerBB = new RvBoundingBox();
		m_innerBB.add(0.0, 0.0, 0.0);

		// Runs after both boxes exist.
		updateModelOctreeLink();
	}

	/*****************************************************************************************************************/
	/*                                                                                                               */
	/*                                                    CODE MORT                                                  */
	/*                                                                                                               */
	/*****************************************************************************************************************/

	/** Unused */
	private static class RvAnnotation3DBranchGroup extends BranchGroup
	{
		private Object m_additionalData;

		public void setAdditionalData(Object data)
		{
			m_additionalData = data;
		}

		public Object getAdditionalData()
		{
			return m_additionalData;
		}
	}

	/*****************************************************************************************************************/
	/*                                                                                                               */
	/*                                                   ANNOTATION PROPERTY                                               */
	/*                                                                                                               */
	/*****************************************************************************************************************/

	//@formatter:off
	public enum AnnotationProperty implements IProperty
    {
		// Name    (Type)
		CATEGORY          (TypeField.STRING),
		/**
		 * Its value is the raw stored id. CATEGORY, by contrast, resolves to the matching node's
		 * name.
		 */
		CATEGORY_ID       (TypeField.STRING),
		CATEGORY_IMAGE    (TypeField.STRING),
		/**
		 * The button property has no value: getValue returns null and setValueDirect refuses it.
		 */
		OPEN_DIALOG_BUTTON(TypeField.BUTTON);
		// @formatter:on

		private TypeField m_typeField;

		/**
		 * Each constant keeps the field type it reports through getTypeField.
		 */
		private AnnotationProperty(TypeField typeField)
		{
			m_typeField = typeField;
		}

		@Override
		public TypeField getTypeField()
		{
			return m_typeField;
		}
    }
    
    

    /*****************************************************************************************************************/
    /*                                                                                                               */
    /*                                                   IPropertiesProvider METHODS                                          */
    /*                                                                                                               */
    /*****************************************************************************************************************/

    @Override
	public Stream<IProperty> getAllPropertiesStream()
    {
        // Lists the parent's properties first, then all four annotation properties.
        return Stream.concat(super.getAllPropertiesStream(), Stream.of(RvAnnotation3DItem.AnnotationProperty.values()));
    }

    @Override
    public IProperty.EditableState isPropertyEditable(IProperty prop, Object context)
    {
        // as() yields null for properties that are not annotation properties, so those go to the
        // parent.
        AnnotationProperty propAnnotation = prop.as(AnnotationProperty.class);

		if (propAnnotation != null)
		{
			// Annotation properties can be edited unless the item is locked, and then they become
			// read-only.
			return isLocked() ? IProperty.EditableState.READ_ONLY : IProperty.EditableState.ENABLED;
		}

		// In case of global/common property
		return super.isPropertyEditable(prop, context);
	}

	@Override
	public boolean setValueDirect(IProperty prop, Object newValue, boolean bFireEvents)
	{
		// Properties that are not annotation properties mark the shape outdated before the parent
		// applies them, whether or not the parent accepts the value.
		AnnotationProperty propAnnotation = prop.as(AnnotationProperty.class);

		if (propAnnotation == null)
		{
			makeShapeObsolete();
			return super.setValueDirect(prop, newValue, bFireEvents);
		}

		// No annotation property can be set here: CATEGORY and the button return false, and
		// CATEGORY_ID and CATEGORY_IMAGE are logged and rejected. The category changes only
		// through setCategory or deserialization.
		switch (propAnnotation)
		{

			case CATEGORY :
			case OPEN_DIALOG_BUTTON :
				return false;

			default :
				Rvlog.logger.error("Unhandled " + this.getClass().getSimpleName() + ".setValue(" + prop + ")");
				return false;
		}
	}

    @Override
    public Object getValue(IProperty prop)
    {
        // CATEGORY returns the node name, or "" when there is no app state or no node for the
        // stored id. It has no default-id fallback, and CATEGORY_IMAGE reaches the default branch
        // and returns null.
        AnnotationProperty propAnnotation = prop.as(AnnotationProperty.class);
        
        if (propAnnotation == null)
        {
            return super.getValue(prop); // In case of global/common property
        }
        switch (propAnnotation)
        {
            case CATEGORY_ID :
            {
                return categoryId();
            }
            case CATEGORY :	
            {
            	RvAppState appstate = appState();
            	if(appstate == null)
                	return "";
            	
				RvAnnotationStructure annotationStructure = appstate.annotationStructure();
				RvAnnotationStructureNode annNode = annotationStructure.getNodeById(categoryId());
				
                return annNode == null? "" : annNode.name();
            }

            case OPEN_DIALOG_BUTTON :
            {
                return null;
            }

            default :
                Rvlog.logger.error("Unhandled " + this.getClass().getSimpleName() + ".getValue(" + prop + ")");
                return null;
        }
    }
}
