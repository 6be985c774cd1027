package view.gen;

import algo.IRvElement4D;
import algo.IRvTransformable;
import app.appstate.RvAppState;
import app.appstate.RvAppStateListener;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.de.RvDEElement;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemListener;
import app.project.RvProject;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;
import javax.swing.JLayeredPane;

import object.misc.RvPovItem;
import object.misc.RvSnapshotItem;

import org.apache.commons.math3.exception.ZeroException;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Transform3D;
import pov.PovRepresentation;
import pov.RvLocator;
import pov.StationType;

import properties.IProperty;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvGraphicalSettings;

import tuples.Matrices;
import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;

import ui.edition.RvEditMode;
import ui.immediate.BasicToolbar;
import ui.immediate.ImmediateModeComponent;
import ui.immediate.InteractionContext;
import util.RvTranslation;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvConfigurationManager;
import util.picking.IRvPointQualityFilter;
import util.picking.RvPickPointInfo;
import view.gen.CameraManipulator.MoveActionType;
import view.ortho.RvPanelOrtho;
import view.pov.IRvMenuProvider;
import view.pov.RvPanelPointOfView;

import static view.gen.CameraManipulator.MoveActionType.MOVE_DOWN;
import static view.gen.CameraManipulator.MoveActionType.MOVE_FORWARD;
import static view.gen.CameraManipulator.MoveActionType.MOVE_LEFT;
import static view.gen.CameraManipulator.MoveActionType.MOVE_RIGHT;
import static view.gen.CameraManipulator.MoveActionType.MOVE_UP;

@SuppressWarnings("serial")
public class RvPanel extends JLayeredPane implements IRvMenuProvider, IRvCanvasProvider, MouseListener, MouseMotionListener, MouseWheelListener, KeyListener, ComponentListener, IEventConsumer, IRvActionnablePanel, IRvElement4D, Transferable, DragGestureListener, DropTargetListener, DragSourceListener, RvDEItemListener, RvAppStateListener, InteractionContext {

    /**
     * Counts are formatted with the default locale's grouping, so 1234567 shows as "1,234,567"
     * under an English locale.
     */
    private static final DecimalFormat numberFormatter = (DecimalFormat) NumberFormat.getInstance(Locale.getDefault());
    @Deprecated
    protected final RvPanelStateManager m_stateManager = new RvPanelStateManager();
    public int nbPointsMaxAllowed = 1_000_000;
    private double m_fovIncrementScaleFactor = 0.9;
    protected RvAppState m_appState = null;
    @NotNull
	protected RvCanvas3D m_canvas;
    private boolean m_bShowStations = true;
    private boolean m_bShowStationsSCAN = true;
    private boolean m_bShowStationsUHD = true;
    private boolean m_mouseZoomIsInvert = false;
    protected ImmediateModeComponent m_toolbar;

    /** @return the information lines overlaid on the view. */
    public ArrayList<String> getOverlayInfo() {
        ArrayList<String> overlayInfo = new ArrayList<String>();
        // Counts of 0 or 1 take the singular word and skip the formatter; a count of 0 reads "0
        // objet".
        String infoText = nbItems() > 1 ? numberFormatter.format(nbItems()) + " objets" : nbItems() + " objet";
        overlayInfo.add(infoText);
        infoText = nbTriangles3D() > 1 ? numberFormatter.format(nbTriangles3D()) + " triangles" : nbTriangles3D() + " triangle";
        overlayInfo.add(infoText);
        infoText = nbPoints3D() > 1 ? numberFormatter.format(nbPoints3D()) + " points" : nbPoints3D() + " point";
        // The points line also carries the point cap and the canvas frame rate, e.g. "2,500 points
        // (max= 1,000,000) 60FPS".
        int max = nbPointsMaxAllowed;
        infoText += " (max= " + numberFormatter.format(max) + ")";
        infoText += String.format(" %dFPS", canvas().getFPS());
        overlayInfo.add(infoText);
        return overlayInfo;
    }

