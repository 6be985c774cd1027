/*
 * Holds the root of a task tree and builds the business node list by delegating to the root's
 * findLeaf.
 */
package planning.my4DElement.tasks;

import java.util.ArrayList;
import java.util.TreeMap;

public class My4DTaskRoot {
	private My4DTask m_root = null;

	public void setRoot(My4DTask root) {
		m_root = root;

	}

	public My4DTask getRoot() {
		return m_root;
	}

	public void createBusinessList(ArrayList<RvMy4DBusinessNode> businessList, TreeMap<String, My4DTask> taskHashMap, boolean isMy4DDataImport) {
		// setRoot must be called first.
		m_root.findLeaf(businessList, taskHashMap, isMy4DDataImport);
	}

}
