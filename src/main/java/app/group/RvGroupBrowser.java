/*
 * Shows the project's group structure as a sortable tree table and keeps it in step with the rest
 * of the application. Drag and drop moves items and groups between groups of one project, or
 * copies them into another project. Group structure, project and selection events either rebuild
 * the table through synchronizeHard or only repaint it. The m_isActionInitiator flag is raised
 * around operations this browser starts, so the group events they cause do not make it resync
 * itself. Creating and deleting groups is handed to the group structure and to the application
 * state.
 */
package app.group;

import app.RvEvent;
import app.RvGenericEvent;
import app.appstate.RvAppState;
import app.appstate.RvSelectionEvent;
import app.appstate.RvSelectionListener;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.project.RvProjectListener;
import app.project.RvProjectManager;

import io.project.IRvProject;

import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.jdesktop.swingx.treetable.TreeTableNode;

import util.components.RvComponentTextField;
import util.components.RvIconHelper;
import util.components.filterbox.RvStructureFilterListener;
import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTable;
import util.components.treeTable.RvTreeTableCustomRenderer;
import util.components.treeTable.RvTreeTableGroupCustomRenderer;
import util.components.treeTable.RvTreeTableModel;
import util.components.treeTable.RvTreeTableNode;
import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

public class RvGroupBrowser extends RvTreeTable implements RvGroupStructureListener, RvStructureFilterListener,ActionListener, RvProjectListener, RvSelectionListener
{
	
	/**
	 * Column descriptions for the default table. Each entry gives a header, the field read from
	 * the user object (getAttribute#attribute, optionally followed by #date format) and a width.
	 * The first column also names the customGroup renderer that getCustomRenderer builds.
	 */
	public static final String defaultGroupBrowserTableStructure[] = {
								"header: Nom, \t\t\tfield: getAttribute#name, \t\t\t\t\t\t\t\t\t\t\t\t\t\t\twidth: 150, \trenderer: customGroup",
	        					"header: Type, \t\t\tfield: type,\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\twidth: 50",
								"header: Modifi\u00e9 le, \tfield: getAttribute#dateLastModifiedString#dd.MM.yyyy HH:mm, \twidth: 50",
								"header: Cr\u00e9\u00e9 le, \t\tfield: getAttribute#dateCreationString#dd.MM.yyyy HH:mm, \t\t\twidth: 50"
	};
	
	/**
	 * Table-wide options; typeFieldName names the field that also drives the title icons below.
	 */
	public static final String defaultGroupBrowserTableParameters = "rowHeight: 20, sortable: true, typeFieldName: type";
	
	/**
	 * Icon mapping for the type field, given as type=icon pairs separated by #. Most pairs map a
	 * type to its own name, but "Ligne" maps to the Polyline icon.
	 */
	public static final String defaultGroupTableTitleRendererDescription = "iconField: type, iconManager: Snapshot=Snapshot#3D structure=3D structure#Horizontal segment=Horizontal segment#Polyline=Polyline#Segment=Segment#Vertical segment=Vertical segment#Annotation 3D=Annotation 3D#Point=Point#Photo=Photo#Horizontal rectangle=Horizontal rectangle#Polygon=Polygon#Rectangle=Rectangle#Vertical rectangle=Vertical rectangle#Cylinder=Cylinder#Point cloud=Point cloud#Sphere=Sphere#Circular torus=Circular torus#Ligne=Polyline#Cube=Cube#Cone=Cone#Dish=Dish#Portion sphere=Portion sphere#Mesh=Mesh#Pyramid=Pyramid#Extruded polygon=Extruded polygon#Trihedron=Trihedron#Rectangular torus=Rectangular torus";
	
