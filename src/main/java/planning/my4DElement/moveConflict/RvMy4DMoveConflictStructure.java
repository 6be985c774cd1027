package planning.my4DElement.moveConflict;

import app.appstate.RvAppState;

import java.util.ArrayList;

import planning.my4DElement.scenario.My4DynScenarioElement;

import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.logging.Rvlog;
import util.orga.RvMetadataSet;

/**
 * Holds the move conflicts and one tree node per conflict, kept in the same order.
 */
public class RvMy4DMoveConflictStructure {

	// Metadata set
	private RvMetadataSet m_metadataSet = new RvMetadataSet();

	public   RvMetadataSet getMetadataSet() { return m_metadataSet;}


	protected ArrayList<RvMy4DMoveConflictStructureNode> m_nodes = null;
	protected RvAppState appState;
	public ArrayList<RvMy4DMoveConflictStructureNode> nodes() { return m_nodes;}
	public RvAppState appState() { return appState;}
	protected ArrayList<RvMy4DMoveConflictElement> m_moveConflictList =
			new ArrayList<RvMy4DMoveConflictElement>();
	public ArrayList<RvMy4DMoveConflictElement> getMoveConflictList() { return m_moveConflictList;}
	
	public RvMy4DMoveConflictStructure(                        RvAppState appState) {
	    this.appState = appState;
	  }
	
	
	/**
	   * Builds the tree of the move conflict nodes
	   * @return a RvTreeTableUserObjectStructure
	   */
	  public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure() {

		  // Builds a new structure on every call: a root with null data and one child subtree per
		  // node, in node order. Before instantiate is called, only the empty root is returned.
		  Rvlog.logger.debug("toTreeTableUserObjectStructure => recalculate tree");
		  
		  RvTreeTableUserObjectStructure myDataTree = new RvTreeTableUserObjectStructure();

		  // Initializes root userObject (no data linked, null value)
		  RvTreeTableUserObject rootUserObj = new RvTreeTableUserObject(null);
		  myDataTree.setMe(rootUserObj);

		  
		  if (m_nodes != null)
		  {
			  for (RvMy4DMoveConflictStructureNode node : m_nodes) {

				  // Initializes new subtree for each node
				  RvTreeTableUserObjectStructure subTree = new RvTreeTableUserObjectStructure();
				  myDataTree.addSubTree(subTree);
				  
				  RvTreeTableUserObject obj = new RvTreeTableUserObject(node);
				  subTree.setMe(obj);
			  }

			  return myDataTree;
		  }
		  else
		  {
			  return myDataTree;
		  }
	  }

	/**
	 * Replaces all content. The old node list is cleared in place, so a list obtained earlier from
	 * nodes() becomes empty. A null input leaves both lists empty.
	 */
	public void instantiate(ArrayList<RvMy4DMoveConflictElement> moveConfictList) {
		// Cleans existing objects if already created
		if (m_nodes != null) {
			// Clears each node
			m_nodes.clear();
			//TODO need to explicitly set to null in node
			//to be sure we forget all variables
		}

		//Re-initializes elements lists
		m_moveConflictList.clear();
		//and re-instantiate a node list
		// Done here to be sure to keep the nodes links with the data object
		//But this implies that when applying a filter, we have to keep
		//the list of possible content in the panel to recreate correctly the node list from the filtered list
		//=> store this list in the tree !!
		m_nodes = new ArrayList<RvMy4DMoveConflictStructureNode>();

		if (moveConfictList != null) {
			for (RvMy4DMoveConflictElement elem : moveConfictList) {
				RvMy4DMoveConflictStructureNode node = new RvMy4DMoveConflictStructureNode(this,elem);
				m_nodes.add(node);
				m_moveConflictList.add(elem);
			}
			return;
		}
	}

	/**
	 * Returns the list of the move conflicts involving
	 * the given scenario element, or null if the element is null
	 * 
	 *  */
	public ArrayList<RvMy4DMoveConflictElement> getRelatedMoveConflict(My4DynScenarioElement elt)
	{
		// A null element returns null rather than an empty list, so callers must check for null.
		if (elt == null)
		{
			return null;
		}

		ArrayList<RvMy4DMoveConflictElement> relatedMoveConflict = new ArrayList<RvMy4DMoveConflictElement>();
		for (int i = 0; i < m_moveConflictList.size(); i++)
		{
			RvMy4DMoveConflictElement moveConflict = m_moveConflictList.get(i);
			// Membership is tested with contains, which relies on the equals of the scenario
			// element.
			if (
					moveConflict.getScenarioElementList().contains(elt)
					)
			{
				relatedMoveConflict.add(moveConflict);
			}
		}
		return relatedMoveConflict;
	}

}
