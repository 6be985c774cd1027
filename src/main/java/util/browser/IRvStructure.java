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

	/**
	 * The kind of browser showing this structure, which names its settings.
	 */
	String getBrowserType();

	/**
	 * The title of the browser.
	 */
	String getBrowserName();

	/**
	 * The tooltip of the browser.
	 */
	String getBrowserTip();
}
