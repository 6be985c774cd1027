package planning.my4DElement.coactivities;

import app.appstate.RvAppState;

import java.util.ArrayList;

import planning.my4DElement.tasks.RvMy4DActivityNode;

import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.logging.Rvlog;
import util.orga.RvMetadataSet;

/**
 * The convenient class to store a list of coactivities.<br>
 * It converts those lists to flat lists (nodes) to be used in JTables or JTreeTables<br>
 * 
 *
 */
public class RvMy4DCoActivityStructure  {

	private RvMetadataSet m_metadataSet = new RvMetadataSet();
	public RvMetadataSet getMetadataSet() {return m_metadataSet;}
	
	/**
	 * Null until instantiate is called. Until then, toTreeTableUserObjectStructure returns only
	 * the root.
	 */
	protected ArrayList<RvMy4DCoActivityStructureNode> m_nodes = null;
	public ArrayList<RvMy4DCoActivityStructureNode> nodes() {
		return m_nodes;
	}

	protected RvAppState appState;
	
	public RvAppState appState() {
		return appState;
	}
	
	protected ArrayList<RvMy4DCoActivityElement> m_coactivitiesFlatList = new ArrayList<RvMy4DCoActivityElement>();
	
	/**
	 * 
	 * @return the linear list of all coactivities handled by the planning
	 */
	public ArrayList<RvMy4DCoActivityElement> getCoactivitiesFlatList() {return m_coactivitiesFlatList;}
	

	public RvMy4DCoActivityStructure(RvAppState appState)
	{
		this.appState = appState;
	}

	/**
	 * Builds a one-level tree: a root wrapping null, then one child per node, in list order.
	 */
	public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure() {
		Rvlog.logger.debug("toTreeTableUserObjectStructure => recalculate tree");
		RvTreeTableUserObjectStructure myDataTree = new RvTreeTableUserObjectStructure();
		RvTreeTableUserObject rootUserObj = new RvTreeTableUserObject(null);
		myDataTree.setMe(rootUserObj);
		
		if(m_nodes==null) return myDataTree;

		for (RvMy4DCoActivityStructureNode node : m_nodes) {
			RvTreeTableUserObjectStructure subTree = new RvTreeTableUserObjectStructure();
			myDataTree.addSubTree(subTree);
			RvTreeTableUserObject obj = new RvTreeTableUserObject(node);
			subTree.setMe(obj);
		}
		return myDataTree;		
	}

	public void instantiate(ArrayList<RvMy4DCoActivityElement> coActivityList){
		// The old node list is emptied in place, so any reference taken earlier from nodes()
		// becomes empty. The flat list keeps its identity and receives the new content.
		if(m_nodes!=null) m_nodes.clear();
		m_coactivitiesFlatList.clear();
		m_nodes = new ArrayList<RvMy4DCoActivityStructureNode>();

		// A null list leaves both lists empty.
		if(coActivityList!=null) {
			for(RvMy4DCoActivityElement elem: coActivityList) {
				RvMy4DCoActivityStructureNode node = new RvMy4DCoActivityStructureNode(this,elem);
				m_nodes.add(node);
				m_coactivitiesFlatList.add(elem);
			}	
		}

	}
	
	// we find all the coactivities where the task is present : either as the main activity : 1,.. or as the compared activity 2,...
	public ArrayList<RvMy4DCoActivityElement> getRelatedCoactivities(RvMy4DActivityNode task) {
		// A null task returns null, not an empty list. A task matches in any position of the
		// activity list, using equals.
		if(task==null) return null;
		ArrayList<RvMy4DCoActivityElement> relatedCoactivities = new ArrayList<RvMy4DCoActivityElement>();
		for(int i=0; i<m_coactivitiesFlatList.size(); i++)
		{
			RvMy4DCoActivityElement coactivity = m_coactivitiesFlatList.get(i);
			if(coactivity.getActivityList().contains(task)) relatedCoactivities.add(coactivity);
		}
		return relatedCoactivities;
	}
	
}