    // Default behavior: do nothing
    public void addLiveDemolitionBB(RvBoundingBox livedemolitionBB) {
    }

    public void removeLiveDemolitionBB(RvBoundingBox livedemolitionBB) {
    }

    //======================================================================
    public BranchGroup getRepresentation(RvPanel forThisPanel, BranchGroup prevBG)
    //======================================================================
    {
        return null;
    }

    //======================================================================
    public boolean shouldBeDisplayedIn(RvPanel inThisPanel)
    //======================================================================
    {
        return false;
    }

    //======================================================================
    public boolean shouldDisplay(RvPovItem item)
    //======================================================================
    {
        // m_bShowStations is a master switch. A SCAN_AND_UHD station shows when either of its two
        // sub-switches is on. Any other station type is logged and hidden.
        StationType stationType = item.locator().getStationType();
        switch (stationType) {
            case SCAN:
                if (m_bShowStations && m_bShowStationsSCAN) {
                    return true;
                }
                return false;
            case UHD:
                if (m_bShowStations && m_bShowStationsUHD) {
                    return true;
                }
                return false;
            case SCAN_AND_UHD:
                if (m_bShowStations && (m_bShowStationsUHD || m_bShowStationsSCAN)) {
                    return true;
                }
                return false;
            default:
                Rvlog.logger.error("Unknown stationType: " + stationType);
                return false;
        }
    }

    //======================================================================
    @Override
    public long id()
    //======================================================================
    {
        // The panel name must match one of these strings exactly. Any other name gives -1.
        if (getName().equals("VUE 3D PRINCIPALE")) {
            return m_appState.getView3D1Id();
        } else if (getName().equals("VUE 3D SECONDAIRE")) {
            return m_appState.getView3D2Id();
        } else if (getName().equals("ROUGE")) {
            return m_appState.getRedPovId();
        } else if (getName().equals("VERTE")) {
            return m_appState.getGreenPovId();
        }
        return -1;
    }

    // Moves the view by one step in the given direction.
    // Returns the new look-at matrix for strafes, null for forward-backward moves.
    @Deprecated
    public Mat4d move(MoveActionType actionType)
    //======================================================================
    {
        final boolean isVertical;
        final RvCanvas3D canvas = canvas();

        // Forward and backward moves zoom and return null. Left, right, up and down fall through
        // to the look-at computation below.
        switch (actionType) {
            case MOVE_LEFT:
            case MOVE_RIGHT:
                isVertical = false;
                break;
            case MOVE_UP:
            case MOVE_DOWN:
                isVertical = true;
                break;
            case MOVE_FORWARD:
            case MOVE_BACKWARD:
                // Orthographic panels zoom by their own scale step. Point-of-view panels change
                // the field of view. Other panels move along the view axis.
                if (this instanceof RvPanelOrtho) {
                    final double scale = (actionType == MOVE_FORWARD ? ((RvPanelOrtho) this).computeScaleZoomValue(4.) : 1 / ((RvPanelOrtho) this).computeScaleZoomValue(4.));
                    ((RvPanelOrtho) this).applyZoom(scale);
                } else if (this instanceof RvPanelPointOfView) {
                    changeCameraPOV(actionType);
                } else {
                    applyForwardOrRotateMoveAction(actionType, 1, true);
                }
                return null;
            default:
                return null;
        }

        float deltaXpixel = 0f;
        if (actionType == MOVE_RIGHT || actionType == MOVE_LEFT) {
            // Moving the view left shifts by +2 pixels, so the sign is opposite to the direction
            // name.
            deltaXpixel = actionType == MOVE_LEFT ? +2 : -2;
        }

        float deltaYpixel = 0f;
        if (actionType == MOVE_UP || actionType == MOVE_DOWN) {
            deltaYpixel = actionType == MOVE_UP ? +2 : -2;
        }
        
    	final int dim = (isVertical ? this.getHeight() : this.getWidth());
    	// This converts the 2-pixel step to view units relative to the panel size. For example, a
    	// width of 800 and a sensitivity of 400 give a ratio of 2, so deltaX is ±4.
    	float ratio = dim / (1f * (float)mouseDraggedSensitivityManual());
    	
    	float deltaX = deltaXpixel * ratio;
        float deltaY = deltaYpixel * ratio;
           
        switch (frameType()) {
	        // The ORTHOGRAPHIC frame type is assumed to come only from an RvPanelOrtho; on any
	        // other panel the cast throws ClassCastException.
	        case ORTHOGRAPHIC:{
	            // The step shrinks as the orthographic scale grows: at scale 2 the divisor is 4.
	            final double scale = ((RvPanelOrtho) this).getCurrentScale() * 2;
	            deltaX /= scale;
	            deltaY /= scale;
	            return RvCanvas3D.translateLookAt(canvas.getLookAtInCommonSystem(), deltaX, deltaY, true);
	        }
	        case PERSPECTIVE_TRANSLATION:{
	            // Perspective translation moves five times further than the raw step.
	            deltaX *= 5;
	            deltaY *= 5;
	            return RvCanvas3D.translateLookAt(canvas.getLookAtInCommonSystem(), deltaX, deltaY, false);
	        }
	        // All other frame types rotate the look-at instead of translating it.
	        default:{
	        	return canvas.rotateLookAt(canvas.getLookAt(), deltaX, deltaY);
	        }
        }
    }
    