	/**
	 * Conditions offered by the filter box. Each gives the header, the field filtered, the
	 * comparison operator and how the typed value is parsed.
	 */
	public static final String[] defaultGroupBrowserFilterConditions = {
													"header: Nom, \t\t\t\t\tfield: name,\t\t\t\toperator: CONTAINS, \t\tvalueType: STRING",						
													"header: id, \t\t\t\t\tfield: id,\t\t\t\t\toperator: EQUALS, \t\t\tvalueType: NUMBER",
													"header: Commentaires, \t\t\tfield: comments,\t\t\toperator: CONTAINS, \t\tvalueType: STRING",
													"header: Type, \t\t\t\t\tfield: type,\t\t\t\toperator: CONTAINS, \t\tvalueType: STRING"
	};
	
	/**
	 * Fields preselected in the filter box; both must match field names used in
	 * defaultGroupBrowserFilterConditions.
	 */
	public static final String[] defaultSelectedFilters = { 
															"name",
															"comments",
	};
	
	/**
	 * Used to check create mode and to run the two-step delete operations.
	 */
	private RvAppState m_appState = null;
	
	/**
	 * True while this browser is itself changing groups or the selection. Every case of
	 * onEventGroup returns early while it is set, so changes this browser started do not trigger
	 * another rebuild.
	 */
	private boolean m_isActionInitiator = false;

	public void setActionInitiator(boolean val){m_isActionInitiator = val;}
 	public boolean isActionInitiator(){return m_isActionInitiator;}
 	

 	
	// ctor
	public RvGroupBrowser(RvAppState appState,
						RvTreeTableModel aModel,
						RvConfigurationManager resourceManager,
						boolean bSortable,
						int tableRowHeight,
						RvConfigurationManager columnRendererLinkManager,
						RvConfigurationManager columnWidthManager,
						ArrayList<RvConfigurationManager> tableTitleRenderer,
						RvConfigurationManager rendererManager)
	{
		// All rendering, sorting and sizing configuration goes to RvTreeTable; only the
		// application state is kept here.
		super(aModel,
				resourceManager,
				bSortable,
				tableRowHeight,
				columnRendererLinkManager,
				columnWidthManager,
				tableTitleRenderer,
				rendererManager);
		
		m_appState = appState;	
	}

	/**
	 * A drag is allowed only when the superclass allows it and the selected row holds either an
	 * unlocked item or a group. That group must not be the default group and must allow operation
	 * code 1. Any other component type gives false.
	 */
	public boolean testEnableDrag()
	{
		if(!super.testEnableDrag())return false;
		
		boolean bEnableDrag = false;
		RvTreeTableNode dragNode = getSelectedNode();
		RvTreeTableUserObject userObj = dragNode.getTreeTableUserObject();
		IRvTreeTableComponent selectedData = userObj.getTreeTableComponent();
		if(selectedData instanceof RvDEItem)
		{
			bEnableDrag = !((RvDEItem)selectedData).isLocked();
		}
		else if(selectedData instanceof RvGroupStructureNode)
		{
			RvGroupStructureNode grpNode = (RvGroupStructureNode)selectedData;
			RvDEItemGroup grp = grpNode.getItemGroup();
			if((!grp.isDefaultGroup()) && grp.allowsOperation(1))bEnableDrag = true;
		}
		return bEnableDrag;
	}
	
	/**
	 * The destination component is looked up in the model's structure, and that entry's getMe()
	 * component becomes the destination group node. The cast requires that component to be an
	 * RvGroupStructureNode.
	 */
	@Override
	protected boolean applyDrop(DropTargetDropEvent e,TreePath destinationPath,RvTreeTableNode selectedTTNode)
	{
		RvTreeTableNode destTTNode = (RvTreeTableNode)destinationPath.getLastPathComponent();
		RvTreeTableUserObject destTTUO = (RvTreeTableUserObject)destTTNode.getUserObject();
		RvTreeTableModel model = getRvTreeTableModel();		
		RvTreeTableUserObjectStructure destTTUOStruct = model.structure().getByUserData(destTTUO.getTreeTableComponent());
		
		// si depose sur un element de structure de groupe ou un groupe
		RvTreeTableUserObject selectedTTUO = (RvTreeTableUserObject)selectedTTNode.getUserObject();
		IRvTreeTableComponent selectedData = selectedTTUO.getTreeTableComponent();
		RvGroupStructureNode destGsNode = (RvGroupStructureNode)destTTUOStruct.getMe().getTreeTableComponent();
		return dropData(e,destTTUO,selectedData,destGsNode);
	}
	
