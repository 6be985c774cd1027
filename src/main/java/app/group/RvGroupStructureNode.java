package app.group;

import java.awt.Color;
import java.util.Date;
import org.jogamp.java3d.Group;
import IO.ImportListingPoint;
import external.MySurveyAppState_Connected;
import app.appstate.RvAppState;
import util.orga.RvConfigurationManager;
import app.de.RvDE;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import database.RvDatabaseManager;
import IO.rvm.RvIoAtt;
import IO.rvm.RvIoGroup;
import io.RvLoader;
import util.orga.RvMessageManager;
import util.orga.RvMetadataSet;
import app.project.RvProject;
import app.de.RvTransiantDataManager;
import app.de.RvTransientData;
import util.components.treeTable.RvTreeTableGroupCustomRenderer;
import util.logging.Rvlog;

public class RvGroupStructureNode
{

	// app/appstate/RvAppState.java:2914: RvDEItemGroup thisGroup = groupNode.getItemGroup(); (+75)
	public RvDEItemGroup getItemGroup() { return null; }
	// app/de/RvDEElement.java:1427: root.forAllChildren(group -> {
	public Object forAllChildren(Object /*lambda*/ a0) { return null; }
	// app/deitem/RvDEItem.java:691: String path = myGsNode.pathRelativeTo(rootGsNode); (+3)
	public String pathRelativeTo(RvGroupStructureNode a0) { return null; }
	// app/deitem/RvDEItem.java:1311: return gsnode != null ? gsnode.pathRelativeToOperationalRoot() : ""; (+1)
	public Object pathRelativeToOperationalRoot() { return null; }
	// app/deitem/RvDEItem.java:2040: String sPath = node == null ? "NULL" : node.path();
	public Object path() { return null; }
	// app/deitem/RvDEItem.java:7087: grpDest.getGroupStructureNode().structure() (+15)
	public Object structure() { return null; }
	// app/group/RvGroupBrowser.java:214: if(item.getRelatedProject() != destGsNode.getRelatedProject()) (+18)
	public boolean getRelatedProject() { return false; }
	// app/group/RvGroupBrowser.java:422: if(gsnode.children() == null)return; (+6)
	public boolean children() { return false; }
	// app/deitem/RvDEItemGroup.java:673: return getGroupStructureNode().getContextualMenuItems(fromThisComponent);
	public Object getContextualMenuItems(Object a0) { return null; }
	// app/deitem/RvDEItemGroup.java:2665: gsnode.setGroup(this); (+1)
	public void setGroup(RvDEItemGroup a0) { }
	// app/deitem/RvDEItemGroup.java:3441: gsNode = RvGroupStructureNode.createOrUpdateGroup(existingGroup, groupInfo, appState, imposedName, dataSet, col, nodeStructParent
	public static Object createOrUpdateGroup(RvDEItemGroup a0, RvConfigurationManager a1, RvAppState a2, String a3, RvMetadataSet a4, Color a5, RvGroupStructureNode a6, boolean a7, boolean a8, RvMessageManager a9) { return null; }
	// app/deitem/RvDEItemGroup.java:4555: gs.unlock(); (+1)
	public void unlock() { }
	// app/deitem/RvDEItemGroup.java:4559: gs.lock(); (+1)
	public void lock() { }
	// app/project/RvProject.java:1854: RvGroupStructureNode highestLevelGroupNode = RvGroupStructureNode.createGroup(appState, rootGroupName, fatherGroupNode, true, false, now); (+1)
	public static RvGroupStructureNode createGroup(RvAppState a0, String a1, RvGroupStructureNode a2, boolean a3, boolean a4, Date a5) { return null; }
	// app/de/RvTransientData.java:559: rootNode.forAllGroupsRecursiveIncludingMe(g ->
	public Object forAllGroupsRecursiveIncludingMe(Object /*lambda*/ a0) { return null; }
	// app/de/RvTransientData.java:622: rootNode.forAllGroupsRecursiveIncludingMe(g -> (+1)
	public Object forAllGroupsRecursiveIncludingMe(Object /*lambda*/ a0) { return null; }
	// app/de/RvDE.java:882: RvGroupStructureNode child = currNode.getFirstChildByName(childName, null);
	public RvGroupStructureNode getFirstChildByName(String a0, Object a1) { return null; }
	// app/de/RvDE.java:1266: RvGroupStructureNode activeGrpNodeChild = groupNode.getActiveGroupChildNode();
	public RvGroupStructureNode getActiveGroupChildNode() { return null; }
	// app/de/RvDE.java:1328: groupNode.removeAll(bForceDeletion, bAlsoForceSystemGroupDeletion);
	public void removeAll(boolean a0, boolean a1) { }
	// app/de/RvDE.java:1360: RvGroupStructureNode parent = groupNode.parent(); (+3)
	public RvGroupStructureNode parent() { return null; }
	// app/de/RvDE.java:1361: parent.removeChild(groupNode);
	public void removeChild(RvGroupStructureNode a0) { }
	// app/de/RvTransiantDataManager.java:606: Rvlog.logger.error("Copy Group : function returned null on copy of group : " + nodeGroupTrans.name()); (+2)
	public Object name() { return null; }
	// database/RvDatabaseManager.java:1742: RvDE concernedDE = (gsNode != null ? gsNode.relatedDE(): null);
	public Object relatedDE() { return null; }
	// IO/RvLoader.java:1031: gsNode.forAllItemsRecursive(item -> item.freeUnecessaryGeometry());
	public void forAllItemsRecursive(Object /*lambda*/ a0) { }
	// IO/RvLoader.java:1050: data.fatherGroupId = (int) fatherGroupNode.id();
	public Object id() { return null; }
	// util/components/treeTable/RvTreeTableGroupCustomRenderer.java:192: if (groupnode.isProjectRootNode())
	public boolean isProjectRootNode() { return false; }
	// util/components/treeTable/RvTreeTableGroupCustomRenderer.java:209: if (groupnode.isActive())
	public boolean isActive() { return false; }
	// IO/ImportListingPoint.java:172: RvGroupStructureNode gsNode = rootGs.getChildByPath(path, true, true, true, true);
	public RvGroupStructureNode getChildByPath(String[] a0, boolean a1, boolean a2, boolean a3, boolean a4) { return null; }
	// IO/rvm/RvIoGroup.java:233: fatherGroupNode.addChild(gsNode);
	public void addChild(RvGroupStructureNode a0) { }
	// IO/rvm/RvIoAtt.java:234: RvGroupStructureNode nodeStruct = RvGroupStructureNode.createGroupStructure(nodeStructParent, (+1)
	public static RvGroupStructureNode createGroupStructure(RvGroupStructureNode a0, boolean a1, boolean a2, RvProject a3, RvDEItemGroup a4) { return null; }
	// external/MySurveyAppState_Connected.java:808: if (id.equals(child.getMetadata("3DS-ID"))) { (+1)
	public boolean getMetadata(String a0) { return false; }
	// external/MySurveyAppState_Connected.java:855: node = from.getFirstChildByName_BreadthFirst(name, null); (+1)
	public Object getFirstChildByName_BreadthFirst(String a0, Object a1) { return null; }
}