    protected double computeScaleZoomValue(double zoomStep) {
        if (zoomStep != 0) {
            // This is the factor that takes the field of view from max to min in zoomStep
            // multiplications. With min 10, max 90 and step 4 it is (1/9)^(1/4) ≈ 0.577, and 90 ×
            // 0.577^4 ≈ 10.
            return Math.pow(canvas().fieldOfViewMin() / canvas().fieldOfViewMax(), 1.0 / zoomStep);
        } else {
            // A zero step would make the exponent 1/0, so it is rejected.
            throw new ZeroException();
        }
    }

    private double calculateScaleZoom(MoveActionType actionType, double zoomStep) {
        // Without a touch screen, forward narrows the field of view by the fixed factor 0.9.
        // Backward divides by it, about ×1.111.
        double scale = (actionType == MOVE_FORWARD ? m_fovIncrementScaleFactor : 1.0 / m_fovIncrementScaleFactor);
        if (Feature.TOUCH_SCREEN.isAvailable()) {
            scale = (actionType == MOVE_FORWARD ? computeScaleZoomValue(zoomStep) : 1.0 / computeScaleZoomValue(zoomStep));
        }
        return scale;
    }

    private void changeCameraPOV(MoveActionType actionType) {
        final double fieldOfViewMax = canvas().fieldOfViewMax();
        final double fieldOfViewMin = canvas().fieldOfViewMin();
        double scale = calculateScaleZoom(actionType, 4.);
        final double newFov = scale * canvas().fieldOfView();
        // A zoom step that stays within [min, max] is applied. It is followed by a rendering
        // update and a move notification.
        if (newFov <= fieldOfViewMax && newFov >= fieldOfViewMin) {
            m_canvas.setFieldOfView(scale * canvas().fieldOfView());

            optimizeRendering();

            if (m_appState != null) {
                m_appState.processChangeInApplication(RvAppState.OperationType.MOVE_VIEWER_IN_CURRENT_WINDOW, this);
            }
        } else {
            // When at the edge of the zoom, just blocks between min and max zoom values
            m_canvas.setFieldOfView(newFov > fieldOfViewMax ? fieldOfViewMax : fieldOfViewMin);
        }
    }

    //======================================================================
    @Override
    public RvBoundingBox getBoundingBox()
    //======================================================================
    {
        return null;
    }

