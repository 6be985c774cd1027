package app.group;

import java.awt.Color;
import algo.detection.RvAlgoCylinderDetection;
import app.appstate.RvAppState;
import util.orga.RvConfigurationManager;
import app.de.RvDE;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import object.obj3d.volumes.RvGenericCylinderItem;
import app.project.RvProject;
import app.appstate.RvSelectionManager;
import app.de.RvTransientData;
import util.RvSystemDef.SystemGroup;
import view.gen.RvPanelActionHelper.RvPanelMouseEvent.Type;
import java.util.List;

public class RvGroupStructure
{

	// app/appstate/RvAppState.java:2868: RvGroupStructureNode gsnode = structure.getGroupNodeById(group.id()); (+5)
	public RvGroupStructureNode getGroupNodeById(long a0) { return null; }
	// app/appstate/RvAppState.java:3827: concernedProject.getGroupStructure().fireEvent(RvDEItemEvent.Type.STRUCTURE_RESET, concernedProject.getGroupStructure().root(), false, null) (+8)
	public Object root() { return null; }
	// app/appstate/RvAppState.java:3871: newItemGroup.getRelatedGroupStructure().fireEvent(RvDEItemEvent.Type.GROUP_ADDED, newItemGroup.getGroupStructureNode(), false); (+9)
	public void fireEvent(Type a0, RvGroupStructureNode a1, boolean a2) { }
	// app/deitem/RvDEItem.java:713: return groupStructure.getItem(Integer.parseInt(idStr)); (+1)
	public Object getItem(int a0) { return null; }
	// app/deitem/RvDEItem.java:2145: m_itemGroup = m_project.getGroupStructure().getItemGroupById(m_itemGroupId); (+3)
	public Object getItemGroupById(long a0) { return null; }
	// app/deitem/RvDEItem.java:6045: updateModelOctreeLink(relatedGroupStructure.getModel3DOctree()); (+2)
	public void getModel3DOctree() { }
	// app/group/RvGroupBrowser.java:244: if(!groupStructure.moveGroupNode(gsnode,destGsNode,false)) (+4)
	public boolean moveGroupNode(RvGroupStructureNode a0, RvGroupStructureNode a1, boolean a2) { return false; }
	// app/group/RvGroupBrowser.java:527: groupStructure.createGroupStructureNode(groupName,0,(father != null) ? father.id() : 0L,null); (+5)
	public void createGroupStructureNode(String a0, int a1, long a2, Object a3) { }
	// app/deitem/RvDEItemGroup.java:1384: structure.fireEvent(e); (+3)
	public void fireEvent(RvGroupStructureEvent a0) { }
	// app/deitem/RvDEItemGroup.java:1394: structure.fireEvent(typeEvent, m_gsNode, bLightOperation, userData);
	public void fireEvent(Type a0, RvGroupStructureNode a1, boolean a2, Object a3) { }
	// app/deitem/RvDEItemGroup.java:2146: RvGroupStructure.setGroupColor(this, color, bFireEvent); (+1)
	public static void setGroupColor(RvDEItemGroup a0, Color a1, boolean a2) { }
	// app/deitem/RvDEItemGroup.java:2154: RvGroupStructure.setGroupTransparency(this, value, bPropagateToChildren);
	public static void setGroupTransparency(RvDEItemGroup a0, boolean a1, boolean a2) { }
	// app/deitem/RvDEItemGroup.java:2889: groupStructure.fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, activeGroup.getGroupStructureNode(), false, null); (+4)
	public void fireEvent(Type a0, RvGroupStructureNode a1, boolean a2, Object a3) { }
	// app/project/RvProject.java:1173: m_de.getGroupStructure().forAllItems(item -> {
	public Object forAllItems(Object /*lambda*/ a0) { return null; }
	// app/project/RvProject.java:1921: if (!bUpdateOnTheFly) getGroupStructure().fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, null, false, null); (+2)
	public Object fireEvent(Type a0, Object a1, boolean a2, Object a3) { return null; }
	// app/de/RvTransientData.java:269: RvGroupStructureNode fatherGroupNode = groupStructure.getGroupNodeById(fatherGroupId); (+2)
	public RvGroupStructureNode getGroupNodeById(int a0) { return null; }
	// app/de/RvDE.java:336: m_groupStructure.emptyMe();
	public void emptyMe() { }
	// app/de/RvDE.java:428: return m_groupStructure.nbGroups();
	public Object nbGroups() { return null; }
	// app/de/RvDE.java:433: return m_groupStructure.nbItems();
	public Object nbItems() { return null; }
	// app/de/RvDE.java:547: m_groupStructure.onIdChanged(item, previousId);
	public void onIdChanged(RvDEItem a0, int a1) { }
	// app/de/RvDE.java:568: m_groupStructure.onIdChanged(group, previousId);
	public void onIdChanged(RvDEItemGroup a0, int a1) { }
	// app/de/RvDE.java:643: RvConfigurationManager resultMgr = m_groupStructure.load(groupNodes, itemLst, root_group_MY_OBJECTS, systemGroups, activeGroupId);
	public RvConfigurationManager load(List<RvConfigurationManager> a0, List<RvDEItem> a1, RvDEItemGroup a2, SystemGroup[] a3, int a4) { return null; }
	// app/de/RvDE.java:690: RvDEItemGroup activeGroup = activeGroupId == 0 ? rootNode_OBJECTS.getItemGroup() : m_groupStructure.getItemGroupById(activeGroupId);
	public Object getItemGroupById(int a0) { return null; }
	// app/de/RvDE.java:749: m_groupStructure.processAddItemAsIs_inDEItemGroup_DUM(item, group);
	public void processAddItemAsIs_inDEItemGroup_DUM(RvDEItem a0, RvDEItemGroup a1) { }
	// app/de/RvDE.java:908: RvGroupStructureNode gsNode = m_groupStructure.processAddGroup(thisGroup, fatherGroupNode);
	public RvGroupStructureNode processAddGroup(RvDEItemGroup a0, RvGroupStructureNode a1) { return null; }
	// app/de/RvDE.java:1011: return m_groupStructure.getFirstGroupNodeByName(groupName, false); (+2)
	public Object getFirstGroupNodeByName(String a0, boolean a1) { return null; }
	// app/de/RvDE.java:1014: return m_groupStructure.getFirstGroupNodeBySystemId(systemGroupId);
	public Object getFirstGroupNodeBySystemId(int a0) { return null; }
	// app/de/RvDE.java:1145: concernedGroupStructure.resetHardModelOctree(); (+1)
	public void resetHardModelOctree() { }
	// app/de/RvDE.java:1150: RvGroupStructureNode commonAncestor = concernedGroupStructure.getCommonAncestor(relatedGroupNodes);
	public RvGroupStructureNode getCommonAncestor(List<RvGroupStructureNode> a0) { return null; }
	// app/de/RvDE.java:1163: m_groupStructure.recalculateInnerFields();
	public void recalculateInnerFields() { }
	// app/de/RvDE.java:1168: return m_groupStructure.getItemsOfType(classId);
	public Object getItemsOfType(int a0) { return null; }
	// app/de/RvDE.java:1602: struct.fireEvent(RvDEItemEvent.Type.ITEM_ADDED, destGsNode, false, item); (+1)
	public void fireEvent(Type a0, RvGroupStructureNode a1, boolean a2, RvDEItem a3) { }
	// algo/detection/RvAlgoCylinderDetection.java:1052: GS.fireEvent(RvDEItemEvent.Type.ITEM_ADDED, parentGsNode, false, itemPropositionInDestProject); (+1)
	public void fireEvent(Type a0, RvGroupStructureNode a1, boolean a2, RvGenericCylinderItem a3) { }
	// app/appstate/RvSelectionManager.java:1846: setSelectedProject(grpStructure.getRelatedProject()); (+1)
	public void getRelatedProject() { }
}
