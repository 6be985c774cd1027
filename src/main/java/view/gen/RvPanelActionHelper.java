package view.gen;

import app.appstate.RvAppState;
import app.appstate.RvAppState.FrameType;
import app.appstate.RvAppState.OperationType;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemUpdater;
import app.project.RvProject;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;

import io.project.IRvProject;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import object.misc.RvPovItem;

import org.jogamp.java3d.Transform3D;

import pov.RvLocator;
import pov.RvPov;

import resource.RvDepthBuffer;

import rv3D.Nullable;

import tuples.Points.Point2d;
import tuples.Points.Point2i;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import util.components.RvPopupContent;
import util.cursor.RvCursor3D;
import util.gen.RvUtil;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;
import util.picking.RvPickPointInfo;
import util.picking.RvPickPointInfo.PickTypes;
import util.picking.RvPickingItemElements;
import util.picking.RvPickingManager;
import util.picking.RvUtilPicking;

public class RvPanelActionHelper {
	/**
	 * The purpose of this class is to enhance the MouseEvent class with new fields and methods that makes
	 * it possible to treat it as a direct X,Y pair, with potential delta and type.
	 * It is used to debounce mouse entries.
	 *
	 */
	public static class RvPanelMouseEvent{
		@Nullable
		public final MouseEvent mouseEvent;
		
		// the concerned sourcePanel
		public RvPanel sourcePanel;
		
		// this event has been already consumed by the concerned panel when set to true.
		// Can be set by anyone to cancel the behavior of the event.
		
		
		public enum Type {
			MOUSE_PRESSED,
			MOUSE_CLICKED,
			MOUSE_DOUBLE_CLICKED,
			MOUSE_DRAGGED,
			MOUSE_MOVED,
			MOUSE_WHEEL_MOVED,
			MOUSE_RELEASED;
		}

		public Type eventType;
		
		public boolean isControlDown = false;
		public boolean isAltDown = false;
		public boolean isShiftDown = false;
		public boolean isLMBInvolved=false;
		public boolean isMMBInvolved=false;
		public boolean isRMBInvolved=false;
		 
		// state of the panel when the event is initiated
		// this state should concern only the event, and not be affected by other or previous mouse entries.
		public RvPanelStateManager state;

		public int mouseX;
		public int mouseY;
		public int mouseWheelScrollType;
		public int mouseWheelUnitsToScroll;
		
		public String getValue(String nameField){
			if(nameField == null)return null;
			return switch (nameField) {
			case "mouseEvent"-> 		 "" + (mouseEvent!=null?mouseEvent.toString():"null");
			case "eventType"-> 			 "" + (eventType!=null?eventType.toString():"null"); 
			case "mouseX"-> 			 "" + mouseX;
			case "mouseY"-> 			 "" + mouseY;
			case "mouseWheelScrollType"->"" + mouseWheelScrollType;
			case "mouseWheelUnitsToScroll"-> 	 "" + mouseWheelUnitsToScroll;
			case "state"-> 				 "RvPanelStateManager from RvPanelMouseEvent : " +(state!=null?state.toString():"null"); 
			case "isControlDown"-> 		 "" + isControlDown;
			case "isAltDown"->			 "" + isAltDown;
			case "isShiftDown"-> 		 "" + isShiftDown;
			default-> 					 null;
			};
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			// Only fields that getValue knows are printed, so sourcePanel, the button flags and
			// m_bConsumed are left out. Field order follows getDeclaredFields, which the JVM does
			// not fix.
			for(Field field:RvPanelMouseEvent.class.getDeclaredFields())
			{
				String description = getValue(field.getName());
				if(description!=null)
					builder.append(field.getName()).append(" : ").append(description).append("\n");
			}
			return builder.toString();
		}

		private boolean m_bConsumed = false;
		
		/**
		 * Without a MouseEvent, all flags are false, the position is 0,0 and eventType is null.
		 */
		public RvPanelMouseEvent() {
			this(null);
		}
		
		/**
		 * Creates an RvPanelMouseEvent from a MouseEvent value.
		 * @param me the MouseEvent coming from either a mouse on RvPanel, or a mouse on an embedded canvas.
		 */
		public RvPanelMouseEvent(@Nullable MouseEvent me) {
			mouseEvent = me;
			if(me==null) return;
			
			isLMBInvolved		= isButtonInvolved(me, MouseEvent.BUTTON1);
			isMMBInvolved		= isButtonInvolved(me, MouseEvent.BUTTON2);
			isRMBInvolved		= isButtonInvolved(me, MouseEvent.BUTTON3);
			isAltDown=me.isAltDown();
			isControlDown=me.isControlDown();
			isShiftDown=me.isShiftDown();
			
			mouseX = me.getX();
			mouseY = me.getY();
		}

		private static boolean isButtonInvolved(MouseEvent me, int iButton) {
			// getButton names the button that changed state. The modifier mask also catches
			// buttons that are held down, as during a drag, where getButton reports no button.
			if(iButton==me.getButton()) return true;
			
			if((InputEvent.getMaskForButton(iButton)&me.getModifiersEx()) != 0) // the button is held down during the event
				return true;
				
			return false;
		}
		
		/** 
		 * @return true if the input mouse event coincides with some point belonging to the elements in the selectedPickElem object. 
		 */
		public boolean isSelectedElementUnderMouse(){
			RvDEElement concernedItem = state.selectedItemBeforeMousePressed;
			
			RvCanvas3D canvas = sourcePanel.canvas();
			RvPickingItemElements pickElemCurrent = state.getSelectedItemElementsWhenMouseWasPressed();

			double pickToleranceOverlay = canvas.pickToleranceOverlay();
			int overlayVertexIndex = pickElemCurrent.getOverlayVertexIndex();
			
			int mousePosX = mouseX;
			int mousePosY = mouseY;

			if (overlayVertexIndex != -1 && concernedItem != null) { // atteindre un sommet en overlay. Je plante
				// tout en un pixel, ça ne vaut que pour l'overlay

				Point2i pointOverlay = concernedItem.vertexOverlay(overlayVertexIndex, canvas);
				if (pointOverlay != null) {
					double dist = Math
							.sqrt((pointOverlay.x - mousePosX) * (pointOverlay.x - mousePosX)
									+ (pointOverlay.y - mousePosY) * (pointOverlay.y - mousePosY));
					if (dist < pickToleranceOverlay) {
						return true;
					}
				}
			}
			else{
				double pickTolerance = canvas.pickTolerance();
				int vertexIndex = pickElemCurrent.getVertexIndex();

				if (vertexIndex != -1 && concernedItem != null) {
					Point3d ptVWinCS = concernedItem.getCopyVertexInCommonSystem(vertexIndex);
					return RvPanelActionHelper.isItemVertexUnderMouse(mousePosX, mousePosY, canvas, state, concernedItem,
						pickTolerance, ptVWinCS);
				}
			}

			
			return false;
			
		}
		
		public boolean consume() {
			m_bConsumed=true;
			return true;
		}

		public boolean consumeIfTrue(boolean bConsume) {
			if(bConsume)
				consume();
			return bConsume;
		}

		public boolean isConsumed(){return m_bConsumed;}
	}

