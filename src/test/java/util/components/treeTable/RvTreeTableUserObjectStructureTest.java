/*
 * Checks the size and lookup of the structure tree, and how a user object reads fields from its
 * component by field name. Row is a small component with a name and a metadata method, and the
 * model test reuses it.
 */
package util.components.treeTable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class RvTreeTableUserObjectStructureTest
{
	public static class Row implements IRvTreeTableComponent
	{
		private final String m_name;

		Row(String name) { m_name = name; }

		public String getName() { return m_name; }

		/**
		 * Echoes the key together with the name, so a test can see which argument the field passed
		 * in.
		 */
		public String getStringMetadata(String key) { return key + "=" + m_name; }
	}

	private static RvTreeTableUserObjectStructure node(Row r)
	{ return new RvTreeTableUserObjectStructure(new RvTreeTableUserObject(r)); }

	@Test
	void sizeAndLookupCoverTheWholeTree()
	{
		final Row a = new Row("a"), b = new Row("b"), c = new Row("c");
		final RvTreeTableUserObjectStructure root = node(a), sb = node(b);
		sb.addSubTree(node(c));
		root.addSubTree(sb);
		// The count covers the root and every descendant: a, b and c.
		assertEquals(3, root.calculateSize());
		// Lookup reaches c two levels down. A new Row named x is not found.
		assertSame(c, root.getByUserData(c).getMe().getTreeTableComponent());
		assertNull(root.getByUserData(new Row("x")));
	}

	@Test
	void fieldsNameMethodsWithTheirArguments()
	{
		final RvTreeTableUserObject obj = new RvTreeTableUserObject(new Row("pump"));
		// The field "name" reads getName.
		assertEquals("pump", obj.getFieldValue("name"));
		// A field written as "method#arg" calls the named method with the text after '#' as its
		// argument.
		assertEquals("Survey=pump", obj.getFieldValue("getStringMetadata#Survey"));
		// An unknown field gives null and does not throw.
		assertNull(obj.getFieldValue("unknownField"));
	}
}
