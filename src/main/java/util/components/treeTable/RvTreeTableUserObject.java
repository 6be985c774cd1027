package util.components.treeTable;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * The object of one tree-table row: it wraps the shown component and reads its column values.
 * It is also what a row carries when dragged.
 */
public class RvTreeTableUserObject implements Transferable
{
	public static final DataFlavor INFO_FLAVOR = new DataFlavor(RvTreeTableUserObject.class, "Tree table row");

	private final IRvTreeTableComponent m_component;

	public RvTreeTableUserObject(IRvTreeTableComponent component)
	{ m_component = component; }

	public IRvTreeTableComponent getTreeTableComponent()
	{ return m_component; }

	public boolean allowsMove()
	{ return m_component != null && m_component.allowsMove(); }

	/**
	 * The value of a column field, "method" or "method#arg1#arg2...": through
	 * {@link IRvTableDisplayable#invoke} when the component offers it and it answers, else by calling the public
	 * method of that name (or its "get" form) with the string arguments.
	 */
	public Object getFieldValue(String field)
	{
		if (m_component == null || field == null)
			return null;
		final String[] parts = field.split("#");
		final String name = parts[0].trim();
		final String[] args = new String[parts.length - 1];
		for (int i = 1; i < parts.length; i++)
			args[i - 1] = parts[i].trim();
		if (m_component instanceof IRvTableDisplayable)
		{
			final Object res = ((IRvTableDisplayable) m_component).invoke(name, args);
			if (res != null)
				return res;
		}
		final Object res = invokeByReflection(m_component, name, args);
		return res == NOT_FOUND ? null : res;
	}

	private static final Object NOT_FOUND = new Object();

	/**
	 * The value of the public method of the target named by the field, "method#arg..." (the
	 * "get" form is tried too); null when there is none.
	 */
	public static Object invokeField(Object target, String field)
	{
		if (target == null || field == null)
			return null;
		final String[] parts = field.split("#");
		final String[] args = new String[parts.length - 1];
		for (int i = 1; i < parts.length; i++)
			args[i - 1] = parts[i].trim();
		final Object res = invokeByReflection(target, parts[0].trim(), args);
		return res == NOT_FOUND ? null : res;
	}

	static Object invokeByReflection(Object target, String name, String[] args)
	{
		final String getter = name.isEmpty() ? name : "get" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
		for (String candidate : new String[] { name, getter })
			for (Method m : target.getClass().getMethods())
			{
				if (!m.getName().equals(candidate) || Modifier.isStatic(m.getModifiers()))
					continue;
				final Class<?>[] types = m.getParameterTypes();
				try
				{
					if (types.length == args.length && allStrings(types))
						return m.invoke(target, (Object[]) args);
					if (types.length == 1 && types[0] == String[].class)
						return m.invoke(target, (Object) args);
				}
				catch (ReflectiveOperationException | IllegalArgumentException e)
				{
					return null;
				}
			}
		return NOT_FOUND;
	}

	private static boolean allStrings(Class<?>[] types)
	{
		for (Class<?> t : types)
			if (t != String.class)
				return false;
		return true;
	}

	@Override
	public DataFlavor[] getTransferDataFlavors()
	{ return new DataFlavor[] { INFO_FLAVOR }; }

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor)
	{ return INFO_FLAVOR.equals(flavor); }

	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException
	{
		if (!isDataFlavorSupported(flavor))
			throw new UnsupportedFlavorException(flavor);
		return this;
	}

	@Override
	public String toString()
	{ return String.valueOf(m_component); }
}