	/**
	 * Runs after a drop and rebuilds the whole table, whatever the drop did.
	 */
	@Override
	protected void updateBrowser(DropTargetDropEvent e,TreePath destinationPath,RvTreeTableNode selectedTTNode)
	throws UnsupportedFlavorException, IOException
	{
		synchronizeHard();
	}
	
	/**
	 * Dispatches on the dragged component's type; any other type changes nothing and still returns
	 * true. The failing branches either never raise the initiator flag or lower it themselves, so
	 * the flag is false on every return.
	 */
	protected boolean dropData(DropTargetDropEvent e,RvTreeTableUserObject destTTUO,IRvTreeTableComponent selectedData, RvGroupStructureNode destGsNode)
	{
		if(selectedData instanceof RvDEItem)
		{
			if(!dropItem(e,destTTUO,(RvDEItem)selectedData, destGsNode)){return false;}
		}
		else if(selectedData instanceof RvGroupStructureNode)
		{
			if(!dropGroup(e,(RvGroupStructureNode)selectedData,destGsNode))return false;
		}
		setActionInitiator(false);
		return true;
	}
	
	/**
	 * A null destination group skips both the permission check and the date update. A group that
	 * refuses operation code 8 rejects the drop before the flag is raised. The flag is raised
	 * before the change, so the group events it fires are ignored.
	 */
	protected boolean dropItem(DropTargetDropEvent e,RvTreeTableUserObject destTTUO,RvDEItem item,RvGroupStructureNode destGsNode )
	{
		RvDEItemGroup destGrp = destGsNode.getItemGroup();
		if((destGrp != null) && (!destGrp.allowsOperation(8)))
		{
			e.rejectDrop();
			return false;
		}
		
		setActionInitiator(true);
		
		long groupid = 0;
		try
		{
			// A missing or non-Long "id" throws here; groupid then stays 0 and the failure is only
			// logged at debug level.
			groupid = (Long)destTTUO.getFieldValue("id");
		}
		catch(Exception e1)
		{
			Rvlog.logger.debug(Rvlog.toString(e1));
		}
		
		// Projects are compared by reference. An item from another project is copied into the
		// destination group, while one from the same project is moved by rewriting its GROUP
		// property.
		if(item.getRelatedProject() != destGsNode.getRelatedProject())
		{
			// copie
			RvDE.copyItem(item, destGsNode,null);
		}
		else
		{
			Date currDate = new Date();
			item.setDateModified(currDate,true);				
			item.setValue(RvDEItem.ItemProperty.GROUP,groupid,true);
		}
		
		// The destination group's modification date is updated after both the copy and the move.
		if(destGrp != null) destGrp.setDateModified(new Date(),true);
		
		return true;
	}
	
	/**
	 * A group from another project is copied together with its content. In the same project the
	 * node is moved within the structure, and if moveGroupNode refuses, the flag is lowered and
	 * the drop is rejected so the drag source sees the failure.
	 */
	protected boolean dropGroup(DropTargetDropEvent e,RvGroupStructureNode gsnode,RvGroupStructureNode destGsNode)
	{
		setActionInitiator(true);
		if(gsnode.getRelatedProject() != destGsNode.getRelatedProject())
		{
			// copie
			RvDE.copyGroup(gsnode, destGsNode, true, null,true);
		}
		else
		{
			RvGroupStructure groupStructure = destGsNode.structure();
			if(!groupStructure.moveGroupNode(gsnode,destGsNode,false))
			{
				setActionInitiator(false);
				e.rejectDrop();
				return false;
			}
		}

		return true;
	}
	
