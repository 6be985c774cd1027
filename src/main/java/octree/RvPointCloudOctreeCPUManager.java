package octree;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Keeps the bytes of point-cloud nodes in memory after they are no longer shown, up to a budget,
 * so that nodes shown again soon are not read again; past the budget, the nodes unused for the
 * longest time let their bytes go.
 */
public class RvPointCloudOctreeCPUManager {

	private static RvPointCloudOctreeCPUManager s_current;

	/** The manager of the application (its budget is a quarter of the heap). */
	public static synchronized RvPointCloudOctreeCPUManager getCurrent() {
		if (s_current == null)
			s_current = new RvPointCloudOctreeCPUManager(Runtime.getRuntime().maxMemory() / 4);
		return s_current;
	}

	private final long m_budgetBytes;
	/** Unused nodes still holding their bytes, the longest unused first. */
	private final LinkedHashMap<RvPointCloudOctreeNode, Integer> m_unused = new LinkedHashMap<>();
	private long m_unusedBytes = 0;

	public RvPointCloudOctreeCPUManager(long budgetBytes) {
		m_budgetBytes = budgetBytes;
	}

	/** The node has read its bytes and is in use. */
	public synchronized void onNodeLoaded(RvPointCloudOctreeNode node) {
		Integer size = m_unused.remove(node);
		if (size != null)
			m_unusedBytes -= size;
	}

	/** The node is no longer used: forced, its bytes go now; otherwise they are kept while room is left. */
	public synchronized void onNodeUnused(RvPointCloudOctreeNode node, boolean bForce) {
		Integer old = m_unused.remove(node);
		if (old != null)
			m_unusedBytes -= old;
		if (bForce) {
			node.unloadHard();
			return;
		}
		int size = Math.max(0, node.getDataByteLength());
		m_unused.put(node, size);
		m_unusedBytes += size;
		for (Iterator<java.util.Map.Entry<RvPointCloudOctreeNode, Integer>> it = m_unused.entrySet().iterator();
				it.hasNext() && m_unusedBytes > m_budgetBytes;) {
			java.util.Map.Entry<RvPointCloudOctreeNode, Integer> e = it.next();
			it.remove();
			m_unusedBytes -= e.getValue();
			e.getKey().unloadHard();
		}
	}
}
