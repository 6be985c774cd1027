package util.graphics;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.site.RvSiteStructureNode;

/**
 * How a level shows its stations and items in the top view: whether station positions and names
 * are drawn, their sizes, fonts and frames, the length of the field-of-view cones, the size of
 * item points and annotations. The settings of a level are saved in the project's XML as
 * attributes of one child element.
 */
public class RvDisplayManagerTopView2D
{
	private static final RvDisplayManagerTopView2D s_default = new RvDisplayManagerTopView2D(null);

	private final RvSiteStructureNode m_node;
	private boolean m_bLocatorPosition = true;
	private boolean m_bLocatorText = true;
	private boolean m_bLocatorTextFrame = true;
	private String m_sLocatorTextFontName = null;
	private int m_iLocatorTextFontType = -1;
	private float m_fLocatorTextUnitContourSize = 1f;
	private float m_fLocatorPositionSize = 1f;
	private float m_fLocatorPositionOutlineSize = 0.15f;
	private float m_fLocatorNameTextSize = 12f;
	private float m_fLocatorTextOutlineSize = 1f;
	private double m_dFoVConicLength = -1;
	private float m_fItemPointSize = 0.5f;
	private double m_dAnnotationScaleFactor = 1.0;
	private float m_fDiamCloseUp = 10f;
	private int m_iDisplayTypeColor = 0;

	/**
	 * @param node the level shown; null for the default settings
	 */
	public RvDisplayManagerTopView2D(RvSiteStructureNode node)
	{ m_node = node; }

	public static RvDisplayManagerTopView2D getDefault() { return s_default; }

	public boolean displayLocatorPosition() { return m_bLocatorPosition; }
	public boolean displayLocatorText() { return m_bLocatorText; }
	public boolean displayLocatorTextFrame() { return m_bLocatorTextFrame; }
	public String displayLocatorTextFontName() { return m_sLocatorTextFontName; }
	/** A java.awt.Font style, or -1 for the default. */
	public int displayLocatorTextFontType() { return m_iLocatorTextFontType; }
	public float displayLocatorTextUnitContourSize() { return m_fLocatorTextUnitContourSize; }
	public float getLocatorPositionDisplaySize() { return m_fLocatorPositionSize; }
	public float getLocatorPositionOutlineDisplaySize() { return m_fLocatorPositionOutlineSize; }
	public float getLocatorNameAsTextDisplaySize() { return m_fLocatorNameTextSize; }
	public float getLocatorAsTextOutlineDisplaySize() { return m_fLocatorTextOutlineSize; }
	/** -1 for the configured length. */
	public double getFoVConicLength() { return m_dFoVConicLength; }
	public float getItemPointDisplaySize() { return m_fItemPointSize; }
	public double displayAnnotationScaleFactor() { return m_dAnnotationScaleFactor; }
	/** The diameter (metres) of the area shown when closing up on a station. */
	public float getDiamCloseUp() { return m_fDiamCloseUp; }
	/** 0: stations take the colours of their format; other values choose a colour by type. */
	public int getDisplayTypeColor() { return m_iDisplayTypeColor; }

	private Map<String, String> toMap()
	{
		final Map<String, String> m = new LinkedHashMap<>();
		m.put("locatorPosition", String.valueOf(m_bLocatorPosition));
		m.put("locatorText", String.valueOf(m_bLocatorText));
		m.put("locatorTextFrame", String.valueOf(m_bLocatorTextFrame));
		if (m_sLocatorTextFontName != null)
			m.put("locatorTextFontName", m_sLocatorTextFontName);
		m.put("locatorTextFontType", String.valueOf(m_iLocatorTextFontType));
		m.put("locatorTextUnitContourSize", String.valueOf(m_fLocatorTextUnitContourSize));
		m.put("locatorPositionSize", String.valueOf(m_fLocatorPositionSize));
		m.put("locatorPositionOutlineSize", String.valueOf(m_fLocatorPositionOutlineSize));
		m.put("locatorNameTextSize", String.valueOf(m_fLocatorNameTextSize));
		m.put("locatorTextOutlineSize", String.valueOf(m_fLocatorTextOutlineSize));
		m.put("fovConicLength", String.valueOf(m_dFoVConicLength));
		m.put("itemPointSize", String.valueOf(m_fItemPointSize));
		m.put("annotationScaleFactor", String.valueOf(m_dAnnotationScaleFactor));
		m.put("diamCloseUp", String.valueOf(m_fDiamCloseUp));
		m.put("displayTypeColor", String.valueOf(m_iDisplayTypeColor));
		return m;
	}

	/**
	 * Adds to the parent a child element of this name holding the settings as attributes.
	 */
	public void buildXML(Element parent, String tag)
	{
		final Element el = parent.getOwnerDocument().createElement(tag);
		toMap().forEach(el::setAttribute);
		parent.appendChild(el);
	}

	/**
	 * Reads the settings from the child element of this name, when there is one; missing or
	 * malformed values keep theirs.
	 */
	public void readXML(Element parent, String tag)
	{
		final NodeList list = parent.getElementsByTagName(tag);
		for (int i = 0; i < list.getLength(); i++)
		{
			final Node n = list.item(i);
			if (n instanceof Element && n.getParentNode() == parent)
			{
				read((Element) n);
				return;
			}
		}
	}

	private void read(Element el)
	{
		m_bLocatorPosition = bool(el, "locatorPosition", m_bLocatorPosition);
		m_bLocatorText = bool(el, "locatorText", m_bLocatorText);
		m_bLocatorTextFrame = bool(el, "locatorTextFrame", m_bLocatorTextFrame);
		if (el.hasAttribute("locatorTextFontName"))
			m_sLocatorTextFontName = el.getAttribute("locatorTextFontName");
		m_iLocatorTextFontType = (int) num(el, "locatorTextFontType", m_iLocatorTextFontType);
		m_fLocatorTextUnitContourSize = (float) num(el, "locatorTextUnitContourSize", m_fLocatorTextUnitContourSize);
		m_fLocatorPositionSize = (float) num(el, "locatorPositionSize", m_fLocatorPositionSize);
		m_fLocatorPositionOutlineSize = (float) num(el, "locatorPositionOutlineSize", m_fLocatorPositionOutlineSize);
		m_fLocatorNameTextSize = (float) num(el, "locatorNameTextSize", m_fLocatorNameTextSize);
		m_fLocatorTextOutlineSize = (float) num(el, "locatorTextOutlineSize", m_fLocatorTextOutlineSize);
		m_dFoVConicLength = num(el, "fovConicLength", m_dFoVConicLength);
		m_fItemPointSize = (float) num(el, "itemPointSize", m_fItemPointSize);
		m_dAnnotationScaleFactor = num(el, "annotationScaleFactor", m_dAnnotationScaleFactor);
		m_fDiamCloseUp = (float) num(el, "diamCloseUp", m_fDiamCloseUp);
		m_iDisplayTypeColor = (int) num(el, "displayTypeColor", m_iDisplayTypeColor);
	}

	private static boolean bool(Element el, String name, boolean def)
	{ return el.hasAttribute(name) ? Boolean.parseBoolean(el.getAttribute(name)) : def; }

	private static double num(Element el, String name, double def)
	{
		if (!el.hasAttribute(name))
			return def;
		try
		{ return Double.parseDouble(el.getAttribute(name)); }
		catch (NumberFormatException e)
		{ return def; }
	}
}
