package util.geom;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import io.project.IRvProject;
import tuples.Matrices;
import util.logging.Rvlog;

/**
 * A named coordinate system of a project: the transform from its own (inner) frame to its
 * parent frame, the parents leading to the world (the common frame of the projects).
 */
public interface IRvCoordinateSystem
{
	/** What a system is to its project. */
	enum CoordinateSystemType { COMMON, NATIVE, LOCAL, USER_DEFINED }

	/** How far up the parents a transform goes. */
	enum Basis { PARENT, WORLD }

	String getSystemName();

	void setSystemName(String name);

	/** Same as {@link #getSystemName()}. */
	default String getName() { return getSystemName(); }

	CoordinateSystemType getType();

	IRvProject getProject();

	Object getMetadata(String key);

	default String getStringMetadata(String key)
	{
		Object o = getMetadata(key);
		return o == null ? null : o.toString();
	}

	/** A copy of the inner-to-parent transform. */
	Matrices.Mat4d getTransformInnerToParent();

	/** The inner-to-parent transform becomes the identity. */
	void setIdentity();

	/** Takes the name, type, transform and metadata of cs. */
	void set(IRvCoordinateSystem cs);

	/** The transform from the inner frame to the parent (PARENT) or to the world (WORLD). */
	Matrices.Mat4d getInnerToAncsetor(Basis basis);

	default Matrices.Mat4d getInnerToCommon() { return getInnerToAncsetor(Basis.WORLD); }

	default Matrices.Mat4d getCommonToInner()
	{
		Matrices.Mat4d m = getInnerToCommon();
		m.invert();
		return m;
	}

	/** The date format of the "date" metadata in the XML files. */
	String XML_DATE_FORMAT = "EEE MMM dd HH:mm:ss zzz yyyy";

	/**
	 * Writes the inner-to-parent transform of cs into el, as its text: the 16 coefficients row by
	 * row.
	 */
	static void writeInnerToParentXML(IRvCoordinateSystem cs, Element el)
	{
		el.setTextContent(RvMatrixTransformation.getStringMatrix(cs.getTransformInnerToParent()));
	}

	/**
	 * The systems of a coordinate-systems file: &lt;CoordinateSystems&gt; holding &lt;CoordSys&gt;
	 * elements with &lt;type&gt; (USER, COMMON, NATIVE or LOCAL), &lt;name&gt;, optional
	 * &lt;description&gt;, &lt;author&gt;, &lt;date&gt; and a &lt;Matrix&gt; written by
	 * {@link #writeInnerToParentXML}. Empty when the file is missing or unreadable.
	 */
	static List<IRvCoordinateSystem> load(File f, IRvProject project)
	{
		List<IRvCoordinateSystem> l = new ArrayList<>();
		if (f == null || !f.isFile())
			return l;
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Element root = dbf.newDocumentBuilder().parse(f).getDocumentElement();
			NodeList nl = root.getElementsByTagName("CoordSys");
			for (int i = 0; i < nl.getLength(); i++)
			{
				Element e = (Element) nl.item(i);
				String sType = text(e, "type");
				CoordinateSystemType type = "USER".equalsIgnoreCase(sType) || sType == null ? CoordinateSystemType.USER_DEFINED
						: CoordinateSystemType.valueOf(sType.trim().toUpperCase(Locale.ROOT));
				Matrices.Mat4d m = RvMatrixTransformation.parseMatrix(text(e, "Matrix"));
				RvCoordinateSystem cs = new RvCoordinateSystem(null, project, type, text(e, "name"), null);
				if (m != null)
					cs.setTransformInnerToParent(m);
				for (String k : new String[] { "description", "author" })
					if (text(e, k) != null)
						cs.setMetadata(k, text(e, k));
				String date = text(e, "date");
				if (date != null)
				{
					try
					{
						cs.setMetadata("date", new SimpleDateFormat(XML_DATE_FORMAT, Locale.US).parse(date));
					}
					catch (ParseException pe)
					{
						cs.setMetadata("date", date);
					}
				}
				l.add(cs);
			}
		}
		catch (Exception e)
		{
			Rvlog.logger.error("cannot read coordinate systems " + f + " : " + e);
		}
		return l;
	}

	private static String text(Element parent, String tag)
	{
		NodeList nl = parent.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++)
		{
			Node n = nl.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(tag))
				return n.getTextContent().trim();
		}
		return null;
	}
}
