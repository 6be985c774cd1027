package preferences;

import app.appstate.RvAppState;
import app.deitem.RvDEItemGroup;
import app.model.RvModelBrowser;
import app.model.RvModelStructure;
import app.model.RvModelStructureEvent;
import app.model.RvModelStructureListener;
import app.model.RvModelStructureNode;
import app.project.RvProjectManager;
import app.site.RvTransformations;

import components.pathPanel.FolderPanelEvent;
import components.pathPanel.FolderPanelListener;
import components.pathPanel.SystemFolderPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;

import main.MySurveyAppState;

import org.jogamp.java3d.BranchGroup;

import pov.StationType;

import system.MySurveyConfiguration;

import tuples.Matrices;

import util.RvUtilFile;
import util.components.RvProgressBar;
import util.components.filterbox.RvFilterBox;
import util.gen.RvBoundingBox;
import util.logging.Rvlog;
import util.resource.Rv_Resourceloader;

import view.gen.NavigationToolbar;
import view.gen.RvCanvas3D;
import view.gen.RvDEItemShapeManager;
import view.gen.RvPanel;
import view.gen.RvPanelActionHelper;
import view.gen.RvScenegraphHelper;
import view.gen.RvScenegraphManagerLight;
import view.threed.RvPanel3D;

/**
 * Modeless library dialog: model tree on the left, 3D preview above the model options on the
 * right. It listens to the folder panel and to model tree selection, which drives the preview.
 */
