package view.gen;

import algo.IRvElement4D;
import app.appstate.RvAppState;
import app.appstate.RvAppStateListener;
import app.appstate.RvEditContextManager;
import app.appstate.RvFocusManager;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemListener;
import app.project.RvProject;
import app.site.RvSiteStructure;

import io.project.IRvProject;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

import notifications.IRvNotification;
import notifications.RvNotificationsManager;
import pov.RvLocator;
import pov.StationType;

import rv3D.NotNull;
import rv3D.Nullable;
import tuples.Points;
import tuples.Vectors;
import ui.immediate.InteractionContext;
import util.components.treeTable.RvTreeTableUserObject;
import util.cursor.RvCursor3D;
import util.gen.RvUtil;
import util.geom.RvUtilGeom;
import util.graphics.RvUtilJava2D;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMethodHandler;
import util.picking.RvPickingManager;
import util.picking.RvUtilPicking;

import view.keyplan.RvPanelKeyPlan;
import view.pov.IRvMenuProvider;
import view.pov.RvPanelPointOfView;

/**
 * Main class defining a RiVIERA panel and thoroughly orchestrating various aspects of the scene manager and renderer.
 * <br>
 * In addition to the rendering aspects, it is also in charge of managing any interactions (mouse and keyboard events).
 * <br>
 * Each panel thus necessarily has its specific 3D canvas
 * (either via inheritance from an RvCanvas3D or from an RvCanvas3D encapsulation via the IRvCanvasProvider interface.
 * <p>
 * RvPanel is the generic component that allows RiVIERA to be easily multi-window.
 *
 */
