package orys.io;

import app.appstate.RvAppState;
import app.de.RvDE;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureNode;
import app.project.RvProject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import notifications.IRvNotifProgress;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import orys.orga.RvDUS;
import orys.primitives.RvPrimElementAncrage;
import orys.primitives.RvPrimHole;
import orys.primitives.RvPrimSleeve;

import rv3D.Nullable;

import tuples.Matrices;
import tuples.Vectors;

import util.RvSystemDef;
import util.model.primitives.RvPrimitive;
import util.orga.RvConfigurationManager;
import util.orga.RvMessageManager;

/**
 * Import of civil-works elements (anchor plates, rails, holes, sleeves) from an XML description;
 * a .orys file holds the same XML. Each &lt;element&gt; gives its family and name as attributes and
 * its theoretical placement in the project's native system as children:
 *
 * <pre>
 * &lt;elements&gt;
 *   &lt;element family="PLATINE ANCRAGE" name="PL-001"&gt;
 *     &lt;center&gt;x y z&lt;/center&gt; &lt;u&gt;x y z&lt;/u&gt; &lt;v&gt;x y z&lt;/v&gt;
 *     &lt;lengthU&gt;0.3&lt;/lengthU&gt; &lt;lengthV&gt;0.2&lt;/lengthV&gt; &lt;lengthVInt&gt;0&lt;/lengthVInt&gt; &lt;lengthN&gt;0.02&lt;/lengthN&gt;
 *     &lt;holeType&gt;...&lt;/holeType&gt;                       (holes)
 *     &lt;localGEN&gt;R+1 LOCAL 12&lt;/localGEN&gt; ...             (any other child is a metadata)
 *   &lt;/element&gt;
 * &lt;/elements&gt;
 * </pre>
 *
 * The families PLATINE ANCRAGE (or PLATINE) and RAIL give anchor plates, TREMIE and FOURREAU holes,
 * SLEEVE sleeves. The metadata "famille" holds the family.
 */
public class RvIoElementGC
{
	private final RvAppState m_appState;
	private final RvMessageManager m_messageMgr;

	public RvIoElementGC(RvAppState appState, RvMessageManager messageMgr)
	{
		m_appState = appState;
		m_messageMgr = messageMgr != null ? messageMgr : new RvMessageManager();
	}

	/**
	 * Reads the elements of the file and adds them to the project of the given group node, each
	 * in the root group of its family, created under that node's group when missing.
	 *
	 * @return the number of elements added
	 */
	public int load(String path, RvGroupStructureNode fatherGroupNode, @Nullable IRvNotifProgress notif)
	{
		List<RvPrimitive> prims = parse(new File(path));
		RvDEItemGroup fatherGroup = fatherGroupNode != null ? fatherGroupNode.getItemGroup() : null;
		RvProject project = fatherGroupNode != null ? fatherGroupNode.getRelatedProject() : null;
		RvDE de = project != null ? project.getDE() : null;
		if (de == null || fatherGroup == null)
		{
			m_messageMgr.logMessage("error", "No data model to import " + path + " into");
			return 0;
		}
		RvConfigurationManager capabilities = RvSystemDef.getSystemGroupCapabilities(RvSystemDef.SystemGroup.NULL);
		int nb = 0;
		for (RvPrimitive prim : prims)
		{
			String family = String.valueOf(prim.metadataset.getMetadata("famille"));
			RvDEItemGroup group = de.getGroup_createIfNeeded(rootGroupName(family), 0, fatherGroup.id(), capabilities);
			RvDEItem item = prim.createDEItem(m_appState, project, true, false);
			if (item == null || group == null)
				continue;
			de.processAddItem(item, group.getGroupStructureNode());
			group.getGroupStructureNode().structure().fireEvent(RvDEItemEvent.Type.ITEM_ADDED, group.getGroupStructureNode(), false, item);
			nb++;
			if (notif != null)
				notif.accept(100f * nb / prims.size(), item.name());
		}
		RvDUS.setMapCouplesElemsIsDirty();
		m_messageMgr.logMessage("info", nb + " element(s) imported from " + path);
		return nb;
	}

	/** @return the group the elements of a family go to */
	public static String rootGroupName(String family)
	{
		switch (family == null ? "" : family.toUpperCase(Locale.ROOT))
		{
			case "RAIL": return RvDUS.railsRootGroupName;
			case "TREMIE": return RvDUS.tremiesRootGroupName;
			case "FOURREAU": return RvDUS.fourreauxRootGroupName;
			case "SLEEVE": return RvDUS.sleevesRootGroupName;
			default: return RvDUS.platinesRootGroupName;
		}
	}

