package view.gen;

import algo.IRvElement4D;
import app.appstate.RvAppState;
import app.appstate.RvAppStateListener;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemListener;
import app.deitem.RvDEItemUpdater;
import app.project.RvProject;

import io.project.IRvProject;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ComponentListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.util.concurrent.TimeUnit;
import javax.swing.JLayeredPane;

import object.misc.RvPovItem;
import org.jogamp.vecmath.AxisAngle4d;
import pov.RvLocator;
import pov.RvPov;

import rv3D.NotNull;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import ui.edition.RvEditMode;
import ui.immediate.InteractionContext;
import util.cursor.RvCursor3D;
import util.gen.RvUtil;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;
import util.orga.Feature;
import util.picking.RvPickPointInfo;
import util.picking.RvPickingManager;
import view.pov.IRvMenuProvider;
import view.pov.RvPanelPointOfView;

@SuppressWarnings("serial")
public class RvPanel extends JLayeredPane implements MouseListener, MouseMotionListener, MouseWheelListener,
		KeyListener, ComponentListener, Transferable, DragGestureListener, DropTargetListener, DragSourceListener,
		RvDEItemListener, RvAppStateListener, IRvActionnablePanel, IRvMenuProvider, IRvCanvasProvider, IRvElement4D,
		IEventConsumer, InteractionContext {

	/**
	 * Static, so switching it on logs for every panel at once.
	 */
	static public boolean mousedebug = false;

	protected RvCursorManager m_cursorMgr = null;
	private boolean oneClickIsActive = false;

	@Deprecated
	protected final RvPanelStateManager m_stateManager = new RvPanelStateManager();
	private long m_actionsToPerformFlag = 0;

	protected RvAppState m_appState = null;

	@NotNull
	protected RvCanvas3D m_canvas;

	private boolean m_bAllowScannedPointPicking = true;
	private boolean m_bAllowUserControls = true;
	private boolean m_bAllowItemSelection = true;
	private boolean m_bShowPointsOfView = true;

	private boolean isAnActionOn(boolean bConstraintModeIsOn, RvEditMode.ActionType actionType,
			RvDEElement concernedItem) {
		final boolean mouseWasPressed = m_stateManager.mouseWasOnSelectedItemWhenMouseWasPressed;

		final boolean bCurrentItemEditable = concernedItem != null && mouseWasPressed
				&& m_stateManager.allowItemEdition && concernedItem.isCurrentlyDisplayedAndEditable(this);

		// Every true result needs a concerned item, a press on the selected item, edition allowed
		// and the item displayed and editable here.
		if (bCurrentItemEditable) {
			boolean itemIsEditable = true;
			// Point-like items stay editable without any selected element; other items need one,
			// otherwise only a non-default action or constraint mode lets the action through.
			if (concernedItem instanceof RvDEItem && ((RvDEItem) concernedItem).isPointLike()) {
				if (actionType == RvEditMode.ActionType.DEFAULT && mouseWasPressed) {
					itemIsEditable = true;
				}
			} else if (!concernedItem.isSomeElementSelected()) {
				itemIsEditable = false;
			}

			if (itemIsEditable) {
				return true;
			} else if (actionType != RvEditMode.ActionType.DEFAULT && mouseWasPressed) {
				return true;
			} else if (bConstraintModeIsOn) {
				return true;
			}
		}

		return false;
	}

	/**
	 * @return true if update was relevant
	 */
	private boolean doUpdateItem(RvDEElement concernedItem, RvPanelActionHelper.RvPanelMouseEvent me,
			boolean bSetGhostMode, boolean bManageCursor, boolean bUpdateCursor3D) {
		boolean bSomethingWasDoneOnSelectedItem = false;

		// updater init
		final RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
		final RvEditMode.ActionType actionType = editContextManager != null ? editContextManager.actionType
				: RvEditMode.ActionType.DEFAULT;

		RvDEItemUpdater itemUpdater = new RvDEItemUpdater();
		itemUpdater.item = concernedItem;
		itemUpdater.me = me;
		itemUpdater.isGhostMode = bSetGhostMode;
		itemUpdater.indicateNoMatchIfNecessary = true;
		itemUpdater.manageCursor = bManageCursor;
		itemUpdater.updateCursor3D = bUpdateCursor3D;
		itemUpdater.clicked = false;
		itemUpdater.constraintModeIsOn = editContextManager != null ? editContextManager.constraintModeIsOn()
				: false;

		// The pivot is captured only on the first update after it is cleared, so later updates of
		// the same drag keep measuring from the starting mouse position.
		if (m_stateManager.mousePositionWhenDragBegan == null) {
			m_stateManager.mousePositionWhenDragBegan = new int[2];
			m_stateManager.mousePositionWhenDragBegan[0] = me.mouseX;
			m_stateManager.mousePositionWhenDragBegan[1] = me.mouseY;
		}
		itemUpdater.mousePositionPivot = m_stateManager.mousePositionWhenDragBegan;

		// A cloud point is asked for only when item edition is flagged and constraint mode is off;
		// the item can also decline it, and translate or rotate never ask for one.
		boolean bReallyNeedAPointOfTheCloudIfExists = RvUtil.isAnyFieldTrue(1L, m_actionsToPerformFlag)
				&& !itemUpdater.constraintModeIsOn;
		if (RvUtil.isAnyFieldTrue(1L, m_actionsToPerformFlag) && itemUpdater.item != null
				&& !itemUpdater.item.currentStateRequiresAPointOfTheCloud(editContextManager, m_canvas)) {
			bReallyNeedAPointOfTheCloudIfExists = false;
		}
		if ((actionType == RvEditMode.ActionType.TRANSLATE) || (actionType == RvEditMode.ActionType.ROTATE)) {
			bReallyNeedAPointOfTheCloudIfExists = false;
		}

		RvPickingManager pickRes = RvPanelActionHelper.getPickedStructurePoint(me.mouseX, me.mouseY, concernedItem,
				m_appState, m_canvas, m_bAllowScannedPointPicking, false, m_canvas.pickTolerance(),
				bReallyNeedAPointOfTheCloudIfExists);

		m_stateManager.pickManager = pickRes;

		// With no pick result nothing is updated, the method returns false and the magnet state
		// from the previous pick is kept.
		if (pickRes != null) {
			final boolean bFoundPoint = pickRes.foundPoint;
			final Points.Point3d aPointInCommonSystem = pickRes.pickedPointInCommonSystem;

			itemUpdater.pickedPoint = aPointInCommonSystem;
			itemUpdater.foundPoint = bFoundPoint;
			itemUpdater.pickedPointIsReliable = pickRes.pickedPointIsReliable;

			if (mousedebug) {
				Rvlog.logger.debug("updateItemWRTtheSituation : pickRes = " + pickRes.toString());
			}

			Object contributor = pickRes.contributor;
			boolean bIsMagnetized = pickRes.isMagnetized;
			String magnetType = pickRes.magnetType;

			// Cleared first so that a pick that is not magnetized does not leave the previous
			// magnetized point in place.
			m_stateManager.currentMagnetizedPoint = null;
			if (bIsMagnetized) {
				m_stateManager.currentMagnetizedPoint = aPointInCommonSystem;
			}
			m_stateManager.currentMagnetType = magnetType;
			m_stateManager.currentContributor = contributor;

			itemUpdater.contributor = contributor;
			itemUpdater.isMagnetized = bIsMagnetized;
			itemUpdater.magnetType = magnetType;

			RvPanelActionHelper.updateItemNormalized(itemUpdater, m_stateManager, m_appState, m_canvas);
			bSomethingWasDoneOnSelectedItem = true;

			m_canvas.updateCursorWRTtheSituation(false, true, bFoundPoint, concernedItem, null, null, m_cursorMgr);
		}

		return bSomethingWasDoneOnSelectedItem;
	}

	/**
	 * Rotates the viewer around the up axis of the locator, following the mouse
	 * 
	 * @param concernedPanel the panel whose viewer is moved
	 * @param mousePosition the actual position of the mouse
	 * @param mousePositionPivot the position of the mouse when the move began
	 * @param lookatPivot the look at when the move began
	 */
	public void moveCamembert(RvPanelPointOfView concernedPanel, Points.Point2d mousePosition,
			Points.Point2d mousePositionPivot, Matrices.Mat4d lookatPivot) {

		if (lookatPivot == null) {
			return;
		}

		RvPov pov1 = concernedPanel.canvas().getPointOfView();
		if (pov1 == null) {
			return;
		}

		final RvLocator locator = pov1.usedLocator();
		if (locator == null) {
			return;
		}

		final Vectors.Vector3d locatorUp = locator.axisY();
		final Points.Point3d locatorPosition = locator.position();
		final IRvProject locatorRefProject = locator.getRelatedProject();

		final Vectors.Vector3d locatorUpInCommonSyst = IRvProject.data2Common(locatorUp, locatorRefProject);
		final Points.Point3d locatorPositionInCommonSyst = IRvProject.data2Common(locatorPosition, locatorRefProject);

		final RvPickRayParam pickRayParam = new RvPickRayParam(m_canvas, mousePositionPivot, mousePosition, null);

		// Both the pivot ray and the current mouse ray are intersected with the plane through the
		// locator position normal to its up axis; the turn angle is measured between the two
		// directions from the locator to these points.
		final Points.Point3d mousePositionPivotProj = RvUtilGeom.intersectionDroitePlan(locatorPositionInCommonSyst,
				locatorUpInCommonSyst, pickRayParam.eyePivot, pickRayParam.clickedDirectionPivot);
		final Vectors.Vector3d uPivot = RvUtilGeom.vecteurUnitaire(locatorPositionInCommonSyst, mousePositionPivotProj);
		// Any null vector below aborts the move, leaving the view unchanged.
		if (uPivot == null) {
			return;
		}
		final Vectors.Vector3d vPivot = RvUtilGeom.produitVectoriel(locatorUpInCommonSyst, uPivot);
		if (vPivot == null) {
			return;
		}

		final Points.Point3d mousePosition_proj = RvUtilGeom.intersectionDroitePlan(locatorPositionInCommonSyst,
				locatorUpInCommonSyst, pickRayParam.eye, pickRayParam.clickedDirection);
		final Vectors.Vector3d u = RvUtilGeom.vecteurUnitaire(locatorPositionInCommonSyst, mousePosition_proj);
		if (u == null) {
			return;
		}

		final double x = RvUtilGeom.produitScalaire(u, uPivot);
		final double y = RvUtilGeom.produitScalaire(u, vPivot);

		// Math.acos returns NaN when rounding pushes the dot product just outside [-1, 1]; a NaN
		// angle is treated as no rotation rather than passed into the matrix.
		double angleEntreZeroEtPI = Math.acos(x);
		if (Double.isNaN(angleEntreZeroEtPI)) {
			angleEntreZeroEtPI = 0;
		}
		// The sign comes from the component along vPivot = up × uPivot, so turning towards vPivot
		// is positive. Example: u equal to vPivot gives x = 0, y = 1 and angle = +π/2.
		final double angle = y >= 0 ? angleEntreZeroEtPI : -angleEntreZeroEtPI;

		RvMatrixTransformation.getTransformationMatrix(locatorUp, angle, locatorPosition);

		final AxisAngle4d axisAngle = new AxisAngle4d();
		axisAngle.set(locatorUp, angle);
		final Matrices.Mat4d rotation = new Matrices.Mat4d();
		rotation.set(axisAngle);
		// The rotation is applied to the look-at saved when the move began, never to the current
		// one, so the angle is the total turn since the pivot and repeated calls do not accumulate
		// error.
		final Matrices.Mat4d mtxResult = new Matrices.Mat4d(rotation);
		mtxResult.mul(lookatPivot);
		// The translation is replaced by the locator position in the common system, so the
		// resulting look-at sits on the locator whatever translation lookatPivot had.
		mtxResult.setTranslation(new Vectors.Vector3d(locatorPositionInCommonSyst));
		concernedPanel.canvas().setLookAt(mtxResult, null, false);

		concernedPanel.optimizeRendering();

		if (concernedPanel.getAppState() != null) {
			concernedPanel.getAppState().processChangeInApplication(
					RvAppState.OperationType.MOVE_VIEWER_IN_CURRENT_WINDOW, concernedPanel);
		}
	}

	/**
	 * Handles a mouse move: picking, item edition, 3D cursor and hover behavior.
	 */
	private void handleRvMouseEvent_mouseMoved(RvPanelActionHelper.RvPanelMouseEvent me) {

		if (me.isConsumed()) {
			return;
		}
		if (mousedebug)
			Rvlog.logger.error("handleRvMouseEvent_mouseMoved (ENTRY)");
		if (!m_bAllowUserControls) {
			return;
		}
		long timecode = System.currentTimeMillis();

		RvDEItem templateItem = null;
		boolean bCreateModeIsOn = false;
		boolean bConstraintModeIsOn = false;

		final RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
		// RvEditContextManager.getCurrent() is dereferenced directly here, so a current edit
		// context must exist whenever the mouse moves.
		final RvDEElement selectedElement = editContextManager.concernedDENode();
		templateItem = editContextManager.getTemplateItem();
		bCreateModeIsOn = editContextManager.createModeIsOn();
		bConstraintModeIsOn = editContextManager.constraintModeIsOn();

		// =====>>> Definition des actions a realiser

		m_actionsToPerformFlag = 0;
		// globally set action bit flag
		boolean bInCreateModeAndItemAlreadyInitialized = false;
		// Create mode counts as started only once the template item already has at least one
		// vertex and is editable in this panel.
		if (templateItem != null && bCreateModeIsOn //
				&& m_stateManager.allowItemEdition //
				&& templateItem.isCurrentlyEditable(this, true, true) //
				&& templateItem.nbVertices() > 0) {
			bInCreateModeAndItemAlreadyInitialized = true;
		}
		if (bInCreateModeAndItemAlreadyInitialized) {
			if (selectedElement != null) {
				m_actionsToPerformFlag = RvUtil.setField((byte) 0, true, m_actionsToPerformFlag);
				m_actionsToPerformFlag = RvUtil.setField((byte) 1, true, m_actionsToPerformFlag);
			} else {
				if (adjustCursorOnMouseMove()) {
					m_actionsToPerformFlag = RvUtil.setField((byte) 1, true, m_actionsToPerformFlag);
				}
			}
			m_actionsToPerformFlag = RvUtil.setField((byte) 2, true, m_actionsToPerformFlag);
		} else {
			if (adjustCursorOnMouseMove()) {
				m_actionsToPerformFlag = RvUtil.setField((byte) 1, true, m_actionsToPerformFlag);
			}
			m_actionsToPerformFlag = RvUtil.setField((byte) 2, true, m_actionsToPerformFlag);
		}

		// ==>> Picking
		if (mousedebug) {
			Rvlog.logger.debug("getPickedStructurePoint (BEFORE) : "
					+ String.valueOf((System.currentTimeMillis() - timecode)));
		}
		timecode = System.currentTimeMillis();

		boolean bSelectionManagerWantsPoint = RvSelectionManager.getCurrent().hasListeners(RvPickPointInfo.PickTypes.MOUSE_HOVER);
		boolean bReallyNeedAPointOfTheCloudIfExists = RvUtil.isAnyFieldTrue(1L, m_actionsToPerformFlag)
				|| (editContextManager.createModeIsOn() && (!editContextManager.constraintModeIsOn()));
		final boolean bAllowPickingOnReferenceItem = selectedElement instanceof RvPovItem;
		// Because this is always true, the last picking argument is always true and the two other
		// conditions do not change the call.
		final boolean bOverridePickInHoverMode = true;

		m_stateManager.pickManager = RvPanelActionHelper.getPickedStructurePoint(me.mouseX, me.mouseY, selectedElement,
				m_appState, m_canvas, m_bAllowScannedPointPicking, bAllowPickingOnReferenceItem, 
				m_canvas.pickTolerance(),
				bOverridePickInHoverMode || bReallyNeedAPointOfTheCloudIfExists || bSelectionManagerWantsPoint);
		final RvPickPointInfo pickedInfo = m_stateManager.pickManager.getPickedPointInfo();

		// The hover pick is recorded even when no action flag is set, so selection listeners see
		// every move.
		RvSelectionManager.getCurrent().pickedCloudRecord(this, pickedInfo, RvPickPointInfo.PickTypes.MOUSE_HOVER);
		
		Points.Point3d aPointInCommonSystem = m_stateManager.pickManager.pickedPointInCommonSystem;
		final boolean bFoundPoint = m_stateManager.pickManager.foundPoint;
		Object contributor = m_stateManager.pickManager.contributor;
		boolean bIsMagnetized = m_stateManager.pickManager.isMagnetized;
		String magnetType = m_stateManager.pickManager.magnetType;

		// Cleared first so a stale magnetized point never survives a non-magnetized hover.
		m_stateManager.currentMagnetizedPoint = null;
		if (bIsMagnetized) {
			m_stateManager.currentMagnetizedPoint = m_stateManager.pickManager.pickedPointInCommonSystem;
		}
		m_stateManager.currentMagnetType = magnetType;
		m_stateManager.currentContributor = contributor;

		final Vectors.Vector3d clickedDirection = canvas().getClickedDirection(me.mouseX, me.mouseY, null);
		if (RvUtil.isAnyFieldTrue(1L, m_actionsToPerformFlag)) {

			final RvProject itempProject = selectedElement.getRelatedProject();
			final RvProject panelProject = getProjectRelatedToCurrentDisplay();

			// The base class returns null for the panel project, so only an overriding subclass
			// can produce a multiproject edition.
			final boolean isMultiproject = (panelProject != null) && (panelProject != itempProject);
			editContextManager.setMultiproject(isMultiproject, panelProject, itempProject);

			RvPanelActionHelper.processItemEditionMouseMoved(me, selectedElement, m_appState, canvas(),
					frameType(), acquisitionKey(), m_stateManager, bConstraintModeIsOn,
					m_stateManager.allowItemEdition, m_bAllowItemSelection, m_bAllowScannedPointPicking);

		}
		if (mousedebug) {
			Rvlog.logger.debug("processItemEditionMouseMoved : "
					+ String.valueOf((System.currentTimeMillis() - timecode)));
		}
		timecode = System.currentTimeMillis();
		final RvCursor3D cursor = m_appState != null ? m_appState.cursor3D() : null;
		if ((cursor != null) && (RvUtil.isAnyFieldTrue(2L, m_actionsToPerformFlag))) {
			// cursor
			cursor.updateMe(aPointInCommonSystem, null, clickedDirection, null, bFoundPoint, canvas()
					.allowPickedStructurePicking());

		}
		if (mousedebug) {
			Rvlog.logger.debug("cursor.updateMe : " + String.valueOf((System.currentTimeMillis() - timecode)));
		}
		timecode = System.currentTimeMillis();

		// hover management
		if (RvUtil.isAnyFieldTrue(4L, m_actionsToPerformFlag)) {
			RvPanelActionHelper.manageHoverBehavior(me.mouseX, me.mouseY, m_appState, m_canvas, m_stateManager,
					m_bShowPointsOfView, allowPopup(), m_stateManager.pickManager);
		}
		if (mousedebug) {
			Rvlog.logger.debug("manageHoverBehavior : " + String.valueOf((System.currentTimeMillis() - timecode)));
		}
		timecode = System.currentTimeMillis();

		// Repaint the overlay when distance display is enabled
		if (m_appState != null && m_appState.getDistanceEnabled()) {
			canvas().invalidateOverlay();
		}
		if (mousedebug) {
			Rvlog.logger.debug("tout le reste : " + String.valueOf((System.currentTimeMillis() - timecode)));
		}
		timecode = System.currentTimeMillis();
	}

	/**
	 * Updates the current cursor according to the edition and picking situation
	 */
	public void updateCursor() {

		final RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
		final RvDEElement selectedElement = editContextManager.concernedDENode();
		final RvDEItem hoveredItem = m_stateManager.hoveredItem;

		// With no template item, the hovered item drives the cursor shape.
		final RvDEItem templateItem = RvUtil.defaultIfNull(editContextManager.getTemplateItem(), hoveredItem);
		RvPovItem highlightedPovItem = m_stateManager.highlightedPovItem;

		Object pickedDetailStation = m_stateManager.pickManager.pickedDetailStation;
		// Hovering a different point-of-view item makes it the highlighted one and drops the
		// detail station picked for the former one.
		if ((hoveredItem instanceof RvPovItem) && (hoveredItem != highlightedPovItem)) {
			highlightedPovItem = (RvPovItem) hoveredItem;
			pickedDetailStation = null;
		}

		boolean bFoundPoint = m_stateManager.pickManager.foundPoint;

		// The first argument is true only when the selection manager wants a point and nothing is
		// selected.
		canvas().updateCursorWRTtheSituation(selectionManWantsPoint() && selectedElement == null,
				editContextManager.createModeIsOn(), bFoundPoint, templateItem, highlightedPovItem,
				pickedDetailStation, m_cursorMgr);

	}

	/**
	 * @return the project related to the current display; null here, subclasses may override
	 */
	protected RvProject getProjectRelatedToCurrentDisplay() {
		return null;
	}

	private int doubleClickTresholdValue() {
		// Delay in milliseconds before a click stops counting towards a double click; touch
		// screens get the longer delay.
		return Feature.TOUCH_SCREEN.isAvailable() ? 1000 : 350;
	}

	/**
	 * Handles a mouse click: right button clicks are delegated, a first left click starts the double-click delay
	 * and records the picking situation
	 */
	private void handleRvMouseEvent_mouseClicked(RvPanelActionHelper.RvPanelMouseEvent me) {

		if (me.isConsumed()) {
			return;
		}
		if (me.isRMBInvolved) {
			handleRightButtonClicked(me);
		} else {
			// While the delay runs, further left clicks are not recorded again.
			if (!oneClickIsActive) {
				oneClickIsActive = true;
				// The delay is given in nanoseconds, so 350 ms becomes 350,000,000 ns.
				RvPanelActionHelper.callLater(this::unsetActionAsDoubleClick,
						TimeUnit.MILLISECONDS.toNanos(doubleClickTresholdValue()), 0L);
					
				// The recorded situation is the one from when the mouse was pressed, not from the
				// click position.
				final RvPickPointInfo pickingSituation = m_stateManager.getPickingSituationWhenMouseWasPressed();
				RvSelectionManager.getCurrent().pickedCloudRecord(this, pickingSituation, RvPickPointInfo.PickTypes.MOUSE_CLICK);
					
			}
		}

	}

}
