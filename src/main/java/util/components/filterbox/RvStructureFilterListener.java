package util.components.filterbox;

/**
 * A view that shows only the rows matching the condition of a {@link RvFilterBox}.
 */
public interface RvStructureFilterListener
{
	/**
	 * @param condition the condition chosen in the box
	 * @param text the searched text; empty shows every row again
	 */
	void applyFilter(RvFilterBox.FilterCondition condition, String text);
}
