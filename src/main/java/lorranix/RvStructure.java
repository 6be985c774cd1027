/*
 * Models a tree of data nodes under one root and tells registered listeners when entries are
 * added, changed or removed. Subclasses supply the concrete node type through createNode and the
 * listener array through getListeners. Removals go through the root node, then listeners receive
 * one event holding the list and the operation. The tree can also be turned into a tree-table
 * structure starting from the root.
 */
package lorranix;

import app.RvGenericEvent;

import java.util.List;

import javax.swing.event.EventListenerList;

import util.browser.IRvStructure;
import util.browser.IRvStructureListener;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.gen.RvUtil;

public abstract class RvStructure implements IRvStructure {
    public static final String KEY_LIST = "LIST";
    public static final String KEY_OP = "OP";

    /**
     * Null until a subclass assigns it; removeFromStructure, contains and
     * toTreeTableUserObjectStructure all dereference it, so it must be set before they run.
     */
    protected RvStructureNode m_root;
    protected final EventListenerList m_listeners = new EventListenerList();

    public RvStructure() {
        m_root = null;
    }

    public RvStructureNode createNode() {
        return createNode(null);
    }

    abstract RvStructureNode createNode(Object data);

    @Override
    public <L extends IRvStructureListener> void addListener(L who) {
        // Duplicates are found by identity against the subclass-supplied array, so the same
        // instance is never registered twice.
        IRvStructureListener[] listeners = getListeners();
        for (int i = 0; i < listeners.length; i++) {
            if (listeners[i] == who)
                return;
        }

        // Stored under the class from getClassType, so removeListener must be passed that same
        // class or nothing is removed.
        m_listeners.add(who.getClassType(), who);
    }

    public <L extends IRvStructureListener> void removeListener(L who, Class<L> param) {
        m_listeners.remove(param, who);
    }

    protected abstract void startListening();

    public abstract IRvStructureListener[] getListeners();

    public void repaintStructure(RvGenericEvent data) {
        IRvStructureListener[] listeners = getListeners();
        // With no listeners, no event object is built at all.
        if (RvUtil.isNullOrEmpty(listeners))
            return;

        for (IRvStructureListener listener : listeners) {
            listener.needsRepaint(data);
        }
    }

    protected <T> void entriesModified(List<T> newData, RvVolListManager.CONTAINER_OP listModObj) {
        IRvStructureListener[] listeners = getListeners();
        if (RvUtil.isNullOrEmpty(listeners))
            return;

        // Listeners read the changed list under KEY_LIST and the operation under KEY_OP.
        RvGenericEvent data = new RvGenericEvent(KEY_LIST, newData);
        data.setEventData(KEY_OP, listModObj);

        for (IRvStructureListener listener : listeners) {
            listener.entryModified(data);
        }
    }

    protected <T> void removeFromStructure(List<T> container) {
        if (container == null)
            return;

        for (T obj : container) {
            // removeChild searches every depth of the tree; an item that matches no node is
            // silently skipped.
            m_root.removeChild(obj);
        }

        IRvStructureListener[] listeners = getListeners();
        if (RvUtil.isNullOrEmpty(listeners))
            return;

        // Listeners get the whole input list, including items that matched no node.
        RvGenericEvent data = new RvGenericEvent(KEY_LIST, container);
        data.setEventData(KEY_OP, RvVolListManager.CONTAINER_OP.REMOVE);

        for (IRvStructureListener listener : listeners) {
            listener.entryModified(data);
        }
    }

    protected <T> boolean contains(T data) {
        // Only the root's direct children are checked, by identity, so deeper nodes holding the
        // data return false.
        if (m_root.children() == null)
            return false;

        for (RvStructureNode child : m_root.children()) {
            if (child.getData() == data)
                return true;
        }

        return false;
    }

    @Override
    public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure(boolean bCalculateSize) {
        // The root builds the whole subtree; the flag controls only the top-level size
        // calculation.
        RvTreeTableUserObjectStructure myDataTree = m_root.toTreeTableUserObjectStructure(bCalculateSize);
        return myDataTree;
    }
}
