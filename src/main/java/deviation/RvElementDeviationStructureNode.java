package deviation;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;

import decision.IRvFilterable;

import java.util.ArrayList;
import java.util.List;

import pov.BestVisibleLocatorHelper;

import rv3D.Reflect;

import settings.RvGraphicalSettings;

import tag.object.RvSegmentationItem;
import tag.object.RvSegmentationItemHelper;

import tasks.RvTask;
import tasks.RvTaskEvent;
import tasks.RvTaskListener;

import util.RvTranslation;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvPopupMenu;
import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;
import util.orga.RvConfigurationManager;
import util.orga.RvMethodHandler;

import view.pov.IRvMenuProvider;
import view.threed.RvPanel3D;

/**
 * Tree table component wrapping an RvDEItem of a deviation structure.
 */
@Reflect
public class RvElementDeviationStructureNode implements RvTaskListener, IRvMenuProvider, IRvTableDisplayable, IRvFilterable, IRvTreeTableComponent {
	/**
	 * Returned by getStringMetadata when there is no item or no metadata set.
	 */
	private static final String NULLMETA = ""; //$NON-NLS-1$
	
	private RvElementDeviationStructure m_structure;	
	private RvDEItem m_item;
	
	public RvElementDeviationStructure structure() {
		return m_structure;
	}
	
	public RvDEItem item() {
		return m_item;
	}	
	
	/**
	 * A deviation node never has children.
	 */
	public boolean isLeafNode() {
		return true;
	}
		