	public static <T> Future<T> submitCallable(Callable<T> c){
		return s_mouseEventManager.submit(c);
	}
	public static Future<?> submitCallable(Runnable r){
		return s_mouseEventManager.submit(r);
	}
	/**
	 * The mouse queue is drained every 50 ms, so moves and wheel turns reach a panel at most 20
	 * times a second.
	 */
	static private long periodMillisec = 50; //  20 fps max
	static private final ThreadFactory factory = r -> {
		Thread ret = new Thread(r);
		ret.setName("RvPanel mouse event thread");
		return ret;
	};

	// this is a globalized panel thread manager, to deal with mouse or scene-rotation management operations in a smooth way for the computer
	static private final ScheduledExecutorService s_mouseEventManager = Executors.newSingleThreadScheduledExecutor(factory);

	// this is a global event stack, that will be used to send events to concerned Panels
	private static ArrayList<RvPanelMouseEvent> s_eventStack = new ArrayList<>();
	private static final Object s_eventStackLock = new Object();
	
	private static void manageDelays() {
		try {
			long tic = System.currentTimeMillis();
			int size = m_delayedCalls.size();
			ArrayList<DelayedRunnable> temp;
		
			// The loop works on a snapshot, and run() is called outside the lock. A delayed call
			// can then schedule or remove delayed calls without changing the list being iterated.
			synchronized(m_delayedCalls) {
				temp = RvUtil.uncheckedCastList(m_delayedCalls.clone(), RvPanelActionHelper.DelayedRunnable.class);
			}
			long now = System.nanoTime();
			for(DelayedRunnable dc:temp)
			{
				if(dc.canCallNow(now))
				{
					try {
						dc.run();
					} catch (Error|Exception e) {
						Rvlog.logger.debug(Rvlog.toString(e));
					}
					// A call that does not loop is removed once it has run, even if run() threw,
					// and the later calls of the pass still run.
					if(!dc.loop())
					{
						synchronized(m_delayedCalls) {
							m_delayedCalls.remove(dc); 
						}
					}
				}
			}
		} catch (Error|Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
	
	}
	private static void manageMouseEvents() {
		try {

			// local variable to set the last event what will be used if there is no event to be managed. 
			ArrayList<RvPanelMouseEvent> theStack = null;
			synchronized(s_eventStackLock) {
				if(!s_eventStack.isEmpty()) {
					// there is an event to be managed
					// set a local variable to brutally set and reset the s_eventStack object, meaning that even if a new event is pushed,
					// it will be inserted into a brand new arrayList and won't be synchronized with the current process.
					theStack = s_eventStack;
					s_eventStack = new ArrayList<>();
				}
			}

			if(theStack == null) return;
			
			// an event is present in the s_eventStack object
			// only the last move/wheel event (if conjoint) for each panel must be processed.
			// click events are conveyed directly
			
			// new management version: with only some events managed, mainly the mouseMoved and wheelMoved.
			RvPanelMouseEvent lastMoveEvent = null;
			RvPanelMouseEvent lastWheelEvent = null;
			// Events are handled in arrival order, but moves and wheel turns are held back and
			// merged. A held event is sent when an event for another panel arrives, when a press,
			// click or release arrives, or at the end of the batch. For example, [move A(10,10),
			// move A(12,12), wheel A +1, wheel A +2, release A(13,13)] sends move (12,12), then
			// one wheel of +3 at (13,13), then the release.
			for(RvPanelMouseEvent me: theStack) // last entry is the last event
			{
				if(lastMoveEvent != null && me.sourcePanel != lastMoveEvent.sourcePanel )
				{
					lastMoveEvent.sourcePanel.handleRvMouseEvent(lastMoveEvent);
					lastMoveEvent = null;
				}
				if(lastWheelEvent != null && me.sourcePanel != lastWheelEvent.sourcePanel )
				{
					lastWheelEvent.sourcePanel.handleRvMouseEvent(lastWheelEvent);
					lastWheelEvent = null;
				}
				
				if(me.eventType == RvPanelMouseEvent.Type.MOUSE_WHEEL_MOVED)
				{
					if(lastWheelEvent!= null)
						me.mouseWheelUnitsToScroll += lastWheelEvent.mouseWheelUnitsToScroll; // increments the "zoom" of the id.

					lastWheelEvent = me;
				}
				else if((me.eventType == RvPanelMouseEvent.Type.MOUSE_DRAGGED )|| (me.eventType == RvPanelMouseEvent.Type.MOUSE_MOVED ))
				{
					if(lastWheelEvent!= null)
					{
						// A later move overwrites the held wheel event's position, so the merged
						// wheel acts where the pointer ended up, not where scrolling started.
						lastWheelEvent.mouseX = me.mouseX; // updating the event for the wheel in case of a moveDetection
						lastWheelEvent.mouseY = me.mouseY;
					}
					lastMoveEvent = me; // reset everything else to be aware
				}
				else{
					// creating consecutive "event groups"
					// to respect the last event order when it comes up, the last group must be performed first and cancelled from the possible last actions
					if(lastMoveEvent != null)
					{
						lastMoveEvent.sourcePanel.handleRvMouseEvent(lastMoveEvent);
						lastMoveEvent = null;
					}
					if(lastWheelEvent != null)
					{
						lastWheelEvent.mouseX = me.mouseX; // updating the event for the wheel in case of a moveDetection
						lastWheelEvent.mouseY = me.mouseY;
						lastWheelEvent.sourcePanel.handleRvMouseEvent(lastWheelEvent);
						lastWheelEvent = null;
					}
					
					me.sourcePanel.handleRvMouseEvent(me);
				}
			}
			
			// handle the last events that are still pending.
			if(lastMoveEvent != null) 
				lastMoveEvent.sourcePanel.handleRvMouseEvent(lastMoveEvent); // a move is done. Move events has lighter methods.
			
			if(lastWheelEvent != null){// if a wheel is present and they concern the same panel, there are very little chances for those moves to be conjoining.
				lastWheelEvent.sourcePanel.handleRvMouseEvent(lastWheelEvent);}

		}
		catch(Throwable t)
		{
			Rvlog.logger.error(Rvlog.toString(t));
		}
	} // end mouseEventManage

	
	public static void pushEvent(RvPanelMouseEvent me, MouseEvent e) {
		synchronized (s_eventStackLock) {
			synchronized (s_schedule) {
				// If the periodic drain has been cancelled or has ended, a new one is started
				// before the event is queued, so a queued event is always drained.
				if(s_schedule == null || s_schedule.isCancelled() || s_schedule.isDone()) {
					Rvlog.logger.debug("CREATING A NEW SCHEDULER");
					s_schedule = s_mouseEventManager.scheduleAtFixedRate(()-> {manageMouseEvents();}, 0, periodMillisec, TimeUnit.MILLISECONDS);
				}
			}
			
			s_eventStack.add(me);
		}
	}
	private static ScheduledFuture<?> s_schedule = s_mouseEventManager.scheduleAtFixedRate(RvPanelActionHelper::manageMouseEvents, 0, periodMillisec, TimeUnit.MILLISECONDS);
	private static ScheduledFuture<?> s_schedule2 = s_mouseEventManager.scheduleAtFixedRate(RvPanelActionHelper::manageDelays, 0, 100, TimeUnit.MILLISECONDS);

	public static int MouseDirectionSpeedRotation = 5;
	public static int MouseDirectionSpeedZoom = 5;
	
	public static void processItemEditionMouseMoved(RvPanelActionHelper.RvPanelMouseEvent me, 
			RvDEElement selectedItem, RvAppState appState, 
			RvCanvas3D canvas, RvAppState.FrameType frameType, String acquisitionKey,
			RvPanelStateManager stateManager,
			boolean bConstraintModeIsOn, boolean bAllowItemEdition, boolean bAllowItemSelection, boolean bAllowScannedPointPicking) {
		
		RvPanel panel = canvas.panel();
		RvPov pov = canvas.getPointOfView();
		RvLocator locator = null;

		if(pov != null)
		{
			locator = pov.usedLocator();
		}

		if(selectedItem == null)
			return;
		boolean bAllowsEditingInThisFrame = panel != null ? selectedItem.allowsEditingInPanel(panel) : selectedItem.allowsEditingInFrameType(frameType);
		if(selectedItem.itemCanBeEdited(locator) && bAllowsEditingInThisFrame) {
			
			// picking.
			Point3d aPointInCommonSystem =  stateManager.pickManager.pickedPointInCommonSystem;
			boolean bFoundPoint=  stateManager.pickManager.foundPoint;
			boolean bPickedPointIsReliable=  stateManager.pickManager.pickedPointIsReliable;
			Object contributor = stateManager.pickManager.contributor;;
			boolean bIsMagnetized = stateManager.pickManager.isMagnetized;
			String magnetType = stateManager.pickManager.magnetType;

			boolean bClicked=false;
			boolean bSetGhostMode=true;
			boolean bIndicateNoMatchIfPointCloudIsRequired=true;
			boolean bManageCursorAfterUpdating = false;
			boolean bUpdateCursor3DAfterUpdating = true;

			int mousePosPivotX = -1; int mousePosPivotY = -1;
			// The drag pivot is -1,-1 when no drag start was recorded.
			if(stateManager.mousePositionWhenDragBegan!= null) {
				mousePosPivotX = stateManager.mousePositionWhenDragBegan[0];
				mousePosPivotY = stateManager.mousePositionWhenDragBegan[1];
			}
		
			updateItem(selectedItem,bClicked, 
					bConstraintModeIsOn, 
					me, mousePosPivotX, mousePosPivotY,
					aPointInCommonSystem,bFoundPoint, bPickedPointIsReliable, bSetGhostMode, bIndicateNoMatchIfPointCloudIsRequired, bManageCursorAfterUpdating,bUpdateCursor3DAfterUpdating,  bIsMagnetized, magnetType,
					appState, canvas);
		}
	}
	
	public static void selectItemHoveredElement(RvAppState appState, int mousePosX, int mousePosY, 
			RvCanvas3D canvas, 
			RvPanelStateManager stateManager) {
		RvCursor3D cursor = appState!=null? appState.cursor3D() : null;
		
		RvDEElement concernedItem = stateManager.selectedItemBeforeMousePressed;
		if(concernedItem == null)
			return;

		RvPickingItemElements pickElemAtStart = stateManager.getSelectedItemElementsBeforeMousePressed();
		
		double pickTolerance = canvas.pickTolerance();
		double pickToleranceOverlay = canvas.pickToleranceOverlay();
		
		// When an element was already picked at press time, both tolerances are widened to 20 so
		// the pointer can drift while keeping that element.
		if(pickElemAtStart.getBestPickElem() != null)
		{
			pickTolerance = 20;
			pickToleranceOverlay = 20;
		}
		
		// For a point-like item, the press-time pick is rebuilt from the vertex the item reports
		// as selected, not from the earlier picking result.
		if(concernedItem.isPointLike())
		{
			pickElemAtStart.reset();
			pickElemAtStart.setSrcCanvas(canvas);
			pickElemAtStart.setVertexIndex(concernedItem.selectedVertexIndex());
			pickElemAtStart.setOverlayVertexIndex(concernedItem.selectedVertexOverlayIndex(canvas));
		}			

		RvPickingItemElements pickElemCurrent = stateManager.getSelectedItemElementsWhenMouseWasPressed();
		pickElemCurrent.setSrcCanvas(canvas);
		
		int overlayVertexIndex = pickElemAtStart.getOverlayVertexIndex();
		int vertexIndex = pickElemAtStart.getVertexIndex();

		// An overlay vertex has priority over a 3D vertex. Only the press-time index is tested
		// again, and on a miss -1 is stored.
		if(overlayVertexIndex != -1)
		{
			Point2i pointOverlay = concernedItem.vertexOverlay(overlayVertexIndex, canvas);
			if(pointOverlay != null)
			{
				double dist = Math.sqrt((pointOverlay.x-mousePosX)*(pointOverlay.x-mousePosX)+(pointOverlay.y-mousePosY)*(pointOverlay.y-mousePosY));
				if(dist<pickToleranceOverlay)
					pickElemCurrent.setOverlayVertexIndex(overlayVertexIndex);
				else
					pickElemCurrent.setOverlayVertexIndex(-1);
			}
			else
				pickElemCurrent.setOverlayVertexIndex(-1);
		}
		else if((vertexIndex != -1))
		{
			Point3d pointVWinCommonSys = concernedItem.getCopyVertexInCommonSystem(vertexIndex);
			boolean bTheVertexIsUnderTheMouse = isItemVertexUnderMouse(mousePosX, mousePosY, canvas, stateManager,
				concernedItem, pickTolerance, pointVWinCommonSys);
			
			if(bTheVertexIsUnderTheMouse)
			{
				pickElemCurrent.setVertexIndex(vertexIndex);
				double realDist = RvUtilGeom.distance(pointVWinCommonSys, canvas.getCameraCoordinates(null));
				// The cursor depth follows the grabbed vertex, so later points placed without a
				// cloud hit stay at that vertex's distance.
				if(cursor!=null) cursor.setDistanceToViewer(realDist);
			}
			else
				pickElemCurrent.setVertexIndex(-1);

		}
	}

	private static boolean isItemVertexUnderMouse(int mousePosX, int mousePosY, RvCanvas3D canvas,
		RvPanelStateManager stateManager, RvDEElement concernedItem, double pickTolerance, Point3d pointVWinCommonSys) {
		if (pointVWinCommonSys == null)
			return false;

		// A point-like item is hit in world units. The click ray from the camera meets the plane
		// through the vertex facing the camera, and the hit must lie within the item's radius.
		// This branch uses stateManager.clickedDirection, not the mouse coordinates.
		if (concernedItem.isPointLike()) {
			double borderRadius = concernedItem.radiusWhenPointLike();

			// intersection of the click ray with the plane through the vertex, facing the camera
			Point3d O = pointVWinCommonSys;
			double r = borderRadius;
			Point3d C = canvas.getCameraCoordinates(null);
			Vector3d u = stateManager.clickedDirection;
			Vector3d CO = new Vector3d(O.x - C.x, O.y - C.y, O.z - C.z);
			Vector3d n = new Vector3d();
			n.normalize(CO);

			Point3d inter = RvUtilGeom.intersectionDroitePlan(O, n, C, u);
			double dist = RvUtilGeom.distance(inter, O);
			if (dist < r)
				return true;
		} else {
			// Other items are hit in pixels. With the projection 3 px across and 4 px down from
			// the mouse, dist is 5, and that is a hit only if pickTolerance is above 5.
			Point2d pointProjImagePlate = canvas.get3DTo2DPoint(pointVWinCommonSys);
			double dist = Math.sqrt((mousePosX - pointProjImagePlate.x) * (mousePosX - pointProjImagePlate.x)
					+ (mousePosY - pointProjImagePlate.y) * (mousePosY - pointProjImagePlate.y));
			if (dist < pickTolerance)
				return true;
		}
		return false;
	}

	public static void updateItemInCreationMode(boolean bClicked, RvPanelMouseEvent me, int[] mousePosPivot,
			Point3d aPointInCommonSystem, boolean bFoundPoint, boolean bPickedPointIsReliable,
			RvAppState appState, RvCanvas3D canvas, RvAppState.FrameType frameType, String acquisitionKey,
			RvDEElement selectedItem, boolean bIsMagnetized, String magnetType, Path siteStructureNodePath, RvProject project) {
		RvDEElement itemToUpdate = null;
	
		boolean bAllowEdit=true;

		if (appState == null)
			return;

		Point3d aPointInDataSys = IRvProject.common2Data(aPointInCommonSystem, project);
		RvDE relatedDE = project.getDE();
		RvPanel panel = canvas.panel();
		RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
		boolean bConstraintModeIsOn = editContextManager.constraintModeIsOn();

		RvDEElement selectedDENode = editContextManager.concernedDENode();
		RvDEItem templateItem = editContextManager.getTemplateItem();

		if(selectedDENode != null) {
			// une update d'un selectedItem en creation
			if(selectedItem != null) { // selectedItem doit avoir le meme type d'item que le template item, sinon ca va planter. 
				// The template and the selected item must be of the same class. Otherwise
				// itemToUpdate stays null and nothing is updated. It also stays null when a node
				// is being created but selectedItem is null.
				if(selectedItem.getClass().equals(templateItem.getClass())) {
					itemToUpdate = selectedDENode;			
					
				RvPov pov = canvas.getPointOfView();
				RvLocator locator = null;
				
				if(pov != null)
				{
					locator = pov.usedLocator();
				}

				
				bAllowEdit = selectedItem.itemCanBeEdited(locator);
				boolean bAllowsEditingInThisFrame = panel != null ? selectedItem.allowsEditingInPanel(panel) : selectedItem.allowsEditingInFrameType(frameType);
				
				if(!bAllowsEditingInThisFrame)
					bAllowEdit = false;
				}
			}
		} else {
			// initialisation d'un nouvel item
			// l'item est considere comme modifie
			boolean bAllowsEditingInThisFrame = templateItem != null && (panel != null ? templateItem.allowsEditingInPanel(panel) : templateItem.allowsEditingInFrameType(frameType));
			if (templateItem != null && bAllowsEditingInThisFrame ) {
				// si edition avec contrainte sur les points du nuage on attends d'avoir un point d'ancrage
				// valide
				if (!bFoundPoint && templateItem.currentStateRequiresAPointOfTheCloud(editContextManager, canvas))
					;// on ne traite pas le cas ou l'image est en train d'arriver pour l'instant
				else {
					String locatorName = null;
					// cas d'un contexte topview
					// on calcule le locator le plus proche
					if (frameType == RvAppState.FrameType.TOP_VIEW) {
						RvSiteStructure siteStructure = project.getSiteStructure();
						RvSiteStructureNode ssNode = siteStructure.getNodeByPath(siteStructureNodePath);
						if (ssNode != null && ssNode.allLocatorsFlatList() != null) {
							RvLocator closestLocator2D = null;
							// In the top view the nearest locator is found in the x-z plane of the
							// data system, and height is ignored. For a point at (3, 9, 4) and a
							// locator at (0, 0, 0), d2_2D = 9 + 16 = 25.
							double d2_2D, d2min2D = Double.POSITIVE_INFINITY;
							for (RvLocator loc : ssNode.allLocatorsFlatList()) {
								

								d2_2D = (loc.position().x - aPointInDataSys.x) * (loc.position().x - aPointInDataSys.x)
										+ (loc.position().z - aPointInDataSys.z) * (loc.position().z - aPointInDataSys.z);
								if (d2_2D < d2min2D) {
									d2min2D = d2_2D;
									closestLocator2D = loc;
								}
							}

							if (closestLocator2D != null) {
								locatorName = closestLocator2D.name();
								// blocage du parentName, l'objet hérite du nom du locator via le lien
								// siteStructureNodePath, pas besoin d'un autre lien
								siteStructureNodePath = null;
							}
						}
					} else {

						RvLocator attachedLocator = canvas.getPointOfView() != null ? canvas.getPointOfView().usedLocator() : null; 
						locatorName = attachedLocator != null ? attachedLocator.name() : null;
					}
					

					// All metadata is set before processAddItem, so the tree receives a complete
					// item. Selection, the create notification and create mode follow, in that
					// order.
					templateItem.setSourceLocatorName(locatorName, false);
					templateItem.setDateCreation(new Date());
					templateItem.setDateModified(templateItem.dateCreation(), false);
					templateItem.name(templateItem.getTranslatedName(), false);
					templateItem.setCreatorName(appState.userName());

					// l'ajout se fait par le groupe actif
					RvDEItemGroup grp = relatedDE.getActiveGroup(true);

					if (siteStructureNodePath != null)
						templateItem.setSiteStructureNodePath(siteStructureNodePath.toString(), true, false);

					// findViewMode
					boolean bShow3D = true;
					boolean bShowPOV = true;
					// A new item is always drawn in the 3D and point-of-view displays, and in the
					// map only when created from the top view.
					boolean bShowMap = frameType == FrameType.TOP_VIEW ? true : false;

					templateItem.setDrawnOn3DView_DUM(bShow3D);
					templateItem.setDrawnOnPovView_DUM(bShowPOV);
					templateItem.setDrawnOnTopView_DUM(bShowMap);

					// Ajout dans l'arbre de DE
					relatedDE.processAddItem(templateItem, grp.getGroupStructureNode());

					// mise a jour de l'item courant dans la selection
					RvSelectionManager.getCurrent().selectElement(templateItem);

					// envoyer le changement de la scène.
					appState.processChangeInApplication(OperationType.CREATE_ITEM, templateItem);
					appState.setItemCreateMode(templateItem);
					itemToUpdate = templateItem;
				}
			} else
				bAllowEdit = false;
		}

		if (itemToUpdate == null)
			return;
		if(bAllowEdit == false)
			return;

		
		boolean bSetGhostMode=false;
		boolean bIndicateNoMatchIfPointCloudIsRequired=false;
		boolean bManageCursor=true;
		boolean bUpdateCursor3D=false;

		// The pivot is -1,-1 unless the caller passes one. modifyItemOrUpdateSelection always
		// passes null.
		int mousePosPivotX = -1; int mousePosPivotY = -1;
		
		if(mousePosPivot != null) {
			mousePosPivotX = mousePosPivot[0];
			mousePosPivotY = mousePosPivot[1];
		}

		updateItem(itemToUpdate,bClicked, 
				bConstraintModeIsOn, 
				me, mousePosPivotX, mousePosPivotY,
				aPointInCommonSystem,bFoundPoint, bPickedPointIsReliable, bSetGhostMode, bIndicateNoMatchIfPointCloudIsRequired, bManageCursor,bUpdateCursor3D,  bIsMagnetized, magnetType,
				appState, canvas);

		// fin de creation
		if (itemToUpdate.isFullyCreated()) {

			appState.terminateCreateMode(canvas);
		}
	}

	public static boolean updateItemNormalized(RvDEItemUpdater itemUpdater, RvPanelStateManager stateManager, RvAppState appState, RvCanvas3D canvas) {

		RvDEElement item = itemUpdater.item;
		RvPanelMouseEvent me = itemUpdater.me;
		Point3d aPointInCommonSystem = itemUpdater.pickedPoint;
		boolean bFoundPoint = itemUpdater.foundPoint;
		boolean bPickedPointIsReliable = itemUpdater.pickedPointIsReliable;
		boolean bSetGhostMode = itemUpdater.isGhostMode;
		boolean bIndicateNoMatchIfPointCloudIsRequired = itemUpdater.indicateNoMatchIfNecessary;
		boolean bManageCursor = itemUpdater.manageCursor;
		boolean bUpdateCursor3D = itemUpdater.updateCursor3D;
		
		boolean bClicked = itemUpdater.clicked;
		boolean bConstraintModeIsOn = itemUpdater.constraintModeIsOn;
		int[] mousePositionPivot = itemUpdater.mousePositionPivot;
		
		Object contributor = itemUpdater.contributor;
		boolean bIsMagnetized = itemUpdater.isMagnetized;
		String magnetType = itemUpdater.magnetType;
		// The magnetized point is cleared on every call and set again only when this pick is
		// magnetized, so a stale snap point never lasts past one update.
		stateManager.currentMagnetizedPoint = null;
		
		if(bIsMagnetized ) {
			stateManager.currentMagnetizedPoint = itemUpdater.pickedPoint;
		}
		stateManager.currentMagnetType = magnetType;
		stateManager.currentContributor = contributor;
		
		int mousePosPivotX = -1; int mousePosPivotY = -1;
		
		if(mousePositionPivot != null) {
			mousePosPivotX = mousePositionPivot[0];
			mousePosPivotY = mousePositionPivot[1];
		}
		
		return updateItem(item,bClicked, 
				bConstraintModeIsOn, 
				me, mousePosPivotX, mousePosPivotY,
				aPointInCommonSystem,bFoundPoint, bPickedPointIsReliable, bSetGhostMode, bIndicateNoMatchIfPointCloudIsRequired, bManageCursor,bUpdateCursor3D, bIsMagnetized, magnetType,
				appState, canvas);
	}

	public static boolean updateItem(RvDEElement item, boolean bClicked, boolean bConstraintModeIsOn, RvPanelMouseEvent me,
			int pixelPosPivotX, int pixelPosPivotY, Point3d aPointInCommonSystem, boolean bFoundPoint,
			boolean bPickedPointIsReliable, boolean bSetGhostMode, boolean bIndicateNoMatchIfPointCloudIsRequired, boolean bManageCursor, boolean bUpdateCursor3D, 
			boolean bIsMagnetized, String magnetType, RvAppState appState, RvCanvas3D canvas) {
		
		boolean bUpdateRequiresARealPointOfTheCloud = false;

		RvCursor3D cursor = appState != null ? appState.cursor3D() : null;
		RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
		if (item != null && editContextManager != null) {
			RvEditContextManager.getCurrent().setLastEye(canvas.getCameraCoordinates(null));

			boolean bRequiresRealPoint = item.currentStateRequiresAPointOfTheCloud(editContextManager, canvas);
			
            // When the item's current state needs a cloud point, the structure is updated only for
            // a found and reliable pick. Otherwise nothing changes and false is returned.
            if(!bRequiresRealPoint || (bPickedPointIsReliable && bFoundPoint))
            {
    			bUpdateRequiresARealPointOfTheCloud = item.updateStructure(bClicked, canvas, me, pixelPosPivotX, pixelPosPivotY, aPointInCommonSystem, bFoundPoint, bSetGhostMode);

            	
            }
		}

		if (cursor != null && bUpdateCursor3D) {
			// Without a cloud hit the cursor only turns toward the mouse ray and keeps its
			// distance.
			if (bFoundPoint) {
				cursor.setTarget(aPointInCommonSystem, null);
			} else {
				cursor.changeDirection(canvas.getClickedDirection(me.mouseX, me.mouseY, null), null);
			}
		}

		return bUpdateRequiresARealPointOfTheCloud;
	}

	public static boolean insertVertexToItemOrUpdateSelection(RvPanelMouseEvent me, boolean bAllowItemEdition,
			boolean bAllowItemSelection, boolean bAllowItemSelectionChange, RvPanelStateManager stateManager,
			RvAppState appState, RvCanvas3D canvas,
		 RvAppState.FrameType frameType, boolean bAllowScannedPointPicking,
			double pickTolerance) {


		// try to locate mouseDownHoveredItem, and the closest line segment to this element on
		// current mousePosition, and select closest segment if possible
		if(appState==null) return false;
		
		RvPanel panel = canvas.panel();
		RvDEElement selectedItem = stateManager.selectedItemBeforeMousePressed;
		
		boolean bModified=false;
		Vector3d lookAtDirection = new Vector3d();
		Point3d C = new Point3d();
		Vector3d up = new Vector3d();
		canvas.getLookAtParameters(lookAtDirection, C, up, null);

		boolean bAllowsEditingInThisFrame = selectedItem != null ? (panel != null ? selectedItem.allowsEditingInPanel(panel) : selectedItem.allowsEditingInFrameType(frameType)) : false;
		// Vertex insertion has priority over selection. When insertion applies, the selection is
		// not touched, even if no point was inserted.
		if (bAllowItemEdition && selectedItem != null && bAllowsEditingInThisFrame
				&& selectedItem.insertVertexMode() && !selectedItem.isLocked()) {
			
			// pickElem should allow a correct picking location.

			/*
			 * actions to perform when no vertex of selected element is near the current
			 * mouse position: then an insertVertexPreviewMode exists, and a picking on the
			 * structure should both update a clicked point and modify the closest face.
			 */

			bModified = insertVertexToItemIfRelevant(me, stateManager, appState, canvas, frameType,
					bAllowScannedPointPicking, pickTolerance);
			return bModified;
		} else if (bAllowItemSelection) {

			// trying to ensure that the selected vertex is the good vertex, making sure we
			// are modifying the concernedItem
			// that should be coherent with selectedPickElem
			
			updateSelection(me, stateManager, appState, canvas, bAllowItemSelectionChange);

		}
		return bModified;
	}

	public static boolean insertVertexToItemIfRelevant(RvPanelMouseEvent me, RvPanelStateManager stateManager,
			RvAppState appState, RvCanvas3D canvas,
			RvAppState.FrameType frameType, boolean bAllowScannedPointPicking, double pickTolerance) {

		if(appState == null)
			return false;

		RvPanel panel = canvas.panel();
		RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
		
		RvDEElement selectedItem = stateManager.selectedItemBeforeMousePressed;
		if(selectedItem == null || editContextManager==null)
			return false;

		boolean bAllowsEditingInThisFrame = panel != null ? selectedItem.allowsEditingInPanel(panel) : selectedItem.allowsEditingInFrameType(frameType);
		if(!bAllowsEditingInThisFrame) // if frame type is not allowed, exit
			return false;
		if(!selectedItem.insertVertexMode())
			return false;
		if(selectedItem.isLocked())
			return false;
		
		boolean bModified=false;
		RvPickingManager pickingMgr = stateManager.pickManager;
		
		Vector3d clickedDirection = canvas.getClickedDirection(me.mouseX, me.mouseY, null);
		Vector3d lookAtDirection = new Vector3d();
		Point3d C = new Point3d();
		Vector3d up = new Vector3d();
		canvas.getLookAtParameters(lookAtDirection, C, up, null);
		
		boolean bAllowInsert = false;

		Point3d aPointInCommonSystem = null;
		boolean bFoundPoint = false;
		if (!canvas.allowPickedStructurePicking()) {
			bFoundPoint = false;
		}
		else {
			
			// A fresh pick is made at the mouse position. The pick stored in the state manager is
			// not used for the insertion point.
			pickingMgr = RvUtilPicking.getHoveredStructure(me.mouseX, me.mouseY, canvas, 
					null,
					bAllowScannedPointPicking, false, false,0, pickTolerance, appState.getCurrentRequestedPointQuality(), true);
			
			aPointInCommonSystem = pickingMgr.pickedPointInCommonSystem;
			
			if(aPointInCommonSystem != null) {
				// A picked point exactly at the origin counts as no hit, here and in
				// getPickedStructurePoint.
				if(aPointInCommonSystem.x == 0 && aPointInCommonSystem.y == 0 && aPointInCommonSystem.z == 0)
					bFoundPoint = false;
				else
					bFoundPoint = true;
			}
		}

	
		if(!bFoundPoint) // no picked point in cloud is done
		{
			return bModified;
		}



		RvPov pov = canvas.getPointOfView();
		RvLocator locator = pov != null ? pov.usedLocator() : null;
	
		if(!selectedItem.itemCanBeEdited(locator)) // the item cannot be edited from the used POV.
		{
			return bModified;
		}
		
		
		if(!(selectedItem instanceof RvDEItem))
		{
			return bModified;
		}
		
		// Insert mode is turned off after a single insertion, so the next click does not insert
		// another vertex.
		insertVertexToItem(editContextManager, (RvDEItem)selectedItem, aPointInCommonSystem, clickedDirection, canvas);
		((RvDEItem)selectedItem).setInsertVertexMode(false);
		bModified=true;
		return true;
	}

	public static void updateSelection(RvPanelMouseEvent me,
			RvPanelStateManager stateManager,
			RvAppState appState, RvCanvas3D canvas,
			 boolean bAllowItemSelectionChange) {
		if(appState == null)
			return;
		
		RvDEElement selectedItem = stateManager.selectedItemBeforeMousePressed;
		RvPickingManager pickingMgr = stateManager.pickManager;

		Vector3d lookAtDirection = new Vector3d();
		Point3d C = new Point3d();
		Vector3d up = new Vector3d();
		canvas.getLookAtParameters(lookAtDirection, C, up, null);
		boolean isSomeElementSelected = false;

		if (selectedItem != null) {
			// The elements picked at press time are applied to the item first. Only when none of
			// them is selected can another item be selected.
			selectedItem.setSelectedElements(stateManager.getSelectedItemElementsWhenMouseWasPressed());
			isSomeElementSelected = selectedItem.isSomeElementSelected();
			
		}
 
		// if no element is selected attempts to select an item
		if (isSomeElementSelected == false) {
			if (bAllowItemSelectionChange) { // we will determine if its selection is allowed by the appState, but
									// needs to test hoveredItem at least
				selectUnselectDEItem(me, appState, canvas, pickingMgr);
				RvDEItem selectedItemByAppState = RvSelectionManager.getSelectedItem();

				// selection of the DEItem acts here as a move of the cursor 3D to the
				// corresponding point.
				// maybe a trigonometric projection would be nicer.

				if (selectedItemByAppState != null && selectedItemByAppState.selectedVertexIndex() != -1) {
					Point3d P = selectedItemByAppState
							.getCopyVertexInCommonSystem(selectedItemByAppState.selectedVertexIndex());

					appState.cursor3D().setTarget(P, null);

				}

			}
		} else { // an item is selected
			if (selectedItem.isSomeElementSelectedInTheScene()) { // element is in some selected state

				// then turning it in selected state
				// checking it's selected vertex
				selectedItem.makeShapeObsolete(); // make the shape obsolete to force the concerned items to update
													// their selectedIndex (particularly the group items)
				selectedItem.fireEvent(RvDEItemEvent.Type.APPEARANCE_MODIFIED, false);
			}
		}
	}

	public static void insertVertexToItem(RvEditContextManager editContextManager, RvDEItem selectedItem, Point3d P,
			Vector3d clickedDirection, RvCanvas3D canvas) {
		Transform3D localRefToVW = new Transform3D();
		int index = selectedItem.getClosestNextPointIndexOnScreen(P, localRefToVW, canvas);
		RvPov pov = canvas.getPointOfView();
		RvLocator locator = pov != null ? pov.usedLocator() : null;
		
		selectedItem.setDateModified(new Date(), false);
		selectedItem.insertVertex(editContextManager, canvas, P, clickedDirection, index, locator, true);
		// ici normalement overlay ne change pas, par contre si la nature de l'item change il faudra
		// mettre a jour SimpleTesselation.
		selectedItem.fireEvent(RvDEItemEvent.Type.VERTEX_INSERTED, false);
	}

	private static void selectUnselectDEItem(RvPanelMouseEvent me, RvAppState appState, RvCanvas3D canvas, RvPickingManager pickingMgr) {
		if(appState==null )
			return;
		RvDEItem selectedItem = RvUtilPicking.getHoveredDEItem(pickingMgr, canvas);
		if (selectedItem == null) {
			// If the picking result has no item, overlay drawings under the mouse are tried next.
			selectedItem = canvas.getFirstFoundOverlayPickedItem(me.mouseX, me.mouseY);
		} // attempts to get something from the picking buffer.

		// A null pick still reaches selectElement, so clicking on empty space clears the
		// selection.
		if (selectedItem == null || selectedItem.canBeSelected(canvas)) {
			RvSelectionManager.getCurrent().selectElement(selectedItem);
		}
	}

	/**
	 * @param mousePosX             position X of Mouse Cursor
	 * @param mousePosY             position Y of Mouse Cursor
	 * @param appState
	 * @param canvas
	 * @param stateManager
	 * @param bShowPointsOfView     whether hovered points of view can be highlighted
	 * @param bAllowPopup allow to display the popup of the hovered item
	 * @param pickingMgr			at the moment the function is call on the panel (to avoid several pickings)
	 */
	public static void manageHoverBehavior(int mousePosX, int mousePosY, RvAppState appState, RvCanvas3D canvas,
			RvPanelStateManager stateManager,
			boolean bShowPointsOfView, boolean bAllowPopup, RvPickingManager pickingMgr) {

		RvLocator locator = canvas.getPointOfView() != null ? canvas.getPointOfView().usedLocator() : null;


		RvDEItem hoveredElement = RvUtilPicking.getHoveredDEItem(pickingMgr, canvas);
	
		RvPovItem hoveredPovItem = null;

		RvDEItem hoveredItem = null;
		if (hoveredElement != null) {
			
			hoveredItem = hoveredElement;
			if (hoveredItem instanceof RvPovItem) {
				hoveredPovItem = (RvPovItem) hoveredItem;

				// the current POV is "hovered".
				if (bShowPointsOfView) {
					// the mouse hovered pov may not be the current locator (it will probably happen a lot)
					if (locator != null && hoveredPovItem.locator().equivalentOrPartner(locator))
							hoveredItem = null; // removing hovered item to allow displaying other item below the cursor.
				}
			}
		}

		RvDEItem previouslyHoveredItem = stateManager.previousHoveredItem;
		// In every branch below, the highlight ends up as hoveredPovItem only when an item remains
		// hovered, that item is a point-of-view item and points of view may be shown. Otherwise it
		// is null.
		stateManager.highlightedPovItem = null;

		if (previouslyHoveredItem == null) {

			if (hoveredItem != null) {
				if (hoveredPovItem != null && bShowPointsOfView) {
					stateManager.highlightedPovItem = hoveredPovItem;
					
		
				} else 
					stateManager.highlightedPovItem = null;
			} else 
				stateManager.highlightedPovItem = null;
			
		} else { // an item was hovered before
			if (hoveredItem != previouslyHoveredItem) {
				if (hoveredItem != null && hoveredPovItem != null && bShowPointsOfView) {

					stateManager.highlightedPovItem = hoveredPovItem;
	
				}
			} else {
				if (hoveredItem != null) // the same item was hovered before.
				{
					if (hoveredPovItem != null && bShowPointsOfView)
						stateManager.highlightedPovItem = hoveredPovItem;
				}
			}
		}

		// set the hovered item unless it does not react to the mouse

		boolean bIsHoverable = (hoveredItem!=null) && !(hoveredItem instanceof RvPovItem)?hoveredItem.isMouseReact():true;
				
		if(bIsHoverable) // Pov item is always hoverable
			RvSelectionManager.getCurrent().hoverElement(hoveredItem);
		else
			bAllowPopup=false;

		stateManager.hoveredItem = hoveredItem;
		
		if(bAllowPopup)
			handlePopup(mousePosX, mousePosY, canvas, stateManager);

	}

	private static void handlePopup(int mousePosX, int mousePosY, RvCanvas3D canvas,
			RvPanelStateManager stateManager) {
		RvPopupContent popupContent = RvPanel.currentContent();
		RvDEItem hoveredItem = stateManager.hoveredItem;
		// The popup is hidden when nothing is hovered, moved when the same item is still hovered,
		// and replaced when the item changes.
		if((popupContent!= null) && (hoveredItem == null)) {
			Point relative = canvas.getLocationOnScreen();
			RvPanel.hideTipPopUp((float) relative.x+mousePosX, (float) relative.y+mousePosY);
			
		} else { 
			if (hoveredItem != null)
			{
				if (popupContent != null && popupContent.isSource(hoveredItem)) {
					RvPanel.updateTipPopUp(popupContent);// rewrites the position of the popup.
				} 
				else {
					popupContent = hoveredItem.popupContent();
					RvPanel.showTipPopUp(popupContent, canvas, mousePosX, mousePosY);
				}
			}
		}
	}

	public static boolean modifyItemOrUpdateSelection(RvPanelMouseEvent me, RvDEElement selectedItem,
			RvAppState appState, RvCanvas3D canvas, FrameType frameType,  String acquisitionKey, RvPanelStateManager stateManager,
			boolean bAllowItemEdition, boolean bAllowItemSelection, boolean bAllowItemSelectionChange, boolean bAllowScannedPointPicking,
		 RvPickingManager pickRes, Path siteStructureNodePath, double pickTolerance,
			boolean bAcknowledgeStructureModificationDone, RvProject project) {
		boolean bModified=false;
		RvPanel panel = canvas.panel();
		// The caller's picking manager is reset and then filled with the new pick, so the caller
		// sees this pick after the call.
		pickRes.reset();
		
		RvPickingManager pickResNew = getPickedStructurePoint(me.mouseX, me.mouseY, selectedItem, appState, canvas, bAllowScannedPointPicking,false,  pickTolerance,  true);
		pickRes.set(pickResNew);

		Point3d aPointInCommonSystem = pickRes.pickedPointInCommonSystem;
		boolean bFoundPoint = pickRes.foundPoint;
		boolean bPickedPointIsReliable=pickRes.pickedPointIsReliable;
		Object contributor = pickRes.contributor;
		boolean bIsMagnetized = pickRes.isMagnetized;
		String magnetType = pickRes.magnetType;

		stateManager.currentMagnetizedPoint = null;
		if(bIsMagnetized ) {
			stateManager.currentMagnetizedPoint = aPointInCommonSystem;
		}
		stateManager.currentMagnetType = magnetType;
		stateManager.currentContributor = contributor;
	
	
		if(RvPanel.mousedebug)
			Rvlog.logger.error("modifyItemOrUpdateSelection");


		// The press-time elements are copied from this pick before any creation or selection uses
		// them.
		stateManager.getSelectedItemElementsWhenMouseWasPressed().clone(pickRes.pickedElementsConcernedItem);
		
		boolean bClicked=true;
		
		// mousedown, modifyItem Call
		
		RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
		boolean bCreateModeIsOn = editContextManager.createModeIsOn();

		// Creation, insertion and selection happen only while not dragging. During a drag the item
		// is only told that its structure change is done, and false is returned.
		if (editContextManager.mouseIsDragged == false) {
			if (bCreateModeIsOn) { // creation mode.
				if (bAllowItemEdition) {
					// item creation.
					updateItemInCreationMode(bClicked, me, null, aPointInCommonSystem,
							bFoundPoint, bPickedPointIsReliable, appState, canvas, frameType,  acquisitionKey, stateManager.selectedItemBeforeMousePressed, bIsMagnetized, magnetType, siteStructureNodePath, project);
					bModified=true;
				}
			} else {
				bModified = insertVertexToItemOrUpdateSelection(me, bAllowItemEdition,bAllowItemSelection, bAllowItemSelectionChange, stateManager, 
						appState, canvas, frameType,bAllowScannedPointPicking, pickTolerance);
			}
		}

		// modification d'un objet
		else // edition mode.
		{
			RvDEElement concernedItem = stateManager.selectedItemBeforeMousePressed;

			if (bCreateModeIsOn == false && bAllowItemEdition && concernedItem != null ){

				boolean bAllowsEditingInThisFrame = panel != null ? concernedItem.allowsEditingInPanel(panel) : concernedItem.allowsEditingInFrameType(frameType);
				boolean bSomeVertexIsSelected = concernedItem.selectedVertexIndex() >= 0
						|| concernedItem.selectedVertexOverlayIndex(canvas) >= 0;

				if (bAllowsEditingInThisFrame && bSomeVertexIsSelected) {
					if (bAcknowledgeStructureModificationDone)
						concernedItem.acknowledgeStructureModificationDone();
				}
			}
		}
		return bModified;
	}

	public static RvPickingManager getPickedStructurePoint(int mousePosX, int mousePosY, @Nullable RvDEElement selectedItem, 
			RvAppState appState, RvCanvas3D canvas, boolean bAllowScannedPointPicking, boolean bAllowPickingOnReferenceItem, double pickTolerance, boolean bReallyNeedAPointOfTheCloudIfExists)
	{
		RvCursor3D cursor = null;
		if (appState != null) {
			cursor = appState.cursor3D();
		}

		Point3d aPointInCommonSystem = new Point3d();

		boolean bFoundPoint = false;
		RvPickRayParam pickRay = new RvPickRayParam(canvas,
				new Point2d(mousePosX, mousePosY),
				new Point2d(mousePosX, mousePosY),
				null);
		
		
		// If the cursor distance cannot be read, it stays 0 and the fallback point lands on the
		// eye.
		double distanceToViewer = 0; //important for suspended mode editing.. maybe change dx and dy as soon as suspended mode is activated, put an "old distance" to current distance
		if (cursor != null) {
			try {
			distanceToViewer = cursor.distanceToViewer();
			} catch(Exception e) {};
		}
		
		RvEditContextManager editContextManager=RvEditContextManager.getCurrent();
		Point3d ptFoundInCommonSystem = null;
		RvPickingManager outputResultMgr = null;
		if (!canvas.allowPickedStructurePicking()) {
			bFoundPoint = false;
			outputResultMgr = new RvPickingManager();
		} else {
			outputResultMgr = RvUtilPicking.getHoveredStructure(mousePosX, mousePosY, canvas, selectedItem,
					bAllowScannedPointPicking, bAllowPickingOnReferenceItem,
					 appState!=null?editContextManager.isMagnetismUsed():false, 20, pickTolerance, appState!=null?appState.getCurrentRequestedPointQuality():RvDepthBuffer.DepthBufferPointQuality.pickableFilterPointQuality, bReallyNeedAPointOfTheCloudIfExists);//pas de picking en interne

			if(RvPanel.mousedebug)Rvlog.logger.debug(outputResultMgr.toString());
			ptFoundInCommonSystem = outputResultMgr!=null?outputResultMgr.pickedPointInCommonSystem:null;
			if(ptFoundInCommonSystem!= null)
			{
				if(ptFoundInCommonSystem.x == 0 && ptFoundInCommonSystem.y == 0 && ptFoundInCommonSystem.z == 0)
				{
					bFoundPoint = false;
				}else
				{
					bFoundPoint=true;
					aPointInCommonSystem.set(ptFoundInCommonSystem);
				}
			}else bFoundPoint = false;
					
		}

		// results of picking doesn't allow to find a point in the item... the point is placed along the
		// clicked direction at the distance of the 3D Cursor
		if (!bFoundPoint) {
			// Without a hit, the point is placed along the mouse ray from the eye at the cursor's
			// distance, and foundPoint is false.
			aPointInCommonSystem.set(RvUtilGeom.additionne(pickRay.eye, pickRay.clickedDirection, distanceToViewer));
			
			RvPickPointInfo pickInfo = new RvPickPointInfo(pickRay, PickTypes.MOUSE_ANY);
			outputResultMgr.setPickedPointFromCloudInfo(pickInfo);
		}

		// The returned manager is never null, and its point is always a new Point3d, even when
		// picking is disabled.
		outputResultMgr.pickedPointInCommonSystem = aPointInCommonSystem;
		outputResultMgr.foundPoint = bFoundPoint;
		return outputResultMgr;
	}

	/**
	 * Returns the first pending entry whose wrapped runnable equals r, in insertion order, or
	 * null.
	 */
	public static DelayedRunnable getDelayed(Runnable r) {
		ArrayList<DelayedRunnable> tmpCopy = null;
		synchronized(m_delayedCalls) {
			tmpCopy = RvUtil.uncheckedCastList(m_delayedCalls.clone(), RvPanelActionHelper.DelayedRunnable.class);
		}
		for(DelayedRunnable dc : tmpCopy)
		{
			if(dc.child.equals(r))
			{
				return dc;
			}
		}
		return null;
		
	}
	/**
	 * Returns the nanoseconds left before the call is due, negative if it is overdue, or null if
	 * nothing is pending for r.
	 */
	public static Long hasDelayed(Runnable r)
	{
		DelayedRunnable dc = getDelayed(r);
		
		if(dc != null)
			return dc.whenInNano - System.nanoTime();
		return null;
		
	}
	
	public static void loopCall(Runnable r, long delayInNano)
	{
		DelayedRunnable dr = new LoopedRunnable(r, delayInNano);
		synchronized(m_delayedCalls) {
			m_delayedCalls.add(dr);
		}
	}
	/**
	 * Calls are matched with child.equals(r). A new lambda or instance on each call never matches,
	 * so it adds a new entry instead of postponing the pending one.
	 */
	public static void throttleCall(Runnable r, long delayInNano, long margin)
	{
		DelayedRunnable dc = getDelayed(r);
		if(dc == null)
		{
			callLater(r, delayInNano, margin);
		}
		else
		{// éviter les doublons, mais ajouter la nécessitée de rebooter les appels au bonne temps
			dc.throttle(delayInNano, margin);
		}
		
	}
	/**
	 * Returns the due time as an absolute System.nanoTime value, not as a delay.
	 */
	public static long callLater(Runnable r, long delayInNano, long margin)
	{
		DelayedRunnable dr = new DelayedRunnable(r, delayInNano, margin);
		synchronized(m_delayedCalls) {
			m_delayedCalls.add(dr);
		}
		return dr.whenInNano;
	}
	
	 // appels différés en attente
	private static final ArrayList<DelayedRunnable> m_delayedCalls = new ArrayList<>(50);

	/**
	 * loop() always returns true, so this entry is never removed. whenInNano is never advanced, so
	 * once the first delay has passed it runs on every 100 ms pass of manageDelays.
	 */
	private static class LoopedRunnable extends DelayedRunnable {

		@Override
		public boolean loop() {//relaunch item after delay
			return true;
		}
		public LoopedRunnable(Runnable child, long delay)
		{
			super(child, delay, 0);
		}
	}
	public static class DelayedRunnable implements Runnable
	{
		final Runnable child;
		long whenInNano; // temps pour l'appel
		long margin = 0l; // temps avant appel avant l'heure de l'appel
			
		@Override
		public void run() {child.run();}

		public boolean loop() {//relaunch item after delay
			return false;
		} 

		public void throttle(long delayInNano, long margin)
		{
			// Only the due time moves, to now plus the delay. The margin set at creation stays as
			// it was.
			this.whenInNano = System.nanoTime() + delayInNano;
		}
		public boolean canCallNow(long now) {
			// The call may run up to margin nanoseconds before its due time. With whenInNano =
			// 1000 and margin = 200, it runs once now exceeds 800. Writing the test as a
			// difference keeps it correct if System.nanoTime wraps around.
			if((now - whenInNano) > -margin)
				return true;
			return false;
		}
		public DelayedRunnable(Runnable child, long delay, long margin)
		{
			this.child = child;
			this.margin = margin;
			this.whenInNano = System.nanoTime() + delay;
		}
	}
}