public class ModelManagerDialog extends JDialog 
					implements FolderPanelListener, RvModelStructureListener, PropertyChangeListener
{	
													/** The Constant serialVersionUID. Used for serialization issues */
	private static final long serialVersionUID			= 1L;
	/**
	 * Escape goes through the same close path as the window close button, so both ask for
	 * confirmation in the same way.
	 */
	ActionListener 		escapeKeyActionListener 		= e -> closeAndDispose();
	private boolean 	SomeOptionshaveChanged 			= false;								/** boolean indicating if one of the displayed settings has been modified */
	private MySurveyAppState m_appState 				= null;
	static Rv_Resourceloader 			m_resourceloader;
	private MySurveyConfiguration 		m_MySurvey_Config;
	private boolean 					selfmodified 	= false;									/** boolean indicating if modification if due to this panel as component or application/configuration ones */
	private SystemFolderPanel 			Panel_SystemFolderPath;

	private JPanel 		panel_folderchooser;
	private PanelModelOptions m_infoSection;


	private Path 	m_pathSelected							= RvUtilFile.PATH_EMPTY;
	protected RvModelStructure 	m_modelStructure 		= null;
	private RvModelStructureNode 	m_selectedModelNode 	= null;
	private boolean 					m_statusisOK 		= false;
	private RvFilterBox 				panelSearch 		= null;
	private JPanel 						panel_Treetable 	= null;			/** This panel host the panel 3D&tree search panel*/
	private RvPanel 					m_panel3D;
	public final static  String		KEY_MODEL_3D_VIEW 	= "MODEL_3D_VIEW";
private RvProgressBar 				m_globalProgressBar = new RvProgressBar();
	private JRadioButton btn_StickFrameOnTop			= null;
	private RvDEItemGroup	m_selectedGroup;						/** in fact, this is unique for initial version */
	public ModelManagerDialog(Window parentFrame, MySurveyAppState mySurveyappState, 			// applicationFrame
			MySurveyConfiguration mySurveyConfigParam, Rv_Resourceloader resourceloader)
	{
		// Modeless so the main application window stays usable while the library is open.
		super (parentFrame, ModalityType.MODELESS);
		setIconImage(Toolkit.getDefaultToolkit().getImage(ModelManagerDialog.class.getResource("/PROGRAMDATA/RESOURCES/annotation.png")));
		addWindowListener(new WindowAdapter()
		{
			public void windowOpened(WindowEvent event)
			{
			}
			public void windowClosing(WindowEvent event)
			{
				closeAndDispose();
			}
		});
		addComponentListener(new ComponentAdapter()
		{
		    @Override
		    public void componentShown(ComponentEvent e)
		    {
		    	// The saved folder is reloaded on show only when the folder chooser exists and is
		    	// visible; otherwise showing the dialog changes nothing.
		    	if (
		    			panel_folderchooser == null 				// __>: Initialise the PathFolder and ProjectFolder if they have not been initialised yet
		    			|| !panel_folderchooser.isVisible()
		    			)
		    			return; 
				// Setting selfmodified first means folder events fired by this reload are not
				// counted as user changes in fieldsModified.
				selfmodified = true;
				getSavedConfiguration();
				check_Folder();
				selfmodified = false;
		    }
		    @Override
		    public void componentHidden(ComponentEvent e){}
		});
		

		m_resourceloader 		= resourceloader;
		m_appState 				= mySurveyappState;
		m_MySurvey_Config 		= mySurveyConfigParam;
		KeyStroke stroke 		= KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		getRootPane().registerKeyboardAction(escapeKeyActionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
		setTitle("Biblioth\u00e8que de mod\u00e8les 3D");
		
		// Model Tree structure 
		m_modelStructure = mySurveyappState.modelStructure();
		// Selection events from the model structure arrive in modelStructureNodeSelectionModified
		// and update the preview.
		m_modelStructure.addListener(this);
		
		// Create 3D panel
		m_panel3D = createPanel3D();
		m_appState.registerPanel(m_panel3D);
		
		JPanel browserSection = createBrowserSection();
		
		// Create the panel which host actions linked to model options
		m_infoSection = new PanelModelOptions(this);
		JSplitPane viewSection = new JSplitPane(JSplitPane.VERTICAL_SPLIT,		//__# vertical:VERTICAL_SPLIT or horizontal:HORIZONTAL_SPLIT
				m_panel3D,
				m_infoSection);
		viewSection.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, new PropertyChangeListener()
		{
			@Override
			public void propertyChange(PropertyChangeEvent pce)
			{
			}
		});
		viewSection.setOneTouchExpandable(true);
		viewSection.setContinuousLayout(true);

		JSplitPane splitPane2 = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,		//__# vertical:VERTICAL_SPLIT or horizontal:HORIZONTAL_SPLIT
				browserSection,
				viewSection);
		splitPane2.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, new PropertyChangeListener()
			{
				@Override
				public void propertyChange(PropertyChangeEvent pce)
				{
				}
			});
		splitPane2.setOneTouchExpandable(true);
		splitPane2.setContinuousLayout(true);
		
		// Display splitpane2
		splitPane2.setDividerLocation(0.6);
		splitPane2.setResizeWeight(0.25);
		getContentPane().add("Center", splitPane2);
		
		
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		// pack lays out the children first; setSize then overrides the packed size with 800x500.
		pack();
		setSize(800, 500);
		setLocationRelativeTo(mySurveyappState.getApplicationFrame());
	}

	/**
	 * Creation of the panel which host the tree of model
	 * @return
	 */
	private JPanel createBrowserSection()
	{
		RvModelBrowser browser = m_appState.modelBrowser();
		JPanel browserSection = new JPanel(new BorderLayout());
		// With no browser the section is returned empty, so the dialog still opens, just without a
		// tree.
		if (browser == null)
		{
			Rvlog.logger.error("createBrowserSection null!");
		}
		else
		{
	        browser.initWithStandardIcons(m_appState.configurationManager());
			browser.setAutoCreateRowSorter(true);
			
			// Initialize the filterBox (use configuration file to know model properties)
			String[] filterConditions = m_appState.getModelBrowserFilterConditions();
			panelSearch = new RvFilterBox(m_appState, filterConditions);
			panelSearch.addListener(browser);
			
			// Panel which host the column and the tree of 3D model
			browserSection.add(panelSearch, BorderLayout.NORTH);
			browserSection.add(new JScrollPane(browser), BorderLayout.CENTER);		
		}
		return browserSection;
	}
	private RvPanel createPanel3D()
	{
		// This panel draws nothing of its own; everything it shows comes from the user-defined
		// objects set in display().
		RvPanel3D panel3D = new RvPanel3D(
				m_appState, // in here we'll get active scene graph manager. Should it use active project instead of app. project?!
				RvAppState.PanelContentMode.MANUAL,
				true, // supports point of view
				null // no background color
				)
		{
			@Override
			public boolean shouldBeDisplayedIn(RvPanel inThisPanel) {
				return false;
			}
			
			@Override
			public BranchGroup getRepresentation(RvPanel p, BranchGroup prevBG) {
				return null;
			}		
		};
		// do not allow to modify the 3D model appearance (like transparency)
		panel3D.setAllowAppearanceAttribute_DUM("TRANSPARENCY");
		// enable display points of view -> not for the moment
		panel3D.setEnableDisplayPointsOfView(false);
		
		// clean existing points of view display flags -> to avoid display
		panel3D.setShowPointsOfView(StationType.SCAN, false, true);
		panel3D.setShowPointsOfView(StationType.UHD, false, true);
		panel3D.setShowPointsOfView(StationType.SCANUHD, false, true);
		panel3D.setShowKeyPlan(false);
		// do not allow info display
		panel3D.setWithDisplayedItemsInfo(false);
		// disallow item selection
		panel3D.setAllowItemSelection(false);
		panel3D.setAllowItemSelectionChange(false);
		
		panel3D.setMinimumSize(new Dimension(300, 300));
		panel3D.setCustomKey(KEY_MODEL_3D_VIEW);
		panel3D.setCustomName("VUE MODELE 3D");
		panel3D.enableActionPanel(false);
		

		// The reframe button fits the camera to the selected model's bounds. It does nothing when
		// nothing is selected or the bounds are invalid.
		Consumer<RvPanelActionHelper.RvPanelMouseEvent> onClick = e -> {
			// nothing to reframe while no model is selected
			if (m_selectedModelNode == null) {
				return;
			}
			RvBoundingBox bounds = m_selectedModelNode.getBounds();
			if (!RvBoundingBox.isValid(bounds)) {
				// ignore
				return;
			}
			m_panel3D.canvas().useSuggestedLookAt(bounds, m_selectedGroup.getRelatedProject(), true);
		};
		NavigationToolbar toolbar = NavigationToolbar.addNavigationItem(
				null,
				panel3D,
				"NavigationToolbar.extendedZoom",
				"reframe_default.png",
				"reframe_hover.png",
				onClick);
		toolbar.setVisible(true);
		
		panel3D.canvas().setOrientationHelperType(RvCanvas3D.OrientationHelperType.ESON);		
		// Automatic look-at is off, so the camera moves only when display() or the reframe button
		// asks for it.
		panel3D.canvas().setAutoAdjustLookAtWhenSingleItemDisplayed(false);		
		return panel3D;
	}
	
	/**
	 * Copies the option panel values into the selected node, then redraws and reframes. It does
	 * nothing unless both a node and its group are set.
	 */
	public void acknowledgeModelParametersChanged()
	{
		if (m_selectedModelNode != null && m_selectedGroup != null)
		{
			m_selectedModelNode.setVerticalZ(m_infoSection.isVerticalZ());
			m_selectedModelNode.setPivotID(m_infoSection.getPivotID());
			m_selectedModelNode.setUnitOfLength(m_infoSection.getUnitOfLength());
			
			acknowledgeModelChanged(true);			
		}
	}
	
	/**
	 * Rebuilds the preview from every item of the selected group, recursively. With no selected
	 * model node, no transform is applied and the camera is not fitted.
	 */
	private void acknowledgeModelChanged(boolean bAdjustLookAt)
	{
		// A set, so a branch group returned twice is displayed once.
		Set<BranchGroup> objectsToDisplay = new HashSet<>();		
		if (m_selectedGroup != null)
		{
			m_selectedGroup.forAllItemsRecursive(item -> {
			RvDEItemShapeManager mgrItem = RvScenegraphHelper.createItemShapeManager(item, m_panel3D.canvas());
			// Items with no shape manager or no branch group are left out of the preview.
			if (mgrItem != null && mgrItem.itemBranchGroup != null)
			{
				objectsToDisplay.add(mgrItem.itemBranchGroup);
			}
			});
			
		}
		// Models whose vertical axis is not Z get MATRIX_MOTOR2REAL; Z-up models get no transform
		// (null).
		Matrices.Mat4d matInvertYZIfAsked = (m_selectedModelNode != null && !m_selectedModelNode.isVerticalZ()) ? RvTransformations.MATRIX_MOTOR2REAL : null;
		Matrices.Mat4d matrixToApply = matInvertYZIfAsked;
		display(objectsToDisplay, matrixToApply, bAdjustLookAt);
	}
	
	/**
	 * Replaces the whole set of displayed objects. The camera is refitted only when asked and the
	 * bounds are valid.
	 */
	private void display(Collection<BranchGroup> objectsToDisplay, Matrices.Mat4d matrixToApply, boolean bAdjustLookAt) {
		RvScenegraphManagerLight scenegraphMan = m_panel3D.canvas().getSceneGraphManager();
		scenegraphMan.setUserDefinedObjects(objectsToDisplay, matrixToApply);
	
		// trigger camera model surrounding	
		// -> in this case, we know our model is just a single leaf
		if (bAdjustLookAt && m_selectedModelNode != null)
		{
			RvBoundingBox bounds = m_selectedModelNode.getBounds();
			if (!RvBoundingBox.isValid(bounds)) {
				// ignore
				return;
			}

			m_panel3D.canvas().useSuggestedLookAt(bounds, m_selectedGroup.getRelatedProject(), true);
		}
	}
	
	public boolean statusIsOk()
	{
		return m_statusisOK;	
	}
	public RvModelStructureNode get_selectedModelNode()
	{
		return m_selectedModelNode;
	}
	
	/**
	 * The structure is reloaded only when the chosen path differs from the last one loaded, so
	 * repeated events with the same path cost nothing.
	 */
	public void check_Folder()
	{
		if (!Panel_SystemFolderPath.get_selectedPath().equals(
				m_pathSelected))
		{
			m_pathSelected = Panel_SystemFolderPath.get_selectedPath();
			loadModelStructure_FromFolders(m_pathSelected);
		}
	}
	/** Load the Model structure from configuration and base folder   */
	public void loadModelStructure_FromFolders(Path rootFolder)
	{	
		m_appState.loadModelStructure(rootFolder);
	}
	/** Get saved configuration to initialise the page */
	private void getSavedConfiguration() 
	{
        try 
        {      
        	selfmodified = true;
    		// Loading the saved folder is not a user edit, so the changed flag is cleared.
    		SomeOptionshaveChanged = false;
    		Panel_SystemFolderPath.set_addProjectNametoApplicationPath(false);
			Panel_SystemFolderPath.set_selectedPath(m_MySurvey_Config.get_MODELFOLDER_PATH());
			
    		selfmodified = false;
		}
		catch (Exception e)
		{                             
			Rvlog.logger.debug(Rvlog.toString(e));
  		}
	}
	private void closeAndDispose()
	{
		// Starts at YES_OPTION, the value OK_OPTION also has. With no changes the cleanup
		// runs without asking. Cancel (2) or closing the prompt (-1) skips the cleanup and
		// keeps the dialog open.
		int result = JOptionPane.YES_OPTION;
		if (SomeOptionshaveChanged)
		{	
			String confirmDialog = "Voulez-vous vraiment annuler ? \nLes changements effectués ne seront pas sauvegardés. ";
			result = JOptionPane.showConfirmDialog(
				this, 
				confirmDialog, 
				"Gestionnaire de modèles 3D", 
				JOptionPane.OK_CANCEL_OPTION);
		}
		if (result == JOptionPane.YES_OPTION) 
		{
			SomeOptionshaveChanged = false;
			m_statusisOK = false;
			if (panel_folderchooser != null) panel_folderchooser.setVisible(false);
			// Writes the user configuration of the current main project.
			m_MySurvey_Config.writeProjectUserConfig(RvProjectManager.getCurrent().getMainProject());
			if (panelSearch != null) 	panelSearch.cancelSearch();
		
			setShown(false);
			// Hands keyboard handling back to the application once the dialog is hidden.
			m_appState.manageApplicationKeyEvents();
			dispose();
		}
	}
	/**
	 * Keeps the 3D panel's shown state in step with the dialog's visibility.
	 */
	public void setShown(boolean val) 
	{
		m_panel3D.setShown(val);
		setVisible(val);
	}
	@Override
	public void propertyChange(PropertyChangeEvent evt) 
	{

	}
	 @Override
	public void fieldsModified (FolderPanelEvent e)
	{
		 // Only changes not made by this dialog itself mark options as changed; the folder is
		 // checked either way.
		 if (!selfmodified) SomeOptionshaveChanged = true;
		 check_Folder();
	}
	/**
	 * Update the fields and 3D view when a model is selection
	  */
	private void processModelSelection(RvModelStructureNode modNode)
	{
		try
		{			
			Path basefolder = m_MySurvey_Config.get_MODELFOLDER_PATH();
			// The first selection falls back to the configured model folder while no path has been
			// chosen.
			if (m_pathSelected.equals(RvUtilFile.PATH_EMPTY))		m_pathSelected = basefolder;

			m_selectedModelNode = modNode;
			m_infoSection.updateMe(m_selectedModelNode);
			
			// A null selection clears the group too, so the parameter update in
			// acknowledgeModelParametersChanged stays inactive.
			m_selectedGroup = (m_selectedModelNode != null) ? modNode.getModel() : null;
			
			m_statusisOK = true;
		}
		catch (Exception e)
		{                             
			Rvlog.logger.debug(Rvlog.toString(e));
			// Any failure while applying the selection leaves the status not OK; the exception is
			// only logged at debug level.
			m_statusisOK = false;											
		}
	}	
	

	@Override
	public void modelStructureNodeSelectionModified(RvModelStructureEvent e) {
		RvModelStructureNode modNode = (RvModelStructureNode) e.node();
		
		// Update 
		processModelSelection(modNode);
		acknowledgeModelChanged(true);
	}

	@Override
	public void modelStructureNodeModified(RvModelStructureEvent e) {
		
	}
	
	@Override
	public void modelStructureNodeNameModified(RvModelStructureEvent e) {
		
	}
}
