package util.browser;

import util.components.treeTable.RvTreeTableUserObjectStructure;

/**
 * A structure shown in a {@link RvTreeBrowser}: it gives its rows and tells its listeners of
 * changes.
 */
public interface IRvStructure
{
	<L extends IRvStructureListener> void addListener(L who);

	RvTreeTableUserObjectStructure toTreeTableUserObjectStructure(boolean bCalculateSize);
}
