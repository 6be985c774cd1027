package lorranix;

import algo.IRvRegion;

/**
 * Node of a region structure: it holds one region (an item or a volume).
 */
public abstract class RvRegionStructureNode extends RvStructureNode {

	protected IRvRegion m_region;

	protected RvRegionStructureNode(RvRegionStructure structure) {
		super(structure);
	}

	public IRvRegion getRegion() {
		return m_region;
	}

	@Override
	public Object getData() {
		return m_region;
	}
}