	/*
	 * => suit modification de groupes
	 */
	public void onEventGroup(RvGroupStructureEvent e)
	{
		try
		{
			// Structural changes rebuild the table with synchronizeHard; cosmetic ones only
			// repaint, deferred onto the Swing event thread with invokeLater. Every case first
			// returns when this browser started the change.
			switch(e.type())
			{
				// Item events that carry no item are ignored.
				case ITEM_ADDED:
				{			
					if(isActionInitiator())return;							
					RvDEItem item = e.item();
					if(item == null)return;
					
					// sync globale							
					synchronizeHard();
					break;
				}
				case ITEM_MOVED:
				{			
					if(isActionInitiator())return;							
					RvDEItem item = e.item();
					if(item == null)return;
					synchronizeHard();
					break;
				}
				case ITEM_REMOVED:
				{			
					if(isActionInitiator())return;							
					RvDEItem item = e.item();
					if(item == null)return;
					
					// sync globale							
					synchronizeHard();
					break;
				}
				// These three event types share one handler, and each needs a group structure node
				// to trigger the rebuild.
				case GROUP_ACTIVE_MODIFIED:
				case STRUCTURE_RESET:
				case STRUCTURE_MODIFIED:
				{			
					if(isActionInitiator())return;							
					RvGroupStructureNode gsnode = e.getGroupStructureNode();
					if(gsnode == null)return;
					
					// sync globale							
					synchronizeHard();
					break;
				}
				case GROUP_ADDED:
				{			
					if(isActionInitiator())return;						
					RvGroupStructureNode gsnode = e.getGroupStructureNode();
					if(gsnode == null)return;
					RvDEItemGroup grp = gsnode.getItemGroup();
					
					try
					{
						// A rebuild failure here is logged only at debug level and handling stops,
						// rather than reaching the outer error-level catch.
						synchronizeHard();						}
					catch(Exception e1)
					{
						Rvlog.logger.debug(Rvlog.toString(e1));
					}
					break;
				}
				case GROUP_REMOVED:
				{			
					if(isActionInitiator())return;							
					RvGroupStructureNode gsnode = e.getGroupStructureNode();
					if(gsnode == null)return;
					
					// sync						
					synchronizeHard();							
					break;
				}
				// Skipped only when both the group list and the item list are null or empty;
				// either one alone is enough to rebuild.
				case GROUPS_REMOVED:
				{			
					if(isActionInitiator())return;							
					List<RvDEItemGroup> groups = e.getConcernedGroups();
					List<RvDEItem> items = e.getConcernedItems();
					if(RvUtil.isNullOrEmpty(groups) && RvUtil.isNullOrEmpty(items))return;
					
					// sync globale							
					synchronizeHard();
					break;
				}
				case GROUP_MODIFIED:
				{			
					if(isActionInitiator())return;							
					RvGroupStructureNode gsnode = e.getGroupStructureNode();
					if(gsnode == null)return;
					// A light modification only schedules a repaint and returns before the full
					// rebuild.
					if(e.isLightOperation())
					{
						SwingUtilities.invokeLater(new Runnable(){
							public void run()
							{
								repaint();
							}
						});
						return;
					}
														
					// sync globale							
					synchronizeHard();
					break;
				}
				// Unlike GROUP_MODIFIED, no group node is needed here before the repaint.
				case GROUP_MODIFIED_LIGHT:
					if(isActionInitiator())return;		
					SwingUtilities.invokeLater(new Runnable(){
						public void run()
						{
							repaint();
						}
					});
					break;
				case METADATA_SET_MODIFIED:
				case ITEM_MODIFIED:					
					if(isActionInitiator())return;		
					SwingUtilities.invokeLater(new Runnable(){
						public void run()
						{
							repaint();
						}
					});
					break;
				// Colour changes revalidate and repaint at once on the calling thread instead of
				// through invokeLater.
				case GROUP_COLOR_MODIFIED:
					if(isActionInitiator())return;		
					revalidate();
					repaint();
			}
		}
		catch(Exception e1)
		{
			// Exceptions from any case are logged here and not passed back to whoever fired the
			// event.
			Rvlog.logger.error("error in onEventGroup");
			Rvlog.logger.error(Rvlog.toString(e1));
		}
	}	
	