    /** @return the current look-at transform, translated by the given offset, as a default pivot point for the mouse navigation.
     * @param relative_center: offset added to the translation of the look-at transform
     */
    @Override
	public Mat4f getDefaultPivot(Point3d relative_center)
    //======================================================================
    {
        Transform3D lookAt = canvas().getLookAt();
        Mat4f pivot = new Mat4f();

        lookAt.get(pivot);
        // m03, m13 and m23 hold the translation, so only the position is offset and the rotation
        // is kept.
        pivot.m03 += relative_center.x;
        pivot.m13 += relative_center.y;
        pivot.m23 += relative_center.z;

        return pivot;
    }

    /** Returns the current look-at transform. */
    @Override
	public Mat4f getTransformationMatrix()
    {
        Transform3D lookAt = canvas().getLookAt();
        Mat4f mtx = new Mat4f();
        lookAt.get(mtx);
        return mtx;
    }

    @Override
	public Mat4f getLocalToWorldTransformationMatrix()
    {
    	return getTransformationMatrix();
    }
    
    @Override
	public void setLocalToWorldTransformMatrix_DUM(Mat4f mtx)
    {
        // Unlike setTransformationMatrix_DUM, this does not check for a null matrix, and it passes
        // true as the last setLookAt argument.
        canvas().setLookAt(new Mat4d(mtx), null, true);
    }

    /**To run the animation sequence*/
    @Override
	public Mat4f applyTransformForAnimation_DUM(Mat4d mtx, RvConfigurationManager myReference, boolean isRelativeTransform, boolean isInnerSystem)
    {
        Mat4f localToWorldTransformationMatrix_new
                = IRvTransformable.getTransformForAnimation(mtx, myReference, isRelativeTransform, isInnerSystem);
        // When no animation transform is produced, the view is left unchanged. The current look-at
        // is returned either way.
        if (localToWorldTransformationMatrix_new != null) {
            setLocalToWorldTransformMatrix_DUM(localToWorldTransformationMatrix_new);
        }
        return getLocalToWorldTransformationMatrix();
    }
    
    @Override
	public Mat4f applyTransform(Matrices.Mat4d mtx, Object referencePropertie, boolean isRelativeTransform, boolean isInnerSystem,
            boolean bFireEvent, boolean bLightOperation) {
            // referencePropertie must be an RvConfigurationManager or null, or the cast throws.
            // bFireEvent and bLightOperation are not used here.
            RvConfigurationManager myReference = (RvConfigurationManager) referencePropertie;
            return applyTransformForAnimation_DUM(mtx, myReference, isRelativeTransform, isInnerSystem);
        }

    //======================================================================
    @Override
    public boolean consumeKeyEvent(KeyEvent e)
    //======================================================================
    {
        // The key event triggers a redraw but is reported as not consumed, so other consumers
        // still receive it.
        forcePanelToRedraw();
        return false;
    }

    public final void setNbPointsMaxAllowed(int nbPointsMax) {
        // Set the cap through this method so the canvas octrees get the same value. Writing the
        // public field directly skips the canvas.
        nbPointsMaxAllowed = nbPointsMax;
        m_canvas.acknowledgeNbPointsMaxAllowedForOctrees(nbPointsMaxAllowed);
    }

    //======================================================================
    public boolean getShowPointIntensity()
    //======================================================================
    {
        return false;
    }

    @Override
	public void setTransformationMatrix_DUM(Mat4f mtx)
    {
        if (mtx == null) {
            return;
        }

        m_canvas.setLookAt(new Mat4d(mtx), null, false);
    }

    @Override
    public boolean setCenter_raw(float x, float y, float z, boolean bInformWorld) {
        canvas().setRotationPivot(x, y, z, null);
        return true;
    }

