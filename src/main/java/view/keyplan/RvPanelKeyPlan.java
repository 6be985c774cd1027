/*
 * Builds a small key-plan panel: an inner ortho site-level panel with a toolbar of four icon
 * buttons above it. The constructor creates the inner panel, registers it with the app state,
 * applies the given structure node to it and then lays out the toolbar and the inner panel. Each
 * button sends its action command back to actionPerformed. The commands resize or iconify the key
 * plan through the inner panel's parent, fit the view, or recenter on the locator of that parent's
 * point of view. Most public methods forward to the inner panel, and applySiteLevel sends node
 * changes through the app state.
 */
package view.keyplan;

import app.appstate.RvAppState;
import app.site.RvSiteStructureNode;

import io.project.IRvProject;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JButton;
import javax.swing.JPanel;

import pov.RvPov;

import rv3D.NotNull;

import tuples.Points;

import util.RvTranslation;
import util.components.ButtonFeatures;
import util.graphics.RvDisplayManagerTopView2D;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

import view.gen.RvCursorManager;
import view.gen.RvPanel;
import view.ortho.RvPanelOrtho;

/**
 * Basic contextualisating Panel - maybe to be reconducted into RvpanelOrtho
 *
 */

public class RvPanelKeyPlan extends JPanel implements ActionListener
{
    private static final long serialVersionUID = 1L;
    /**
     * Panel given to the constructor: it supplies the app state in applySiteLevel and the cursor
     * in the hover handlers, so both need it non-null, although the constructor's naming tolerates
     * null.
     */
    private             RvPanel             m_parent;
    private             JPanel              thispanel;
    /**
     * Created in the constructor and placed in the CENTER region; the toolbar actions use its
     * parentPanel(), not m_parent.
     */
    protected final     RvPanelOrtho        m_siteLevelPanel; //each panel has a site structurel level responding to the zoom.
    
    /**
     * Icon size handed to every createButton call.
     */
    private int m_buttonSize = 32;
        
    /**
     * Key-plan side length cycles between min and max; minimapsize_CurrentIncrement keeps the
     * direction of the last step, flipping sign at each bound.
     */
    private int minimapsize_Min = 200;
    private int minimapsize_Max = 400;
    private int minimapsize     = 200;
    private int minimapsize_Increment        = 100;
    private int minimapsize_CurrentIncrement = 100;

    //access to panel
    @NotNull public RvPanelOrtho siteLevelPanel() { return m_siteLevelPanel;}
        
    public void setWithBackButton   (boolean val) { m_siteLevelPanel.setWithBackButton   (val); }
    public void setAllowTranslate   (boolean val) { m_siteLevelPanel.setAllowTranslate   (val); }

    //delegation
    /**
     * Delegates to the site level panel, scaling both bounds by the locator position display size.
     */
    public void setCenterPositionAndFit(Points.Point3d center,IRvProject centerRefProject, float atLeastInM, float atMostInM) 
    {
    	if ( m_siteLevelPanel == null) return;
        RvDisplayManagerTopView2D displayManager = m_siteLevelPanel.getDisplayManager();
    	// The bounds become display units, e.g. a display size of 1.5 turns 10 m and 40 m into 15
    	// and 60.
    	float size = displayManager.getLocatorPositionDisplaySize();
    	m_siteLevelPanel.setCenterPositionAndFit(center, centerRefProject,atLeastInM*size,atMostInM*size);
    }        
        
    public void setParentPanel(RvPanel panel) {m_siteLevelPanel.setParentPanel(panel);}

    public RvPanel parentPanel() { return m_siteLevelPanel.parentPanel(); }
    
    public RvSiteStructureNode siteStructureNode() {return m_siteLevelPanel.siteStructureNode();}
    public double 		getCurrentScale()          {return m_siteLevelPanel.getCurrentScale();}

	public void setSiteLevel_DUM(RvSiteStructureNode siteStructureNode) 
	{
        m_siteLevelPanel.setSiteLevel_DUM(siteStructureNode);
	}

	/**
	 * Asks the app state first, then packs the inner panel and the node under "PANEL" and "NODE"
	 * for processChangeInApplication.
	 */
	public void applySiteLevel(RvSiteStructureNode siteStructureNode) 
	{
		if ( m_siteLevelPanel!= null)
		{
			Object breakCondition = m_parent.getAppState().performBeforeAction(RvAppState.OperationType.APPLY_NODE_IN_SITE_LEVEL_COMPONENT,siteStructureNode);
			RvConfigurationManager mgr = new RvConfigurationManager();
			mgr.setConfigurationItem("PANEL", m_siteLevelPanel);
			mgr.setConfigurationItem("NODE" , siteStructureNode);
			
			// The test is by identity, so only the Boolean.FALSE constant runs processing on a new
			// single-thread executor; any other value, null included, runs it synchronously on the
			// caller's thread. shutdown lets the submitted task finish and then ends the thread.
			if ( breakCondition == Boolean.FALSE) { ExecutorService executor = Executors.newSingleThreadExecutor(); executor.submit(()-> m_parent.getAppState().processChangeInApplication(RvAppState.OperationType.APPLY_NODE_IN_SITE_LEVEL_COMPONENT,mgr)); executor.shutdown(); }
			else m_parent.getAppState().processChangeInApplication(RvAppState.OperationType.APPLY_NODE_IN_SITE_LEVEL_COMPONENT, mgr);
		}		
	}