	/**
	 * Collapses every descendant first, then the node itself. It scrolls so the node's path and
	 * the selected row stay visible. A node with no table row only has its descendants collapsed.
	 */
	public void collapse(RvGroupStructureNode node)
	{				
		RvTreeTableModel model =  getRvTreeTableModel();
		RvTreeTableNode ttnode = model.getTreeTableComponentNode(node,null);
		collapseChildren(node);
		if(ttnode != null)
		{
			TreeTableNode[] pathToRoot =  model.getPathToRoot(ttnode);
			TreePath path = new TreePath(pathToRoot);
			collapsePath(path);					
			scrollPathToVisible(path);
			scrollCellToVisible(getSelectedRow(),0);
		}
	}
	
	/**
	 * Recurses before collapsing each child, so the deepest groups collapse first and every parent
	 * collapses after its own subtree. A null children list ends the recursion.
	 */
	public void collapseChildren(RvGroupStructureNode gsnode)	
	{
		if(gsnode.children() == null)return;
		for(RvGroupStructureNode child : gsnode.children())
		{
			collapseChildren(child);
			RvTreeTableModel model =  getRvTreeTableModel();
			RvTreeTableNode ttnode = model.getTreeTableComponentNode(child,null);			
			if(ttnode != null)
			{
				TreeTableNode[] pathToRoot =  model.getPathToRoot(ttnode);
				TreePath path = new TreePath(pathToRoot);
				collapsePath(path);					
				scrollPathToVisible(path);
				scrollCellToVisible(getSelectedRow(),0);
			}
		}
	}
	
	/*
	 * => propage la selection du browseur vers l'application
	 */
	public void valueChanged(TreeSelectionEvent e)
	{
		// The lead path and node are stored in inherited fields, which processNewGroupCreation and
		// processSelectedElementDeletion read later. A null path clears both fields and notifies
		// nobody.
		m_selectedTreePath = e.getNewLeadSelectionPath();
		if (m_selectedTreePath == null)
		{
			m_selectedNode = null;
			return;
		}
		m_selectedNode = (RvTreeTableNode)m_selectedTreePath.getLastPathComponent();
		
								
		RvTreeTableUserObject userObject = m_selectedNode.getTreeTableUserObject();
		IRvTreeTableComponent data = userObject.getTreeTableComponent();
		if(data == null)return;
		
		// The flag is held while the selection manager handles the component, so any group events
		// raised during that call are ignored by onEventGroup.
		setActionInitiator(true);
		RvSelectionManager.getCurrent().onComponentSelected(data);
		setActionInitiator(false);
	}
	
	/**
	 * Only NEW_GROUP_COMMAND is handled; other commands are ignored. It opens a text field holding
	 * a suggested name: with a last group id of 12 the field shows "Groupe 13". The text field is
	 * also given the method name "processNewGroupCreation".
	 */
	public void actionPerformed(ActionEvent e)
	{
		String actionCommand = e.getActionCommand();
		
		//////////////////////////
		// creation de groupe
		//////////////////////////		
		if("NEW_GROUP_COMMAND".equals(actionCommand))
		{						
			IRvProject activeProject = RvSelectionManager.getActiveProject();
			RvDE activeDE = activeProject.getDE();
			int currMaxId = activeDE.getDBGroupLastId_forUserPurpose();
			
			RvComponentTextField textField = new RvComponentTextField(this,
																	null,
																	"processNewGroupCreation",
																	100,
																	0,
																	"Groupe " + String.valueOf(currMaxId + 1),			//valeur par defaut du TextField																	
																	20,
																	300,
																	20,
																	true);
			textField.setVisible(true);
			return;
		}
	}
	
