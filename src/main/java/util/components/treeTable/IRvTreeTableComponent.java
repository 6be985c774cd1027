package util.components.treeTable;

/**
 * An object shown as a row of a tree table.
 */
public interface IRvTreeTableComponent
{
	/**
	 * The rows of this component and its children; by default a single row.
	 * 
	 * @param bCalculateSize whether to count the rows of the built tree
	 */
	default RvTreeTableUserObjectStructure toTreeTableUserObjectStructure(boolean bCalculateSize)
	{
		final RvTreeTableUserObjectStructure s = new RvTreeTableUserObjectStructure();
		s.setMe(new RvTreeTableUserObject(this));
		if (bCalculateSize)
			s.calculateSize();
		return s;
	}

	/**
	 * Whether the row may be dragged elsewhere.
	 */
	default boolean allowsMove()
	{ return true; }

	/**
	 * Whether the row may be deleted by the user.
	 */
	default boolean allowsDelete()
	{ return false; }

	/**
	 * The value of a public method of this component, named "method" or "method#argument".
	 */
	default Object getAttribute(String methodNameWithPossibleStringArgument)
	{ return RvTreeTableUserObject.invokeField(this, methodNameWithPossibleStringArgument); }

	/**
	 * {@link #getAttribute} as text; empty for null.
	 */
	default Object getAttributeString(String methodNameWithPossibleStringArgument)
	{
		final Object o = getAttribute(methodNameWithPossibleStringArgument);
		return o == null ? "" : o.toString();
	}
}
