/*
 * Builds a DOM with RvXmlHelper, writes it indented through a JAXP Transformer, and parses it
 * back. It then reads values through the helper's typed getters. It also checks the defaults and
 * nulls returned for missing attributes and elements, and the lookup that finds a name in a deeper
 * descendant.
 */
package io.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A project-like XML file written with the helper, indented, then read back with it.
 */
class RvXmlHelperTest {

	@Test
	void writtenValuesReadBackAfterIndenting(@TempDir Path dir) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		// On a Document, `appendChildWithNodeName` creates the root element.
		Element root = RvXmlHelper.appendChildWithNodeName(doc, "project");
		root.setAttribute("active", "true");
		Element cs = RvXmlHelper.appendChildWithNodeName(root, "CoordSys");
		RvXmlHelper.appendChild(cs, "name", "Local");
		RvXmlHelper.appendChild(root, "altitudeCurrent", "12.5");
		RvXmlHelper.appendChild(root, "index", "3");
		RvXmlHelper.deleteNullNode(doc);

		File file = dir.resolve("p.xml").toFile();
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		// Indenting adds whitespace text nodes between the elements, and the getters below must
		// still read past them.
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.transform(new DOMSource(doc), new StreamResult(file));

		Document back = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		Element project = RvXmlHelper.getFirstChild(back, "project");
		assertEquals("Local", RvXmlHelper.getTextValue(RvXmlHelper.getFirstChild(project, "CoordSys"), "name"));
		// The value is parsed from the text "12.5". The NaN given is the default for a missing
		// element.
		assertEquals(12.5, RvXmlHelper.getDoubleValue(project, "altitudeCurrent", Double.NaN));
		assertEquals(3, RvXmlHelper.getIntValue(project, "index"));
		assertTrue(RvXmlHelper.getBooleanAttribute(project, "active", false));
		// missing values
		assertFalse(RvXmlHelper.getBooleanAttribute(project, "unloaded", false));
		// A missing attribute read as text gives null rather than an empty string.
		assertNull(RvXmlHelper.getTextAttribute(project, "name"));
		assertNull(RvXmlHelper.getTextValue(project, "format"));
		assertTrue(Double.isNaN(RvXmlHelper.getDoubleValue(project, "missing", Double.NaN)));
		// a name found deeper down when no child has it
		assertEquals("Local", RvXmlHelper.getTextValue(project, "name"));
	}
}