	/**
	 * The name is the prefix plus the last group id plus one, so prefix "Groupe " with last id 12
	 * gives "Groupe 13". The new group goes under the default group, unless the selected row is a
	 * group that allows operation code 4.
	 */
	public void processNewGroupCreation(String groupPrefix,IRvProject project)	
	{
		int currMaxId = project.getDE().getDBGroupLastId_forUserPurpose();
		String groupName = groupPrefix + (currMaxId + 1);
		
		// determination du groupe pere
		RvDEItemGroup defaultGroup = project.getDE().getDefaultGroup();		
		RvDEItemGroup father = defaultGroup; // par defaut
		
		if(m_selectedTreePath != null)
		{
			RvTreeTableNode currNode = (RvTreeTableNode)m_selectedTreePath.getLastPathComponent();	
			RvTreeTableUserObject userObject = currNode.getTreeTableUserObject();
			IRvTreeTableComponent data = userObject.getTreeTableComponent();
			if(data instanceof RvGroupStructureNode)
			{
				RvDEItemGroup grp = ((RvGroupStructureNode)data).getItemGroup();
				if((grp != null) && (grp.allowsOperation(4)))
				{
					father = ((RvGroupStructureNode)data).getItemGroup();
				}
			}			
		}
		
		// The structure is always reached through the default group. The parent id falls back to
		// 0L when there is no father group.
		RvGroupStructure groupStructure = defaultGroup.getRelatedGroupStructure();
		groupStructure.createGroupStructureNode(groupName,0,(father != null) ? father.id() : 0L,null);		
	}
		
	/**
	 * Does nothing without a selected row or while the application is in create mode. Each
	 * deletion has two steps: the BEFORE_ operation returns a Boolean confirmation, and the actual
	 * operation runs only when it is true.
	 */
	public void processSelectedElementDeletion()
	{
		if(m_selectedTreePath == null)return;
		if(m_appState.createMode())return;
		boolean bConfirm = false;
		RvTreeTableNode currNode = (RvTreeTableNode)m_selectedTreePath.getLastPathComponent();	
		RvTreeTableUserObject userObject = currNode.getTreeTableUserObject();
		
		IRvTreeTableComponent data = userObject.getTreeTableComponent();
		if(data == null)return;
		if(data instanceof RvDEItem)
		{
			List<RvDEItem> selectedItems = new ArrayList<RvDEItem>();			
			selectedItems.add((RvDEItem)data);
	
			String mode = "";
			if(selectedItems.size() == 1)
			{
				RvDEItem item = selectedItems.get(0);
				// VERTEX mode deletes only the selected vertex. For example, a 4-vertex item that
				// is not point-like with vertex 2 selected goes to VERTEX. A single-vertex or
				// point-like item, or one with no selected vertex (-1), is deleted whole.
				if(item.selectedVertexIndex() != -1)
				{
					if((item.nbVertices() != 1) && (!item.isPointLike()))
					{
						mode = "VERTEX";
					}
					else
					{
						mode = "ITEM";
					}
				}
				else
				{
					mode = "ITEM";
				}
			}
			else
			{
				mode = "ITEM";
			}
				
			if(mode.equals("VERTEX"))
			{			
				bConfirm = (Boolean)m_appState.processChangeInApplication(RvAppState.OperationType.BEFORE_DELETE_VERTEX,selectedItems.get(0));
				
				if(bConfirm)m_appState.processChangeInApplication(RvAppState.OperationType.AFTER_DELETE_VERTEX,selectedItems.get(0));
			}
			else
			{						
				bConfirm = (Boolean)m_appState.processChangeInApplication(RvAppState.OperationType.BEFORE_DELETE_ITEMS,selectedItems);
				
				if(bConfirm)m_appState.processChangeInApplication(RvAppState.OperationType.DELETE_ITEMS,selectedItems);
			}
		}
		else if (data instanceof RvGroupStructureNode)
		{
			Rvlog.logger.debug("RvGroupStructure::processSelectedElementDeletion => group node");
			
			RvGroupStructureNode grpNode = null;
			if(data instanceof RvGroupStructureNode)
			{
				grpNode = (RvGroupStructureNode)data;
			}
			else
			{
				return;
			}
			
			// The group node and a FORCE DELETION value of false travel to both group-deletion
			// steps in one configuration manager.
			RvConfigurationManager mgr = new RvConfigurationManager();
			mgr.setConfigurationItem("GROUP NODE",grpNode);
			mgr.setConfigurationItem("FORCE DELETION",false);
			
			bConfirm = (Boolean)m_appState.processChangeInApplication(RvAppState.OperationType.BEFORE_DELETE_ITEM_GROUP,mgr);

			if(bConfirm)m_appState.processChangeInApplication(RvAppState.OperationType.DELETE_ITEM_GROUP_TMP,mgr);						
		}		
	}
	
