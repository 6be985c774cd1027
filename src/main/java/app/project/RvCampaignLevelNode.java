/*
 * Shows a site-structure node as a row in a tree table. The row's children are the POV subtrees of
 * that node, and it offers a popup menu. Its name is fixed at construction and its type is
 * reported as KEYPLAN. The other RvDEBase members are constants: they return null, false, zero or
 * do nothing, so this object holds no comments, metadata or editable state.
 */
package app.project;

import app.RvNode;
import app.de.RvDEBase;
import app.group.RvGroupBrowser;
import app.site.RvSiteBrowser;
import app.site.RvSiteStructureNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import rv3D.NotNull;

import util.HyperPath;
import util.RvNonTranslation;
import util.RvTranslation;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvPopupMenu;
import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.orga.RvMetadataSet;

public class RvCampaignLevelNode extends RvDEBase implements IRvTreeTableComponent{
	
	//region SS
	private RvSiteStructureNode m_ssnode;
	
	public RvSiteStructureNode getSiteStructureNode() {
		return m_ssnode;
	}
	//end region
	
	
	//region init
	private String m_name;
	
	/**
	 * ssnode must be non-null, because building the tree-table structure iterates its POV nodes.
	 */
	public RvCampaignLevelNode(String name, @NotNull RvSiteStructureNode ssnode) {
		m_ssnode=ssnode;
		m_name=name;
	} 
	//end region
	
	
	//region Impl IRvTreeTableComponent
	@Override
    public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure(boolean bCalculateSize) {
        // Créez le nœud de l'arborescence avec l'objet utilisateur actuel
        RvNode node= new RvNode(null,this);
        
        // Créez le nœud associé à cet objet (par exemple, en utilisant `toTreeTableUserObjectStructure`)
        RvTreeTableUserObjectStructure treeTableNode = node.toTreeTableUserObjectStructure(false);  // Sans calcul immédiat de la taille
        
        // Ajoutez des sous-arbres basés sur les POVs
        m_ssnode.forAllPOVNodes(pov -> {
            // Pour chaque POV, ajout de son sous-arbre
            RvTreeTableUserObjectStructure subTree = pov.toTreeTableUserObjectStructure(false);
            // Each POV subtree is built without sizing and attached under this row.
            treeTableNode.addSubTree(subTree);
            return true;  // Continue l'itération sur les POVs
        });

        // Si besoin, calculez la taille de la structure
        if (bCalculateSize) {
            // Sizing runs once, after every POV subtree has been added.
            treeTableNode.calculateSize();
        }

        return treeTableNode;
    }
    
    @Override
	public Object invoke(String name, String... params) {
		// params is ignored. Only the name aliases and "contextDependentType" give a value; every
		// other key yields an empty string.
		return switch (name) {
		case "contextDependentType"-> this.contextDependentType();
		case "name", "getName", "userName" -> name();
		case "type", "getAttribute", "getAttributeString", "getTranslatedName" -> ""; 
		default -> "";
		};
	}
	
	
	@Override
	public Collection<IRvMenuItem> getContextualMenuItems(Object fromThisComponent){
		// Items are added in this order: title, separator, one action item, separator.
		List<IRvMenuItem> contextualMenuItems = new ArrayList<IRvMenuItem>();


		RvTranslation itemText = null;
		//---------------------------
		{//====[ITEM] : Titre
			String itemTitle =  name();
			IRvMenuItem menuItem = new RvPopupMenu.RvMenuTitleItem(new RvNonTranslation(itemTitle));	
			menuItem.noTranslate();
			contextualMenuItems.add(menuItem);
		
		}//---------------------------

		//selon provenance RvGroupBrowser, RvSiteBrowser.
		String srcType ="";
		// For any other source, srcType stays empty and only the action label changes.
		if (fromThisComponent instanceof RvGroupBrowser ) {
			srcType = "RvGroupBrowser";
		}
		else if (fromThisComponent instanceof RvSiteBrowser ) {
			srcType = "RvSiteBrowser";
		}

		//---------------------------
		{//====[ITEM] : Separator
			contextualMenuItems.add(new RvPopupMenu.Separator());
			
			
		}//---------------------------
		
		//---------------------------
		 {//====[ITEM]:
			 // The label text is built by concatenation, so its translation key differs per source
			 // type.
			 itemText = new RvTranslation("Ma fonction a plugger dans le " + srcType);
			   Runnable r = () -> {
				   
			   };
		      IRvMenuItem item1 = new RvPopupMenu.RvMenuItem(itemText,false,"",r);
		      contextualMenuItems.add(item1);
		}//---------------------------
		 
		
		//---------------------------
		{//====[ITEM] : Separator
			contextualMenuItems.add(new RvPopupMenu.Separator());
			
			
		}//---------------------------
			 

		return contextualMenuItems;

	}
	//end region
	
	//region impl abstract 
	@Override public String printType() {return null;}

	/**
	 * The type name comes from the site-structure node type enum, not from the wrapped node.
	 */
	@Override public String type() {return RvSiteStructureNode.TypeNodeSS.KEYPLAN.name();}
	
	@Override public String name() {return m_name;}
	
	/**
	 * Constant zero for every instance.
	 */
	@Override public long id() {return 0;}
	
	/**
	 * Returns false and leaves m_name unchanged.
	 */
	@Override protected boolean setName(String sNameNew, boolean bInformWorld) {return false;}
	
	@Override public boolean isLocked() {return false;}
	
	@Override public String getComments() {return null;}
	
	@Override public boolean setComments(String sComments, boolean bInformWorld) {return false;}
	
	@Override public boolean isCommentShown() {return false;}
	
	@Override public boolean setShowComment(boolean bShow, boolean bInformWorld) {return false;}
	
	@Override public String getCreatorName() {return null;}
	
	@Override protected boolean setDateModified(Date date, boolean bInformWorld) {return false;}
	
	//-- Metadata --
	@Override public Object getMetadata(String sKey) {return null;}
	
	@Override protected RvMetadataSet getMetadataSet() {return null;}
	
	@Override public void addMetadata(String sKey, Object value, boolean bFireEvent) {}
	
	@Override	public void removeMetadata(String key, boolean bFireEvent) {}
	//-- end --
	
	@Override protected HyperPath getHyperlink() {return null;}
	
	@Override	public void setDrawnAll(boolean val, boolean bFireEvent) {}
	//end region
}