	@Override
	public Point3f getCenter()
	{
		//last rotation pivot, if any
		final Point3d pivot = canvas().getRotationPivot(null);
		// A rotation pivot, when set, takes priority over the computed sighting point.
		if (pivot != null)
	    	return pivot.toPoint3f();
	    	
		//otherwise, the point at the sighting distance along the viewing direction
	    
        // Get the eye position and the viewing direction in the common referential
		final Vector3d visaRed = new Vector3d();
        final Point3d eyeRed = new Point3d();
        final Vector3d yaxisRed = new Vector3d();
        canvas().getLookAtParameters(visaRed, eyeRed, yaxisRed, null);
        final Vector3d yaxisRed_Final = yaxisRed;
        yaxisRed_Final.normalize();
        final Vector3d ZaxisRed_Final = new Vector3d();
        ZaxisRed_Final.set(- visaRed.x, - visaRed.y, - visaRed.z);
        ZaxisRed_Final.normalize();
        final Vector3d XaxisRed_Final = RvUtilGeom.produitVectoriel(yaxisRed_Final, ZaxisRed_Final);
        XaxisRed_Final.normalize();
	    
        final float distVisee = (float) canvas().distVisee();
	    // The point is eye + distVisee × viewing direction. For example, eye (0,0,0), direction
	    // (0,0,-1) and distVisee 5 give (0,0,-5).
	    final Point3d pointViseToConsider = new Point3d(eyeRed.x + distVisee *visaRed.x , 
	    												eyeRed.y + distVisee *visaRed.y ,
	    												eyeRed.z + distVisee *visaRed.z);
	    return pointViseToConsider.toPoint3f();
	}

    //======================================================================
    @Nullable
    public Point3d getEyePosition()
    //======================================================================
    {
        final Point3d eye = new Point3d();
        canvas().getLookAtParameters(null, eye, null, null);
        return eye;
    }

	//======================================================================
	public RvPickPointInfo getHoveredPointOfTheCloud(int pixelPosX, int pixelPosY, IRvPointQualityFilter filterpointquality, boolean bReallyNeedAPoint, boolean bFilteredWithMask, int mask, boolean bOnlyLoadedNodes)
	//======================================================================
	{
        final Point2d mousePositionPivot = null;
        final Point2d mousePosition = new Point2d(pixelPosX, pixelPosY);
		// No pivot position is given, so the ray is built from the mouse position alone.
		final RvPickRayParam pickRayParamInCommonSys = new RvPickRayParam(m_canvas, mousePositionPivot, mousePosition, null);
        
        // The picking shape is 1 for orthographic projection and 2 otherwise.
        int pickingShape = (m_canvas.projectionMode() == RvCanvas3D.ProjectionMode.ORTHOGRAPHIC) ? 1 : 2;
        
    	RvPickPointInfo aPointOfTheCloudInCommonSys = null;
    	// When no point is really needed, no picking is done and null is returned.
    	if (bReallyNeedAPoint)
    	{
	        aPointOfTheCloudInCommonSys =  m_canvas.getHoveredPointOfTheCloud(pickRayParamInCommonSys, pickingShape, bFilteredWithMask,  mask, bOnlyLoadedNodes);
    	}
        
    	return aPointOfTheCloudInCommonSys;
	}//======================================================================