	// Implementation of the IRvTableDisplayable interface
	@Reflect
	public Object getAttribute(String methodNameWithPossibleStringArgument) {
		if (m_item == null) return null;
		// The name may carry a string argument and is resolved reflectively against the item.
		Object res = RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument, m_item);		
		return res;
	}
	
	public Object getAttributeString(String methodNameWithPossibleStringArgument) {
		Object obj = getAttribute(methodNameWithPossibleStringArgument);
		if (obj == null) {			
			// A null attribute is shown as an empty string.
			return new String(""); //$NON-NLS-1$
		}
		return obj.toString();
	}
	
	public Object getMetadata(String key) {
		if (m_item == null) return null;
		if (m_item.getMetadataSet() == null) return null;
		return m_item.getMetadataSet().getMetadata(key);
	}
	
	public String getStringMetadata(String key) {
		if (m_item == null) return NULLMETA;
		if (m_item.getMetadataSet() == null) return NULLMETA;
		return m_item.getMetadataSet().getStringMetadata(key);
	}
	
	public RvElementDeviationStructureNode(RvElementDeviationStructure structure, RvDEItem anItem) {
		m_structure = structure;
		m_item = anItem;		
	}
	
	// BEGIN Implementation of IRvMenuProvider interface
	@Override
	public List<IRvMenuItem> getContextualMenuItems(Object fromThisComponent) {
		List<IRvMenuItem> contextualMenuItems = new ArrayList<IRvMenuItem>();
		// Without an item the menu is empty.
		if (this.m_item == null) return contextualMenuItems;		
		
		RvAppState appState = m_item.appState();
		RvPanel3D mainPanel3D = appState.getMainPanel3D();
		String itemText;
		String iconPath;
		RvConfigurationManager params;
		RvTranslation translation;
		
		// Locate an object on this 2D layout
		itemText = "ContextualMenuManager.ttc.localize";
		iconPath = "icons/contextmenu/localize.png";  
		params = new RvConfigurationManager();
		params.setConfigurationItem("ITEM", m_item);
		Runnable r = () -> { appState.showElementInPov(m_item, null, false, RvGraphicalSettings.AUTOCOMPUTE_PRECISE_BEST_LOCATOR); }; 			
		translation = new RvTranslation(itemText);		
		IRvMenuItem menuItem = new RvPopupMenu.RvMenuItem(translation, iconPath, r);
		contextualMenuItems.add(menuItem);
		
		// TODO GERER LES "BEST" LOCATORS POUR LES POINT CLOUDS
		BestVisibleLocatorHelper.addLocateOnLayout(m_item, contextualMenuItems);
		
		// Locate an object on 3D scene
		if (appState.canDisplay3DPanel() && mainPanel3D != null) {
			itemText = "ContextualMenuManager.ttc.localizeIn3D"; //$NON-NLS-1$
			iconPath = "icons/contextmenu/locate_3D.png"; //$NON-NLS-1$				
			Runnable r1 = () -> { appState.locateItemOn3DView(m_item, mainPanel3D, null); }; 			
			translation = new RvTranslation(itemText);		
			menuItem = new RvPopupMenu.RvMenuItem(translation, iconPath, r1);
			contextualMenuItems.add(menuItem);		
			
			// ...and now, a separator
			menuItem = new RvPopupMenu.Separator();
			contextualMenuItems.add(menuItem);
		}
		
		// Export is offered only for items with a deviation analysis.
		if (m_item.hasDeviationAnalysis()) {
			// Export the reference point cloud
			itemText = "Exporter";
			iconPath = null;
			
			Runnable r1 = () -> {
				RvSegmentationItem segItem = RvSegmentationItemHelper.createEmbeddingSegmentationItem(this.m_item, 0.5d);
				// If no segmentation item is created, nothing is exported.
				if (segItem != null) { segItem.exportReferencePointCloud(); }
			}; 
			translation = new RvTranslation(itemText);		
			menuItem = new RvPopupMenu.RvMenuItem(translation, iconPath, r1);
			contextualMenuItems.add(menuItem);
		}
		
		return contextualMenuItems;
	}
	// END Implementation of IRvMenuProvider interface
	
	@Override
	public void progressModified(RvTaskEvent e) {
		// Only tasks whose "OBJECT" user data is this very item (identity, not equals) cause the
		// structure to report a modification. Tasks without user data are ignored.
		RvTask task = (RvTask)e.dataManager().getConfigurationItem("TASK");
		// TODO: optimization: repaint only the relevant cell in the scene
		if (task == null) return;		
		
		RvConfigurationManager userDataMgr = task.userDataManager();
		if (userDataMgr == null) return;
		RvDEItem elem = (RvDEItem)userDataMgr.getConfigurationItem("OBJECT"); //$NON-NLS-1$
		if (elem != this.m_item) return;
		
		this.m_structure.acknowledgeElementDeviationModified(this.m_item);
	}
	
	@Override
	public void statusModified(RvTaskEvent e) {
		RvTask task = (RvTask)e.dataManager().getConfigurationItem("TASK");
		// TODO: optimization: repaint only the relevant cell in the scene
		if (task == null) return;		
		
		RvConfigurationManager userDataMgr = task.userDataManager();
		if (userDataMgr == null) return;
		RvDEItem elem = (RvDEItem)userDataMgr.getConfigurationItem("OBJECT"); //$NON-NLS-1$
		if (elem != this.m_item) return;
		
		this.m_structure.acknowledgeElementDeviationModified(this.m_item);
	}	
	
	@Override
	public void innerDataModified(RvTaskEvent e) {
		RvTask task = (RvTask)e.dataManager().getConfigurationItem("TASK");
		// TODO: optimization: repaint only the relevant cell in the scene
		if (task == null) return;		
		
		RvConfigurationManager userDataMgr = task.userDataManager();
		if (userDataMgr == null) return;
		RvDEItem elem = (RvDEItem)userDataMgr.getConfigurationItem("OBJECT"); //$NON-NLS-1$
		if (elem != this.m_item) return;
		
		this.m_structure.acknowledgeElementDeviationModified(this.m_item);
	}	
	
	@Override
	public void taskCompleted(RvTaskEvent e) {
		// Nothing to do, this class listens only to "important" intra task (relevant) properties
	}
	
	@Override
	public void taskCancelled(RvTaskEvent e) {}
	
	@Override
	public void taskPaused(RvTaskEvent e) {}
	
	@Override
	public void taskResumed(RvTaskEvent e) {}

	// BEGIN Implementation of the IRvTreeTableComponent interface
	@Override
	public Object invoke(String name, String...params) {
		// Without an item, every name yields an empty string.
		if (m_item == null) return ""; //$NON-NLS-1$
		
		// Copied so the switch argument is not the parameter itself.
		String methodName = name; // Cloning string to avoid the warning issue "Argument to a 'switch' statement is being mutated (argument: name)"
		// Some method names are handled here; all others are forwarded to the item.
		switch (methodName) {
		case "name": return m_item.name(); //$NON-NLS-1$
		case "path": return m_item.getPath(false); //$NON-NLS-1$
		// Returns the Integer 1 or 0, not a String.
		case "hasDeviationAnalysisStr": if (m_item.hasDeviationAnalysis()) return 1; else return 0; //$NON-NLS-1$
		case "getDeviationAnalysisRatioDeviantsStr": {  //$NON-NLS-1$			
				double val = m_item.getDeviationAnalysisRatioDeviants();
				// The values -1 and 0 are shown blank. Otherwise the ratio becomes a percent with
				// one decimal, e.g. 0.1234 gives "12.3%". The default locale sets the decimal
				// separator.
				if ((val == -1d) || (val == 0d)) return ""; //$NON-NLS-1$
				return String.format("%.1f", 100d*val)+"%"; //$NON-NLS-1$ //$NON-NLS-2$
			}
		case "getDeviationAnalysisRatioUnderToleranceStr": { //$NON-NLS-1$			
				double val = m_item.getDeviationAnalysisRatioUnderTolerance();
				if ((val == -1d) || (val == 0d)) return ""; //$NON-NLS-1$
				return String.format("%.1f", 100d*val)+"%"; //$NON-NLS-1$ //$NON-NLS-2$
			}
		case "getDeviationAnalysisRatioOuterLimitStr": { //$NON-NLS-1$			
				double val = m_item.getDeviationAnalysisRatioOuterLimit();
				if ((val == -1d) || (val == 0d)) return ""; //$NON-NLS-1$
				return String.format("%.1f", 100d*val)+"%"; //$NON-NLS-1$ //$NON-NLS-2$				
			}
		
		default:
			break;
		}

		
		// Any other name is forwarded to the item with the original parameters.
		return m_item.invoke(name, params);
	}		
	
	@Override
	public boolean equals(Object obj) {
		// A node equals its own RvDEItem instance by identity. For any other argument, Object
		// identity applies.
		if (obj instanceof RvDEItem) {
			if (m_item == (RvDEItem)obj) {
				return true;
			} else {
				return false;
			}
		}
		return super.equals(obj);
	}
}
