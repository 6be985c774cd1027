package view.threed;

import app.appstate.RvAppState;

import java.awt.BorderLayout;
import java.awt.Color;

import util.orga.RvConfigurationManager;

import view.gen.CameraManipulator;
import view.gen.RvPanel;

/**
 * The free 3D view: the items and point clouds of the projects seen in perspective, with a
 * first-person camera that flies and turns around a pivot.
 */
public class RvPanel3D extends RvPanel {

	private static final long serialVersionUID = 1L;

	private CameraManipulator.ManipTypes m_moveType = CameraManipulator.ManipTypes.FLY;
	/** the appearance attribute the user may not change in this view, or null */
	private String m_lockedAppearanceAttribute = null;

	/**
	 * @param contentMode what decides the content: the application (AUTOMATIC) or the code that
	 *            owns the panel (MANUAL)
	 * @param bSupportsPointsOfView whether the stations may be shown
	 * @param backgroundColor colour behind the scene, the configured one for null
	 */
	public RvPanel3D(RvAppState appState, RvAppState.PanelContentMode contentMode, boolean bSupportsPointsOfView,
			Color backgroundColor) {
		super(appState, false, contentMode == RvAppState.PanelContentMode.AUTOMATIC, RvAppState.FrameType.VIEW3D);
		m_contentMode = contentMode;
		setCustomName("3D");
		setEnableDisplayPointsOfView(bSupportsPointsOfView);
		// the application's 3D view shows the point clouds; a panel whose owner decides its content doesn't
		setEnableDisplayPointCloudOctree(contentMode == RvAppState.PanelContentMode.AUTOMATIC);

		Color bg = backgroundColor;
		if (bg == null && appState != null) {
			RvConfigurationManager man = appState.configurationManager();
			Object c = man != null ? man.getConfigurationItem("3DVIEW BACKGROUND COLOR") : null;
			if (c instanceof Color)
				bg = (Color) c;
		}
		canvas().setBackgroundColor(bg != null ? bg : new Color(40, 44, 52));
		canvas().setProjectionMode(view.gen.RvCanvas3D.ProjectionMode.PERSPECTIVE);
		canvas().setWithDirectionalLights(true);
		canvas().setDrawOrientationHelper(true);

		setAllowItemSelection(true);
		setAllowItemEdition(true);
		setShowCursor3D(true);
		setAdjustCursorOnMouseMove(true);
		setMouseWheelMoveMode(MouseWheelMove.CHANGE_CAMERA_POSITION);

		setLayout(new BorderLayout());
		add(BorderLayout.CENTER, canvas());
		canvas().addRootToUniverse(false);
		canvas().setPickCanvas();
		if (contentMode == RvAppState.PanelContentMode.AUTOMATIC)
			canvas().plugMeToApp();

		setMovementType(m_moveType);
		initializeNavigationToolbar();
	}

	/** Starts the camera manipulator again, so that it takes the camera as it is now. */
	public void refreshMoveType() {
		setMovementType(m_moveType);
	}

	/** After a camera move the items and point cloud nodes seen are chosen again. */
	@Override
	public void optimizeRendering() {
		canvas().updateItemsAndOctreeNodesDisplayed(false);
	}

	/** The 3D view's contextual menu: the one the application's contextual menu manager makes for it. */
	@Override
	@SuppressWarnings("unchecked")
	public java.util.List<util.components.popup.IRvMenuItem> getContextualMenuItems(Object fromThisComponent) {
		util.components.popup.RvContextualMenuManager cmm = m_appState != null ? m_appState.contextualMenuManager() : null;
		if (cmm == null)
			return null;
		RvConfigurationManager mgr = new RvConfigurationManager();
		mgr.setConfigurationItem("PANEL", this);
		mgr.setConfigurationItem("MOUSE_POSITION", getMousePosition());
		mgr.setConfigurationItem("COMPONENT", fromThisComponent);
		util.orga.RvMethodHandler mh = new util.orga.RvMethodHandler("getContextualMenuItems_RvPanel3D", cmm);
		return mh.getMethod(cmm, mgr) != null ? (java.util.List<util.components.popup.IRvMenuItem>) mh.invokeMethodWithParameter(mgr) : null;
	}

	public void setAllowAppearanceAttribute_DUM(String attribute) {
		m_lockedAppearanceAttribute = attribute;
	}

	@Override
	protected java.util.List<view.gen.NavigationToolbar.NavigationItem> defaultNavigationToolbarItems() {
		return java.util.List.of(view.gen.NavigationToolbar.NavigationItem.ZOOM, view.gen.NavigationToolbar.NavigationItem.RESET_VIEW,
				view.gen.NavigationToolbar.NavigationItem.SEPARATOR, view.gen.NavigationToolbar.NavigationItem.DISPLAY_STATIONS);
	}
}
