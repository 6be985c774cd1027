/*
 * Checks the group tree kept by RvGroupStructure without a running program: nodes are added under
 * parents, found by id, name and path, and moved along with their item groups, and the tree is
 * rebuilt from database rows by load. Each test builds its own structure, so no state passes
 * between them.
 */
package app.group;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.deitem.RvDEItemGroup;
import util.orga.RvConfigurationManager;
import java.util.List;
import org.junit.jupiter.api.Test;

class RvGroupStructureTest
{
	/**
	 * Builds a detached item group with a forced id, so that getGroupNodeById has a known key to
	 * find.
	 */
	private static RvDEItemGroup group(String name, long id)
	{
		RvDEItemGroup g = new RvDEItemGroup();
		g.setName(name, false);
		g.setIdForced_DUM(id);
		return g;
	}

	@Test
	void groupsFormATreeThatMovesAndIsSearchedByNameIdAndPath()
	{
		RvGroupStructure gs = new RvGroupStructure(false, null);
		RvGroupStructureNode root = gs.processAddGroup(group("ROOT", 1), null);
		RvGroupStructureNode a = gs.processAddGroup(group("A", 2), root);
		RvGroupStructureNode b = gs.processAddGroup(group("B", 3), a);
		RvGroupStructureNode c = gs.processAddGroup(group("C", 4), root);
		// The path leaves out the node it is relative to, so ROOT is not in A/B.
		assertEquals("A/B", b.pathRelativeTo(root));
		assertSame(b, gs.getGroupNodeById(3L));
		assertSame(c, gs.getFirstGroupNodeByName("C", true));
		assertSame(root, gs.getCommonAncestor(List.of(b, c)));
		// When one node in the list is an ancestor of the other, it is itself the common ancestor.
		assertSame(a, gs.getCommonAncestor(List.of(b, a)));
		assertSame(b, root.getChildByPath(new String[] { "A", "B" }, false, false, false, false));
		// a node can't go under itself; moving takes its group along
		assertFalse(gs.moveGroupNode(a, b, false));
		assertTrue(gs.moveGroupNode(b, c, false));
		assertEquals("C/B", b.pathRelativeTo(root));
		assertSame(c.getItemGroup(), b.getItemGroup().getParent());
		// The count includes ROOT, so it is four; moving B neither added nor lost a group.
		assertEquals(4, gs.nbGroups());
	}

	@Test
	void loadPutsTheDatabaseGroupsUnderTheirFathers()
	{
		RvGroupStructure gs = new RvGroupStructure(false, null);
		RvDEItemGroup root = group("ROOT", 1);
		// rows as the database gives them (the data environment gives a group to the default row only)
		List<RvConfigurationManager> rows = List.of(row("B", 5, 2), row("A", 2, 1));
		// The rows come child first, B before its father A, yet load still hangs B under A.
		// IDFATHER 1 is ROOT's forced id.
		RvConfigurationManager res = gs.load(rows, null, root, null, 0);
		assertEquals("ROOT/A/B", gs.getGroupNodeById(5L).path());
		assertEquals(5, res.getConfigurationItem("currMaxId_degroup"), "new groups must not take the ids of the rows");
	}

	private static RvConfigurationManager row(String name, int id, int father)
	{
		RvConfigurationManager r = new RvConfigurationManager();
		for (String[] kv : new String[][] { { "NAME", name }, { "COLOR", "1 2 3" }, { "COMMENTS", "" }, { "HYPERLINK", "" }, { "METADATA", "" } })
			r.setConfigurationItem(kv[0], kv[1]);
		r.setConfigurationItem("ID", id);
		r.setConfigurationItem("ISDEFAULT", 0);
		r.setConfigurationItem("ISSYSTEM", 0);
		r.setConfigurationItem("CREATORID", 0);
		r.setConfigurationItem("IDFATHER", father);
		return r;
	}
}