public class RvPanel extends JLayeredPane implements
		MouseListener,
		MouseMotionListener,
		MouseWheelListener,
		KeyListener,
		ComponentListener,
		Transferable, DragGestureListener,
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
	/**
	 * When true, mouse press/release events are pushed to the action helper
	 * instead of being handled directly by the panel.
	 */
	public static boolean optimizeMouseActions = true;

	/**
	 * State manager for the panel and its canvas.
	 */
	@Deprecated
	protected final RvPanelStateManager m_stateManager = new RvPanelStateManager();

	/**
	 * Flavor defining how user data is supported.
	 */
	public static final DataFlavor INFO_FLAVOR = new DataFlavor(RvTreeTableUserObject.class, "Personal Information");

	/**
	 * Array of flavor for drag and drop support
	 */
	static DataFlavor[] flavors =
	{
		INFO_FLAVOR
	};

	/**
	 * Whether the key plan is shown as an icon only.
	 */
	boolean m_keyplanIsIconified = false;

	/**
	 * Mini-panel that will display a key plan icon to easily access the key plan.
	 * It should be shown only when the current panel is big enough.
	 */
	private JPanel m_keyplanIconPanel = null;

	/**
	 * The key-plan panel permits to navigate easily in the scanworld
	 * by selecting the locator to guide the navigation.
	 * It is shown only when the current panel is big enough.
	 */
	@Nullable
	private RvPanelKeyPlan m_keyplan = null;

	/**
	 * Simple JPanel to display any loading information (useful for 3D panels only)
	 */
	private RvPanelLoadInfo m_loadInfoPane = null;

	/**
	 * Transient panel containing icons to perform common actions in panels.
	 */
	@Deprecated
	protected RvActionPanel m_actionPane = null;

	/**
	 * Flag indicating that a mouse event was received inside the panel and that the event is valid.
	 */
	private boolean m_isValidMousePosition = false;

	/**
	 * Application state this panel belongs to.
	 */
	protected RvAppState m_appState = null;



	/**
	 * True means that the component is supposed to actually display points of view, i.e.<p>
	 * if true, then {@link #m_bShowPointsOfView} will be used to decide whether to display them or not.
	 */
	private boolean m_bEnableDisplayPointsOfView = true;

	/**
	 * True means that the panel should allow user interaction, false otherwise.
	 */
	private boolean m_bAllowUserControls = true;

	/**
	 * Set to true to redisplay the POVs of the canvas (they may have been removed).
	 */
	private boolean m_bShowPointsOfView = true;

	private boolean m_bShowStationsSCAN = true;

	private boolean m_bShowStationsUHD = true;

	/**
	 * Boolean indicating whether the mouse button currently pressed is inside this panel (allows to protect from DnD events that would be done elsewhere)
	 */
	private boolean m_mouseIsDownInsideMe;

	/**
	 * Flag indicating whether the mouse is hovering the panel or not.
	 */
	protected boolean m_bHasMouse;



	private void moveToPOI(@NotNull RvLocator locPOI)
	{
		Points.Point3d pointAt = null;
		switch (frameType())
		{
			case PANEL_3D:
				Vectors.Vector3d direction = new Vectors.Vector3d();
				Vectors.Vector3d upToIgnore = new Vectors.Vector3d();
				Points.Point3d pt = new Points.Point3d();
				canvas().getLookAtParameters(direction, pt, upToIgnore, locPOI.getRelatedProject());
				// In 3D, the new look-at point is the locator centre plus the canvas's current
				// view direction, so the viewing direction is kept. The position and up vector
				// returned alongside it are not used.
				pointAt = RvUtilGeom.additionne(locPOI.getCenter(), direction);
				break;
			default:
				// Outside 3D panels no look-at point is passed, and only the centre is set.
				pointAt = null;
				break;
		}
		m_appState.setPanoramicSettingIn3D(locPOI.getCenter(), pointAt, locPOI.getRelatedProject());
	}

	/**
	 * Update point of view of an RvPanelPointOfView based on a locator specified in
	 * argument. If the current panel is a RvPanelPointOfView, the canvas shown will
	 * be considered as the current one, otherwise a new RvPanelPointOfView may be
	 * opened or an existing one may be taken as the target based on
	 * allowUserToChoosePovPanel.
	 *
	 * @param locPOV                     New location and loc properties of interest.
	 * @param allowUserToChoosePovPanel  If set to true, it allows you, through a panel, to select the RvPanelPointOfView on which to go (or create).
	 * @return true if location could be updated, false otherwise
	 */
	private boolean moveToPOV(@NotNull RvLocator locPOV, boolean allowUserToChoosePovPanel)
	{
		// A true return only means the request was handed to the app state. Incomplete locators
		// and locators without an image are refused before any request is made.
		if (locPOV.isIncomplete())
		{
			Rvlog.logger.debug("Cannot navigate to incomplete locator: " + locPOV.name());
			return false;
		}
		else if (!locPOV.hasImage())
		{
			RvPanelPointOfView.warnInvalidLoc(locPOV);
			return false;
		}
		final boolean bSmoothMode = true;
		RvConfigurationManager mgr = null;
		switch (frameType())
		{
			case PANEL_3D:
				mgr = new RvConfigurationManager();
				// Precondition: any panel whose frameType() is PANEL_3D must be an
				// RvPanelPointOfView, otherwise this cast throws ClassCastException.
				boolean isHighResoLocatorPreferred = ((RvPanelPointOfView) this).isHighResoLocatorPreferred();
				// The high-resolution locator replaces the given one only when this panel prefers
				// it and the locator has one. The default branch never substitutes.
				locPOV = isHighResoLocatorPreferred && locPOV.getHighResoVersion() != null ? locPOV.getHighResoVersion() : locPOV;
				mgr.setConfigurationItem("LOCATOR", locPOV);
				mgr.setConfigurationItem("SMOOTH MODE", bSmoothMode);
				mgr.setConfigurationItem("LET USER CHOOSE", allowUserToChoosePovPanel);
				// COMPONENT is set only when the user may not choose, which pins the target to
				// this panel. The default branch never sets it.
				if (allowUserToChoosePovPanel == false)
					mgr.setConfigurationItem("COMPONENT", this);

				m_appState.processChangeInApplication(RvAppState.OperationType.SET_POV_PANEL, mgr);

				break;
			default:
				mgr = new RvConfigurationManager();
				mgr.setConfigurationItem("SMOOTH MODE", bSmoothMode);
				mgr.setConfigurationItem("LOCATOR", locPOV);
				mgr.setConfigurationItem("LET USER CHOOSE", allowUserToChoosePovPanel);
				// act now:
				m_appState.processChangeInApplication(RvAppState.OperationType.SET_POV_PANEL, mgr);
				break;
		}

		return true;
	}

	public void showLocator(RvLocator loc)
	{
		showLocator(loc, null, null, null, false);
	}

	public void showLocator(RvLocator loc, Points.Point3d pointAt, IRvProject pointAtRefProject, Double fov, boolean bSmoothMode)
	{
		RvConfigurationManager params = new RvConfigurationManager();
		params.setConfigurationItem("COMPONENT", this);
		params.setConfigurationItem("LOCATOR", loc);
		params.setConfigurationItem("SMOOTH MODE", bSmoothMode);
		if (fov != null)
			params.setConfigurationItem("SET FOV", fov);
		if (pointAt != null)
			params.setConfigurationItem("POINT AT", pointAt);
		if (pointAtRefProject != null)
			params.setConfigurationItem("POINT AT REF PROJECT", pointAtRefProject);
		getAppState().processChangeInApplication(RvAppState.OperationType.CHANGE_LOCATOR_IN_CURRENT_WINDOW, params);
	}

	@Override
	public void mouseEntered(java.awt.event.MouseEvent e)
	{
		m_bHasMouse = true;
		setMousePosition(e.getX(), e.getY());
		m_mouseIsDownInsideMe = e.getButton() == java.awt.event.MouseEvent.BUTTON1;
		// The hovered component must be set before the focus request below, because the overridden
		// requestFocusInWindow() only lets a non-hovered panel take focus when stealing focus is
		// allowed.
		RvFocusManager.getCurrent().setHoveredComponent(this);
		if (m_appState != null)
		{
			RvCursor3D cursor = m_appState.cursor3D();
			if (cursor != null)
				cursor.setPivotPanel(this);
		}
		if (m_appState == null || m_appState.allowStealFocus())
			this.requestFocusInWindow();
		dispatchEventWith(RvPanelEvent.EventType.EVT_TYPE_MOUSE_ENTER);
	}

	@Override
	public void mouseExited(java.awt.event.MouseEvent e)
	{
		m_bHasMouse = false;
		unsetMousePosition();
		dispatchEvent(e);
		dispatchEventWith(RvPanelEvent.EventType.EVT_TYPE_MOUSE_LEAVE);
		RvFocusManager.getCurrent().leaveHoveredComponent(this);
	}

	@Override
	public void mousePressed(MouseEvent e)
	{
		RvPanelActionHelper.RvPanelMouseEvent me = makeMouseEvent(e, RvPanelActionHelper.RvPanelMouseEvent.Type.MOUSE_PRESSED);
		// A press is always pushed to the action helper, and it is also handled directly when
		// optimizeMouseActions is false. A release, by contrast, goes to exactly one of the two.
		RvPanelActionHelper.pushEvent(me, e);
		m_mouseIsDownInsideMe = (e.getButton() & MouseEvent.BUTTON1) == MouseEvent.BUTTON1;
		if (!optimizeMouseActions)
			handleRvMouseEvent_mousePressed(me);
		requestFocusInWindow();
	}

	@Override
	public boolean requestFocusInWindow()
	{
		// Focus is refused only when all three hold: another component is hovered, an app state
		// exists, and that state forbids stealing focus. With no app state, the request is always
		// forwarded.
		if (RvFocusManager.getCurrent().getHoveredComponent() != this && m_appState != null && !m_appState.allowStealFocus())
			return false;
		return super.requestFocusInWindow();
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
		m_mouseIsDownInsideMe = false;
		RvPanelActionHelper.RvPanelMouseEvent me = makeMouseEvent(e, RvPanelActionHelper.RvPanelMouseEvent.Type.MOUSE_RELEASED);
		if (!optimizeMouseActions)
			handleRvMouseEvent_mouseReleased(me);
		else
			RvPanelActionHelper.pushEvent(me, e);
		requestFocusInWindow();
	}

	@Override
	public Point2D mousePosition()
	{
		// This returns null unless the mouse is over the panel and its position is marked valid.
		return m_bHasMouse && m_isValidMousePosition ? getMousePosition() : null;
	}

	@Override
	public boolean isMouseDown()
	{
		return m_bHasMouse && m_isValidMousePosition && m_mouseIsDownInsideMe;
	}

	public Point2D getMousePositionBasic()
	{
		return super.getMousePosition();
	}

	@Override
	public void keyPressed(KeyEvent e)
	{
		// While user controls are disabled, every key press is ignored. Hooks are looked up by
		// both key code and frame type.
		if (!m_bAllowUserControls)
			return;

		int keyCode = e.getKeyCode();
		if (m_appState != null)
		{
			RvMethodHandler methodHandler = m_appState.getKeyEventHookedMethodHandler(keyCode, this.frameType());
			if (methodHandler != null)
				methodHandler.invokeMethodWithParameter(this);
		}
	}

	@Override
	public void keyReleased(KeyEvent e)
	{
	}

	@Override
	public void keyTyped(KeyEvent e)
	{
	}

	public String getStringDistanceFromCursor3DToEye()
	{
		if (m_appState != null)
		{
			RvCursor3D cursor = m_appState.cursor3D();
			// This assumes cursor3D() is non-null whenever an app state exists.
			Points.Point3d target = cursor.target();
			Points.Point3d eye = canvas().getCameraCoordinates(null);
			Vectors.Vector3d V = new Vectors.Vector3d(target.x - eye.x, target.y - eye.y, target.z - eye.z);
			int nbDecimals = 3;
			int metricSystem = 0;
			// The distance is the straight eye-to-cursor length, formatted with 3 decimals.
			return RvUtil.getStringDistance(V.length(), nbDecimals, metricSystem);
		}
		else return "??.???m";
	}

	public String getStringEyeCoordinates(RvSiteStructure siteStructure)
	{
		Points.Point3d eye = canvas().getCameraCoordinates(null);
		RvSelectionManager selectionManager = RvSelectionManager.getCurrent();
		String strCoords = RvUtilJava2D.getStringCoordinatesInfo(eye, null, selectionManager.getCopyCurrentCoordinateSystem());
		return strCoords;
	}

	@Override
	public void componentResized(ComponentEvent e)
	{
		// Check if the new panel size is too small to display the key plan and if so hide the key plan.
		if (m_keyplan != null)
		{
			// The key plan is hidden when either side is under 500 px, for example at 800x400.
			// Otherwise exactly one of the key plan or its icon is visible, depending on
			// m_keyplanIsIconified. The icon panel is assumed non-null whenever m_keyplan is.
			if (getWidth() < 500 || getHeight() < 500)
			{
				m_keyplanIconPanel.setVisible(false);
				m_keyplan.setVisible(false);
			}
			else
			{
				if (m_keyplanIsIconified)
				{
					m_keyplanIconPanel.setVisible(true);
					m_keyplan.setVisible(false);
				}
				else
				{
					m_keyplan.setVisible(true);
					m_keyplanIconPanel.setVisible(false);
				}
			}
		}
		if (m_loadInfoPane != null)
			m_loadInfoPane.setBounds(getWidth() - 400, getHeight() - 50, 390, 40);

		// Called so the action panel is repositioned against the new size.
		doLayout();
	}

	@Override
	public void doLayout()
	{
		super.doLayout();

		if (m_actionPane != null && displayActionPanel())
		{
			int sizeActionIcon = m_actionPane.getIconSize();
			if (!m_actionPane.getActionPanelIsIconified()) // Panel should be unfolded
			{
				if (m_actionPane.getActionPanelToExpand() != null)
					m_actionPane.getActionPanelToExpand().setVisible(false);
				if (m_actionPane.getOrientation() == SwingConstants.HORIZONTAL)
				{
					int sizeActionPane = m_actionPane.getNumberButton() * m_actionPane.getIconSize();
					int currentHeight = getHeight();
					// The unfolded panel sits 10 px from the bottom-left corner, with its width
					// equal to buttons times icon size. For example, 5 buttons of 32 px on a 600
					// px high panel give (10, 558, 160, 32). Bounds are set only for horizontal
					// orientation.
					m_actionPane.setBounds(10, currentHeight - 10 - sizeActionIcon, sizeActionPane, sizeActionIcon);
				}
				m_actionPane.setVisible(true);
			}
			else
			{
				m_actionPane.setVisible(false);
				if (m_actionPane.getActionPanelToExpand() != null)
				{
					// When folded, only a single icon-sized expander is shown, at the same corner.
					m_actionPane.getActionPanelToExpand().setBounds(10, getHeight() - 10 - sizeActionIcon, sizeActionIcon, sizeActionIcon);
					m_actionPane.getActionPanelToExpand().setVisible(true);
				}
			}
		}
		// Runs after every layout pass, including the one triggered by a resize.
		optimizeRendering();
	}

	@Override
	public void componentMoved(ComponentEvent e)
	{}
	@Override
	public void componentShown(ComponentEvent e)
	{}
	@Override
	public void componentHidden(ComponentEvent e)
	{}

	public int nbPoints3D()
	{
		return canvas().nbPoints3D();
	}

	public int nbTriangles3D()
	{
		return canvas().nbTriangles3D();
	}

	public int nbItems()
	{
		return canvas().nbItems();
	}



	public boolean allowAppearanceAttribute(String attribName)
	{
		return true;
	}

	// drag and drop:
	@Override
	public void dragDropEnd(DragSourceDropEvent arg0)
	{
	}

	@Override
	public void dragEnter(DragSourceDragEvent arg0)
	{
	}

	@Override
	public void dragExit(DragSourceEvent arg0)
	{
	}

	@Override
	public void dragOver(DragSourceDragEvent arg0)
	{
	}

	@Override
	public void dropActionChanged(DragSourceDragEvent arg0)
	{
	}

	@Override
	public void dragEnter(DropTargetDragEvent e)
	{
		Transferable tr = e.getTransferable();
		FileNameExtensionFilter imagesFilter = new FileNameExtensionFilter("Image", "bmp", "jpg", "jpeg", "png", "gif");
		// A file list is accepted if at least one entry passes the image extension filter. The
		// check ignores case, and a directory also passes. If reading the list fails, the drag is
		// rejected. Any other flavor except the tree-table info flavor is rejected.
		if (tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
		{
			boolean isImage = false;
			try
			{
				List<File> filesList = (List<File>) tr.getTransferData(DataFlavor.javaFileListFlavor);
				for (final File file : filesList)
				{
					if (imagesFilter.accept(file))
					{
						isImage = true;
						break;
					}
				}
				if (!isImage)
					e.rejectDrag();
			}
			catch (UnsupportedFlavorException | IOException e1)
			{
				Rvlog.logger.debug(Rvlog.toString(e1));
				e.rejectDrag();
			}
			System.out.println("drag authorize");
		}
		else if (!tr.isDataFlavorSupported(RvTreeTableUserObject.INFO_FLAVOR))
			e.rejectDrag();
	}

	@Override
	public void dragExit(DropTargetEvent arg0)
	{
	}

	@Override
	public void dragOver(DropTargetDragEvent arg0)
	{}

	@Override
	public final void drop(DropTargetDropEvent e)
	{
		// This method is final. Subclasses change drop behaviour through processDropInternal,
		// processDropExternal and processDroppedFiles.
		boolean accepted = this.processDrop(e);
		if (!accepted)
			e.rejectDrop();
	}

	public boolean processDrop(DropTargetDropEvent e)
	{
		// With no app state or no canvas, the drop is reported as not accepted, and drop() then
		// rejects it.
		if (getAppState() == null)
			return false;

		RvCanvas3D canvas = canvas();
		if (canvas != null)
		{
			// Check whether the transferable corresponds to the internal info flavor used in the RDE:
			if (e.getTransferable().isDataFlavorSupported(RvTreeTableUserObject.INFO_FLAVOR))
				return processDropInternal(e);
			// If not, it must be another external thing: file, text, etc.
			return processDropExternal(e);
		}
		return false;
	}

	protected boolean processDropInternal(DropTargetDropEvent e)
	{
		// by default, do nothing; to be overridden
		return false;
	}

	public RvDEItemGroup cloneAndTranslateAtMousePosition(RvDEItemGroup group,
														boolean bInvertYZ,
														double scaleToMeters,
														long idPivot,
														boolean bAllowTexture,
														boolean bAssemble)
	{
		// This returns null when nothing is picked under the mouse. Otherwise the clone is placed
		// at the picked point, in the active group.
		Points.Point3d ptFoundInCommonSystem = getHoveredCoordinates(); // in common system
		if (ptFoundInCommonSystem == null)
			return null;
		return group.cloneAndTranslateAtPosition(bInvertYZ, scaleToMeters, idPivot, ptFoundInCommonSystem, RvSelectionManager.getActiveGroup(true), bAllowTexture, bAssemble);
	}

	private Points.Point3d getHoveredCoordinates()
	{
		// This reads the Swing position directly and ignores the hover and validity flags that
		// mousePosition() checks.
		Point2D mousePos = getMousePositionBasic();
		if (mousePos == null)
			return null;
		int mouseX = (int) mousePos.getX();
		int mouseY = (int) mousePos.getY();
		Vectors.Vector3d lookAtDirection = new Vectors.Vector3d();
		Points.Point3d c = new Points.Point3d();
		Vectors.Vector3d up = new Vectors.Vector3d();
		canvas().getLookAtParameters(lookAtDirection, c, up, null);
		RvPickingManager pickingMgr = RvUtilPicking.getHoveredStructure(mouseX, mouseY, canvas(),
				RvSelectionManager.getSelectedItem(), allowScannedPointPicking(), false, false,
				0.0,
				canvas().pickTolerance(), m_appState.getCurrentRequestedPointQuality(), true);
		Points.Point3d ptCommon = pickingMgr.pickedPointInCommonSystem;
		// A pick that lands exactly on (0,0,0) is treated as a miss, the same as no pick at all,
		// so this returns null in both cases.
		boolean bFoundPoint = ptCommon != null && (ptCommon.x != 0 || ptCommon.y != 0 || ptCommon.z != 0);
		return bFoundPoint ? ptCommon : null;
	}

	protected boolean processDropExternal(DropTargetDropEvent e)
	{
		Transferable tr = e.getTransferable();
		if (tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
		{
			// The drop is accepted before the files are read, so this returns true even when
			// reading fails or processDroppedFiles returns false. The notification is finished in
			// every case, because the catch takes any Exception.
			e.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
			final IRvNotification notif = RvNotificationsManager.createNotif("", "Drag-and-Drop", 0.0F);
			try
			{
				List<File> filesList = (List<File>) tr.getTransferData(DataFlavor.javaFileListFlavor);
				processDroppedFiles(e, filesList, notif);
			}
			catch (Exception e1)
			{
				Rvlog.logger.error(Rvlog.toString(e1));
			}

			notif.finish();
			return true;
		}
		return false;
	}

	/**
	 * Function to be overridden (by default no action).
	 */
	protected boolean processDroppedFiles(DropTargetDropEvent e, List<File> vFiles, @NotNull IRvNotification notif)
	{
		Rvlog.logger.error("Cannot process dropped files");
		return false;
	}

	@Override
	public void dropActionChanged(DropTargetDragEvent arg0)
	{
		Rvlog.logger.debug("dropActionChanged");
	}

	@Override
	public void dragGestureRecognized(DragGestureEvent arg0)
	{
		Rvlog.logger.debug("dragGestureRecognized");

	}

	// transferable:
	@Override
	public DataFlavor[] getTransferDataFlavors()
	{
		return flavors;
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor)
	{
		return flavor.equals(INFO_FLAVOR);
	}

	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException
	{
		// For INFO_FLAVOR, the transferred object is this panel itself.
		if (flavor.equals(INFO_FLAVOR))
			return this;
		else
			throw new UnsupportedFlavorException(flavor);
	}


	// DE ITEM LISTENER
	@Override
	public void onEventItem(RvDEItemEvent e)
	{
		RvDEItemEvent.Type type = e.type();
		switch (type)
		{
		case ITEMSELECTED:
			RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
			if (editContextManager.mouseIsPressed)
				m_stateManager.getSelectedItemElementsBeforeMousePressed().setVertexIndex(e.item() != null ? e.item().selectedVertexIndex() : -1);
			break;
		default:
			break;

		}
	}

	public void loadGroupStructure(RvProject project)
	{
		canvas().loadGroupStructure(project);
	}

	public void loadStations(RvProject project)
	{
		canvas().loadStations(project, getStationTypesToDisplay());
	}

	public void updateStationDisplay() {
		canvas().updateStationDisplay(getStationTypesToDisplay());
	}

	public List<StationType> getStationTypesToDisplay() {
		// Disabling point-of-view display overrides every show flag and yields an empty list.
		if (!m_bEnableDisplayPointsOfView)
			return new ArrayList<StationType>();
		else
			return getStationTypesToDisplay(m_bShowPointsOfView, m_bShowStationsSCAN, m_bShowStationsUHD);
	}

	public static List<StationType> getStationTypesToDisplay(boolean showPointsOfView, boolean showSCAN, boolean showUHD) {
		ArrayList<StationType> concernedStationTypes = new ArrayList<StationType>();
		// With points of view hidden, the SCAN and UHD flags are ignored.
		if (!showPointsOfView)
			return concernedStationTypes;
		if (showSCAN)
			concernedStationTypes.add(StationType.SCAN);
		if (showUHD)
			concernedStationTypes.add(StationType.UHD);
		// SCANUHD is added whenever either SCAN or UHD is shown. For example, (true, true, false)
		// gives [SCAN, SCANUHD], (true, false, false) gives [SCANUHD], and (true, false, true)
		// gives [UHD, SCANUHD].
		if (showSCAN || showUHD)
			concernedStationTypes.add(StationType.SCANUHD); // needed also for the SCAN/UHD if user doesn't want to display the SCAN and/or the UHD
		return concernedStationTypes;
	}

	public void unloadGroupStructure(RvProject project) {
		canvas().unloadGroupStructure(project);
	}

	public void unloadStations(RvProject project) {
		canvas().unloadStations(project, getStationTypesToDisplay());
	}

	// =====================================================================================================
	// ==               PANEL EVENT
	// =====================================================================================================
	public void dispatchEventWith(RvPanelEvent.EventType type)
	{
		// No event object is built when there are no listeners.
		if (RvUtil.isNullOrEmpty(this.getListeners()))
			return ;
		this.dispatchEvent(new RvPanelEvent(this, type));
	}
	protected void dispatchEventWith(RvPanelEvent.EventType type, Object oldV, Object newV)
	{
		if (RvUtil.isNullOrEmpty(this.getListeners()))
			return ;
		this.dispatchEvent(new RvPanelEvent(this, type, oldV, newV));
	}

}
