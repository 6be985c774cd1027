package view.gen;

import algo.IRvElement4D;
import app.appstate.RvAppState;
import app.appstate.RvAppStateListener;
import app.appstate.RvEditContextManager;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemListener;
import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ComponentListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import javax.swing.JLayeredPane;

import octree.OctreeTask;
import org.jogamp.java3d.Transform3D;
import pov.RvLocator;
import pov.RvPov;

import rv3D.NotNull;

import settings.RvGraphicalSettings;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import ui.edition.RvEditMode;
import ui.immediate.InteractionContext;
import util.gen.RvUtil;
import util.geom.RvUtilGeom;
import util.graphics.RvOverlayCommentHandler;
import util.logging.Rvlog;
import util.picking.RvPickElem;
import util.picking.RvPickingItemElements;
import util.picking.RvPickingManager;
import view.pov.IRvMenuProvider;
import view.pov.RvPanelPointOfView;
import view.threed.RvPanel3D;

/**
 * Panel class that manages the display and interaction with 3D and panoramic frames.
 */
@SuppressWarnings("serial")
public class RvPanel extends JLayeredPane implements 
				MouseListener, 
				MouseMotionListener, 
				MouseWheelListener, 
				KeyListener, 
				ComponentListener,
				Transferable,
				DragGestureListener,
				DropTargetListener,
				DragSourceListener,
				RvDEItemListener,
				RvAppStateListener,
				IRvActionnablePanel,
				IRvMenuProvider,
				IRvCanvasProvider,
				IRvElement4D,
				IEventConsumer,
				InteractionContext
	{
	public static boolean mousedebug = false ;

	/**VARIABLES**/
	protected RvCursorManager m_cursorMgr = null;
    private boolean oneClickIsActive = false ;
	@Deprecated
	protected final RvPanelStateManager m_stateManager = new RvPanelStateManager();
	
	//wheel zoom speed coefficient (5 = nominal speed)
	public int m_mouseDirectionSpeedZoom = 5;
	
	//panel action helper
	@Deprecated
	protected RvActionPanel m_actionPane = null;
	
	private double m_fovIncrementScaleFactor = 0.9 ;
	
	/**
	 * movement increment, relative to the sighting distance, for each wheel step
	 */
	private double m_moveIncrementFromRotationPoint  = 0.5 ;
	
	/**
	 * bit flags telling what is to be done with the mouse drag
	 */
	private long m_actionsToPerformFlag = 0;
	
	/**
	 * this variable is set when mouse is dragged to indicate is that we want to translate or rotate the 3D image when moving the mouse 
	 */
	private CameraManipulator.NavAction m_mouseDraggedMoveMode = null ;	 

	/**
	 * reference to current application state
	 */
	protected RvAppState m_appState = null ;
	
	@NotNull protected RvCanvas3D m_canvas;

	//Tells wether the user may use the point cloud to pick or a possibly too small line segment visible but that disappears
	//wile relly close to the boundary 
	private boolean m_bAllowScannedPointPicking = true ;
	
	private boolean m_bAllowUserControls = true ;
	
	private boolean m_bAllowItemEdition = true ;
	
	// if this parameter is true, the wheel zoom direction is inverted
	private boolean m_mouseZoomIsInvert = false ;
	
	/**
	 * Redraws through the BOTH redraw method.
	 */
	Runnable m_forcePanelCallable = () -> RvGraphicalSettings.RedrawMethod.BOTH.accept(this);

	private boolean m_bAutoManageCursor = true;

	/**
	 * Dispatches a panel event to all listeners.
	 *
	 * @param event the event to dispatch
	 */
	private void dispatchEvent(RvPanelEvent event)
	{
		for (RvPanelListener listener : this.getListeners())
			listener.panelEventHappened(event);
	}

	@Override
	public void resetCameraPosition() {
		// Only 3D panels have a camera to reset. Other panels ignore the call.
		if (!(this instanceof RvPanel3D))
			return;
		final RvPanel3D win3D = (RvPanel3D) this;
		win3D.canvas().useSuggestedLookAtIfAllowed(false);
	}

	@Override
	public void setCursor(final String rvCursorId) {
		canvas().setCursor(rvCursorId, m_cursorMgr);
	}

	@Override
	public void setCursor(final Cursor cur) {
		m_canvas.setCursor(cur);
	}
	
	@Override
	public void setProjectionMode(RvCanvas3D.ProjectionMode projMode) {
		m_canvas.setProjectionMode(projMode);
	}
	
	/**
	 * Sets the projection mode of the screen observers
	 * and update the corresponding menu button.
	 * 
	 * @param projMode the projection mode.
	 */
	public void setProjectionModeAndUpdateGUI(RvCanvas3D.ProjectionMode projMode) {
		setProjectionMode(projMode);
		if (m_actionPane != null)
			m_actionPane.onProjectionModeChanged(projMode);
	}
	
	/**
	 * Gets the current projection mode of the screen observers
	 * 
	 * @return the current projection mode of the screen observers
	 */
	@Override
	public RvCanvas3D.ProjectionMode projectionMode() {
		return m_canvas.projectionMode();
	}

	public String[] getForwardHistory()
	{
		// Always empty, so there is no navigation history.
		return new String[] {};
	}
	public String[] getBackHistory()
	{
		return new String[] {};
	}

	public void acknowledgeSettingsChange(boolean andReload) 
	{
		
	}
	
	@Override
	public void handleRvMouseEvent(RvPanelActionHelper.RvPanelMouseEvent me)
	{
		// The app state sees every event before this panel does. Only the wheel handler checks
		// isConsumed, so consuming an event there stops wheel handling but not the other cases.
		RvAppState.ifCurrent(appstates -> appstates.consumeMouseEvent(me),false) ;
		switch(me.eventType)
		{
		case MOUSE_PRESSED :
			this.handleRvMouseEvent_mousePressed(me);
			break;
		case MOUSE_CLICKED :
			this.handleRvMouseEvent_mouseClicked(me);
			break;
		case MOUSE_DOUBLE_CLICKED :
			this.handleRvMouseEventDoubleClicked(me);
			break;
		case MOUSE_DRAGGED :
			this.handleRvMouseEvent_mouseDragged(me);
			break;
		case MOUSE_MOVED :
			this.handleRvMouseEvent_mouseMoved(me);
			break;
		case MOUSE_WHEEL_MOVED :
			this.handleRvMouseEvent_mouseWheelMoved(me);
			break;
		case MOUSE_RELEASED :
			// Release handling is skipped while oneClickIsActive is true.
			if (!oneClickIsActive)
				this.handleRvMouseEvent_mouseReleased(me);
			break;
		}
	}
	
	public void setAutoManageCursor(boolean bAuto) {
		m_bAutoManageCursor = bAuto;
	}

	/**
	 * handle the wheel of mouse  event : mouse wheel moved
	 * @param me the mouse event
	 */
	private void handleRvMouseEvent_mouseWheelMoved(RvPanelActionHelper.RvPanelMouseEvent me) 
	{
		if (me.isConsumed())
			return ;
		//if m_bUserControlsEnabled = false, user has no control on what's displayed on the canvas
		if (m_bAllowUserControls == false) {return ;}

		// Point-of-view panels get a throttled forced redraw on each wheel event before the zoom
		// is applied.
		if ( this instanceof RvPanelPointOfView) 
		{
			long time = 25000000L ;
			RvPanelActionHelper.throttleCall(m_forcePanelCallable,time,1000L);
		}
		
		RvPov pov1 = m_canvas.getPointOfView() ;
		RvLocator locator = null ;
		if (pov1 != null) 
			locator = pov1.usedLocator() ;

		int unitsToScroll = 0;
		
		Vectors.Vector3d viewerDirection = new Vectors.Vector3d();
		Points.Point3d viewerPosition = new Points.Point3d();
		Vectors.Vector3d viewerUp = new Vectors.Vector3d();
		m_canvas.getLookAtParameters(viewerDirection, viewerPosition, viewerUp, null);
		
		RvEditContextManager em = RvEditContextManager.getCurrent();
		
		int scrollAmount = 0;
		
		// Only unit scrolls are handled. WHEEL_BLOCK_SCROLL events change nothing.
		if(me.mouseWheelScrollType ==  MouseWheelEvent.WHEEL_UNIT_SCROLL )
		{
			// Wheel units are scaled so that a speed of 5 gives a factor of 1. For example, 3
			// units at speed 10 give 6, and at speed 1 give 3 × 0.2 = 0.6, which the int cast
			// truncates to 0. A zero count still falls through to the "positive" branch of each
			// mode below.
			unitsToScroll = (int) (me.mouseWheelUnitsToScroll*(m_mouseDirectionSpeedZoom/5.0f));
			if (m_mouseZoomIsInvert) 
				unitsToScroll = unitsToScroll * -1 ;
			//------------------------------------------------------------
			// the zoom can be done in 3 different ways, depending on the wheel move mode
			//------------------------------------------------------------
			switch(mouseWheelMoveMode())
			{
			case CAMERA_FOV : //change camera field of view
				// In this mode a positive count widens the FOV by 1/0.9 (about 1.11). FOV_SCALE
				// below uses the opposite sign convention, where a negative count gives 1/0.9.
				changeCameraFOV(new Points.Point2i(me.mouseX,me.mouseY),
						unitsToScroll>0 ? (1.0/m_fovIncrementScaleFactor) : m_fovIncrementScaleFactor 
					);
				break ;
			case MOVE_VIEWER : //move view point
				CameraManipulator.MoveActionType actionType = unitsToScroll<0 ? CameraManipulator.MoveActionType.MOVE_FORWARD : CameraManipulator.MoveActionType.MOVE_BACKWARD;
				applyForwardOrRotateMoveAction(actionType, Math.abs(unitsToScroll),false);
				if (m_appState != null) m_appState.processChangeInApplication(RvAppState.OperationType.MOVE_VIEWER_IN_CURRENT_WINDOW, this);
				break ;
			case FOV_SCALE : //scale the field of view, or the screen scale in parallel projection
				
				//scale factor for one wheel step
				double scale;
				
				if (unitsToScroll < 0)
					scale = 1.0/m_fovIncrementScaleFactor;
				else
					scale = m_fovIncrementScaleFactor;
				
				if (m_canvas.projectionMode() == RvCanvas3D.ProjectionMode.PERSPECTIVE)
				{
					double newFov = scale * canvas().fieldOfView();
					// The new FOV must lie strictly between min and max. A step that would cross a
					// bound is dropped entirely, not clamped, but the FOV change event is still
					// dispatched.
					if (newFov < m_canvas.fieldOfViewMax() && newFov > canvas().fieldOfViewMin()) {
						m_canvas.setFieldOfView(scale * canvas().fieldOfView());
						optimizeRendering();
						if (m_appState != null) m_appState.processChangeInApplication(RvAppState.OperationType.MOVE_VIEWER_IN_CURRENT_WINDOW, this);
					}
				} else {
					double currScale = m_canvas.getParallelProjectionScreenScale();
				    // The screen scale is anchored at pixel (0,0) here, whereas changeCameraFOV
				    // anchors it at the mouse position.
				    setScreenScale(scale*currScale);
					updateOctreeItemAndPointCloudDisplayed(false);
				}
				dispatchEventWith(RvPanelEvent.EventType.EVT_TYPE_FOV_CHANGE);
				break;
			}
		}
	}
	
	private void applyForwardOrRotateMoveAction(CameraManipulator.MoveActionType actionType, int nbSteps,boolean bAdjustRotationPivot)
	{
		//------------------------------------------------------------
		// zoom in 3D perspective projection mode : simply move forward looking direction
		//------------------------------------------------------------
		if (m_canvas.projectionMode() == RvCanvas3D.ProjectionMode.PERSPECTIVE)
		{
		    // definition of how much to move
			double dmove = m_moveIncrementFromRotationPoint*nbSteps*(actionType == CameraManipulator.MoveActionType.MOVE_FORWARD ? 1 : -1);
	    	float distVisee = (float)m_canvas.distVisee();
	    	// Each step moves 0.5 × 0.05 = 2.5% of the sighting distance. For example, with
	    	// distVisee 100 and 2 forward steps, dmove is 1.0, dRealMove is 5, the sighting
	    	// distance becomes 95 and the eye moves 5 units along the view direction.
	    	double dRealMove = dmove * 0.05 * distVisee;
        	//------------------------------------------------
        	// do translate
        	Vectors.Vector3d direction = new Vectors.Vector3d();
	    	Points.Point3d eye = new Points.Point3d();
	    	Vectors.Vector3d up = new Vectors.Vector3d();
	    	m_canvas.getLookAtParameters(direction, eye, up, null);
        	// The sighting distance never drops below 2. The eye still moves by the full
        	// dRealMove, so near that floor the two stop matching.
        	distVisee = (float)Math.max(distVisee - (float)dRealMove, 2);
			m_canvas.setDistVisee(distVisee);
	    	eye.x += dRealMove * direction.x;
	    	eye.y += dRealMove * direction.y;
	    	eye.z += dRealMove * direction.z;
	    	
	    	m_canvas.moveTo(eye,null, true);
        	//------------------------------------------------
	    	//update rotation pivots/points if we are currently out of the FOV
	    	Points.Point3d rotationPivot = m_canvas.getRotationPivot(null);
	    	if (rotationPivot != null)
	    	{
	    		Vectors.Vector3d V = RvUtilGeom.vecteurUnitaire(eye, rotationPivot);
	    		// A dot product below 0.1 means the pivot is behind the eye or far off the view
	    		// axis. The pivot is then pushed along the view direction by the same amount as
	    		// the eye, keeping the offset between them.
	    		if (V != null && RvUtilGeom.produitScalaire(V,direction) < 0.1)
	    			bAdjustRotationPivot = true;
	    		if (bAdjustRotationPivot)
	    			m_canvas.setRotationPivot(RvUtilGeom.additionne(rotationPivot,direction,dRealMove),null);
	    	}
		} 
		else 
		{
			double scale;
			
			// In parallel projection "forward" enlarges the screen scale by 1/0.9 and "backward"
			// shrinks it by 0.9. The eye does not move.
			if (actionType == CameraManipulator.MoveActionType.MOVE_FORWARD )
				scale = 1.0/m_fovIncrementScaleFactor;
			else
				scale = m_fovIncrementScaleFactor;
			
			double currScale = m_canvas.getParallelProjectionScreenScale();
			m_canvas.setParallelProjectionScreenScale(scale*currScale);
		}
		
		// The display update and app-state notification run for both projection modes.
		m_canvas.updateItemsAndOctreeNodesDisplayed(false);
		optimizeRendering();
		
		if (m_appState != null) m_appState.processChangeInApplication(RvAppState.OperationType.MOVE_VIEWER_IN_CURRENT_WINDOW, this);
	}

	/**
	 * changes camera field of view according to a given factor
	 * @param mousePosition the mouse cursor position in pixel's coordinate system
	 * @param scale the factor to apply to current FOV
	 */
	public void changeCameraFOV(Points.Point2i mousePosition, double scale)
	{
		if (m_canvas.projectionMode() == RvCanvas3D.ProjectionMode.PERSPECTIVE)
		{
			double newFov = scale * canvas().fieldOfView();
			if (newFov < m_canvas.fieldOfViewMax() && 
				newFov > canvas().fieldOfViewMin()) {
				m_canvas.setFieldOfView(scale * canvas().fieldOfView());
				optimizeRendering();
				if (m_appState != null) m_appState.processChangeInApplication(RvAppState.OperationType.MOVE_VIEWER_IN_CURRENT_WINDOW, this);
			}
		} else {
			double currScale = m_canvas.getParallelProjectionScreenScale();
			m_canvas.setScreenScale(mousePosition,scale*currScale,false);
		}
		
		m_canvas.updateItemsAndOctreeNodesDisplayed(false);
		dispatchEventWith(RvPanelEvent.EventType.EVT_TYPE_FOV_CHANGE);
	}
	
	public void setScreenScale(int mouseX, int mouseY,double scale)
	{
		m_canvas.setScreenScale(new Points.Point2i(mouseX,mouseY),scale,true);
	}
	
	public void setScreenScale(double scale)
	{
		m_canvas.setScreenScale(new Points.Point2i(0,0),scale,true);
	}

	/**
	 * get the camera rotation/translation motion when user drag the mouse.
	 * in the 3D view, dragging with the middle button translates, otherwise it rotates;
	 * in the top view, it always translates.
	 * @param me the mouse event
	 * @return the translation/rotation type.
	 */
	protected CameraManipulator.NavAction getMouseDraggedMoveMode(RvPanelActionHelper.RvPanelMouseEvent me) 
	{
		// A null event yields no move mode.
		if (me == null)
			return null ;
		
		// Frame types other than VIEW3D and TOP_VIEW keep ROTATE.
		CameraManipulator.NavAction mouseDraggedMoveMode = CameraManipulator.NavAction.ROTATE ;
		RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
		int mousePressedX = editContextManager.mousePressedX ;
		int mousePressedY = editContextManager.mousePressedY ;		
		
		boolean isdragThresholded = isThresholdedForDrag(me,mousePressedX,mousePressedY) ;
		
		if (frameType() == RvAppState.FrameType.VIEW3D)
		{
			// In VIEW3D the threshold test is always true, so octree quality is turned off on
			// every drag there.
			if (isdragThresholded) 
				OctreeTask.setApplyQuality(false);
				
			if (me.isMMBInvolved) 
				mouseDraggedMoveMode = CameraManipulator.NavAction.TRANSLATE ;
			else
				mouseDraggedMoveMode = CameraManipulator.NavAction.ROTATE ;
		} 
		else if ( frameType() == RvAppState.FrameType.TOP_VIEW)
		{
			mouseDraggedMoveMode = CameraManipulator.NavAction.TRANSLATE ;
		} 
		
		return mouseDraggedMoveMode ;
	}
	
	public boolean isThresholdedForDrag(RvPanelActionHelper.RvPanelMouseEvent me,double mousePressedX,double mousePressedY) 
	{
		boolean isdragThresholded = true ;
		if (frameType() == RvAppState.FrameType.POV)
		{
			Rectangle bounds = getGraphicsConfiguration().getBounds();
		    double distX = me.mouseX - mousePressedX ;
		    double distY = me.mouseY - mousePressedY ;
		    double dist = Math.sqrt(distX*distX+distY*distY);
		    double diagonal = Math.sqrt(bounds.width*bounds.width + bounds.height*bounds.height);
			// Only POV frames need a minimum drag distance: 0.1% of the screen device diagonal,
			// taken from the graphics configuration rather than the panel. On a 1920×1080 screen
			// that is about 2.2 pixels. Every other frame type always counts as dragged.
			isdragThresholded = dist >= diagonal*0.001 ; 
		}
		
		return isdragThresholded ;
	}
	
	/**
	 * initialize all parameters when mouse is dragged
	 * @param mouseX mouse x position in pixels
	 * @param mouseY mouse y position in pixels
	 */
	private void initializeMouseDrag(int mouseX, int mouseY)
	{
		if (mousedebug) Rvlog.logger.error("************C'EST L'INITIALISATION DU MOUSE DRAGGED*************");
		// The panel-level permission is copied in at the start of every drag before any pick test
		// can revoke it.
		m_stateManager.allowItemEdition = m_bAllowItemEdition ;
		RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
		RvEditMode.ActionType actionType = editContextManager != null ? editContextManager.actionType : RvEditMode.ActionType.DEFAULT ;
		
		RvPickingItemElements selectedElementsAtStart = m_stateManager.getSelectedItemElementsBeforeMousePressed();
		RvPickElem selectedElemAtStart = selectedElementsAtStart != null ? selectedElementsAtStart.getBestPickElem() : null ;
		RvDEElement previouslySelectedNode = m_stateManager.selectedItemBeforeMousePressed;
		
		// A camembert drag happens only when a POV item is highlighted and the picked station is a
		// point-of-view panel. That station is cast to RvPanel and RvPanelPointOfView in
		// dragCamembert.
		editContextManager.camembertIsDragged = m_stateManager.highlightedPovItem != null && (m_stateManager.pickManager.pickedDetailStation instanceof RvPanelPointOfView);
		
		if ( !editContextManager.camembertIsDragged &&
			  previouslySelectedNode != null &&
			  actionType == RvEditMode.ActionType.DEFAULT && 
			  ! editContextManager.createModeIsOn() )
		{
			// When something was already picked at press time, a fixed tolerance of 20 is used
			// instead of the canvas tolerance.
			double pickTolerance = selectedElementsAtStart.isSomeElementPicked() ? 20 : m_canvas.pickTolerance();
			RvPickingManager pickRes = RvPanelActionHelper.getPickedStructurePoint(
							mouseX,
							mouseY,
							previouslySelectedNode, 
							m_appState,
							m_canvas, 
							m_bAllowScannedPointPicking,
							false, //alwaysAboveSelectedItem,
							pickTolerance,
							false //prioritizeSelectedItem
							);
			
			RvPickingItemElements pickedElems = pickRes.pickedElementsConcernedItem;
			// Picking temporarily replaces the node's selected elements so the normalised set can
			// be read back. The start selection is restored at the end of this method, and that
			// restore must come after the containment test.
			previouslySelectedNode.setSelectedElements(pickedElems);
			pickedElems = previouslySelectedNode.getSelectedElements();
						
			// Edition stays disabled if the pick returns no elements or no longer contains the
			// element picked at the start.
			m_stateManager.allowItemEdition = false ;
			//edition is allowed only if the element picked at start is still picked
			if (pickedElems != null)
			{
				if (pickedElems.containsElement(selectedElemAtStart))
					m_stateManager.allowItemEdition = true ;
			}
		}
		
		// This is set whether or not the pick test ran, so initMouseDrag initialises only once per
		// drag.
		editContextManager.mouseIsDragged = true;
		
		if (previouslySelectedNode != null)
			previouslySelectedNode.setSelectedElements(selectedElementsAtStart);
	}

	
	/**
	 * this method is called when user is dragging the mouse over the canvas  
	 * @param me the mouse event
	 */
	private void handleRvMouseEvent_mouseDragged(final RvPanelActionHelper.RvPanelMouseEvent me)
	{
		//if m_bUserControlsEnabled = false, user has no control on what's displayed on the canvas
		if (m_bAllowUserControls == false) {return ;}
		
		initMouseDrag(me);

		dragMouse(me);
	}

	private void initMouseDrag(RvPanelActionHelper.RvPanelMouseEvent me)
	{
		RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
		if (editContextManager.mouseIsDragged)
			return ;
		boolean isdragThresholded = isThresholdedForDrag(me,editContextManager.mousePressedX,editContextManager.mousePressedY) ;
		if (isdragThresholded)
		{
			//initialize some stuff on the first drag !
			initializeMouseDrag(me.mouseX, me.mouseY);
		} else 
			m_stateManager.allowItemEdition = false ;
	}
	
	private void dragMouse(RvPanelActionHelper.RvPanelMouseEvent me)
	{
		RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
		if (editContextManager.mouseIsDragged == false) 
			return;

		pauseRenderingOptimization();

		//define boolean variables.
		boolean bSomethingWasDoneOnSelectedItem = false;

		// get mouse dragged move mode
		m_mouseDraggedMoveMode = getMouseDraggedMoveMode(me);
		// The action flags are rebuilt on every drag event. Bit 3 marks a camembert drag and bit 0
		// an item action.
		m_actionsToPerformFlag = 0;
		//---------------------------------------------------------------
		// determine what does user is doing.
		//---------------------------------------------------------------
		if (editContextManager.camembertIsDragged)
		{
			dragCamembert(me);
		}
		else
		{
			dragAction(me, editContextManager, bSomethingWasDoneOnSelectedItem);
		}
	}

	private void dragCamembert(RvPanelActionHelper.RvPanelMouseEvent me)
	{
		m_actionsToPerformFlag = RvUtil.setField((byte) 3,true,m_actionsToPerformFlag);
		//start dragging position of camembert
		if (m_stateManager.mousePositionWhenDragBegan == null)
		{
			m_stateManager.mousePositionWhenDragBegan = new int[2];
			m_stateManager.mousePositionWhenDragBegan[0] = me.mouseX;
			m_stateManager.mousePositionWhenDragBegan[1] = me.mouseY;
		}
		if (m_stateManager.additionalDataWhenDragBegan == null)
		{
			Transform3D lookAtAtStart = ((RvPanel)m_stateManager.pickManager.pickedDetailStation).canvas().getLookAt();
			Matrices.Mat4d mtxPivot = new Matrices.Mat4d();
			lookAtAtStart.get(mtxPivot);
			m_stateManager.additionalDataWhenDragBegan = mtxPivot;
			
		}
		
		moveCamembert(
				(RvPanelPointOfView)m_stateManager.pickManager.pickedDetailStation,
				new Points.Point2d(me.mouseX, me.mouseY),
				new Points.Point2d(m_stateManager.mousePositionWhenDragBegan[0], m_stateManager.mousePositionWhenDragBegan[1]),
				(Matrices.Mat4d)m_stateManager.additionalDataWhenDragBegan
				);
	}
	
	/*
	 * main action is met when cursor is dragged (mouse pressed)
	 */
	private boolean dragAction(final RvPanelActionHelper.RvPanelMouseEvent me, RvEditContextManager editContextManager, boolean bSomethingWasDoneOnSelectedItem)
	{
		RvEditMode.ActionType actionType = RvUtil.defaultIfNull(editContextManager, m -> m.actionType, RvEditMode.ActionType.DEFAULT);
		
		RvDEElement concernedItem = m_stateManager.selectedItemBeforeMousePressed;
		boolean bConstraintModeIsOn = editContextManager.constraintModeIsOn();
		boolean bAnActionIsOn = isAnActionOn(bConstraintModeIsOn, actionType, concernedItem);
		
		// With no action on, bit 0 stays clear and nothing is modified.
		if (!bAnActionIsOn)
			return false;
		
		m_actionsToPerformFlag = RvUtil.setField((byte) 0,true,m_actionsToPerformFlag);
			
		boolean bSetGhostMode = false;
			
		boolean bManageCursor = true;
		boolean bUpdateCursor3D = true;		
				
		if (concernedItem.isSomeElementSelectedOnTheOverlayPlane()) //if an element is selected on the overlay plane
		{
			RvOverlayCommentHandler commentHandler = 
				concernedItem instanceof RvDEItem ? 
						((RvDEItem)concernedItem).overlayCommentHandler() :
						null;
			if (commentHandler != null)
			{
				bSomethingWasDoneOnSelectedItem = commentHandler.updateStructureOverlayAndFireEventStructureModified(
						m_canvas,
						me.mouseX,
						me.mouseY,
						bSetGhostMode 
				);
				if (bSomethingWasDoneOnSelectedItem)
				{
					forcePanelToRedraw();
					// The cursor is hidden while an overlay element is being dragged, unless it is
					// already "NONE".
					if (bManageCursor && !m_cursorMgr.getRvCursorId(m_canvas.getCursor()).equals("NONE"))
						m_canvas.setCursor(m_cursorMgr.getRvCursorById("NONE").cursor());
				}
			}
		}
		
		//if nothing was done on the overlay, update the item itself
		if ( !bSomethingWasDoneOnSelectedItem &&
				checkMustBeDoneOnItem(actionType, concernedItem, bConstraintModeIsOn))
		{
			bSomethingWasDoneOnSelectedItem = doUpdateItem(concernedItem,me,bSetGhostMode,bManageCursor,bUpdateCursor3D);
		}
		
		if (bSomethingWasDoneOnSelectedItem) {
			// This flag is only ever set here, never cleared, so one modifying drag event marks
			// the whole mouse action.
			m_stateManager.selectedItemWasModifiedDuringMouseAction = true ;
		}
		
		return true;
	}
	//tells whether the drag must be applied to the concerned item
	private boolean checkMustBeDoneOnItem(RvEditMode.ActionType actionType,RvDEElement concernedItem,boolean bConstraintModeIsOn)
	{
		// Constraint mode, a scene selection or a non-default action type each make the drag apply
		// to the item. Otherwise it does not.
		if (bConstraintModeIsOn)
			return true ;

		if (concernedItem.isSomeElementSelectedInTheScene())
			return true ;
		
		if (actionType != RvEditMode.ActionType.DEFAULT)
			return true ;
		return false ;

	}
	
}
