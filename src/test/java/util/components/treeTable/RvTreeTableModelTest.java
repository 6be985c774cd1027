/*
 * Checks how tree-table rows are filtered in three ways: on the model with a predicate, on a table
 * driven by a filter box on the Swing thread, and through number comparisons in filter conditions.
 * Both tree tests build the same site tree, with two levels and three leaves. A filter keeps the
 * matching rows plus their ancestors, and removing it brings every row back.
 */
package util.components.treeTable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import util.components.filterbox.RvFilterBox;

class RvTreeTableModelTest
{
	/**
	 * Wraps a Row from the structure test in a user object, then in a structure node that can take
	 * subtrees.
	 */
	private static RvTreeTableUserObjectStructure node(String name)
	{ return new RvTreeTableUserObjectStructure(new RvTreeTableUserObject(new RvTreeTableUserObjectStructureTest.Row(name))); }

	@Test
	void filterKeepsMatchingRowsWithTheirAncestors()
	{
		final RvTreeTableUserObjectStructure root = node("site"), level = node("Level 1"), other = node("Level 2");
		level.addSubTree(node("Pump A"));
		level.addSubTree(node("Valve"));
		other.addSubTree(node("Tank"));
		root.addSubTree(level);
		root.addSubTree(other);
		// Each column spec string gives a header, a field and a width, and the header becomes the
		// column name.
		final RvTreeTableModel model = new RvTreeTableModel(root, new String[] { "header: Nom, field: name, width: 50" });
		assertEquals("Nom", model.getColumnName(0));
		final RvFilterBox.FilterCondition cond = RvFilterBox.FilterCondition.parse("header: Nom, field: name, operator: CONTAINS, valueType: STRING");
		// The predicate tests each object's name field. "pump" matches "Pump A", so the CONTAINS
		// comparison here ignores case.
		model.setStructure(root, obj -> cond.matches(obj.getFieldValue(cond.field), "pump"));
		final RvTreeTableNode top = (RvTreeTableNode) model.getRoot();
		// Level 2 and Valve drop out, and Level 1 stays only as the ancestor of Pump A.
		assertEquals(1, top.getChildCount());
		assertEquals(1, top.getChildAt(0).getChildCount());
		assertEquals("Pump A", top.getChildAt(0).getChildAt(0).getValueAt(0));
		// A null predicate rebuilds the full tree, with both levels.
		model.setStructure(root, null);
		assertEquals(2, ((RvTreeTableNode) model.getRoot()).getChildCount());
	}

	/** Typing in a browser's filter box keeps the matching rows, opened; clearing it shows all rows again; driven on the Swing thread, as a user types. */
	@Test
	void filterBoxTextFiltersTheBrowserRows() throws Exception
	{
		assumeFalse(GraphicsEnvironment.isHeadless(), "a browser needs a display (drag and drop)");
		SwingUtilities.invokeAndWait(() -> {
			final RvTreeTableUserObjectStructure root = node("site"), level = node("Level 1"), other = node("Level 2");
			level.addSubTree(node("Pump A"));
			level.addSubTree(node("Valve"));
			other.addSubTree(node("Tank"));
			root.addSubTree(level);
			root.addSubTree(other);
			final RvTreeTable table = new RvTreeTable(new RvTreeTableModel(root, new String[] { "header: Nom, field: name" }), null, 20);
			final RvFilterBox box = new RvFilterBox(null, new String[] { "header: Nom, field: name, operator: CONTAINS, valueType: STRING" });
			box.addListener(table);
			// Before any filter, only the two level rows show.
			assertEquals(2, table.getRowCount());
			box.setText("pump");
			// The table still has two rows, but now Level 1 is opened with Pump A on row 1.
			assertEquals(2, table.getRowCount());
			assertEquals("Pump A", table.getValueAt(1, 0));
			table.disableFiltering();
			// Disabling the filter shows the hidden rows but keeps the filter text, so enabling it
			// again gives back the two filtered rows.
			assertEquals(4, table.getRowCount());
			table.enableFiltering();
			assertEquals(2, table.getRowCount());
			// Cancelling the search clears the filter and shows the same four rows as disabling
			// it.
			box.cancelSearch();
			assertEquals(4, table.getRowCount());
		});
	}

	@Test
	void numberConditionsCompareValues()
	{
		final RvFilterBox.FilterCondition cond = RvFilterBox.FilterCondition.parse("header: Size, field: size, operator: GREATER, valueType: NUMBER");
		// A NUMBER condition compares values: 12.5 is greater than 10. The text "9" is not
		// greater, and "abc" is not a number, so neither matches. A null value against an empty
		// condition value matches.
		assertTrue(cond.matches(12.5, "10"));
		assertFalse(cond.matches("9", "10"));
		assertFalse(cond.matches("abc", "10"));
		assertTrue(cond.matches(null, ""));
	}
}
