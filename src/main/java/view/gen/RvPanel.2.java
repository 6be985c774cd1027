package view.gen;

import algo.IRvElement4D;
import app.appstate.RvAppState;
import app.appstate.RvAppStateListener;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItemListener;
import app.project.RvProject;
import java.awt.Color;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ComponentListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import object.misc.RvPovItem;

import pov.LocImageType;
import pov.PovRepresentation;
import pov.RvPov;
import pov.StationType;

import rv3D.NotNull;
import rv3D.Nullable;
import rv3D.Reflect;

import tasks.RvPanelFade;
import tuples.Points;
import ui.immediate.InteractionContext;
import util.orga.RvMethodHandler;

import view.keyplan.RvPanelKeyPlan;
import view.pov.IRvMenuProvider;
import view.pov.RvPovHistoryPoint;

public class RvPanel extends JLayeredPane implements 
	MouseListener, MouseMotionListener, MouseWheelListener, KeyListener,
	ComponentListener, Transferable, DragGestureListener, DropTargetListener,
	DragSourceListener, RvDEItemListener,
	RvAppStateListener,
	IRvActionnablePanel, IRvMenuProvider, IRvCanvasProvider
	, IRvElement4D
	, IEventConsumer
	, InteractionContext
{

	public enum MouseWheelMove{CHANGE_CAMERA_FIELD_OF_VIEW, CHANGE_CAMERA_POSITION, CHANGE_SCREEN_SCALE};
	
	private Thread m_executorThread;
	
	/**
	 * Top-left offset (5, 5) of the keyplan, used by setKeyPlanDimension.
	 */
	public static final Points.Point2i keyplanAnchor = new Points.Point2i(5, 5);
	@Deprecated		protected final RvPanelStateManager m_stateManager = new RvPanelStateManager();
	
	/**
	 * Forwards the key only when a point of view exists and the key really changes. A non-null key
	 * is never applied while the current key is null, and a null key only replaces a non-empty
	 * current key.
	 */
	public void setAcquisitionKey(String key, boolean bFireEvent)		
	{
		RvPov pov = this.canvas().getPointOfView();
		if(pov == null)
			return;
		if(key == null)
		{
			if(this.acquisitionKey() == null)
				return;
			else if(this.acquisitionKey().equals(""))
				return;
		}
		else if(this.acquisitionKey() == null)
			return;
		else if(key.equals(this.acquisitionKey()))
			return;
		pov.setAcquisitionKey(key, bFireEvent);
	}

	public double mouseDraggedSensitivityManual() {
		return m_mouseDraggedSensitivityManual;
	}
	
	public double fovIncrementScaleFactor()
	{
		return m_fovIncrementScaleFactor;
	}
	
	boolean m_keyplanIsIconified = false;
	private JPanel m_keyplanIconPanel = null;
	@Nullable private RvPanelKeyPlan m_keyplan = null;
	@Deprecated		protected RvActionPanel m_actionPane = null;
	private double m_fovIncrementScaleFactor = 0.9;
	private double m_mouseDraggedSensitivityManual = 850000D;
	private boolean m_bAllowPopup = true;
	protected RvAppState.PanelContentMode m_contentMode = RvAppState.PanelContentMode.AUTOMATIC;
	@Deprecated		protected MouseWheelMove m_mouseWheelMoveMode = MouseWheelMove.CHANGE_CAMERA_FIELD_OF_VIEW;
	protected RvAppState m_appState = null;
	private RvAppState.FrameType m_frameType = RvAppState.FrameType.UNKNOWN;
	@NotNull protected RvCanvas3D m_canvas;
	private Color customColor;
	private String m_customName = "?";
	private boolean m_bEnableDisplayPointsOfView = true;
	private boolean m_bAllowUserControls = true;
	private boolean m_bAllowItemSelection = true;
	private boolean m_bAllowItemSelectionChange = true;
	private boolean m_bAllowItemEdition = true;
	private boolean m_bShowPointsOfView = true;
	private boolean m_bShowStationsSCAN = true;
	private boolean m_bShowStationsUHD = true;
	private boolean m_showCursor3D = true;
	private boolean m_bShowKeyPlan = true;
	private boolean m_bAdjustCursorOnMouseMove = false;
	private boolean m_bShowNavigationPoint = false;
	@NotNull private CameraManipulator m_currentManipulator;
	private boolean m_mouseIsDownInsideMe;
	
	@Override
	public Color customColor()
	{
		return customColor;
	}
	
	/**
	 * Every existing keyplan and action panel gets the same 4 px matte border in the new color.
	 */
	public void setCustomColor(Color col)
	{
		customColor = col;
		if(m_keyplan != null)
			m_keyplan.setBorder(BorderFactory.createMatteBorder(4, 4, 4, 4, customColor));
		if(m_keyplanIconPanel != null)
			m_keyplanIconPanel.setBorder(BorderFactory.createMatteBorder(4, 4, 4, 4, customColor));
		if(m_actionPane != null && m_actionPane.getActionPanelToExpand() != null)
			m_actionPane.getActionPanelToExpand().setBorder(BorderFactory.createMatteBorder(4, 4, 4, 4, customColor));
		m_canvas.applyCustomName();
	}
	
	/**
	 * Uses the same size and iconified rules as setShowKeyPlan, but without null checks. Both the
	 * keyplan and its icon panel must already exist before this is called.
	 */
	public void setKeyPlanIconified(boolean val)
	{
		m_keyplanIsIconified = val;
		// See note on setShowKeyPlan
		if(this.getWidth() < 500 || this.getHeight() < 500)
		{
			m_keyplanIconPanel.setVisible(false);
			m_keyplan.setVisible(false);
		}
		else if(m_keyplanIsIconified)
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
	
	
	/**
	 * Calls the named method on this panel by reflection, through RvMethodHandler.
	 */
	public Object getAttribute(String methodNameWithPossibleStringArgument) {
		Object attrib = RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument, this);
		return attrib;
	}
	
	@Reflect
	public String getAttributeString(String methodNameWithPossibleStringArgument) {
		// A null result becomes an empty string, so callers never get null.
		Object attrib = getAttribute(methodNameWithPossibleStringArgument);
		if(attrib == null)
			return "";
		return attrib.toString();
	}
	
	@Override
	@Reflect
	public String type() {
		return "View";
	}

	@Reflect
	@Override
	public String name() {
		return this.customName();
	}
	public String customName()
	{
		return m_customName;
	}
	
	/**
	 * Keeps the executor thread's name in step with the view name when that thread exists.
	 */
	public void setCustomName(String name)
	{
		m_customName = name;
		if(m_executorThread != null)
			m_executorThread.setName("OPTIMIZER for view :: " + this.customName());
	}
	
	public void setAllowUserControls(boolean val)
	{
		m_bAllowUserControls = val;
	}
	public boolean getAllowUserControls()
	{
		return m_bAllowUserControls;
	}
	
	/**
	 * Has no effect until the keyplan exists.
	 */
	public void setKeyPlanDimension(int w, int h)
	{
		if(m_keyplan != null)
			m_keyplan.setBounds(keyplanAnchor.x, keyplanAnchor.y, w, h);
	}

	public RvPanelKeyPlan keyplan()
	{
		return m_keyplan;
	}
	
	@Override
	public RvAppState.FrameType frameType() {
		return m_frameType;
	}
	
	public void setFrameType(RvAppState.FrameType fType)
	{
		m_frameType = fType;
	}


	public void setHighlightedPovItem(RvPovItem item)
	{
		m_stateManager.highlightedPovItem = item;
	}
	private Object popupConcernedObject() {
		return m_stateManager.popupConcernedObject;
	}
	private void setPopupConcernedObject(Object obj) {
		m_stateManager.popupConcernedObject = obj;
	}
	public boolean showNavigationPoint() {
		return m_bShowNavigationPoint;
	}
	public void setShowNavigationPoint(boolean val) {
		m_bShowNavigationPoint = val;
	}
	public boolean isEnabledShowPointsOfView()
	{
		return m_bShowPointsOfView;
	}

	/**
	 * Does nothing if the value is unchanged. Stations reload, with a null project, only when
	 * bFireEvent is set.
	 */
	public void setShowPointsOfViewEnabled(boolean val, boolean bFireEvent)
	{
		if(m_bShowPointsOfView == val)
			return;
		m_bShowPointsOfView = val;
		if(bFireEvent)
			loadStations(null);
	}
	
	public boolean showKeyPlan()
	{
		return m_bShowKeyPlan;
	}
	
	/**
	 * m_bShowKeyPlan keeps what the user asked for. What is shown also depends on panel size and
	 * the iconified state. For example, an 800x400 panel hides both the keyplan and its icon even
	 * when the flag is true.
	 */
	public void setShowKeyPlan(boolean val)
	{
		m_bShowKeyPlan = val;
		
		boolean bReallyshowKP = val;
		boolean bReallyshowKPIcon = val;
		
		if(m_bShowKeyPlan) // if the user WANTS the keyplan to be visible, then we
		{
			// Both width and height must be at least 500 px, or nothing is shown.
			if(this.getWidth() < 500 || this.getHeight() < 500) // we cannot show it if panel is too small
			{
				bReallyshowKPIcon = false;
				bReallyshowKP = false;
			}
			else if(m_keyplanIsIconified) // if the user has iconified the keyplan we display him iconified
			{
				bReallyshowKPIcon = true;
				bReallyshowKP = false;
			}
			else
			{
				bReallyshowKP = true;
				bReallyshowKPIcon = false;
			}
		}
		else // otherwise, inconditionnaly hide
		{
			bReallyshowKPIcon = false;
			bReallyshowKP = false;
		}
		
		// Either panel may not exist yet, so each is null-checked before its visibility is
		// applied.
		if(m_keyplan != null) 		m_keyplan.setVisible(bReallyshowKP);
		if(m_keyplanIconPanel != null) 		m_keyplanIconPanel.setVisible(bReallyshowKPIcon);
	}
	
	public boolean allowPopup()
	{
		return m_bAllowPopup;
	}
	
	public void setAllowPopup(boolean val)
	{
		m_bAllowPopup = val;
	}
	
	public boolean isHookPOVs()
	{
		return m_appState.isHookPOVs();
	}
	
	public void enableHookPOVs(boolean val)
	{
		m_appState.enableHookPOVs(val);
	}
	
	public boolean showCursor3D()
	{
		return m_showCursor3D;
	}
	
	public void setShowCursor3D(boolean val)
	{
		m_showCursor3D = val;
	}

	public boolean allowItemSelection()
	{
		return m_bAllowItemSelection;
	}
	public boolean allowItemSelectionChange()
	{
		return m_bAllowItemSelectionChange;
	}
	
	public void setAllowItemSelection(boolean val)
	{
		m_bAllowItemSelection = val;
	}
	
	public void setAllowItemSelectionChange(boolean val)
	{
		m_bAllowItemSelectionChange = val;
	}
	
	
	public boolean allowItemEdition()
	{
		return m_bAllowItemEdition;
	}
	
	/**
	 * The value is also copied into the state manager, so both must be kept in sync.
	 */
	public void setAllowItemEdition(boolean val)
	{
		m_bAllowItemEdition = val;
		m_stateManager.allowItemEdition = val;
	}
	

	public RvAppState getAppState()
	{
		return m_appState;
	}
	
	@Override 
	@NotNull
	public final RvCanvas3D canvas() {
		return m_canvas;
	}
	
	public boolean adjustCursorOnMouseMove()
	{
		return m_bAdjustCursorOnMouseMove;
	}

	public void setAdjustCursorOnMouseMove(boolean val)
	{
		m_bAdjustCursorOnMouseMove = val;
	}
	
	public MouseWheelMove mouseWheelMoveMode()
	{
		return m_mouseWheelMoveMode;
	}
	
	public void setMouseWheelMoveMode(MouseWheelMove val)
	{
		m_mouseWheelMoveMode = val;
	}
	
	public RvAppState.PanelContentMode contentMode()
	{
		return m_contentMode;
	}
	

	/**
	 * Returns early when the flag for the given station type already has this value, so nothing is
	 * reloaded. Other station types change no flag but still reapply the load or unload below.
	 */
	public void setShowPointsOfView(StationType concernedStationType, boolean val, boolean bUpdatePanel)
	{
		final RvProject activeProject = RvSelectionManager.getActiveProject();
		if(concernedStationType == StationType.UHD)
		{
			if(m_bShowStationsUHD == val)
				return;
			m_bShowStationsUHD = val;
		}
		if(concernedStationType == StationType.SCAN)
		{
			if(m_bShowStationsSCAN == val)
				return;
			m_bShowStationsSCAN = val;
		}
		
		if(m_appState != null) // during init, appState may not be already assigned
		{
			// Stations load if either SCAN or UHD display is on, and display of points of view
			// must also be enabled.
			if(m_bShowStationsSCAN && m_bEnableDisplayPointsOfView) 
				loadStations(activeProject);
			else
			{
				if(m_bShowStationsUHD && m_bEnableDisplayPointsOfView)		
					loadStations(activeProject);
				else
				{
					// The highlight is cleared before unloading, so it cannot keep pointing at an
					// item that is no longer loaded.
					m_stateManager.highlightedPovItem = null;
					unloadStations(activeProject);
				}
			}
		}
	}
	
	public void actuallySwitchLocators(RvPovHistoryPoint newHistoryPoint, LocImageType imageType,
			PovRepresentation theRepresentation, RvPanelFade optionalFadeOut) {
	}
	
	public JLabel createColoredLabel(String text, Color color, Point origin) {
		JLabel label = new JLabel(text);
		label.setVerticalAlignment(SwingConstants.TOP);
		label.setHorizontalAlignment(SwingConstants.CENTER);
		label.setOpaque(true);
		label.setBackground(color);
		label.setForeground(Color.black);
		label.setBorder(BorderFactory.createLineBorder(Color.black));
		// The label is always 140x140, with origin as its top-left corner.
		label.setBounds(origin.x, origin.y, 140, 140);

		return label;
	}

	/**
	 * Focus may be taken only while no mouse button is held, either in this panel or in the
	 * current manipulator.
	 */
	@Override
	public boolean allowStealFocus() {
		if(!m_mouseIsDownInsideMe && !m_currentManipulator.mouseIsDown())
			return true;
		else
			return false;
	}
	
	public void setCanvas_DUM(@NotNull RvCanvas3D canvas)
	{
		m_canvas = canvas;
	}
	
	
}
