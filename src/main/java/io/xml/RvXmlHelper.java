package io.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import rv3D.Nullable;

/**
 * Small helpers over the DOM used by the project, launch and configuration files.
 */
public class RvXmlHelper {

	private static Document ownerOf(Node node) {
		return node instanceof Document ? (Document) node : node.getOwnerDocument();
	}

	/**
	 * Adds an empty element named sName under the parent and returns it.
	 */
	public static Element appendChildWithNodeName(Node parent, String sName) {
		Element el = ownerOf(parent).createElement(sName);
		parent.appendChild(el);
		return el;
	}

	/**
	 * Adds an element named sName holding the text under the parent and returns it.
	 */
	public static Element appendChild(Node parent, String sName, @Nullable String sText) {
		Element el = appendChildWithNodeName(parent, sName);
		if (sText != null)
			el.appendChild(ownerOf(parent).createTextNode(sText));
		return el;
	}

	/**
	 * First child element named sName, else the first such element deeper down, else null.
	 */
	@Nullable
	public static Element getFirstChild(@Nullable Node parent, String sName) {
		if (parent == null)
			return null;
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && sName.equals(n.getNodeName()))
				return (Element) n;
		}
		NodeList nl = parent instanceof Document ? ((Document) parent).getElementsByTagName(sName)
				: parent instanceof Element ? ((Element) parent).getElementsByTagName(sName) : null;
		return (nl != null && nl.getLength() > 0) ? (Element) nl.item(0) : null;
	}

	/**
	 * Text of the element named sTag under el; null when there is no such element, "" when it is
	 * empty.
	 */
	@Nullable
	public static String getTextValue(@Nullable Element el, String sTag) {
		Element child = getFirstChild(el, sTag);
		return child == null ? null : child.getTextContent();
	}

	/**
	 * Integer text of the element named sTag under el; 0 when missing or not a number.
	 */
	public static int getIntValue(Element el, String sTag) {
		String s = getTextValue(el, sTag);
		try {
			return s == null ? 0 : Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static double getDoubleValue(Element el, String sTag, double dDefault) {
		String s = getTextValue(el, sTag);
		try {
			return s == null ? dDefault : Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return dDefault;
		}
	}

	/**
	 * Value of the attribute; null when the element doesn't have it.
	 */
	@Nullable
	public static String getTextAttribute(@Nullable Element el, String sAttr) {
		if (el == null || !el.hasAttribute(sAttr))
			return null;
		return el.getAttribute(sAttr);
	}

	public static boolean getBooleanAttribute(@Nullable Element el, String sAttr, boolean bDefault) {
		String s = getTextAttribute(el, sAttr);
		return s == null ? bDefault : Boolean.parseBoolean(s.trim());
	}

	/**
	 * Removes, under the node, the text nodes that hold only blanks, so that the document is
	 * indented afresh when written.
	 */
	public static void deleteNullNode(Node node) {
		Node n = node.getFirstChild();
		while (n != null) {
			Node next = n.getNextSibling();
			if (n.getNodeType() == Node.TEXT_NODE && n.getNodeValue().trim().isEmpty())
				node.removeChild(n);
			else if (n.hasChildNodes())
				deleteNullNode(n);
			n = next;
		}
	}
}