	/**
	 * Clears the application-wide selection before filtering runs; nothing happens when there is
	 * no current selection manager.
	 */
	@Override
	public void actionToPerformBeforeFilter()
	{
		if(RvSelectionManager.getCurrent() != null)RvSelectionManager.getCurrent().deselectAllElements();
	}

	/**
	 * "customGroup", compared ignoring case, gets a group renderer with a 16-pixel icon from the
	 * "Point" resource, which defaults to icons/treetable/point. Without a resource manager the
	 * icon is null. Any other type gets the plain custom renderer.
	 */
	@Override
	protected RvTreeTableCustomRenderer getCustomRenderer(RvConfigurationManager iconManagerMtx,RvConfigurationManager resourceManager,String customType,String concernedFldName,List<String> iconOrders)
	{
		RvTreeTableCustomRenderer treeTableCellRenderer;
		if("customGroup".equalsIgnoreCase(customType))
		{
			ImageIcon groupIcon = null;			
			if(resourceManager != null)groupIcon = RvIconHelper.setImageIcon("", resourceManager.getString("Point","icons/treetable/point"), 16);					
			treeTableCellRenderer = new RvTreeTableGroupCustomRenderer(this,iconManagerMtx,iconOrders,concernedFldName,groupIcon,500);					
		}
		else
		{
			treeTableCellRenderer = new RvTreeTableCustomRenderer(this,iconManagerMtx,iconOrders,concernedFldName,500);
		}
		return treeTableCellRenderer;
	}
		
	/**
	 * Returns the group-structure user object structure of the current project manager, or null
	 * when there is none.
	 */
	protected RvTreeTableUserObjectStructure getTTUOS()
	{
		RvProjectManager projectManager = RvProjectManager.getCurrent();
		if(projectManager == null)return null;
		return projectManager.getTreeTableUserObjectStructure(IRvProject.TreeTableType.GROUP_STRUCTURE);
	}


	
	/**
	 * Builds a task that reselects the application's current selection in this table. Assigning
	 * the item after the group means a selected item wins over a selected group. When neither has
	 * a table row, the table selection is cleared.
	 */
	protected Runnable updateSelectionPathFunction()
	{		
		return () -> {
			
			TreeSelectionModel selectionModel = getTreeSelectionModel();
			if(selectionModel == null)return;
			// The finally block lowers the flag even if the lookup or selection throws, so group
			// events are not ignored afterwards.
			setActionInitiator(true);
			try
			{
				RvTreeTableModel model = getRvTreeTableModel();
				
				//
				// reselection des nodes en cours 
				//
				RvDEItem selectedItem = RvSelectionManager.getSelectedItem();
				RvDEItemGroup selectedItemGroup = RvSelectionManager.getSelectedGroup();
				RvTreeTableNode concernedTreeTableNode = null;
				if(selectedItemGroup != null)concernedTreeTableNode = model.getTreeTableComponentNode(selectedItemGroup.getGroupStructureNode(),null); // le noeud d'un groupe
				if(selectedItem != null)concernedTreeTableNode = model.getTreeTableComponentNode(selectedItem,null);			

				if(concernedTreeTableNode != null)
				{
					Rvlog.logger.debug("end of sync : selecting "+selectedItem+" "+selectedItemGroup);
					TreeTableNode[] pathToRoot =  model.getPathToRoot(concernedTreeTableNode);
					TreePath path = new TreePath(pathToRoot);
					try
					{
						// A failing setSelectionPath is logged, and the path is still expanded and
						// centred.
						selectionModel.setSelectionPath(path);						}
					catch(Exception e1)
					{
						Rvlog.logger.error("error in synchronizeHard on after");
						Rvlog.logger.error(Rvlog.toString(e1));
					}

					expandPath(path);
					scrollToCenter(getSelectedRow(),getSelectedColumn());							
				}
				else
				{
					selectionModel.clearSelection();
				}
			}
			finally
			{
				setActionInitiator(false);
			}
		};
	}

