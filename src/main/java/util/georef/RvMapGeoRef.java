package util.georef;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FilenameUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import app.site.RvSiteStructureNode;
import tuples.Points;

/**
 * The geo-reference of a level's map image: two calibration points, each known both in image
 * pixels (u right, v down) and in the engine frame (x, z; y is the vertical). They fix the
 * similarity (scale, rotation, shift) between the image and the ground plane. The points being
 * edited are kept apart from the applied ones until {@link #apply()}.
 */
public class RvMapGeoRef
{
	private final String m_docId;
	private String m_mapFileName;
	private final Points.Point2f[] m_pix = { new Points.Point2f(), new Points.Point2f() };
	private final Points.Point3f[] m_motor = { new Points.Point3f(), new Points.Point3f() };
	private final Points.Point2f[] m_pixCur = { new Points.Point2f(), new Points.Point2f() };
	private final Points.Point3f[] m_motorCur = { new Points.Point3f(), new Points.Point3f() };
	// motor (x + i z) = a (u + i v) + b, and its inverse
	private double m_ar, m_ai, m_br, m_bi;
	private boolean m_bTransformValid;

	public RvMapGeoRef(String docId, String mapFileName, Points.Point2f pix1, Points.Point3f motor1, Points.Point2f pix2, Points.Point3f motor2)
	{
		m_docId = docId;
		m_mapFileName = mapFileName;
		if (pix1 != null) m_pix[0].set(pix1);
		if (pix2 != null) m_pix[1].set(pix2);
		if (motor1 != null) m_motor[0].set(motor1);
		if (motor2 != null) m_motor[1].set(motor2);
		restore();
	}

	public String getDocId() { return m_docId; }

	public String mapFileName() { return m_mapFileName; }

	/** The name of the reduced copy of the map: the map's name with "_Z" before its extension. */
	public String mapFileNameZ()
	{
		if (m_mapFileName == null) return null;
		String ext = FilenameUtils.getExtension(m_mapFileName);
		return FilenameUtils.removeExtension(m_mapFileName) + "_Z" + (ext.isEmpty() ? "" : "." + ext);
	}

	/** The map image (a relative path is relative to the level's folder, where its miniature lies too). */
	public Path computePath(RvSiteStructureNode node)
	{
		if (m_mapFileName == null || m_mapFileName.isEmpty()) return null;
		Path p = Paths.get(m_mapFileName);
		return p.isAbsolute() || node == null ? p : node.path().resolve(p);
	}

	public void setPathMapImage(Path path, RvSiteStructureNode node)
	{
		m_mapFileName = path == null ? null : path.toString();
	}

	/** Whether there is a map and its calibration points fix a transform. */
	public boolean isEnabled()
	{
		computeMotorPixelTransforms(false);
		return m_mapFileName != null && !m_mapFileName.isEmpty() && m_bTransformValid;
	}

	// ------------------------------------------------------------------ calibration points

	public void setCurrentPixCoord(Points.Point2f p) { m_pixCur[0].set(p); }
	public void setCurrentPixCoord2(Points.Point2f p) { m_pixCur[1].set(p); }
	public void setCurrentMotorCoord(Points.Point3f p) { m_motorCur[0].set(p); }
	public void setCurrentMotorCoord2(Points.Point3f p) { m_motorCur[1].set(p); }

	/** The edited points become the applied ones. */
	public void apply()
	{
		for (int i = 0; i < 2; i++)
		{
			m_pix[i].set(m_pixCur[i]);
			m_motor[i].set(m_motorCur[i]);
		}
		computeMotorPixelTransforms(false);
	}

	/** The edited points go back to the applied ones. */
	public void restore()
	{
		for (int i = 0; i < 2; i++)
		{
			m_pixCur[i].set(m_pix[i]);
			m_motorCur[i].set(m_motor[i]);
		}
		computeMotorPixelTransforms(false);
	}

	// ------------------------------------------------------------------ file

	/** The map as written in the site-structure file: a "map" element (its file and applied calibration points). */
	public Element toXML(Document doc, String key)
	{
		Element e = doc.createElement("map");
		e.setAttribute("key", key);
		e.setAttribute("docId", m_docId == null ? "" : m_docId);
		e.setAttribute("file", m_mapFileName == null ? "" : m_mapFileName);
		for (int i = 0; i < 2; i++)
		{
			e.setAttribute("pix" + (i + 1), m_pix[i].x + " " + m_pix[i].y);
			e.setAttribute("motor" + (i + 1), m_motor[i].x + " " + m_motor[i].y + " " + m_motor[i].z);
		}
		return e;
	}

	/** The map of a "map" element written by {@link #toXML}. */
	public static RvMapGeoRef fromXML(Element e)
	{
		float[][] v = new float[4][3];
		String[] names = { "pix1", "motor1", "pix2", "motor2" };
		for (int i = 0; i < 4; i++)
		{
			String[] parts = e.getAttribute(names[i]).trim().split("\\s+");
			for (int j = 0; j < parts.length && j < 3 && !parts[j].isEmpty(); j++) v[i][j] = Float.parseFloat(parts[j]);
		}
		return new RvMapGeoRef(e.getAttribute("docId"), e.getAttribute("file"), new Points.Point2f(v[0][0], v[0][1]), new Points.Point3f(v[1]),
				new Points.Point2f(v[2][0], v[2][1]), new Points.Point3f(v[3]));
	}

	// ------------------------------------------------------------------ transforms

	/** Computes the transform from the edited points (bCurrent) or from the applied ones. */
	public void computeMotorPixelTransforms(boolean bCurrent)
	{
		Points.Point2f[] pix = bCurrent ? m_pixCur : m_pix;
		Points.Point3f[] mot = bCurrent ? m_motorCur : m_motor;
		double du = pix[1].x - pix[0].x, dv = pix[1].y - pix[0].y;
		double dx = mot[1].x - mot[0].x, dz = mot[1].z - mot[0].z;
		double d2 = du * du + dv * dv;
		m_bTransformValid = d2 > 0 && (dx != 0 || dz != 0);
		if (!m_bTransformValid)
		{
			m_ar = 1; m_ai = 0; m_br = 0; m_bi = 0;
			return;
		}
		// a = (w2 - w1) / (p2 - p1)
		m_ar = (dx * du + dz * dv) / d2;
		m_ai = (dz * du - dx * dv) / d2;
		// b = w1 - a p1
		m_br = mot[0].x - (m_ar * pix[0].x - m_ai * pix[0].y);
		m_bi = mot[0].z - (m_ar * pix[0].y + m_ai * pix[0].x);
	}

	/** Pixels of the map per metre of the ground. */
	public double mapPixelsPerMeter()
	{
		double s = Math.hypot(m_ar, m_ai);
		return s == 0 ? 1.0 : 1.0 / s;
	}

	/** The ground point (x, 0, z) under the pixel (u, v). */
	public Points.Point3d getCoordinates(double u, double v)
	{
		return new Points.Point3d(m_ar * u - m_ai * v + m_br, 0, m_ar * v + m_ai * u + m_bi);
	}

	/** The pixel (u, v) over the engine point p (its height ignored). */
	public Points.Point2d motorToPixel(org.jogamp.vecmath.Tuple3d p)
	{
		double wr = p.x - m_br, wi = p.z - m_bi, n = m_ar * m_ar + m_ai * m_ai;
		if (n == 0) return new Points.Point2d();
		// (w - b) / a
		return new Points.Point2d((wr * m_ar + wi * m_ai) / n, (wi * m_ar - wr * m_ai) / n);
	}
}
