/*
 * Holds the current list of inconsistencies plus one RvMy4DInconsistencyStructureNode per entry,
 * and turns them into the tree-table data the browser shows. instantiate must run before the tree
 * has any rows. It replaces the nodes and refills the inconsistency list in the same order. After
 * that, toTreeTableUserObjectStructure emits a root with one child per node, and
 * getRelatedInconsistencies searches the list by object identity.
 */
package planning.my4DElement.inconsistency;

import app.appstate.RvAppState;

import java.util.ArrayList;

import planning.helper.IRvMy4DInconsistency;

import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.logging.Rvlog;
import util.orga.RvMetadataSet;

public class RvMy4DInconsistencyStructure {

    //////////////////////////////////////////////////////////////////////////////////
    ////  Variables
    //////////////////////////////////////////////////////////////////////////////////

    private RvMetadataSet m_metadataSet = new RvMetadataSet();

    public RvMetadataSet getMetadataSet() {
        return m_metadataSet;
    }

    /**
     * Null until the first instantiate call; each later call replaces it with a new list.
     */
    protected ArrayList<RvMy4DInconsistencyStructureNode> m_nodes = null;
    protected RvAppState appState;

    public ArrayList<RvMy4DInconsistencyStructureNode> nodes() {
        return m_nodes;
    }

    public RvAppState appState() {
        return appState;
    }

    /**
     * Cleared and refilled in place by instantiate, so a reference taken earlier from
     * getInconsistencyList sees the new entries.
     */
    protected ArrayList<RvMy4DInconsistencyElement> m_inconsistencyList = new ArrayList<>();

    public ArrayList<RvMy4DInconsistencyElement> getInconsistencyList() {
        return m_inconsistencyList;
    }


    //////////////////////////////////////////////////////////////////////////////////
    ////  Constructors
    //////////////////////////////////////////////////////////////////////////////////

    public RvMy4DInconsistencyStructure(RvAppState appState) {
        this.appState = appState;
    }

    //////////////////////////////////////////////////////////////////////////////////
    //  Methods
    //////////////////////////////////////////////////////////////////////////////////

    /**
     * transform data to presentable data structure for browsers, especially for RvTreeTables
     *
     * @return myDataTree complex tree data structure, which can then be updated exemplarily in a RvTreeTable.
     */
    public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure() {
        Rvlog.logger.debug("toTreeTableUserObjectStructure => recalculate tree");

        RvTreeTableUserObjectStructure myDataTree = new RvTreeTableUserObjectStructure();

        //
        // Root Object
        //

        RvTreeTableUserObject rootUserObj = new RvTreeTableUserObject(null);
        // The root wraps null and has no component of its own; exactly one level of children
        // follows, one per node, in list order.
        myDataTree.setMe(rootUserObj);

        // Before instantiate has run, the tree is just the root.
        if (m_nodes != null) {
            for (RvMy4DInconsistencyStructureNode node : m_nodes) {
                RvTreeTableUserObjectStructure subTree = new RvTreeTableUserObjectStructure();
                myDataTree.addSubTree(subTree);
                RvTreeTableUserObject obj = new RvTreeTableUserObject(node);
                subTree.setMe(obj);
            }

            return myDataTree;
        }
        return myDataTree;
    }

    public void instantiate(ArrayList<RvMy4DInconsistencyElement> inconsistencies) {
        // The previous node list is emptied before being replaced, which also empties it for any
        // caller still holding it from nodes().
        if (m_nodes != null) {
            m_nodes.clear();
        }
        m_inconsistencyList.clear();

        m_nodes = new ArrayList<RvMy4DInconsistencyStructureNode>();

        // A null argument leaves both lists empty; duplicate entries are kept, each with its own
        // node.
        if (inconsistencies != null) {
            for (RvMy4DInconsistencyElement elem : inconsistencies) {
                // create node
                RvMy4DInconsistencyStructureNode node = new RvMy4DInconsistencyStructureNode(elem);
                m_nodes.add(node);
                // add to list
                m_inconsistencyList.add(elem);
            }
        }
    }

    /**
     * Returns null for a null argument, otherwise a new, possibly empty list of the entries whose
     * inconsistency object is the same reference as obj, in list order.
     */
    public ArrayList<RvMy4DInconsistencyElement> getRelatedInconsistencies(IRvMy4DInconsistency obj) {
        if (obj == null) {
            return null;
        }
        ArrayList<RvMy4DInconsistencyElement> relatedInconsistencies = new ArrayList<RvMy4DInconsistencyElement>();
        for (int i = 0; i < m_inconsistencyList.size(); i++) {
            RvMy4DInconsistencyElement inconsistency = m_inconsistencyList.get(i);

            if (inconsistency.getInconsistencyObject() == obj) {
                relatedInconsistencies.add(inconsistency);
            }
        }
        return relatedInconsistencies;
    }


}