	/**
	 * Reads the elements of an XML (or .orys) file as primitives, with their name, placement,
	 * sizes and metadata. An element of unknown family, or without centre and axes, is reported
	 * and skipped; an unreadable file gives no element.
	 */
	public List<RvPrimitive> parse(File file)
	{
		List<RvPrimitive> prims = new ArrayList<>();
		Document doc;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			doc = factory.newDocumentBuilder().parse(file);
		}
		catch (Exception e)
		{
			m_messageMgr.logMessage("error", "Cannot read " + file + ": " + e.getMessage());
			return prims;
		}
		NodeList elements = doc.getElementsByTagName("element");
		for (int i = 0; i < elements.getLength(); i++)
		{
			Element el = (Element) elements.item(i);
			try
			{
				RvPrimitive prim = toPrimitive(el);
				if (prim != null)
					prims.add(prim);
			}
			catch (RuntimeException e)
			{
				m_messageMgr.logMessage("error", "Element " + el.getAttribute("name") + " skipped: " + e.getMessage());
			}
		}
		return prims;
	}

	private RvPrimitive toPrimitive(Element el)
	{
		String family = el.getAttribute("family").trim().toUpperCase(Locale.ROOT);
		String name = el.getAttribute("name").trim();
		double lengthU = number(el, "lengthU"), lengthV = number(el, "lengthV"), lengthVInt = number(el, "lengthVInt"),
				lengthN = number(el, "lengthN");
		RvPrimitive prim;
		switch (family)
		{
			case "PLATINE":
			case "PLATINE ANCRAGE":
			case "RAIL":
			{
				RvPrimElementAncrage p = new RvPrimElementAncrage();
				p.lengthU = lengthU; p.lengthV = lengthV; p.lengthVInt = lengthVInt; p.lengthN = lengthN;
				prim = p;
				if (family.equals("PLATINE"))
					family = "PLATINE ANCRAGE";
				break;
			}
			case "TREMIE":
			case "FOURREAU":
			{
				RvPrimHole p = new RvPrimHole();
				p.lengthU = lengthU; p.lengthV = lengthV; p.lengthVInt = lengthVInt; p.lengthN = lengthN;
				String holeType = text(el, "holeType");
				p.holeType = holeType;
				prim = p;
				break;
			}
			case "SLEEVE":
			{
				RvPrimSleeve p = new RvPrimSleeve();
				p.lengthU = lengthU; p.lengthV = lengthV; p.lengthVInt = lengthVInt; p.lengthN = lengthN;
				prim = p;
				break;
			}
			default:
				m_messageMgr.logMessage("error", "Element " + name + " has an unknown family: " + family);
				return null;
		}
		prim.setName(name);
		Vectors.Vector3d u = vector(el, "u"), v = vector(el, "v"), center = vector(el, "center");
		if (u == null || v == null || center == null)
		{
			m_messageMgr.logMessage("error", "Element " + name + " has no center, u or v");
			return null;
		}
		Vectors.Vector3d n = new Vectors.Vector3d();
		n.cross(u, v);
		Matrices.Mat4d m = new Matrices.Mat4d();
		m.setIdentity();
		m.setColumn(0, u.x, u.y, u.z, 0);
		m.setColumn(1, v.x, v.y, v.z, 0);
		m.setColumn(2, n.x, n.y, n.z, 0);
		m.setColumn(3, center.x, center.y, center.z, 1);
		prim.setTransformationMatrix(m);

		prim.metadataset.addMetadata("famille", family);
		for (Node c = el.getFirstChild(); c != null; c = c.getNextSibling())
		{
			if (!(c instanceof Element))
				continue;
			String tag = c.getNodeName();
			switch (tag)
			{
				case "center": case "u": case "v": case "lengthU": case "lengthV": case "lengthVInt": case "lengthN": case "holeType":
					break;
				default:
					prim.metadataset.addMetadata(tag, c.getTextContent().trim());
			}
		}
		return prim;
	}

	private static String text(Element el, String tag)
	{
		NodeList l = el.getElementsByTagName(tag);
		return l.getLength() == 0 ? null : l.item(0).getTextContent().trim();
	}

	private static double number(Element el, String tag)
	{
		String t = text(el, tag);
		return t == null || t.isEmpty() ? 0 : Double.parseDouble(t);
	}

	private static Vectors.Vector3d vector(Element el, String tag)
	{
		String t = text(el, tag);
		if (t == null || t.isEmpty())
			return null;
		String[] c = t.split("[\\s;,]+");
		if (c.length != 3)
			throw new IllegalArgumentException(tag + " must hold 3 numbers: " + t);
		return new Vectors.Vector3d(Double.parseDouble(c[0]), Double.parseDouble(c[1]), Double.parseDouble(c[2]));
	}
}