    //======================================================================
    public RvSnapshotItem createSnapShotFromCurrentCameraSettings()
    //======================================================================
    {
    	String locatorName="";
    	final RvCanvas3D canvas = canvas();
        // Without a canvas no snapshot is created and null is returned.
        if (canvas == null)
        {
            return null;
        }
        // Only point-of-view panels record a locator name; other panels store an empty name.
        if (this instanceof RvPanelPointOfView)
        {
            RvLocator locator = ((RvPanelPointOfView) this).locator();
            locatorName = (locator != null) ? locator.name() : "";
        }
        RvProject activeProject = RvSelectionManager.getActiveProject();
        // Get the eye position and the viewing direction in a certain referential
        final Vector3d directionInDataSystem = new Vector3d();
        final Point3d eyeInDataSystem = new Point3d();
		final Vector3d upInDataSystem = new Vector3d();
        // The eye and direction are expressed in the active project's system, so the snapshot is
        // stored in data coordinates.
        canvas.getLookAtParameters(directionInDataSystem, eyeInDataSystem, upInDataSystem, activeProject);

        RvDEItemGroup group = RvSelectionManager.getActiveGroup();
        if (group == null)
        {
            // When no group is active, the snapshot goes into the default group.
            group = RvSelectionManager.getDefaultGroup();
        }
        RvSnapshotItem item = new RvSnapshotItem(m_appState, activeProject);
        // Creation and last-modified dates share one instant, so they are equal on a new snapshot.
        final Date now = new Date();
        item.setDateCreation(now);
        item.setDateLastModified_DUM(now);
        item.name(new RvTranslation("RvSystem.items.1002").toString(), false);
        item.setCreatorName(m_appState.userName());
        item.set_DUM(eyeInDataSystem,
                RvUtilGeom.additionne(eyeInDataSystem, directionInDataSystem),
                canvas.fieldOfView(), locatorName);
        item.doneCreating_DUM();

        // The item is added to the active structure before it is selected and announced, so
        // listeners find it already in place.
        RvSelectionManager.getActiveDE().processAddItem(item, group.getGroupStructureNode());

        RvSelectionManager.getCurrent().selectElement(item);

        m_appState.processChangeInApplication(RvAppState.OperationType.CREATE_ITEM, item);

        item.finishFullCreation(null, RvSelectionManager.getActiveSiteStructure());
        // The item is marked fully created before the three events fire.
        item.setFullyCreated(true);

        item.fireEvent(RvDEItemEvent.Type.CREATE_MODE_TERMINATED, false, Boolean.valueOf(false));	//Fire the Event (false)
        item.fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, false);								//Fire the Event (false)
        item.fireEvent(RvDEItemEvent.Type.ITEM_GROUP_MODIFIED, false, Long.valueOf(0));	//Fire the Event (false)
        return item;
    }

    /**
     * Change le sens de l'incrementation du zoom via la molette.
     *
     * @param mouseZoomIsInvert
     */
    //======================================================================
    public void setMouseZoomIsInvert(boolean mouseZoomIsInvert)
    //======================================================================
    {
        m_mouseZoomIsInvert = mouseZoomIsInvert;
    }

    //======================================================================
    @Override
    public RvBoundingBox getLocalBoundingBox()
    //======================================================================
    {
        return null;
    }

    // not implemented in RvPanel
    //======================================================================
    @Override
    public List<Point3d> getUtilSurface(Point3d eye)
    //======================================================================
    {
        return null;
    }

    @Override
    public double distanceToSigned_raw(double x, double y, double z)
    {
        return 0.0;
    }

	@Override
	public void calculateInnerFields()
	{
		
	}

	@Override
	public String contextDependentType()
	{
		return "Panel";
	}
	
    @Override
    public Stream<IProperty> getAllPropertiesStream()
    {
        return Stream.of();
    }
	
	    //======================================================================
    public boolean getMipMappingMode()
    //======================================================================    
	{
		return RvGraphicalSettings.SETTING_MIPMAPPING;
	}
    
    //======================================================================
    public RvLocator locator()
    //======================================================================
    {
		return null;
    	
    }
    
    //======================================================================    
    public boolean isHighReso()
    //======================================================================
    {
    	RvLocator usedloc =locator();
    	// This is true only when a locator exists and is UHD. The base locator() returns null, so
    	// the base panel is never high resolution.
    	if(usedloc != null && usedloc.isUHD())
    	{
    		return true;
    	}
    	return false;
    }

    //======================================================================
    public void depthBufferAttached(boolean exists)
    //======================================================================
    {
        // Point-of-view item visibility is recalculated for all items, whatever the value of
        // exists.
        canvas().getSceneGraphManager().recalculatePovItemsVisibility(null);
    }

    //======================================================================
    protected void moveTo(RvLocator locator, Point3d pointInSightInLocatorDataSystem, Double fov)
    //======================================================================
    {
        // locator must be non-null. The eye goes to the locator centre and the up axis is the
        // locator Y axis, all in its project's system.
        final RvProject relatedProject = locator.getRelatedProject();
        final boolean bOptimizeRendering = false;
        final boolean bFireEvent = true;

        Vector3d upInLocatorProjectData = locator.axisY();
        // A null fov keeps the current field of view. It is set before setLookAt so the new
        // look-at uses it.
        if (fov != null) {
            canvas().setFieldOfView(fov.doubleValue());
        }
        canvas().setLookAt(locator.getCenter(), relatedProject, pointInSightInLocatorDataSystem, relatedProject, upInLocatorProjectData, relatedProject, bOptimizeRendering, bFireEvent);

        // The point light follows the camera to its new position, and any highlighted
        // point-of-view item is cleared.
        Point3d lightPos = new Point3d(canvas().getCameraCoordinates(null));
        canvas().setPointLightPosition(lightPos, null);
        setHighlightedPovItem(null);
    }

	public void depthBufferZAttached(@NotNull PovRepresentation panoramicPovBranchGroup)
	{
	}
	
	public boolean doFinishLoadingStation()
	{
		return false;
	}

    //======================================================================
    @Deprecated
    public void toggleIMToolBar() {
        //Toggles the activated state: display or hide the toolbar
        if (m_toolbar == null) {
            m_toolbar = BasicToolbar.create(this);
            m_toolbar.setVisible(true);
        } else {
            m_toolbar.setVisible(false);
            m_toolbar = null;
        }
        forcePanelToRedraw();
    }

    //======================================================================
    public void initializeNavigationToolbar() {
        // Any existing toolbar is hidden first so that two toolbars are never visible at once.
        if (m_toolbar != null) {
            m_toolbar.setVisible(false);
            m_toolbar = null;
        }
        m_toolbar = NavigationToolbar.create(this, defaultNavigationToolbarItems());
        // The created toolbar may be null, in which case the panel is left with no toolbar.
        if (m_toolbar != null) {
            m_toolbar.setVisible(true);
        }
    }
    
    //=====================================================================================
    /** Overridden when toolbar items are required. */
    protected List<NavigationToolbar.NavigationItem> defaultNavigationToolbarItems() {
        return Collections.emptyList();
    }
    //====================================================

    //======================================================================
    public void rigEvents(RvPanel panelToListen)
    //======================================================================
    {
        canvas().getSceneGraphManager().rigEvents(panelToListen);
    }

    //======================================================================
    public void unRigEvents(RvPanel panelToListen)
    //======================================================================
    {
        canvas().getSceneGraphManager().unRigEvents(panelToListen);
    }
    
    
    
    /**
     * Determine whether the panel should react to move events - aka moving
     * the camera using the mouse.
     * 
     * This is true except if:
     * - the panel is not active
     * - the pie menu is being dragged or an edit action is on
     * 
     * @return true if the panel can be moved
     */
    public boolean canCurrentlyMoveByMouse() {
    	// With no current app state, the panel is not treated as inactive, so the check goes on.
    	final boolean isDifferentActivePanel = RvAppState.ifCurrent(as -> as.activePanel() != this, false);
    	if (isDifferentActivePanel) {
    		return false;
    	}
    	
    	final RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
    	final RvEditMode.ActionType actionType = RvUtil.defaultIfNull(editContextManager, m -> m.actionType, RvEditMode.ActionType.DEFAULT);
        final RvDEElement concernedItem = m_stateManager.selectedItemBeforeMousePressed;
        final boolean bConstraintModeIsOn = editContextManager.constraintModeIsOn();
        final boolean camembertIsDragged = editContextManager.camembertIsDragged;
        
        // Mouse navigation is blocked while the pie menu is dragged or an edit action applies to
        // the item selected before the mouse press.
        if (camembertIsDragged || isAnActionOn(bConstraintModeIsOn, actionType, concernedItem)) {
        	return false;
        }
        else {
        	return true;
        }
    }
}
