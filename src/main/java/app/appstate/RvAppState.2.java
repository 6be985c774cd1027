package app.appstate;

import algo.detection.RvDetectionListener;
import app.annotation.RvAnnotationBrowser;
import app.annotation.RvAnnotationStructure;
import app.annotation.RvAnnotationStructureNode;
import app.deitem.RvDEItem;
import app.group.RvGroupBrowser;
import app.model.RvModelBrowser;
import app.model.RvModelStructure;
import app.project.RvProjectListener;
import app.site.RvSiteBrowser;
import calibration.RvImagePanelListener;

import campaign.RvAcquisitionCampaign;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import javax.swing.JComponent;

import plugin.PluginManager;
import pov.StationType;
import resource.RvDepthBuffer;

import rv3D.NotNull;
import rv3D.Nullable;
import settings.RvGraphicalSettings;
import tuples.Points;

import util.components.RvProgressBar;
import util.gen.RvUtil;
import util.graphics.RvParamDraw2D;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.picking.IRvPointQualityFilter;
import view.gen.RvCanvas3D;
import view.gen.RvCursorManager;
import view.gen.RvPanel;
import view.gen.RvPanelListener;
import view.gen.RvPhotoPanel;
import view.keyplan.RvPanelKeyPlan;
import view.ortho.RvPanelOrtho;
import view.pov.RvPanelPointOfView;
import view.sitelevel.RvSiteNodeContainer;
import view.threed.RvPanel3D;

/**
 * Application state shared by panels, browsers and tools: station display flags,
 * mouse coordinate fields, panel registration, browsers, cursors and mode flags.
 */
