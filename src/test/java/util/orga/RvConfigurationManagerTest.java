/*
 * Checks RvConfigurationManager as a keyed store of values. It covers typed getters that convert
 * text, the insertion order of keys, defaults stored only on request, per-item arguments, parsing
 * from a text of pairs, and typed items read from an XML file.
 */
package util.orga;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RvConfigurationManagerTest
{
	@Test
	void typedGettersConvertTextsAndFallBackToDefaults()
	{
		RvConfigurationManager cm = new RvConfigurationManager();
		// Values may be stored as text or as objects, and the getters below convert either.
		cm.setConfigurationItem("N", "12.5");
		cm.setConfigurationItem("B", "yes");
		cm.setConfigurationItem("I", 7);
		cm.setConfigurationItem("X", "not a number");
		assertEquals(12.5, cm.getDouble("N", 0), 0);
		// The int getter cuts 12.5 down to 12 rather than failing.
		assertEquals(12, cm.getInt("N", 0));
		// "yes" counts as true.
		assertTrue(cm.getBoolean("B", false));
		assertEquals(7f, cm.getFloat("I", 0f));
		// Text that is not a number gives the default, both for a stored key and for an absent
		// one.
		assertEquals(3, cm.getInt("X", 3));
		assertEquals(3, cm.getInt("MISSING", 3));
		assertEquals("dflt", cm.getString("MISSING", "dflt"));
		// An unreadable boolean reads as false, which here is also the default.
		assertFalse(cm.getBoolean("X", false));
	}

	@Test
	void itemsKeepInsertionOrderAndDefaultsAreStoredOnlyWhenAsked()
	{
		RvConfigurationManager cm = new RvConfigurationManager();
		cm.setConfigurationItem("b", 1);
		// Keys need not be strings: an Integer key takes its place in the order like the others.
		cm.setConfigurationItem(42, "int key");
		cm.setConfigurationItem("a", 2);
		assertEquals("b", cm.configurationItemKey(0));
		assertEquals(42, cm.configurationItemKey(1));
		assertEquals("a", cm.configurationItemKey(2));
		// An index past the last item gives null.
		assertEquals(null, cm.configurationItemKey(3));

		// With false the default 5 is returned but not stored. With true it is stored, and later
		// reads find it.
		assertEquals(5, cm.getConfigurationItem("c", 5, false));
		assertFalse(cm.containsConfigurationItem("c"));
		assertEquals(5, cm.getConfigurationItem("c", 5, true));
		assertEquals(5, cm.getConfigurationItem("c"));

		// The third argument is kept alongside the value and goes away with it on removal.
		cm.setConfigurationItem("k", "v", Integer.valueOf(3));
		assertEquals(3, cm.getConfigurationItemArguments("k"));
		cm.removeConfigurationItem("k");
		assertEquals(null, cm.getConfigurationItemArguments("k"));
	}

	@Test
	void itemsTextAcceptsBothPairForms()
	{
		// Pairs may be written key=value separated by ';' or key: value separated by ','. Values
		// stay text, so rowHeight reads as "20".
		RvConfigurationManager a = new RvConfigurationManager("rowHeight=20;sortable=false");
		RvConfigurationManager b = new RvConfigurationManager("rowHeight: 20, sortable: false");
		for (RvConfigurationManager cm : new RvConfigurationManager[] { a, b })
		{
			assertEquals("20", cm.getConfigurationItem("rowHeight"));
			assertFalse(cm.getBoolean("sortable", true));
		}
	}

	@Test
	void readXMLTypesValuesAndNestsManagers(@TempDir Path dir) throws Exception
	{
		Path f = dir.resolve("conf.xml");
		// Each item's type attribute decides the Java type of its value. This gives Integer 4,
		// Double 0.5, a String array split on ';', a Color from red, green and blue, and a nested
		// manager for type Manager.
		Files.writeString(f, "<Configuration>"
				+ "<item name=\"I\" type=\"Integer\" value=\"4\"/>"
				+ "<item name=\"D\" type=\"double\" value=\"0.5\"/>"
				+ "<item name=\"S\" type=\"String\" value=\"text\" args=\"arg\"/>"
				+ "<item name=\"A\" type=\"StringArray\" value=\"x;y\"/>"
				+ "<item name=\"C\" type=\"Color\" value=\"0,0,200\"/>"
				+ "<item name=\"M\" type=\"Manager\"><item name=\"B\" type=\"Boolean\" value=\"true\"/></item>"
				+ "</Configuration>");
		RvConfigurationManager cm = new RvConfigurationManager();
		cm.readXML(f.toUri().toURL());
		assertEquals(4, cm.getConfigurationItem("I"));
		assertEquals(0.5, cm.getConfigurationItem("D"));
		// The args attribute becomes the item's arguments.
		assertEquals("arg", cm.getConfigurationItemArguments("S"));
		assertArrayEquals(new String[] { "x", "y" }, (String[]) cm.getConfigurationItem("A"));
		assertEquals(new java.awt.Color(0, 0, 200), cm.getConfigurationItem("C"));
		assertEquals(Boolean.TRUE, ((RvConfigurationManager) cm.getConfigurationItem("M")).getConfigurationItem("B"));
	}
}
