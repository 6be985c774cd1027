package octree;

import java.util.List;

/**
 * Histogram of the points of octree nodes by the score of their node (scores 0 to 1, in bins).
 * Used to guess how many points a view will take, and from which score on to take them so that
 * about a wanted number of points is reached.
 */
public class RvOctreeHistogram {

	private final long[] m_bins;
	private final List<RvOctreeContext> m_octrees;
	private long m_numPointsAccepted = 0;
	private long m_numPointsFiltered = 0;
	private int m_binThreshold = 0;

	/**
	 * @param binCount number of bins
	 * @param octrees the octrees walked by {@link #compute(IRvNodeScorer)}
	 */
	public RvOctreeHistogram(int binCount, List<RvOctreeContext> octrees) {
		m_bins = new long[Math.max(1, binCount)];
		m_octrees = octrees;
	}

	private void add(double score, long nbPoints) {
		int bin = (int) Math.floor(score * m_bins.length);
		bin = Math.max(0, Math.min(m_bins.length - 1, bin));
		m_bins[bin] += nbPoints;
		m_numPointsAccepted += nbPoints;
		m_numPointsFiltered = m_numPointsAccepted;
	}

	/** Counts the points of the nodes the scorer accepts, walking each octree from its start node. */
	public void compute(IRvNodeScorer scorer) {
		if (m_octrees == null)
			return;
		for (RvOctreeContext context : m_octrees) {
			IRvNodeScorer s = context.relativize(scorer);
			RvOctreeNode start = context.getStartNode();
			if (s == null || start == null)
				continue;
			start.walkDescendants(node -> {
				OctreeTask.ScoredNode sn = s.score(node);
				if (sn == null)
					return false;
				add(sn.score, sn.node.getNbEigenPoints());
				return true;
			});
		}
	}

	/** Counts the points of nodes already scored. */
	public void compute(List<OctreeTask.ScoredNode> scoredNodes) {
		if (scoredNodes == null)
			return;
		for (OctreeTask.ScoredNode sn : scoredNodes)
			if (sn != null && sn.node != null)
				add(sn.score, sn.node.getNbEigenPoints());
	}

	/**
	 * Keeps the best bins, from the top, until they hold at least the requested number of points:
	 * {@link #getBinF()} is then the lowest score kept and {@link #getNumPointsFiltered()} the points
	 * in the kept bins.
	 */
	public int computeBinFromTop(long nPointsRequested) {
		long sum = 0;
		int bin = m_bins.length - 1;
		for (; bin >= 0; bin--) {
			sum += m_bins[bin];
			if (sum >= nPointsRequested)
				break;
		}
		m_binThreshold = Math.max(0, bin);
		m_numPointsFiltered = sum;
		return m_binThreshold;
	}

	/** The lowest score kept, 0 to 1. */
	public double getBinF() {
		return (double) m_binThreshold / m_bins.length;
	}

	public long getNumPointsAccepted() {
		return m_numPointsAccepted;
	}

	public long getNumPointsFiltered() {
		return m_numPointsFiltered;
	}
}