public abstract class RvAppState implements RvPanelListener,
        RvImagePanelListener, RvProjectListener, RvDetectionListener
{
	public static enum FrameType { POV, TOP_VIEW, VIEW3D, UNKNOWN };
	public static enum ElementStatus { UNSELECTED, SELECTED, SELECTED_VERTEX, HOVERED };

	private javax.swing.JTextField 		m_mouseCoordTfX 	= null;
	private javax.swing.JTextField 		m_mouseCoordTfY 	= null;
	private javax.swing.JTextField 		m_mouseCoordTfZ 	= null;
	private javax.swing.JToggleButton 	m_CoordConstraintX 	= null;
	private javax.swing.JToggleButton 	m_CoordConstraintY 	= null;
	private javax.swing.JToggleButton 	m_CoordConstraintZ 	= null;

	private IRvPointQualityFilter m_CurrentRequestedPointQuality = RvDepthBuffer.DepthBufferPointQuality.pickableFilterPointQuality;
	private String m_currentAcquisitionKeySiteLevelPanel = "";
	private String m_userName = "";
	private RvProgressBar m_mainProgressBar = new RvProgressBar();
	private util.RvStatusLabel m_InformationStateLabel = null;
	
	private final javax.swing.event.EventListenerList m_listeners = new javax.swing.event.EventListenerList();
	private boolean m_bShowCursor3DOnStationWindows = false;
        private boolean m_bHookPOVs = false;
	
	private boolean 	m_distanceEnabled = false;
	private boolean 	m_bQuickButtonStateChanged = false;
	
	/**
	 * Initial station display comes from the SETTING_ constants; later changes go through the
	 * setters, which push them to the panels.
	 */
	private boolean 	m_bShowStations = SETTING_SHOW_STATIONS;
    private boolean 	m_bShowStationsSCAN = SETTING_SHOW_SCAN;
    private boolean 	m_bShowStationsUHD = SETTING_SHOW_UHD;	
        
	private RvAnnotationStructureNode m_selectedAnnotationStructureNode = null;
	protected RvModelStructure 	m_modelStructure = null;
	protected RvAnnotationStructure m_annotationStructure = null;
	
	private RvDEItem 	m_itemCreateMode = null;
	private RvDEItem 	m_itemCreateModeClass = null;
	private boolean 	m_bCreateModeIsOn = false;
	private boolean 	m_bAutodetectModeIsOn = false;
	private RvConfigurationManager m_cursorIconManager = new RvConfigurationManager();
	
	private final Set<RvPanel > m_panels = new HashSet<>();
	private @Nullable RvSiteNodeContainer m_contSiteNode = null;
	
	protected @Nullable RvModelBrowser m_modelBrowser = null;
	protected @Nullable RvAnnotationBrowser m_annotationBrowser = null;
	
	protected RvSiteBrowser m_siteBrowser = null;
	protected RvGroupBrowser m_groupBrowser = null;
	private RvParamDraw2D 	m_paramDraw2DOverlayDefault = null;
	private RvParamDraw2D 	m_paramDraw2DOverlaySelectedDefault = null;
	private RvParamDraw2D 	m_paramDraw2DOverlaySelectedVertex = null;
	private RvParamDraw2D 	m_paramDraw2DOverlayHoveredDefault = null;
	private RvPhotoPanel 	m_photoPanel = null;
	private PluginManager 	m_pluginManager;
	

	private	RvCursorManager m_standardCursors;


	public IRvPointQualityFilter getCurrentRequestedPointQuality() { return m_CurrentRequestedPointQuality; }

	public void setMouseCoordinate(Points.Point3d point3D)
	{
		// point3D must be non-null. Fields not set yet are skipped, so this can be called before
		// the UI is wired.
		if(null != m_mouseCoordTfX)	m_mouseCoordTfX.setText(RvUtil.getStringDistance(point3D.x));
		if(null != m_mouseCoordTfY)	m_mouseCoordTfY.setText(RvUtil.getStringDistance(point3D.y));
		if(null != m_mouseCoordTfZ)	m_mouseCoordTfZ.setText(RvUtil.getStringDistance(point3D.z));
	}
	
	public void setMouseCoordinateTextFields(javax.swing.JTextField tf1,
			javax.swing.JTextField tf2, javax.swing.JTextField tf3)
	{
		m_mouseCoordTfX = tf1;
		m_mouseCoordTfY = tf2;
		m_mouseCoordTfZ = tf3;
	}
	
	public void setCoordinateConstraintButtons(javax.swing.JToggleButton btx, javax.swing.JToggleButton bty, javax.swing.JToggleButton btz)
	{
		m_CoordConstraintX = btx;
		m_CoordConstraintY = bty;
		m_CoordConstraintZ = btz;
	}
	
	public javax.swing.JToggleButton getCoordinateConstraintButtonX() { return m_CoordConstraintX; }
	public javax.swing.JToggleButton getCoordinateConstraintButtonY() { return m_CoordConstraintY; }
	public javax.swing.JToggleButton getCoordinateConstraintButtonZ() { return m_CoordConstraintZ; }

	public void setInformationStateLabel(util.RvStatusLabel label)
	{
		m_InformationStateLabel = label;
	}
	
	public util.RvStatusLabel InformationStateLabel() { return m_InformationStateLabel; }
	
	public void setWarningText(util.RvTranslation trText, final int iSeconds, util.RvTranslation textAfterTimer)
	{	setWarningText(trText, iSeconds, textAfterTimer, null, null); }
	
	public void setWarningText(	@NotNull util.RvTranslation trText, final int iSeconds, util.RvTranslation textAfterTimer,
								java.awt.Color clrFore, java.awt.Color clrBack)
	{
		// Silently does nothing until a status label is set.
		if(null == m_InformationStateLabel) return;
		m_InformationStateLabel.setWarningText(trText, iSeconds, textAfterTimer, clrFore, clrBack);
	}
	
	/*---------------	RvAppStateListener -------------------*/
	public boolean addListener(@Nullable RvAppStateListener listener)
	{
		// Duplicates are detected by identity; a listener already present is not added twice.
		if(null == listener) return false;
		final RvAppStateListener[] listeners = m_listeners.getListeners(RvAppStateListener.class);
		for(int i=0; i<listeners.length; i++)
		{
			if(listeners[i] == listener) return false;
		}
		m_listeners.add(RvAppStateListener.class, listener);
		return true;
	}
	
	public boolean removeListener(@Nullable RvAppStateListener listener)
	{
		if(null == listener) return false;
		
		// Returns true even when the listener was not registered.
		m_listeners.remove(RvAppStateListener.class, listener);
		return true;
	}
	
	public RvAppStateListener[] getListeners()
	{ return m_listeners.getListeners(RvAppStateListener.class); }
	

	public abstract boolean whenCampaignReady(final RvAcquisitionCampaign campaign);

	
	/*--------------------------- Set / Get ---------------------------*/
	
	/**
	 * Tells whether the 3D cursor is shown on station windows.
	 */
	public boolean isShownCursor3DOnStationWindows()
	{ return m_bShowCursor3DOnStationWindows; }
	
	/**
	 * Sets the synchronisation of cursor 3D on station windows.
	 */
	public void setShowCursor3DOnStationWindows(boolean b)
	{
		// No-op when unchanged. Only panels whose canvas has a point of view receive the flag.
		if(m_bShowCursor3DOnStationWindows == b) return;
		m_bShowCursor3DOnStationWindows = b;
		for(RvPanel pan : this.panels())
			if(null != pan.canvas().getPointOfView())
				pan.setShowCursor3D(m_bShowCursor3DOnStationWindows);		
	}
	
        public boolean isHookPOVs() {
		return m_bHookPOVs;
	}
	/**
	 * This is the general synchronisation of POVs on other POVs/top view windows.
	 */
	public void enableHookPOVs(boolean b)
	{
		// The 3D cursor on station windows follows the hook flag, overriding any earlier
		// setShowCursor3DOnStationWindows call.
		this.m_bHookPOVs = b;
		setShowCursor3DOnStationWindows(b);
	}	

	public String currentAcquisitionKeySiteLevelPanel() { return m_currentAcquisitionKeySiteLevelPanel; }
	
	/**
	 * Sets and eventually acknowledges change of acquisition key.
	 */
	public void setCurrentAcquisitionKeySiteLevelPanel(String key, boolean bFireEvent)
	{
		// A null key is ignored while the current key is null or empty. Otherwise null replaces a
		// non-empty key and is then passed on to the acknowledging panels.
		if(null == key)
		{
			if(null == m_currentAcquisitionKeySiteLevelPanel) return;
			if(m_currentAcquisitionKeySiteLevelPanel.equals("")) return;
		}
		else
		{
			if(key.equals(m_currentAcquisitionKeySiteLevelPanel)) return;
		}
		m_currentAcquisitionKeySiteLevelPanel = key;
		if(bFireEvent)
		{
			final RvPanelOrtho panelSiteLevel2D = (m_contSiteNode!=null)?m_contSiteNode.panelOrtho():null;
			// The container's top view is notified only while it is the container's main
			// component, the same rule forAllPanels uses.
			if(null != panelSiteLevel2D && m_contSiteNode.getMainComponent() == panelSiteLevel2D)
			{
				panelSiteLevel2D.acknowledgeAcquisitionKeyChange(m_currentAcquisitionKeySiteLevelPanel);
			}
			for(RvPanel panel : m_panels)
			{
				final RvPanelKeyPlan keyplan = panel.keyplan();
				if(null != keyplan)
				{
					final RvPanelOrtho siteLevelPanel = keyplan.siteLevelPanel();
					if(null != siteLevelPanel)
					{
						siteLevelPanel.acknowledgeAcquisitionKeyChange(m_currentAcquisitionKeySiteLevelPanel);
					}
				}
			}
		}
	}
	
	public RvProgressBar mainProgressBar() { return m_mainProgressBar; }
	public void setMainProgressBar(RvProgressBar progressBar)
	{ m_mainProgressBar = progressBar; }
	
	public void setDistanceEnabled(boolean value)
	{
		m_distanceEnabled = value;
		// Only registered panels are redrawn; embedded keyplans and the site-level view are not
		// visited here.
		for(RvPanel pan : m_panels)
			RvGraphicalSettings.RedrawMethod.LOOKAT.accept(pan);
			
	}
	public boolean getDistanceEnabled() { return m_distanceEnabled; }
	
	public boolean getQuickButtonStateChanged() { return m_bQuickButtonStateChanged; }
	/**
	 * This is the master access to stations display.
	 */
	public boolean getShowStations() { return m_bShowStations; }
	public boolean getShowStationsSCAN()
	{
		// A sub-flag counts only while the master flag is on; its own value is kept while the
		// master is off.
		if(	m_bShowStations
			&& m_bShowStationsSCAN
			)
			return true;
		return false;
	}
	public boolean getShowStationsUHD()
	{
		if(	m_bShowStations
			&& m_bShowStationsUHD
			)
			return true;
		return false;
	}
    public void setQuickButtonStateChanged(boolean value){
        // Both branches store the opposite of the current value, so each call flips the flag
        // whatever the argument.
        if(m_bQuickButtonStateChanged==value)
            m_bQuickButtonStateChanged=!value;
        else
            m_bQuickButtonStateChanged=value;
    }
	/**
	 * This is the master access to stations display.
	 */
	public void setShowPointsOfViewEnabled(boolean value)
	{
		// Changes only the master flag; the SCAN and UHD flags are kept and apply again once it is
		// back on.
		if(m_bShowStations == value) return;
		m_bShowStations = value;
		
		for(RvPanel panel : this.panels())
		{	panel.setShowPointsOfViewEnabled(value, true);	}
	}
	public void setShowStationsSCAN(boolean value)
	{
		if(m_bShowStationsSCAN == value) return;
		m_bShowStationsSCAN = value;
		
		final RvConfigurationManager stationTypeMgr = new RvConfigurationManager();
		stationTypeMgr.setConfigurationItem(StationType.SCAN, value);
		// The combined type stays shown while either type is on. For example, turning SCAN off
		// with UHD on leaves SCANUHD shown.
		stationTypeMgr.setConfigurationItem(StationType.SCANUHD, value || m_bShowStationsUHD);
		
		performShowStationsChangedInPanelsAndTopViews(stationTypeMgr);
	}
	
	public List<StationType> getStationTypesToDisplay()
	{ return RvPanel.getStationTypesToDisplay(m_bShowStations, m_bShowStationsSCAN, m_bShowStationsUHD); }
	
	
	public void setShowStationsUHD(boolean value)
	{
		if(m_bShowStationsUHD == value) return;
		m_bShowStationsUHD = value;
		
		final RvConfigurationManager stationTypeMgr = new RvConfigurationManager();
		stationTypeMgr.setConfigurationItem(StationType.UHD, value);
		// Same rule as for SCAN: SCANUHD is shown if UHD or SCAN is on.
		stationTypeMgr.setConfigurationItem(StationType.SCANUHD, value || m_bShowStationsSCAN);
		
		performShowStationsChangedInPanelsAndTopViews(stationTypeMgr);
	}
	
	private void performShowStationsChangedInPanelsAndTopViews(final RvConfigurationManager stationTypeMgr)
	{
		final java.util.Set<Map.Entry<Object, Object>> set = stationTypeMgr.getiterableSet();
		for(RvPanel panel : this.panels())
		{
			// All station-type flags are set before the single reload below, so stations load once
			// with the final flags.
			for(Map.Entry<Object, Object> entry : set)
			{
				StationType stationType = (StationType) entry.getKey();
				boolean val = (boolean)(Boolean)entry.getValue();
				panel.setShowPointsOfView(stationType, val, true);
			}
			panel.loadStations(null);
		}
			
		// embedded top views of POV panels
		for(RvPanel panel : this.panels())
		{
			if(panel.frameType()==FrameType.POV)
			{
				final RvPanelKeyPlan keyplan = panel.keyplan();
				if(null != keyplan)
				{
					for(Map.Entry<Object, Object> entry : set)
					{
						StationType stationType = (StationType) entry.getKey();
						boolean val = (boolean)(Boolean)entry.getValue();
						// The site-level panel is looked up and acknowledged once per entry rather
						// than once per keyplan.
						final RvPanelOrtho siteLevelPanel = keyplan.siteLevelPanel();
						if(null != siteLevelPanel)
						{
							siteLevelPanel.setShowPointsOfViewInPanel(stationType, val, true);
							siteLevelPanel.acknowledgeDisplayParametersChanged();
						}
					}
				}
			}
		}
		
		// The container's top view is updated whether or not it is the shown component, unlike in
		// forAllPanels.
		final RvSiteNodeContainer c = this.siteNodeContainer();
		final RvPanelOrtho p = (c!=null) ? c.panelOrtho() : null;
		if(null != p)
		{
			for(Map.Entry<Object, Object> entry : set)
			{
				StationType stationType = (StationType) entry.getKey();
				boolean val = (boolean)(Boolean)entry.getValue();
				p.setShowPointsOfViewInPanel(stationType, val, true);
			}
			p.acknowledgeDisplayParametersChanged();
		}
		
	}
	
	public void setUserName(String userName)
	{ m_userName = userName; }
	
	public String userName() { return m_userName; }
	
	/**
	 * Returns a copy, so callers may register or unregister panels while iterating it.
	 */
	public List<RvPanel> panels() 
	{ return new ArrayList<>(m_panels); }

	/**
	 * Only register and unregister lock on this; panels(), forAllPanels() and the lookups read the
	 * set without that lock.
	 */
	public synchronized void registerPanel(RvPanel panelToAdd)
	{
		panelToAdd.addFocusListener(RvFocusManager.getCurrent());
		
		// Rigging runs only when the panel was not registered yet. It runs after the add, so the
		// new panel is also visited and rigged with itself, and embedded keyplans and the shown
		// site-level view are rigged too.
		if(m_panels.add(panelToAdd))
			forAllPanels(it -> 
				{
					it.rigEvents(panelToAdd);
					panelToAdd.rigEvents(it); 
				}, true);
	}

	public synchronized void unregisterPanel(RvPanel panelToRemove)
	{
		panelToRemove.removeFocusListener(RvFocusManager.getCurrent());
		
		// Unrigging runs before removal so the leaving panel is still visited and unrigged from
		// itself and its keyplan. It runs even if the panel was never registered.
		forAllPanels(it -> 
			{
				it.unRigEvents(panelToRemove);
				panelToRemove.unRigEvents(it);
			}, true);
		m_panels.remove(panelToRemove);
	}

	// Applies the action to every registered panel, optionally to their embedded keyplans,
	// and to the site-level top view when it is the shown component.
	public void forAllPanels(Consumer<RvPanel> whatToDo, boolean bAlsoDoForEmbeddedKeyplans)
	{
		if(null == whatToDo) return;
		
		// Iterates the live set, so the action must not register or unregister panels; use
		// panels() for a copy when that can happen.
		for(RvPanel panel : m_panels)
		{
			whatToDo.accept(panel);
			if(bAlsoDoForEmbeddedKeyplans && null != panel.keyplan())
			{
				final RvPanelOrtho siteLevelPanel = panel.keyplan().siteLevelPanel();
				if(null != siteLevelPanel) whatToDo.accept(siteLevelPanel);
			}
		}
		
		final JComponent	currentPanel = RvUtil.defaultIfNull(m_contSiteNode, RvSiteNodeContainer::getMainComponent, null);
		final RvPanelOrtho panelSiteLevel2D = RvUtil.defaultIfNull(m_contSiteNode, RvSiteNodeContainer::panelOrtho, null);
		if(null != panelSiteLevel2D)
			if(	currentPanel == panelSiteLevel2D)
				whatToDo.accept(panelSiteLevel2D);
	}
	
	/*--------------------------- Get ---------------------------*/
	public RvCursorManager getStandardCursors() { return m_standardCursors; }
	public PluginManager getPluginManager() { return m_pluginManager; }
	
	public RvPhotoPanel getPhotoPanel()
	{
		// Created on first use; it is registered as an item and selection listener only at that
		// time, so later calls reuse it without adding it again.
		if(null == m_photoPanel)
		{
			m_photoPanel = new RvPhotoPanel(this.getApplicationFrame());
			this.addDEItemListener(m_photoPanel);
			RvSelectionManager.getCurrent().addSelectionListener(m_photoPanel);
		}
		return m_photoPanel;
	}
	
	public @Nullable RvModelBrowser modelBrowser() { return m_modelBrowser; }
	
	public @Nullable RvAnnotationBrowser annotationBrowser() { return m_annotationBrowser; }

	public RvSiteBrowser siteBrowser()
	{
		// Created on demand; after setSiteBrowser(null) the next call creates a new one.
		if(null == m_siteBrowser) m_siteBrowser = this.createSiteBrowser();
		return m_siteBrowser;
	}
	
	public void setSiteBrowser(RvSiteBrowser siteBrowser) { m_siteBrowser = siteBrowser; }
	
	public RvGroupBrowser groupBrowser()
	{
		if(null == m_groupBrowser) m_groupBrowser = this.createGroupBrowser();
		return m_groupBrowser;
	}

	public RvModelStructure modelStructure() { return m_modelStructure; }

	public RvAnnotationStructure annotationStructure() { return m_annotationStructure; }

	public RvAnnotationStructureNode selectedAnnotationStructureNode() { return m_selectedAnnotationStructureNode; }

	public void setSelectedAnnotationStructureNode(RvAnnotationStructureNode annNode)
	{ m_selectedAnnotationStructureNode = annNode; }

	public RvParamDraw2D paramDraw2DOverlayDefault(ElementStatus status)
	{
		// SELECTED and any status without its own case use the selected default. A null status
		// throws.
		switch(status)
		{
		case UNSELECTED:
			return m_paramDraw2DOverlayDefault;
		case SELECTED_VERTEX:
			return m_paramDraw2DOverlaySelectedVertex;
		case HOVERED:
			return m_paramDraw2DOverlayHoveredDefault;
		case SELECTED:
		default:
			return m_paramDraw2DOverlaySelectedDefault;
		}
	}

	public URL cursorIcon(String sType)
	{
		URL s = null;
		Object obj = null;
		try {
			// A ClassCastException from a non-URL entry is caught, logged and turned into null.
			obj = m_cursorIconManager.getConfigurationItem(sType);
			s = (URL) obj;
			// Returns null when the key is absent, whatever getConfigurationItem returned.
			if(m_cursorIconManager.containsConfigurationItem(sType))	return s;
			return null;
		} catch(Exception e) {
			Rvlog.logger.error("cursorIcon ("+sType+") "+((String) obj)+e.getCause()+" / "+e.getStackTrace());
		}			
		return null;
	}
	public void	setCursorIcon(String sType, URL filename)
	{
		// A null URL is ignored, so an existing entry cannot be cleared through this method.
		if(null == filename) return;
		try
		{	m_cursorIconManager.setConfigurationItem(sType, filename);	}
		catch(Exception e)
		{	Rvlog.logger.error("Error in setCursorIcon ("+sType+") "+filename+" / "+e.getCause()+" / "+e.getStackTrace());	}
	}

	public List<RvPanel> getPanelsForType(FrameType type)
	{
		// Panels are kept in a HashSet, so the "main" panel of a type is whichever one the set
		// yields first, not the first one registered.
		final java.util.stream.Stream<RvPanel> ret = m_panels.stream().filter(p -> p.frameType() == type);
		return ret.collect(java.util.stream.Collectors.toList());
	}

	public List<RvCanvas3D> getCanvassesForType(FrameType type)
	{
		final java.util.stream.Stream<RvCanvas3D> ret = getPanelsForType(type).stream().map(RvPanel::canvas);
		return ret.collect(java.util.stream.Collectors.toList());
	}
	
	public RvPanel getMainPanelOfType(FrameType type)
	{
		final List<RvPanel> panels = getPanelsForType(type);
		// Null when no panel of this type is registered; the typed getters below pass that null
		// on.
		return panels.isEmpty() ? null : panels.get(0);
	}

	public RvPanelPointOfView getMainPanelPOV()
	{ return (RvPanelPointOfView) getMainPanelOfType(FrameType.POV);	}
	
	public @Nullable RvPanel3D getMainPanel3D()
	{ return (RvPanel3D) getMainPanelOfType(FrameType.VIEW3D);	}
	
	public RvPanelOrtho getMainPanelTopView()
	{ return (RvPanelOrtho) getMainPanelOfType(FrameType.TOP_VIEW); }

	public RvPanel getPanelByCustomKey(String customKey)
	{
	    for(RvPanel panel : m_panels)
            if( customKey.equals(panel.customKey()) )
                return panel;
	    return null;
	}
	
	public int nbPanels() { return m_panels.size(); }

	public @Nullable RvSiteNodeContainer siteNodeContainer() { return m_contSiteNode; }

	public RvDEItem itemCreateModeClass() { return m_itemCreateModeClass; }

	public void setItemCreateMode(RvDEItem item) { m_itemCreateMode = item; }

	public boolean createMode()	{ return m_bCreateModeIsOn; }

	public boolean autodetectMode() { return m_bAutodetectModeIsOn; }

	public void setCreateMode(boolean val) { m_bCreateModeIsOn = val; }

	public void setAutodetectMode(boolean val)	{ m_bAutodetectModeIsOn = val; }
}
