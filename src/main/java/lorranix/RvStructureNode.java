/*
 * Gives each node of a structure an optional ordered child list and a parent link, and creates new
 * children through the owning structure's factory. Lookup by data compares identity, checking
 * direct children first and then each subtree in turn, and removal detaches a found node from its
 * own parent. Nodes convert themselves recursively into tree-table structures. Context menus are
 * built by a callback that subclasses supply.
 */
package lorranix;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BiFunction;

import util.browser.RvTreeBrowser;
import util.components.popup.IRvMenuItem;
import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.gen.RvUtil;
import util.logging.Rvlog;

import view.pov.IRvMenuProvider;

public abstract class RvStructureNode implements IRvMenuProvider, IRvTreeTableComponent {

    /**
     * Null until the first child is added; isLeafNode treats null and empty the same way.
     */
    protected List<RvStructureNode> m_children;
    protected RvStructure m_structure;
    protected RvStructureNode m_parent;

    public List<RvStructureNode> children() {
        return m_children;
    }

    public RvStructure getStructure() {
        return m_structure;
    }

    public void setParent(RvStructureNode parent) {
        m_parent = parent;
    }

    public RvStructureNode getParent() {
        return m_parent;
    }

    public abstract Object getData();

    public abstract void setData(Object data);

    public boolean isLeafNode() {
        return RvUtil.isNullOrEmpty(m_children);
    }

    RvStructureNode(RvStructure structure) {
        m_structure = structure;
        m_children = null;
        m_parent = null;
    }

    public void addChild(Object data) {
        addChild(-1, data);
    }

    public void addChild(int iIndex, Object data) {
        // The node comes from the structure's createNode, so its concrete type matches the
        // structure's own subclass.
        RvStructureNode vNode = m_structure.createNode(data);
        addChildNode(iIndex, vNode);
    }

    public void addChildNode(int iIndex, RvStructureNode newChild) {
        if (m_children == null) {
            m_children = new ArrayList<RvStructureNode>();
        }

        // A negative index appends; any other index inserts and shifts later children, and an
        // index above the current size makes ArrayList throw IndexOutOfBoundsException.
        if (iIndex < 0) {
            m_children.add(newChild);
        } else {
            m_children.add(iIndex, newChild);
        }

        // removeNode relies on this parent link to find which list to remove the child from.
        newChild.setParent(this);
    }

    public void addChildNode(RvStructureNode newChild) {
        addChildNode(-1, newChild);
    }

    protected BiFunction<RvStructureNode, RvTreeBrowser, List<IRvMenuItem>> getCallBack() {
        return defaultCallback();
    }

    protected static BiFunction<RvStructureNode, RvTreeBrowser, List<IRvMenuItem>> defaultCallback() {
        // Used when a subclass supplies no menu: logs an error and yields an empty menu.
        return (node, treeBrowser) -> {
            Rvlog.logger.error("No context-menu has been linked in ContextualMenuManager? Missing getCallBack() override?");
            return new ArrayList<>();
        };
    }

    protected void removeNode(RvStructureNode node) {
        if (node == null) {
            return;
        }

        // Removal goes through the node's own parent, so a grandchild found by getChild is taken
        // out of its parent's list, not this one.
        RvStructureNode parent = node.getParent();
        if (parent == null) {
            return;
        }

        if (parent.children() == null) {
            return;
        }

        parent.children().remove(node);
    }

    public void removeChild(Object data) {
        if (m_children == null) {
            return;
        }

        RvStructureNode child = getChild(data);

        removeNode(child);
    }

    public RvStructureNode getChild(Object data) {
        if (m_children == null) {
            return null;
        }

        // get by pointing to same data
        for (RvStructureNode node : m_children) {
            // Identity comparison, and direct children are checked before any descendant, so a
            // match at this level wins over a deeper one.
            if (node.getData() == data) {
                return node;
            }
        }

        // get by containing data recursively
        for (RvStructureNode node : m_children) {
            // Depth-first through children in list order; the first subtree that holds the data
            // wins.
            RvStructureNode child = node.getChild(data);
            if (child != null) {
                return child;
            }
        }

        return null;
    }

    @Override
    public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure(boolean bCalculateSize) {
        RvTreeTableUserObjectStructure treeTableNode = new RvTreeTableUserObjectStructure();

        RvTreeTableUserObject obj = new RvTreeTableUserObject(this);
        treeTableNode.setMe(obj);

        if (m_children != null) {
            for (IRvTreeTableComponent child : m_children) {
                try {
                    // Children are converted with false so that the size is calculated only once,
                    // at the top, after the full tree has been built.
                    RvTreeTableUserObjectStructure subTree = child.toTreeTableUserObjectStructure(false);
                    treeTableNode.addSubTree(subTree);
                } catch (Exception e) {
                    Rvlog.logger.error("error in toTreeTableUserObjectStructure");
                    Rvlog.logger.error(Rvlog.toString(e));
                }
            }
        }

        if (bCalculateSize) {
            treeTableNode.calculateSize();
        }

        return treeTableNode;
    }

    @Override
    public Collection<IRvMenuItem> getContextualMenuItems(Object sender) {
        // Any other sender gets an empty menu and no callback runs.
        if (!(sender instanceof RvTreeBrowser)) {
            Rvlog.logger.error("Context-menu component is not derived from RvTreeBrowser!");
            return new ArrayList<>();
        }

        return getCallBack().apply(this, (RvTreeBrowser) sender);
    }
}
