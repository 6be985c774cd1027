/*
 * Presents one element and its owning structure as a leaf row in a tree table, reading the
 * element's attributes by method name and its metadata by key. It builds the right-click menu for
 * the row. A contextual menu manager found on the app state supplies the menu when it can.
 * Otherwise the node assembles localization, coupled-element, work-folder, redetection,
 * manual-entry, workflow-status and detection-mode entries itself. As a task listener, it forwards
 * progress, status and inner-data events to the structure only when the task's user data carries
 * this exact element.
 */
package orys.view.platines;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;

import decision.IRvFilterable;

import java.util.ArrayList;
import java.util.List;

import orys.object.RvElementGCItem;
import orys.orga.RvDUS;

import pov.BestVisibleLocatorHelper;

import rv3D.Reflect;

import settings.RvGraphicalSettings;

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
 * Tree node wrapping an element of an RvElementGCStructure
 */
@Reflect public class RvElementGCStructureNode
    implements RvTaskListener,
               IRvMenuProvider,
               IRvTableDisplayable,
               IRvFilterable,
               IRvTreeTableComponent
{
    /***************************************************************************
     * Labels
     **************************************************************************/
    private RvElementGCStructure  m_structure;
    /**
     * May be null; the accessors, invoke and the menu builder check it and return null, "" or an
     * empty menu instead of failing.
     */
    private RvElementGCItem        m_item;
    private static final String NULLMETA = "";

    public RvElementGCStructure structure() { return m_structure; }
    public RvElementGCItem item() { return m_item; }
    
    /**
     * A node never has children; each element is shown as a single row.
     */
    public boolean isLeafNode() {
        return true;
    }
    
    /**
     * Resolves the name through RvMethodHandler against the wrapped element, so any column label
     * naming a method of the item can be read without a dedicated getter.
     */
    @Reflect public Object getAttribute(String methodNameWithPossibleStringArgument) {
       if (m_item == null) return null;
       Object res = RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument, m_item) ;
       return res;
    }

    /**
     * Gives display code text in every case: a null result becomes an empty string, anything else
     * its toString().
     */
    public Object getAttributeString(String methodNameWithPossibleStringArgument) {
        Object obj = getAttribute(methodNameWithPossibleStringArgument);
        if( obj == null ) return new String("");
        return obj.toString();
    }
    
    /**
     * Both a missing element and an element without a metadata set yield null, so callers need
     * only one null check.
     */
    public Object getMetadata(String key) {
        if( m_item == null ) return null;
        if( m_item.getMetadataSet() == null ) return null;
        return m_item.getMetadataSet().getMetadata(key);
    }
   
    /**
     * Same guards as getMetadata, but returns "" so the result can be shown directly.
     */
    public String getStringMetadata(String key) {
        if( m_item == null ) return "";
        if( m_item.getMetadataSet() == null ) return "";
        return m_item.getMetadataSet().getStringMetadata(key);
    }
    /***************************************************************************
     * Construction
     **************************************************************************/
    public RvElementGCStructureNode(
        RvElementGCStructure   structure,
        RvElementGCItem        anItem
        )
    {
        // Both references are kept as given, with no null check; the menu builder calls
        // m_structure.appState() before testing the item, so the structure must be non-null.
        m_structure = structure;
        m_item = anItem;
    }
        
    
    /***************************************************************************
     * Contextual menu
     **************************************************************************/

    /**
	 * Generates the list of menu items for the specified component
	 */
	@Override
	public List<IRvMenuItem> getContextualMenuItems(Object fromThisComponent) {
        // Delegation comes first: if the app state has a contextualMenuManager method returning
        // non-null, and that manager has getContextualMenuItems_RvElementGCStructureNode taking
        // the configuration, its result replaces everything built below. The configuration hands
        // over this node as ITEM and the clicked component as COMPONENT.
        Object contextualMenuManager = null;
        RvMethodHandler mh1 = new RvMethodHandler("contextualMenuManager", m_structure.appState()) ;
        if( mh1.getMethod(m_structure.appState()) != null ) {
            contextualMenuManager = mh1.invokeMethod();
            if( contextualMenuManager != null ) {
                RvConfigurationManager mgr = new RvConfigurationManager() ;
                mgr.setConfigurationItem("ITEM", this);
                mgr.setConfigurationItem("COMPONENT", fromThisComponent);
                RvMethodHandler mh = new RvMethodHandler("getContextualMenuItems_RvElementGCStructureNode", contextualMenuManager) ;                    
                if( mh.getMethod(contextualMenuManager, mgr) != null ){
                    // The manager's result is cast to ArrayList, so it must return that type or a
                    // ClassCastException is thrown.
                    return (ArrayList<IRvMenuItem>)( mh.invokeMethodWithParameter(mgr) ) ;
                }
            }
        } 
        
        // Fallback path, reached when there is no manager, it returns null, or it lacks the
        // matching method.
        List<IRvMenuItem> contextualMenuItems = new ArrayList<IRvMenuItem>() ;    
        if(m_item == null){
            return contextualMenuItems;
        }

        // Null when the element has no coupled element; the whole second group of entries depends
        // on this.
        RvElementGCItem coupledElem = RvDUS.getCoupledElement(m_item);
        
        RvAppState appState = m_item.appState();
        // Read once and captured by the 3D lambdas, which run only when the user picks the entry,
        // not while the menu is built.
        RvPanel3D mainPanel3D = appState.getMainPanel3D();
        
        
        //pov
        {
        	String itemText = "ContextualMenuManager.ttc.localize";
        	String iconPath = "icons/contextmenu/localize.png";
        	RvConfigurationManager params = new RvConfigurationManager();
        	params.setConfigurationItem("ITEM", m_item);
        	
	        Runnable r = () -> appState.showElementInPov(m_item, null, false, RvGraphicalSettings.AUTOCOMPUTE_PRECISE_BEST_LOCATOR);
	        
	        RvTranslation translation = new RvTranslation(itemText);
	        IRvMenuItem menuItem = new RvPopupMenu.RvMenuItem(translation, iconPath, r);
	        contextualMenuItems.add(menuItem);
        
        }
        
        // The list is passed in so the helper can append its own layout-location entries right
        // after the point-of-view entry.
        BestVisibleLocatorHelper.addLocateOnLayout(m_item, contextualMenuItems); 
        
        if((appState.canDisplay3DPanel()) && (mainPanel3D != null) ){        	
        	
        	//3D
        	String itemText = "ContextualMenuManager.ttc.localizeIn3D";
            String iconPath = "icons/contextmenu/locate_3D.png";
            Runnable r = () -> appState.locateItemOn3DView( m_item, mainPanel3D, null);
            RvTranslation translation = new RvTranslation(itemText);
            RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem(translation, iconPath, r);            
            contextualMenuItems.add(menuItem);
            
            // This separator closes the localization group only when a 3D entry was added; without
            // 3D support no separator follows the point-of-view entries.
            contextualMenuItems.add(new RvPopupMenu.Separator());
            
        }
        
        if(coupledElem != null){          
        	
        	// The coupled element's name is passed as a translation parameter, so every entry in
        	// this group labels the element it acts on.
        	String itemText = "ContextualMenuManager.ttc.selectWithParam";
            String iconPath = "";
            Runnable r = () -> RvSelectionManager.getCurrent().selectElement(coupledElem);
            RvTranslation translation = new RvTranslation(itemText, coupledElem.name());
            IRvMenuItem menuItem = new RvPopupMenu.RvMenuItem(translation, iconPath, r);
            contextualMenuItems.add(menuItem);
            
            //pov
            {
	            String itemText1 = "ContextualMenuManager.ttc.localizeWithParam";
	            String iconPath1 = "icons/contextmenu/localize.png";
	            RvConfigurationManager params1 = new RvConfigurationManager();
	        	params1.setConfigurationItem("ITEM", coupledElem);
	        	
	            Runnable r1 = () -> appState.showElementInPov(coupledElem, null, false, RvGraphicalSettings.AUTOCOMPUTE_PRECISE_BEST_LOCATOR);
	            
	            RvTranslation translation1 = new RvTranslation(itemText1, coupledElem.name());
	            IRvMenuItem menuItem1 = new RvPopupMenu.RvMenuItem(translation1, iconPath1, r1);
	            contextualMenuItems.add(menuItem1);
	            
	        }
        	
        	BestVisibleLocatorHelper.addLocateOnLayout(coupledElem, contextualMenuItems);  
        	
        	if((appState.canDisplay3DPanel()) && (mainPanel3D != null) ){        	
        	
	            //3D
        		String itemText2 = "ContextualMenuManager.ttc.localizeIn3DWithParam";
	            String iconPath2 = "icons/contextmenu/locate_3D.png";
	            Runnable r2 = () -> appState.locateItemOn3DView( coupledElem, mainPanel3D, null);
	            RvTranslation translation2 = new RvTranslation(itemText2, coupledElem.name());
	            IRvMenuItem menuItem2 = new RvPopupMenu.RvMenuItem(translation2, iconPath2, r2);            
	            contextualMenuItems.add(menuItem2);
        
            }
                    
            // Closes the coupled-element group, whether or not its 3D entry was added.
            contextualMenuItems.add(new RvPopupMenu.Separator());
            
        }

        // Open work directory
        if(m_item.isLocalized()){
            // The work-folder entry appears only for localized items; the label is translated
            // here, so noTranslate stops the menu from translating it a second time.
            String itemText = RvTranslation.getString("RvElementGCStructureNode.ttc.workFile");
            RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem(itemText, "DAC/contextmenu/folder_explore.png", () -> m_item.openTechnicalFolder());
            menuItem.noTranslate();
            contextualMenuItems.add(menuItem);
            contextualMenuItems.add(new RvPopupMenu.Separator());
        }

        {
        	String itemText = RvTranslation.getString("RvElementGCStructureNode.ttc.redetect");
	        // Forced redetection works on a list, so a one-element list holding just this item is
	        // built for it.
	        ArrayList<RvElementGCItem> items = new ArrayList<RvElementGCItem>() ;
	        items.add(m_item) ;
	        RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem(itemText, "DAC/contextmenu/refresh.png", () -> m_structure.masterFrame().processAutoDetectionForced(items));
	        menuItem.noTranslate();
	        // The redetection, manual-entry and status entries all share this check on operation
	        // code 2, so they are enabled or greyed out together.
	        menuItem.setEnabled(m_item.allowsOperation((byte) 2));
	        contextualMenuItems.add(menuItem);	        
        }

        if(m_item.isLocalized()){
            String itemText = RvTranslation.getString("RvElementGCStructureNode.ttc.enterManually");
            // Manual entry initializes the real structure from the theoretical one for this item,
            // again offered only for localized items.
            RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem(itemText, "DAC/contextmenu/manual.png", () -> m_structure.masterFrame().initializeRealStructureFromTheoric(m_item));
            menuItem.noTranslate();
            menuItem.setEnabled(m_item.allowsOperation((byte) 2));
            contextualMenuItems.add(menuItem);
        }
        
        {
            // Workflow status
            {
                // The status group always starts with a separator, even when the table is null and
                // no status entries follow.
                contextualMenuItems.add(new RvPopupMenu.Separator());
                String[] aStatusTable = RvElementGCItem.statusTable;
                // A null table adds no entries, and empty strings are skipped; each remaining
                // entry is trimmed before building its key, e.g. " open " gives
                // "RvElementGCFrame.ttc.statut-open".
                if(aStatusTable != null){
                    for(String s : aStatusTable){
                        if(!s.equals("")){
                            String status = s.trim();
                            String itemText = "RvElementGCFrame.ttc.statut-" + status;
                            RvTranslation tr = new RvTranslation(itemText);
                            String icontext = "DAC/contextmenu/pastille.png";
                            boolean isdefault = false;
                            // The current status is compared with the translated label, not the
                            // key, and choosing an entry stores the translated text too. So
                            // workflowStatus holds localized text, and the matching entry is
                            // marked default with the selected icon.
                            if(tr.toString().equals(m_item.workflowStatus()) && !status.equals("")){
                                isdefault = true;
                                icontext = "DAC/contextmenu/pastilleselect.png";
                            }

                            RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem(tr,
                                                                                      isdefault,
                                                                                      icontext,
                                                                                      () -> m_item.setWorkflowStatusAndFireEvent(tr.toString()));
                            menuItem.setEnabled(m_item.allowsOperation((byte) 2));
                            contextualMenuItems.add(menuItem);
                        }
                    }
                }
            }
        }

        {
            // The mode is captured when the menu is built; the entry flips that captured value,
            // and its label names the mode it switches to.
            final boolean currentDetectionModeIsUsingImage = m_item.isDetectionUsingImage();
            String itemText = currentDetectionModeIsUsingImage ? RvTranslation.getString("RvElementGCStructureNode.ttc.detectUsingPointCloud") : RvTranslation.getString("RvElementGCStructureNode.ttc.detectUsingImage");
            Runnable r = () -> {
                m_item.setDetectionIsUsingImage(!currentDetectionModeIsUsingImage, true);
            };
            RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem(itemText, null, r);            
            menuItem.noTranslate();
            contextualMenuItems.add(menuItem);            
        }
        
        return contextualMenuItems;        	
        
    }
    
    
    

    /***************************************************************************
     * Event handling
     **************************************************************************/
    @Override
    public void progressModified(RvTaskEvent e) {
        // The task is found under TASK in the event data and its element under OBJECT in the
        // task's user data. Comparison is by identity, so events from other elements' tasks are
        // ignored, as are tasks without user data.
        RvTask task = (RvTask)e.dataManager().getConfigurationItem("TASK");
        if (task == null) return;
        RvConfigurationManager userDataMgr = task.userDataManager();
        if (userDataMgr == null) return;
        RvElementGCItem elem = (RvElementGCItem) (userDataMgr.getConfigurationItem("OBJECT"));
        if (elem != m_item) return;

        // Notify the structure that this element was modified
        m_structure.acknowledgeElementGCModified(m_item);
    }
    
    
    /**
     * Uses the same identity filter as progressModified before notifying the structure.
     */
    @Override
    public void statusModified(RvTaskEvent e) {
        RvTask task = (RvTask)e.dataManager().getConfigurationItem("TASK");
        if (task == null) return;
        RvConfigurationManager userDataMgr = task.userDataManager();
        if (userDataMgr == null) return;
        RvElementGCItem elem = (RvElementGCItem) (userDataMgr.getConfigurationItem("OBJECT"));
        if (elem != m_item) return;
        
        // Notify the structure that this element was modified
        m_structure.acknowledgeElementGCModified(m_item);
    }
    
    
    /**
     * Uses the same identity filter; inner-data changes also cause the structure to be notified.
     */
    @Override
    public void innerDataModified(RvTaskEvent e) {
        RvTask task = (RvTask) e.dataManager().getConfigurationItem("TASK");
        if (task == null) return;
        RvConfigurationManager userDataMgr = task.userDataManager();
        if (userDataMgr == null) return;
        RvElementGCItem elem = (RvElementGCItem) (userDataMgr.getConfigurationItem("OBJECT"));
        if (elem != m_item) return;
        
        // Notify the structure that this element was modified
        m_structure.acknowledgeElementGCModified(m_item);
    }
    
    
    /**
     * Completion, cancellation, pause and resume send no notification; only the three handlers
     * above reach the structure.
     */
    @Override
    public void taskCompleted(RvTaskEvent e) {
    }
    

    @Override
    public void taskCancelled(RvTaskEvent e) {
    }

    
    @Override
    public void taskPaused(RvTaskEvent e) {
    }

    
    @Override
    public void taskResumed(RvTaskEvent e) {
    }
    
    
    /***************************************************************************
     * Methods
     **************************************************************************/
    @Override
    public Object invoke(String name, String... params) {
        // Forwards to the element, with "" standing in for a result when there is no element.
        if (m_item == null) return "";
        else return m_item.invoke(name, params);
    }

    /***************************************************************************
     * Object comparison/display
     **************************************************************************/
    @Override
    public boolean equals(Object obj) {
        // A node equals the exact element instance it wraps. Any other element is unequal, and any
        // other object falls back to Object identity, so two distinct nodes are never equal.
        if (obj instanceof RvElementGCItem) {
            if (m_item == (RvElementGCItem)obj) return true;
            else return false;
        }
        else return super.equals(obj);
    }

}