	/**
	 * Order matters: the inner panel is registered as listener, plugged to the app and given the
	 * node before its key and name are set and it is registered. If _parent is null, key and name
	 * take "null", e.g. "KEYPLAN_null"; a parent key "MAIN" gives "KEYPLAN_MAIN".
	 */
	public RvPanelKeyPlan(RvAppState _appState, RvSiteStructureNode _structureNode,RvPanel _parent)
	{
		super();
        m_siteLevelPanel = new RvPanelOrtho(_appState,RvAppState.PanelContentMode.AUTOMATIC,"");
        m_parent = _parent;
        try 
        {
            _appState.addDEItemListener(m_siteLevelPanel);
            m_siteLevelPanel.canvas().plugMeToApp();

            m_siteLevelPanel.applySiteLevel(_structureNode,null,null);

            m_siteLevelPanel.setCustomKey("KEYPLAN_"+(_parent!=null?_parent.customKey():"null"));       
            m_siteLevelPanel.setCustomName("KEYPLAN "+(_parent!=null?_parent.customName():"null"));       
            m_siteLevelPanel.setShown(true);
            _appState.registerPanel(m_siteLevelPanel);
            // Any exception in this block is only logged, so a failure leaves the panel partly
            // built.
            
            //this Panel
            thispanel=this;
	        //simple menu for test:initialisation
			Font labelFont = new Font("Serif", Font.PLAIN, 3);
	        setLayout(new BorderLayout());
	        
	        // Toolbar: the iconify and resize buttons sit at the left, the fit and center buttons
	        // at the right.
	        JPanel menuBar = new JPanel();
	        menuBar.setLayout(new BorderLayout(0,0));
	        
	        JPanel menuBarLeft=new JPanel();
	        menuBarLeft.setLayout(new FlowLayout(FlowLayout.LEFT,5,2));
	        menuBar.add(menuBarLeft,BorderLayout.WEST);

	        JPanel menuBarRight=new JPanel();
	        menuBarRight.setLayout(new FlowLayout(FlowLayout.RIGHT,5,2));
	        menuBar.add(menuBarRight,BorderLayout.EAST);

	        // Each button gets a normal and a selected icon, read from configuration keys with
	        // bundled paths as defaults.
	        List<String> states;
	        //Icon states
	        states = ButtonFeatures.createIconStates(_appState.configurationManager().getString( "MINIMAP ICONIFY","icons/minimap/iconify.png"     ),
	        										 _appState.configurationManager().getString( "MINIMAP ICONIFY SEL","icons/minimap/iconify_SEL.png"));  
		    
			
			
			// The action command string must match a case in actionPerformed, since this panel
			// listens to every button.
			JButton button = ButtonFeatures.createButton(RvTranslation.EMPTY, states, "", "ICONIFY ACTION", null, new RvTranslation("RvPanelKeyPlan.ttc.minimizeKeyMap"), m_buttonSize);
			// Hover handlers switch the parent's cursor to a hand while over the button and back
			// on exit.
			button.addMouseListener( new MouseAdapter() 
		    { 	@Override
		    	public void mouseEntered(MouseEvent arg0) { RvPanelKeyPlan.this.processMouseEntersButton(); }
		        @Override
		        public void mouseExited (MouseEvent e   ) { RvPanelKeyPlan.this.processMouseExitsButton(); }
		    });
			button.addActionListener(this); 
	        menuBarLeft.add(button);

	        states = ButtonFeatures.createIconStates(_appState.configurationManager().getString( "MINIMAP SIZE","icons/minimap/resize.png"),
	                								 _appState.configurationManager().getString( "MINIMAP SIZE SEL","icons/minimap/resize_SEL.png"));  
		    
	        button = ButtonFeatures.createButton(RvTranslation.EMPTY, states, "", "SIZE1 ACTION", null, new RvTranslation("RvPanelKeyPlan.ttc.sizeKeyMap"), m_buttonSize);
			button.addMouseListener( new MouseAdapter() 
		    { 	@Override
		    	public void mouseEntered(MouseEvent arg0) { RvPanelKeyPlan.this.processMouseEntersButton(); }
		        @Override
		        public void mouseExited (MouseEvent e   ) { RvPanelKeyPlan.this.processMouseExitsButton(); }
		    });
			button.addActionListener(this); 
	        menuBarLeft.add(button);

	        states = ButtonFeatures.createIconStates(_appState.configurationManager().getString( "MINIMAP FIT","icons/minimap/fit.png"),
	                								 _appState.configurationManager().getString( "MINIMAP FIT SEL","icons/minimap/fit_SEL.png"));  
		    
	        button = ButtonFeatures.createButton(RvTranslation.EMPTY, states, "", "FIT TO IMAGE ACTION", null, new RvTranslation("RvPanelKeyPlan.ttc.enlargedZoom"), m_buttonSize);
			button.addMouseListener( new MouseAdapter() 
		    { 	@Override
		    	public void mouseEntered(MouseEvent arg0) { RvPanelKeyPlan.this.processMouseEntersButton(); }
		        @Override
		        public void mouseExited (MouseEvent e   ) { RvPanelKeyPlan.this.processMouseExitsButton(); }
		    });
			button.addActionListener(this); 
	        menuBarRight.add(button);
	        
	        states = ButtonFeatures.createIconStates(_appState.configurationManager().getString( "MINIMAP LOCALIZE","icons/minimap/localize.png"),
	 		        								 _appState.configurationManager().getString( "MINIMAP LOCALIZE SEL","icons/minimap/localize_SEL.png"));  

	        button = ButtonFeatures.createButton(RvTranslation.EMPTY, states, "", "CENTER ACTION", null, new RvTranslation("RvPanelKeyPlan.ttc.stationCentered"), m_buttonSize);
			button.addMouseListener( new MouseAdapter() 
		    { 	@Override
		    	public void mouseEntered(MouseEvent arg0) { RvPanelKeyPlan.this.processMouseEntersButton(); }
		        @Override
		        public void mouseExited (MouseEvent e   ) { RvPanelKeyPlan.this.processMouseExitsButton(); }
		    });
			button.addActionListener(this); 
	        menuBarRight.add(button);
	        
	        add(menuBar,BorderLayout.NORTH);
	        // Added after the toolbar so the inner panel fills the CENTER region.
	        add(m_siteLevelPanel,BorderLayout.CENTER);
        }
        catch (Exception e)
        {
            // Only the message is logged at error level; the stack trace goes to debug.
            Rvlog.logger.error("there was a problem creating keyplan");
            Rvlog.logger.debug(Rvlog.toString(e));
        }
    }
	/**
	 * Entering sets the hand cursor on the parent's canvas, while exiting resets the parent
	 * panel's cursor by the cursor manager key.
	 */
	private void processMouseEntersButton() {m_parent.canvas().setCursor(new Cursor(Cursor.HAND_CURSOR));}
	private void processMouseExitsButton () {m_parent.setCursor(RvCursorManager.defaultCursorKey);}

	
	/**
	 * Dispatches on the button's action command; unknown commands fall through and do nothing.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		RvPanel parentPanel = m_siteLevelPanel.parentPanel();
		String actionCommand = e.getActionCommand();
		switch (actionCommand)
		{
		// Trace from 200 with +100: clicks give 300, 400, then at 400 the step turns to -100
		// giving 300, 200, then at 200 it turns back to +100. Without a parent nothing changes.
		case "SIZE1 ACTION": 	
			if(parentPanel!=null)
		    {
		    	//if previous action increase, decrease, and vice-versa.
		    	if (minimapsize>=minimapsize_Max)
		        {
		    		minimapsize_CurrentIncrement = -minimapsize_Increment;
		    	}
		        else if (minimapsize <= minimapsize_Min)
		        {
		        	minimapsize_CurrentIncrement =  minimapsize_Increment;
		        }                        		        
	            //do increment
		        minimapsize += minimapsize_CurrentIncrement;
		        parentPanel.setKeyPlanDimension(minimapsize,minimapsize);
		        revalidate();
		    }
		    break;
		case "ICONIFY ACTION":
			Rvlog.logger.debug(actionCommand);
			if(parentPanel!=null)
		    {
		    	parentPanel.setKeyPlanIconified(true);
		    }
		    // Runs even when there is no parent to iconify.
		    revalidate();
		    break;
		case "FIT TO IMAGE ACTION":
        	// Does not depend on a parent panel.
        	m_siteLevelPanel.fitToImage();
			break;
		case "CENTER ACTION":
		    if(parentPanel!=null)
            {
		        // Recenters on the position of the locator the parent's view uses while keeping
		        // the current scale; revalidate and repaint happen only if setCenterPosAndScale
		        // reports true.
		        RvPov pov = parentPanel.canvas().getPointOfView();
		        //keyplan changed centering location
		        if(pov!=null && pov.usedLocator()!=null) 
		        {
		        	if (m_siteLevelPanel.setCenterPosAndScale(pov.usedLocator().position(),pov.usedLocator().getRelatedProject(), m_siteLevelPanel.getCurrentScale()))
		        	{
		        		revalidate();
		                m_siteLevelPanel.acknowledgeRepaint();
		        	}
		        }
            }
		    break;
		}			
	}
}