	/**
	 * Adding, removing and updating projects need no action here. Unloading or loading projects
	 * rebuilds the table, and a change of active project only repaints.
	 */
	@Override
	public void projectAdded(RvEvent e)
	{}	
	
	@Override
	public void projectRemoved(RvEvent e)
	{}
	
	@Override
	public void projectUpdated(RvGenericEvent e)
	{}
		
	@Override
	public void projectUnloaded(RvGenericEvent e)
	{
		// sync
		synchronizeHard();
	}	
	
	@Override
	public void projectIsActiveModified(RvEvent e)
	{
		revalidate();
		repaint();
	}
	
	@Override
	public void projectsLoaded(RvGenericEvent e)
	{
		// sync
		synchronizeHard();
	}	
	
	// RvSelectionListener
	@Override
	public void onEventSelection(RvSelectionEvent event)
	{
		RvSelectionEvent.SelectionEventType type = event.type();
		RvGroupBrowser thisBrowser = this;
		switch(type)
		{				
			case SELECTION_CHANGED:
				acknowledgeSelectionModification(event,thisBrowser,null,null);
				break;
			default:
				break;
		}
	}	
	
	/**
	 * Shared with other tree tables. It builds the list of components to select: the nodes of the
	 * selected groups first, then the selected items. Items are kept only if their class id is in
	 * restrictedToTheseClassIds when that list is non-empty; with restriction [3], items of class
	 * 3 and 5 give only the class 3 item. When both selections are empty, null is passed on.
	 */
	public static void acknowledgeSelectionModification(RvSelectionEvent event,RvTreeTable treeTableWithItems,List<Integer> restrictedToTheseClassIds,String fieldName)
	{
		if((treeTableWithItems == null) || (event == null))return;

		// tout ce qu'il y a de selectionne dans la vue courante
		Collection<RvDEItem> currentlySelectedItems = event.getCurrentItems();
	
        Collection<RvDEItemGroup> currentlySelectedGroups = event.getCurrentGroups();
        
        List<IRvTreeTableComponent> elemsCurrentlySelected = null;

		// determination de ce qui doit etre reellement visible dans
		// ce browseur
        if(!RvUtil.isNullOrEmpty(currentlySelectedGroups))
        {
        	if(elemsCurrentlySelected == null)elemsCurrentlySelected = new ArrayList<IRvTreeTableComponent>();
        	
        	for(RvDEItemGroup group : currentlySelectedGroups)
			{
        		elemsCurrentlySelected.add(group.getGroupStructureNode());
			}
        }
        
		if(!RvUtil.isNullOrEmpty(currentlySelectedItems))
		{
			if(elemsCurrentlySelected == null)elemsCurrentlySelected = new ArrayList<IRvTreeTableComponent>();
			
			if(!RvUtil.isNullOrEmpty(restrictedToTheseClassIds))
			{
				for(RvDEItem item : currentlySelectedItems)
				{
					if(restrictedToTheseClassIds.contains(item.classId()))
					{
						elemsCurrentlySelected.add(item);
					}
				}
			}
			else
			{
				elemsCurrentlySelected.addAll(currentlySelectedItems);				
			}
		}
		treeTableWithItems.acknowledgeSelectionModification(elemsCurrentlySelected,fieldName);
	}
}
