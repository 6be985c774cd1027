/*
 * Checks RvBaseOBS trees, built through the node helper, for lookup, moving a node, walking and
 * fixing paths. It also checks RvMethodHandler calls made from a method name.
 */
package util.orga;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class RvBaseOBSTest
{
	/**
	 * Creates a node with the given id and hangs it under parent when one is given.
	 */
	private static RvBaseOBS node(String id, RvBaseOBS parent)
	{
		RvBaseOBS n = new RvBaseOBS();
		n.setId(id);
		if (parent != null)
			parent.addChild(n);
		return n;
	}

	@Test
	void nodesMoveBetweenParentsAndPathsCanBeFixed()
	{
		RvBaseOBS root = node("SITE", null), zone = node("ZONE", root), pipe = node("PIPE", zone), other = node("OTHER", root);
		pipe.setName("PIPE");
		// With true the search goes below the direct children and finds the grandchild. With false
		// it does not.
		assertSame(pipe, root.getChildById("PIPE", true));
		assertNull(root.getChildById("PIPE", false));
		// Moving PIPE under OTHER also takes it out of ZONE's children.
		pipe.setParent(other);
		assertEquals(0, zone.children().size());
		assertEquals("SITE/OTHER/PIPE", pipe.printPath());
		List<String> visited = new ArrayList<>();
		// The walk visits each parent before its children, in the order they were added, and ZONE
		// is empty by now.
		root.walk(n -> visited.add(n.id()));
		assertEquals(List.of("SITE", "ZONE", "OTHER", "PIPE"), visited);
		// fixatePath turns PIPE's id into its full path, while its name stays PIPE.
		root.fixatePath(true);
		assertEquals("SITE/OTHER/PIPE", pipe.id());
		assertEquals("PIPE", pipe.getName());
	}

	@Test
	void methodsAreCalledByNameWithOrWithoutAStringArgument()
	{
		StringBuilder sb = new StringBuilder("abc");
		assertEquals(3, RvMethodHandler.invokeMethod("length", sb));
		// A single quoted argument in the name string is passed to the call, and an unknown name
		// gives null.
		assertEquals("abcx", RvMethodHandler.invokeMethod("concat('x')", "abc"));
		assertEquals(null, RvMethodHandler.invokeMethod("noSuchMethod", sb));
		// The handler keeps the method name and its target, and the argument is given only at the
		// call.
		RvMethodHandler h = new RvMethodHandler("append", sb);
		h.invokeMethodWithParameter("d");
		assertEquals("abcd", sb.toString());
	}
}
