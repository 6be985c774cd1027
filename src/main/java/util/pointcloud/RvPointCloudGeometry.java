package util.pointcloud;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.PointArray;

import util.indexation.IRvSpatialIndexingRecord;
import tuples.Vectors;

/**
 * The Java3D points of a set of records: positions, colours (RGB of the record, intensity in
 * alpha), normals when asked, and one vertex attribute "vFlag" per point (its flag value, 0 for
 * none) that the point-cloud shader uses to show clashes and segmentation.
 */
public class RvPointCloudGeometry
{
	public static final String ATTR_FLAG = "vFlag";

	/**
	 * Number of points in the geometry.
	 */
	public int nbPointsInShape = 0;
	private PointArray m_geometry = null;
	private final boolean m_bNormals;

	/**
	 * @param totalSize expected number of records (a hint)
	 * @param flags one flag value per record, or empty
	 * @param nbPointsMin no geometry is made for fewer points
	 */
	public RvPointCloudGeometry(Stream<IRvSpatialIndexingRecord> records, int totalSize, float[] flags, boolean bNormals, boolean bSegmentation,
		int nbPointsMin)
	{
		m_bNormals = bNormals;
		final List<IRvSpatialIndexingRecord> list = new ArrayList<>(Math.max(0, totalSize));
		records.forEach(list::add);
		if (list.isEmpty() || list.size() < nbPointsMin)
			return;
		final int n = list.size();
		int format = GeometryArray.COORDINATES | GeometryArray.COLOR_4 | GeometryArray.VERTEX_ATTRIBUTES | GeometryArray.BY_REFERENCE;
		if (bNormals)
			format |= GeometryArray.NORMALS;
		final PointArray pa = new PointArray(n, format, 0, new int[0], 1, new int[] { 1 });
		final float[] coords = new float[3 * n], colors = new float[4 * n], normals = bNormals ? new float[3 * n] : null, attr = new float[n];
		for (int i = 0; i < n; i++)
		{
			final IRvSpatialIndexingRecord r = list.get(i);
			coords[3 * i] = r.getX();
			coords[3 * i + 1] = r.getY();
			coords[3 * i + 2] = r.getZ();
			final int rgb = r.getColor();
			colors[4 * i] = ((rgb >> 16) & 0xFF) / 255f;
			colors[4 * i + 1] = ((rgb >> 8) & 0xFF) / 255f;
			colors[4 * i + 2] = (rgb & 0xFF) / 255f;
			colors[4 * i + 3] = r.getIntensity();
			if (normals != null)
			{
				final Vectors.Vector3f nn = r.getNormal();
				normals[3 * i] = nn.x;
				normals[3 * i + 1] = nn.y;
				normals[3 * i + 2] = nn.z;
			}
			attr[i] = flags != null && i < flags.length ? flags[i] : 0f;
		}
		pa.setCoordRefFloat(coords);
		pa.setColorRefFloat(colors);
		if (normals != null)
			pa.setNormalRefFloat(normals);
		pa.setVertexAttrRefFloat(0, attr);
		pa.setCapability(GeometryArray.ALLOW_REF_DATA_WRITE);
		pa.setCapability(GeometryArray.ALLOW_REF_DATA_READ);
		m_geometry = pa;
		nbPointsInShape = n;
	}

	public boolean hasGeometry() { return m_geometry != null; }

	public PointArray getGeometry() { return m_geometry; }

	public boolean hasNormals() { return m_bNormals; }

	public void setUserData(String key)
	{
		if (m_geometry != null)
			m_geometry.setUserData(key);
	}

	/**
	 * Replaces the flag value of each point (0 for all when the array is empty or shorter).
	 */
	public void updateVisualFlags(float[] flags)
	{
		if (m_geometry == null)
			return;
		final float[] attr = m_geometry.getVertexAttrRefFloat(0);
		for (int i = 0; i < attr.length; i++)
			attr[i] = flags != null && i < flags.length ? flags[i] : 0f;
		m_geometry.updateData(g -> {});
	}

	/**
	 * Gives every point this colour, keeping its intensity.
	 */
	void overrideColor(float r, float g, float b)
	{
		if (m_geometry == null)
			return;
		final float[] colors = m_geometry.getColorRefFloat();
		for (int i = 0; i + 3 < colors.length; i += 4)
		{
			colors[i] = r;
			colors[i + 1] = g;
			colors[i + 2] = b;
		}
		m_geometry.updateData(geom -> {});
	}
}
